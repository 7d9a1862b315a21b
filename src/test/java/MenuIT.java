/*
 * Drives the main menu from its keys and checks where each entry leads and the way back. Each test
 * launches its own record store name, so saved scores or sound settings don't carry between tests,
 * and freePort points the game's server setting at a port nothing listens on. The cursor has seven
 * slots, 0 to 6. The 2 and 4 keys step back, and 6 and 8 step forward, both wrapping at the ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu and the screens that hang off it, played from the keys. */
public class MenuIT {

	@Test
	public void menuWrapsAtBothEndsAndTheRightSoftKeyChooses() throws Exception {
		Phone phone = Phone.atMainMenu("menu", Phone.freePort());
		phone.press(Phone.KEY_2);
		assertEquals((byte) 6, phone.get("cursor"));
		phone.press(Phone.KEY_6);
		assertEquals((byte) 0, phone.get("cursor"));
		phone.press(Phone.KEY_4);
		// From 0 the 4 key wraps to 6, then three 8 presses step 6 to 0, 1 and 2; the right soft
		// key picks entry 2, the score screen (50).
		phone.press(Phone.KEY_8, 3);
		assertEquals((byte) 2, phone.get("cursor"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitScreen(50);
	}

	@Test
	public void scoreScreenShowsStoredScoresAndGoesBack() throws Exception {
		Phone phone = Phone.start("scores", Phone.freePort());
		Object gameData = phone.get("gameData");
		gameData.getClass().getMethod("saveScores", int.class, int.class, String[][].class)
				.invoke(gameData, 70, 2, phone.get("textRows"));
		gameData.getClass().getMethod("saveScores", int.class, int.class, String[][].class)
				.invoke(gameData, 30, 2, phone.get("textRows"));
		// Both launches use the same store name, and only the first launch of a name in this JVM
		// empties it, so the restart keeps both saved scores.
		Phone restarted = Phone.atMainMenu("scores", Phone.freePort());
		restarted.press(Phone.KEY_8, 2);
		restarted.press(Phone.KEY_5);
		restarted.waitScreen(50);
		assertArrayEquals(new int[] {70, 30}, (int[]) Phone.get(restarted.get("gameData"), "scores"));
		restarted.press(Phone.LEFT_SOFT);
		restarted.waitScreen(12);
	}

	@Test
	public void soundEntrySwitchesSoundAndItsLabel() throws Exception {
		Phone phone = Phone.atMainMenu("sound", Phone.freePort());
		String[] texts = (String[]) phone.get("allTexts");
		Object sound = phone.get("soundManager");
		// Entry 3 switches sound on each 5 press. Its label flips between allTexts 1 while off and
		// allTexts 0 while on, and screen 12 stays.
		phone.press(Phone.KEY_8, 3);
		phone.press(Phone.KEY_5);
		assertFalse((Boolean) Phone.get(sound, "enabled"));
		assertEquals(texts[1], ((String[]) phone.get("mainMenuItems"))[3]);
		phone.press(Phone.KEY_5);
		assertTrue((Boolean) Phone.get(sound, "enabled"));
		assertEquals(texts[0], ((String[]) phone.get("mainMenuItems"))[3]);
		assertEquals(12, phone.screen());
	}

	@Test
	public void instructionsTurnEightPagesAndGoBack() throws Exception {
		Phone phone = Phone.atMainMenu("instructions", Phone.freePort());
		phone.press(Phone.KEY_8, 4);
		phone.press(Phone.KEY_5);
		phone.waitScreen(41);
		// The 4 key on page 0 stays at 0, and nine 6 presses stop at page 7, so paging stops at
		// both ends instead of wrapping.
		phone.press(Phone.KEY_4);
		assertEquals(0, phone.getInt("storyPage"));
		phone.press(Phone.KEY_6, 9);
		assertEquals(7, phone.getInt("storyPage"));
		assertEquals("Time Bar", ((String[]) phone.get("pageLines"))[0]);
		phone.press(Phone.KEY_4);
		assertEquals(6, phone.getInt("storyPage"));
		phone.press(Phone.LEFT_SOFT);
		phone.waitScreen(12);
	}

	@Test
	public void aboutShowsItsPageAndGoesBack() throws Exception {
		Phone phone = Phone.atMainMenu("about", Phone.freePort());
		String[] texts = (String[]) phone.get("allTexts");
		// Two 2 presses wrap 0 to 6, then step to 5, the about entry.
		phone.press(Phone.KEY_2, 2);
		phone.press(Phone.KEY_5);
		phone.waitScreen(42);
		assertEquals(texts[37], ((String[]) phone.get("pageLines"))[2]);
		phone.press(Phone.LEFT_SOFT);
		phone.waitScreen(12);
	}

	@Test
	public void exitShowsGoodbyeThenEndsTheMidlet() throws Exception {
		Phone phone = Phone.atMainMenu("exit", Phone.freePort());
		phone.press(Phone.KEY_2);
		phone.press(Phone.KEY_5);
		phone.waitScreen(20);
		assertEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
		// While the goodbye screen shows, the same MIDlet stays current; the test then waits for
		// the emulator to put another in its place.
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
