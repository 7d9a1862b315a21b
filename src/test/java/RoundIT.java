/*
 * Plays battle rounds from the keys: one ending on full progress, one entered while the UI thread
 * stalls, and the pause menu. The pause menu is reached by the right soft key or by another
 * Displayable taking the screen. battleRound is shared with RulesIT and ServerIT. It picks main
 * menu entry 1, the battle story (screen 60), and returns once the round (screen 90) is open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Battle rounds and the pause menu, played from the keys. */
public class RoundIT {

	/** From the main menu through the battle story into a round. */
	static Phone battleRound(String store, int port) throws Exception {
		Phone phone = Phone.atMainMenu(store, port);
		phone.press(Phone.KEY_8);
		phone.press(Phone.KEY_5);
		phone.waitScreen(60);
		// Two right soft presses take the story into the round.
		phone.press(Phone.RIGHT_SOFT, 2);
		phone.waitScreen(90);
		return phone;
	}

	@Test
	public void battleEndsWhenProgressIsFullAndSavesTheScores() throws Exception {
		Phone phone = battleRound("battle", Phone.freePort());
		// Waits for a jelly (phase 0) at x 44 or more while the hero can act; one 5 press there
		// jumps it for points.
		Phone.waitFor(() -> phone.getInt("jumpPhase") == 0 && (Boolean) phone.get("canAttack")
				&& phone.getInt("obstacleX") >= 44);
		phone.press(Phone.KEY_5);
		int score = phone.getInt("score");
		assertTrue(score > 0);
		phone.waitScreen(50);
		assertTrue(phone.getInt("progress") >= 100);
		Object saved = phone.get("gameData").getClass().getConstructor().newInstance();
		// A second gameData built by its no-argument constructor shows what was saved, apart from
		// the live one. Both stored scores equal the round's score, so later hits added nothing,
		// and that score waits as pendingScore.
		assertArrayEquals(new int[] {score, score}, (int[]) Phone.get(saved, "scores"));
		assertEquals(score, Phone.get(saved, "pendingScore"));
	}

	/**
	 * The phone's UI thread is busy for 2.5 s as the shutter closes on a round: the tick waits for its
	 * paint while the loader builds the round, before the charge bar has grown. The shutter opens all
	 * the same.
	 */
	@Test
	public void aRoundOpensWhenThePhoneIsSlowAsItsShutterCloses() throws Exception {
		Phone phone = Phone.atMainMenu("slow", Phone.freePort());
		phone.press(Phone.KEY_8);
		phone.press(Phone.KEY_5);
		phone.waitScreen(60);
		phone.press(Phone.KEY_5);
		Phone.waitFor(() -> phone.getInt("transitionStep") == 17);
		// A one-slot array carries the result out of the callSerially lambda, which runs on the UI
		// thread; it is read once the round's shutter has opened.
		boolean[] builtBeforeTheBarGrew = new boolean[1];
		Display.getDisplay((MIDlet) phone.midlet).callSerially(() -> {
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			builtBeforeTheBarGrew[0] = phone.getInt("chargeLevel") == 6 && phone.getInt("transitionCounter") == 0;
		});
		phone.waitScreen(90);
		assertTrue(builtBeforeTheBarGrew[0]);
	}

	@Test
	public void pauseMenuSwitchesSoundClosesRestartsAndLeaves() throws Exception {
		Phone phone = battleRound("pause", Phone.freePort());
		String[] texts = (String[]) phone.get("allTexts");
		phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> phone.getInt("pauseState") == 1);
		int frame = phone.getInt("frameCounter");
		// Entry 2 switches sound and relabels itself with allTexts 1, while the frame count stays
		// still because the round is paused.
		phone.press(Phone.KEY_8, 2);
		phone.press(Phone.KEY_5);
		assertEquals(texts[1], ((String[]) phone.get("pauseMenuItems"))[2]);
		assertFalse((Boolean) Phone.get(phone.get("soundManager"), "enabled"));
		assertEquals(frame, phone.getInt("frameCounter"));
		phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> !(Boolean) phone.get("paused"));
		assertEquals(0, phone.getInt("pauseState"));
		Phone.waitFor(() -> phone.getInt("frameCounter") > frame);

		// Entry 0 restarts the round: frameCounter falls below its earlier value and the new round
		// opens unpaused.
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.KEY_5);
		Phone.waitFor(() -> phone.getInt("frameCounter") < frame);
		phone.waitScreen(90);
		assertEquals(0, phone.getInt("pauseState"));

		phone.press(Phone.RIGHT_SOFT);
		// Entry 1 leaves the round for the main menu.
		phone.press(Phone.KEY_8);
		phone.press(Phone.KEY_5);
		phone.waitScreen(12);
	}

	@Test
	public void hidingTheGamePausesTheRoundAndItsLastItemExits() throws Exception {
		Phone phone = battleRound("hide", Phone.freePort());
		phone.display().setCurrent(new Form("Incoming call"));
		// Another Displayable taking the screen pauses the round, and giving the canvas back does
		// not resume it.
		Phone.waitFor(() -> (Boolean) phone.get("paused"));
		assertEquals(1, phone.getInt("pauseState"));
		phone.display().setCurrent((javax.microedition.lcdui.Displayable) phone.canvas());
		int frame = phone.getInt("frameCounter");
		Thread.sleep(300);
		assertEquals(frame, phone.getInt("frameCounter"));
		// The 2 key wraps the pause cursor to its last entry, which leads to the goodbye screen
		// (20).
		phone.press(Phone.KEY_2);
		phone.press(Phone.KEY_5);
		phone.waitScreen(20);
	}
}
