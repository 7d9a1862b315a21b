import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {

	@Test
	public void splashThenTitleThenMainMenu() throws Exception {
		Phone phone = Phone.launch("start", Phone.freePort());
		Object splash = phone.display().getCurrent();
		assertEquals("SplashCanvas", splash.getClass().getName());
		phone.waitTitle();
		assertEquals(100, Phone.get(splash, "progress"));
		String[] texts = (String[]) phone.get("allTexts");
		assertTrue(texts.length > 52 && texts[52] != null);
		phone.press(Phone.KEY_4);
		phone.waitScreen(12);
		assertEquals(texts[8], ((String[]) phone.get("mainMenuItems"))[0]);
	}
}
