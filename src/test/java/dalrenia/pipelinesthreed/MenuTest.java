/*
 * Tests the start menu as launched: its entry animation, textures and floating cubes; the buttons
 * that open free play, time trial and the level screen; the warning before a new game overwrites a
 * save; and the sound, exit, rate and score icons. SAVED decides whether Continue is live (alpha
 * 1) or dimmed (alpha 0.6). SOUND keeps the sound choice across restarts. Every check reads the
 * renderer's fields after App has run its frames.
 */
package dalrenia.pipelinesthreed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The menu, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
	App app = new App();

	@Test
	public void theMenuComesUpWithItsButtonsIconsAndFloatingCubes() throws Exception {
		app.startApp();
		IntroRenderer menu = app.intro();
		// After the start's frames, the back layer's alpha has reached 0.
		assertEquals("faded in", 0f, menu.back.a, 0);
		ViewObject[] buttons = {menu.toptext, menu.continue_, menu.freeplay, menu.unlock, menu.timetrial, menu.leaderboard, menu.swarm};
		// Starts at 1 so that each button is compared with the one listed before it. toptext
		// serves only as the reference for continue_.
		for (int i = 1; i < buttons.length; i++) {
			assertTrue("slid in, top to bottom", buttons[i].translate[1] > 0 && buttons[i].translate[1] < buttons[i - 1].translate[1]);
		}
		assertEquals(51, menu.toptext.tex);
		assertEquals(65, menu.sound.tex);
		assertEquals(67, menu.rater.tex);
		assertEquals(64, menu.exit.tex);
		assertEquals("without a save Continue is dimmed", 0.6f, menu.continue_.a, 0);
		HashSet<Integer> names = new HashSet<Integer>();
		for (int id : menu.textureIDs) names.add(id);
		// Seventy distinct values, so no two textures share a name.
		assertEquals(70, names.size());
		assertEquals(1, menu.SoundMap.size());
		assertEquals(10, menu.cubes.size());
		CubeS cube = menu.cubes.get(0);
		// Keeps the first cube's position and angle, all three of which must differ after five
		// more frames.
		float x = cube.x, y = cube.y, angle = cube.angle;
		app.frames(5);
		assertNotEquals(x, cube.x, 0);
		assertNotEquals(y, cube.y, 0);
		assertNotEquals(angle, cube.angle, 0);
	}

	@Test
	public void freePlayTimeTrialAndUnlockOpenTheirScreens() throws Exception {
		app.startApp();
		app.tap(app.intro().freeplay);
		assertTrue(app.activity instanceof MainActivity);
		// GAME_TYPE is 0 for free play and 1 for time trial. startApp between the taps brings the
		// menu back.
		assertEquals(0, App.prefs().getInt("GAME_TYPE", -1));
		app.startApp();
		app.tap(app.intro().timetrial);
		assertTrue(app.activity instanceof MainActivity);
		assertEquals(1, App.prefs().getInt("GAME_TYPE", -1));
		app.startApp();
		app.tap(app.intro().unlock);
		assertTrue(app.activity instanceof LevelActivity);
	}

	@Test
	public void withASavedGameTheMenuAsksBeforeOverwritingIt() throws Exception {
		App.prefs().edit().putBoolean("SAVED", true).commit();
		app.startApp();
		IntroRenderer menu = app.intro();
		assertEquals(1f, menu.continue_.a, 0);
		app.tap(menu.freeplay);
		// With a save, Free play asks first instead of starting. Its dialog shows texture 47, as
		// Unlock's does below, while the exit dialog shows 46.
		assertEquals(10, menu.DIALOG_ID);
		assertEquals(47, menu.dialog.tex);
		app.tap(menu.dialog_no);
		assertEquals(0, menu.DIALOG_ID);
		assertTrue(app.activity instanceof IntroActivity);
		assertTrue(App.prefs().getBoolean("SAVED", false));
		app.tap(menu.unlock);
		assertEquals(47, menu.dialog.tex);
		app.tap(menu.dialog_ok);
		// OK clears SAVED, dims Continue and opens the level screen.
		assertFalse(App.prefs().getBoolean("SAVED", true));
		assertEquals("Continue greyed", 0.6f, menu.continue_.a, 0);
		assertTrue(app.activity instanceof LevelActivity);
	}

	@Test
	public void theSoundIconTurnsSoundOffAndOnAndTheChoiceStays() throws Exception {
		app.startApp();
		app.tap(app.intro().sound);
		assertFalse(App.prefs().getBoolean("SOUND", true));
		// Texture 66 is the icon while sound is off, and 65 while it is on.
		assertEquals(66, app.intro().sound.tex);
		// A restart reads SOUND back, so the icon stays off.
		app.startApp();
		assertEquals(66, app.intro().sound.tex);
		app.tap(app.intro().sound);
		assertTrue(App.prefs().getBoolean("SOUND", false));
		assertEquals(65, app.intro().sound.tex);
	}

	@Test
	public void theExitIconAsksAndOkEndsTheApp() throws Exception {
		app.startApp();
		IntroRenderer menu = app.intro();
		app.tap(menu.exit);
		assertEquals(10, menu.DIALOG_ID);
		assertEquals(46, menu.dialog.tex);
		app.tap(menu.dialog_no);
		assertEquals(0, menu.DIALOG_ID);
		// Declining leaves the activity running.
		assertFalse(app.activity.isFinishing());
		app.tap(menu.exit);
		app.tap(menu.dialog_ok);
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void theStarOpensTheStorePageAndTheScoreButtonsSayNobodyIsSignedIn() throws Exception {
		app.startApp();
		IntroRenderer menu = app.intro();
		app.tap(menu.rater);
		// The store intent names no component, so it is recorded in opened instead of being
		// started as a screen.
		assertEquals(Intent.ACTION_VIEW, app.opened.getAction());
		assertEquals("market://details?id=dalrenia.pipelinesthreed", app.opened.getDataString());
		app.tap(menu.leaderboard);
		// The count rises by one for each score button, so each tap shows exactly one new toast.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Not signed in to the score service", App.toast());
		app.tap(menu.swarm);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Not signed in to the score service", App.toast());
		assertTrue(app.activity instanceof IntroActivity);
	}
}
