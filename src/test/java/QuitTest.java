/*
 * Drives the started game through its quit flow and checks that pressing key -20 on the confirm
 * screen ends the MIDlet and leaves screen 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void exitAsksFirstAndTheLeftSoftKeyEndsTheGame() throws Exception {
		Game.start();
		// Kept beforehand so its context can still be looked up after the game exits.
		javax.microedition.midlet.MIDlet game = MIDletBridge.getCurrentMIDlet();
		Game.key(-13, "exit", () -> Game.num("SkateCanvas", "mainMenuIndex") == 4);
		Game.toScreen(-21, 8);
		Game.toScreen(-21, 14);
		Game.toScreen(-21, 8);
		Game.press(-20);
		Game.waitFor("the game to end", () -> MIDletBridge.getMIDletContext(game) == null);
		assertEquals(3, Game.screen());
	}
}
