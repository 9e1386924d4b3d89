package dalrenia.pipelinesthreed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game: an N x N x N block of CubeR whose outer faces show the cells of a PuzzleEngine net.
 * A touch on a face draws that colour's path; a drag from anywhere else turns the whole block.
 * Touches are queued and handled on the GL thread, where the picking triangles are made.
 */
public class MainRenderer implements GLSurfaceView.Renderer {
	/**
	 * The least time a frame takes, in milliseconds. onDrawFrame sleeps off the rest, which caps
	 * the rate at about 62 frames a second.
	 */
	private static final long FRAME_TIME = 16;
	/**
	 * The number of tries given to each makePath call.
	 */
	private static final int MAX_TRIES = 1000;
	/**
	 * The number of tile kinds per pipeline. A kind digit from 1 to 5 picks texture 1 + 5p + kind
	 * - 1.
	 */
	private static final int KINDS = 5;
	/**
	 * A 100-pixel drag turns the block 40 degrees.
	 */
	private static final float DEG_PER_PIXEL = 0.4f;

	public int BACK_COL = Color.parseColor("#2f2f2f");
	private int scr_w, scr_h, CUBE_SIZE;
	private float cameraDistance;
	private long startTime;
	private final long gameStart;

	final int N, LEVEL, GAME_TYPE;
	PuzzleEngine engine;
	ArrayList<CubeR> cubes = new ArrayList<CubeR>();
	/** The block's orientation, column-major as android.opengl.Matrix keeps it. */
	float[] rotation = new float[16];
	private float[] projection;
	int[] textureIDs;
	/**
	 * Once this is set, queued touches are dropped and saveGame writes nothing.
	 */
	boolean SOLVED = false;

	/**
	 * onTouchEvent fills this on the UI thread and handleTouches drains it on the GL thread. Both
	 * lock it.
	 */
	private final ArrayList<float[]> touches = new ArrayList<float[]>();
	/** The colour whose path the finger draws, or -1 while it turns the block. */
	private int drawing = -1;
	private float last_x, last_y;

	public ArrayList<Integer> SoundMap;
	public SoundPool soundPool;
	public boolean loaded = false;
	private boolean SOUND;

	Context context;
	Resources r;
	SharedPreferences pref;
	BitmapDrawer bitmapDrawer;

	/**
	 * Starts a new puzzle for an n x n x n cube at level, or with continuing the saved game,
	 * whose own size and level win.
	 */
	public MainRenderer(Context con, int n, int level, boolean continuing) {
		context = con;
		r = con.getResources();
		pref = con.getSharedPreferences("PIPELINES3D", 0);
		GAME_TYPE = pref.getInt("GAME_TYPE", 0);
		SOUND = pref.getBoolean("SOUND", true);
		if (continuing) {
			// The saved size and level override the passed ones, which are only the fallback when
			// nothing was saved.
			n = pref.getInt("SAVE_N", n);
			level = pref.getInt("SAVE_LEVEL", level);
		}
		N = n;
		LEVEL = level;
		// The engine is built with the final size and level before the saved paths are replayed
		// onto it.
		engine = new PuzzleEngine(N, LEVEL);
		if (continuing) {
			restore();
		} else {
			newPuzzle();
		}
		// Backdating the start by the saved play time lets the clock run on. A save of 40000 ms
		// makes it read 40 s at once.
		gameStart = System.currentTimeMillis() - (continuing ? pref.getLong("SAVE_TIME", 0) : 0);
		// Tilted so that three faces show.
		Matrix.setRotateM(rotation, 0, 35, 1, 0, 0);
		// rotateM post-multiplies, so the block first turns about its own y axis, then tips about
		// x.
		Matrix.rotateM(rotation, 0, -35, 0, 1, 0);
		startTime = System.currentTimeMillis();
	}

	private void newPuzzle() {
		// makePath says whether it filled every playable cell, so it runs again until it does.
		while (!engine.makePath(MAX_TRIES, false));
		engine.setAllPipes();
		engine.prepare();
	}

	/** Rebuilds the saved puzzle and replays the paths that were drawn on it. */
	private void restore() {
		engine.loadLevel(parse(pref.getString("SAVE_ORDER", "")));
		engine.setAllPipes();
		engine.prepare();
		ArrayList<ArrayList<Point>> user = parse(pref.getString("SAVE_USER", ""));
		for (int i = 0; i < user.size(); i++) {
			for (Point p : user.get(i)) {
				// Points are replayed in their saved order, each one extending path i. Pipe tiles
				// are set only when Add accepts the point.
				if (engine.Add(p.x, p.y, i)) engine.setUserPipes(i);
			}
		}
	}

