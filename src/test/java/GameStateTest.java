/*
 * Drives GameState directly, outside the emulator, one frame at a time with the keys set by hand.
 * It checks pushing, fading, braking, jump trick chains, rail slides, wheeling, ramp launches,
 * crashes and sponsor scoring against the numbers its rules give. Each test starts a fresh contest
 * run in world 1 with one type-16 object at x 100.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules of a run, one frame at a time, as SkateCanvas.run() calls GameState. */
public class GameStateTest {
	/**
	 * Indexes into keyStates: 0 jumps or flips, 1 grabs or wheels, 2 brakes or spins, 3 pushes or
	 * spins.
	 */
	static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;

	@Before
	public void startRun() {
		SkateCanvas.keyStates = new byte[14];
		SkateCanvas.selection = new byte[] { 0, 0, 0, 0 };
		SkateCanvas.createSprites();
		GameState.loadWorld(1);
		GameState.init();
		GameState.scoreStart = 0;
		GameState.resetRun();
		SkateCanvas.obstacles = new short[][] { { 100, 16, 0 } };
	}

	// One frame: SkateCanvas moves the skater by dx, GameState plays, then the keys age.
	static void frames(int n, int dx) {
		for (int i = 0; i < n; i++) {
			GameState.position += dx;
			GameState.resetRun();
			// A key at 1 is a fresh press, which jumps and tricks need; held at 2 it still pushes,
			// brakes or wheels.
			for (int k = 0; k < 4; k++)
				if (SkateCanvas.keyStates[k] == 1)
					SkateCanvas.keyStates[k] = 2;
				else if (SkateCanvas.keyStates[k] == -1)
					SkateCanvas.keyStates[k] = 0;
		}
	}

	// A press and its release.
	static void tap(int key) {
		SkateCanvas.keyStates[key] = 1;
		frames(1, 4);
		SkateCanvas.keyStates[key] = 0;
	}

	// In the air, once the trick runs through its frames, the next key.
	static void chain(int key) {
		// A trick in the air is taken only once the current sprite's pose has reached its last
		// column.
		while (GameState.pose < SkateCanvas.sprites[GameState.avatarIndex].columns - 1)
			frames(1, 4);
		tap(key);
	}

	static void toGround() {
		for (int i = 0; i < 60 && GameState.jumpState != 6 && GameState.jumpState != 5; i++)
			frames(1, 4);
	}

	@Test
	public void aRunStartsOnItsScreenWithKeysOpen() {
		assertEquals(1, SkateCanvas.screenState);
		assertFalse(SkateCanvas.levelActive);
		assertEquals("0", SkateCanvas.scoreText);
		assertTrue(GameState.scoreStart > 0);
		assertEquals(19, GameState.position);
		assertEquals(-1, GameState.jumpState);
	}

	@Test
	public void aFrameTakesFiftyMilliseconds() {
		SkateCanvas.frameStart = System.currentTimeMillis();
		GameState.resetRun();
		assertTrue(System.currentTimeMillis() - SkateCanvas.frameStart >= 49);
	}

	@Test
	public void pushingSpeedsUpBrakingSlowsAndRollingFades() {
		SkateCanvas.keyStates[RIGHT] = 2;
		frames(10, 0);
		assertEquals(30, GameState.speed);
		SkateCanvas.keyStates[RIGHT] = 0;
		frames(8, 0);
		// Ticks 11 to 18 hold two multiples of 4, so fading takes 2 from 30; braking then takes 5
		// a frame.
		assertEquals(28, GameState.speed);
		SkateCanvas.keyStates[LEFT] = 2;
		frames(1, 0);
		assertEquals(3, GameState.jumpState);
		assertEquals(23, GameState.speed);
		frames(10, 0);
		assertEquals(0, GameState.speed);
		SkateCanvas.keyStates[LEFT] = 0;
		frames(1, 0);
		assertEquals(-1, GameState.jumpState);
	}

	@Test
	public void anOllieClearsAnObjectForItsBonus() {
		GameState.position = 76;
		tap(UP);
		assertEquals(0, GameState.jumpState);
		int top = 0;
		while (GameState.jumpState == 0) {
			frames(1, 4);
			top = Math.max(top, GameState.jumpHeight);
		}
		// Lift falls 9, 8 … 1, so the ollie peaks at 45 and is back at 0 after 19 frames, 76 px
		// on.
		assertTrue(top > 31);
		assertEquals(6, GameState.jumpState);
		assertTrue(GameState.position > 132);
		assertTrue(GameState.scorePending);
		// 10 for the ollie plus 20 for passing the object in the air, times a chain of at least 1.
		assertEquals(30, GameState.scoreDelta);
		assertEquals("30", SkateCanvas.goText);
		assertEquals(0, GameState.hitFrame);
	}

