/*
 * Sets a round's fields by name, then lets one 5 press or the unpaused timer apply the rules, and
 * checks the resulting points, progress and flags. heldRound pauses a battle round so the timer
 * can't overwrite what is set, while the 5 key still jumps. attack clears the hero's earlier moves
 * and zeroes progress each time. So every progress value asserted is the cost of that one jump
 * alone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules a round rests on. Each case puts the round's state in place, then the 5 key or the
 * game's own timer plays it.
 */
public class RulesIT {

	/** A battle round past its countdown, held still: the timer moves nothing while paused. */
	private static Phone heldRound(String store) throws Exception {
		Phone phone = RoundIT.battleRound(store, Phone.freePort());
		Phone.waitFor(() -> phone.getInt("frameCounter") > phone.getInt("roundLength"));
		phone.set("paused", true);
		return phone;
	}

	/** Puts an attack of the phase in front of the hero, ready to be jumped. */
	private static void attack(Phone phone, int jumpPhase) {
		phone.set("attacking", false);
		phone.set("stumbling", false);
		phone.set("hopActive", false);
		phone.set("progress", 0);
		phone.set("jumpPhase", jumpPhase);
		phone.set("attackActive", true);
		phone.set("canAttack", true);
	}

	/** Jumps a jelly at x and returns the points it scored. */
	private static int jumpJelly(Phone phone, int x) throws Exception {
		attack(phone, 0);
		phone.set("obstacleX", x);
		int before = phone.getInt("score");
		phone.press(Phone.KEY_5);
		return phone.getInt("score") - before;
	}

	private static int jumpCharge(Phone phone, int counter) throws Exception {
		attack(phone, 1);
		phone.set("counter", counter);
		int before = phone.getInt("score");
		phone.press(Phone.KEY_5);
		return phone.getInt("score") - before;
	}

	private static void addScore(Phone phone, int points) throws Exception {
		phone.canvas().getClass().getMethod("addScore", int.class).invoke(phone.canvas(), points);
	}

	@Test
	public void jellyJumpTimingAndComboBonus() throws Exception {
		Phone phone = heldRound("jelly");
		// This is the jelly x that scores best: if spriteWidth were 20, it would be 64 - 10 - 6 =
		// 48.
		int perfect = 64 - phone.getInt("spriteWidth") / 2 - 6;
		assertEquals(12, jumpJelly(phone, perfect));
		assertEquals(49, phone.getInt("attackType"));
		assertEquals(0, phone.getInt("comboCount"));
		assertEquals(14, jumpJelly(phone, perfect + 5));
		assertEquals(1, phone.getInt("comboCount"));
		assertEquals(1, phone.getInt("hitCount"));
		assertEquals(0, phone.getInt("progress"));
		phone.set("comboCount", 4);
		// With comboCount set to 4, a jump at that x scores 12 + 5 * 3 = 27.
		assertEquals(12 + 5 * 3, jumpJelly(phone, perfect));

		// Moving the jelly left of the best x scores less and costs progress. At 6 short it gives
		// 6 points and 10 progress, at 12 short 2 and 15, and at 13 short no points, 20 progress
		// and a hop.
		assertEquals(6, jumpJelly(phone, perfect - 6));
		assertEquals(35, phone.getInt("attackType"));
		assertEquals(10, phone.getInt("progress"));
		assertEquals(0, phone.getInt("comboCount"));
		assertEquals(2, jumpJelly(phone, perfect - 12));
		assertEquals(15, phone.getInt("progress"));
		assertEquals(0, jumpJelly(phone, perfect - 13));
		assertEquals(20, phone.getInt("progress"));
		assertTrue((Boolean) phone.get("hopActive"));
	}

	@Test
	public void chargeTimingAndAChargeNotJumped() throws Exception {
		Phone phone = heldRound("charge");
		int target = phone.getInt("targetCount");
		phone.set("attackType", 0);
		// A charge jumped at counter targetCount - 1 scores 12 and sets animPhase to 1; the same
		// jump again scores 14.
		assertEquals(12, jumpCharge(phone, target - 1));
		assertEquals(1, phone.getInt("animPhase"));
		assertEquals(14, jumpCharge(phone, target - 1));
		assertEquals(1, phone.getInt("hitCount"));
		assertEquals(6, jumpCharge(phone, target - 3));
		assertEquals(10, phone.getInt("progress"));
		assertEquals(2, jumpCharge(phone, target - 4));
		assertEquals(15, phone.getInt("progress"));

		// A charge left at targetCount with no jump costs 20 progress and marks the hero damaged
		// once the timer runs.
		attack(phone, 1);
		phone.set("animPhase", 0);
		phone.set("counter", target);
		phone.set("paused", false);
		Phone.waitFor(() -> phone.getInt("progress") == 20);
		assertTrue((Boolean) phone.get("damaged"));
	}

