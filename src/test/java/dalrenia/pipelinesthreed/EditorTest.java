/*
 * Tests DebugActivity, the level editor, started alone through App with a 480 by 800 dp screen and
 * native graphics so the map bitmap's pixels can be read. Helpers click a button and confirm its
 * dialog, read the bitmap from editor.img, and turn net cells into window taps. The tests cover
 * building a map and rejecting bad input, the background random map, selecting, adding and
 * deleting cells by tapping, and saving and loading .lvl files.
 */
package dalrenia.pipelinesthreed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The level editor, started on its own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
	App app = new App();
	DebugActivity editor;

	@Before
	public void start() throws Exception {
		// Opened directly by intent rather than through the menu.
		editor = (DebugActivity) app.start(new Intent(RuntimeEnvironment.getApplication(), DebugActivity.class));
	}

	/** Presses a button, then OK on the dialog it opens. */
	void press(int button) throws Exception {
		editor.findViewById(button).performClick();
		// The button opens a dialog whose OK does the work.
		app.step("ok");
	}

	Bitmap map() {
		return ((BitmapDrawable) editor.img.getDrawable()).getBitmap();
	}

	int cell() {
		// Side of a cell in bitmap pixels: the map is DIM * 3 cells across w pixels, so a w of 900
		// with DIM 3 gives 100.
		return editor.w / (editor.DIM * 3);
	}

	/** The colour in the middle of a cell of the map. */
	int colour(int x, int y) {
		// Two pixels in from the cell's top-left corner, so the colour is the cell's own and not a
		// neighbour's edge.
		return map().getPixel(x * cell() + 2, y * cell() + 2);
	}

	void tapCell(int x, int y) throws Exception {
		int[] at = new int[2];
		editor.img.getLocationInWindow(at);
		// The view may show the bitmap scaled, so cell pixels are scaled to view pixels before
		// adding the view's window position.
		float scale = editor.img.getWidth() / (float) map().getWidth();
		app.tap(at[0] + (x + 0.5f) * cell() * scale, at[1] + (y + 0.5f) * cell() * scale);
	}

	@Test
	public void aNewMapIsAnEmptyCrossAndABadFieldChangesNothing() throws Exception {
		editor.numedit.setText("3");
		press(R.id.drawer);
		assertEquals(3, editor.DIM);
		// A DIM of 3 gives a net 9 cells wide and 12 tall.
		assertEquals(cell() * 9, map().getWidth());
		assertEquals(cell() * 12, map().getHeight());
		// Cell (0, 0) lies outside the cross; (3, 0) and (0, 3) are empty cells of it.
		assertEquals(Color.BLACK, colour(0, 0));
		assertEquals(Color.LTGRAY, colour(3, 0));
		assertEquals(Color.LTGRAY, colour(0, 3));
		assertTrue(editor.list.isEmpty());
		Bitmap shown = map();
		editor.numedit.setText("three");
		press(R.id.drawer);
		assertEquals("Invalid dimensions", App.toast());
		assertEquals(3, editor.DIM);
		// A field that is not a number leaves even the bitmap object untouched.
		assertSame(shown, map());
		editor.numedit.setText("4");
		// An empty mean makes the random map fail with the same message.
		editor.max.setText("");
		press(R.id.random);
		assertEquals("Invalid dimensions", App.toast());
		assertEquals("a random map with a bad mean keeps the grid's size", 3, editor.DIM);
		// Tapping (8, 5) lights its neighbour (7, 5) green, so the grid still works.
		tapCell(8, 5);
		assertEquals(Color.GREEN, colour(7, 5));
	}

	@Test
	public void aRandomMapIsBuiltOffTheUiThreadAndShowsItsPipelinesNumbered() throws Exception {
		press(R.id.random);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The map is built off the UI thread, so frames run until its toast appears, at most 600.
		for (int i = 0; i < 600 && ShadowToast.shownToastCount() == 0; i++) app.frames(1);
		ArrayList<ArrayList<Point>> list = editor.list;
		assertEquals(String.valueOf(list.size()), App.toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		HashSet<Point> cells = new HashSet<Point>();
		for (ArrayList<Point> path : list) cells.addAll(path);
		// The pipelines together cover 24 distinct cells.
		assertEquals(24, cells.size());
		for (int i = 0; i < list.size(); i++) {
			Point p = list.get(i).get(0);
			// Pipeline i is drawn in colour i % 9, searched for anywhere in its first cell.
			int col = Color.parseColor(editor.getResources().getStringArray(R.array.cols)[i % 9]);
			boolean numbered = false;
			for (int x = p.x * cell(); x < (p.x + 1) * cell(); x++)
				for (int y = p.y * cell(); y < (p.y + 1) * cell(); y++) numbered |= map().getPixel(x, y) == col;
			assertTrue("pipeline " + i + " is numbered in its colour", numbered);
		}
	}

	@Test
	public void aTapSelectsACellAndASecondTapAddsItOrDeletesFromIt() throws Exception {
		press(R.id.drawer);
		// The first tap only selects and lights the neighbour; the second tap on the same cell
		// adds it.
		tapCell(2, 0);
		assertTrue(editor.list.isEmpty());
		assertEquals("the neighbour across the top edge", Color.GREEN, colour(2, 7));
		tapCell(2, 0);
		tapCell(2, 1);
		tapCell(2, 1);
		tapCell(2, 2);
		tapCell(2, 2);
		assertEquals(Arrays.asList(Arrays.asList(new Point(2, 0), new Point(2, 1), new Point(2, 2))), editor.list);
		// Two taps on a cell already in a path delete it and every cell after it.
		tapCell(2, 1);
		tapCell(2, 1);
		assertEquals(Arrays.asList(Arrays.asList(new Point(2, 0))), editor.list);
	}

	/** Presses Load and OK with the file name typed into the prompt. */
	void load(File file) throws Exception {
		editor.findViewById(R.id.load).performClick();
		((EditText) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.editTextDialogUserInput)).setText(file.getPath());
		app.step("ok");
	}

	@Test
	public void saveWritesALvlFileThatLoadReadsBackAndAnUnreadableFileSaysSo() throws Exception {
		editor.numedit.setText("3");
		press(R.id.drawer);
		// Two taps on each of (7, 3), (7, 4), (7, 5) build one vertical path.
		for (int y = 3; y < 6; y++) {
			tapCell(7, y);
			tapCell(7, y);
		}
		File file = new File(Environment.getExternalStorageDirectory(), "3.lvl");
		file.getParentFile().mkdirs();
		press(R.id.save);
		assertEquals("Save complete", App.toast());
		// One line per pipeline of "x y " pairs, ending in a space.
		assertEquals(Arrays.asList("7 3 7 4 7 5 "), Files.readAllLines(file.toPath()));
		// The grid is remade at 2 first, so a DIM of 3 after loading must come from the load.
		editor.numedit.setText("2");
		press(R.id.drawer);
		load(file);
		assertEquals("Load complete", App.toast());
		assertEquals(3, editor.DIM);
		assertEquals(Arrays.asList(Arrays.asList(new Point(7, 3), new Point(7, 4), new Point(7, 5))), editor.list);
		tapCell(7, 4);
		tapCell(7, 4);
		assertEquals("a loaded map deletes from the tapped cell", Arrays.asList(Arrays.asList(new Point(7, 3))), editor.list);
		// A missing file and one with a word in place of a number both fail without changing the
		// list.
		load(new File(file.getParentFile(), "missing.lvl"));
		assertEquals("Unable to load file", App.toast());
		assertEquals(Arrays.asList(Arrays.asList(new Point(7, 3))), editor.list);
		File text = new File(file.getParentFile(), "3text.lvl");
		Files.write(text.toPath(), Arrays.asList("seven 3 7 4 "));
		load(text);
		assertEquals("Unable to load file", App.toast());
		assertEquals(Arrays.asList(Arrays.asList(new Point(7, 3))), editor.list);
	}
}