	@Test
	public void tricksChainInOneJumpAndAnUnfinishedOneCrashes() {
		SkateCanvas.obstacles = new short[0][];
		tap(UP);
		tap(UP);
		assertEquals(2, GameState.avatarIndex);
		chain(RIGHT);
		assertEquals(7, GameState.jumpState);
		assertEquals(6, GameState.avatarIndex);
		toGround();
		assertEquals(6, GameState.jumpState);
		// Ollie 10, flip 50 and flip 360 100, times a chain of 2; comboFrame is chain − 2.
		assertEquals((10 + 50 + 100) * 2, GameState.scoreDelta);
		assertEquals(7, GameState.hitFrame);
		assertEquals(0, GameState.comboFrame);
		frames(2, 4);
		// The first landed frame moves the pose on, and the second rolls.
		assertEquals(-1, GameState.jumpState);
		GameState.scorePending = false;

		tap(UP);
		tap(DOWN);
		assertEquals(4, GameState.avatarIndex);
		chain(LEFT);
		assertEquals(4, GameState.jumpState);
		assertEquals(5, GameState.avatarIndex);
		toGround();
		// After a grab, a side key gives the ollie 360 (60), not the flip 360.
		assertEquals((10 + 40 + 60) * 2, GameState.scoreDelta);
		frames(2, 4);
		GameState.scorePending = false;

		tap(UP);
		frames(12, 4);
		while (GameState.jumpHeight > 12)
			frames(1, 4);
		// Falling, the board is at 9 with lift −8, so this frame drops it to 0 and it lands still
		// on the flip's pose 0, which crashes.
		tap(UP);
		toGround();
		assertEquals(5, GameState.jumpState);
		assertEquals(-50, GameState.scoreDelta);
	}

	@Test
	public void landingOnARailSlidesItToItsEnd() {
		SkateCanvas.obstacles = new short[][] { { 100, 30, 0 } };
		GameState.position = 70;
		tap(UP);
		while (GameState.jumpState == 0)
			frames(1, 4);
		assertEquals(8, GameState.jumpState);
		assertEquals(7, GameState.avatarIndex);
		// The frame at 24 is not below the rail's top; the next drops to 17, and 17 + 7 reaches
		// 24, so the board is set on the rail.
		assertEquals(24, GameState.jumpHeight);
		int slid = GameState.msgTimer;
		frames(1, 2);
		assertEquals(slid + 2, GameState.msgTimer);
		assertEquals(Integer.toString(slid + 2), SkateCanvas.hudText);
		while (GameState.jumpState == 8) {
			slid = GameState.msgTimer;
			frames(1, 2);
		}
		assertEquals(0, GameState.jumpState);
		assertEquals(0, GameState.msgTimer);
		// The landing's 10 and the slide's 2 a frame add into one popup.
		assertEquals(10 + slid, GameState.scoreDelta);
		toGround();
		assertEquals(6, GameState.jumpState);
	}

	@Test
	public void wheelingEarnsWhileDownIsHeld() {
		GameState.speed = 50;
		SkateCanvas.keyStates[DOWN] = 2;
		frames(5, 0);
		assertEquals(9, GameState.jumpState);
		assertEquals(8, GameState.avatarIndex);
		// One point per wheeling frame; they score only once down is let go.
		assertEquals(5, GameState.msgTimer);
		assertEquals("5", SkateCanvas.hudText);
		SkateCanvas.keyStates[DOWN] = 0;
		frames(1, 0);
		assertEquals(-1, GameState.jumpState);
		assertEquals(5, GameState.scoreDelta);
		assertEquals(9, GameState.hitFrame);
	}

	@Test
	public void aRampLaunchesTheBoardWhereTheGroundFallsAway() {
		SkateCanvas.obstacles = new short[0][];
		for (int s = 5; s <= 20; s += 5) {
			GameState.slope = s;
			frames(1, 4);
		}
		// Each ground frame sets lift to the slope's rise, here 5.
		assertEquals(20, GameState.jumpHeight);
		GameState.slope = 0;
		frames(1, 4);
		assertEquals(0, GameState.jumpState);
		frames(1, 4);
		// Off the edge the board keeps that lift: 20 + 4 = 24, and landing without a trick scores
		// nothing.
		assertEquals(24, GameState.jumpHeight);
		toGround();
		assertEquals(6, GameState.jumpState);
		assertFalse(GameState.scorePending);
	}

	@Test
	public void hittingAnObjectCostsPointsAndTheSkaterGetsUpBlinking() {
		GameState.speed = 80;
		SkateCanvas.keyStates[DOWN] = 2;
		// From x 19 at 4 px a frame the skater reaches 103 on frame 21 and hits the object at 100.
		frames(21, 4);
		assertEquals(5, GameState.jumpState);
		assertEquals(3, GameState.avatarIndex);
		assertFalse(GameState.airborne);
		assertEquals(0, GameState.speed);
		assertEquals(-1, GameState.msgTimer);
		assertEquals(-50, GameState.scoreDelta);
		assertEquals("-50", SkateCanvas.goText);
		// Crash poses advance on ticks 24, 27, 30 and 33, taking pose past 3, so the skater stands
		// up, paused.
		frames(12, 0);
		assertEquals(-1, GameState.jumpState);
		assertTrue(GameState.airborne);
		assertTrue(GameState.paused);
		SkateCanvas.obstacles = new short[][] { { 100, 16, 0 }, { 140, 17, 0 } };
		// The object at 100 is already counted, and the one at 140 is reached during the pause
		// without a crash.
		frames(12, 4);
		assertEquals(-1, GameState.jumpState);
		GameState.pauseTime -= 1500;
		frames(1, 0);
		assertFalse(GameState.paused);
	}

	@Test
	public void sponsorRunsCountOnlyTheLevelsTrick() {
		SkateCanvas.obstacles = new short[0][];
		SkateCanvas.selection[2] = 1;
		SkateCanvas.selection[3] = 1;
		tap(UP);
		tap(UP);
		toGround();
		assertFalse(GameState.scorePending);
		frames(2, 4);
		tap(UP);
		tap(DOWN);
		toGround();
		// With the level's trick set to grab, only the grab's 40 counts; the ollie and the flip
		// are worth 0.
		assertEquals(40, GameState.scoreDelta);
	}
}
