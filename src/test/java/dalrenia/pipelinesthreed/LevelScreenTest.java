/*
 * Tests the level screen opened from the menu's Unlock. It covers moving between fields, with the
 * choice kept in CURRENT_LEVEL; the floating cubes after a new surface; locking driven by the
 * previous field's FIELD2x win counts; the start dialog; and the exit icon. DIALOG_ID reads 0 when
 * no dialog is open and 10 while the start dialog is open.
 */
package dalrenia.pipelinesthreed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The level screen, reached from the menu's Unlock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelScreenTest {
	App app = new App();

	@Test
	public void theArrowsMoveBetweenTheFiveFieldsAndTheFieldIsRemembered() throws Exception {
		app.openLevelScreen();
		LevelRenderer screen = app.level();
		// From field 0 the left arrow changes nothing.
		app.tap(screen.nav_left);
		assertEquals(0, screen.current_level);
		// Five right taps from 0 stop at 4, the last of five fields.
		for (int i = 0; i < 5; i++) app.tap(screen.nav_right);
		assertEquals(4, screen.current_level);
		app.tap(screen.nav_left);
		assertEquals(3, screen.current_level);
		assertEquals(3, App.prefs().getInt("CURRENT_LEVEL", -1));
		// Reopening reads CURRENT_LEVEL back, so the screen opens on field 3.
		app.openLevelScreen();
		assertEquals(3, app.level().current_level);
	}

	@Test
	public void aNewSurfaceKeepsEightFloatingCubesEachAtItsOwnDepth() throws Exception {
		app.openLevelScreen();
		LevelRenderer screen = app.level();
		// After a second onSurfaceChanged on the live renderer and one frame, there must still be
		// eight cubes, each with a different depth.
		screen.onSurfaceChanged(app.gl, App.W, App.H);
		app.frames(1);
		HashSet<Integer> depths = new HashSet<Integer>();
		for (CubeS cube : screen.cubes) depths.add(cube.depth);
		assertEquals(8, screen.cubes.size());
		assertEquals(8, depths.size());
	}

	@Test
	public void aFieldIsLockedUntilTheFieldBeforeHasEnoughWinsAtEachDifficulty() throws Exception {
		// The thresholds of the first field are 3, 2 and 1; the hard count is one short.
		App.prefs().edit().putInt("FIELD20", 3).putInt("FIELD21", 2).putInt("FIELD22", 0).commit();
		app.openLevelScreen();
		app.tap(app.level().nav_right);
		app.tap(app.level().easy2);
		assertEquals("This field is locked", App.toast());
		assertEquals(0, app.level().DIALOG_ID);
		// The default of true shows that the screen really wrote false for field 1.
		assertFalse(App.prefs().getBoolean("FIELD1", true));
		App.prefs().edit().putInt("FIELD22", 1).commit();
		// Reopening checks the counts again, and with hard at 1 every threshold is met.
		app.openLevelScreen();
		assertTrue(App.prefs().getBoolean("FIELD1", false));
		app.tap(app.level().easy2);
		assertEquals(10, app.level().DIALOG_ID);
	}

	@Test
	public void aDifficultyAsksToStartCancelStaysAndOkOpensThatGame() throws Exception {
		app.openLevelScreen();
		LevelRenderer screen = app.level();
		app.tap(screen.hard2);
		assertEquals(10, screen.DIALOG_ID);
		app.tap(app.button(screen, "dialog_no"));
		assertEquals(0, screen.DIALOG_ID);
		assertTrue(app.activity instanceof LevelActivity);
		// Normal on the default field gives a cube of 2 at LEVEL 1, with game type 2; free play is
		// 0 and time trial is 1.
		app.tap(screen.normal2);
		app.tap(app.button(screen, "dialog_ok"));
		assertTrue(app.activity instanceof MainActivity);
		assertEquals(2, app.game().N);
		assertEquals(1, app.game().LEVEL);
		assertEquals(2, App.prefs().getInt("GAME_TYPE", -1));
	}

	@Test
	public void theExitIconGoesBackToTheMenu() throws Exception {
		app.openLevelScreen();
		app.tap(app.button(app.level(), "exit"));
		assertTrue(app.activity instanceof IntroActivity);
	}
}
