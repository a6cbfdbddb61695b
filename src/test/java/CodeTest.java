/*
 * Checks the continue code screen: how digits build codeValue, that backing out clears it, and
 * which codes set the career's level, mode and medals, including a later code that puts the career
 * back on level 1's contest.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CodeTest {
	@Test
	public void continueTakesACodeForTheLevelModeAndMedals() throws Exception {
		Game.start();
		Game.toScreen(-21, 29);
		Game.key(-12, "continue", () -> Game.num("SkateCanvas", "optionIndex") == 1);
		// The select that opens the code screen, still held, enters nothing there.
		Game.press(-21);
		Game.waitFor("the code screen", () -> Game.screen() == 27);
		assertFalse(Game.within(300, () -> Game.screen() != 27 || Game.num("SkateCanvas", "codeValue") != 0));
		Game.release(-21);
		Game.code(1, 2, 3, 4);
		// Only the last three digits stay: 1, 12, 123, then 123 % 100 * 10 + 4 = 234.
		assertEquals(234, Game.num("SkateCanvas", "codeValue"));
		Game.toScreen(-20, 29);
		assertEquals(0, Game.num("SkateCanvas", "codeValue"));

		Game.toScreen(-21, 27);
		Game.code(5);
		Game.toBriefing(-21);
		assertEquals(1, Game.num("SkateCanvas", "currentLevel"));
		// Code 5 gives a fresh start: level 1, with progress[1] still 0.
		assertEquals(0, ((byte[]) Game.get("SkateCanvas", "progress"))[1]);

		Game.toScreen(-20, 29);
		Game.toScreen(-21, 27);
		// Code 603 leads to level 3 in sponsor mode, with medalCounts rows 1 to 3 filled as
		// asserted below.
		Game.code(6, 0, 3);
		Game.toBriefing(-21);
		assertEquals(3, Game.num("SkateCanvas", "currentLevel"));
		assertEquals(1, ((byte[]) Game.get("SkateCanvas", "selection"))[3]);
		byte[][] medals = (byte[][]) Game.get("SkateCanvas", "medalCounts");
		assertArrayEquals(new byte[] { 2, 2 }, medals[1]);
		assertArrayEquals(new byte[] { 2, 1 }, medals[2]);
		assertArrayEquals(new byte[] { 1, 1 }, medals[3]);
		assertTrue(Game.text(), Game.text().contains("Sam's Wears") || Game.text().contains("slide"));

		// An invalid code after it puts the career back on level 1's contest.
		Game.toScreen(-20, 29);
		Game.toScreen(-21, 27);
		Game.code(5);
		Game.toBriefing(-21);
		assertEquals(1, Game.num("SkateCanvas", "currentLevel"));
		assertEquals(0, ((byte[]) Game.get("SkateCanvas", "selection"))[3]);
		assertTrue(Game.text(), Game.text().contains("400"));
	}
}
