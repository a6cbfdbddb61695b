/*
 * Plays free tour end to end. With no code only level 1 can be chosen; a code opens levels up to
 * 4. A level 4 contest run, driven by holding push and jumping each obstacle, then ends on the
 * result screen with its score stored as the best.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FreeTourTest {
	static int level() {
		return Game.num("SkateCanvas", "currentLevel");
	}

	@Test
	public void aCodeOpensTheLevelsReachedAndARunEndsWithItsScore() throws Exception {
		Game.start();
		Game.key(-12, "free tour", () -> Game.num("SkateCanvas", "mainMenuIndex") == 1);
		// The select that opens the code screen, still held, enters nothing there.
		Game.press(-21);
		Game.waitFor("the code screen", () -> Game.screen() == 27);
		assertFalse(Game.within(300, () -> Game.screen() != 27 || Game.num("SkateCanvas", "codeValue") != 0));
		Game.release(-21);
		Game.toScreen(-21, 7);
		Game.key(-12, "level 2", () -> level() == 2);
		Game.press(-21);
		// Level 2 is still locked, so select keeps the level screen up.
		assertFalse(Game.within(300, () -> Game.screen() != 7));
		Game.key(-13, "level 1", () -> level() == 1);
		Game.toScreen(-20, 14);

		Game.toScreen(-21, 27);
		Game.code(8, 4, 6);
		Game.toScreen(-21, 7);
		for (int i = 2; i <= 4; i++) {
			int next = i;
			Game.key(-12, "level " + next, () -> level() == next);
		}
		// These two keys move the cursor between the sponsor row, y 35, and the contest row, y 23,
		// so the run is a contest.
		Game.key(-11, "the sponsor row", () -> Game.num("SkateCanvas", "levelCursorY") == 35);
		Game.key(-10, "the contest row", () -> Game.num("SkateCanvas", "levelCursorY") == 23);
		Game.toScreen(-21, 12);
		Game.toScreen(-21, 1);
		Game.waitFor("the run", () -> Game.phase() == -2);

		// Push all the way, and jump each thing that stands in the way, once.
		Game.press(-12);
		int jumped = -1;
		long end = System.currentTimeMillis() + 120000;
		while (!Game.within(20, () -> Game.screen() != 1) && System.currentTimeMillis() < end) {
			int position = Game.num("GameState", "position");
			// Types 12 and below are ground and ramps, which GameState never scores or crashes on;
			// anything else 9 to 16 px ahead gets one jump, and only while rolling.
			for (short[] o : (short[][]) Game.get("SkateCanvas", "obstacles"))
				if (o[1] > 12 && o[0] != jumped && o[0] - position > 8 && o[0] - position <= 16
						&& Game.num("GameState", "jumpState") == -1) {
					jumped = o[0];
					Game.press(-10);
					Game.release(-10);
					Game.press(-12);
				}
		}
		Game.waitFor("run finished", () -> Game.screen() == 5);
		int score = Game.num("GameState", "score");
		assertTrue(score > 0);
		assertEquals(score, ((int[][]) Game.get("SkateCanvas", "bestScores"))[3][0]);
		Game.toScreen(-21, 7);
	}
}
