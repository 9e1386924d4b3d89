/*
 * The menu screen: onCreate opens the "PIPELINES3D" preferences, builds an IntroRenderer around
 * this activity and shows it, and every touch goes straight to that renderer, which calls the
 * public methods here. The two game modes store GAME_TYPE, 0 for free play and 1 for time trial,
 * before opening MainActivity, whose renderer reads it when built. Each move to another screen
 * goes through open, which finishes this one.
 */
package dalrenia.pipelinesthreed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import scoreservice.ScoreService;

/**
 * The app's start: the menu, drawn by IntroRenderer, which calls back the methods below.
 */
public class IntroActivity extends GLActivity {
	public SharedPreferences preferences;
	IntroRenderer renderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same preferences file MainRenderer reads GAME_TYPE and the saved game from; mode 0
		// keeps it private to the app.
		preferences = getSharedPreferences("PIPELINES3D", 0);
		renderer = new IntroRenderer(this);
		show(renderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The sounds are loaded with the surface, which may never have come.
		if (renderer.soundPool != null) renderer.killSound();
	}

	public void StartFreePlay() {
		setGameType(0);
		open(new Intent(this, MainActivity.class));
	}

	public void OpenTimeTrial() {
		setGameType(1);
		open(new Intent(this, MainActivity.class));
	}

	public void startUnlockActivity() {
		open(new Intent(this, LevelActivity.class));
	}

	/** Continues the saved game. */
	public void startMainActivity() {
		// With CONTINUE, MainRenderer takes size, level and elapsed time from the saved game
		// instead of the extras.
		open(new Intent(this, MainActivity.class).putExtra(MainActivity.CONTINUE, true));
	}

	public void QuitApp() {
		finish();
	}

	public void OpenRater() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	public void ShowLeaderboard() {
		// A false return means the service could not show it, so the renderer toasts the offline
		// text.
		if (!ScoreService.showLeaderboards(this)) renderer.msg(getString(R.string.offline));
	}

	public void ShowSwarm() {
		if (!ScoreService.showDashboard(this)) renderer.msg(getString(R.string.offline));
	}

	private void setGameType(int type) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("GAME_TYPE", type);
		// commit writes synchronously, so the type is stored before the next screen reads it.
		edit.commit();
	}

	private void open(Intent intent) {
		startActivity(intent);
		// Finishing drops the menu from the back stack; the game screen opens a new one when it
		// leaves.
		finish();
	}
}
