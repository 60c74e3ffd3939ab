import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless mode and reaches the game's classes,
// which come from the emulator's MIDlet class loader, by reflection.
public final class GameRun {
	/**
	 * Game keys are the negative codes the canvas gets; STAR is '*', and digits are sent as their
	 * characters.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, STAR = 42;

	final MIDlet midlet;
	final Object canvas;
	boolean sawSplash;
	// a keypad key that the next start presses on its splash, if not 0
	static int splashKey;

	private GameRun(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.canvas = midlet.getClass().getField("game").get(midlet);
	}

	static GameRun start() throws Exception {
		// The previous MIDlet is kept so attach waits for a new one; Headless.main blocks, hence
		// its own thread.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		new Thread(() -> Headless.main(new String[] {"Startup"})).start();
		return attach(before);
	}

	// the next run of the MIDlet in the same emulator, over the same record store
	GameRun restart() throws Exception {
		stop();
		// This is the same emulator, so the record store of the last run is kept.
		new Thread(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true)).start();
		return attach(midlet);
	}

	private static GameRun attach(MIDlet before) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			// Matched by name because the game's classes come from the emulator's loader, so a
			// class literal here would not match.
			if (m != null && m != before && m.getClass().getName().equals("Startup")) {
				GameRun run = new GameRun(m);
				run.waitFor(() -> {
					// The splash may pass between polls; any poll that sees state 0 counts.
					run.sawSplash |= run.state() == 0;
					if (run.state() == 0 && splashKey != 0) {
						int key = splashKey;
						// Cleared before the tap so only one start uses it.
						splashKey = 0;
						run.tap(key);
					}
					return run.state() == 1;
				});
				return run;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	void stop() throws Exception {
		set("running", false);
	}

	static Field field(Object owner, String name) throws Exception {
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return get(canvas.getClass(), name);
	}

	void set(String name, Object value) throws Exception {
		set(canvas.getClass(), name, value);
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	int player(String name) throws Exception {
		return ((Number) get(get("player"), name)).intValue();
	}

	int state() throws Exception {
		return num("state");
	}

	Object call(Object owner, String name, Object... args) throws Exception {
		for (Method m : (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				// Matches by name and argument count only, taking the first found; a Class owner
				// means a static call.
				return m.invoke(owner instanceof Class ? null : owner, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	void press(int key) throws Exception {
		call(canvas, "keyPressed", key);
		frames(2);
	}

	void release(int key) throws Exception {
		call(canvas, "keyReleased", key);
		frames(2);
	}

	void tap(int... keys) throws Exception {
		for (int key : keys) {
			press(key);
			release(key);
		}
	}

	// presses a key until the condition holds, then lets it go
	void pressUntil(int key, Condition c) throws Exception {
		call(canvas, "keyPressed", key);
		waitFor(c);
		release(key);
	}

	void frames(int n) throws InterruptedException {
		// A frame is taken as 50 ms of sleep, not synced with the game loop.
		Thread.sleep(50L * n);
	}

	// New Game from the title, up to the player standing on the first platform
	void newGame() throws Exception {
		tap(FIRE);
		waitFor(() -> state() == 3 && (Boolean) get(get("player"), "onPlatform"));
	}

	// the exit tile where the player stands, as if walked to
	void exitUnderPlayer() throws Exception {
		((byte[]) get("map"))[(player("posX") >> 4) + (player("posY") >> 4 << 4)] = 14;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
