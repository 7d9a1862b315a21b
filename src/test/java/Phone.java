import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built jar and JAD headless in MicroEmulator, as the phone starts the game, and drives
 * it with key codes through the phone's display. The game's classes live in the emulator's class
 * loader, so their fields are read and set by name.
 */
final class Phone {

	/**
	 * Number keys send their characters. The soft keys send -6 and -7.
	 */
	static final int KEY_2 = '2', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_8 = '8';
	static final int RIGHT_SOFT = -6, LEFT_SOFT = -7;

	/**
	 * Store names already launched in this JVM.
	 */
	private static final Set<String> stores = new HashSet<>();

	final Object midlet;

	private Phone(Object midlet) {
		this.midlet = midlet;
	}

	/** Starts the game and waits for the title screen. */
	static Phone start(String store, int port) throws Exception {
		Phone phone = launch(store, port);
		phone.waitTitle();
		return phone;
	}

	/**
	 * Waits for the title screen to take the display from the splash. MicroEmulator 2.0.4's Timer
	 * starts its thread in its constructor, and a task scheduled while that thread is between looking
	 * for tasks and waiting loses its wake-up: the game tick then never runs. The timer's waiting
	 * thread is woken here, as schedule means to wake it.
	 */
	void waitTitle() throws Exception {
		waitScreen(11);
		waitFor(() -> display().getCurrent() == canvas());
		// The timer's thread waits on its task list, so notifying that list wakes it.
		Object tasks = get(get("timer"), "tasks");
		synchronized (tasks) {
			tasks.notify();
		}
	}

	/**
	 * Starts the game on the record store named store, with the JAD's server setting at port. The
	 * first start of a store in this JVM finds it empty, whatever an earlier run left there.
	 */
	static Phone launch(String store, int port) throws Exception {
		// add is false on a later launch of the store, so a restarted game finds what the earlier
		// one saved.
		if (stores.add(store)) {
			delete(new File(System.getProperty("user.home"), ".microemulator/" + store));
		}
		File jad = File.createTempFile("RatGame", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File(System.getProperty("game.jad")).toPath()), "UTF-8");
		Files.write(jad.toPath(), text.replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + port).getBytes("UTF-8"));
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		// Only a game is ended. Any other current midlet is left running.
		if (old != null && old.getClass().getName().equals("MainMidlet")) {
			// A game left running by an earlier test ends as the game's own exit ends it.
			MIDletBridge.getMIDletAccess(old).destroyApp(true);
			old.notifyDestroyed();
		}
		Headless.main(new String[] {"--id", store, "--rms", "file", "--resizableDevice", "128", "128",
				"--appclasspath", System.getProperty("game.jar"), "MainMidlet", "--propertiesjad", jad.getPath()});
		// The old midlet may still be current just after start, so this waits for a different
		// MainMidlet.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != old
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet"));
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		waitFor(() -> phone.display().getCurrent() != null);
		return phone;
	}

	/** Starts the game and opens the main menu. */
	static Phone atMainMenu(String store, int port) throws Exception {
		Phone phone = start(store, port);
		phone.press(KEY_5);
		phone.waitScreen(12);
		return phone;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess();
	}

	Object canvas() {
		return get(midlet, "game");
	}

	int screen() {
		return (Integer) get(canvas(), "screenId");
	}

	/** A key press and release, as the phone queues them. Waits until the canvas takes input. */
	void press(int key) throws Exception {
		waitFor(() -> (Boolean) get(canvas(), "inputEnabled"));
		display().keyPressed(key);
		display().keyReleased(key);
		// The pause gives the game time to act on the key before the next press or check.
		Thread.sleep(150);
	}

	void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) press(key);
	}

	/** Waits for the screen and for its shutter to open. */
	void waitScreen(int id) throws Exception {
		// Step 36 is the shutter fully open.
		waitFor(() -> screen() == id && (Integer) get(canvas(), "transitionStep") == 36);
	}

	/** A field of the game canvas, static or not. */
	Object get(String field) {
		return get(canvas(), field);
	}

	void set(String field, Object value) {
		try {
			// Field.set unboxes value, so a byte field needs a Byte, as set("level", (byte) 2)
			// passes. An Integer there throws.
			field(canvas().getClass(), field).set(canvas(), value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	int getInt(String field) {
		return ((Number) get(field)).intValue();
	}

	static Object get(Object owner, String field) {
		try {
			return field(owner.getClass(), field).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		// getDeclaredField sees only one class's own fields, private ones included, so the loop
		// walks up the superclasses.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Waits up to 60 s; a condition that throws (the game not built yet, say) counts as false. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() >= end) {
				throw new AssertionError("timed out; " + gameState());
			}
			Thread.sleep(20);
		}
	}

	/** What the game shows, and where each thread that runs its code stands, for a timeout's message. */
	private static String gameState() {
		StringBuilder text = new StringBuilder();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet != null && midlet.getClass().getName().equals("MainMidlet")) {
			Phone phone = new Phone(midlet);
			text.append("showing ").append(phone.display().getCurrent());
			if (phone.canvas() != null) {
				text.append(", screen ").append(phone.screen()).append(", step ").append(phone.get("transitionStep"))
						.append(", input ").append(phone.get("inputEnabled"))
						.append(", frame ").append(phone.get("frameCounter"));
			}
			text.append("; ");
		}
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				// The game's classes sit in the default package. The first such frame that isn't a
				// test or Phone is shown.
				if (frame.getClassName().indexOf('.') < 0 && !frame.getClassName().endsWith("IT")
						&& !frame.getClassName().equals("Phone")) {
					text.append(entry.getKey().getName()).append(" at ").append(entry.getValue()[0])
							.append(" in ").append(frame).append("; ");
					break;
				}
			}
		}
		return text.toString();
	}

	private static boolean holds(Callable<Boolean> condition) {
		try {
			return Boolean.TRUE.equals(condition.call());
		} catch (Exception e) {
			return false;
		}
	}

	private static void delete(File file) {
		// listFiles is null for a plain file or a missing path. Children go first, as a directory
		// must be empty to delete.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	static int freePort() throws IOException {
		// Port 0 asks for a free port. The socket closes on return so the server or the game can
		// bind it.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
