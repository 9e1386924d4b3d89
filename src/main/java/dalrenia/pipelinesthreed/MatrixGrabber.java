package dalrenia.pipelinesthreed;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Reads the current model-view and projection matrices back from GL (column-major, as
 * android.opengl.Matrix takes them).
 */
public class MatrixGrabber {
	public float[] mModelView = new float[16];
	public float[] mProjection = new float[16];

	/**
	 * Reads whichever matrices are loaded at the moment of the call. The GL10 passed in is cast to
	 * GL11 for glGetFloatv.
	 */
	public void getCurrentState(GL10 gl) {
		((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mModelView, 0);
		((GL11) gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, mProjection, 0);
	}
}
