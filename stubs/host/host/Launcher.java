/*
 * Stand-in for the device and the Android host. Under Robolectric it starts an activity as
 * Android would (the manifest's launcher, or the one asked for), gives a GL screen's renderer a
 * surface of W x H through GLStandIn and draws its frames, passes taps to the activity as
 * touches, types into text fields as a keyboard does, and follows the app from screen to screen,
 * printing what it did: each activity started or finished and each toast. For a screen without
 * GL it saves a PNG of the window.
 *
 *   mvn -q test -Dtest=Launcher -Dlaunch="240,330 240,400"
 *   mvn -q test -Dtest=Launcher -Dscreen=DebugActivity -Dlaunch="60,80 ok"
 *
 * Steps: "x,y" taps, "x,y>x2,y2" drags, "x,y=TEXT" taps the text field at x,y and types TEXT in
 * place of what it held, "ok" and "cancel" press the open dialog's buttons, "back" presses the
 * back key.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.opengles.GL11;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Launcher {
	public static final int W = 480, H = 800;
	/** Frames a step lets run: enough for the menus' press, fade and slide animations. */
	public static final int FRAMES = 60;

	public final GL11 gl = GLStandIn.create();
	public Activity activity;
	public GLSurfaceView.Renderer renderer;
	/** The last intent the app opened outside itself, such as a web or store page. */
	public Intent opened;
	private ActivityController<? extends Activity> controller;
	private int toasts = 0;

	/** Runs the app from its launcher, or from -Dscreen, through the steps in -Dlaunch. */
	@Test
	public void run() throws Exception {
		String screen = System.getProperty("screen", "");
		if (screen.isEmpty()) {
			startApp();
		} else {
			start(new Intent().setClassName(RuntimeEnvironment.getApplication(), "dalrenia.pipelinesthreed." + screen));
		}
		for (String step : System.getProperty("launch", "").trim().split("\\s+")) {
			if (step.isEmpty()) continue;
			System.out.println("step " + step);
			step(step);
		}
		if (renderer == null) {
			File png = new File("target/" + activity.getClass().getSimpleName() + ".png");
			screenshot(png);
			System.out.println("window saved as " + png.getPath());
		}
	}

	public void step(String step) throws Exception {
		if (step.equals("back")) {
			// This calls onBackPressed directly. A device first sends the back key through the
			// window's key dispatch.
			activity.onBackPressed();
			frames(FRAMES);
		} else if (step.equals("ok") || step.equals("cancel")) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(step.equals("ok")
					? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			frames(FRAMES);
		} else if (step.contains("=")) {
			String[] typed = step.split("=", 2);
			float[] at = point(typed[0]);
			type(at[0], at[1], typed[1]);
		} else {
			String[] ends = step.split(">");
			float[] from = point(ends[0]);
			float[] to = point(ends[ends.length - 1]);
			drag(from[0], from[1], to[0], to[1]);
		}
	}

	private static float[] point(String s) {
		String[] xy = s.split(",");
		return new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])};
	}

	/** Starts the manifest's launcher activity, as the home screen does. */
	public Activity startApp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity the intent names, created, started, resumed and shown. */
	public Activity start(Intent intent) throws Exception {
		// The previous activity is destroyed before the next starts. Android would keep it stopped
		// on the back stack unless it had finished.
		if (controller != null) controller.pause().stop().destroy();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(type, intent).setup();
		activity = controller.get();
		System.out.println("started " + type.getSimpleName());
		renderer = null;
		for (Field field : type.getDeclaredFields()) {
			if (GLSurfaceView.Renderer.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				renderer = (GLSurfaceView.Renderer) field.get(activity);
			}
		}
		if (renderer != null) {
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, W, H);
		}
		frames(FRAMES);
		return activity;
	}

	/**
	 * Draws n frames, running the UI thread's work after each, then follows the app to the next
	 * screen it started.
	 */
	public void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			if (renderer != null) {
				renderer.onDrawFrame(gl);
			} else {
				// Work off the UI thread (the editor's generator) gets a frame's time too.
				Thread.sleep(16);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		printToasts();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			// The app ended this screen and opened no other: Android destroys it.
			if (controller != null && activity.isFinishing()) {
				controller.pause().stop().destroy();
				controller = null;
				System.out.println("finished " + activity.getClass().getSimpleName());
			}
			return;
		}
		if (next.getComponent() == null) {
			opened = next;
			System.out.println("opened " + next.getAction() + " " + next.getData());
		} else {
			start(next);
		}
	}

	private void printToasts() {
		List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			System.out.println("toast " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
		}
	}

	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event uses its own time as its down time. On a device every move and up carries the
		// time of the first down.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		Dialog dialog = openDialog();
		if (dialog != null) {
			dialog.dispatchTouchEvent(event);
		} else {
			activity.dispatchTouchEvent(event);
		}
		event.recycle();
	}

	private static Dialog openDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Taps the text field at x,y in the open dialog or else the window, then types text into it. */
	public void type(float x, float y, String text) throws Exception {
		Dialog dialog = openDialog();
		View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
		EditText field = fieldAt(root, x, y);
		if (field == null) throw new IllegalArgumentException("no text field at " + x + "," + y);
		tap(x, y);
		// The text is set in one go, with no key events. A keyboard commits text through the
		// field's input connection.
		field.setText(text);
		field.setSelection(text.length());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText fieldAt(View view, float x, float y) {
		if (!view.isShown()) return null;
		int[] at = new int[2];
		view.getLocationInWindow(at);
		if (x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) return null;
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				EditText field = fieldAt(group.getChildAt(i), x, y);
				if (field != null) return field;
			}
		}
		return null;
	}

	public void tap(float x, float y) throws Exception {
		drag(x, y, x, y);
	}

	/** Down, moves in small steps with a frame after each, up, then FRAMES frames. */
	public void drag(float x1, float y1, float x2, float y2) throws Exception {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		int steps = (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 8);
		for (int i = 1; i <= steps; i++) {
			if (renderer != null) renderer.onDrawFrame(gl);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(FRAMES);
	}

	public Bitmap screenshot(File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}
}
