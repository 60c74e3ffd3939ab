import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless mode and reaches the game's classes
// through the emulator's MIDlet class loader.
public final class GameRun {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6;

	final MIDlet midlet;
	final Object canvas;
	final ClassLoader loader;

	private GameRun(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
		this.canvas = midlet.getClass().getField("game").get(midlet);
	}

	static GameRun start() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		new Thread(() -> Headless.main(new String[] {"Startup"})).start();
		return attach(before);
	}

	// starts the MIDlet again in the same emulator, over the same record store
	GameRun restart() throws Exception {
		stop();
		new Thread(() -> ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true)).start();
		return attach(midlet);
	}

	private static GameRun attach(MIDlet before) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != before && m.getClass().getName().equals("Startup")) {
				GameRun run = new GameRun(m);
				run.waitFor(() -> run.state() == 1);
				return run;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	void stop() throws Exception {
		set("running", false);
	}

	Class<?> type(String name) throws Exception {
		return loader.loadClass(name);
	}

	Field field(Object owner, String name) throws Exception {
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return field(type("GameCanvas"), name).get(null);
	}

	void set(String name, Object value) throws Exception {
		field(type("GameCanvas"), name).set(null, value);
	}

	Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	int state() throws Exception {
		return ((Number) get("state")).intValue();
	}

	Object call(Object owner, String name, Object... args) throws Exception {
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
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

	void tap(int key) throws Exception {
		press(key);
		release(key);
	}

	void frames(int n) throws InterruptedException {
		Thread.sleep(50L * n);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
