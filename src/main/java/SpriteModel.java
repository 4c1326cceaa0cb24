import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite-based gameobject. Use this object to display any 2d animated image on
 * the screen. You can set the frames arbitrarily and control their frequency.
 */
public class SpriteModel {
	/**
	 * Current frame id
	 */
	int currentFrame;
	
	/**
	 * Cell index in sprite sheet
	 */
	int cellIndex;
	
	/**
	 * Horizontal offset
	 */
	int offsetX;
	
	/**
	 * Vertical offset
	 */
	int offsetY;
	
	/**
	 * Frame widths, one entry per frame
	 */
	int[] widths;
	
	/**
	 * Frame heights, one entry per frame
	 */
	int[] heights;
	
	/**
	 * Frame columns
	 */
	int[] columns;
	
	/**
	 * Anchor
	 */
	int anchorX, anchorY;
	
	/**
	 * Flags
	 */
	int transform = 0;
	/**
	 * paint reads only transform, so changing flipX or flipY directly has no effect on drawing;
	 * setFlip keeps all three in step.
	 */
	boolean visible = true, flipX = false, flipY = false;
	
	/**
	 * The data of the frames.
	 */
	Image[] frames;
	
	/**
	 * Loop information for the sequences, indicating whether they loop
	 */
	public boolean[] loops = new boolean[0];
	
	/**
	 * Horizontal flip information
	 */
	protected boolean[][] frameFlipX;
	
	/**
	 * Vertical flip information
	 */
	protected boolean[][] frameFlipY;
	
	/**
	 * Frame ID information
	 */
	protected byte[][] frameIds;
	
	/**
	 * Cell index information
	 */
	protected short[][] cellIndices;
	
	/**
	 * Horizontal offset information
	 */
	protected short[][] offsetXs;
	
	/**
	 * Vertical offset information
	 */
	protected short[][] offsetYs;
	
	/**
	 * Frame duration information
	 */
	protected short[][] frameDurations;
	
	/**
	 * Current sequence index
	 */
	protected int sequence;
	
	/**
	 * Current frame index
	 */
	protected int frame;
	
	/**
	 * Time elapsed since last frame switch
	 */
	protected int elapsed;
	
	/**
	 * PNG chunk types.
	 */
	protected static final byte[][] pngChunkTypes = {
	{'I', 'H', 'D', 'R'},
	{'P', 'L', 'T', 'E'},
	{'I', 'D', 'A', 'T'},
	{'I', 'E', 'N', 'D'},
	{'t', 'R', 'N', 'S'}
	};
	
	/**
	 * PNG file signature.
	 */
	private static int[] pngSignature = {137, 80, 78, 71, 13, 10, 26, 10};
	
	/**
	 * Default Frame parameters
	 */
	public void init() {
		
	}
	
	/**
	 * Copies properties from another sprite
	 */
	public void copyFrom(SpriteModel sprite) {
		// Only array references are copied, so both sprites share the same arrays; setFrameImage
		// on either changes the frame the other one draws.
		frames = sprite.frames;
		widths = sprite.widths;
		heights = sprite.heights;
		columns = sprite.columns;
	}
	
	/**
	 * Reserves space for a number of frames.
	 */
	protected void allocateFrames(int number) {
		frames = new Image[number];
		widths = new int[number];
		heights = new int[number];
		columns = new int[number];
	}
	
	/**
	 * Sets frame data at some index.
	 */
	protected void setFrameData(int index, Image image, int framew, int cols, int frameh) {
		frames[index] = image;
		widths[index] = framew;
		heights[index] = frameh;
		columns[index] = cols;
	}
	public void setCellIndex(int index) {
		cellIndex = index;
	}
	public void setOffset(int offsetx, int offsety) {
		offsetX = offsetx;
		offsetY = offsety;
	}
	public int getWidth() {
		return widths[currentFrame];
	}
	public int getHeight() {
		return heights[currentFrame];
	}
	
