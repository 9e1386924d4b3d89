/*
 * Drives the game screen through App as a player would: it opens puzzles from the menu or the
 * level screen, draws paths with touches and reads the engine's state back. The checks rest on
 * three engine fields. order holds each generated pipeline as a list of net cells, user holds the
 * path drawn for the same index, and pipes holds a code per cell whose last digit gives an end's
 * state: 5 for a free marker, 4 for an open end and 1 for a closed end in these tests. Shared
 * preferences (GAME_TYPE, CURRENT_LEVEL, the FIELD counts and flags, SAVED) carry state between
 * screens and across restarts.
 */
package dalrenia.pipelinesthreed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The game screen, reached from the menu as a player would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	/**
	 * JUnit builds a new test object for each test method, so every test gets its own App.
	 */
	App app = new App();

	/** Every playable cell lies on one pipeline of 3 or more, marked at both ends, and shows. */
	static void assertPlayable(MainRenderer g, int n) {
		assertEquals(n, g.N);
		PuzzleEngine e = g.engine;
		HashSet<Point> cells = new HashSet<Point>();
		// Walks the pipelines by index c, since a marker's code depends on that index.
		for (int c = 0; c < e.order.size(); c++) {
			ArrayList<Point> path = e.order.get(c);
			assertTrue(path.size() >= 3);
			cells.addAll(path);
			for (int i = 0; i < path.size(); i++) {
				Point p = path.get(i);
				boolean end = i == 0 || i == path.size() - 1;
				// Ends hold c*100+5 and inner cells hold NON_PIPE, so before anything is drawn
				// both ends of pipeline 2 read 205.
				assertEquals(end ? c * 100 + 5 : PuzzleEngine.NON_PIPE, e.pipes[p.x][p.y]);
			}
		}
		// The set drops repeated cells, so this asks for 6n² distinct cells, the six n-by-n faces:
		// 96 for n = 4.
		assertEquals(6 * n * n, cells.size());
		for (CubeR cube : g.cubes)
			for (int f = 0; f < 6; f++) assertTrue(cube.pipes[f] == 0 || cube.faces[f] != 0);
	}

	/**
	 * Opens the level screen on its current field and starts the game of the given difficulty.
	 */
	void openLevelGame(int level) throws Exception {
		app.openLevelScreen();
		ViewObject[] difficulties = {app.level().easy2, app.level().normal2, app.level().hard2};
		// Index 0 is easy, 1 normal and 2 hard. The tap opens a confirm dialog, which the next
		// line accepts.
		app.tap(difficulties[level]);
		app.tap(app.button(app.level(), "dialog_ok"));
	}

	/**
	 * Draws each generated pipeline from its first marker to its last. It walks a copy of order,
	 * so the loop keeps its own list while the drawn paths complete the puzzle.
	 */
	void solve() throws Exception {
		for (ArrayList<Point> path : new ArrayList<ArrayList<Point>>(app.game().engine.order)) app.drawPath(path);
	}

	@Test
	public void freePlayTimeTrialAndLevelGamesOpenPlayablePuzzlesOfTheirSize() throws Exception {
		app.startApp();
		app.tap(app.intro().freeplay);
		assertPlayable(app.game(), 4);
		app.startApp();
		app.tap(app.intro().timetrial);
		assertPlayable(app.game(), 4);
		// These counts meet the first field's thresholds of 3, 2 and 1, so with CURRENT_LEVEL 1
		// the second field is open.
		App.prefs().edit().putInt("CURRENT_LEVEL", 1).putInt("FIELD20", 3).putInt("FIELD21", 2).putInt("FIELD22", 1).commit();
		openLevelGame(2);
		assertPlayable(app.game(), 3);
		// The hard button's index reaches the game as LEVEL.
		assertEquals(2, app.game().LEVEL);
	}

	@Test
	public void touchesDrawExtendShortenCutAndClearPaths() throws Exception {
		app.startApp();
		app.tap(app.intro().freeplay);
		PuzzleEngine e = app.game().engine;
		List<Point> path = e.order.get(0);
		List<Point> user = e.user.get(0);
		int last = path.size() - 1;
		app.drawPath(path.subList(1, 2));
		assertTrue("a path starts only on its marker", user.isEmpty());
		app.drawPath(path.subList(0, 3));
		assertEquals(path.subList(0, 3), user);
		assertEquals("an open end", 4, e.pipes[path.get(2).x][path.get(2).y] % 10);
		app.drawPath(Arrays.asList(path.get(2), path.get(1)));
		assertEquals("back a cell shortens", path.subList(0, 2), user);
		// Starts on cell 1, which is already on the path, runs to the far marker and then on to
		// each of that marker's neighbours off the pipeline, which the path must refuse.
		ArrayList<Point> beyond = new ArrayList<Point>(path.subList(1, last + 1));
		for (Point p : e.getNeighbours(path.get(last).x, path.get(last).y)) if (!path.contains(p)) beyond.add(p);
		app.drawPath(beyond);
		assertEquals("stops at its second marker", path, user);
		// A last digit of 1 marks the far marker as a closed end.
		assertEquals(1, e.pipes[path.get(last).x][path.get(last).y] % 10);
		// Touching cell 1 of the closed path keeps cells 0 and 1 and frees the rest, the far
		// marker included.
		app.drawPath(path.subList(1, 2));
		assertEquals("cut after the touched cell", path.subList(0, 2), user);
		assertFalse(e.user_used[path.get(last).x][path.get(last).y]);
		app.drawPath(path.subList(0, 1));
		assertEquals("an end clears the path, which starts there again", path.subList(0, 1), user);
		assertFalse(e.user_used[path.get(1).x][path.get(1).y]);
	}

	@Test
	public void aDragElsewhereTurnsTheBlockAndTouchesLandOnTheFacesNowUnderTheFinger() throws Exception {
		app.startApp();
		app.tap(app.intro().freeplay);
		MainRenderer g = app.game();
		// Cloned because v0 is read again after the drag, and the live array would already hold
		// the turned value.
		float[] before = g.cubes.get(0).triangles.get(0).v0.clone();
		app.drag(5, 5, 125, 5);
		float[] after = g.cubes.get(0).triangles.get(0).v0;
		assertEquals("turned about the screen's upright axis", before[1], after[1], 1e-3f);
		// With a delta, assertNotEquals passes only if x moved by more than 0.5.
		assertNotEquals(before[0], after[0], 0.5f);
		int started = 0;
		for (int c = 0; c < g.engine.order.size(); c++) {
			Point marker = g.engine.order.get(c).get(0);
			float[] at = app.onScreen(marker);
			// A marker with no screen point is skipped.
			if (at == null) continue;
			app.tap(at[0], at[1]);
			assertEquals(Arrays.asList(marker), g.engine.user.get(c));
			started++;
		}
		// Keeps the loop from passing without checking anything when no marker is in view.
		assertTrue(started > 0);
	}

	@Test
	public void pickingMapsEachFaceToItsCell() throws Exception {
		app.startApp();
		app.tap(app.intro().freeplay);
		MainRenderer g = app.game();
		for (int x = 0; x < g.engine.MW; x++)
			for (int y = 0; y < g.engine.MH; y++) {
				Point cell = new Point(x, y);
				// Net cells off the cube have no inverse map and no face to pick.
				if (g.engine.inverseMap(x, y) == null) continue;
				// A cell out of view is first turned towards the viewer.
				if (app.onScreen(cell) == null) app.turnTowards(cell, cell);
				float[] at = app.onScreen(cell);
				// pick is private, so reflection calls it with the cell's screen point, and it
				// must return the same net cell.
				assertEquals(cell, ReflectionHelpers.callInstanceMethod(g, "pick",
						ClassParameter.from(float.class, at[0]), ClassParameter.from(float.class, at[1])));
			}
	}

	@Test
	public void solvingAnUnlockGameRaisesItsFieldCountWhichTheLevelScreenReads() throws Exception {
		// An easy count of 2 is one short of the threshold of 3, so field 1 stays locked until
		// this game is won.
		App.prefs().edit().putInt("FIELD20", 2).putInt("FIELD21", 2).putInt("FIELD22", 1).commit();
		openLevelGame(0);
		// Set after the game opens, so the test can see that a win clears it.
		App.prefs().edit().putBoolean("SAVED", true).commit();
		solve();
		assertEquals(3, App.prefs().getInt("FIELD20", 0));
		assertFalse(App.prefs().getBoolean("SAVED", true));
		assertEquals("Puzzle completed!", App.toast());
		assertTrue(app.activity instanceof LevelActivity);
		// With 3 easy wins every threshold is met, and the level screen writes FIELD1 as open.
		assertTrue("the next field opened", App.prefs().getBoolean("FIELD1", false));
	}

	@Test
	public void solvingATimeTrialTellsTheTimeTaken() throws Exception {
		app.startApp();
		app.tap(app.intro().timetrial);
		solve();
		// The time is whole seconds plus one decimal, such as 12.3 s.
		assertTrue(App.toast(), App.toast().matches("Puzzle completed! Time trial: \\d+\\.\\d s"));
		assertTrue(app.activity instanceof IntroActivity);
	}

	@Test
	public void leavingMidGameSavesAndContinueBringsBackThePuzzleAndItsPaths() throws Exception {
		app.startApp();
		app.tap(app.intro().continue_);
		assertTrue("Continue does nothing without a save", app.activity instanceof IntroActivity);
		app.tap(app.intro().freeplay);
		PuzzleEngine before = app.game().engine;
		// Two partial paths, of two and three cells, give the save drawn paths to restore.
		app.drawPath(before.order.get(0).subList(0, 2));
		app.drawPath(before.order.get(1).subList(0, 3));
		app.step("back");
		assertTrue(App.prefs().getBoolean("SAVED", false));
		// With a save, Continue shows at full alpha instead of the dimmed 0.6.
		assertEquals(1f, app.intro().continue_.a, 0);
		app.tap(app.intro().continue_);
		PuzzleEngine after = app.game().engine;
		assertEquals(before.order, after.order);
		assertEquals(before.user, after.user);
		// assertArrayEquals compares the nested pipe codes cell by cell.
		assertArrayEquals(before.pipes, after.pipes);
	}
}
