/*
 * Right steps the main menu through entries 1 to 4 and wraps to 0, and left wraps back to 4 and
 * then 3. Entries 3 and 2 open screens 23 and 13, and select returns from each.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
	static int entry() {
		return Game.num("SkateCanvas", "mainMenuIndex");
	}

	@Test
	public void leftAndRightCycleTheEntriesAndEachPageReturns() throws Exception {
		Game.start();
		for (int i = 1; i <= 5; i++) {
			int next = i % 5;
			Game.key(-12, "entry " + next, () -> entry() == next);
		}
		Game.key(-13, "entry 4", () -> entry() == 4);
		Game.key(-13, "entry 3", () -> entry() == 3);
		Game.toScreen(-21, 23);
		Game.toScreen(-21, 14);
		Game.key(-13, "entry 2", () -> entry() == 2);
		Game.toScreen(-21, 13);
		Game.toScreen(-21, 14);
	}
}
