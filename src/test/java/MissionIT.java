/*
 * Plays mission mode from the keys: the story, the list, a briefing and a round. It then checks
 * what the round's end leaves in unlockedLevels and level, both in memory and after a restart on
 * the same store. A fresh store opens the tutorial (entry 0) and mission 1, so unlockedLevels
 * reads 2. A won tutorial or a lost round leaves it at 2, and a won mission 1 raises it to 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mission mode: the story, the mission list, the briefing and a round, won, lost or a tutorial. */
public class MissionIT {

	/** From the main menu to the first of the mission story pages. */
	private static Phone missionStory(String store) throws Exception {
		Phone phone = Phone.atMainMenu(store, Phone.freePort());
		phone.press(Phone.KEY_5);
		phone.waitScreen(60);
		return phone;
	}

	@Test
	public void wonMissionUnlocksTheNextOneForGood() throws Exception {
		Phone phone = missionStory("mission");
		String[] firstPage = (String[]) phone.get("wrappedLines");
		phone.press(Phone.RIGHT_SOFT);
		assertNotEquals(firstPage[0], ((String[]) phone.get("wrappedLines"))[0]);
		phone.press(Phone.KEY_5);
		phone.waitScreen(72);
		// Two 8 presses put the cursor on mission 2, which is still locked, so 5 opens no
		// briefing; one 2 press moves back to mission 1.
		phone.press(Phone.KEY_8, 2);
		phone.press(Phone.KEY_5);
		assertFalse("mission 2 is locked", (Boolean) phone.get("scrolling"));
		phone.press(Phone.KEY_2);
		phone.press(Phone.KEY_5);
		assertTrue((Boolean) phone.get("scrolling"));
		assertEquals("Mission 1", ((String[]) phone.get("pageLines"))[0]);
		phone.press(Phone.KEY_5);
		phone.waitScreen(90);
		// Once the round clock reads below 60 it is counting. Setting it to 1 runs it out, mission
		// 1 counts that as won, and the list cursor moves on to mission 2.
		Phone.waitFor(() -> phone.getInt("roundLeft") < 60);
		phone.set("roundLeft", 1);
		phone.waitScreen(72);
		assertEquals(3, phone.getInt("unlockedLevels"));
		assertEquals((byte) 2, phone.get("level"));

		Phone restarted = missionStory("mission");
		assertEquals(3, restarted.getInt("unlockedLevels"));
	}

	@Test
	public void lostRoundReturnsToTheListLocked() throws Exception {
		Phone phone = missionStory("lost");
		phone.press(Phone.KEY_5);
		phone.waitScreen(72);
		// One 8 press picks mission 1; the two 5 presses open its briefing and then its round.
		phone.press(Phone.KEY_8);
		phone.press(Phone.KEY_5);
		phone.press(Phone.KEY_5);
		phone.waitScreen(90);
		// No jump is made: every jelly and charge hits until the progress bar is full.
		Phone.waitFor(() -> (Boolean) phone.get("roundOver"));
		assertTrue(phone.getInt("progress") >= 100);
		assertFalse((Boolean) phone.get("missionComplete"));
		phone.waitScreen(72);
		assertEquals(2, phone.getInt("unlockedLevels"));
	}

	@Test
	public void tutorialTipsPauseTheRoundAndItEndsAsAWin() throws Exception {
		Phone phone = missionStory("tutorial");
		phone.press(Phone.KEY_5);
		phone.waitScreen(72);
		phone.press(Phone.KEY_5);
		assertEquals("tutorial", ((String[]) phone.get("pageLines"))[0]);
		phone.press(Phone.KEY_5);
		phone.waitScreen(90);
		// Each of the four tips, in order, must hold frameCounter still for 300 ms and close on a
		// 5 press before the next one shows.
		for (int tip = 1; tip <= 4; tip++) {
			int step = tip;
			Phone.waitFor(() -> (Boolean) phone.get("tutorialActive") && phone.getInt("tutorialStep") == step);
			int frame = phone.getInt("frameCounter");
			Thread.sleep(300);
			assertEquals(frame, phone.getInt("frameCounter"));
			phone.press(Phone.KEY_5);
			assertFalse((Boolean) phone.get("tutorialActive"));
		}
		Phone.waitFor(() -> (Boolean) phone.get("missionComplete"));
		assertTrue((Boolean) phone.get("missionSucceeded"));
		phone.waitScreen(72);
		assertEquals(2, phone.getInt("unlockedLevels"));
		// Mission mode opens on the opening story again, not on the closing one.
		phone.press(Phone.LEFT_SOFT);
		phone.waitScreen(12);
		phone.press(Phone.KEY_5);
		phone.waitScreen(60);
		assertEquals(5, phone.getInt("menuItemCount"));
	}
}
