package dalrenia.pipelinesthreed;

/**
 * A triangle of a cube in eye space, with the face (0 to 5) that it belongs to.
 */
public class Triangle {
	final float[] v0, v1, v2;
	public final int face;

	public Triangle(float[] v0, float[] v1, float[] v2, int face) {
		this.v0 = v0;
		this.v1 = v1;
		this.v2 = v2;
		this.face = face;
	}

	/** How far past its edges a ray still meets a triangle, so no ray slips between two. */
	private static final float EDGE = 1e-4f;

	/**
	 * Distance along dir at which the ray from the eye (the origin) meets this triangle, or -1
	 * if it misses (Moller-Trumbore).
	 */
	public float intersect(float[] dir) {
		float[] e1 = sub(v1, v0), e2 = sub(v2, v0);
		float[] p = cross(dir, e2);
		float det = dot(e1, p);
		// A ray parallel to the triangle's plane gives a zero determinant and counts as a miss.
		if (Math.abs(det) < 1e-9f) return -1;
		// The eye sits at the origin, so s is -v0.
		float[] s = sub(new float[3], v0);
		float u = dot(s, p) / det;
		if (u < -EDGE || u > 1 + EDGE) return -1;
		float[] q = cross(s, e1);
		float v = dot(dir, q) / det;
		// u and v are barycentric weights. A hit needs both at least 0 and a sum of at most 1,
		// each with EDGE to spare.
		if (v < -EDGE || u + v > 1 + EDGE) return -1;
		// The distance is in units of dir, so pick can compare hits along one dir that is not unit
		// length. A hit behind the eye comes out negative.
		return dot(e2, q) / det;
	}

	private static float[] sub(float[] a, float[] b) {
		return new float[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	private static float[] cross(float[] a, float[] b) {
		return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	private static float dot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
}
