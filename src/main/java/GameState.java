/**
 * The run itself: the skater's place, speed, height and tricks, the score, and the track of each
 * world. SkateCanvas moves the world and draws it; resetRun starts a run and then plays its
 * frames.
 */
public class GameState {
	// World x of the skater, who stands at screen x 19.
	static int position = 19;
	static int scrollPos = 19;
	static int lastX = 19;
	// x of the last obstacle already scored or hit, so each counts once
	static int counter;
	static int speed;
	static int slope;
	// Height of the board: the ground plus the height in the air.
	static int jumpHeight;
	/**
	 * -1 rolling, 0 in the air, 1 flip, 2 grab, 3 braking, 4 ollie 360, 5 down after a crash, 6
	 * landing, 7 flip 360, 8 sliding a rail, 9 wheeling. The trick states are also the frames of
	 * sprites[33] that name them.
	 */
	static int jumpState = -1;
	// Up on the board; false while down after a crash.
	static boolean airborne = true;
	static int avatarIndex;
	static int pose;
	static boolean paused;
	static long pauseTime;
	static int score;
	static int scoreDelta;
	static boolean scorePending;
	static int popupY = 12;
	static int msgTimer;
	static int hitFrame = -1;
	static int comboFrame = -1;
	static long hitTime;
	static long scoreStart;
	/**
	 * Points to make per level: contest medals 0-2, sponsor medals 0-2, then a sponsor run after
	 * all three sponsor medals.
	 */
	static int[][] targets = { { 400, 700, 1000, 150, 300, 450, 600 }, { 400, 700, 1000, 80, 160, 240, 320 },
			{ 400, 700, 1000, 40, 70, 100, 130 }, { 400, 700, 1000, 120, 240, 360, 480 },
			{ 400, 700, 1000, 60, 120, 180, 240 }, { 400, 700, 1000, 100, 200, 300, 400 } };
	// Per jumpState: the skater sprite, and the points of the trick (per frame for 8 and 9).
	private static byte[] stateAvatars = { 1, 2, 4, 0, 5, 3, 9, 6, 7, 8 };
	private static byte[] statePoints = { 10, 50, 40, 0, 60, 0, 0, 100, 2, 1 };
	// The jumpState of each level's sponsor trick, in the order of SkateCanvas.trickNames.
	private static byte[] trickStates = { 1, 2, 8, 4, 9, 7 };

	// Rising speed of the board in px per frame.
	private static int lift;
	// Points of the jump in the air, and how many tricks it chains.
	private static int jumpPoints;
	private static int chain;
	private static int ticks;

	public GameState(SkateCanvas canvas) {
	}

	static void loadAssets() {
		Sprite.loadImage(0);
		Sprite.loadImage(1);
	}

	static void init() {
		SkateCanvas.scrollX = 0;
		SkateCanvas.segmentIndex = 0;
		SkateCanvas.obstacleIndex = 0;
		SkateCanvas.trackIndex = 0;
		SkateCanvas.scrollDelta = 0;
		SkateCanvas.lastScroll = 0;
		SkateCanvas.scrollOffset = 0;
		SkateCanvas.boosting = false;
		resetAll();
	}

	/**
	 * Obstacles are {x, type, ground height}. Worlds 4 to 6 have trackSegments: starts, then 0
	 * street or 1 downhill. World 4 is all downhill and starts its street over every 288 px.
	 */
	static void loadWorld(int worldId) {
		switch (worldId) {
		case 1:
			SkateCanvas.startOffset = 1500;
			SkateCanvas.speedTable = new short[][] { { 0, 2200 }, { 0, 0 } };
			SkateCanvas.obstacles = new short[][] { { 150, 13, 0 }, { 300, 14, 0 }, { 420, 10, 0 }, { 560, 15, 0 },
					{ 700, 26, 0 }, { 850, 17, 0 }, { 990, 11, 0 }, { 1130, 18, 0 }, { 1280, 27, 0 }, { 1420, 20, 0 } };
			break;
		case 2:
			SkateCanvas.startOffset = 1600;
			SkateCanvas.speedTable = new short[][] { { 0, 2200 }, { 0, 0 } };
			SkateCanvas.obstacles = new short[][] { { 150, 30, 0 }, { 320, 21, 0 }, { 460, 30, 0 }, { 620, 26, 0 },
					{ 760, 30, 0 }, { 920, 19, 0 }, { 1060, 30, 0 }, { 1220, 22, 0 }, { 1360, 30, 0 }, { 1500, 28, 0 } };
			break;
		case 3:
			// Two ramps up to ledges 28 px high, each ending in a drop.
			SkateCanvas.startOffset = 1950;
			SkateCanvas.speedTable = new short[][] { { 0, 600, 800, 1300, 1500, 2400 }, { 0, 28, 0, 28, 0, 0 } };
			SkateCanvas.obstacles = new short[][] { { 200, 16, 0 }, { 380, 23, 0 }, { 551, 11, 0 }, { 680, 14, 28 },
					{ 950, 25, 0 }, { 1100, 26, 0 }, { 1251, 11, 0 }, { 1380, 13, 28 }, { 1650, 29, 0 }, { 1800, 21, 0 } };
			break;
		case 4:
			SkateCanvas.startOffset = 288;
			SkateCanvas.speedTable = new short[][] { { 0, 2200 }, { 0, 0 } };
			SkateCanvas.trackSegments = new short[][] { { 0, 2200 }, { 1, 1 } };
			SkateCanvas.obstacles = new short[][] { { 70, 13, 0 }, { 140, 12, 0 }, { 230, 26, 0 } };
			break;
		case 5:
			SkateCanvas.startOffset = 1700;
			SkateCanvas.speedTable = new short[][] { { 0, 2400 }, { 0, 0 } };
			SkateCanvas.trackSegments = new short[][] { { 0, 600, 1000, 2400 }, { 0, 1, 0, 0 } };
			SkateCanvas.obstacles = new short[][] { { 150, 15, 0 }, { 300, 10, 0 }, { 450, 26, 0 }, { 1100, 17, 0 },
					{ 1250, 11, 0 }, { 1400, 19, 0 }, { 1550, 27, 0 } };
			break;
		default:
			SkateCanvas.startOffset = 1750;
			SkateCanvas.speedTable = new short[][] { { 0, 2400 }, { 0, 0 } };
			SkateCanvas.trackSegments = new short[][] { { 0, 500, 900, 2400 }, { 0, 1, 0, 0 } };
			SkateCanvas.obstacles = new short[][] { { 180, 16, 0 }, { 330, 28, 0 }, { 1000, 10, 0 }, { 1150, 29, 0 },
					{ 1300, 22, 0 }, { 1450, 30, 0 }, { 1600, 18, 0 } };
		}
	}

