/*
 * Holds one cell of an N×N×N grid and draws it with OpenGL ES 1.0. setPos records the cell's grid
 * position and flags which of its six faces lie on the grid's outer surface. move sets where the
 * cell is drawn, and draw renders each flagged face as a textured unit quad turned into place. The
 * constructor fills the vertex and texture buffers once with six identical quads, so each face
 * only needs its own offset into them. When draw is asked for triangles, ConvertCube captures the
 * eight corners through the matrix MatrixGrabber reads and rebuilds the triangles list from them.
 * setPos must run before draw, because pipes is only allocated there.
 */
package dalrenia.pipelinesthreed;

import android.graphics.Color;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

// A cube drawn as textured faces; only the faces flagged in pipes are rendered.
public class Cube
{
    /**
     * Eight corners of the 2-unit cube centred on the origin: entries 0 to 3 lie at z = -1 and
     * entries 4 to 7 at z = +1. The indices table refers to them by position.
     */
    public static final float CUBE_CO_ORDS[]={

        -1.0f,-1.0f,-1.0f,
         1.0f,-1.0f,-1.0f,
         1.0f, 1.0f,-1.0f,
        -1.0f, 1.0f,-1.0f,

        -1.0f,-1.0f, 1.0f,
        1.0f, -1.0f, 1.0f,
        1.0f,  1.0f, 1.0f,
        -1.0f, 1.0f, 1.0f,
    };

    /**
     * Twelve triangles as triples into CUBE_CO_ORDS, two per face. ConvertCube maps the triple
     * starting at i to face i / 6, so each consecutive pair of triples must stay together.
     */
    private final byte indices[] = {
                // Front face - BACK
                4, 7, 6,
                4, 6, 5,

                // Back face - FRONT
                3, 7, 4,
                3, 4, 0,

                // Left face - RIGHT
                3, 0, 1,
                3, 1, 2,

                // Right face - LEFT
                1, 5, 6,
                1, 6, 2,

                //Top - Bottom
                2, 6, 7,
                2, 7, 3,

                // Bottom - TOP
                0, 4, 5,
                0, 5, 1,
    };

    /**
     * Six copies of the same quad, four vertices each, which draw reads as 4-vertex strips
     * starting at i * 4.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texBuffer;

    public static final int CUBE_TEX_TOP = 0, CUBE_TEX_BACK = 1, CUBE_TEX_BOTTOM = 2,
            CUBE_TEX_FRONT = 3, CUBE_TEX_RIGHT = 4, CUBE_TEX_LEFT = 5;

    float x,y,z;
    float r, g, b, a;
    private static final int numFaces = 6;
    /**
     * Per-face quarter-turn counts. Draw spins face i by (rotation[i] + 1) * 90 degrees in its own
     * plane, so 0 gives 90 degrees and 3 gives a full turn.
     */
    public int[] rotation = new int[numFaces];
    /**
     * Texture names bound per face in draw. ConvertCube also treats a 0 entry as a face with no
     * triangles.
     */
    public int[] faces = new int[numFaces];
    int tex_id;
    /**
     * Per-face draw flags set by setPos: indices 0 to 5 are the +z, -x, -z, +x, +y and -y sides.
     * The array is null until setPos runs.
     */
    public int [] pipes;

    /**
     * ConvertCube rebuilds this list with exactly twelve entries, one per index triple, so entry k
     * belongs to face k / 2.
     */
    public ArrayList<Triangle> triangles = new ArrayList<Triangle>();

    int x_pos,y_pos,z_pos;

