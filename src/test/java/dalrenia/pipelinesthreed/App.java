package dalrenia.pipelinesthreed;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.opengl.Matrix;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Launcher;

/** Drives the app from its start through the launcher, as a player would. */
class App extends Launcher {
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PIPELINES3D", 0);
	}

	/** Taps the middle of an overlay button; the overlay's y runs up from the bottom. */
	void tap(ViewObject v) throws Exception {
		// Overlay y runs up but touch y runs down, so a button at y = 100 on an 800-high screen is
		// tapped at 700.
		tap(v.translate[0], H - v.translate[1]);
	}

	/** A button that the renderer keeps private. */
	ViewObject button(Object renderer, String name) {
		// Reads the private field by name through reflection.
		return ReflectionHelpers.getField(renderer, name);
	}

	void openLevelScreen() throws Exception {
		startApp();
		tap(intro().unlock);
		assertTrue(activity instanceof LevelActivity);
	}

	IntroRenderer intro() {
		return ((IntroActivity) activity).renderer;
	}

	LevelRenderer level() {
		return ((LevelActivity) activity).renderer;
	}

	MainRenderer game() {
		return ((MainActivity) activity).renderer;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Where the face that shows the net cell is on the screen, or null if it faces away. */
	float[] onScreen(Point cell) {
		MainRenderer g = game();
		int[] c = g.engine.inverseMap(cell.x, cell.y);
		for (CubeR cube : g.cubes) {
			if (cube.x_pos != c[0] || cube.y_pos != c[1] || cube.z_pos != c[2]) continue;
			// Triangles 2f and 2f + 1 belong to face f, as the cube lays them out.
			float[] face = centre(cube.triangles.get(2 * c[3]));
			float[] opposite = centre(cube.triangles.get(2 * OPPOSITE[c[3]]));
			// The face looks at the eye when the eye lies on its outer side.
			float facing = 0;
			for (int i = 0; i < 3; i++) facing += (face[i] - opposite[i]) * face[i];
			// A sum of 0 means the face is edge-on, which counts as facing away.
			if (facing >= 0) return null;
			MatrixGrabber mg = new MatrixGrabber();
			mg.getCurrentState(gl);
			// This is the inverse of pick's ray: each coordinate is scaled by the projection over
			// -z, then mapped to pixels with y running down.
			return new float[] {(face[0] * mg.mProjection[0] / -face[2] + 1) * W / 2,
					(1 - face[1] * mg.mProjection[5] / -face[2]) * H / 2};
		}
		return null;
	}

	/** The middle of a face: its two triangles share the diagonal from v0 to v2. */
	private static float[] centre(Triangle t) {
		return new float[] {(t.v0[0] + t.v2[0]) / 2, (t.v0[1] + t.v2[1]) / 2, (t.v0[2] + t.v2[2]) / 2};
	}

	/**
	 * Opposite faces pair 0 with 2, 1 with 3, and 4 with 5, matching the normals below, where face
	 * 1 is -x and face 3 is +x.
	 */
	private static final int[] OPPOSITE = {2, 3, 0, 1, 5, 4};
	private static final float[][] NORMALS = {{0, 0, 1}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

	/** Turns the block, as the player would, so that the faces of both cells look at the eye. */
	void turnTowards(Point a, Point b) throws Exception {
		MainRenderer g = game();
		float[] n = new float[3];
		for (Point p : new Point[] {a, b})
			for (int i = 0; i < 3; i++) n[i] += NORMALS[g.engine.inverseMap(p.x, p.y)[3]][i];
		// The two cells must not lie on opposite faces, because then n would be zero and the angle
		// undefined.
		float length = Matrix.length(n[0], n[1], n[2]);
		float angle = (float) Math.toDegrees(Math.acos(n[2] / length));
		// When n lies along z, the angle is 0 or 180 degrees, and any axis across z works, so y is
		// used.
		if (n[0] == 0 && n[1] == 0) {
			Matrix.setRotateM(g.rotation, 0, angle, 0, 1, 0);
		} else {
			// Turns n onto the eye's axis z, about n x z; then a little more, so no face is edge-on.
			Matrix.setRotateM(g.rotation, 0, angle, n[1], -n[0], 0);
		}
		Matrix.rotateM(g.rotation, 0, 10, 1, 1, 0);
		frames(1);
	}

	/** Draws the path through the cells with one finger, turning the block where needed. */
	void drawPath(Iterable<Point> cells) throws Exception {
		Point last = null;
		float[] at = null;
		for (Point p : cells) {
			// The block is turned only when this cell or the last one is out of sight, so both
			// show for the move between them.
			if (onScreen(p) == null || (last != null && onScreen(last) == null)) turnTowards(last == null ? p : last, p);
			at = onScreen(p);
			if (last == null) {
				touch(android.view.MotionEvent.ACTION_DOWN, at[0], at[1]);
			} else {
				touch(android.view.MotionEvent.ACTION_MOVE, at[0], at[1]);
			}
			frames(1);
			last = p;
		}
		// Lifting the finger ends the stroke before the result is drawn.
		touch(android.view.MotionEvent.ACTION_UP, at[0], at[1]);
		frames(FRAMES);
	}
}
