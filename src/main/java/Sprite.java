import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of a strip image. Frames are stacked vertically from the source point, one every
 * regionHeight pixels.
 */
public class Sprite {
	/**
	 * Any imageID other than 0 selects objectsImage. loadImage must have run for that ID first, or
	 * image is null.
	 */
	public Sprite(int sourceX, int sourceY, int clipWidth, int clipHeight,
			int columns, int imageID) {
		// sample image to be used by sprite
		if (imageID == 0)
			image = skaterImage;
		else
			image = objectsImage;

		// in order to compute frame offset when given frame number,
		// I need to cache some of the constructor values
		this.columns = columns;

		regionHeight = clipHeight;
		// regionWidth holds the clip width and is used as the frame width in paint.
		regionWidth = clipWidth;
		frame = 0;

		pointPosX = sourceX;
		pointPosY = sourceY;

		y = 0;
		x = 0;
		frameOffset = pointPosY;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setFrame(int i) {
		// update frame offset
		frame = i;
		// Source y 0, region height 32 and frame 3 give offset 96.
		frameOffset = (i * regionHeight) + pointPosY;
	}

	public void paint(Graphics g, int viewX, int viewY, int width, int height) {
		// skip if invisible
		if (!visible)
			return;

		// compute clipping relative to map scroll
		int xClip = x - viewX;
		int yClip = y - viewY;

		// check whether clipping occurs at given coordinates
		int front = 0;
		// Only the left edge is trimmed. xClip -5 starts the clip at 0 and makes it 5 pixels
		// narrower. The 32 pixel offset matches TileMap.
		if (xClip < 0)
			front = -xClip;

		// clip to the current frame
		g.setClip(xClip + front, yClip + 32, regionWidth - front, regionHeight);

		// perform drawing
		g.drawImage(image, // image
				xClip - pointPosX, // positionX to draw on image
				yClip - frameOffset + 32, // positionY to draw on image
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Each image loads once. A failure is printed and the field stays null.
	 */
	public static void loadImage(int imageID) {
		try {
			// sprites
			if (imageID == 0 && skaterImage == null)
				skaterImage = Image.createImage("/skater.png");
			else if (imageID == 1 && objectsImage == null)
				objectsImage = Image.createImage("/objects.png");
		}

		catch (Exception e) {
			System.out.println("create image " + imageID + " error " + e);
		}
	}

	public int regionHeight;
	public int columns;

	public int frame;

	public static Image skaterImage = null;
	public static Image objectsImage = null;
	protected Image image;

	// x/y position for drawing sprite region on original sprite
	private int pointPosX;
	private int pointPosY;

	// x/y drawing position to use on screen
	protected int x;
	protected int y;

	// vertical offset of the current frame on the source image
	private int frameOffset;
	// sprite properties
	public int regionWidth; // frame clip width
	private boolean visible = false;

}
