/*
 * Loads a sprite animation from a stream and draws its frames by composing parts, each placing a
 * module at an offset with a transform, where a module names one ContractionMLG image and a frame
 * inside it. An action is a run of steps, and each step is a pair of shorts: a frame number and a
 * packed info value that the getFrameInfo methods read. read fills every table in stream order and
 * captures the default selection. draw can apply a per-image selection, then drawFrame looks up
 * the step's frame and draws each of its parts, and getBox returns the body or attack box of that
 * frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {
	/**
	 * Both are scratch buffers shared by every instance: getBox copies into them and returns them,
	 * so a later call of the same type overwrites what an earlier caller still holds.
	 */
	private static short[] attackBox = new short[4];
	private static short[] bodyBox = new short[4];
	/**
	 * One short per image, with the image index in the high byte and the palette in the low byte,
	 * as built by getSelection.
	 */
	private short[] defaultSelection;
	public short imageCount;
	private ContractionMLG[] images;
	private short moduleCount;
	private short[] modules;
	private short frameCount;
	private byte[] frameBoxes;
	private byte[] framePartCounts;
	private short[] framePartStarts;
	private short partCount;
	/**
	 * Each part packs the transform in bits 28-30, the module in bits 18-27, dx in bits 9-17 and
	 * dy in bits 0-8, with both offsets 9-bit signed.
	 */
	private int[] parts;
	public short actionCount;
	public byte[] actionFlags;
	public byte[] actionModes;
	public short[] actionStarts;
	private short stepCount;
	/**
	 * Two shorts per step, the frame number in the low 10 bits and then the info value;
	 * actionStarts holds indexes into this array, so a step index is doubled.
	 */
	public short[] steps;
	private short bodyBoxCount;
	private short attackBoxCount;
	private short[] bodyBoxes;
	private short[] attackBoxes;
	private short eventCount;
	public byte[] events;

	public final void draw(Graphics graphics, int action, int step, int x, int y, boolean flipped, short[] selection) {
		short[] chosen = selection == null ? this.defaultSelection : selection;
		for (int i = 0; i < this.imageCount; i++) {
			// The selection changes each image's current image and palette, and the change lasts
			// until the next draw; the six-argument draw passes the default, so it restores it
			// each time.
			this.images[i].setImage(chosen[i] >> 8 & 255, chosen[i] & 255);
		}
		drawFrame(graphics, action, step, x, y, flipped);
	}

	public final void draw(Graphics graphics, int action, int step, int x, int y, boolean flipped) {
		draw(graphics, action, step, x, y, flipped, this.defaultSelection);
	}

	public final void drawFrame(Graphics graphics, int action, int step, int x, int y, boolean flipped) {
		// (step << 1) picks the first short of the step pair, and & 1023 keeps the frame number.
		int frame = this.steps[this.actionStarts[action] + (step << 1)] & 1023;
		for (int i = 0; i < this.framePartCounts[frame]; i++) {
			int part = this.framePartStarts[frame] + i;
			int module = this.parts[part] >> 18 & 1023;
			int dx = this.parts[part] >> 9 & 511;
			int dy = this.parts[part] & 511;
			int transform = this.parts[part] >> 28 & 7;
			// Sign extension of the 9-bit offsets: a raw 510 has bit 8 set, and 510 | -512 gives
			// -2.
			if ((dx & 256) != 0)
				dx |= -512;
			if ((dy & 256) != 0)
				dy |= -512;
			Animation owner;
			// module numbers from 700 on belong to the shared first animation
			if (module < 700) {
				owner = this;
			} else {
				owner = GameScreen.animations[0];
				module -= 700;
			}
			// A module keeps the image index in bits 13-15 and the frame within that image in the
			// low 13 bits.
			int image = owner.modules[module] >> 13 & 7;
			int imageFrame = owner.modules[module] & 8191;
			// Mirroring swaps transforms 0 and 4 and transforms 2 and 5, maps 1 to 6 and 3 to 7,
			// and leaves 6 and 7 unchanged; the offset is then reflected around x, using the frame
			// height instead of its width when the result is 6 or 7.
			if (flipped) {
				if ((transform = transform == 0 ? 4 : transform == 4 ? 0 : transform == 2 ? 5 : transform == 5 ? 2
						: transform == 1 ? 6 : transform == 3 ? 7 : transform) != 6 && transform != 7)
					dx = -dx - owner.images[image].getWidth(imageFrame);
				else
					dx = -dx - owner.images[image].getHeight(imageFrame);
			}
			// A part is skipped only when it lies wholly outside a 128 by 160 area, with the
			// frame's width and height used as a margin on both sides.
			if (x + dx + owner.images[image].getWidth(imageFrame) >= 0
					&& x + dx - owner.images[image].getWidth(imageFrame) <= 128
					&& y + dy + owner.images[image].getHeight(imageFrame) >= 0
					&& y + dy - owner.images[image].getHeight(imageFrame) <= 160) {
				owner.images[image].drawFrame(graphics, imageFrame, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, transform);
			}
		}
	}

	public final short[] getDefaultSelection() {
		// Computed once, from the selections the images hold when it is first asked for; read
		// calls this, so the default is fixed at load time.
		if (this.defaultSelection == null) {
			this.defaultSelection = new short[this.imageCount];
			for (int i = 0; i < this.imageCount; i++)
				this.defaultSelection[i] = this.images[i].getSelection();
		}
		// A copy is returned, so callers can edit their selection without changing the default.
		short[] copy = new short[this.defaultSelection.length];
		System.arraycopy(this.defaultSelection, 0, copy, 0, this.defaultSelection.length);
		return copy;
	}

	public final short[] getBox(byte type, int action, int step) {
		int frame = this.steps[this.actionStarts[action] + (step << 1)] & 1023;
		switch (type) {
		case 1: {
			// frameBoxes keeps two unsigned bytes per frame, the body box index and then the
			// attack box index; each box is four shorts, so index 3 starts at offset 12.
			int offset = (this.frameBoxes[frame << 1] & 255) << 2;
			System.arraycopy(this.bodyBoxes, offset, bodyBox, 0, 4);
			return bodyBox;
		}
		case 2: {
			int offset = (this.frameBoxes[(frame << 1) + 1] & 255) << 2;
			System.arraycopy(this.attackBoxes, offset, attackBox, 0, 4);
			return attackBox;
		}
		default:
			return null;
		}
	}

	public final boolean hasFrameInfo(int action, int step) {
		short info = this.steps[this.actionStarts[action]
				+ ((step << 1) + 1)];
		return info != 0;
	}

	public final int getFrameInfoLow(int action, int step) {
		short info = this.steps[this.actionStarts[action]
				+ ((step << 1) + 1)];
		return info & 15;
	}

	public final int getFrameInfoMid(int action, int step) {
		short info = this.steps[this.actionStarts[action]
				+ ((step << 1) + 1)];
		return (info & 240) >> 4;
	}

	public final int getFrameInfoHigh(int action, int step) {
		short info = this.steps[this.actionStarts[action]
				+ ((step << 1) + 1)];
		// Example: an info value of 0x0321 gives low 1, mid 2 and high 3.
		return (info & 3840) >> 8;
	}

	public static final Animation read(DataInputStream stream)
			throws Exception {
		Animation animation = new Animation();
		// The reads below follow the file layout: images, modules, frame tables, parts, action
		// tables, steps, boxes and events, each preceded by its count; the image count is a signed
		// byte.
		animation.imageCount = (short) stream.readByte();
		animation.images = new ContractionMLG[animation.imageCount];
		for (int i = 0; i < animation.imageCount; i++) {
			animation.images[i] = ContractionMLG.read(stream);
			// With tileDebug set, each image decodes every frame up front and drops its compressed
			// source.
			if (GameScreen.tileDebug) {
				animation.images[i].cacheAll(true);
			}
		}
		animation.moduleCount = stream.readShort();
		animation.modules = new short[animation.moduleCount];
		for (int i = 0; i < animation.moduleCount; i++)
			animation.modules[i] = stream.readShort();
		animation.frameCount = stream.readShort();
		animation.frameBoxes = new byte[animation.frameCount << 1];
		stream.readFully(animation.frameBoxes);
		animation.framePartCounts = new byte[animation.frameCount];
		stream.readFully(animation.framePartCounts);
		// The start tables hold one entry more than their count, so the next start marks where a
		// frame's parts end.
		animation.framePartStarts = new short[animation.frameCount + 1];
		for (int i = 0; i < animation.framePartStarts.length; i++)
			animation.framePartStarts[i] = stream.readShort();
		animation.partCount = stream.readShort();
		animation.parts = new int[animation.partCount];
		for (int i = 0; i < animation.partCount; i++)
			animation.parts[i] = stream.readInt();
		animation.actionCount = stream.readShort();
		animation.actionFlags = new byte[animation.actionCount];
		stream.readFully(animation.actionFlags);
		animation.actionModes = new byte[animation.actionCount];
		stream.readFully(animation.actionModes);
		animation.actionStarts = new short[animation.actionCount + 1];
		for (int i = 0; i < animation.actionStarts.length; i++)
			animation.actionStarts[i] = stream.readShort();
		animation.stepCount = stream.readShort();
		animation.steps = new short[animation.stepCount << 1];
		for (int i = 0; i < animation.steps.length; i++)
			animation.steps[i] = stream.readShort();
		animation.bodyBoxCount = stream.readShort();
		animation.attackBoxCount = stream.readShort();
		animation.bodyBoxes = new short[animation.bodyBoxCount << 2];
		animation.attackBoxes = new short[animation.attackBoxCount << 2];
		for (int i = 0; i < animation.bodyBoxes.length; i++)
			animation.bodyBoxes[i] = stream.readShort();
		for (int i = 0; i < animation.attackBoxes.length; i++)
			animation.attackBoxes[i] = stream.readShort();
		animation.eventCount = stream.readShort();
		// Each event takes five bytes.
		animation.events = new byte[animation.eventCount * 5];
		stream.readFully(animation.events);
		// Captures the default selection after every image is loaded.
		animation.getDefaultSelection();
		return animation;
	}

	public final void release() {
		// Images are released before the references are dropped; the start tables and the default
		// selection are kept.
		if (this.images != null) {
			for (int i = 0; i < this.images.length; i++)
				this.images[i].release();
			this.images = null;
		}
		this.modules = null;
		this.frameBoxes = null;
		this.framePartCounts = null;
		this.parts = null;
		this.actionFlags = null;
		this.actionModes = null;
		this.steps = null;
		this.bodyBoxes = null;
		this.attackBoxes = null;
		this.events = null;
	}
}