	public void saveGame() {
		if (SOLVED) return;
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("SAVED", true);
		edit.putInt("SAVE_N", N);
		edit.putInt("SAVE_LEVEL", LEVEL);
		// order and user share one text form, so restore reads both with parse.
		edit.putString("SAVE_ORDER", text(engine.order));
		edit.putString("SAVE_USER", text(engine.user));
		// The play time so far. The constructor subtracts it from the clock when continuing.
		edit.putLong("SAVE_TIME", System.currentTimeMillis() - gameStart);
		// commit is synchronous, so the save is written before the intro screen starts.
		edit.commit();
	}

	/** A line a pipeline of "x y " pairs, as the editor writes .lvl files. */
	private static String text(ArrayList<ArrayList<Point>> list) {
		StringBuilder s = new StringBuilder();
		for (ArrayList<Point> path : list) {
			// The path (1, 2), (3, 4) becomes "1 2 3 4 " followed by a newline.
			for (Point p : path) s.append(p.x).append(' ').append(p.y).append(' ');
			s.append('\n');
		}
		return s.toString();
	}

	private static ArrayList<ArrayList<Point>> parse(String text) {
		ArrayList<ArrayList<Point>> res = new ArrayList<ArrayList<Point>>();
		// split drops trailing empty strings, so the final newline adds no path. An empty string
		// still gives one empty path.
		for (String line : text.split("\n")) {
			ArrayList<Point> path = new ArrayList<Point>();
			String[] nums = line.trim().split(" ");
			// The j + 1 bound skips a lone trailing number. A number that does not parse throws
			// NumberFormatException out of parse.
			for (int j = 0; j + 1 < nums.length; j += 2)
				path.add(new Point(Integer.parseInt(nums[j]), Integer.parseInt(nums[j + 1])));
			res.add(path);
		}
		return res;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		scr_w = width;
		scr_h = height;
		// Tile bitmaps are a fifth of the screen width, 216 pixels on a 1080-wide screen.
		CUBE_SIZE = (int) (scr_w * 0.2f);
		// Far enough for the whole block to fit across the narrower side.
		cameraDistance = 7.0f * N;
		bitmapDrawer = new BitmapDrawer(context, scr_w);

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// pick later uses entries 0 and 5 of this projection to turn a screen point back into a
		// ray.
		GLU.gluPerspective(gl, 45.0f, ((float) width) / height, 0.1f, 100.0f);
		MatrixGrabber mg = new MatrixGrabber();
		mg.getCurrentState(gl);
		projection = mg.mProjection;
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Textures must exist before updateFaces below reads textureIDs.
		loadTextures(gl);
		// A new surface rebuilds the block rather than adding a second set of cubes.
		cubes.clear();
		// Cubes sit 2 units apart, centred on the origin. With N = 4, h = 3 and x runs -3, -1, 1,
		// 3.
		float h = N - 1;
		for (int x = 0; x < N; x++)
			for (int y = 0; y < N; y++)
				for (int z = 0; z < N; z++) {
					// Only the shell is built, because inner cubes never show. N = 4 gives 64 - 8
					// = 56 cubes.
					if (x == 0 || y == 0 || z == 0 || x == N - 1 || y == N - 1 || z == N - 1) {
						CubeR c = new CubeR(CUBE_SIZE, 0, 0);
						c.setPos(x, y, z, N);
						c.move(2 * x - h, 2 * y - h, 2 * z - h);
						cubes.add(c);
					}
				}
		updateFaces();
		InitSound();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long dt = System.currentTimeMillis() - startTime;
		// A frame that took 10 ms sleeps the remaining 6.
		if (dt < FRAME_TIME) {
			try {
				Thread.sleep(FRAME_TIME - dt);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		startTime = System.currentTimeMillis();

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// The triangles of the last frame are what the player sees, so touches are picked first.
		handleTouches(gl);
		// handleTouches may load the rotation into the model-view, so the view is rebuilt from
		// identity after it.
		gl.glLoadIdentity();
		GLU.gluLookAt(gl, 0.0f, 0.0f, cameraDistance, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		// The block's turn is applied after the camera, so the block spins about its own centre.
		gl.glMultMatrixf(rotation, 0);
		// With true, each cube also records its eye-space triangles, which pick reads on the next
		// frame.
		for (CubeR c : cubes) c.draw(gl, true);
	}

	public boolean onTouchEvent(MotionEvent event) {
		synchronized (touches) {
			// Raw screen coordinates are kept, matching pick's division by the surface size. The
			// action is stored as a float, which holds these small ints exactly for the == tests
			// below.
			touches.add(new float[] {event.getActionMasked(), event.getRawX(), event.getRawY()});
		}
		return true;
	}

	private void handleTouches(GL10 gl) {
		ArrayList<float[]> events;
		synchronized (touches) {
			// Events are copied and cleared under the lock, so the UI thread is never held while
			// they are handled.
			events = new ArrayList<float[]>(touches);
			touches.clear();
		}
		for (float[] e : events) {
			// A win ends handling, and the rest of the batch is dropped.
			if (SOLVED) return;
			if (e[0] == MotionEvent.ACTION_DOWN) {
				onDown(e[1], e[2]);
			} else if (e[0] == MotionEvent.ACTION_MOVE) {
				onMove(gl, e[1], e[2]);
			} else {
				// Up, cancel and every other action end the stroke, so further moves turn the
				// block until the next down.
				drawing = -1;
			}
			// The last position is kept for every event, so turn gets only the drag since the
			// previous one.
			last_x = e[1];
			last_y = e[2];
		}
	}

	/**
	 * Down on a drawn path cuts it after the touched cell (an end clears it); down on a free
	 * marker starts that colour's path. Either way the finger then draws that path.
	 */
	private void onDown(float x, float y) {
		drawing = -1;
		Point c = pick(x, y);
		if (c == null) return;
		if (engine.user_used[c.x][c.y]) {
			int col = engine.CheckRemove(c.x, c.y, -1);
			// Pipe tiles are only set for a path of two or more cells.
			if (engine.user.get(col).size() > 1) engine.setUserPipes(col);
			if (!engine.user.get(col).isEmpty()) drawing = col;
		}
		int code = engine.pipes[c.x][c.y];
		// A code's hundreds are the pipeline, its tens the turn and its units the kind, with 5
		// marking a marker. So 325 is a marker of pipeline 3, turned 2.
		if (drawing == -1 && code != PuzzleEngine.NON_PIPE && code % 10 == 5 && engine.Add(c.x, c.y, code / 100)) {
			drawing = code / 100;
		}
		if (drawing != -1) {
			PlaySound(0, 1.0f);
			updateFaces();
		}
	}

	/** Extends the path onto the next cell, or shortens it when the finger goes back a cell. */
	private void onMove(GL10 gl, float x, float y) {
		if (drawing == -1) {
			turn(gl, x - last_x, y - last_y);
			return;
		}
		Point c = pick(x, y);
		ArrayList<Point> path = engine.user.get(drawing);
		// Staying on the last cell, or moving off the block, changes nothing.
		if (c == null || c.equals(path.get(path.size() - 1))) return;
		// Stepping back onto the previous cell shortens the path. Any other cell tries to extend
		// it, and a refused Add leaves everything as it was.
		if (path.size() > 1 && c.equals(path.get(path.size() - 2))) {
			engine.CheckRemove(c.x, c.y, drawing);
			// Going back onto the start marker clears the path, which then starts there again.
			if (path.isEmpty()) engine.Add(c.x, c.y, drawing);
		} else if (!engine.Add(c.x, c.y, drawing)) {
			return;
		}
		if (path.size() > 1) engine.setUserPipes(drawing);
		updateFaces();
		// The win is checked after every change to a path.
		if (engine.CountSolved() == 0) solved();
	}

	/** Turns the block about the screen axis across the drag. */
	private void turn(GL10 gl, float dx, float dy) {
		// The turn is the drag length times DEG_PER_PIXEL. A drag of 3 right and 4 down turns 2
		// degrees.
		float angle = (float) Math.sqrt(dx * dx + dy * dy) * DEG_PER_PIXEL;
		if (angle == 0) return;
		// This overwrites the model-view. onDrawFrame reloads it afterwards.
		gl.glLoadMatrixf(rotation, 0);
		// With the turn loaded, backToMdel takes the screen axis into the block's own.
		float[] axis = Cube.backToMdel(gl, new float[] {dy, dx, 0});
		// Post-multiplying by a turn about the axis in block terms equals turning about the screen
		// axis before the old orientation.
		Matrix.rotateM(rotation, 0, angle, axis[0], axis[1], axis[2]);
	}

	/** The net cell of the nearest outer face under the screen point, or null. */
	private Point pick(float x, float y) {
		// This is the eye-space ray through the pixel, on the z = -1 plane. Entries 0 and 5 undo
		// the perspective's x and y scale, and y is flipped because the screen's y runs down. The
		// screen's centre gives (0, 0, -1).
		float[] dir = {(2 * x / scr_w - 1) / projection[0], (1 - 2 * y / scr_h) / projection[5], -1};
		float best = Float.MAX_VALUE;
		Point res = null;
		for (CubeR c : cubes) {
			for (Triangle t : c.triangles) {
				float d = t.intersect(dir);
				// Only faces that have a tile count. The nearest positive hit wins, so a face
				// hidden behind a nearer one is never picked.
				if (c.pipes[t.face] != 0 && d > 0 && d < best) {
					best = d;
					res = engine.map(c.x_pos, c.y_pos, c.z_pos, t.face);
				}
			}
		}
		return res;
	}

	/** Shows on each outer face the tile of its net cell. */
	private void updateFaces() {
		for (CubeR c : cubes) {
			for (int f = 0; f < 6; f++) {
				// Faces whose pipes entry is 0 get no tile, and pick never chooses them.
				if (c.pipes[f] == 0) continue;
				Point p = engine.map(c.x_pos, c.y_pos, c.z_pos, f);
				int code = engine.pipes[p.x][p.y];
				// The net turns a tile clockwise by its direction digit; a face turns the other way.
				c.rotation[f] = (4 - code / 10 % 10 % 4) % 4;
				// Pipeline 2 of kind 3 uses texture 1 + 2 * 5 + 3 - 1 = 13.
				c.faces[f] = textureIDs[code == PuzzleEngine.NON_PIPE ? 0 : 1 + code / 100 * KINDS + code % 10 - 1];
			}
		}
	}

	private void solved() {
		SOLVED = true;
		SharedPreferences.Editor edit = pref.edit();
		String message = r.getString(R.string.completed);
		if (GAME_TYPE == 2) {
			// The key joins size and level, so N = 4 at LEVEL 2 counts wins under FIELD42.
			String key = "FIELD" + N + LEVEL;
			edit.putInt(key, pref.getInt(key, 0) + 1);
		} else if (GAME_TYPE == 1) {
			message += " " + r.getString(R.string.timetrial) + ": "
					+ String.format("%.1f s", (System.currentTimeMillis() - gameStart) / 1000.0f);
		}
		// SAVED is cleared so that a won game cannot be continued.
		edit.putBoolean("SAVED", false);
		edit.commit();
		PlaySound(0, 1.0f);
		msg(message);
		((MainActivity) context).runOnUiThread(new Runnable() {
			public void run() {
				if (GAME_TYPE == 2) {
					((MainActivity) context).startLevelActivity();
				} else {
					((MainActivity) context).startIntroActivity();
				}
			}
		});
	}

	/**
	 * Texture 0 is a plain tile; pipeline p has five, one a kind, from 1 + 5p. Pipeline p takes
	 * colour p % 9, and getPipe's rings tell its group of nine apart.
	 */
	public void loadTextures(GL10 gl) {
		// One plain tile plus five per pipeline, so 7 pipelines need 36 textures.
		int count = 1 + engine.order.size() * KINDS;
		textureIDs = new int[count];
		gl.glGenTextures(count, textureIDs, 0);
		for (int i = 0; i < count; i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			Bitmap bitmap;
			if (i == 0) {
				bitmap = bitmapDrawer.getPipe(CUBE_SIZE, KINDS, -2, BACK_COL, -1);
			} else {
				int p = (i - 1) / KINDS;
				// Pipelines 0 to 8 get no ring (-1), 9 to 17 get ring 0, and 18 to 26 get ring 2.
				int group = p / 9;
				bitmap = bitmapDrawer.getPipe(CUBE_SIZE, (i - 1) % KINDS, p % 9, BACK_COL, group == 0 ? -1 : group * 2 - 2);
			}
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			// Reading the error clears any GL error flag left by the upload.
			gl.glGetError();
			// GL keeps its own copy of the uploaded pixels, so the bitmap can be freed.
			bitmap.recycle();
		}
	}

	public void InitSound() {
		SoundMap = new ArrayList<Integer>();
		((MainActivity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loaded = true;
			}
		});
		SoundMap.add(soundPool.load(context, R.raw.click, 1));
	}

	private void PlaySound(final int id, final float speed) {
		// A sound asked for before the click has loaded is dropped.
		if (!SOUND || !loaded) return;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The volume follows the media stream's setting, so 7 of 15 plays at about 0.47.
		final float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		((MainActivity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Priority 1, loop 0, so the sound plays once.
				soundPool.play(SoundMap.get(id), volume, volume, 1, 0, speed);
			}
		});
	}

	public void msg(final String msg_) {
		((MainActivity) context).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, msg_, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void killSound() {
		soundPool.release();
	}
}
