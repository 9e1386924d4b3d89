package dalrenia.pipelinesthreed;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * The level screen, drawn by LevelRenderer: picks the field (cube size) and difficulty.
 */
public class LevelActivity extends GLActivity {
	LevelRenderer renderer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		renderer = new LevelRenderer(this);
		show(renderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The sound pool is only made once the surface is sized, so it can still be null here.
		if (renderer.soundPool != null) renderer.killSound();
	}

	public void startIntroActivity() {
		startActivity(new Intent(this, IntroActivity.class));
		finish();
	}

	/** Opens the game for an n x n x n cube at difficulty level. */
	public void startMainActivity(int n, int level) {
		// MainActivity reads these extras and falls back to 4 and 0 when one is absent.
		startActivity(new Intent(this, MainActivity.class).putExtra(MainActivity.SIZE, n).putExtra(MainActivity.LEVEL, level));
		finish();
	}
}
