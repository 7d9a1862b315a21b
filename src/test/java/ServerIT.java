/*
 * Sends a pending score and an invite through the game's screens and form to a ScoreServer on a
 * free port, then checks what the game shows and saves. JUnit builds a new ServerIT, and so a new
 * server, for each test, and stopServer closes it afterwards. The offline case gives the game a
 * second free port where no server runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import scoreserver.ScoreServer;

/** Sending the pending score and inviting a friend, against the score server stand-in. */
public class ServerIT {

	private final int port;
	private final ScoreServer server;

	public ServerIT() throws Exception {
		port = Phone.freePort();
		server = new ScoreServer(port);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The score screen, with a pending score of 120. */
	private static Phone scoreScreen(String store, int port) throws Exception {
		Phone phone = Phone.atMainMenu(store, port);
		Object gameData = phone.get("gameData");
		// pendingScore is set on the live gameData before two 8 presses open the score screen, so
		// the right soft key has 120 to send.
		gameData.getClass().getField("pendingScore").set(gameData, 120);
		phone.press(Phone.KEY_8, 2);
		phone.press(Phone.KEY_5);
		phone.waitScreen(50);
		return phone;
	}

	@Test
	public void sentScoreIsAcceptedAndTheRepliedRowsAreStored() throws Exception {
		Phone phone = scoreScreen("send", port);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitScreen(50);
		assertFalse((Boolean) phone.get("requestFailed"));
		Object saved = phone.get("gameData").getClass().getConstructor().newInstance();
		// Once the server accepts, the saved pending score is cleared. records keeps reply row 1,
		// whose text is read here, and rows 2 onward, the top (name, score) rows.
		assertEquals(0, Phone.get(saved, "pendingScore"));
		String[][] records = (String[][]) Phone.get(saved, "records");
		assertEquals("Rank 1", records[1][1]);
		assertEquals("player@example.com", records[2][0]);
		assertEquals("120", records[2][1]);
		assertEquals("-", records[3][0]);
	}

	@Test
	public void unreachableServerShowsTheFailureText() throws Exception {
		Phone phone = scoreScreen("offline", Phone.freePort());
		phone.press(Phone.RIGHT_SOFT);
		phone.waitScreen(50);
		assertTrue((Boolean) phone.get("requestFailed"));
		// With no server, allTexts entry 7 is shown, the score stays pending for a later try, and
		// a 5 press clears the failure.
		assertEquals(((String[]) phone.get("allTexts"))[7], phone.get("replyMessage"));
		assertEquals(120, Phone.get(phone.get("gameData"), "pendingScore"));
		phone.press(Phone.KEY_5);
		assertFalse((Boolean) phone.get("requestFailed"));
	}

	/** Opens the invite form from the pause menu of a battle round and fills it in. */
	private Phone inviteForm(String store, String name) throws Exception {
		Phone phone = RoundIT.battleRound(store, port);
		phone.press(Phone.RIGHT_SOFT);
		// Entry 3 of the pause menu opens the invite form. The command is fired on the display as
		// a soft key would fire it.
		phone.press(Phone.KEY_8, 3);
		phone.press(Phone.KEY_5);
		Displayable form = (Displayable) Phone.get(phone.midlet, "inviteForm");
		Phone.waitFor(() -> phone.display().getCurrent() == form);
		((TextField) Phone.get(phone.midlet, "nameField")).setString(name);
		((TextField) Phone.get(phone.midlet, "emailField")).setString("friend@example.com");
		phone.display().commandAction((Command) Phone.get(phone.midlet, "inviteCommand"), form);
		return phone;
	}

	@Test
	public void inviteIsSentAndTheServersAnswerShown() throws Exception {
		Phone phone = inviteForm("invite", "Bob");
		phone.waitScreen(70);
		assertSame(phone.canvas(), phone.display().getCurrent());
		assertEquals("Invite sent to Bob", phone.get("replyMessage"));
		// The friend's address is entry 2 of the stored invite, the third line sendInvite sends,
		// after the player's email and the name.
		assertEquals("friend@example.com", server.invites().get(0)[2]);
		phone.press(Phone.KEY_5);
		phone.waitScreen(12);
	}

	@Test
	public void blankNameKeepsTheFormShowing() throws Exception {
		Phone phone = inviteForm("blank", " ");
		// A name of only a space sends nothing; the form stays with the round's screen 90 under
		// it.
		Thread.sleep(500);
		assertSame(Phone.get(phone.midlet, "inviteForm"), phone.display().getCurrent());
		assertEquals(90, phone.screen());
		assertTrue(server.invites().isEmpty());
	}
}