	/**
	 * Paints the frame at a certain position with respect to translation of
	 * the graphics object.
	 */
	public synchronized void paint(Game game, Graphics g, int x, int y) {
		if (!visible) return;
		
		// The clip is saved because clipRect can only shrink it; without the restore at the end
		// every later draw on g would stay confined to this cell.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		x += offsetX + anchorX;
		y += offsetY + anchorY;
		Image frame = frames[currentFrame];
		int width = widths[currentFrame];
		int height = heights[currentFrame];
		// Cells are laid out row by row in the sheet. With 4 columns and 16x16 frames, cell 6 sits
		// at xx = 32, yy = 16. The column count must be at least 1.
		int xx = cellIndex % columns[currentFrame] * width;
		int yy = cellIndex / columns[currentFrame] * height;
		
		g.clipRect(x, y, width, height);
		g.drawRegion(frame, xx, yy, width, height, transform, x, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Palettized sprites are not supported; throws if the flag is set.
	 */
	void rejectPalettized(boolean flag) throws IOException {
		if (flag) throw new IOException("Palettized sprites not supported on MIDP 1.0");
	}
	
	/**
	 * The transparency flag is ignored.
	 */
	void setAlpha(boolean flag) {
	}
	
	/**
	 * Palette data is not read.
	 */
	void readPalette(DataInputStream dataInputStream) {
	}
	
	/**
	 * Sets a current frame.
	 */
	void setCurrentFrame(int frame) {
		this.currentFrame = frame;
	}
	
	/**
	 * Sets an anchor.
	 */
	void setAnchor(int x, int y) {
		this.anchorX = x;
		this.anchorY = y;
	}
	
	/**
	 * Sets the flip.
	 */
	void setFlip(boolean flipX, boolean flipY) {
		this.flipX = flipX;
		this.flipY = flipY;
		if (flipX && flipY) {
			// Mirroring both axes equals a half turn; a vertical flip alone is a mirror followed
			// by a half turn.
			transform = Sprite.TRANS_ROT180;
		} else if (flipX) {
			transform = Sprite.TRANS_MIRROR;
		} else if (flipY) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		} else {
			transform = Sprite.TRANS_NONE;
		}
	}
	
	/**
	 * Replaces the image of a frame.
	 */
	public void setFrameImage(Image image, int index) {
		this.frames[index] = image;
	}
	protected SpriteModel() {
		init();
	}
	
	/**
	 * Creates a new sprite using the same animation data as some former one.
	 */
	public SpriteModel(SpriteModel spriteModel) {
		copyFrom(spriteModel);
		
		loops = spriteModel.loops;
		frameIds = spriteModel.frameIds;
		cellIndices = spriteModel.cellIndices;
		offsetXs = spriteModel.offsetXs;
		offsetYs = spriteModel.offsetYs;
		frameDurations = spriteModel.frameDurations;
		frameFlipX = spriteModel.frameFlipX;
		frameFlipY = spriteModel.frameFlipY;
		
		// update indexes the current sequence, so it is skipped when there are no sequences.
		if (loops.length > 0) {
			update(0);
		}
	}
	
	/**
	 * Reads sprite data from the given resource and passes it to the given
	 * sprite. Returns frame array data.
	 */
	protected static int[] readSpriteData(Game levelView, int spriteId, SpriteModel sprite) throws IOException {
		InputStream is = Dice.openResource(spriteId);
		
		// If the id is not found here, a resource file is tried instead; id 26 maps to /_1A.sex.
		if (is == null) {
			// Fall back to a resource file named after the id
			is = "".getClass().getResourceAsStream("/_" + Integer.toHexString(spriteId).toUpperCase() + ".sex");
		}
		if (is == null) {
			throw new IOException("SpriteObject " + Integer.toHexString(spriteId) + " not found!");
		}
		
		DataInputStream dis = new DataInputStream(is);
		
		// The stream must start with this exact marker int; anything else is rejected, even before
		// the null check on sprite.
		if (dis.readInt() != 0x21524110) {
			throw new IOException("Old SOB format is not supported!");
		}
		
		if (sprite == null) throw new IOException("Tried to initSpriteObject with null");
		
		int[] xyw = null;
		
		// format version
		short version = dis.readShort();
		
		// Prepare all variables if possible.
		if (version == 0x1000) {
			// Only this format version is parsed; any other returns null, and load then leaves the
			// sprite with no frames and no sequences.
			int numFrames = 0;
			boolean palettized = dis.readBoolean();
			sprite.rejectPalettized(palettized);
			// transparency flag
			sprite.setAlpha(dis.readBoolean());
			if (!palettized) {
				// Counts are read unsigned, 0 to 255. Each frame takes three slots in xyw: image
				// id, frame width, frame height.
				numFrames = dis.readByte() & 0xFF;
				xyw = new int[3 * numFrames];
				sprite.allocateFrames(numFrames);
				for (int i = 0; i < numFrames; i++) {
					xyw[i * 3 + 0] = dis.readByte() & 0xFF;
					xyw[i * 3 + 1] = dis.readByte() & 0xFF;
					xyw[i * 3 + 2] = dis.readByte() & 0xFF;
				}
			} else {
				sprite.readPalette(dis);
			}
			int numSequences = dis.readByte() & 0xFF;
			// sequences in the spriteObject
			sprite.allocateSequences(numSequences);
			for (int s = 0; s < numSequences; s++) {
				sprite.loops[s] = dis.readBoolean();
				int seqlength = dis.readByte() & 0xFF;
				sprite.allocateSequenceFrames(s, seqlength);
				for (int i = 0; i < seqlength; i++) {
					// Frame ids are stored as signed bytes; update masks them back to 0..255.
					sprite.frameIds[s][i] = dis.readByte();
					sprite.cellIndices[s][i] = (short)(dis.readByte() & 0xFF);
					sprite.offsetXs[s][i] = dis.readShort();
					sprite.offsetYs[s][i] = dis.readShort();
					sprite.frameDurations[s][i] = dis.readShort();
					sprite.frameFlipX[s][i] = dis.readBoolean();
					sprite.frameFlipY[s][i] = dis.readBoolean();
				}
			}
			System.gc();
			if (palettized) {
				return null;
			}
			return xyw;
		}
		return null;
	}
	
	/**
	 * Loads a sprite from a resource with some id.
	 */
	public static SpriteModel load(Game levelView, int spriteId) throws IOException {
		SpriteModel sprite = new SpriteModel();
		int[] xyw = readSpriteData(levelView, spriteId, sprite);
		if (sprite != null && xyw != null) {
			for (int i = 0; i < sprite.frames.length; i++) {
				// load the bitmap
				Image image = levelView.loadImage(xyw[i * 3 + 0]);
				int frameWidth = xyw[i * 3 + 1];
				// The column count is the image width over the frame width, e.g. 64 / 16 = 4; a
				// partial column at the right is dropped.
				sprite.setFrameData(i, image, frameWidth, image.getWidth() / frameWidth, xyw[i * 3 + 2]);
			}
			// if update method needs to be called once, do it here
			if (sprite.loops.length > 0) sprite.update(0);
		}
		return sprite;
	}
	
	/**
	 * Reserves space for a number of sequences.
	 */
	protected void allocateSequences(int number) {
		loops = new boolean[number];
		frameIds = new byte[number][];
		cellIndices = new short[number][];
		offsetXs = new short[number][];
		offsetYs = new short[number][];
		frameDurations = new short[number][];
		frameFlipX = new boolean[number][];
		frameFlipY = new boolean[number][];
	}
	
	/**
	 * Reserves space for a number of frames within a sequence.
	 */
	protected void allocateSequenceFrames(int index, int number) {
		frameIds[index] = new byte[number];
		cellIndices[index] = new short[number];
		offsetXs[index] = new short[number];
		offsetYs[index] = new short[number];
		frameDurations[index] = new short[number];
		frameFlipX[index] = new boolean[number];
		frameFlipY[index] = new boolean[number];
	}
	
	/**
	 * Current number of sequences.
	 */
	public int getSequenceCount() {
		return loops.length;
	}
	
	/**
	 * Updates the state of the sequence.
	 */
	public synchronized void update(long msElapsed) {
		if (loops == null) return;
		
		elapsed += msElapsed;
		
		
		// Several frames can pass in one call: with 100 ms frames and 250 ms elapsed it advances
		// two frames and keeps 50. Durations must be positive for this loop to end.
		while (elapsed >= frameDurations[sequence][frame]) {
			elapsed -= frameDurations[sequence][frame];
			if (++frame == cellIndices[sequence].length) {
				if (loops[sequence]) {
					frame %= cellIndices[sequence].length;
				} else {
					// A non-looping sequence stays on its last frame; the loop then drains
					// leftover time until elapsed is below that frame's duration, and isEnded
					// reports true.
					frame--;
				}
			}
		}
		setCurrentFrame(frameIds[sequence][frame] & 0xFF);
		setCellIndex(cellIndices[sequence][frame]);
		// The per-frame offset becomes the anchor, which paint adds on top of offsetX and offsetY.
		setAnchor(offsetXs[sequence][frame]
		, offsetYs[sequence][frame]);
		
		setFlip(frameFlipX[sequence][frame], frameFlipY[sequence][frame]);
	}
	
	/**
	 * Paint a sprite model in an unmodified state at a specified position.
	 */
	public void paint(Graphics g, int x, int y) {
		paint(null, g, x, y);
	}
	
	/**
	 * Switches to a new sequence. If the sequence does not exist, an exception
	 * will be thrown in the update() method.
	 */
	public synchronized void setSequence(int seqid) {
		sequence = seqid;
		// Time and frame are reset so the new sequence starts at its first frame; update(0)
		// applies that frame's properties at once.
		elapsed = 0;
		frame = 0;
		update(0);
	}
	
	/**
	 * Returns the index of the current sequence.
	 */
	public int getSequence() {
		return sequence;
	}
	
	/**
	 * Returns the current frame in the sequence.
	 */
	public int getFrame() {
		return frame;
	}
	
	/**
	 * Sets the current frame within the sequence.
	 */
	public void setFrame(int frameid) {
		// An index outside the current sequence makes update throw.
		frame = frameid;
		elapsed = 0;
		update(0);
	}
	
	/**
	 * Returns the number of frames the current sequence has.
	 */
	public int getFrameCount() {
		return cellIndices[sequence].length;
	}
	
	/**
	 * Checks whether a non-looping sequence has ended.
	 */
	public boolean isEnded() {
		return !loops[sequence] && frame == cellIndices[sequence].length - 1;
	}
}
