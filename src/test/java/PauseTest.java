/*
 * Checks that pausing and resuming the MIDlet leaves a single game loop, that key 0 pauses a free
 * tour run onto screen 2 and select resumes it, and that the pause menu opens the controls page
 * and leaves for the main menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
	static int entry() {
		return Game.num("SkateCanvas", "menuIndex");
	}

	@Test
	public void zeroPausesARunAndThePauseMenuResumesOrLeaves() throws Exception {
		Game.start();
		// The phone pauses the game, as for a call, and resumes it: one game loop still runs.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(500);
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
				.anyMatch(e -> e.getClassName().equals("SkateCanvas") && e.getMethodName().equals("run"))).count());
		Game.key(-12, "free tour", () -> Game.num("SkateCanvas", "mainMenuIndex") == 1);
		Game.toScreen(-21, 27);
		Game.toScreen(-21, 7);
		Game.toScreen(-21, 12);
		Game.toScreen(-21, 1);
		Game.waitFor("the run", () -> Game.phase() == -2);
		// Blinking after a crash: the pause must not stretch it.
		long blinkStart = System.currentTimeMillis();
		Game.set("GameState", "pauseTime", blinkStart);
		Game.set("GameState", "paused", true);
		Game.toScreen(48, 2);
		Game.toScreen(-21, 1);
		long pauseTime = (Long) Game.get("GameState", "pauseTime");
		// pauseTime may move forward, but never before the blink's start or past now.
		assertTrue(pauseTime >= blinkStart && pauseTime <= System.currentTimeMillis());

		Game.toScreen(48, 2);
		// Entry 2 of the pause menu opens controls, and entry 1 leaves for the main menu.
		Game.key(-12, "controls", () -> entry() == 2);
		Game.toScreen(-21, 13);
		Game.toScreen(-21, 2);
		Game.key(-13, "menu", () -> entry() == 1);
		Game.toScreen(-21, 14);
	}
}