	@Test
	public void bottleRunLandingsScoreAndABottleHitEndsTheRun() throws Exception {
		Phone phone = heldRound("bottles");
		attack(phone, 2);
		// Starts a bottle run from 10 progress with heroDown set and heroY at 107, so a landing's
		// effect on score and progress can be read.
		phone.set("progress", 10);
		phone.set("bottleX", 0);
		phone.set("attacking", true);
		phone.set("heroDown", true);
		phone.set("heroY", 107);
		int before = phone.getInt("score");
		phone.set("paused", false);
		Phone.waitFor(() -> phone.getInt("bottleCount") == 1);
		// One bottle cleared adds 2 points and takes progress from 10 down to 6.
		assertEquals(before + 2, phone.getInt("score"));
		assertEquals(6, phone.getInt("progress"));

		// Pausing around the two sets puts the bottle 4 short of the hero before any tick moves
		// it. The hit resets bottleCount to 0 and makes the hero stumble.
		phone.set("paused", true);
		phone.set("heroX", 64);
		phone.set("bottleX", 60);
		phone.set("paused", false);
		Phone.waitFor(() -> (Boolean) phone.get("bottleHit"));
		assertEquals(0, phone.getInt("bottleCount"));
		assertTrue((Boolean) phone.get("stumbling"));
	}

	@Test
	public void scoreDigitsRollToTheNewScoreAndCapAt99999() throws Exception {
		Phone phone = RoundIT.battleRound("digits", Phone.freePort());
		addScore(phone, 7);
		// Index 0 of the digit arrays is the ones digit. scoreDigits takes the new value at once,
		// while shownDigits rolls to it over digitSteps.
		assertEquals((byte) 7, ((byte[]) phone.get("scoreDigits"))[0]);
		assertEquals((byte) 0, ((byte[]) phone.get("shownDigits"))[0]);
		Phone.waitFor(() -> ((byte[]) phone.get("digitSteps"))[0] > 0);
		Phone.waitFor(() -> ((byte[]) phone.get("shownDigits"))[0] == 7);
		assertEquals(0, ((byte[]) phone.get("digitSteps"))[0]);
		addScore(phone, 200000);
		// A score past five digits shows as 99999.
		assertArrayEquals(new byte[] {9, 9, 9, 9, 9}, (byte[]) phone.get("scoreDigits"));
	}

	/** Enters the round of the mission from the mission list, with that many missions unlocked. */
	private static void playMission(Phone phone, int level, int unlocked) throws Exception {
		// The list cursor follows level, so the two 5 presses open that mission's briefing and
		// then its round.
		phone.set("unlockedLevels", unlocked);
		phone.set("level", (byte) level);
		phone.press(Phone.KEY_5);
		phone.press(Phone.KEY_5);
		phone.waitScreen(90);
		Phone.waitFor(() -> phone.getInt("frameCounter") > phone.getInt("roundLength"));
	}

	@Test
	public void missionTargetsTimeLimitUnlockingAndTheClosingStory() throws Exception {
		Phone phone = Phone.atMainMenu("targets", Phone.freePort());
		phone.press(Phone.KEY_5);
		phone.waitScreen(60);
		phone.press(Phone.KEY_5);
		phone.waitScreen(72);

		playMission(phone, 3, 4);
		assertEquals(400, phone.getInt("targetScore"));
		assertEquals(5, phone.getInt("targetHits"));
		// Mission 3 asks for 400 points and 5 hits. Running out the clock without them fails it
		// and leaves unlockedLevels at 4.
		phone.set("roundLeft", 1);
		Phone.waitFor(() -> (Boolean) phone.get("missionComplete"));
		assertFalse((Boolean) phone.get("missionSucceeded"));
		phone.waitScreen(72);
		assertEquals(4, phone.getInt("unlockedLevels"));

		playMission(phone, 3, 4);
		// 400 points with 4 hits don't win. Raising hitCount to 5 and adding 0 points makes
		// addScore check again, and the mission is won.
		phone.set("hitCount", 4);
		addScore(phone, 400);
		assertFalse((Boolean) phone.get("missionComplete"));
		phone.set("hitCount", 5);
		addScore(phone, 0);
		assertTrue((Boolean) phone.get("missionSucceeded"));
		phone.waitScreen(72);
		assertEquals(5, phone.getInt("unlockedLevels"));
		assertEquals((byte) 4, phone.get("level"));

		playMission(phone, 2, 5);
		// Winning mission 2 again when 5 are open already leaves the count at 5.
		addScore(phone, 300);
		assertTrue((Boolean) phone.get("missionSucceeded"));
		phone.waitScreen(72);
		assertEquals(5, phone.getInt("unlockedLevels"));

		// Winning mission 8 shows the closing story, whose menu has 2 items, and unlocks 9; a 5
		// press returns to the list.
		playMission(phone, 8, 9);
		addScore(phone, 900);
		phone.waitScreen(60);
		assertEquals(2, phone.getInt("menuItemCount"));
		phone.press(Phone.KEY_5);
		phone.waitScreen(72);
		assertEquals(9, phone.getInt("unlockedLevels"));
	}
}
