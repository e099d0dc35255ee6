/*
 * Holds several run-length-encoded palette images that share one list of frame sizes, and decodes
 * their frames into 16-bit ARGB 4444 pixels for DirectGraphics.drawPixels. setImage picks the
 * current image and palette and copies that image's tables into the working fields that unpack,
 * decodeFrame and drawFrame read. Decoded frames are cached in pixelCache with one slot per
 * palette and frame, so drawFrame decodes each combination at most once. cacheAll decodes
 * everything ahead of time and can then drop the compressed data, after which only cached frames
 * can be drawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ContractionMLG {
	/**
	 * unpack reuses this for frames under 4000 pixels, so decodeFrame has to copy out of it before
	 * the next decode.
	 */
	private static short[] sharedBuffer = new short[4000];
	private static short[] pixelBuffer;
	private short frameCount;
	private short[] frameSizes;
	private byte imageCount;
	private byte[] imagePaletteCounts;
	private short[] imagePaletteSizes;
	private byte[] imageIndexBits;
	private short[][] imagePalettes;
	private int[][] imageOffsets;
	private byte[][] imageData;
	/**
	 * For each image, frameCount times paletteCount decoded frames, indexed as palette *
	 * frameCount + frame.
	 */
	public short[][][] pixelCache;
	private int imageIndex;
	private byte paletteCount;
	private short paletteSize;
	private byte indexBits;
	private short[] palettes;
	private int[] offsets;
	private byte[] data;
	private int paletteIndex;
	private int paletteBase;
	private int cacheBase;
	public short[][] frames;
	private int runMask;
	private int indexMask;
	/**
	 * Set by cacheAll(true); the source tables are gone, so setImage stops loading palettes,
	 * offsets and data.
	 */
	private boolean compact;
	private int drawWidth;
	private int drawHeight;

	public final void setImage(int image, int palette) {
		if (image == this.imageIndex && palette == this.paletteIndex)
			return;
		if (image < 0 || image >= this.imageCount)
			throw new IllegalArgumentException(
					"ContractionMLG->setImage():Image index is illegal!");
		if (image != this.imageIndex) {
			this.imageIndex = image;
			this.paletteCount = this.imagePaletteCounts[this.imageIndex];
			this.paletteSize = this.imagePaletteSizes[this.imageIndex];
			this.indexBits = this.imageIndexBits[this.imageIndex];
			if (!this.compact) {
				this.palettes = this.imagePalettes[this.imageIndex];
				this.offsets = this.imageOffsets[this.imageIndex];
				this.data = this.imageData[this.imageIndex];
			}
			this.runMask = 255 >> this.indexBits;
			this.indexMask = ~(-1 << this.indexBits);
			this.frames = this.pixelCache[this.imageIndex];
			// -1 makes the palette block below take paletteBase from this image's paletteSize.
			this.paletteIndex = -1;
		}
		// Checked after any image change, so the bound is the palette count of the new image.
		if (palette < 0 || palette >= this.paletteCount)
			throw new IllegalArgumentException(
					"ContractionMLG->setImage():Pallette index is illegal!");
		if (palette != this.paletteIndex) {
			this.paletteIndex = palette;
			// Example: palette 2 with paletteSize 16 and 10 frames gives paletteBase 32 and
			// cacheBase 20.
			this.paletteBase = this.paletteIndex * this.paletteSize;
			this.cacheBase = this.paletteIndex * this.frameCount;
		}
	}

	// image index in the high byte, palette index in the low byte
	public final short getSelection() {
		return (short) (((this.imageIndex & 255) << 8) | (this.paletteIndex & 255));
	}

	public final void drawFrame(Graphics graphics, int frame, int x, int y, int anchor,
			int transform) {
		this.drawWidth = this.frameSizes[frame << 1];
		this.drawHeight = this.frameSizes[(frame << 1) + 1];
		// The first draw of a frame for this image and palette decodes and caches it, and later
		// draws reuse the cached pixels.
		if (this.frames[this.cacheBase + frame] == null) {
			this.frames[this.cacheBase + frame] = this
					.decodeFrame(frame, this.drawWidth * this.drawHeight);
		}
		if (this.frames[this.cacheBase + frame] == null)
			return;
		// Drawn with transparency on, with the transform index mapped through
		// GameScreen.rotationValues.
		DirectUtils.getDirectGraphics(graphics).drawPixels(this.frames[this.cacheBase + frame],
				true, 0, this.drawWidth, x, y, this.drawWidth, this.drawHeight,
				GameScreen.rotationValues[transform], DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public final short[][][] cacheAll(boolean dropSource) {
		for (int image = 0; image < this.imageCount; image++) {
			for (int palette = 0; palette < this.imagePaletteCounts[image]; palette++) {
				// Each setImage call here still loads the source tables, because compact is set
				// only after the loop.
				setImage(image, palette);
				for (int frame = 0; frame < this.frameCount; frame++) {
					if (this.frames[this.cacheBase + frame] == null) {
						int size = this.frameSizes[frame << 1] * this.frameSizes[(frame << 1) + 1];
						this.frames[this.cacheBase + frame] = this
								.decodeFrame(frame, size);
					}
				}
			}
		}
		this.compact = dropSource;
		if (this.compact) {
			this.imagePalettes = null;
			this.imageOffsets = null;
			this.imageData = null;
			this.palettes = null;
			this.offsets = null;
			this.data = null;
		}
		// Resets the selection to image 0, palette 0 before returning.
		setImage(0, 0);
		return this.pixelCache;
	}

	public final short[] decodeFrame(int frame, int size) {
		this.unpack(frame, size);
		short[] pixels = new short[size];
		// Copies only size entries, because pixelBuffer may be the larger shared buffer.
		System.arraycopy(pixelBuffer, 0, pixels, 0, pixels.length);
		return pixels;
	}

	public final int getWidth(int frame) {
		return this.frameSizes[frame << 1];
	}

	public final int getHeight(int frame) {
		return this.frameSizes[(frame << 1) + 1];
	}

	// each data byte holds a run length above indexBits and a palette index below
	private void unpack(int frame, int size) {
		if (size < 4000) {
			pixelBuffer = sharedBuffer;
		} else {
			pixelBuffer = new short[size];
		}
		int position = 0;
		// The bytes from offsets[frame] up to offsets[frame + 1] encode this frame.
		for (int i = this.offsets[frame]; i < this.offsets[frame + 1]; i++) {
			// Example with indexBits 5: indexMask is 31 and runMask is 7, so the byte -29 (0xE3)
			// gives palette entry 3 and a run of 8 pixels; runMask also clears the sign bits that
			// >> copies in.
			int run = (this.data[i] >> this.indexBits & this.runMask) + 1;
			short color = this.palettes[this.paletteBase + (this.data[i] & this.indexMask)];
			while (run-- > 0) {
				pixelBuffer[position++] = color;
			}
		}
	}

	public static final ContractionMLG read(DataInputStream stream)
			throws Exception {
		ContractionMLG image = new ContractionMLG();
		// The stream gives the frame count and each frame's width and height, then for each image
		// its palette count, palette size, index bits, palettes, frameCount + 1 offsets and data,
		// whose length is the last offset.
		image.frameCount = stream.readShort();
		image.frameSizes = new short[image.frameCount << 1];
		for (int i = 0; i < image.frameCount; i++) {
			image.frameSizes[i << 1] = stream.readShort();
			image.frameSizes[(i << 1) + 1] = stream.readShort();
		}
		image.imageCount = stream.readByte();
		image.pixelCache = new short[image.imageCount][][];
		image.imagePaletteCounts = new byte[image.imageCount];
		image.imagePaletteSizes = new short[image.imageCount];
		image.imageIndexBits = new byte[image.imageCount];
		image.imagePalettes = new short[image.imageCount][];
		image.imageOffsets = new int[image.imageCount][];
		image.imageData = new byte[image.imageCount][];
		for (int i = 0; i < image.imageCount; i++) {
			image.imagePaletteCounts[i] = stream.readByte();
			image.imagePaletteSizes[i] = stream.readShort();
			image.imageIndexBits[i] = stream.readByte();
			int colors = image.imagePaletteCounts[i] * image.imagePaletteSizes[i];
			image.imagePalettes[i] = new short[colors];
			for (int j = 0; j < colors; j++) {
				image.imagePalettes[i][j] = stream.readShort();
			}
			int offsetCount = image.frameCount + 1;
			image.imageOffsets[i] = new int[offsetCount];
			for (int j = 0; j < offsetCount; j++) {
				image.imageOffsets[i][j] = stream.readInt();
			}
			image.imageData[i] = new byte[image.imageOffsets[i][image.frameCount]];
			stream.readFully(image.imageData[i]);
			image.pixelCache[i] = new short[image.frameCount * image.imagePaletteCounts[i]][];
		}
		// Both indexes start at -1 because the fields default to 0, and setImage(0, 0) would
		// otherwise return at once without loading image 0's tables.
		image.paletteIndex = -1;
		image.imageIndex = -1;
		image.setImage(0, 0);
		return image;
	}

	public final void release() {
		// pixelBuffer is static and shared with other instances; unpack assigns it again before
		// writing.
		pixelBuffer = null;
		this.frameSizes = null;
		this.imagePaletteCounts = null;
		this.imagePaletteSizes = null;
		this.imageIndexBits = null;
		this.imagePalettes = null;
		this.imageOffsets = null;
		this.imageData = null;
		this.pixelCache = null;
		this.palettes = null;
		this.offsets = null;
		this.data = null;
		this.frames = null;
	}
}
