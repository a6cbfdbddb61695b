/*
 * Runs a small skateboarding game on a 120 by 128 play area. The worker thread in run is a state
 * machine keyed by screenState: it reads key states, advances a ride, loads levels one step per
 * tick and steps menus. After each tick it calls repaint and spins until paint sets paintDone, so
 * a frame's update and its drawing never overlap. paint draws what screenState and phase call for,
 * and moves some states forward itself. Outside a ride, key events write keyStates directly;
 * during a ride they go into a ring buffer that processCommands drains. Career progress, medals
 * and best scores live in static arrays and round-trip through a three-digit code built by
 * encodeCode and read by decodeCode.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SkateCanvas extends Canvas implements Runnable {
	static cMIDlet midlet;
	static Display display;
	static boolean freeTour;
	static boolean boosting;
	/**
	 * Menu screens redraw only while this is true and clear it after drawing, so any handler that
	 * changes what a menu shows must set it again.
	 */
	static boolean needRepaint = true;
	/**
	 * While true, keyPressed ignores every key. It is set when a level load begins and when a ride
	 * reaches its end, and cleared when the briefing or the result sequence starts.
	 */
	static boolean levelActive = false;
	static boolean levelPassed;
	/**
	 * Set right after the intro text loads and cleared by the next successful loadText, so the
	 * career result block at the end of a ride runs only once.
	 */
	static boolean textPending;
	static boolean canvasReady;
	/**
	 * Set when the last level's second mode holds three medals; screens 19 and 29 then offer a
	 * data reset instead of continuing.
	 */
	static boolean allLevelsDone;
	static boolean gameInProgress;
	static boolean sceneChanged;
	static boolean firstVisit;
	static boolean skipIntro = false;
	private static boolean paintDone = true;
	/**
	 * Last raw key code from keyPressed; keyReleased and processCommands reset it to -1, and the
	 * code entry screen consumes it once.
	 */
	static int pendingKey = -1;
	/**
	 * Digits typed on the code entry screen, kept to at most three.
	 */
	static int codeValue = 0;
	/**
	 * Screen that follows once a typed code is accepted.
	 */
	static int returnState;
	/**
	 * Filled by loadText for action 3 from the three rows of levelTable plus the chosen column;
	 * screen 9 uses entry 0 as the avatar sprite index, entry 1 as its frame and entry 2 as the
	 * icon frame.
	 */
	static byte[] textParams = new byte[4];
	static byte scrollX;
	/**
	 * Current screen, matched in run, paint and drawSelectHint; the loop in run ends once it
	 * becomes 3.
	 */
	static byte screenState;
	/**
	 * Only entries 2 and 3 are used: the level index and the mode (0 or 1) of the current attempt.
	 * Together they index medalCounts, bestScores and the score targets.
	 */
	static byte[] selection = { 0, 0, 0, 0 };
	static byte trackIndex = 0;
	static byte charIndex = 0;
	/**
	 * Stage of the text and result sequence inside screen 1: 0 opens the text panel, 1 types the
	 * intro, 3 waits for a key, -2 is riding, -1 plays the result slide, 6 types the result text
	 * and 8 waits for a key before screen 28.
	 */
	static byte phase = 0;
	static byte lastSpark = 0;
	static short textX = 7;
	static short textY = 14;
	/**
	 * Cursor offset on screen 19: 24 selects the upper option, 36 the lower one.
	 */
	static byte resetCursor = 24;
	static byte spriteIndex;
	/**
	 * Fourteen entries, each 0 idle, 1 just pressed, 2 pressed again or held, and -1 released or
	 * consumed. Entries 0 to 3 are the up, down, left and right keys as keyPressed maps them; 11
	 * is set by key code -20, and 13 by -21, 0 and 5.
	 */
	static byte[] keyStates;
	/**
	 * World that was loaded last, -1 before any load; loading that same world again skips to the
	 * final load step.
	 */
	static byte lastLevel = -1;
	static byte menuIndex = 0;
	static byte mainMenuIndex = 0;
	static byte optionIndex = 0;
	static byte prevInput = -1;
	static byte defaultSpeed = 9;
	static byte idleTicks = 9;
	static byte trialResult;
	static byte introStep;
	static byte loadStep = 0;
	/**
	 * Either 23 or 35, picking the upper or lower mode row on the free tour screen; selection[3]
	 * becomes 0 or 1 from it.
	 */
	static byte levelCursorY = 23;
	static byte defaultY = 20;
	/**
	 * Maps a 1-based level number to its worldId, e.g. level 2 reads index 1 and plays world 1.
	 */
	static byte[] levelOrder = { 4, 1, 2, 5, 3, 6 };
	static byte currentLevel = 1;
	/**
	 * Worlds up to 3 use one tile sheet and only a main scene; worlds above 3 use another sheet
	 * plus a back scene, and world 4 has no main scene at all.
	 */
	static byte worldId = 4;
	/**
	 * Grows by 6 per frame while the text panel opens and returns to 0 once it reaches 114.
	 */
	static byte panelWidth;
	/**
	 * 1 after a passed career ride and 2 after a failed one; picks the result slide and the marks
	 * drawGlyph draws.
	 */
	static byte resultType;
	static byte loopIndex;
	static byte loopIndex2;
	static byte tempByte;
	/**
	 * Distance the ride advances on this tick.
	 */
	static short speedStep;
	static short fallSpeed;
	static int strIndex;
	static int currentChar;
	/**
	 * Row 0 holds ascending x positions, row 1 a flag per segment; flag 1 makes the ride draw
	 * through the back scene scroll.
	 */
	static short[][] trackSegments;
	static short scrollOffset;
	static short scrollDelta;
	static short lastScroll = 0;
	/**
	 * Milliseconds from frameStart to the end of paint on the last tick; scales speedStep so
	 * movement follows elapsed time.
	 */
	static short frameTime;
	/**
	 * Row 0 holds ascending positions and row 1 the slope from each position to the next.
	 */
	static short[][] speedTable;
	static short cameraY;
	/**
	 * Each row is x position, sprite index and vertical offset. Rows must be in ascending x, since
	 * every scan stops at the first row beyond the visible range.
	 */
	static short[][] obstacles;
	static short slideX;
	static String textString;
	static StringBuffer textBuilder;
	static String scoreText = null;
	static String hudText = null;
	static String goText = null;
	static String[] mainMenuItems = { "career", "free tour", "controls", "about", "exit" };
	static String[] pauseOptions = { "resume", "menu", "controls", "exit" };
	static String buttonText;
	static String[] sponsorNames = { "Skate Tribe", "Holly Grab", "Sam's Wears", "Pixel Works", "Slamer Shoes",
			"114 Video" };
	static String[] trickNames = { "flip", "grab", "slide", "ollie 360", "wheeling", "flip 360" };
	static String[] startOptions = { "new game", "continue" };
	static long frameStart;
	static long resultStart;
	static long lastTrickTime;
	static long lastMsgTime;
	static long introStart = 0L;
	static long lastTickTime;
	static long pauseStart;
	static long flashStart;
	static Random random;
	static GameState gameState;
	static Image[] images;
	static Font font;
	/**
	 * Built by createSprites: 10 to 32 are scenery drawn on every ride frame, 33 and 34 are icons,
	 * and 35 to 40 are effects and result graphics.
	 */
	static Sprite[] sprites = new Sprite[41];
	static int startOffset;
	static byte obstacleIndex;
	/**
	 * Index into speedTable of the current stretch; each tick's scan resumes from here.
	 */
	static int segmentIndex;
	static int[] levelSeeds = { 1619, 1699, 3219, 3219, 2329, 2329 };
	static TileMap mainScene;
	static TileMap backScene;
	/**
	 * Entry 0 is the career mode reached (0 or 1), entry 1 the level index 0 to 5.
	 */
	static byte[] progress = new byte[2];
	/**
	 * Medals won per level and mode, 0 to 3; checkResult stops granting passes in a mode once it
	 * holds 3.
	 */
	static byte[][] medalCounts = new byte[6][2];
	/**
	 * Highest score per level and mode, updated on every checkResult.
	 */
	static int[][] bestScores = new int[6][2];
	/**
	 * Base y per scenery sprite, offset by 10: entry i belongs to sprite i + 10.
	 */
	static short[] spriteBaseY = { 111, 103, 102, 118, 109, 103, 98, 100, 102, 101, 106, 107, 108, 104, 106, 106, 117,
			117, 117, 117, 100, 100, 100 };
	static byte[][] tierTable = { { 1, 1 }, { 2, 1 }, { 2, 2 }, { 2, 2 }, { 3, 2 }, { 3, 3 } };
	/**
	 * Three rows with one column per briefing record 17 to 33; loadText copies a column into
	 * textParams.
	 */
	static byte[][] levelTable = { { 2, 8, 8, 4, 4, 4, 6, 6, 9, 9, 4, 5, 5, 5, 7, 7, 6 },
			{ 2, 1, 1, 2, 2, 0, 3, 3, 0, 1, 0, 0, 4, 2, 2, 1, 1 },
			{ 6, 8, 8, 0, 0, 1, 6, 6, 7, 7, 5, 3, 4, 2, 9, 10, 6 } };
	/**
	 * Horizontal correction per icon frame, applied when sprite 33 is placed on the briefing.
	 */
	static byte[] iconShift = { 0, 0, 13, 1, 1, 6, 5, 28, 10, 6, 16 };
	/**
	 * Blink counter for the select icon in drawSelectHint.
	 */
	static int iconFrame = 0;
	// Ring buffer of key events queued while a run is in progress
	public static int[] commandQueue;
	/**
	 * queueHead is the next slot to read and queueTail the next slot to write; equal values mean
	 * the queue is empty.
	 */
	public static int queueHead;
	public static int queueTail;

	/**
	 * Stores the midlet and display in static fields shared by every method. init must still run
	 * before run, because it creates keyStates, the image array and GameState.
	 */
	public SkateCanvas(cMIDlet midlet) {
		SkateCanvas.midlet = midlet;
		display = Display.getDisplay(midlet);
		random = new Random();
	}

	static boolean isReady() {
		return false;
	}

	/**
	 * Requests garbage collection and then pauses the calling thread; an interrupt during the
	 * sleep is swallowed.
	 */
	static void gcAndSleep(int millis) {
		System.gc();
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/**
	 * Inclusive bounds: randomRange(3, 6) adds 3 to a non-negative remainder mod 4, giving 3 to 6.
	 * Equal bounds such as randomRange(2, 2) always return that value.
	 */
	static int randomRange(int min, int max) {
		return min + Math.abs(random.nextInt()) % (max - min + 1);
	}

	/**
	 * Both coordinates pass through a byte cast, so only -128 to 127 keep their value. Resetting
	 * charIndex makes the next typed text start at its first character.
	 */
	static void setTextPosition(int start, int y) {
		charIndex = 0;
		textX = (short) ((byte) start);
		textY = (short) ((byte) y);
	}

	/**
	 * Reads one record from a length-prefixed file: a count byte N, N one-byte record lengths,
	 * then the records back to back. record is 1-based, and for actions 0-3 it is replaced by a
	 * random pick for the current mode and level. On an exception textString stays null.
	 */
	static void loadText(int record, int x, int y, int action, String path) {
		// Cleared first so a failed read leaves null rather than the previous text.
		textString = null;
		// Action 3 picks a briefing record from 17 to 33 and fills textParams; the other actions
		// pick a message record from the range that matches progress[0] and the action.
		if (action != 3) {
			if (progress[0] == 0) {
				if (action == 0) {
					// Record 2 replaces record 1 once the first mode of this level already holds a
					// medal.
					if (medalCounts[currentLevel - 1][0] >= 1)
						record = randomRange(2, 2);
					else
						record = randomRange(1, 1);
				} else {
					if (action == 1)
						record = randomRange(3, 6);
					else if (action == 2) {
						record = randomRange(7, 8);
					}
				}
			} else {
				if (action == 0)
					record = randomRange(12, 12);
				else if (action == 1)
					record = randomRange(13, 13);
				else if (action == 2) {
					record = randomRange(14, 16);
				}
			}
		} else {
			if (progress[0] == 0) {
				if (currentLevel == 1)
					record = randomRange(17, 17);
				else {
					record = randomRange(17, 33);
				}
			} else {
				if (currentLevel == 1)
					record = randomRange(18, 19);
				else if (currentLevel == 2)
					record = randomRange(25, 26);
				else if (currentLevel == 3)
					record = randomRange(27, 30);
				else if (currentLevel == 4)
					record = randomRange(23, 24);
				else if (currentLevel == 5)
					record = randomRange(20, 22);
				else {
					record = randomRange(31, 32);
				}
			}

			// record - 17 maps records 17 to 33 onto columns 0 to 16, e.g. record 25 reads column
			// 8.
			textParams[0] = levelTable[0][record - 17];
			textParams[1] = levelTable[1][record - 17];
			textParams[2] = levelTable[2][record - 17];
			textParams[3] = (byte) (record - 17);
		}

		try {
			// The resource is looked up through String's class, so the path must be absolute, as
			// in "/text.dat".
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			try {
				byte[] header = new byte[1];
				stream.readFully(header, 0, 1);
				// The count and every length are signed bytes, so a file lists at most 127 records
				// of at most 127 bytes each.
				byte[] lengths = new byte[header[0]];
				stream.readFully(lengths, 0, header[0]);
				int offset = 0;
				tempByte = 0;
				// The lengths of records 1 to record - 1 add up to the distance to skip past the
				// length table.
				while (tempByte < record - 1) {
					offset += lengths[tempByte];
					tempByte++;
				}

				// After the length table the stream sits at record 1, so skipping offset lands on
				// the wanted one: lengths 10, 20 and 5 with record 3 skip 30 bytes and read 5.
				byte[] data = new byte[lengths[record - 1]];
				stream.skipBytes(offset);
				stream.readFully(data, 0, lengths[record - 1]);
				char[] chars = new char[lengths[record - 1]];
				tempByte = 0;
				while (tempByte < lengths[record - 1]) {
					// Each byte becomes one char, so the file holds single-byte text.
					chars[tempByte] = (char) data[tempByte];
					tempByte++;
				}

				textString = new String(chars);
				textBuilder = new StringBuffer(textString);
				// Each value is inserted just before its marker, which stays in the text and is
				// drawn by drawGlyph as a 2-pixel gap. Only the first marker of each kind is
				// filled. '*' gets the score target, '|' a sponsor name and '%' a trick name, both
				// chosen by selection[2].
				if (textString.indexOf("*") != -1) {
					textBuilder.insert(textString.indexOf("*"), GameState.targets[currentLevel - 1][3 * selection[3]
							+ medalCounts[selection[2]][selection[3]]]);
					textString = textBuilder.toString();
				}
				if (textString.indexOf("|") != -1) {
					textBuilder.insert(textString.indexOf("|"), sponsorNames[selection[2]]);
					textString = textBuilder.toString();
				}
				if (textString.indexOf("%") != -1) {
					textBuilder.insert(textString.indexOf("%"), trickNames[selection[2]]);
					textString = textBuilder.toString();
				}
				textString = textBuilder.toString();
				// Cleared only when the whole record was read and built.
				textPending = false;
			} catch (Exception e) {
			}
			stream.close();
			System.gc();
		} catch (Exception e) {
		}
		// Sleeps 160 ms whether the read worked or not.
		gcAndSleep(160);
	}

	/**
	 * Draws one character from images[2], a sheet of 5-pixel cells: the clip allows one cell and
	 * the image is shifted left by column times 5, so 'C' shows column 2 at an offset of -10. Rows
	 * lie 7 pixels apart: 'A' to 'S' in row 0, 'T' to 'Z' and digits in row 1, lowercase in rows 2
	 * and 3. textX advances by the glyph width, from 2 to 6 pixels.
	 */
	static void drawGlyph(Graphics g, int ch, int lineStartX, int index) {
		// During a ride each glyph also repaints sprite 36 and a small black mark whose shape
		// depends on resultType; the shape switches every two characters through index % 4.
		if (screenState == 1) {
			sprites[36].paint(g, 0, 0, 120, 128);
			if (index % 4 < 2) {
				g.setClip(0, 32, 120, 128);
				g.setColor(16777215);
				if (resultType == 0) {
					g.setColor(0);
					g.drawLine(95, 125, 96, 125);
				} else if (resultType == 1) {
					g.setColor(0);
					g.drawLine(94, 124, 97, 124);
					g.drawLine(95, 125, 96, 125);
				} else {
					g.setColor(0);
					g.drawLine(95, 125, 96, 125);
				}
			} else {
				g.setClip(0, 32, 120, 128);
				g.setColor(16777215);
				if (resultType == 0) {
					g.setColor(0);
					g.drawLine(94, 124, 96, 124);
					g.drawLine(97, 125, 97, 125);
					g.drawLine(95, 126, 96, 126);
				} else if (resultType == 1) {
					g.setColor(0);
					g.drawLine(93, 124, 97, 124);
					g.drawLine(94, 125, 94, 125);
					g.drawLine(97, 125, 97, 125);
					g.drawLine(95, 126, 96, 126);
				} else {
					g.setColor(0);
					g.drawLine(94, 125, 96, 125);
					g.drawLine(95, 126, 96, 126);
				}
			}
			// Every second non-space character picks a new lastSpark from 0 to 5, stepping by one
			// when the pick repeats the previous value.
			if (index % 2 == 0 && ch != 32) {
				tempByte = (byte) randomRange(0, 5);
				if (lastSpark == tempByte) {
					tempByte = (byte) ((tempByte + 1) % 6);
				}
				lastSpark = tempByte;
			}
		}
		// '#' is the line break: x returns to lineStartX and y moves down 8.
		if (ch == 35) {
			textX = (short) ((byte) lineStartX);
			textY += 8;
		} else if (ch >= 65 && ch <= 90) {
			if ((ch < 65 || ch > 72) && (ch < 74 || ch > 76) && (ch < 78 || ch > 83)) {
				if (ch == 85 || ch == 90) {
					g.setClip(textX, textY, 5, 7);
					g.drawImage(images[2], textX - (ch - 84) * 5, textY - 7, Graphics.LEFT | Graphics.TOP);
					textX += 5;
				} else if (ch == 73 || ch == 84) {
					g.setClip(textX, textY, 5, 7);
					if (ch == 73) {
						g.drawImage(images[2], textX - (ch - 65) * 5, textY, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawImage(images[2], textX - (ch - 84) * 5, textY - 7, Graphics.LEFT | Graphics.TOP);
					}
					textX += 4;
				} else if (ch == 77 || (ch >= 86 && ch <= 90)) {
					g.setClip(textX, textY, 5, 7);
					if (ch == 77) {
						g.drawImage(images[2], textX - (ch - 65) * 5, textY, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawImage(images[2], textX - (ch - 84) * 5, textY - 7, Graphics.LEFT | Graphics.TOP);
					}
					textX += 6;
				}
			} else {
				g.setClip(textX, textY, 5, 7);
				g.drawImage(images[2], textX - (ch - 65) * 5, textY, Graphics.LEFT | Graphics.TOP);
				textX += 5;
			}
		} else if (ch >= 97 && ch <= 122) {
			if ((ch < 97 || ch > 98) && (ch < 100 || ch > 101) && (ch < 103 || ch > 104) && ch != 107
					&& (ch < 110 || ch > 113) && (ch < 117 || ch > 118) && (ch < 121 || ch > 122)) {
				if (ch == 105) {
					g.setClip(textX, textY, 3, 7);
					g.drawImage(images[2], textX - (ch - 97) * 5, textY - 14, Graphics.LEFT | Graphics.TOP);
					textX += 2;
				} else if (ch == 109 || ch == 119) {
					g.setClip(textX, textY, 5, 7);
					if (ch == 109) {
						g.drawImage(images[2], textX - (ch - 97) * 5, textY - 14, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawImage(images[2], textX - (ch - 116) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
					}
					textX += 6;
				} else if (ch == 120) {
					g.setClip(textX, textY, 5, 7);
					g.drawImage(images[2], textX - (ch - 116) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
					textX += 5;
				} else if (ch == 99 || ch == 102 || ch == 106 || ch == 114 || ch == 115 || ch == 116 || ch == 108) {
					g.setClip(textX, textY, 5, 7);
					if (ch < 116) {
						g.drawImage(images[2], textX - (ch - 97) * 5, textY - 14, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawImage(images[2], textX - (ch - 116) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
					}
					textX += 3;
				}
			} else {
				g.setClip(textX, textY, 5, 7);
				if (ch < 117) {
					g.drawImage(images[2], textX - (ch - 97) * 5, textY - 14, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(images[2], textX - (ch - 116) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
				}
				textX += 4;
			}
		} else if (ch >= 48 && ch <= 57) {
			g.setClip(textX, textY, 5, 7);
			g.drawImage(images[2], textX - (ch - 41) * 5, textY - 7, Graphics.LEFT | Graphics.TOP);
			if (ch == 49)
				textX += 3;
			else
				textX += 4;
		} else if (ch != 46 && ch != 58 && ch != 33 && ch != 39 && ch != 44) {
			if (ch != 45 && ch != 63) {
				textX += 2;
			} else {
				g.setClip(textX, textY, 5, 7);
				if (ch == 45) {
					g.drawImage(images[2], textX - (ch - 28) * 5, textY - 7, Graphics.LEFT | Graphics.TOP);
				} else if (ch == 63) {
					g.drawImage(images[2], textX - (ch - 51) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
				}
				textX += 4;
			}
		} else {
			g.setClip(textX, textY, 3, 7);
			if (ch == 46) {
				g.drawImage(images[2], textX - (ch - 39) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
			} else if (ch == 58) {
				g.drawImage(images[2], textX - (ch - 50) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
			} else if (ch == 33) {
				g.drawImage(images[2], textX - (ch - 24) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
			} else if (ch == 39) {
				g.drawImage(images[2], textX - (ch - 29) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
			} else if (ch == 44) {
				g.drawImage(images[2], textX - (ch - 33) * 5, textY - 7 - 14, Graphics.LEFT | Graphics.TOP);
			}

			textX += 2;
		}
	}

	/**
	 * Draws the whole string at once, but through the same charIndex, textX and textY that paint
	 * uses to type text one character per frame, and it leaves charIndex at text.length().
	 */
	static void drawTextAt(int start, int y, String text, Graphics g) {
		charIndex = 0;
		textY = (short) ((byte) y);
		textX = (short) ((byte) start);
		while (charIndex < text.length()) {
			currentChar = text.charAt(charIndex);
			drawGlyph(g, currentChar, start, charIndex);
			charIndex++;
		}
	}

	/**
	 * Larger font: each character gets a 7 by 8 cell at x + index * 7, or 14 by 16 for digits and
	 * '-' during a ride. The cell is chosen by code range: 'a' to 'n' in one row, 'o' to 'z' in
	 * the next, then digits, '-', '>' and '?', all from rows starting 32 pixels down images[2].
	 */
	static void drawText(String str, int x, int y, boolean unused, Graphics g) {
		strIndex = 0;
		while (strIndex < str.length()) {
			currentChar = str.charAt(strIndex);
			g.setClip(x + strIndex * 7, y, 7, 8);
			if (currentChar == 63) {
				g.setClip(x + strIndex * 7, y, 7, 8);
				g.drawImage(images[2], x + strIndex * 7 - 91, y - 16 - 32, Graphics.LEFT | Graphics.TOP);
			} else if (currentChar == 45) {
				if (screenState == 1) {
					g.setClip(x + strIndex * 14, y, 14, 16);
					g.drawImage(images[2], x + strIndex * 14, y - 24 - 32, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setClip(x + strIndex * 7, y, 7, 8);
					g.drawImage(images[2], x + strIndex * 7, y - 16 - 32, Graphics.LEFT | Graphics.TOP);
				}
			} else if (currentChar == 62) {
				g.setClip(x + strIndex * 7, y, 7, 8);
				g.drawImage(images[2], x + strIndex * 7 - 84, y - 16 - 32, Graphics.LEFT | Graphics.TOP);
			} else if (currentChar < 58) {
				if (screenState == 1) {
					g.setClip(x + strIndex * 14, y, 14, 16);
					if (currentChar < 54)
						g.drawImage(images[2], x + strIndex * 14 - (currentChar - 47) * 14, y - 24 - 32, Graphics.LEFT | Graphics.TOP);
					else
						g.drawImage(images[2], x + strIndex * 14 - (currentChar - 54) * 14, y - 39 - 32, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setClip(x + strIndex * 7, y, 7, 8);
					g.drawImage(images[2], x + strIndex * 7 - (currentChar - 47) * 7, y - 16 - 32, Graphics.LEFT | Graphics.TOP);
				}
			} else if (currentChar < 111) {
				g.setClip(x + strIndex * 7, y, 7, 8);
				g.drawImage(images[2], x + strIndex * 7 - (currentChar - 97) * 7, y - 32, Graphics.LEFT | Graphics.TOP);
			} else if (currentChar < 123) {
				g.setClip(x + strIndex * 7, y, 7, 8);
				g.drawImage(images[2], x + strIndex * 7 - (currentChar - 109 - 2) * 7, y - 8 - 32, Graphics.LEFT | Graphics.TOP);
			}

			strIndex++;
		}

		// Outside a ride each call also sleeps 1 ms.
		if (screenState != 1)
			try {
				Thread.sleep(1L);
			} catch (Exception e) {
			}
	}

	/**
	 * Compares the score with the target for the selected level and mode, where column = 3 * mode
	 * + medals so far; mode 1 with two medals reads column 5. Free tour rides and modes already
	 * holding three medals never pass. trialResult becomes 2 on a pass and 1 otherwise, and
	 * bestScores keeps the higher score either way.
	 */
	static boolean checkResult() {
		if (!freeTour) {
			if (medalCounts[selection[2]][selection[3]] < 3) {
				if (GameState.score >= GameState.targets[selection[2]][3 * selection[3]
						+ medalCounts[selection[2]][selection[3]]]) {
					levelPassed = true;
					trialResult = 2;
				} else {
					levelPassed = false;
					trialResult = 1;
				}

			} else {
				levelPassed = false;
				trialResult = 1;
			}

		} else {
			levelPassed = false;
			trialResult = 1;
		}

		if (GameState.score > bestScores[selection[2]][selection[3]])
			bestScores[selection[2]][selection[3]] = GameState.score;
		return levelPassed;
	}

	/**
	 * State 0 hides and any other value shows. World 4 has no main scene and only worlds above 3
	 * have a back scene, so each scene is touched only where it exists.
	 */
	static void setScenesVisible(int state) {
		if (worldId != 4)
			if (state == 0)
				mainScene.setActive(false);
			else {
				mainScene.setActive(true);
			}
		if (worldId > 3)
			if (state == 0)
				backScene.setActive(false);
			else {
				backScene.setActive(true);
			}
	}

	/**
	 * White rounded box with a black outline inset by one pixel, leaving a thin white rim outside
	 * the outline.
	 */
	static void drawPanel(int x, int y, int w, int h, Graphics g) {
		g.setColor(16777215);
		g.fillRoundRect(x, y, w, h, 4, 4);
		g.setColor(0);
		g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 4, 4);
	}

	/**
	 * Clears the career position and every medal, then resets GameState; bestScores are kept.
	 */
	static void resetProgress() {
		progress[0] = 0;
		progress[1] = 0;

		for (int i = 0; i < 6; i++) {
			medalCounts[i][0] = 0;
			medalCounts[i][1] = 0;
		}

		GameState.resetAll();
	}

	/**
	 * keyStates and images must exist before GameState is built and the canvas becomes current,
	 * since key callbacks may write keyStates from then on. A device flag of 1 stops at notice
	 * screen 22; otherwise the game starts at splash 15 with introStep 0, which paint turns into
	 * the intro load.
	 */
	void init() {
		keyStates = new byte[14];
		loopIndex2 = 0;

		while (loopIndex2 < 14) {
			keyStates[loopIndex2] = 0;
			loopIndex2++;
		}

		images = new Image[4];
		loadImage(0, "/menu.png", images);
		gcAndSleep(60);
		gameState = new GameState(this);
		display.setCurrent(this);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		if (getDeviceFlags() == 1) {
			screenState = 22;
			return;
		}

		screenState = 15;
		introStep = 0;
		gameInProgress = false;
		firstVisit = true;
		initCommandQueue();
		System.gc();
		gcAndSleep(10);
	}

	/**
	 * Makes up to three attempts, collecting garbage before each. After the third failure the slot
	 * stays null, so the controls, credits and intro screens check for null before switching to
	 * it.
	 */
	static void loadImage(int idx, String path, Image[] out) {
		if (out[idx] != null) {
			out[idx] = null;
		}

		int result = 0;
		int attempts = 0;

		while (result == 0) {
			try {
				System.gc();
				out[idx] = Image.createImage(path);
				if (out[idx] == null)
					throw new Exception("error load image");
				result = 1;
			} catch (Exception e) {
				System.gc();
				if (++attempts >= 3) {
					out[idx] = null;
					result = 1;
				}
			}
		}
	}

	/**
	 * Each row holds a source x, y, width and height plus a fifth value; all five go straight to
	 * the Sprite constructor, with a last argument of 0 for sprites 0 to 9 and 36 to 40 and 1 for
	 * the rest. Several sprites share a row so one graphic can appear more than once: 24 and 25
	 * use row 24, 26 to 29 row 25, 30 to 32 row 26, and 33 to 40 rows 27 to 34.
	 */
	static void createSprites() {
		short[][] data = { { 0, 0, 32, 37, 6 }, { 32, 0, 32, 34, 8 }, { 64, 0, 32, 40, 7 }, { 108, 290, 56, 32, 4 },
				{ 96, 0, 32, 36, 4 }, { 128, 0, 32, 39, 6 }, { 0, 222, 32, 42, 6 }, { 32, 272, 32, 41, 5 },
				{ 64, 280, 32, 39, 3 }, { 96, 144, 32, 34, 2 }, { 56, 160, 24, 16, 1 }, { 66, 0, 40, 25, 1 },
				{ 80, 153, 48, 32, 1 }, { 56, 176, 24, 8, 1 }, { 90, 100, 16, 17, 1 }, { 97, 70, 32, 25, 1 },
				{ 72, 122, 32, 31, 1 }, { 48, 132, 24, 28, 1 }, { 97, 44, 32, 26, 1 }, { 0, 156, 32, 28, 1 },
				{ 32, 160, 24, 24, 1 }, { 66, 100, 24, 21, 1 }, { 104, 117, 24, 21, 1 }, { 106, 0, 24, 25, 1 },
				{ 105, 95, 24, 22, 1 }, { 104, 138, 24, 11, 1 }, { 0, 132, 48, 24, 1 }, { 0, 0, 66, 12, 11 },
				{ 67, 25, 30, 12, 6 }, { 0, 0, 16, 1, 4 }, { 96, 214, 24, 25, 3 }, { 124, 244, 39, 45, 1 },
				{ 116, 428, 45, 16, 3 }, { 64, 454, 50, 25, 1 }, { 64, 410, 50, 40, 1 } };

		try {
			// Objects are built only on the first call; later calls reuse them and only reset
			// visibility and positions below.
			if (sprites[0] == null) {
				loopIndex = 0;
				while (loopIndex <= 9) {
					sprites[loopIndex] = new Sprite(data[loopIndex][0], data[loopIndex][1], data[loopIndex][2],
							data[loopIndex][3], data[loopIndex][4], 0);
					loopIndex++;
				}
				loopIndex = 10;
				while (loopIndex <= 23) {
					sprites[loopIndex] = new Sprite(data[loopIndex][0], data[loopIndex][1], data[loopIndex][2],
							data[loopIndex][3], data[loopIndex][4], 1);
					loopIndex++;
				}
				sprites[24] = new Sprite(data[24][0], data[24][1], data[24][2], data[24][3], data[24][4], 1);
				sprites[25] = new Sprite(data[24][0], data[24][1], data[24][2], data[24][3], data[24][4], 1);
				sprites[26] = new Sprite(data[25][0], data[25][1], data[25][2], data[25][3], data[25][4], 1);
				sprites[27] = new Sprite(data[25][0], data[25][1], data[25][2], data[25][3], data[25][4], 1);
				sprites[28] = new Sprite(data[25][0], data[25][1], data[25][2], data[25][3], data[25][4], 1);
				sprites[29] = new Sprite(data[25][0], data[25][1], data[25][2], data[25][3], data[25][4], 1);
				sprites[30] = new Sprite(data[26][0], data[26][1], data[26][2], data[26][3], data[26][4], 1);
				sprites[31] = new Sprite(data[26][0], data[26][1], data[26][2], data[26][3], data[26][4], 1);
				sprites[32] = new Sprite(data[26][0], data[26][1], data[26][2], data[26][3], data[26][4], 1);
				sprites[33] = new Sprite(data[27][0], data[27][1], data[27][2], data[27][3], data[27][4], 1);
				sprites[34] = new Sprite(data[28][0], data[28][1], data[28][2], data[28][3], data[28][4], 1);
				sprites[35] = new Sprite(data[29][0], data[29][1], data[29][2], data[29][3], data[29][4], 1);
				sprites[36] = new Sprite(data[30][0], data[30][1], data[30][2], data[30][3], data[30][4], 0);
				sprites[37] = new Sprite(data[31][0], data[31][1], data[31][2], data[31][3], data[31][4], 0);
				sprites[38] = new Sprite(data[32][0], data[32][1], data[32][2], data[32][3], data[32][4], 0);
				sprites[39] = new Sprite(data[33][0], data[33][1], data[33][2], data[33][3], data[33][4], 0);
				sprites[40] = new Sprite(data[34][0], data[34][1], data[34][2], data[34][3], data[34][4], 0);
			}

			// 0 to 9 become visible, 10 to 35 hidden, and 36 to 40 visible, with 36 to 38 at fixed
			// spots.
			loopIndex = 0;
			while (loopIndex <= 9) {
				sprites[loopIndex].setVisible(true);
				loopIndex++;
			}
			loopIndex = 10;
			while (loopIndex <= 23) {
				sprites[loopIndex].setVisible(false);
				loopIndex++;
			}

			sprites[24].setVisible(false);
			sprites[25].setVisible(false);
			sprites[26].setVisible(false);
			sprites[27].setVisible(false);
			sprites[28].setVisible(false);
			sprites[29].setVisible(false);
			sprites[30].setVisible(false);
			sprites[31].setVisible(false);
			sprites[32].setVisible(false);
			sprites[33].setVisible(false);
			sprites[34].setVisible(false);
			sprites[35].setVisible(false);
			sprites[36].setVisible(true);
			sprites[37].setVisible(true);
			sprites[36].setPosition(85, 73);
			sprites[37].setPosition(84, 86);
			sprites[38].setVisible(true);
			sprites[38].setPosition(74, 24);
			sprites[39].setVisible(true);
			sprites[40].setVisible(true);
		} catch (Exception e) {
			System.out.println("create sprite error " + e);
		}
	}

	/**
	 * Hides sprites 10 through 35 and leaves 0 to 9 and 36 to 40 as they are.
	 */
	static void hideSprites() {
		loopIndex = 10;
		while (loopIndex < 36) {
			sprites[loopIndex].setVisible(false);
			loopIndex++;
		}
	}

	/**
	 * Only steps 0 and 2 do work; the intro load in run calls this for steps 0 to 5.
	 */
	static void runLoadStep(int step) {
		switch (step) {
		case 0:
			GameState.loadAssets();
			break;
		case 2:
			loadImage(2, "/font.png", images);
			break;
		}
	}

	public void run() {
		// Each pass handles one tick for the current screen, then ages the direction keys and
		// waits for paint; reaching screen 3 ends the loop and the app.
		while (screenState != 3) {
			switch (screenState) {
			case 0:
			case 3:
			case 6:
			case 10:
			case 11:
			case 16:
			case 20:
			case 21:
			case 24:
			default:
				break;
			// Intro load: one step per tick so paint can draw the bar in between; after step 5 the
			// main menu follows.
			case 4:
				runLoadStep(introStep);
				++introStep;
				if (introStep == 6) {
					screenState = 14;
					mainMenuIndex = 0;
				}
				break;
			// Free tour result: confirm returns to the free tour level screen.
			case 5:
				if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					screenState = 7;
					needRepaint = true;
					hideSprites();
					gcAndSleep(60);
				}
				break;
			// Free tour level screen: up and down pick the mode row, left and right change the
			// level, and confirm moves on to the info screen.
			case 7:
				if (keyStates[11] >= 1) {
					keyStates[11] = -1;
					screenState = 14;
					needRepaint = true;
					gcAndSleep(1);
				} else if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					// Only levels up to one past the furthest career level can be picked.
					if (currentLevel <= progress[1] + 1) {
						if (levelCursorY == 23)
							selection[3] = 0;
						else
							selection[3] = 1;
						selection[2] = (byte) (currentLevel - 1);
						needRepaint = true;
						gcAndSleep(1);
						screenState = 12;
					}
				} else if (keyStates[0] >= 1) {
					keyStates[0] = -1;
					if (levelCursorY != 23) {
						levelCursorY = 23;
						needRepaint = true;
						gcAndSleep(1);
					}
				} else if (keyStates[1] >= 1) {
					keyStates[1] = -1;
					if (levelCursorY != 35) {
						levelCursorY = 35;
						needRepaint = true;
						gcAndSleep(1);
					}
				} else if (keyStates[3] >= 1) {
					keyStates[3] = -1;
					if (currentLevel < 6) {
						levelCursorY = 23;
						currentLevel++;
						worldId = levelOrder[currentLevel - 1];
						needRepaint = true;
						gcAndSleep(1);
					} else {
						gcAndSleep(1);
					}
				} else if (keyStates[2] >= 1) {
					keyStates[2] = -1;
					if (currentLevel > 1) {
						levelCursorY = 23;
						currentLevel--;
						worldId = levelOrder[currentLevel - 1];
						needRepaint = true;
						gcAndSleep(1);
					} else {
						gcAndSleep(1);
					}
				}
				break;
			// One ride tick: take at most one queued key, advance position by time, find the slope
			// and track segment, check for the end of the ride, then update camera and obstacles.
			case 1:
				processCommands();
				frameStart = System.currentTimeMillis();
				// Pausing is possible only while riding, phase -2.
				if (keyStates[13] >= 1 && phase == -2) {
					keyStates[13] = -1;
					screenState = 2;
					pauseStart = System.currentTimeMillis();
					gameInProgress = true;
					needRepaint = true;
					if (GameState.paused)
						GameState.pauseTime = System.currentTimeMillis() - GameState.pauseTime;
				}
				// speedStep = speed * frameTime / 1024, capped at 4, or at 6 while boosting or in
				// world 4; speed 100 with a 50 ms frame gives 5000 >> 10 = 4.
				if (!boosting && worldId != 4) {
					speedStep = (short) (GameState.speed * frameTime >> 10);
					if (speedStep > 4)
						speedStep = 4;
				} else {
					speedStep = (short) (GameState.speed * frameTime >> 10);
					if (speedStep > 6)
						speedStep = 6;
				}

				GameState.position += speedStep;
				GameState.scrollPos += speedStep;
				// Scans from segmentIndex for the stretch holding position; a match sets slope and
				// segmentIndex and ends the scan by jumping strIndex to the end, and a position
				// outside the table ends it at once.
				strIndex = segmentIndex;
				while (strIndex < speedTable[0].length - 1) {
					if (GameState.position >= speedTable[0][strIndex]
							&& GameState.position <= speedTable[0][speedTable[0].length - 1]) {
						if (GameState.position >= speedTable[0][strIndex]
								&& GameState.position <= speedTable[0][strIndex + 1]) {
							GameState.slope = speedTable[1][strIndex];
							segmentIndex = strIndex;
							strIndex = speedTable[0].length - 1;
						}
					} else {
						strIndex = speedTable[0].length - 1;
					}
					strIndex++;
				}
				// Same scan over trackSegments using GameState.lastX - 19, only in worlds above 3.
				if (worldId > 3) {
					strIndex = trackIndex;
					while (strIndex < trackSegments[0].length - 1) {
						if (GameState.lastX - 19 >= trackSegments[0][strIndex]
								&& GameState.lastX - 19 <= trackSegments[0][trackSegments[0].length - 1]) {
							if (GameState.lastX - 19 >= trackSegments[0][strIndex]
									&& GameState.lastX - 19 <= trackSegments[0][strIndex + 1]) {
								trackIndex = (byte) strIndex;
								strIndex = trackSegments[0].length - 1;
							}
						} else {
							strIndex = trackSegments[0].length - 1;
						}
						strIndex++;
					}
				}
				// The ride ends when, outside world 4 and not boosting, position passes 19 +
				// startOffset; when a career ride in world 4 reaches its target; or when 53 s pass
				// in world 4. lastTickTime stops updating while riding, since those ticks leave
				// early, so the 53 s count from the start of the ride.
				if (!boosting && GameState.position >= 19 + startOffset && worldId != 4
						|| GameState.score >= GameState.targets[currentLevel
								- 1][3 * selection[3] + medalCounts[selection[2]][selection[3]]]
								&& worldId == 4 && !freeTour
						|| worldId == 4 && System.currentTimeMillis() - lastTickTime >= 53000L) {
					levelActive = true;
					clearKeys();
					GameState.paused = false;
					// After the end is reached: while speed remains, keyStates[2] is held at 2;
					// once speed is gone, no score is pending and 2 s have passed since the last
					// trick icon, the result begins.
					if (GameState.airborne && GameState.position >= 19 + startOffset + 40
							|| GameState.airborne && !sprites[12].isVisible() && worldId == 4) {
						if (GameState.jumpState == -1) {
							if (GameState.speed > 0) {
								keyStates[2] = 2;
							} else if (!GameState.scorePending
									&& System.currentTimeMillis() - lastTrickTime > 2000L) {
								keyStates[2] = 0;
								needRepaint = true;
								levelActive = false;
								// Career rides build the result only while textPending is true;
								// free tour rides go straight to result screen 5.
								if (!freeTour) {
									if (textPending) {
										if (checkResult()) {
											resultType = 1;
											loadText(4, 0, 0, 1, "/text.dat");
											sprites[36].setFrame(2);
											setTextPosition(7, 112);
										} else {
											resultType = 2;
											loadText(7, 0, 0, 2, "/text.dat");
											sprites[36].setFrame(1);
											setTextPosition(7, 112);
										}
										fallSpeed = 0;
										// Phase -1 starts the result slide in paint.
										if (phase < 6) {
											clearKeys();
											phase = -1;
											sceneChanged = true;
										}
									}
								} else {
									checkResult();
									screenState = 5;
									resultStart = System.currentTimeMillis();
								}
								sprites[12].setVisible(false);
							}
						} else if (GameState.jumpState == 6) {
							GameState.jumpState = -1;
						}
					} else {
						// Before that point a stopped rider gets speed 30 again, and outside world
						// 4 scrollX grows so the avatar moves across the screen.
						if (GameState.jumpState == -1 && GameState.speed <= 0) {
							GameState.speed = 30;
						}
						if (worldId != 4)
							scrollX += speedStep;
					}
				} else if (worldId > 3 && (trackSegments[1][trackIndex] == 1 || boosting)
						&& GameState.slope == 0 && phase == -2 && GameState.jumpState != 5
						&& GameState.jumpState != 3) {
					if (GameState.speed <= 96)
						GameState.speed += 4;
					else
						GameState.speed = 100;
				}
				// Lifts the camera when the avatar top would leave the screen: height 37, jump 90
				// and slope 0 give 122 - 131 = -9, so cameraY = 48 - 9 = 39; otherwise cameraY is
				// 48 - slope.
				if (122
						- (sprites[GameState.avatarIndex].regionHeight + 4
								+ (GameState.jumpHeight - GameState.slope)) <= 0)
					cameraY = (short) (48 - GameState.slope + 122 - (sprites[GameState.avatarIndex].regionHeight + 4
							+ (GameState.jumpHeight - GameState.slope)));
				else {
					cameraY = (short) (48 - GameState.slope);
				}
				// On a flagged segment the view sits 10 lower; any other segment clears boosting.
				if (worldId > 3) {
					if (trackSegments[1][trackIndex] == 1)
						cameraY += 10;
					else
						boosting = false;
				}
				// Walks obstacles from obstacleIndex up to 112 pixels ahead of the avatar; skipped
				// while boosting, except in world 4.
				loopIndex = obstacleIndex;
				while (loopIndex < obstacles.length
						&& obstacles[loopIndex][0] <= GameState.position - 19 + 112 && (!boosting || worldId == 4)) {
					if (GameState.position - 19 + 120 >= obstacles[obstacleIndex][0]) {
						switch (obstacles[loopIndex][1]) {
						// Ramp 10 raises slope over 30 pixels: at x 200 with offset 0, position
						// 210 gives 0 + 10 * 2 / 4 = 5, plus 10 * 3 / 30 = 1, so slope 6. Types 11
						// and 12 do the same over 49 pixels.
						case 10:
							if (GameState.position >= obstacles[loopIndex][0]
									&& GameState.position <= obstacles[loopIndex][0] + 15 + 8 + 7) {
								GameState.slope = obstacles[loopIndex][2]
										+ (GameState.position - obstacles[loopIndex][0]) * 2 / 4;
								GameState.slope += (GameState.position - obstacles[loopIndex][0]) * 3 / 30;
							}
							break;
						case 11:
						case 12:
							if (GameState.position >= obstacles[loopIndex][0]
									&& GameState.position <= obstacles[loopIndex][0] + 34 + 8 + 7) {
								GameState.slope = obstacles[loopIndex][2]
										+ (GameState.position - obstacles[loopIndex][0]) * 2 / 4;
								GameState.slope += (GameState.position - obstacles[loopIndex][0]) * 4 / 49;
							}
							break;
						}
						// Once an obstacle is fully behind the avatar its sprites are hidden,
						// grouped sprites all at once, and obstacleIndex moves past it so later
						// scans start after it.
						if (GameState.position - 19 > obstacles[loopIndex][0]
								+ sprites[obstacles[loopIndex][1]].regionWidth) {
							if (obstacles[loopIndex][1] == 30) {
								sprites[30].setVisible(false);
								sprites[31].setVisible(false);
								sprites[32].setVisible(false);
							} else if (obstacles[loopIndex][1] >= 27 && obstacles[loopIndex][1] <= 29) {
								loopIndex2 = 0;
								while (loopIndex2 < 3) {
									sprites[27 + loopIndex2].setVisible(false);
									loopIndex2++;
								}
							} else {
								sprites[obstacles[loopIndex][1]].setVisible(false);
							}
							obstacleIndex++;
						}
					}
					loopIndex++;
				}
				// While riding, phase -2 or -7, the tick ends with GameState.resetRun() and skips
				// the lastTickTime update below.
				if (screenState != 5)
					if (phase == -2 || phase == -7) {
						GameState.resetRun();
						break;
					}
				lastTickTime = System.currentTimeMillis();
				break;
			// Pause menu: four entries that wrap both ways; confirm acts on the current one.
			case 2:
				if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					switch (menuIndex) {
					case 0:
						screenState = 1;
						frameStart = System.currentTimeMillis();
						// Resuming shifts lastTickTime forward by the pause length, so the 53 s
						// limit leaves out time spent paused.
						GameState.pauseTime = System.currentTimeMillis() - GameState.pauseTime;
						lastTickTime = lastTickTime - pauseStart + System.currentTimeMillis();
						gameInProgress = false;
						break;
					case 1:
						screenState = 14;
						menuIndex = 0;
						hideSprites();
						clearKeys();
						gameInProgress = false;
						mainMenuIndex = 1;
						break;
					case 2:
						// Controls appear only if the image loads; otherwise the pause menu stays.
						loadImage(3, "/control.png", images);
						if (images[3] != null)
							screenState = 13;
						break;
					case 3:
						clearKeys();
						screenState = 8;
						break;
					}
					needRepaint = true;
				} else if (keyStates[3] >= 1 || keyStates[1] >= 1) {
					keyStates[3] = -1;
					keyStates[1] = -1;
					menuIndex = (byte) ((menuIndex + 1) % 4);
					needRepaint = true;
				} else if (keyStates[2] >= 1 || keyStates[0] >= 1) {
					keyStates[2] = -1;
					keyStates[0] = -1;
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 3;
					}
					needRepaint = true;
				}
				break;
			// Quit prompt: key 11 ends the loop, key 13 returns to the pause menu or the main menu
			// depending on gameInProgress.
			case 8:
				if (keyStates[11] >= 1) {
					keyStates[11] = -1;
					screenState = 3;
					gcAndSleep(60);
				} else if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					if (gameInProgress) {
						screenState = 2;
					} else {
						screenState = 14;
					}
					needRepaint = true;
					gcAndSleep(60);
				}
				break;
			// Level load, one step per tick so paint can grow the progress bar between steps.
			case 9:
				switch (loadStep) {
				case 0:
					System.gc();
					gcAndSleep(200);
					clearKeys();
					GameState.init();
					++loadStep;
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					// Steps 1 to 9 run only when a different world is needed; otherwise the load
					// jumps to step 10 and reuses the loaded scenes and sprites.
					if (lastLevel != worldId) {
						switch (loadStep) {
						case 1:
							// Old obstacles and scenes are dropped and collected before the new
							// tile sheet loads, so both worlds are never held at once.
							obstacles = null;
							gcAndSleep(60);
							if (lastLevel != -1) {
								mainScene = null;
								backScene = null;
								gcAndSleep(200);
							}
							if (worldId <= 3) {
								cMIDlet.loadTiles("/venice.png");
								gcAndSleep(200);
							} else {
								cMIDlet.loadTiles("/frisco.png");
								gcAndSleep(200);
								// Worlds 5 and 6 share back scene level 6; world 4 uses level 4
								// with its own allocated buffer.
								if (worldId == 5 || worldId == 6) {
									backScene = null;
									System.gc();
									backScene = cMIDlet.loadLevel(6, 1);
									backScene.setActive(false);
									backScene.setBuffered(true, 120, 128);
									backScene.setScrollPosition(0, 0, 0, 0, 120, 120);
									gcAndSleep(200);
								} else {
									backScene = null;
									System.gc();
									backScene = cMIDlet.loadLevel(4, 1);
									backScene.setActive(false);
									backScene.setBuffered(true, 120, 128);
									backScene.allocBuffer(120, 128);
									gcAndSleep(200);
								}
							}

							++loadStep;
							break;
						case 2:
							if (worldId != 4) {
								byte worldIndex = worldId;
								// World 6 reuses the main scene of world 5.
								if (worldIndex == 6) {
									worldIndex = 5;
								}

								mainScene = cMIDlet.loadLevel(worldIndex, 0);
								mainScene.setActive(false);
								mainScene.setBuffered(true, 120, 128);
							}
							++loadStep;
							break;
						case 3:
							// Steps 3 and 5 advance by two, so the load goes from 3 to 5 to 7.
							Sprite.loadImage(0);
							loadStep += 2;
							break;
						case 5:
							Sprite.loadImage(1);
							loadStep += 2;
							break;
						case 6:
							Sprite.loadImage(2);
							++loadStep;
							break;
						case 7:
							createSprites();
							++loadStep;
							break;
						case 8:
							++loadStep;
							break;
						case 9:
							GameState.loadWorld(worldId);
							lastLevel = worldId;
							++loadStep;
						}
					} else {
						sprites[12].setVisible(false);
						loadStep = 10;
						gcAndSleep(60);
					}
					break;
				// Final step: a career ride shows briefing 18, using textParams to choose the
				// avatar sprite, its frame and the icons; a free tour ride starts riding at once
				// with phase -2 and scenes reset.
				case 10:
					screenState = -1;
					gcAndSleep(200);
					if (!freeTour) {
						screenState = 18;
						levelActive = false;
						setScenesVisible(0);
						setTextPosition(13, 63);
						loadText(0, 0, 0, 3, "/text.dat");
						sprites[textParams[0]].setFrame(textParams[1]);
						sprites[textParams[0]].setPosition(112 - sprites[GameState.avatarIndex].regionWidth, 8);
						sprites[textParams[0]].setVisible(true);
						GameState.avatarIndex = textParams[0];
						sprites[33].setFrame(textParams[2]);
						sprites[33].setPosition(5 - iconShift[textParams[2]] + 4, 9);
						sprites[33].setVisible(true);
						// A second icon appears only for icon frame 6 and a briefing other than
						// the first record.
						if (textParams[2] == 6 && textParams[3] != 0) {
							sprites[34].setFrame(0);
							sprites[34].setPosition(5 - iconShift[textParams[2]] + 46, 9);
							sprites[34].setVisible(true);
						}
					} else {
						phase = -2;
						GameState.scoreStart = 0;
						if (mainScene != null) {
							mainScene.reset();
						}
						if (backScene != null) {
							backScene.reset();
						}
						GameState.resetRun();
						setScenesVisible(1);
					}
					clearKeys();
					loadStep = 0;
					trialResult = 0;
				}
				break;
			// Free tour info: back returns to the level screen, go leads to 17, which paint turns
			// into a level load.
			case 12:
				if (keyStates[11] >= 1) {
					keyStates[11] = -1;
					screenState = 7;
					needRepaint = true;
					gcAndSleep(60);
				} else if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					screenState = 17;
					gcAndSleep(60);
				}
				break;
			// Controls image: confirm returns and frees images[3].
			case 13:
				if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					if (gameInProgress) {
						screenState = 2;
					} else {
						screenState = 14;
					}
					images[3] = null;
					System.gc();
					needRepaint = true;
					gcAndSleep(60);
				}
				break;
			// Main menu: five entries that wrap both ways.
			case 14:
				if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					switch (mainMenuIndex) {
					case 0:
						screenState = 29;
						break;
					// Free tour passes through code entry first and then returns to the free tour
					// level screen.
					case 1:
						returnState = 7;
						screenState = 27;
						pendingKey = -1;
						currentLevel = 1;
						worldId = levelOrder[currentLevel - 1];
						freeTour = true;
						levelCursorY = 23;
						loadStep = 0;
						gcAndSleep(60);
						break;
					case 2:
						loadImage(3, "/control.png", images);
						if (images[3] != null) {
							screenState = 13;
							gameInProgress = false;
						}
						break;
					case 3:
						loadImage(3, "/credits.png", images);
						if (images[3] != null) {
							screenState = 23;
						}
						break;
					case 4:
						clearKeys();
						screenState = 8;
						break;
					}
					needRepaint = true;
				} else if (keyStates[3] >= 1 || keyStates[1] >= 1) {
					keyStates[3] = -1;
					keyStates[1] = -1;
					mainMenuIndex = (byte) ((mainMenuIndex + 1) % 5);
					needRepaint = true;
				} else if (keyStates[2] >= 1 || keyStates[0] >= 1) {
					keyStates[2] = -1;
					keyStates[0] = -1;
					mainMenuIndex--;
					if (mainMenuIndex < 0) {
						mainMenuIndex = 4;
					}
					needRepaint = true;
				}
				break;
			// Intro picture: waits until one of six keys is down or 4 s pass since introStart,
			// then starts the intro text as the briefing does.
			case 25:
				if (keyStates[11] < 1 && keyStates[13] < 1 && keyStates[1] < 1 && keyStates[0] < 1
						&& keyStates[2] < 1 && keyStates[3] < 1 && System.currentTimeMillis() - introStart < 4000L) {
					break;
				}
				keyStates[11] = -1;
				keyStates[13] = -1;
				keyStates[1] = -1;
				keyStates[0] = -1;
				keyStates[2] = -1;
				keyStates[3] = -1;
				GameState.scoreStart = 0;
				GameState.resetRun();
				loadText(1, 0, 0, 0, "/text.dat");
				sprites[36].setFrame(0);
				sprites[37].setFrame(0);
				setTextPosition(7, 112);
				phase = 0;
				textPending = true;
				setScenesVisible(1);
				needRepaint = true;
				gcAndSleep(120);
				break;
			// Briefing: back returns to the career menu. Go shows the level picture on the first
			// visit or in mode 0 if v<level>.png loads; otherwise the intro text starts at once.
			case 18:
				if (keyStates[11] >= 1) {
					keyStates[11] = -1;
					screenState = 29;
					sprites[33].setVisible(false);
					sprites[34].setVisible(false);
					needRepaint = true;
					gcAndSleep(60);
				} else if (keyStates[13] >= 1) {
					if (mainScene != null) {
						mainScene.reset();
					}
					if (backScene != null) {
						backScene.reset();
					}
					keyStates[13] = -1;
					sprites[33].setVisible(false);
					sprites[34].setVisible(false);
					if (firstVisit || selection[3] == 0) {
						firstVisit = false;
						introStart = System.currentTimeMillis();
						loadImage(3, "/v" + currentLevel + ".png", images);
						if (images[3] != null) {
							screenState = 25;
							needRepaint = true;
							break;
						}
					}
					GameState.scoreStart = 0;
					GameState.resetRun();
					loadText(1, 0, 0, 0, "/text.dat");
					sprites[36].setFrame(0);
					sprites[37].setFrame(0);
					setTextPosition(7, 112);
					phase = 0;
					textPending = true;
					setScenesVisible(1);
					needRepaint = true;
				}
				break;
			// Retry prompt: upper option retries or continues from progress, or answers no to the
			// reset question; lower option returns to the menu or, when every level is done,
			// resets all data.
			case 19:
				if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					if (resetCursor == 24) {
						if (allLevelsDone) {
							screenState = 14;
							if (medalCounts[5][1] != 3) {
								allLevelsDone = false;
							}
						} else {
							screenState = 15;
							currentLevel = (byte) (progress[1] + 1);
							selection[2] = progress[1];
							selection[3] = progress[0];
							worldId = levelOrder[currentLevel - 1];
							freeTour = false;
						}
					} else if (allLevelsDone) {
						allLevelsDone = false;
						resetProgress();
						screenState = 14;
					} else {
						screenState = 14;
						if (medalCounts[5][1] != 3) {
							allLevelsDone = false;
						}
						mainMenuIndex = 1;
					}
					resetCursor = 24;
					needRepaint = true;
					gcAndSleep(60);
				} else if (keyStates[0] >= 1) {
					keyStates[0] = -1;
					if (resetCursor != 24) {
						resetCursor = 24;
						needRepaint = true;
					}
				} else if (keyStates[1] >= 1) {
					keyStates[1] = -1;
					if (resetCursor != 36) {
						resetCursor = 36;
						needRepaint = true;
					}
				}
				break;
			case 23:
				if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					screenState = 14;
					images[3] = null;
					System.gc();
					needRepaint = true;
				}
				break;
			// Career level pick: confirm restarts the career at that level in mode 0.
			case 26:
				if (keyStates[11] >= 1) {
					keyStates[11] = -1;
					screenState = 14;
					needRepaint = true;
					gcAndSleep(1);
				} else if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					if (currentLevel <= progress[1] + 1) {
						progress[0] = 0;
						progress[1] = (byte) (currentLevel - 1);
						selection[2] = progress[1];
						selection[3] = progress[0];
						needRepaint = true;
						screenState = 15;
					}
				} else if (keyStates[3] >= 1) {
					keyStates[3] = -1;
					if (currentLevel < 6) {
						currentLevel++;
						worldId = levelOrder[currentLevel - 1];
						needRepaint = true;
						gcAndSleep(1);
					}
				} else if (keyStates[2] >= 1) {
					keyStates[2] = -1;
					if (currentLevel > 1) {
						levelCursorY = 23;
						currentLevel--;
						worldId = levelOrder[currentLevel - 1];
						needRepaint = true;
						gcAndSleep(1);
					}
				}
				break;
			// Code entry: key -21 decodes the code and moves to returnState, key -20 cancels to
			// the main or career menu, and digit keys append.
			case 27:
				if (pendingKey != -1) {
					switch (pendingKey) {
					case -21:
						decodeCode((short) codeValue);
						screenState = (byte) returnState;
						for (int i = 0; i < 14; i++) {
							keyStates[i] = 0;
						}
						break;
					case -20:
						codeValue = 0;
						if (freeTour)
							screenState = 14;
						else {
							screenState = 29;
						}
						for (int i = 0; i < 14; i++) {
							keyStates[i] = 0;
						}
						break;
					default:
						// Keeps three digits: typing 1, 2, 3, 4 gives 1, 12, 123 and then 23 * 10
						// + 4 = 234.
						if (pendingKey >= KEY_NUM0 && pendingKey <= KEY_NUM9) {
							int digit = pendingKey - KEY_NUM0;
							codeValue %= 100;
							codeValue *= 10;
							codeValue += digit;
						}
						break;
					}
					pendingKey = -1;
				}
				break;
			case 28:
				break;
			// Career menu: new game resets progress and loads level 1; continue asks for a code,
			// or offers the reset prompt when every level is done.
			case 29:
				if (keyStates[13] >= 1) {
					keyStates[13] = -1;
					switch (optionIndex) {
					case 0:
						resetProgress();
						currentLevel = (byte) (progress[1] + 1);
						selection[2] = progress[1];
						selection[3] = progress[0];
						worldId = levelOrder[currentLevel - 1];
						screenState = 15;
						break;
					case 1:
						if (allLevelsDone) {
							screenState = 19;
						} else {
							returnState = 15;
							screenState = 27;
							pendingKey = -1;
						}
						break;
					}
					needRepaint = true;
					freeTour = false;
					loadStep = 0;
					gcAndSleep(60);
				}
				// Checked after the confirm block, so both can act on the same tick.
				if (keyStates[11] >= 1) {
					keyStates[11] = -1;
					screenState = 14;
					needRepaint = true;
					gcAndSleep(1);
				} else if (keyStates[3] >= 1 || keyStates[1] >= 1) {
					keyStates[3] = -1;
					keyStates[1] = -1;
					optionIndex = (byte) ((optionIndex + 1) % 2);
					needRepaint = true;
				} else if (keyStates[2] >= 1 || keyStates[0] >= 1) {
					keyStates[2] = -1;
					keyStates[0] = -1;
					optionIndex--;
					if (optionIndex < 0) {
						optionIndex = 1;
					}
					needRepaint = true;
				}
			}

			// Outside a ride frameStart restarts here, so frameTime counts only the paint wait;
			// during a ride it is set at the start of the tick.
			if (screenState != 1)
				frameStart = System.currentTimeMillis();
			// Ages direction keys once per tick: released (-1) becomes idle and a fresh press (1)
			// becomes held (2). Only entries 0 to 3 age, so 11 and 13 stay until a handler
			// consumes them.
			strIndex = 0;
			while (strIndex < 4) {
				if (keyStates[strIndex] == -1)
					keyStates[strIndex] = 0;
				if (keyStates[strIndex] == 1)
					keyStates[strIndex] = 2;
				strIndex++;
			}

			// Handshake with paint: wait here until paint has drawn this tick's state.
			paintDone = false;
			repaint();
			while (!paintDone)
				Thread.yield();
			frameTime = (short) (System.currentTimeMillis() - frameStart);
		}

		releaseResources();
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	/**
	 * Drops references to images, scenes and sprites so they can be collected, then resets
	 * GameState.
	 */
	void releaseResources() {
		System.gc();
		for (byte i = 0; i < images.length; i++) {
			images[i] = null;
		}
		System.gc();
		mainScene = null;
		backScene = null;
		System.gc();
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		gcAndSleep(60);
		GameState.resetAll();
	}

	static int getDeviceFlags() {
		return 0;
	}

	/**
	 * Non-digit characters are skipped: "a1b2" gives 12 and null gives 0.
	 */
	static long parseDigits(String text) {
		long value = 0L;
		long result;
		if (text == null)
			result = 0L;
		else {
			for (int i = 0; i < text.length(); i++)
				if (text.charAt(i) >= '0' && text.charAt(i) <= '9')
					value = 10L * value + (byte) (text.charAt(i) - '0');
			result = value;
		}

		return result;
	}

	/**
	 * Sets all 14 entries idle, discarding presses not yet handled.
	 */
	static void clearKeys() {
		strIndex = 0;
		while (strIndex < 14) {
			keyStates[strIndex] = 0;
			strIndex++;
		}
	}

	static void fillBackground(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 120, 128);
	}

	/**
	 * Fills a dark blue strip on the right, then draws the menu image at the top of the play area.
	 */
	static void drawBackdrop(Graphics g) {
		g.setColor(0, 0, 85);
		g.fillRect(52, 32, 68, 128);
		g.setClip(0, 32, 120, 128);
		g.drawImage(images[0], 0, 32, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Back to front: scenes, scenery 10 to 32, avatar, then icons 33 and 34 on top.
	 */
	static void drawSprites(Graphics g) {
		if (mainScene != null && mainScene.getActive())
			mainScene.paint(g, 0, 0, 120, 128);
		if (backScene != null && backScene.getActive())
			backScene.paint(g, 0, 0, 120, 128);
		for (int i = 10; i <= 32; i++)
			sprites[i].paint(g, 0, 0, 120, 128);
		sprites[GameState.avatarIndex].paint(g, 0, 0, 120, 128);
		sprites[33].paint(g, 0, 0, 120, 128);
		sprites[34].paint(g, 0, 0, 120, 128);
	}

	protected void paint(Graphics g) {
		// Shifts drawing up 16 pixels, so play area rows 32 to 160 land on screen rows 16 to 144.
		g.translate(0, -16);
		switch (screenState) {
		default:
			break;
		case 25:
			if (needRepaint)
				g.drawImage(images[3], 0, 32, Graphics.LEFT | Graphics.TOP);
			break;
		case 26:
			if (needRepaint) {
				drawBackdrop(g);
				drawText("career mode", 18, 57, false, g);
				drawText("level" + currentLevel, 35, 70, false, g);
				if (currentLevel > 1) {
					g.setClip(24, 70, 10, 9);
					g.drawImage(images[2], -43, -5, Graphics.LEFT | Graphics.TOP);
				}
				if (currentLevel < 6) {
					g.setClip(78, 70, 10, 9);
					g.drawImage(images[2], 2, -5, Graphics.LEFT | Graphics.TOP);
				}
				drawText("select", 78, 152, false, g);
				drawText("back", 0, 152, false, g);
				needRepaint = false;
				gcAndSleep(60);
			}
			break;
		case 12:
			if (needRepaint) {
				drawBackdrop(g);
				drawPanel(1, 74, 118, 31, g);
				drawText("free tour", 25, 54, false, g);
				drawText("level" + currentLevel, 35, 64, false, g);
				drawTextAt(6, 77, "Do your best on this run", g);
				if (selection[3] == 1)
					drawTextAt(6, 85, "with " + trickNames[selection[2]], g);
				if (bestScores[selection[2]][selection[3]] > 0)
					drawTextAt(6, 95, "Best score is " + bestScores[selection[2]][selection[3]] + " pts", g);
				drawText("back", 0, 152, false, g);
				drawText("go", 106, 152, false, g);
				needRepaint = false;
				gcAndSleep(60);
			}
			break;
		case 13:
			if (needRepaint) {
				g.drawImage(images[3], 0, 32, Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 14:
			if (needRepaint) {
				drawBackdrop(g);
				g.setClip(50, 50, 64, 55);
				g.drawImage(images[0], 50, -78, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 32, 120, 128);
				buttonText = mainMenuItems[mainMenuIndex];
				drawText(buttonText, (120 - buttonText.length() * 7) / 2, 148, false, g);
				g.setClip((88 - buttonText.length() * 7) / 2, 148, 10, 9);
				g.drawImage(images[2], (88 - buttonText.length() * 7) / 2 - 10 - 57, 73, Graphics.LEFT | Graphics.TOP);
				g.setClip(120 - (88 - buttonText.length() * 7) / 2 - 10, 148, 10, 9);
				g.drawImage(images[2], 120 - (88 - buttonText.length() * 7) / 2 - 19 - 10 - 57, 73, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 32, 120, 128);
				needRepaint = false;
				gcAndSleep(60);
			}
			break;
		// Splash: with introStep 0 the intro load has not run and screen 4 follows; otherwise a
		// level load, screen 9, begins.
		case 15:
			drawBackdrop(g);
			g.setClip(50, 50, 64, 55);
			g.drawImage(images[0], 50, -78, Graphics.LEFT | Graphics.TOP);
			g.setClip(50, 135, 64, 11);
			g.drawImage(images[0], 50, -48, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 32, 120, 128);
			g.setColor(0);
			g.drawRect(3, 137, 35, 5);
			if (introStep == 0) {
				screenState = 4;
			} else {
				screenState = 9;
				levelActive = true;
			}
			break;
		case 17:
			g.setClip(50, 135, 64, 11);
			g.drawImage(images[0], 50, -48, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 32, 120, 128);
			g.drawRect(3, 137, 35, 5);
			screenState = 9;
			levelActive = true;
			break;
		// Briefing text is drawn whole on one frame from charIndex, which setTextPosition reset.
		case 18:
			if (needRepaint) {
				g.setColor(0);
				g.fillRect(0, 32, 120, 128);
				g.setColor(16777215);
				g.fillRoundRect(1, 33, 118, 118, 4, 4);
				drawText("back", 0, 152, false, g);
				drawText("go", 106, 152, false, g);
				while (charIndex < textString.length()) {
					currentChar = textString.charAt(charIndex);
					drawGlyph(g, currentChar, 13, charIndex);
					charIndex++;
				}
				g.setClip(0, 32, 120, 128);
				drawSprites(g);
				needRepaint = false;
				gcAndSleep(60);
			}
			break;
		case 1:
			// Phases 0 and below draw the world; the typing phases draw only new glyphs over the
			// last frame.
			if (phase <= 0) {
				int baseY = 0;
				// Worlds 2 and 3 move with the camera; other worlds keep baseY 0.
				if (worldId == 2 || worldId == 3)
					baseY = 48 - cameraY;
				// The avatar is centred on scrollX + 19; poses 2 and 3 of sprite 0 sit 2 pixels
				// further left and 1 pixel lower.
				if (GameState.avatarIndex == 0) {
					if (GameState.pose >= 2 && GameState.pose <= 3)
						sprites[GameState.avatarIndex].setPosition(scrollX + 19
								- sprites[GameState.avatarIndex].regionWidth / 2,
								baseY + 122 - 8 + 3 - GameState.jumpHeight - sprites[GameState.avatarIndex].regionHeight);
					else {
						sprites[GameState.avatarIndex].setPosition(scrollX + 19 + 2
								- sprites[GameState.avatarIndex].regionWidth / 2,
								baseY + 122 - 8 + 2 - GameState.jumpHeight - sprites[GameState.avatarIndex].regionHeight);
					}
				} else {
					if (GameState.avatarIndex == 3)
						sprites[GameState.avatarIndex].setPosition(scrollX + 19 - 10,
								baseY + 122 - 8 + 2 - GameState.jumpHeight
										- sprites[GameState.avatarIndex].regionHeight);
					else
						sprites[GameState.avatarIndex].setPosition(scrollX + 19
								- sprites[GameState.avatarIndex].regionWidth / 2,
								baseY + 122 - 8 + 2 - GameState.jumpHeight - sprites[GameState.avatarIndex].regionHeight);
					// jumpState 8 shows sprite 35 with frame position % 8 / 2, e.g. position 13
					// gives 5 / 2 = 2.
					if (GameState.jumpState == 8) {
						if (!sprites[35].isVisible())
							sprites[35].setVisible(true);
						sprites[35].setFrame(GameState.position % 8 / 2);
						sprites[35].setPosition(scrollX + 19 - 16 - 10,
								baseY + 122 - 8 + 2 - GameState.jumpHeight - 12);
					} else {
						sprites[35].setVisible(false);
					}
				}
				sprites[GameState.avatarIndex].setFrame(GameState.pose);
				// While paused the avatar blinks by toggling visibility each frame.
				if (GameState.paused) {
					if (sprites[GameState.avatarIndex].isVisible())
						sprites[GameState.avatarIndex].setVisible(false);
					else {
						sprites[GameState.avatarIndex].setVisible(true);
					}
				} else if (!sprites[GameState.avatarIndex].isVisible())
					sprites[GameState.avatarIndex].setVisible(true);
				// Worlds above 3 draw flag-0 segments with the main scene and flag-1 segments with
				// the back scene scroll.
				if (worldId > 3) {
					if (trackSegments[1][trackIndex] == 0) {
						if (backScene.getActive()) {
							mainScene.setActive(true);
							backScene.setActive(false);
							backScene.setScrollPosition(0, 0, 0, 0, 120, 128);
						}
						GameState.lastX = GameState.position;
						if (worldId > 3)
							if (trackSegments[1][trackIndex] == 1)
								cameraY += 10;
							else if (GameState.position - 19 < trackSegments[0][trackIndex] + 86
									&& trackIndex > 0)
								cameraY -= -6 + (21 - (GameState.position - 19
										- trackSegments[0][trackIndex]) * 16 / 86);
						mainScene.setOffset(GameState.position - 19, 0);
						backScene.scrollStep(120, 120);
					} else {
						// Entering a flagged segment switches scenes once, restarts scrollPos at
						// 19 and sets boosting.
						if (mainScene != null && mainScene.getActive()) {
							backScene.setActive(true);
							mainScene.setActive(false);
							scrollOffset = 0;
							mainScene.setScrollPosition(0, 0, trackSegments[0][trackIndex + 1], 0, 120, 128);
							GameState.scrollPos = 19;
							boosting = true;
						}
						scrollDelta += (short) (GameState.scrollPos - 19 - lastScroll);
						lastScroll = (short) (GameState.scrollPos - 19);
						// In worlds 4 and below the back scene wraps after 288 pixels, resetting
						// position and indexes; worlds 5 and 6 instead move to the next segment
						// after 374.
						if (worldId != 5 && worldId != 6) {
							scrollOffset = (short) (scrollDelta / 4);
							if (scrollDelta >= 288) {
								backScene.initScroll(scrollDelta, scrollDelta / 4, 120, 128);
								lastScroll = 0;
								scrollDelta = 0;
								scrollOffset = 0;
								GameState.position = 19;
								GameState.scrollPos = 19;
								GameState.counter = 0;
								segmentIndex = 0;
								obstacleIndex = 0;
							} else
								backScene.stepFill();
							backScene.setOffset(scrollDelta, cameraY - 52 + scrollOffset);
						} else {
							scrollOffset = 8;
							if (scrollDelta >= 374) {
								trackIndex++;
								GameState.position = trackSegments[0][trackIndex] + 19;
							}
							backScene.setOffset(scrollDelta, scrollOffset + scrollDelta / 4);
							mainScene.scrollStep(120, 128);
						}
					}
				} else {
					int offsetY = 0;
					if (worldId == 2)
						offsetY = cameraY - 40;
					else if (worldId == 3)
						offsetY = cameraY - 16;
					mainScene.setOffset(-scrollX + GameState.position - 19, offsetY);
				}
				// railCount and stackBase let several obstacles of one kind use consecutive
				// sprites within a frame.
				int railCount = 0;
				byte stackBase = 0;
				loopIndex = obstacleIndex;
				while (loopIndex < obstacles.length
						&& obstacles[loopIndex][0] <= GameState.position - 19 + 120) {
					int rowY = 0;
					if (worldId == 2 || worldId == 3)
						rowY = 48 - cameraY;
					if (GameState.position - 19 + 120 >= obstacles[obstacleIndex][0]
							&& (worldId == 4 || !boosting)) {
						tempByte = (byte) obstacles[loopIndex][1];
						// Screen x is obstacle x - position + 19, and y comes from spriteBaseY
						// minus the obstacle's offset.
						if (tempByte < 25 && tempByte != 12) {
							sprites[tempByte].setPosition(obstacles[loopIndex][0] - GameState.position + 19,
									rowY + spriteBaseY[tempByte - 10] - 8 - obstacles[loopIndex][2]);
							sprites[tempByte].setVisible(true);
						} else if (tempByte == 12) {
							sprites[tempByte].setPosition(
									obstacles[loopIndex][0] - GameState.position + 19 - 6,
									rowY + spriteBaseY[tempByte - 10] - 8 - obstacles[loopIndex][2]
											+ (obstacles[loopIndex][0] - GameState.position + 19) / 4);
							sprites[tempByte].setVisible(true);
						} else if (tempByte == 30) {
							sprites[30 + railCount].setPosition(obstacles[loopIndex][0] - GameState.position + 19,
									rowY + spriteBaseY[tempByte - 10] - 8 - obstacles[loopIndex][2]);
							sprites[30 + railCount].setVisible(true);
							railCount++;
						} else if (tempByte != 25) {
							loopIndex2 = 0;
							while (loopIndex2 < tempByte - 26 + 1) {
								spriteIndex = (byte) (26 + loopIndex2 + stackBase);
								sprites[spriteIndex].setPosition(obstacles[loopIndex][0] - GameState.position + 19,
										rowY + spriteBaseY[tempByte - 10] - 8 - obstacles[loopIndex][2] - loopIndex2 * 6);
								sprites[spriteIndex].setVisible(true);
								loopIndex2++;
							}
							stackBase = loopIndex2;
						} else {
							sprites[24].setPosition(obstacles[loopIndex][0] - GameState.position + 19,
									rowY + spriteBaseY[tempByte - 10] - 8 - obstacles[loopIndex][2] + 16);
							sprites[24].setVisible(true);
							sprites[25].setPosition(obstacles[loopIndex][0] - GameState.position + 19,
									rowY + spriteBaseY[tempByte - 10] - 8 - obstacles[loopIndex][2]);
							if (!sprites[25].isVisible())
								sprites[25].setVisible(true);
						}
					}
					loopIndex++;
				}
				// Trick icons stay for 1 s after hitTime, then hide and reset both frames to -1.
				if (GameState.hitFrame >= 0) {
					if (System.currentTimeMillis() - GameState.hitTime < 1000L) {
						sprites[33].setFrame(GameState.hitFrame);
						sprites[33].setPosition(48, 115);
						sprites[33].setVisible(true);
						if (GameState.comboFrame >= 0) {
							sprites[34].setFrame(GameState.comboFrame);
							sprites[34].setPosition(88, 115);
							sprites[34].setVisible(true);
						} else if (sprites[34].isVisible())
							sprites[34].setVisible(false);
						lastTrickTime = System.currentTimeMillis();
					} else {
						sprites[33].setVisible(false);
						sprites[34].setVisible(false);
						GameState.hitFrame = -1;
						GameState.comboFrame = -1;
					}
				}
				drawSprites(g);
				// Score is right-aligned at x 119 in 14-pixel digits.
				drawText(scoreText, 119 - 14 * scoreText.length(), 33, false, g);
				if (GameState.msgTimer > 0 && phase != 0 && phase != -1) {
					drawText(hudText, 119 - 14 * hudText.length(), 56, false, g);
					lastMsgTime = 0L;
				} else if (GameState.scorePending) {
					if (GameState.popupY > 1) {
						GameState.popupY -= 2;
						drawText(goText, 119 - 14 * goText.length(), GameState.popupY + 32, false, g);
						lastMsgTime = 0L;
					} else {
						GameState.popupY = 12;
						if (GameState.scoreDelta < 0)
							sprites[38].setFrame(0);
						GameState.score += GameState.scoreDelta;
						if (GameState.score < 0)
							GameState.score = 0;
						scoreText = Integer.toString(GameState.score);
						GameState.scorePending = false;
						GameState.scoreDelta = 0;
						lastMsgTime = System.currentTimeMillis();
					}
				} else if (GameState.msgTimer < 0) {
					GameState.msgTimer = 0;
					GameState.scorePending = false;
					lastMsgTime = System.currentTimeMillis();
					sprites[38].setFrame(0);
				} else if (System.currentTimeMillis() - lastMsgTime < 2000L) {
					sprites[38].paint(g, 0, 0, 120, 128);
				}
				g.setClip(0, 32, 120, 128);
				// Only the intro, phase 0, and result, phase -1, continue to the panel code below.
				if (phase != 0 && phase != -1)
					break;
				// Failed result: sprite 40 drops faster each frame until y 40, waits 2 s, then
				// falls out past 168.
				if (slideX < 168 && phase == -1 && resultType == 2) {
					if (slideX < 40) {
						fallSpeed++;
						slideX += fallSpeed;
						flashStart = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - flashStart < 2000L) {
						fallSpeed = 10;
					} else {
						fallSpeed += 2;
						slideX += fallSpeed;
					}
					sprites[40].setPosition(38, slideX);
					sprites[40].paint(g, 0, 0, 120, 128);
					break;
				}
				// Passed result: sprite 39 slides in until 70, shakes by up to 3 pixels during the
				// first 1.5 s of its 2 s hold, then leaves past 180.
				if (slideX < 180 && phase == -1 && resultType == 1) {
					if (slideX < 70) {
						fallSpeed++;
						slideX += fallSpeed;
						flashStart = System.currentTimeMillis();
						sprites[39].setPosition(slideX - 45, 45);
					} else if (System.currentTimeMillis() - flashStart < 2000L) {
						fallSpeed = 10;
						if (System.currentTimeMillis() - flashStart < 1500L)
							sprites[39].setPosition(slideX - 45 + randomRange(-3, 3), 45);
						else
							sprites[39].setPosition(slideX - 45, 45);
					} else {
						fallSpeed += 2;
						slideX += fallSpeed;
						sprites[39].setPosition(slideX - 45, 45);
					}
					sprites[39].paint(g, 0, 0, 120, 128);
					break;
				}
				// The panel opens from its top-right corner over 19 frames, since 6 * 19 = 114;
				// then the marks are drawn and phase 0 moves to 1 while a result moves to 6.
				panelWidth += 6;
				g.setClip(117 - panelWidth, 108, panelWidth + 1, 47 * panelWidth / 114 + 1);
				drawPanel(3, 108, 114, 47, g);
				if (panelWidth >= 114) {
					panelWidth = 0;
					sprites[36].paint(g, 0, 0, 120, 128);
					sprites[37].paint(g, 0, 0, 120, 128);
					if (phase == 0) {
						phase = 1;
						slideX = 0;
						lastTickTime = System.currentTimeMillis();
						break;
					}
					phase = 6;
				}
				break;
			}
			// Types one character per frame; at the end the intro waits in phase 3 and the result
			// goes to phase 8 and updates progress.
			if (phase == 1 || phase == 2 || phase == 7 || phase == 6) {
				currentChar = textString.charAt(charIndex);
				drawGlyph(g, currentChar, 7, charIndex);
				charIndex++;
				if (charIndex > textString.length() - 1)
					if (phase == 2 || phase == 1)
						phase = 3;
					else if (phase == 7 || phase == 6) {
						phase = 8;
						// A pass in mode 0 unlocks mode 1 of the level; a pass in mode 1 moves to
						// the next level. After level 6 every level is done once its mode 1 holds
						// three medals; otherwise the career wraps to level 1. Each pass adds one
						// medal.
						if (checkResult()) {
							if (progress[0] == 0) {
								progress[0] = 1;
								medalCounts[progress[1]][0]++;
							} else {
								progress[0] = 0;
								medalCounts[progress[1]][1]++;
								if (progress[1] < 5)
									progress[1]++;
								else if (medalCounts[5][1] == 3)
									allLevelsDone = true;
								else {
									progress[1] = 0;
								}
							}
							GameState.resetAll();
						}
					}
			}
			break;
		case 22:
			if (needRepaint) {
				g.setFont(font);
				g.drawString("This game is not\nregistred for your\nphone. Please visit\nwww.publisher.example\nto buy your own\ncopy.", 0,
						32, 20);
			}
			break;
		// Pause menu; career rides also show the current target and, in mode 1, the trick.
		case 2:
			if (needRepaint) {
				drawBackdrop(g);
				drawText("pause", 43, 62, false, g);
				if (!freeTour) {
					g.setClip(0, 0, 120, 128);
					drawPanel(3, 77, 114, 30, g);
					drawTextAt(10, 84, "Make "
							+ GameState.targets[currentLevel - 1][3 * selection[3]
									+ medalCounts[selection[2]][selection[3]]]
							+ " points", g);
					if (selection[3] == 1)
						drawTextAt(10, 92, "with " + trickNames[selection[2]], g);
				}
				buttonText = pauseOptions[menuIndex];
				drawText(buttonText, (120 - buttonText.length() * 7) / 2, 148, false, g);
				g.setClip((88 - buttonText.length() * 7) / 2, 148, 10, 9);
				g.drawImage(images[2], (88 - buttonText.length() * 7) / 2 - 10 - 57, 73, Graphics.LEFT | Graphics.TOP);
				g.setClip(110 - (88 - buttonText.length() * 7) / 2, 148, 10, 9);
				g.drawImage(images[2], 101 - (88 - buttonText.length() * 7) / 2 - 10 - 57, 73, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 32, 120, 128);
				needRepaint = false;
				gcAndSleep(60);
			}
			break;
		case 23:
			if (needRepaint)
				g.drawImage(images[3], 0, 32, Graphics.LEFT | Graphics.TOP);
			break;
		// Pads the code to three digits: 7 shows as "007".
		case 27: {
			drawPanel(5, 49, 110, 50, g);
			drawText("input the level", 8, 54, false, g);
			drawText(" code for the", 10, 64, false, g);
			drawText("desired level", 15, 74, false, g);
			String codeText = "" + codeValue / 100;
			int rest = codeValue % 100;
			codeText = codeText + "" + rest / 10;
			rest %= 10;
			codeText = codeText + "" + rest;
			drawText(codeText, 50, 87, false, g);
			break;
		}
		// Shows the code that decodeCode turns back into the current progress and medals.
		case 28: {
			short password = encodeCode(progress[1], progress[0],
					medalCounts[progress[1]][progress[0]]);
			drawPanel(5, 49, 110, 30, g);
			drawText(" new password", 10, 54, false, g);
			String passwordText = "" + password / 100;
			int rest = password % 100;
			passwordText = passwordText + "" + rest / 10;
			rest %= 10;
			passwordText = passwordText + "" + rest;
			drawText(passwordText, 50, 64, false, g);
			break;
		}
		case 29:
			if (needRepaint) {
				drawBackdrop(g);
				g.setClip(50, 50, 64, 55);
				g.drawImage(images[0], 50, -78, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 32, 120, 128);
				drawText(">", 24, 104 + optionIndex * 12 + 32, false, g);
				drawText(startOptions[0], 36, 136, false, g);
				drawText(startOptions[1], 36, 148, false, g);
				g.setClip(0, 32, 120, 128);
				needRepaint = false;
				gcAndSleep(60);
			}
			break;
		// Intro bar: introStep * 35 / 5, so step 3 fills 21 pixels.
		case 4:
			drawBackdrop(g);
			g.setClip(50, 50, 64, 55);
			g.drawImage(images[0], 50, -78, Graphics.LEFT | Graphics.TOP);
			g.setClip(50, 135, 64, 11);
			g.drawImage(images[0], 50, -48, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 32, 120, 128);
			g.setColor(0);
			g.drawRect(3, 137, 35, 5);
			g.fillRect(3, 137, introStep * 35 / 5, 5);
			break;
		// Level bar over the splash left by state 15 or 17: loadStep * 35 / 10, so step 4 fills 14
		// pixels.
		case 9:
			g.fillRect(3, 137, loadStep * 35 / 10, 5);
			break;
		// Free tour result; after 50 s it returns to the level screen on its own.
		case 5:
			if (needRepaint) {
				drawBackdrop(g);
				drawText("run finished", 20, 55, false, g);
				drawText("try again", 28, 99, false, g);
				drawText("score hit", 34, 71, false, g);
				drawText("" + GameState.score + " pts", 40, 82, false, g);
				drawText("next", 92, 152, false, g);
				needRepaint = false;
			}
			if (System.currentTimeMillis() - resultStart > 50000L) {
				screenState = 7;
				needRepaint = true;
				gcAndSleep(60);
			}
			break;
		case 19:
			if (needRepaint) {
				drawBackdrop(g);
				drawText(">", 18, 20 + resetCursor + 32, false, g);
				if (allLevelsDone) {
					drawText("do you want to", 11, 54, false, g);
					drawText("reset data ?", 18, 64, false, g);
					drawText("no", 53, 76, false, g);
					drawText("yes", 49, 88, false, g);
				} else if (selection[2] == progress[1] && selection[3] == progress[0]) {
					drawText("level" + currentLevel, 38, 56, false, g);
					drawText("retry", 42, 76, false, g);
					drawText("menu", 46, 88, false, g);
				} else {
					drawText("level" + currentLevel, 38, 56, false, g);
					drawText("continue", 32, 76, false, g);
					drawText("menu", 46, 88, false, g);
				}
				needRepaint = false;
				gcAndSleep(60);
			}
			break;
		case 8:
			if (needRepaint) {
				drawBackdrop(g);
				drawText("do you want to", 8, 62, false, g);
				drawText("quit the game", 10, 77, false, g);
				drawText("yes", 0, 152, false, g);
				drawText("no", 106, 152, false, g);
				needRepaint = false;
			}
			break;
		// The cursor y is levelCursorY + 28 + 32, i.e. 83 or 95, the two mode rows; each row's
		// three boxes fill with that mode's medals.
		case 7:
			if (needRepaint) {
				drawBackdrop(g);
				drawText("free tour", 25, 57, false, g);
				drawText("level" + currentLevel, 35, 70, false, g);
				if (currentLevel > 1) {
					g.setClip(24, 70, 10, 9);
					g.drawImage(images[2], -43, -5, Graphics.LEFT | Graphics.TOP);
				}
				if (currentLevel < 6) {
					g.setClip(78, 70, 10, 9);
					g.drawImage(images[2], 2, -5, Graphics.LEFT | Graphics.TOP);
				}
				drawText("contest", 16, 83, false, g);
				drawText("sponsor", 16, 95, false, g);
				if (currentLevel <= progress[1] + 1) {
					drawText("select", 78, 152, false, g);
					drawText(">", 5, levelCursorY + 28 + 32, false, g);
				}
				g.setClip(0, 32, 120, 128);
				g.setColor(16777215);
				for (int i = 0; i < 3; i++) {
					g.drawRect(68 + i * 11, 83, 8, 8);
					g.drawRect(68 + i * 11, 95, 8, 8);
				}
				g.setColor(0);
				for (int i = 0; i < medalCounts[currentLevel - 1][0]; i++) {
					g.setClip(67 + i * 11, 83, 12, 11);
					g.drawImage(images[2], 67 + i * 11 - 29 - 57, 8, Graphics.LEFT | Graphics.TOP);
				}
				for (int i = 0; i < medalCounts[currentLevel - 1][1]; i++) {
					g.setClip(67 + i * 11, 95, 12, 11);
					g.drawImage(images[2], 67 + i * 11 - 29 - 57, 20, Graphics.LEFT | Graphics.TOP);
				}
				g.setClip(0, 32, 120, 128);
				drawText("back", 0, 152, false, g);
				needRepaint = false;
				gcAndSleep(60);
			}
		}

		// Repaints the black bars above and below the play area every frame, then sets paintDone
		// so run can go on.
		g.setClip(0, 16, 120, 160);
		g.setColor(0);
		g.fillRect(0, 16, 120, 16);
		g.fillRect(0, 160, 120, 16);
		drawSelectHint(g);
		paintDone = true;
	}

	/**
	 * On screens 2, 14 and 29 draws "select" and a blinking icon: iconFrame cycles through 17
	 * values and the icon shows for 8 of them.
	 */
	static void drawSelectHint(Graphics g) {
		switch (screenState) {
		case 2:
		case 14:
		case 29:
			drawText("select", 78, 162, false, g);
			g.setClip(110, 170, 7, 8);
			if (iconFrame++ >= 16)
				iconFrame = 0;
			if (iconFrame > 8)
				g.drawImage(images[2], 21, 148, Graphics.LEFT | Graphics.TOP);
		default:
			break;
		}
		g.setClip(0, 0, 120, 160);
	}

	/**
	 * Releases every held direction key other than keep, so only one direction stays held.
	 */
	static void releaseKeysExcept(byte keep) {
		for (int i = 0; i < 4; i++)
			if (keyStates[i] == 2 && i != keep)
				keyStates[i] = -1;
	}

	/**
	 * Twelve slots with one always kept empty, so the queue holds at most 11 commands.
	 */
	static void initCommandQueue() {
		commandQueue = new int[12];
		queueTail = 0;
		queueHead = 0;
	}

	/**
	 * Drops the command when full: head 0 with tail 11 gives (11 + 1) % 12 = 0, equal to head.
	 */
	static void enqueueCommand(int command) {
		if ((queueTail + 1) % 12 == queueHead)
			return;
		commandQueue[queueTail] = command;
		++queueTail;
		if (queueTail == 12)
			queueTail = 0;
	}

	/**
	 * Takes at most one command per call. Bits 0x70000000 mark a press, and the 0x8FFFFFFF mask
	 * removes them, so pressing 4 queues 0x70000800, which becomes 2048 and presses entry 2.
	 */
	static void processCommands() {
		pendingKey = -1;
		if (queueHead == queueTail)
			return;
		int command = commandQueue[queueHead];
		++queueHead;
		if (queueHead == 12)
			queueHead = 0;
		int pressed;
		if ((command & 0x70000000) == 0)
			pressed = 0;
		else
			pressed = 1;
		switch (command & 0x8FFFFFFF) {
		case 1:
		case 512:
			// A press sets 1, or 2 if already 1; a release sets -1, or 0 if already -1.
			if (pressed != 0) {
				releaseKeysExcept((byte) 0);
				if (keyStates[0] == 1)
					keyStates[0] = 2;
				else
					keyStates[0] = 1;
				break;
			}
			if (keyStates[0] == -1)
				keyStates[0] = 0;
			else
				keyStates[0] = -1;
			break;
		case 2:
		case 4096:
		case 32768:
			if (pressed != 0) {
				releaseKeysExcept((byte) 1);
				if (keyStates[1] == 1)
					keyStates[1] = 2;
				else
					keyStates[1] = 1;
				break;
			}
			if (keyStates[1] == -1)
				keyStates[1] = 0;
			else
				keyStates[1] = -1;
			break;
		case 8:
		case 8192:
			if (pressed != 0) {
				releaseKeysExcept((byte) 3);
				if (keyStates[3] == 1)
					keyStates[3] = 2;
				else
					keyStates[3] = 1;
				break;
			}
			if (keyStates[3] == -1)
				keyStates[3] = 0;
			else
				keyStates[3] = -1;
			break;
		case 4:
		case 2048:
			if (pressed != 0) {
				releaseKeysExcept((byte) 2);
				if (keyStates[2] == 1)
					keyStates[2] = 2;
				else
					keyStates[2] = 1;
				break;
			}
			if (keyStates[2] == -1)
				keyStates[2] = 0;
			else
				keyStates[2] = -1;
			break;
		// These keys react only to presses; their releases leave entries 11 and 13 as they are.
		case 16:
			if (pressed != 0)
				if (keyStates[11] == 1)
					keyStates[11] = 2;
				else
					keyStates[11] = 1;
			break;
		case 32:
			if (pressed != 0)
				if (keyStates[13] == 1)
					keyStates[13] = 2;
				else
					keyStates[13] = 1;
			break;
		case 64:
			if (pressed != 0)
				if (keyStates[13] == 1)
					keyStates[13] = 2;
				else
					keyStates[13] = 1;
			break;
		}
	}

	/**
	 * Maps key codes to the values processCommands matches; unmapped codes give 0.
	 */
	public int keyToBit(int keyCode) {
		switch (keyCode) {
		case -22:
			return 48;
		case -21:
			return 32;
		case -20:
			return 16;
		case KEY_NUM0:
			return 64;
		case KEY_NUM1:
			return 256;
		case KEY_NUM2:
			return 512;
		case KEY_NUM3:
			return 1024;
		case KEY_NUM4:
			return 2048;
		case KEY_NUM5:
			return 4096;
		case KEY_NUM6:
			return 8192;
		case KEY_NUM7:
			return 16384;
		case KEY_NUM8:
			return 32768;
		case KEY_NUM9:
			return 65536;
		case -13:
			return 4;
		case -12:
			return 8;
		case -11:
			return 2;
		case -10:
			return 1;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		pendingKey = keyCode;
		if (!levelActive) {
			// The flag processCommands tests to tell a press from a release.
			int pressFlag = 0x70000000;
			// During a ride presses are queued with the press flag; on screen 28 any key moves on
			// to screen 19.
			if (screenState == 1)
				enqueueCommand(pressFlag | keyToBit(keyCode));
			else if (screenState == 28) {
				screenState = 19;
				needRepaint = true;
			} else
				switch (keyCode) {
				case KEY_NUM0:
					if (keyStates[13] == 1)
						keyStates[13] = 2;
					else
						keyStates[13] = 1;
					break;
				case -20:
					if (keyStates[11] == 1)
						keyStates[11] = 2;
					else
						keyStates[11] = 1;
					break;
				case KEY_NUM1:
					if (keyStates[4] == 1)
						keyStates[4] = 2;
					else
						keyStates[4] = 1;
					break;
				case KEY_NUM3:
					if (keyStates[6] == 1)
						keyStates[6] = 2;
					else
						keyStates[6] = 1;
					break;
				case KEY_NUM7:
					if (keyStates[8] == 1)
						keyStates[8] = 2;
					else
						keyStates[8] = 1;
					break;
				case KEY_NUM9:
					if (keyStates[10] == 1)
						keyStates[10] = 2;
					else
						keyStates[10] = 1;
					break;
				case -21:
					if (keyStates[13] == 1)
						keyStates[13] = 2;
					else
						keyStates[13] = 1;
					break;
				case KEY_NUM5:
					if (screenState == 1) {
						releaseKeysExcept((byte) 1);
						if (keyStates[1] == 1)
							keyStates[1] = 2;
						else
							keyStates[1] = 1;
					} else if (keyStates[13] == 1)
						keyStates[13] = 2;
					else
						keyStates[13] = 1;
					break;
				case KEY_NUM4:
				case -13:
					releaseKeysExcept((byte) 2);
					if (keyStates[2] == 1)
						keyStates[2] = 2;
					else
						keyStates[2] = 1;
					break;
				case KEY_NUM6:
				case -12:
					releaseKeysExcept((byte) 3);
					if (keyStates[3] == 1)
						keyStates[3] = 2;
					else
						keyStates[3] = 1;
					break;
				case KEY_NUM2:
				case -10:
					releaseKeysExcept((byte) 0);
					if (keyStates[0] == 1)
						keyStates[0] = 2;
					else
						keyStates[0] = 1;
					break;
				case KEY_NUM8:
					releaseKeysExcept((byte) 1);
					if (keyStates[1] == 1)
						keyStates[1] = 2;
					else
						keyStates[1] = 1;
					break;
				case -11:
					if (keyStates[1] == 1)
						keyStates[1] = 2;
					else
						keyStates[1] = 1;
					break;
				case -15:
					screenState = 3;
					break;
				default:
					break;
				}
			// After the key is handled, phase 3 starts riding, and phase 8 moves to password
			// screen 28 with the next text pending.
			if (phase == 3) {
				phase = -2;
				clearKeys();
			} else if (phase == 8) {
				textPending = true;
				phase = 10;
				clearKeys();
				screenState = 28;
			} else if (screenState == 22) {
				midlet.destroyApp(false);
				((MIDlet) midlet).notifyDestroyed();
			}
		}
	}

	/**
	 * Not gated by levelActive; during a ride the release is queued without the press flag.
	 */
	protected void keyReleased(int keyCode) {
		pendingKey = -1;
		if (screenState == 1)
			enqueueCommand(0 | keyToBit(keyCode));
		else
			switch (keyCode) {
			case KEY_NUM4:
			case -13:
				if (keyStates[2] == -1)
					keyStates[2] = 0;
				else
					keyStates[2] = -1;
				break;
			case KEY_NUM6:
			case -12:
				if (keyStates[3] == -1)
					keyStates[3] = 0;
				else
					keyStates[3] = -1;
				break;
			case KEY_NUM2:
			case -10:
				if (keyStates[0] == -1)
					keyStates[0] = 0;
				else
					keyStates[0] = -1;
				break;
			case KEY_NUM5:
			case KEY_NUM8:
			case -11:
				if (keyStates[1] == -1)
					keyStates[1] = 0;
				else
					keyStates[1] = -1;
				break;
			}
	}

	// Reverses the order of the last three decimal digits
	short swapDigits(short value) {
		// 123 gives 321; only the last three digits count, so 1234 gives 432.
		short result = (short) (value % 10 * 100);
		short rest = (short) (value / 10);
		result = (short) (result + rest % 10 * 10);
		result = (short) (result + rest / 10 % 10);
		return result;
	}

	/**
	 * The slot ((level * 2) + mode + tier * 12) is multiplied by 18 and its digits reversed: level
	 * 2, mode 1, tier 0 give 5 * 18 = 90, shown as "090".
	 */
	short encodeCode(int level, int mode, int tier) {
		short code = swapDigits((short) (((level << 1) + mode + tier * 12) * 18));
		// 828 would not pass the range check in decodeCode
		if (code == 828)
			code = 846;
		return code;
	}

	/**
	 * The reversed code must be a multiple of 18 no larger than 648. 90 gives slot 5: tier 0,
	 * level 2, mode 1. Earlier levels get tier + 1 medals in both modes, later ones tier. 648 sets
	 * every medal to 3, except from main menu entry 0, where it counts as 0. Any other code clears
	 * progress and medals and returns false.
	 */
	boolean decodeCode(short code) {
		short value = swapDigits(code);
		if (value % 18 == 0 && value <= 648) {
			if (value == 648) {
				if (mainMenuIndex != 0) {
					progress[0] = 1;
					progress[1] = 5;
					for (byte level = 0; level < 6; level++) {
						medalCounts[level][0] = 3;
						medalCounts[level][1] = 3;
					}

					return true;
				}

				value = 0;
			}

			short slot = (short) (value / 18);
			int tier = slot / 12;
			short levelSlot = (short) (slot - tier * 12);
			progress[0] = (byte) (levelSlot % 2);
			progress[1] = (byte) (levelSlot >> 1);
			medalCounts[progress[1]][progress[0]] = (byte) tier;
			currentLevel = (byte) (progress[1] + 1);
			selection[2] = progress[1];
			selection[3] = progress[0];
			worldId = levelOrder[currentLevel - 1];

			for (byte level = 0; level < 6; level++)
				if (level < progress[1]) {
					medalCounts[level][0] = (byte) (tier + 1);
					medalCounts[level][1] = (byte) (tier + 1);
				} else if (level == progress[1]) {
					if (progress[0] == 1)
						medalCounts[level][0] = (byte) (tier + 1);
					medalCounts[level][1] = (byte) tier;
				} else {
					medalCounts[level][0] = (byte) tier;
					medalCounts[level][1] = (byte) tier;
				}

			return true;
		} else {
			for (byte level = 0; level < 6; level++) {
				medalCounts[level][0] = 0;
				medalCounts[level][1] = 0;
			}

			progress[0] = 0;
			progress[1] = 0;
			currentLevel = (byte) (progress[1] + 1);
			selection[2] = progress[1];
			selection[3] = progress[0];
			worldId = levelOrder[currentLevel - 1];
			return false;
		}
	}
}
