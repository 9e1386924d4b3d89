package dalrenia.pipelinesthreed;

import javax.microedition.khronos.opengles.GL10;

/**
 * A cube that floats behind the menus: it moves by (v_x, v_y) units a second and spins about
 * the axis (xr, yr, 0) by rotate_x_speed degrees a second. Deeper depth slots lie farther away.
 */
public class CubeS extends Cube {
	private static final float DEPTH_STEP = 3.2f;

	public int depth;
	public float v_x, v_y;
	public float rotate_x_speed;
	public float xr, yr;
	float angle;

	public CubeS(int size) {
		super(size);
		// A lone cube shows all six faces.
		setPos(0, 0, 0, 1);
	}

	public void advance(float seconds) {
		x += v_x * seconds;
		y += v_y * seconds;
		// The remainder keeps the angle within one turn, so it never grows large enough to lose
		// float precision. A negative speed gives a negative angle, which glRotatef accepts.
		angle = (angle + rotate_x_speed * seconds) % 360.0f;
	}

	public void draw(GL10 gl) {
		// The depth is recomputed on every draw, so a new depth takes effect at once. Slot 2 lies
		// at z = -6.4.
		z = -DEPTH_STEP * depth;
		gl.glPushMatrix();
		// Cube.draw moves each face to (x, y, z); turning about that point first and moving back
		// makes the cube spin about its own centre.
		gl.glTranslatef(x, y, z);
		gl.glRotatef(angle, xr, yr, 0.0f);
		gl.glTranslatef(-x, -y, -z);
		draw(gl, false);
		gl.glPopMatrix();
	}
}
