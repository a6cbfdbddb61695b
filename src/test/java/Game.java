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
		// The game's resources are served to the threads of its MIDlet.
		MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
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

	static String text() {
		return (String) get("SkateCanvas", "textString");
	}

	// Any key once the start text is out starts the run: right, which pushes.
	static void toRun() {
		waitFor("the start text", () -> screen() == 1 && phase() == 3);
		press(-12);
		waitFor("the run", () -> phase() == -2);
		release(-12);
	}

	// Enters a code digit by digit on the code screen, once the frame that opened it has ended:
	// that frame may still read the arrows that some digits also press.
	static void code(int... digits) {
		Object frame = get("SkateCanvas", "frameStart");
		waitFor("the next frame", () -> !get("SkateCanvas", "frameStart").equals(frame));
		int value = num("SkateCanvas", "codeValue");
		for (int d : digits) {
			int next = value % 100 * 10 + d;
			key(48 + d, "code " + next, () -> num("SkateCanvas", "codeValue") == next);
			value = next;
		}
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

	/**
	 * Presses a key until the game does what it should, then lets it go. A screen that has just
	 * come up may still clear its keys, so a press that did nothing is tried again.
	 */
	static void key(int code, String what, BooleanSupplier done) {
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
			press(code);
			within(1000, done);
			release(code);
		}
		waitFor(what, done);
	}

	// A briefing is up once its level has loaded and its text is in.
	static void toBriefing(int code) {
		key(code, "the briefing", () -> screen() == 18 && num("SkateCanvas", "loadStep") == 0);
	}

	static void toScreen(int code, int screen) {
		key(code, "screen " + screen, () -> screen() == screen);
	}
}
