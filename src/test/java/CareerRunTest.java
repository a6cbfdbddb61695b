/*
 * Plays a level 1 contest run twice through the emulator. The first has its score set to the
 * target, so it passes: it earns the first contest medal, raises progress and turns the briefing
 * to the sponsor run. The second runs out of time, so it fails and leaves medals and progress as
 * they were.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CareerRunTest {
	static int medals(int level, int mode) {
		return ((byte[][]) Game.get("SkateCanvas", "medalCounts"))[level][mode];
	}

	static int progress(int i) {
		return ((byte[]) Game.get("SkateCanvas", "progress"))[i];
	}

	// The result: banner and text, then any key for the password, another for retry or continue.
	static void result(int resultType) throws Exception {
		Game.waitFor("the result text", () -> Game.phase() == 8);
		assertEquals(resultType, Game.num("SkateCanvas", "resultType"));
		Game.key(-10, "the password", () -> Game.screen() == 28);
		assertEquals(810, ((Number) Game.call(Game.canvas(), "SkateCanvas", "encodeCode", 0, 1, 0)).intValue());
		Game.toScreen(-10, 19);
		Game.toBriefing(-21);
	}

	@Test
	public void aPassedRunEarnsAMedalAndMovesOnAndAFailedOneRetries() throws Exception {
		Game.start();
		Game.toScreen(-21, 29);
		Game.toBriefing(-21);
		Game.toScreen(-21, 25);
		Game.toScreen(-10, 1);
		Game.toRun();
		// 400 is level 1's first contest target in GameState.targets.
		Game.set("GameState", "score", 400);
		Game.waitFor("the pass banner", () -> Game.phase() == -1);
		assertTrue(Game.text(), Game.text().matches("(?s).*(Well done|Great run|Sweet moves|That was rad).*"));
		result(1);
		assertEquals(1, medals(0, 0));
		assertEquals(1, progress(0));
		assertEquals(1, ((byte[]) Game.get("SkateCanvas", "selection"))[3]);
		// 150 is level 1's first sponsor target in that same table.
		assertTrue(Game.text(), Game.text().contains("Skate Tribe") && Game.text().contains("flip") && Game.text().contains("150"));

		Game.toScreen(-21, 1);
		Game.toRun();
		// Moving the run's tick clock 53 s into the past lets its time run out short of the
		// target.
		Game.set("SkateCanvas", "lastTickTime", System.currentTimeMillis() - 53000);
		Game.waitFor("the fail banner", () -> Game.phase() == -1);
		result(2);
		assertEquals(0, medals(0, 1));
		assertEquals(1, progress(0));
		assertTrue(Game.text(), Game.text().contains("Skate Tribe"));
	}
}
