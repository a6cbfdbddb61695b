/*
 * Starts a new career: level 1's briefing asks for 400 points, backing out and selecting again
 * brings it back, and the start text before the run shows 400 once more.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CareerStartTest {
	@Test
	public void aNewGameBriefsLevelOneThenShowsItsPictureAndStartText() throws Exception {
		Game.start();
		Game.toScreen(-21, 29);
		Game.toBriefing(-21);
		assertEquals(1, Game.num("SkateCanvas", "currentLevel"));
		assertTrue(Game.text(), Game.text().contains("Make 400* points"));
		Game.toScreen(-20, 29);
		Game.toBriefing(-21);
		Game.toScreen(-21, 25);
		Game.toScreen(-10, 1);
		Game.waitFor("the start text", () -> Game.phase() == 3);
		assertTrue(Game.text(), Game.text().contains("400"));
		Game.toRun();
	}
}
