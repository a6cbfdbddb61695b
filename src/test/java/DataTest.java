/*
 * Reads the game's data through the MIDlet's own loaders: each of the six levels must load with
 * its width and height into the slot the game gives it, a seventh must come back null, and a level
 * 2 sponsor briefing must name its target, sponsor and trick.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** level.bin and text.dat, read as the game reads them, through MicroEmulator's loader. */
public class DataTest {
	static int field(Object map, String name) throws Exception {
		return map.getClass().getField(name).getInt(map);
	}

	@Test
	public void everyLevelLoadsWithItsSizeIntoItsSlot() throws Exception {
		Game.start();
		Game.call(null, "cMIDlet", "loadTiles", "/frisco.png");
		int[][] sizes = { { 330, 16 }, { 330, 16 }, { 330, 16 }, { 52, 26 }, { 330, 16 }, { 64, 29 } };
		for (int level = 1; level <= 6; level++) {
			// Levels 4 and 6 go to slot 1, whose dataOffset is 6600 instead of 0.
			int slot = level == 4 || level == 6 ? 1 : 0;
			Object map = Game.call(null, "cMIDlet", "loadLevel", level, slot);
			assertEquals(sizes[level - 1][0], field(map, "mapWidth"));
			assertEquals(sizes[level - 1][1], field(map, "mapHeight"));
			assertEquals(slot * 6600, field(map, "dataOffset"));
		}
		assertNull(Game.call(null, "cMIDlet", "loadLevel", 7, 0));
	}

	@Test
	public void aBriefingNamesTheTargetSponsorAndTrick() throws Exception {
		Game.start();
		((byte[]) Game.get("SkateCanvas", "progress"))[0] = 1;
		Game.set("SkateCanvas", "currentLevel", (byte) 2);
		Game.set("SkateCanvas", "selection", new byte[] { 0, 0, 1, 1 });
		Game.call(null, "SkateCanvas", "loadText", 0, 0, 0, 3, "/text.dat");
		String text = Game.text();
		// 80 is targets[1][3], level 2's first sponsor target, and selection[2] = 1 picks the
		// grab.
		assertTrue(text, text.contains("80*") && text.contains("Holly Grab|") && text.contains("grab%"));
	}
}
