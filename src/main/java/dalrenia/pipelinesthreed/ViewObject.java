package dalrenia.pipelinesthreed;

import android.graphics.Color;
import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured quad of the 2D overlay. The renderers place it with translate (its centre, in
 * pixels) and scale (its half width and height), then draw the unit quad from -1 to 1.
 */
public class ViewObject {
	public float[] translate = new float[2];
	public float[] scale = new float[2];
	public int tex;
	public float a = 1.0f;
	float r = 1.0f, g = 1.0f, b = 1.0f;

	private final FloatBuffer vertexBuffer;
	private final FloatBuffer texBuffer;

	/**
	 * With pot, the picture fills the top-left w by h of a BitmapDrawer.nextPOT sized texture and
	 * only that part is sampled; otherwise the whole texture is, and the size comes from scale().
	 */
	public ViewObject(int w, int h, boolean pot) {
		float tw = 1.0f, th = 1.0f;
		if (pot) {
			// A 300-pixel-wide picture in a 512-wide texture samples s up to about 0.586.
			tw = (float) w / BitmapDrawer.nextPOT(w);
			th = (float) h / BitmapDrawer.nextPOT(h);
			hscale(w, h);
		}
		// The strip order bottom-left, bottom-right, top-left, top-right makes two triangles that
		// cover -1 to 1.
		vertexBuffer = buffer(new float[] {-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0});
		// The bitmap's top row is at t = 0, so it goes to the quad's upper edge.
		texBuffer = buffer(new float[] {0, th, tw, th, 0, 0, tw, 0});
	}

	private static FloatBuffer buffer(float[] values) {
		// GL needs a direct buffer in native byte order, at 4 bytes a float.
		FloatBuffer res = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		res.put(values);
		// The buffer is rewound so GL reads from the first value.
		res.position(0);
		return res;
	}

	/** Sets the half width and half height. */
	public void scale(float hw, float hh) {
		scale[0] = hw;
		scale[1] = hh;
	}

	/** Sets the full width and height. */
	public void hscale(float w, float h) {
		scale(0.5f * w, 0.5f * h);
	}

	public void Move(float x, float y) {
		translate[0] = x;
		translate[1] = y;
	}

	public boolean inRect(PointF p) {
		// Edges count as inside. A quad at (100, 50) scaled (20, 10) takes x from 80 to 120 and y
		// from 40 to 60.
		return Math.abs(p.x - translate[0]) <= scale[0] && Math.abs(p.y - translate[1]) <= scale[1];
	}

	public void setColor(int col) {
		r = Color.red(col) / 255.0f;
		g = Color.green(col) / 255.0f;
		b = Color.blue(col) / 255.0f;
	}

	public void draw(GL10 gl, int texture) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		// Under the default texture mode this colour multiplies the texture, so it tints it and a
		// fades it.
		gl.glColor4f(r, g, b, a);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// The colour is reset to white so later drawing is not tinted.
		gl.glColor4f(1, 1, 1, 1);
	}
}
