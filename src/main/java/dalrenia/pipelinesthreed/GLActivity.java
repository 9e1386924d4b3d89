/*
 * Sets up a full-screen, untitled window whose only view is a GLSurfaceView driving the given
 * renderer, and passes pause and resume on to that view. Subclasses call show from onCreate;
 * onPause and onResume use glView, so show must come first.
 */
package dalrenia.pipelinesthreed;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.Window;
import android.view.WindowManager;

/** A screen drawn full-screen by a GLSurfaceView renderer, as all the game's screens are. */
abstract class GLActivity extends Activity {
	GLSurfaceView glView;

	void show(GLSurfaceView.Renderer renderer) {
		// Android requires window features before setContentView, so this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		glView = new GLSurfaceView(this);
		glView.setRenderer(renderer);
		setContentView(glView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		glView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
	}
}
