/*
 * Tests, under Robolectric, the two Cube routines that picking rests on: drawing with picking on
 * records eye-space triangles only for textured faces, and backToMdel maps an eye-space point back
 * through the current model-view.
 */
package dalrenia.pipelinesthreed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.GLStandIn;

import javax.microedition.khronos.opengles.GL11;

/** The cube drawing that picking rests on, through the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CubeTest {

	@Test
	public void convertCubeGivesEachTexturedFaceTwoTrianglesWhereTheCubeStands() {
		GL11 gl = GLStandIn.create();
		Cube cube = new Cube(100);
		cube.setPos(0, 0, 0, 2);
		// Only face 1 gets a texture id, so only its two triangles should be recorded.
		cube.faces[1] = 7;
		cube.move(10, 0, 0);
		cube.draw(gl, true);
		// Twelve slots, two per face, so slot k belongs to face k / 2 and untextured faces leave
		// null.
		assertEquals(12, cube.triangles.size());
		for (int k = 0; k < 12; k++) {
			Triangle t = cube.triangles.get(k);
			if (k / 2 != 1) {
				assertNull("no texture, no triangle", t);
				continue;
			}
			assertEquals(1, t.face);
			// Face 1 is the x = -1 side of the unit cube; moving by 10 puts all its vertices at x
			// = 9.
			for (float[] v : new float[][] {t.v0, t.v1, t.v2}) assertEquals("the x = -1 face, moved by 10", 9, v[0], 1e-5f);
		}
		MatrixGrabber mg = new MatrixGrabber();
		mg.getCurrentState(gl);
		float[] identity = new float[16];
		Matrix.setIdentityM(identity, 0);
		assertArrayEquals("the model-view is left as it was", identity, mg.mModelView, 1e-6f);
	}

	@Test
	public void backToMdelUndoesTheModelViewTurnAndShift() {
		GL11 gl = GLStandIn.create();
		gl.glTranslatef(1, 2, 3);
		// GL multiplies onto the right, so points are turned first and shifted after.
		gl.glRotatef(90, 0, 0, 1);
		// The model point (1, 0, 0) is turned to (0, 1, 0), then moved to (1, 3, 3).
		assertArrayEquals(new float[] {1, 0, 0}, Cube.backToMdel(gl, new float[] {1, 3, 3}), 1e-5f);
	}
}
