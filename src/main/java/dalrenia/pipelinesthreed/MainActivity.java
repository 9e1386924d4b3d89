package dalrenia.pipelinesthreed;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * The game screen, drawn by MainRenderer. Without a size and level it plays the defaults of the
 * level screen, a 4 x 4 x 4 cube at level 0.
 */
public class MainActivity extends GLActivity {
	static final String SIZE = "SIZE", LEVEL = "LEVEL", CONTINUE = "CONTINUE";

	MainRenderer renderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The defaults 4 and 0 apply when an extra is absent. With CONTINUE set, MainRenderer uses
		// the saved size and level over these.
		renderer = new MainRenderer(this, intent.getIntExtra(SIZE, 4), intent.getIntExtra(LEVEL, 0), intent.getBooleanExtra(CONTINUE, false));
		show(renderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}

	/** Leaving an unsolved game saves it for Continue. */
	@Override
	public void onBackPressed() {
		// saveGame does nothing once the game is solved, so backing out of a won game leaves SAVED
		// false.
		renderer.saveGame();
		startIntroActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pool is only made when the surface is sized, so it may never have been created.
		if (renderer.soundPool != null) renderer.killSound();
	}

	public void startIntroActivity() {
		startActivity(new Intent(this, IntroActivity.class));
		finish();
	}

	public void startLevelActivity() {
		startActivity(new Intent(this, LevelActivity.class));
		finish();
	}
}
