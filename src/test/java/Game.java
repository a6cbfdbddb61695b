import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game running in MicroEmulator, headless, started once per test JVM. Its classes come from
 * the MIDlet class loader, so its statics are read and set by reflection.
 */
class Game {
	static ClassLoader loader;

	static void start() throws Exception {
		if (loader != null)
			return;
		Headless.main(new String[] { "--appclasspath", "target/classes", "cMIDlet" });
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor("the main menu", () -> screen() == 14);
	}

	static Field field(String cls, String name) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) {
		try {
			return field(cls, name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String cls, String name) {
		return ((Number) get(cls, name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	static Object call(Object target, String cls, String name, Object... args) throws Exception {
		for (Method m : loader.loadClass(cls).getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Object canvas() throws Exception {
		Field f = loader.loadClass("cMIDlet").getDeclaredField("canvas");
		f.setAccessible(true);
		return f.get(MIDletBridge.getCurrentMIDlet());
	}

	static int screen() {
		return num("SkateCanvas", "screenState");
	}

	static int phase() {
		return num("SkateCanvas", "phase");
	}

	// Waits up to ms for done, and tells whether it came.
	static boolean within(long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		return true;
	}

	static void waitFor(String what, BooleanSupplier done) {
		if (!within(90000, done))
			fail("timed out waiting for " + what + " (screen " + screen() + ", phase " + phase() + ")");
	}

	static void press(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	// Presses a key until the game shows what it should do, then lets it go.
	static void key(int code, String what, BooleanSupplier done) {
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
			press(code);
			within(1000, done);
			release(code);
		}
		waitFor(what, done);
	}

	static void toScreen(int code, int screen) {
		key(code, "screen " + screen, () -> screen() == screen);
	}
}
