import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map of 8x8 pixel tiles drawn through a wrap-around back buffer. Pixel coordinates become tile
 * cells with >> 3 and are aligned to tile edges with & ~7.
 */
public class TileMap {
	private boolean active;

	/**
	 * The arrays and images are kept by reference. tilesImage must be non-null, since its width
	 * sets tilesPerRow.
	 */
	public TileMap(Image tilesImage, Image vram, byte[] mapData, int offset,
			int mapWidth, int mapHeight) {

		// cache arguments
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.tileImage = tilesImage;
		this.tileData = mapData;
		this.dataOffset = offset;

		// compute tiles per row
		tilesPerRow = tilesImage.getWidth() >> 3;

		// disable buffering
		buffered = false;
		// Buffers start absent: setBuffered creates the back buffer and allocBuffer the spare one,
		// and both must exist before drawing.
		ready = false;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	//
	// methods
	//

	// get tile at given coordinates
	public int tileAt(int x, int y) throws Exception {
		// compute map row and column
		x -= originX;
		y -= originY;
		// A negative x or y gives a negative cell and an index outside tileData, which throws.
		int col = x >> 3;
		int row = y >> 3;
		int tile;

		// tile indices are packed as 10 bits each, 4 tiles per 5 bytes
		int offset = (row * mapWidth) + col;
		int i = (offset * 5) / 4;
		// The tile's bits start 2j bits into byte i, so they take 8 - 2j bits there and 2 + 2j
		// bits from the next byte. For cell 1 that is the low 6 bits of byte 1 and the top 4 of
		// byte 2. The masks after >> drop sign extension.
		int j = (offset * 5) % 4;
		i += dataOffset;

		switch (j) {
			case 0: {
				tile = ((tileData[i + 0] & 0xFF) << 2)
						| ((tileData[i + 1] >> 6) & 0x03);
				break;
			}
			case 1: {
				tile = ((tileData[i + 0] & 0xFF) << 4)
						| ((tileData[i + 1] >> 4) & 0x0F);
				break;
			}
			case 2: {
				tile = ((tileData[i + 0] & 0xFF) << 6)
						| ((tileData[i + 1] >> 2) & 0x3F);
				break;
			}
			case 3: {
				tile = ((tileData[i + 0] & 0xFF) << 8)
						| ((tileData[i + 1] >> 0) & 0xFF);
				break;
			}
			default: {
				tile = 0;
				break;
			}
		}

		// Byte i is taken whole, so its leading 2j bits belong to the previous cell. The 10-bit
		// mask drops them, giving 0 to 1023.
		return tile & 1023;
	}

	// set map offset
	public void setOffset(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	// paint map at current offset
	public void paint(Graphics g, int x, int y, int width, int height) {
		drawScrolled(g, scrollX, scrollY, width, height);
	}

	// reset map offset
	public void reset() {
		// reset scroller
		bufX = -1;
		bufY = -1;
		stepCount = 0;
	}

	// allocate the spare buffer
	public void allocBuffer(int width, int height) {
		try {
			if (spareBuffer == null) {
				// Rounds up to whole tiles plus one spare tile: 176 gives 184, and 170 gives 168 +
				// 16 = 184.
				int imageW = (width & 7) == 0 ? width + 8 : (width & ~7) + 8 * 2;
				int imageH = (height & 7) == 0 ? height + 8 : (height & ~7) + 8 * 2;
				spareBuffer = Image.createImage(imageW, imageH);
			}
		} catch (Exception e) {
		}

		// Set even when image creation failed and the exception was dropped, so spareBuffer can
		// still be null.
		ready = true;

		// restart stepped filling
		stepCount = 0;
		pendingX = width;
		pendingY = height;
	}

	// fill the spare buffer one tile column per call
	public void stepFill() {
		// get graphics object for spare buffer
		Graphics g = spareBuffer.getGraphics();

		// buffer width and height
		int width = backBuffer.getWidth();
		// Draws one 8 pixel column per call into the spare buffer, sized by the back buffer. Once
		// stepCount * 8 reaches the width, or scrolling is false, it returns without advancing.
		int height = backBuffer.getHeight();

		// draw the next column
		if (scrolling && stepCount * 8 < width)
			drawTiles(g, stepCount * 8, 8, stepCount * 8, height, width, height);
		else
			return;

		// advance to next column
		stepCount++;
	}

	/**
	 * The spare buffer becomes the back buffer. bufMaxX is the last whole tile column left of its
	 * right edge: width 184 gives 176.
	 */
	public void initScroll(int x, int y, int w, int h) {
		spareBuffer.getGraphics();

		int bufWidth = backBuffer.getWidth();
		int bufHeight = backBuffer.getHeight();

		// swap spare and back buffers
		swapBuffers();

		bufX = 0;
		bufY = 8;
		bufMaxX = (bufWidth - 8) & ~7;
		bufMaxY = bufHeight;

		stepCount = 0;
	}

	public void swapBuffers() {
		Image img = backBuffer;
		backBuffer = spareBuffer;
		spareBuffer = img;
	}

	/**
	 * Records x, y as the scroll position and the tile-aligned area the buffer holds, e.g. y 20
	 * with height 144 gives 16 to 152. stepX restarts so scrollStep begins at the first column.
	 */
	public void setScrollPosition(int oldX, int oldY, int x, int y, int w, int h) {
		// backbuffer dimensions
		int bufWidth = backBuffer.getWidth();
		int bufHeight = backBuffer.getHeight();

		// align coordinates to tile boundaries
		int alignedX = x & ~7;
		int alignedY = y & ~7;

		// down scale coordinates into mapArena range
		int minX = alignedX % bufWidth;
		int minY = alignedY % bufHeight;

		// down scale maximum bounds coordinates
		int maxX = (alignedX + w) % bufWidth;
		int maxY = (alignedY + h) % bufHeight;

		// set sub-tile scroll offset
		scrollX = x & 7;
		scrollY = y & 7;

		// down scale coordinates into mapArena range
		int tileMinX = x & ~7;
		int tileMinY = y & ~7;

		// down scale maximum bounds coordinates
		int tileMaxX = (alignedX + bufWidth - 8) & ~7;
		int tileMaxY = (alignedY + bufHeight - 8) & ~7;

		// update arena bounds
		bufX = tileMinX;
		bufY = tileMinY;
		bufMaxX = tileMaxX;
		bufMaxY = tileMaxY;

		// update scroll offset
		scrollX = x;
		scrollY = y;

		// scrolling animation control
		stepX = 0;
	}

	/**
	 * Draws one full-height column per call at scrollX + this.stepX. The argument is the last
	 * column offset to draw, so 16 takes three calls (0, 8, 16).
	 */
	public void scrollStep(int stepX, int stepY) {
		// access backbuffer graphics
		Graphics bufGraphics = backBuffer.getGraphics();

		// backbuffer dimensions
		int bufWidth = backBuffer.getWidth();
		int bufHeight = backBuffer.getHeight();

		// stop once the requested column has been reached
		if (this.stepX > stepX)
			return;

		int x = (scrollX + this.stepX) & ~7;
		drawTiles(bufGraphics, x, scrollY & ~7, x, (scrollY + bufHeight - 8) & ~7,
				bufWidth, bufHeight);

		// move to next column
		this.stepX += 8;
	}

	// enable or disable buffering
	public void setBuffered(boolean buffered, int width, int height) {
		// The back buffer is created once and kept. reset sets bufX to -1, so the next
		// drawScrolled repaints it fully.
		if (buffered) {
			// activate buffering
			this.buffered = true;

			// initialize back buffer
			if (backBuffer == null) {
				int bufWidth = (width & 7) == 0 ? width + 8 : (width & ~7) + 8 * 2;
				int bufHeight = (height & 7) == 0 ? height + 8 : (height & ~7) + 8 * 2;
				backBuffer = Image.createImage(bufWidth, bufHeight);
			}

			// reset back buffer
			reset();
		} else {
			// release back buffer
			this.buffered = false;
			// Painting needs setBuffered(true) again, since drawScrolled reads backBuffer.
			backBuffer = null;
		}
	}

	// draw tile
	protected void drawTile(Graphics g, int tile, int x, int y) {
		// set clipping region
		g.setClip(x, y, 8, 8);

		// decide whether to fill or draw tile
		if (tile == 0)
			g.fillRect(x, y, 8, 8);
		else
			g.drawImage(tileImage, x - ((tile % tilesPerRow) << 3), // image	x
					y - ((tile / tilesPerRow) << 3), // image	y
					Graphics.LEFT | Graphics.TOP);
	}

	// draw tiles in specified region
	protected void drawTiles(Graphics g, int minC, int minR, int maxC, int maxR,
			int w, int h) {
		// perform vertical iteration
		for (int r = minR, y = minR % h; r <= maxR; r += 8) {
			// perform horizontal iteration
			for (int c = minC, x = minC % w; c <= maxC; c += 8) {
				// get tile properties at current position
				int tile;
				// Cells whose lookup throws, such as those outside tileData, are not drawn. c and r
				// are already relative to the origin, which tileAt takes off once more.
				try {
					tile = tileAt(c + originX, r + originY);
				} catch (Exception e) {
					if ((x += 8) >= w)
						x = 0;
					continue;
				}

				// draw tile at current region
				g.setClip(x, y, 8, 8);
				// Picks the 8x8 cell of tileImage in row-major order, tilesPerRow per row. Index 0
				// is drawn as a tile here.
				g.drawImage(tileImage, x - ((tile % tilesPerRow) << 3), // image x
						y - ((tile / tilesPerRow) << 3), // image y
						Graphics.LEFT | Graphics.TOP);

				// move to next x
				x += 8;
				// Buffer positions wrap to 0 at the edge, so map column c lands at c % w and tiles
				// already drawn stay valid while scrolling.
				if (x >= w)
					x = 0;
			}

			// move to next y
			y += 8;
			if (y >= h)
				y = 0;
		}
	}

	// draw only parts of the backbuffer
	protected void drawImageRegion(Graphics g, int rx, int ry, int rw, int rh,
			int xDest, int yDest) {
		// The screen area starts 32 pixels down. The whole buffer is drawn so buffer point (rx,
		// ry) lands at (xDest, yDest + 32), limited by the clip.
		g.setClip(xDest, yDest + 32, rw, rh);
		g.drawImage(backBuffer, // image
				xDest - rx, // image		x
				yDest - ry + 32, // image		y
				Graphics.LEFT | Graphics.TOP);
	}

	// draw mapArena onto screen
	protected void drawScrolled(Graphics g, int x, int y, int w, int h) {
		// access backbuffer graphics
		int bufWidth = backBuffer.getWidth();
		// Coordinates should stay non-negative, since % of a negative value gives a negative
		// buffer position.
		int bufHeight = backBuffer.getHeight();
		Graphics bufGraphics = backBuffer.getGraphics();
		bufGraphics.setColor(0x00FFFFFF);

		// adjust x and y coordinates with respect to origin of mapArena
		x -= originX;
		y -= originY;

		// downscale coordinates into mapArena range
		// and set variables
		int CminX = x & ~7;
		int CminY = y & ~7;

		// Last tile the buffer holds, one tile short of its size: x 20 with width 184 covers
		// columns 16 to 192.
		int CmaxX = (x + bufWidth - 8) & ~7;
		int CmaxY = (y + bufHeight - 8) & ~7;

		// decide whether to start scrolling from scratch
		// this happens at map initialization
		if (bufX < 0) {
			// bufX below 0 is the mark left by reset. The whole buffer is drawn once.
			drawTiles(bufGraphics, CminX, CminY, CmaxX, CmaxY, bufWidth, bufHeight);
			bufX = CminX;
			bufY = CminY;
			bufMaxX = CmaxX;
			bufMaxY = CmaxY;
		}

		// disable stepped filling if both coordinates changed
		if (bufX != CminX && bufY != CminY)
			scrolling = false;
		else
			scrolling = true;

		// handle horizontal coordinates warp
		if (bufX != CminX) {
			int minC, maxC;
			// Only newly exposed columns are drawn. Moving from x 16 to 24 with old right edge 192
			// draws just column 200.
			if (bufX < CminX) {
				minC = bufMaxX + 8;
				maxC = CmaxX;
			} else {
				minC = CminX;
				maxC = bufX - 8;
			}

			// do horizontal offset changes
			drawTiles(bufGraphics, minC, CminY, maxC, CmaxY, bufWidth, bufHeight);
			// Horizontal bounds are updated before the vertical pass, which then covers the new
			// column range.
			bufX = CminX;
			bufMaxX = CmaxX;
		}

		// handle vertical coordinates warp
		if (bufY != CminY) {
			int minR, maxR;
			if (bufY < CminY) {
				minR = bufMaxY + 8;
				maxR = CmaxY;
			} else {
				minR = CminY;
				maxR = bufY - 8;
			}

			// do vertical offset change
			drawTiles(bufGraphics, CminX, minR, CmaxX, maxR, bufWidth, bufHeight);
			bufY = CminY;
			bufMaxY = CmaxY;
		}

		// draw buffer
		// if x did not wrap around screen
		int rx = x % bufWidth;
		// If the end position is not past the start, the view straddles the buffer edge and is
		// drawn in pieces.
		int ry = y % bufHeight;
		int rMaxX = (x + w) % bufWidth;
		int rMaxY = (y + h) % bufHeight;
		if (rMaxX > rx) {
			// and y did not wrap either
			if (rMaxY > ry)
				drawImageRegion(g, rx, ry, w, h, 0, 0);
			else {
				drawImageRegion(g, rx, ry, w, h - rMaxY, 0, 0);
				drawImageRegion(g, rx, 0, w, rMaxY, 0, h - rMaxY);
			}
		} else // x wrapped around
		{
			// and y did not wrap either
			if (rMaxY > ry) {
				// With buffer width 184, x 150 and w 176: rx is 150 and rMaxX is 142. 34 pixels
				// from the buffer's right end go first, then 142 pixels from buffer x 0 at screen
				// x 34.
				drawImageRegion(g, rx, ry, w - rMaxX, h, 0, 0);
				drawImageRegion(g, 0, ry, rMaxX, h, w - rMaxX, 0);
			} else // y wrapped, too
			{
				drawImageRegion(g, rx, ry, w - rMaxX, h - rMaxY, 0, 0);
				drawImageRegion(g, rx, 0, w - rMaxX, rMaxY, 0, h - rMaxY);
				drawImageRegion(g, 0, ry, rMaxX, h - rMaxY, w - rMaxX, 0);
				drawImageRegion(g, 0, 0, rMaxX, rMaxY, w - rMaxX, h - rMaxY);
			}
		}
	}

	public int tilesPerRow;
	public int originY;
	public int originX;
	public byte[] tileData;
	public int dataOffset;
	// back buffer enabled flag
	public boolean buffered;

	// image objects
	public Image tileImage;
	private Image backBuffer;
	private Image spareBuffer = null;

	public int mapWidth;

	public int mapHeight;
	// scrolling offset and limit
	private int bufX; // last drawn x coordinate
	private int bufY; // last drawn y coordinate
	private int bufMaxX; // last drawn right boundary
	private int bufMaxY; // last drawn bottom boundary

	private int stepX;

	public int scrollX; // horizontal map scroll offset
	public int scrollY; // vertical map scroll offset

	private boolean ready = false; // set once the spare buffer was requested

	private boolean scrolling = true;

	private int pendingX;
	private int pendingY;

	private int stepCount;
}