	static void resetAll() {
		position = 19;
		scrollPos = 19;
		lastX = 19;
		counter = 0;
		speed = 0;
		slope = 0;
		jumpHeight = 0;
		jumpState = -1;
		airborne = true;
		avatarIndex = 0;
		pose = 0;
		paused = false;
		pauseTime = 0;
		score = 0;
		scoreDelta = 0;
		scorePending = false;
		popupY = 12;
		msgTimer = 0;
		hitFrame = -1;
		comboFrame = -1;
		hitTime = 0;
		scoreStart = 0;
		lift = 0;
		jumpPoints = 0;
		chain = 0;
		ticks = 0;
	}

	/**
	 * With scoreStart 0 it starts a run; otherwise it plays one frame of it, about 50 ms after
	 * SkateCanvas.frameStart.
	 */
	static void resetRun() {
		if (scoreStart == 0) {
			resetAll();
			SkateCanvas.hideSprites();
			SkateCanvas.screenState = 1;
			SkateCanvas.levelActive = false;
			SkateCanvas.scoreText = "0";
			// World 4's clock also starts here: free tour runs start without the start text.
			scoreStart = SkateCanvas.lastTickTime = System.currentTimeMillis();
			return;
		}
		long wait = SkateCanvas.frameStart + 50 - System.currentTimeMillis();
		if (wait > 0)
			try {
				Thread.sleep(wait);
			} catch (Exception e) {
			}
		ticks++;
		byte[] keys = SkateCanvas.keyStates;
		if (paused && System.currentTimeMillis() - pauseTime >= 1500L)
			paused = false;
		if (jumpState == 5) {
			// Down through the crash frames, then up again, blinking.
			speed = 0;
			jumpHeight = slope;
			if (ticks % 3 == 0 && ++pose > 3) {
				avatarIndex = 0;
				pose = 0;
				jumpState = -1;
				airborne = true;
				paused = true;
				pauseTime = System.currentTimeMillis();
			}
			return;
		}
		if (jumpState == 8) {
			// The rail slid is counter; off its end the board drops.
			if (position > counter + SkateCanvas.sprites[30].regionWidth) {
				trickDone(8, -1);
				takeOff(0);
			} else {
				pose = (pose + 1) % 5;
				countFrame(8);
			}
		} else if (inAir()) {
			if (pose < SkateCanvas.sprites[avatarIndex].columns - 1)
				pose++;
			// A new trick starts once the last one has run through its frames.
			if (jumpState == 0 || pose == SkateCanvas.sprites[avatarIndex].columns - 1) {
				if (keys[0] == 1)
					trick(1);
				else if (keys[1] == 1)
					trick(2);
				else if (keys[2] == 1 || keys[3] == 1)
					trick(jumpState == 1 ? 7 : 4);
			}
			lift--;
			jumpHeight += lift;
		} else if (slope < jumpHeight) {
			// The ground falls away: the board flies on at the speed it was rising.
			trickDone(9, -1);
			takeOff(lift);
		} else {
			lift = slope - jumpHeight;
			jumpHeight = slope;
			if (jumpState == 6 && pose == 0)
				pose++;
			else if (keys[0] == 1) {
				trickDone(9, -1);
				takeOff(10);
				jumpPoints = worth(0);
			} else if (keys[1] >= 1 && speed > 0) {
				jumpState = 9;
				avatarIndex = 8;
				pose = (pose + 1) % 3;
				countFrame(9);
				fade();
			} else {
				trickDone(9, -1);
				jumpState = -1;
				avatarIndex = 0;
				if (keys[2] >= 1 && speed > 0) {
					jumpState = 3;
					pose = 2;
					speed -= 5;
					if (speed < 0)
						speed = 0;
				} else if (keys[3] >= 1) {
					pose = (pose + 1) % 6;
					speed += 3;
					if (speed > 100)
						speed = 100;
				} else {
					pose = 0;
					fade();
				}
			}
		}
		// Once the run has ended (levelActive), obstacles neither knock the skater down nor score.
		for (int i = SkateCanvas.obstacleIndex; !SkateCanvas.levelActive && i < SkateCanvas.obstacles.length
				&& SkateCanvas.obstacles[i][0] <= position; i++) {
			short[] obstacle = SkateCanvas.obstacles[i];
			// Ramps are ground, and each obstacle counts once.
			if (obstacle[1] < 13 || obstacle[0] <= counter)
				continue;
			Sprite sprite = SkateCanvas.sprites[obstacle[1]];
			if (position > obstacle[0] + sprite.regionWidth) {
				if (inAir() && SkateCanvas.selection[3] == 0)
					jumpPoints += 20;
				counter = obstacle[0];
				continue;
			}
			// A stack of n boxes is 11 + 6(n-1) high.
			int top = obstacle[2] + (obstacle[1] >= 26 && obstacle[1] <= 29 ? 11 + 6 * (obstacle[1] - 26)
					: sprite.regionHeight);
			if (jumpHeight >= top)
				continue;
			if (obstacle[1] == 30 && inAir() && lift < 0 && jumpHeight - lift >= top) {
				counter = obstacle[0];
				land(top);
				if (jumpState == 6) {
					jumpState = 8;
					avatarIndex = 7;
				}
			} else if (!paused) {
				counter = obstacle[0];
				crash();
			}
		}
		if (inAir() && lift < 0 && jumpHeight <= slope)
			land(slope);
	}