    public Cube(int size)
    {
        ByteBuffer vbb = ByteBuffer.allocateDirect(24*3*4); // 24 vertices * 3 co-ords * 4 bytes per float
        vbb.order(ByteOrder.nativeOrder());// use the devices hardware's native byte order
        vertexBuffer=vbb.asFloatBuffer(); // allocate as float buffers

        // Six passes of 12 floats fill the 288-byte buffer exactly.
        for(int i = 0; i<6;i++) {
            float faceLeft = -1.0f;
            float faceRight = 1.0f;
            float faceTop = 1.0f;
            float faceBottom = -1.0f;
            // one quad per face in the z = 0 plane, drawn as a triangle strip
            float vertices[] = {
                    faceLeft, faceBottom, 0.0f,
                    faceRight, faceBottom, 0.0f,
                    faceLeft, faceTop, 0.0f,
                    faceRight, faceTop, 0.0f,
            };
            vertexBuffer.put(vertices);
        }

        // Rewinds so GL reads from the first vertex rather than from where the puts stopped.
        vertexBuffer.position(0);

        // The fraction of a power-of-two texture that the image fills. For example, size 100 gives
        // 100 / 128 = 0.78125, and size 64 gives 1.0.
        float tex_w = (float)Cube.TexRat(size);

        // v is tex_w at the bottom of the quad and 0 at its top, and only the tex_w by tex_w
        // corner of the texture is sampled.
        float textureCoords[] = {
                0.0f, tex_w,       //bottom left (V4)
                tex_w, tex_w, //bottom right (V3)
                0.0f, 0.0f,       //top left (V2)
                tex_w, 0.0f,
        };

        // 8 floats × 4 bytes × 6 faces = 192 bytes, matching the six puts below.
        ByteBuffer tbb = ByteBuffer.allocateDirect(textureCoords.length * 4 * numFaces); // A float has 4 bytes
        tbb.order(ByteOrder.nativeOrder());
        texBuffer = tbb.asFloatBuffer();
        for(int i = 0 ; i < numFaces; i++)
        {
            texBuffer.put(textureCoords);
        }

        texBuffer.position(0);
    }

