/*
 * Runs the game in an emulated phone through the Phone helper, checks that the splash screen gives
 * way to the title and then to the main menu, and checks that pausing and resuming the MIDlet
 * keeps the same splash loader thread and the same shown screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartIT {

	@Test
	public void splashThenTitleThenMainMenu() throws Exception {
		Phone phone = Phone.launch("start", Phone.freePort());
		Object splash = phone.display().getCurrent();
		assertEquals("SplashCanvas", splash.getClass().getName());
		phone.waitTitle();
		assertEquals(100, Phone.get(splash, "progress"));
		String[] texts = (String[]) phone.get("allTexts");
		// Entry 52 must exist and be set, so the array needs at least 53 entries.
		assertTrue(texts.length > 52 && texts[52] != null);
		phone.press(Phone.KEY_4);
		phone.waitScreen(12);
		assertEquals(texts[8], ((String[]) phone.get("mainMenuItems"))[0]);
	}

	/** The phone pauses and resumes the game, as minimising its window does, in the splash and at the title. */
	@Test
	public void resumingKeepsTheOneSplashAndGameShowing() throws Exception {
		Phone phone = Phone.launch("resume", Phone.freePort());
		Object splash = phone.display().getCurrent();
		Object loader = Phone.get(splash, "loaderThread");
		MIDletAccess access = MIDletBridge.getMIDletAccess((MIDlet) phone.midlet);
		access.pauseApp();
		access.startApp();
		// The check is for the same object, so resuming must not replace the splash's loader
		// thread.
		assertSame(loader, Phone.get(splash, "loaderThread"));
		phone.waitTitle();
		Object game = phone.canvas();
		access.pauseApp();
		access.startApp();
		assertSame(game, phone.display().getCurrent());
		phone.press(Phone.KEY_5);
		phone.waitScreen(12);
	}
}