	private static boolean inAir() {
		return jumpState == 0 || jumpState == 1 || jumpState == 2 || jumpState == 4 || jumpState == 7;
	}

	// Points of a trick in this mode: in sponsor mode only the level's trick counts.
	private static int worth(int state) {
		if (SkateCanvas.selection[3] == 1 && trickStates[SkateCanvas.selection[2]] != state)
			return 0;
		return statePoints[state];
	}

	private static void fade() {
		if (ticks % 4 == 0 && speed > 0)
			speed--;
	}

	private static void takeOff(int rise) {
		lift = rise;
		jumpState = 0;
		avatarIndex = 1;
		pose = 0;
		chain = 0;
		jumpPoints = 0;
	}

	private static void trick(int state) {
		jumpState = state;
		avatarIndex = stateAvatars[state];
		pose = 0;
		chain++;
		jumpPoints += worth(state);
	}

	// One frame of a slide or a wheeling: its points so far are msgTimer, shown as hudText.
	private static void countFrame(int state) {
		msgTimer += worth(state);
		if (msgTimer > 0)
			SkateCanvas.hudText = Integer.toString(msgTimer);
	}

	/**
	 * Ends a slide or wheeling (state 8 or 9) with the points of msgTimer, or a jump (any other
	 * state) with points: they go to the popup and the trick label shows.
	 */
	private static void trickDone(int state, int points) {
		if (state >= 8) {
			if (jumpState != state)
				return;
			points = msgTimer;
			msgTimer = 0;
		}
		if (points <= 0)
			return;
		addPoints(points);
		hitFrame = state;
		comboFrame = chain > 1 ? Math.min(chain - 2, 5) : -1;
		hitTime = System.currentTimeMillis();
		SkateCanvas.sprites[38].setFrame(chain > 1 ? 2 : 1);
	}

	private static void addPoints(int points) {
		if (!scorePending)
			scoreDelta = 0;
		scoreDelta += points;
		scorePending = true;
		SkateCanvas.goText = Integer.toString(scoreDelta);
	}

	// Down on the ground: a trick not run through its frames is a crash.
	private static void land(int height) {
		jumpHeight = height;
		lift = 0;
		if (jumpState != 0 && pose < SkateCanvas.sprites[avatarIndex].columns - 1) {
			crash();
			return;
		}
		trickDone(jumpState, jumpPoints * Math.max(chain, 1));
		jumpPoints = 0;
		chain = 0;
		jumpState = 6;
		avatarIndex = 9;
		pose = 0;
	}

	private static void crash() {
		// A slide or wheeling still running is lost.
		if (msgTimer > 0)
			msgTimer = -1;
		addPoints(-50);
		jumpPoints = 0;
		chain = 0;
		lift = 0;
		jumpHeight = slope;
		speed = 0;
		jumpState = 5;
		avatarIndex = 3;
		pose = 0;
		airborne = false;
	}
}