    public void draw(GL10 gl, boolean tris)
    {
        // Clockwise winding counts as front-facing for the quads drawn here.
        gl.glFrontFace(GL10.GL_CW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);// enable vertex arrays
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);// pointer to vertex buffer
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);

        if(tris)
        {
            // Translating before ConvertCube makes the captured corners include this cube's
            // position. The opposite translate then undoes it before the face loop.
            gl.glTranslatef(x, y, z);
            ConvertCube(gl);
            gl.glTranslatef(-x, -y, -z);
        }

        for(int i = 0; i<6; i++) {
            if(pipes[i] != 0) {
                gl.glPushMatrix();
                gl.glTranslatef(x, y, z);
                // Each case spins the quad within its plane by that face's rotation, turns the
                // quad's normal to one side, then pushes it out by 1 onto that side. The sides
                // are: case 0 +z, 1 -x, 2 -z, 3 +x, 4 +y, 5 -y.
                switch (i) {
                    case 0:
                        gl.glRotatef((rotation[0] + 1) * 90, 0.0f, 0.0f, 1.0f);
                        gl.glTranslatef(0.0f, 0.0f, 1.0f);
                        break;
                    case 1:
                        gl.glRotatef((rotation[1] + 1) * 90, -1.0f, 0.0f, 0.0f);
                        gl.glRotatef(270, 0.0f, 1.0f, 0.0f);
                        gl.glTranslatef(0.0f, 0.0f, 1.0f);
                        break;
                    case 2:
                        gl.glRotatef((rotation[2] + 1) * 90, 0.0f, 0.0f, -1.0f);
                        gl.glRotatef(180, 0.0f, 1.0f, 0.0f);
                        gl.glTranslatef(0.0f, 0.0f, 1.0f);
                        break;
                    case 3:
                        gl.glRotatef((rotation[3] + 1) * 90, 1.0f, 0.0f, 0.0f);
                        gl.glRotatef(90, 0.0f, 1.0f, 0.0f);
                        gl.glTranslatef(0.0f, 0.0f, 1.0f);
                        break;
                    case 4:
                        gl.glRotatef((rotation[4] + 1) * 90, 0.0f, 1.0f, 0.0f);
                        gl.glRotatef(270, 1.0f, 0.0f, 0.0f);
                        gl.glTranslatef(0.0f, 0.0f, 1.0f);
                        break;
                    case 5:
                        gl.glRotatef((rotation[5] + 1) * 90, 0.0f, -1.0f, 0.0f);
                        gl.glRotatef(90, 1.0f, 0.0f, 0.0f);
                        gl.glTranslatef(0.0f, 0.0f, 1.0f);
                        break;
                }

                gl.glBindTexture(GL10.GL_TEXTURE_2D, faces[i]);
                // Face i uses its own copy of the vertices, four starting at i * 4.
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, i * 4, 4);
                gl.glPopMatrix();
            }
        }


        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);// disable vertex arrays
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Runs the point through the inverse of the current model-view matrix, then divides by w to
     * get its three model coordinates back.
     */
    public static float[] backToMdel(GL10 gl, float[] in)
    {
        float[] resultVector = new float[4];

        float [] inputVector = new float[4];
        float[] res = new float[3];

        inputVector[0] = in[0]; //x
        inputVector[1] = in[1]; //y
        inputVector[2] = in[2]; //z
        inputVector[3] = 1.0f;  //w

        MatrixGrabber mg = new MatrixGrabber();
        mg.getCurrentState(gl);

        float [] mInvMatrix = new float[16];
        // The inverse takes points back from the space mModelView maps into.
        Matrix.invertM(mInvMatrix, 0, mg.mModelView, 0);

        Matrix.multiplyMV(resultVector, 0, mInvMatrix, 0, inputVector, 0);

        // Dividing by w undoes any projective part; under purely affine matrices w stays 1.
        float w = 1.0f / resultVector[3];

        res[0] = resultVector[0] * w;
        res[1] = resultVector[1] * w;
        res[2] = resultVector[2] * w;

        return res;
    }

    /**
     * Transforms the eight corners by mModelView, then rebuilds triangles from the indices table.
     */
    public void ConvertCube(GL10 gl)
    {

        float[] resultVector = new float[4];

        float [] inputVector = new float[4];

        float vectors[][] = new float[8][3];

        int offset = 0;
        for(int i = 0; i < CUBE_CO_ORDS.length; i+=3)
        {
            inputVector[0] = CUBE_CO_ORDS[i]; //x
            inputVector[1] = CUBE_CO_ORDS[i + 1]; //y
            inputVector[2] = CUBE_CO_ORDS[i + 2]; //z
            inputVector[3] = 1.0f;  //w


            // A new MatrixGrabber reads GL state for every corner. Nothing changes the matrix
            // inside the loop, so all eight corners use the same matrix.
            MatrixGrabber mg = new MatrixGrabber();
            mg.getCurrentState(gl);
            Matrix.multiplyMV(resultVector, 0, mg.mModelView, 0, inputVector, 0);
            float w = 1.0f / resultVector[3];

            vectors[offset][0] = resultVector[0] * w;
            vectors[offset][1] = resultVector[1] * w;
            vectors[offset][2] = resultVector[2] * w;

            offset++;
        }

        // Clearing first keeps the list at twelve entries across repeated calls.
        triangles.clear();

        for(int i = 0; i < indices.length;i+=3)
        {
            // i steps by 3 over 36 indices, so i / 6 runs 0,0,1,1,…,5,5. A null keeps list
            // positions aligned when that face's texture is 0.
            if(faces[i/6] == 0)
            {
                triangles.add(null);
            }
            else {
                triangles.add(new Triangle(vectors[indices[i]], vectors[indices[i + 1]], vectors[indices[i + 2]], i/6));
            }
        }
    }

    /**
     * Sets the centre used by draw and by the translate around ConvertCube. The grid cell is
     * separate and is set by setPos.
     */
    public void move(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Stores the grid cell and flags each face that lies on the outside of an N-cell grid. For N =
     * 3, cell (0, 1, 2) gets pipes[1] and pipes[0], a corner cell gets three flags, and (1, 1, 1)
     * gets none. With N = 1, all six flags are set.
     */
    public void setPos(int x, int y, int z, int N)
    {
        x_pos = x;
        y_pos = y;
        z_pos = z;

        // A new array on each call drops flags left from an earlier position.
        pipes = new int[6];
        if(x == 0)
        {
            pipes[1] = 1;
        }
        if(x == N -1)
        {
            pipes[3] = 1;
        }
        if(y == 0)
        {
            pipes[5] = 1;
        }
        if(y == N - 1)
        {
            pipes[4] = 1;
        }
        if(z == 0)
        {
            pipes[2] = 1;
        }
        if(z == N - 1)
        {
            pipes[0] = 1;
        }

    }

    /**
     * Scales the red, green and blue bytes to 0–1; for example, 0xFF8000 gives r = 1.0, g ≈ 0.502
     * and b = 0. Alpha is always set to 1.
     */
    public void setColor(int col)
    {

        float div = 1.0f/255.0f;

        r = Color.red(col) * div;
        g = Color.green(col) * div;
        b = Color.blue(col) * div;
        a = 1.0f;
    }

    /**
     * The int is divided by a double, so the fraction survives, e.g. 100 / 128.0.
     */
    private static double TexRat(int d)
    {
        double sq = nextPOT(d);
        return d/sq;
    }

    /**
     * Returns npot unchanged when it is already a power of two, since n & (n - 1) clears its
     * single set bit. Otherwise 1.4426951 converts the natural log to log base 2, and 2 << floor
     * gives the next power up. For example, for 100: log2 ≈ 6.64, floor 6, 2 << 6 = 128.
     */
    public static int nextPOT(int npot)
    {
        return ( (npot - 1) & npot ) == 0 ? npot : 2 << (int)Math.floor( Math.log(npot) * 1.4426951 );
    }


}
