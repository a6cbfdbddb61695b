/*
 * Starts the game and checks that loading ends on screen 14 at intro step 6 with the needed images
 * loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void theGameLoadsToItsMainMenu() throws Exception {
		Game.start();
		assertEquals(14, Game.screen());
		assertEquals(6, Game.num("SkateCanvas", "introStep"));
		assertNotNull(((Object[]) Game.get("SkateCanvas", "images"))[2]);
		assertNotNull(Game.get("Sprite", "skaterImage"));
		assertNotNull(Game.get("Sprite", "objectsImage"));
	}
}
