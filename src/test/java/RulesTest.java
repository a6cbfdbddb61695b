/*
 * Checks SkateCanvas rules through the Game helpers and by direct calls on its static state:
 * password codes, packed tile data, the key event queue and judging a run.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on: level codes, tile unpacking, the key queue and the result. */
public class RulesTest {
	/**
	 * Runs a SkateCanvas method on the canvas and returns an int, with true and false as 1 and 0,
	 * so codes and success flags compare alike.
	 */
	static int code(String name, Object... args) throws Exception {
		Object value = Game.call(Game.canvas(), "SkateCanvas", name, args);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	@Test
	public void aPasswordIsTakenBackAndOtherCodesWipeTheMedals() throws Exception {
		Game.start();
		byte[] progress = (byte[]) Game.get("SkateCanvas", "progress");
		byte[][] medals = (byte[][]) Game.get("SkateCanvas", "medalCounts");
		// With menu index 0, each decoded password must give back its own level, mode and tier.
		Game.set("SkateCanvas", "mainMenuIndex", (byte) 0);
		for (int level = 0; level < 6; level++)
			for (int mode = 0; mode < 2; mode++)
				for (int tier = 0; tier < 3; tier++) {
					// The loops cover all 36 combinations of 6 levels, 2 modes and 3 tiers.
					int password = code("encodeCode", level, mode, tier);
					assertEquals(1, code("decodeCode", (short) password));
					assertEquals(level, progress[1]);
					assertEquals(mode, progress[0]);
					assertEquals(tier, medals[level][mode]);
				}
		// With menu index 1, code 846 is accepted, sets progress to {1, 5} and sets every medal
		// pair to 3. Code 5 returns 0 and zeroes both.
		Game.set("SkateCanvas", "mainMenuIndex", (byte) 1);
		assertEquals(1, code("decodeCode", (short) 846));
		assertArrayEquals(new byte[] { 1, 5 }, progress);
		for (byte[] level : medals)
			assertArrayEquals(new byte[] { 3, 3 }, level);
		assertEquals(0, code("decodeCode", (short) 5));
		assertArrayEquals(new byte[] { 0, 0 }, progress);
		for (byte[] level : medals)
			assertArrayEquals(new byte[] { 0, 0 }, level);
	}

	@Test
	public void fiveBytesHoldFourTenBitTiles() throws Exception {
		Game.start();
		// The last five bytes form the bits 1111111111 0000000001 1000000000 0101010101, which
		// give tiles 1023, 1, 512 and 341 in order.
		byte[] data = { 9, 9, 9, (byte) 0xFF, (byte) 0xC0, 0x18, 0x01, 0x55 };
		TileMap map = new TileMap(Image.createImage(16, 8), null, data, 3, 4, 1);
		// Steps of 8 in x reach the next tile. A y of 7 still reads the same row.
		assertEquals(1023, map.tileAt(0, 0));
		assertEquals(1, map.tileAt(8, 0));
		assertEquals(512, map.tileAt(16, 7));
		assertEquals(341, map.tileAt(24, 0));
	}

	@Test
	public void theQueueAppliesOneKeyEventAFrameAndDropsWhenFull() {
		// Only the key array and the queue are reset here; no game is started.
		SkateCanvas.keyStates = new byte[14];
		SkateCanvas.initCommandQueue();
		// A value with the 0x70000000 bits set is a press and sets a state to 1, while the plain
		// value is a release and sets it to -1. Value 8 drives keyStates[3] and value 1 drives
		// keyStates[0].
		SkateCanvas.enqueueCommand(0x70000000 | 8);
		SkateCanvas.enqueueCommand(0x70000000 | 1);
		// One call applies only the oldest event, so key 0 waits for the next frame.
		SkateCanvas.processCommands();
		assertEquals(1, SkateCanvas.keyStates[3]);
		assertEquals(0, SkateCanvas.keyStates[0]);
		SkateCanvas.processCommands();
		assertEquals(1, SkateCanvas.keyStates[0]);
		SkateCanvas.enqueueCommand(8);
		SkateCanvas.processCommands();
		assertEquals(-1, SkateCanvas.keyStates[3]);
		// Twelve presses are queued but eleven frames empty the queue, so at least one press was
		// dropped.
		for (int i = 0; i < 12; i++)
			SkateCanvas.enqueueCommand(0x70000000 | 64);
		for (int i = 0; i < 11; i++)
			SkateCanvas.processCommands();
		assertEquals(SkateCanvas.queueHead, SkateCanvas.queueTail);
	}

	@Test
	public void aRunPassesOnItsTargetAndTheBestScoreIsKept() {
		// With this selection the run is judged against targets[1][3] and recorded in slot [1][1].
		SkateCanvas.freeTour = false;
		SkateCanvas.selection = new byte[] { 0, 0, 1, 1 };
		SkateCanvas.medalCounts = new byte[6][2];
		SkateCanvas.bestScores = new int[6][2];
		GameState.score = GameState.targets[1][3];
		assertTrue(SkateCanvas.checkResult());
		assertEquals(2, SkateCanvas.trialResult);
		// One point under the target fails with result 1, but the best score stays at the target.
		GameState.score--;
		assertFalse(SkateCanvas.checkResult());
		assertEquals(1, SkateCanvas.trialResult);
		assertEquals(GameState.targets[1][3], SkateCanvas.bestScores[1][1]);
		// With three medals already held the run fails, yet 1000 still becomes the best score.
		SkateCanvas.medalCounts[1][1] = 3;
		GameState.score = 1000;
		assertFalse(SkateCanvas.checkResult());
		assertEquals(1000, SkateCanvas.bestScores[1][1]);
		SkateCanvas.medalCounts[1][1] = 0;
		// In free tour the same score does not pass.
		SkateCanvas.freeTour = true;
		assertFalse(SkateCanvas.checkResult());
	}
}
