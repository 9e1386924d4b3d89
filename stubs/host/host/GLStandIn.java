/*
 * Stand-in for the GL device: a GL10/GL11 that draws nothing. It keeps only the state the app
 * reads back: the model-view and projection matrix stacks (glGetFloatv) and distinct non-zero
 * texture names (glGenTextures). Every other call does nothing and answers 0.
 */
package host;

import android.opengl.Matrix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GLStandIn implements InvocationHandler {
	private final ArrayDeque<float[]> modelView = new ArrayDeque<float[]>();
	private final ArrayDeque<float[]> projection = new ArrayDeque<float[]>();
	private ArrayDeque<float[]> current = modelView;
	private int lastTexture = 0;

	private GLStandIn() {
		modelView.push(identity());
		projection.push(identity());
	}

	public static GL11 create() {
		return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class}, new GLStandIn());
	}

	private static float[] identity() {
		float[] m = new float[16];
		Matrix.setIdentityM(m, 0);
		return m;
	}

	private void multiply(float[] m, int offset) {
		float[] res = new float[16];
		Matrix.multiplyMM(res, 0, current.peek(), 0, m, offset);
		System.arraycopy(res, 0, current.peek(), 0, 16);
	}

	private static float f(Object o) {
		return (Float) o;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] a) {
		float[] m = new float[16];
		switch (method.getName()) {
			case "glMatrixMode":
				current = (Integer) a[0] == GL10.GL_PROJECTION ? projection : modelView;
				break;
			case "glLoadIdentity":
				Matrix.setIdentityM(current.peek(), 0);
				break;
			case "glPushMatrix":
				current.push(current.peek().clone());
				break;
			case "glPopMatrix":
				// Nothing here stops a pop of the last matrix, which empties the stack. GL instead
				// raises a stack underflow error and keeps the matrix.
				current.pop();
				break;
			case "glTranslatef":
				Matrix.translateM(current.peek(), 0, f(a[0]), f(a[1]), f(a[2]));
				break;
			case "glRotatef":
				Matrix.rotateM(current.peek(), 0, f(a[0]), f(a[1]), f(a[2]), f(a[3]));
				break;
			case "glScalef":
				Matrix.scaleM(current.peek(), 0, f(a[0]), f(a[1]), f(a[2]));
				break;
			case "glLoadMatrixf":
				System.arraycopy((float[]) a[0], (Integer) a[1], current.peek(), 0, 16);
				break;
			case "glMultMatrixf":
				multiply((float[]) a[0], (Integer) a[1]);
				break;
			case "glFrustumf":
				Matrix.frustumM(m, 0, f(a[0]), f(a[1]), f(a[2]), f(a[3]), f(a[4]), f(a[5]));
				multiply(m, 0);
				break;
			case "glOrthof":
				Matrix.orthoM(m, 0, f(a[0]), f(a[1]), f(a[2]), f(a[3]), f(a[4]), f(a[5]));
				multiply(m, 0);
				break;
			case "glGetFloatv":
				int pname = (Integer) a[0];
				// Any other parameter leaves the array unwritten, while GL fills it with the
				// queried state.
				if (pname == GL11.GL_MODELVIEW_MATRIX || pname == GL11.GL_PROJECTION_MATRIX) {
					float[] top = (pname == GL11.GL_MODELVIEW_MATRIX ? modelView : projection).peek();
					System.arraycopy(top, 0, (float[]) a[1], (Integer) a[2], 16);
				}
				break;
			case "glGenTextures":
				int[] names = (int[]) a[1];
				for (int i = 0; i < (Integer) a[0]; i++) names[(Integer) a[2] + i] = ++lastTexture;
				break;
			default:
				break;
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == float.class) return 0f;
		return null;
	}
}
