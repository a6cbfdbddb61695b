import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

	public cMIDlet() {
		canvas = new SkateCanvas(this);
		canvas.init();
	}

	/**
	 * Reads a little-endian unsigned 16-bit value: bytes 0x34, 0x12 give 0x1234. Bytes not read
	 * stay zero.
	 */
	static int readShort(DataInputStream is) {
	byte[] b = new byte[2];
		try
		{
			is.readFully(b);
		}
		catch (Exception e) { }

		
		// convert the 2 bytes to a short
		int hi = b[1];
		if (b[1] < 0)
			hi += 256;
		// Adding 256 undoes sign extension: a b[0] of -1 becomes 255.
		int j = (hi << 8) + b[0];
		if (b[0] < 0)
			j += 256;
		return j;
	}

	static TileMap loadLevel(int level, int dataPos) {
		// level info
		TileMap info = null;

		// level file ID
		String filename = "/level.bin";

		System.gc();

		DataInputStream dis = null;
		try {
			// open level file
			dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
			
			// load level info block from file beginning
			// to determine which level needs to be loaded
			int levelCount = readShort(dis);

			// Layout: level count, one short pointer per level, then level blocks starting with
			// width and height.
			int[] pointers = new int[levelCount]; // level pointers
			for (int i = 0; i < levelCount; i++)
				pointers[i] = readShort(dis);

			// move dis reading position to desired level
			int index = pointers[level - 1];
			// skip counts from the current position, so pointers are relative to the end of the
			// table. level is 1-based.
			dis.skipBytes(index);

			// finally load level and store it in info variable
			int mapW = readShort(dis);
			int mapH = readShort(dis);

			// second data slot starts at 6600
			int slotOffset = dataPos == 0 ? 0 : 6600;

			// Four 10-bit cells fit in five bytes, so a 40 x 40 map of 1600 cells needs 2000
			// bytes.
			int size = (mapW * mapH) / 4 * 5;
			// Two slots share tileBuffer: dataPos 0 at byte 0, any other at 6600, leaving 4008
			// bytes.
			dis.readFully(tileBuffer, slotOffset, size);

			info = new TileMap(tilesImage, null, tileBuffer,
					slotOffset, mapW, mapH);

			// close file
			dis.close();
			dis = null;

			
			// force frequent garbage collection
			System.gc();
		}

		catch (Exception e) {
			// Any read error, including a bad level number, yields null.
			info = null;
			try {
				dis.close();
			} catch (Exception e2) {
			}
		}

		return info;

	}

	static void loadTiles(String path) {
		// load tilesImage
		try {
			// garbage collect previous image
			tilesImage = null;
			// Drops the old image first so both need not fit in memory at once.
			System.gc();

			// now reload
			tilesImage = Image.createImage(path);
		} catch (Exception e) {
			tilesImage = null;
			System.out.println("load tiles kit error " + e);
		}
	}

	protected void startApp() {

		try {
			// The canvas runs on its own thread, started once: startApp runs again on resume.
			if (mythread == null) {
				mythread = new Thread(canvas);
				mythread.start();
			}
			Display.getDisplay(this).setCurrent(canvas);
		} catch (Exception e) {

		}
	}

	protected void pauseApp() {

	}

	protected void destroyApp(boolean unconditional) {

	}

	private long key = 21358954;

	private SkateCanvas canvas;

	private Thread mythread;

	static Image tilesImage;
	static byte[] tileBuffer = new byte[10608];
}
