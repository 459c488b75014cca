/*
 * Loads a binary sprite resource into images, per-image part rectangles and a byte blob of frame
 * records, then reads those records directly to draw frames, measure them and find named frames
 * and elements. load parses the header, part tables, frame offsets and frame bytes, and for
 * version 2 and later it decodes embedded PNG images that follow them. getDataOffset resolves a
 * frame and sub-frame to an element list, and paintFrame, computeBounds, getFrameBox and
 * getSlotRect walk that list with the same header decoding. Several lookups return the shared
 * static scratchBox, so the next such call overwrites the result.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends BaseCanvas {
	// Bytes following an element's position, by element type; the second row is for 16-bit coordinates
	private static final byte[][] skipSizes = {
		{ 0, 4, 7, 7, 9, 9, 4, 4, 7, 11 },
		{ 0, 6, 11, 11, 13, 13, 8, 6, 11, 15 },
	};
	
	/**
	 * Per image, four shorts per part: source x, source y, width and height, in the order
	 * drawImagePart passes them to drawImageRegion.
	 */
	private short[][] frameParts;
	private Image[] images;
	/**
	 * Start of each frame record within frameData. Offsets are stored as shorts and masked with
	 * 0xffff when read, so values up to 65535 work.
	 */
	private short[] frameOffsets;
	/**
	 * Each frame record holds a sub-frame count byte, a name length and name bytes, then one
	 * 16-bit little-endian offset per sub-frame. Each offset leads to an element count, a delay
	 * byte and the elements.
	 */
	private byte[] frameData;
	/**
	 * Shared result buffer for lookups given no array, so callers must copy any values they keep.
	 */
	private static short[] scratchBox = { 0, 0, 0, 0 };
	
	private Sprite() {
	}
	
	public static Sprite load(String name) {
		Sprite sprite = new Sprite();
		try {
			StringBuffer stringBuffer = new StringBuffer();
			InputStream inputStream;
			if ((inputStream = BaseCanvas.openResource(name)) == null) {
				return null;
			}
			DataInputStream dataInputStream;
			// Header is a version byte, then an image count; a count read as 0 or negative leaves
			// images and frameParts null.
			int version = (dataInputStream = new DataInputStream(inputStream)).readByte();
			int imageCount;
			if ((imageCount = dataInputStream.readByte()) > 0) {
				sprite.frameParts = new short[imageCount][];
				sprite.images = new Image[imageCount];
				for (int i = 0; i < imageCount; i++) {
					if (version < 2) {
						// older files name each image resource
						stringBuffer.setLength(0);
						int nameLength = dataInputStream.readByte();
						while (nameLength-- > 0) {
							stringBuffer.append((char) dataInputStream.readByte());
						}
						sprite.images[i] = BaseCanvas.loadImage(stringBuffer.toString());
					}
					int partCount = dataInputStream.readByte();
					// Shifted left by two because each part takes four shorts.
					sprite.frameParts[i] = new short[partCount << 2];
					for (int part = 0; part < sprite.frameParts[i].length; part++) {
						sprite.frameParts[i][part] = dataInputStream.readShort();
					}
				}
			}
			int framecount;
			// Frame count is read unsigned; the blob length and each frame offset are
			// little-endian 16-bit values, low byte first.
			if ((framecount = dataInputStream.readByte() & 0xff) > 0) {
				int dataLength = (dataInputStream.readByte() & 0xff)
						| (dataInputStream.readByte() & 0xff) << 8;
				sprite.frameOffsets = new short[framecount];
				for (int frame = 0; frame < framecount; frame++) {
					sprite.frameOffsets[frame] = (short) ((dataInputStream
							.readByte() & 0xff) | (dataInputStream
							.readByte() & 0xff) << 8);
				}
				sprite.frameData = new byte[dataLength];
				for (int pos = 0; pos < sprite.frameData.length; pos++) {
					sprite.frameData[pos] = dataInputStream.readByte();
				}
			}
			if (version >= 2 && sprite.images != null) {
				// newer files embed the image data after the frames
				for (int i = 0; i < sprite.images.length; i++) {
					// One int per image is read and discarded before the image data.
					dataInputStream.readInt();
				}
				for (int i = 0; i < sprite.images.length; i++) {
					// For each image, the chunks are read, the image is built and the buffer is
					// released, always in this order.
					BaseCanvas.readPngChunks(dataInputStream, null);
					sprite.images[i] = BaseCanvas.createImageFromBuffer();
					BaseCanvas.releasePngBuffer();
				}
			}
			dataInputStream.close();
		} catch (Exception exception) {
			sprite = null;
		}
		return sprite;
	}
	
	/**
	 * Returns the first frame whose stored name equals name byte for byte, comparing only
	 * the low 8 bits of each char; -1 if none matches.
	 */
	public final int indexOfName(String name) {
		for (int i = 0; i < frameOffsets.length; i++) {
			int pos = frameOffsets[i] & 0xffff;
			// Skips the leading byte of the frame record, which getSubFrameCount reads as the
			// sub-frame count.
			pos++;
			int nameLength = frameData[pos++];
			if (nameLength == name.length()) {
				boolean matches = true;
				for (int c = 0; c < nameLength; c++) {
					if (frameData[pos++] != (byte) name.charAt(c)) {
						matches = false;
						break;
					}
				}
				if (matches) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public final short[] getSlotRect(String frameName, int index, String slotName,
			short[] shorts) {
		// Searches sub-frame 0 of the frame named frameName for a named element called slotName.
		// It returns that element's x, y, width and height in shorts, or in scratchBox when shorts
		// is null.
		int frame = indexOfName(frameName);
		if (shorts == null) {
			shorts = scratchBox;
		}
		int pos = getDataOffset(frame, 0);
		// Element count comes first, then the delay byte, which is skipped.
		int count = frameData[pos++];
		pos++;
		while (count-- > 0) {
			byte header = frameData[pos++];
			// Header byte: bit 7 selects 16-bit little-endian coordinates, bit 6 marks a
			// length-prefixed name, and the low six bits give the element type.
			boolean wide = (header & 0x80) != 0;
			boolean named = (header & 0x40) != 0;
			int type = header & 0x3f;
			if (named) {
				int nameLength = frameData[pos++];
				int nameStart = pos;
				boolean matches = false;
				if (slotName.length() == nameLength) {
					matches = true;
					for (int c = 0; c < nameLength; c++) {
						if (frameData[pos++] != (byte) slotName.charAt(c)) {
							matches = false;
							break;
						}
					}
				}
				if (matches) {
					// Position is signed in both encodings, but a narrow width or height is read
					// unsigned, so the byte 0xC8 gives 200 as a width but -56 as x.
					shorts[0] = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
							: frameData[pos++]);
					shorts[1] = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
							: frameData[pos++]);
					shorts[2] = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
							: frameData[pos++] & 0xff);
					shorts[3] = (short) (wide ? frameData[pos++] & 0xff | frameData[pos] << 8
							: frameData[pos] & 0xff);
					return shorts;
				}
				// Resets to just past the name whether or not the comparison stopped early, so the
				// skip starts at the position field.
				pos = nameStart + nameLength;
			}
			// skipSizes counts every byte after the header and name, position included. A narrow
			// type 1 element is 2 position bytes plus image and part, which is 4; wide, it is 4
			// plus 2, which is 6.
			pos += skipSizes[wide ? 1 : 0][type];
		}
		return null;
	}
	
	public final short[] getFrameBox(int index, int subIndex, int element,
			short[] shorts) {
		// Always fills scratchBox, so the returned array changes on the next call that uses it.
		short[] box = scratchBox;
		// Walks sub-frame 0 of frame index and returns the box of the element at position element,
		// or null when the list is shorter.
		int pos = getDataOffset(index, 0);
		byte count = frameData[pos++];
		pos++;
		for (int i = 0; i < count; i++) {
			byte header = frameData[pos++];
			boolean wide = (header & 0x80) != 0;
			boolean named = (header & 0x40) != 0;
			int type = header & 0x3f;
			if (named)
				pos += frameData[pos] + 1;
			if (i == element) {
				box[0] = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
						: frameData[pos++]);
				box[1] = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
						: frameData[pos++]);
				box[2] = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
						: frameData[pos++] & 0xff);
				box[3] = (short) (wide ? frameData[pos++] & 0xff | frameData[pos] << 8
						: frameData[pos] & 0xff);
				return box;
			}
			pos += skipSizes[wide ? 1 : 0][type];
		}
		return null;
	}
	
	public final void drawClipped(Graphics graphics, int index, int subIndex,
			int x, int y, short[] clip) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// clipRect intersects with the current clip, so the frame stays within both. The clip is
		// given in frame space and shifted by the canvas translation, like the drawn shapes.
		graphics.clipRect(clip[0] + BaseCanvas.translateX,
				clip[1] + BaseCanvas.translateY, clip[2], clip[3]);
		paintFrame(graphics, index, subIndex, x, y);
		// Restores the caller's clip saved above.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void paintFrame(Graphics graphics, int index, int subIndex,
			int x, int y) {
		// Each element is drawn at its offset from x, y. Shape, line and gradient cases add the
		// canvas translation themselves, while image parts and nested frames receive the
		// untranslated position.
		int pos = getDataOffset(index, subIndex);
		int count = frameData[pos++];
		pos++;
		while (count-- > 0) {
			byte header = frameData[pos++];
			boolean wide = (header & 0x80) != 0;
			boolean named = (header & 0x40) != 0;
			int type = header & 0x3f;
			if (named) {
				pos += frameData[pos] + 1;
			}
			int elementX = (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
					: frameData[pos++]) + x;
			int elementY = (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
					: frameData[pos++]) + y;
			int screenX;
			int screenY;

			switch (type) {
				case 1:
					drawImagePart(graphics, frameData[pos++] & 0xff, frameData[pos++] & 0xff, elementX, elementY);
					continue;
				case 2: // drawRect
				case 3:
				case 4:
				case 5: {
					screenX = elementX + BaseCanvas.translateX;
					screenY = elementY + BaseCanvas.translateY;
					short width = (short) (wide ? frameData[pos++] & 0xff | (frameData[pos++] & 0xff) << 8
							: frameData[pos++] & 0xff);
					short height = (short) (wide ? frameData[pos++] & 0xff | (frameData[pos++] & 0xff) << 8
							: frameData[pos++] & 0xff);
					graphics.setColor(frameData[pos++] & 0xff, frameData[pos++] & 0xff, frameData[pos++] & 0xff);
					if (type == 2) {
						// drawRect covers width + 1 pixels, so width - 1 keeps the outline within
						// width pixels.
						graphics.drawRect(screenX, screenY, width - 1, height - 1);
						continue;
					}
					if (type == 3) {
						graphics.fillRect(screenX, screenY, width, height);
						continue;
					}
					// Angles are stored as 0 to 255 of a full turn: 64 gives 64 * 360 / 255 = 90
					// degrees, and 255 gives 360.
					int startAngle = (frameData[pos++] & 0xff) * 360 / 255;
					int arcAngle = (frameData[pos++] & 0xff) * 360 / 255;
					if (type == 4) {
						graphics.drawArc(screenX, screenY, width, height, startAngle, arcAngle);
						continue;
					}
					graphics.fillArc(screenX, screenY, width, height, startAngle, arcAngle);
					continue;
				}
				case 6:
					// Type 6 draws nothing; only its width and height are stepped over.
					pos += wide ? 4 : 2;
					continue;
				case 7: {
					// Nested frame and sub-frame indices, drawn with this element's position as
					// their origin.
					int subFrame = frameData[pos++] & 0xff;
					int subFrameIndex = frameData[pos++] & 0xff;
					if (subFrame >= 0) {
						paintFrame(graphics, subFrame, subFrameIndex, elementX, elementY);
					}
					continue;
				}
				case 8: {
					screenX = elementX + BaseCanvas.translateX;
					screenY = elementY + BaseCanvas.translateY;
					short endX = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
							: frameData[pos++]);
					short endY = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
							: frameData[pos++]);
					// The end point is relative to the frame origin x, y, not to the start point.
					int screenEndX = endX + x + BaseCanvas.translateX;
					int screenEndY = endY + y + BaseCanvas.translateY;
					graphics.setColor(frameData[pos++] & 0xff,
							frameData[pos++] & 0xff, frameData[pos++] & 0xff);
					graphics.drawLine(screenX, screenY, screenEndX, screenEndY);
					continue;
				}
				case 9: {
					// gradient fill drawn as a series of overlapping rectangles
					int left = elementX + BaseCanvas.translateX;
					int top = elementY + BaseCanvas.translateY;
					short width = (short) (wide ? frameData[pos++] & 0xff | (frameData[pos++] & 0xff) << 8
							: frameData[pos++] & 0xff);
					short height = (short) (wide ? frameData[pos++] & 0xff | (frameData[pos++] & 0xff) << 8
							: frameData[pos++] & 0xff);
					byte mode = frameData[pos++];
					// Bit 7 set makes mode negative, so vertical becomes -1 and the bands advance
					// downward; otherwise they advance across. The low seven bits give shift.
					int vertical = mode >> 7;
					int shift = mode & 0x7f;
					int red1 = frameData[pos++] & 0xff;
					int green1 = frameData[pos++] & 0xff;
					int blue1 = frameData[pos++] & 0xff;
					int red2 = frameData[pos++] & 0xff;
					int green2 = frameData[pos++] & 0xff;
					int blue2 = frameData[pos++] & 0xff;
					int offset = 0;
					// Draws 2^shift + 1 bands, each starting step further in (16.16 fixed point)
					// and running to the far edge, so each band paints over the last. With width
					// 90 and shift 1, insets are 0, 30 and 60, and red going from 0 to 255 gives
					// 0, 127 and 255.
					int step = ((vertical == 0 ? width : height) << 16) / ((1 << shift) + 1);
					for (int k = 0; k <= 1 << shift; k++) {
						int remaining = (1 << shift) - k;
						graphics.setColor(red1 * remaining + red2 * k >> shift,
								green1 * remaining + green2 * k >> shift,
								blue1 * remaining + blue2 * k >> shift);
						int inset = offset >> 16;
						if (vertical == 0)
							graphics.fillRect(left + inset, top, width - inset, height);
						else
							graphics.fillRect(left, top + inset, width, height - inset);
						offset += step;
					}
					continue;
				}
				default:
					continue;
			}
		}
	}
	
	public final void drawPart(Graphics graphics, int index, int x, int y,
			int sourceYOffset, int width, int height) {
		short[] parts = frameParts[0];
		// Reads entries 260 and 261 of image 0's part table, the source x and y of part 65, and
		// shifts the source y by sourceYOffset.
		BaseCanvas.drawImageRegion(graphics, images[0], parts[260],
				parts[261] + sourceYOffset, width, height, x, y);
	}
	
	public final void drawImagePart(Graphics graphics, int image,
			int part, int x, int y) {
		short[] parts = frameParts[image];
		// Four shorts per part, so part 3 starts at entry 12. Parts with a zero or negative width
		// or height are not drawn.
		part <<= 2;
		if (parts[part + 2] > 0 && parts[part + 3] > 0)
			BaseCanvas.drawImageRegion(graphics, images[image], parts[part],
					parts[part + 1], parts[part + 2], parts[part + 3],
					x, y);
	}
	
	public final int getSubFrameCount(int i) {
		// First byte of the frame record, read unsigned.
		return frameData[frameOffsets[i] & 0xffff] & 0xff;
	}
	
	public final int getSubFrameDelay(int index, int subIndex) {
		// The byte after the sub-frame's element count.
		return frameData[getDataOffset(index, subIndex) + 1] & 0xff;
	}
	
	private int getDataOffset(int index, int subIndex) {
		// skip the leading byte and the name, then read the 16-bit offset for subIndex
		int nameStart = (frameOffsets[index] & 0xffff) + 1;
		// Example: a frame at offset 10 with a 3-byte name has nameStart 11, its table starts at
		// 11 + 4 = 15, and subIndex 2 reads bytes 19 and 20.
		int pos = nameStart + ((frameData[nameStart] & 0xff) + 1) + (subIndex << 1);
		return frameData[pos++] & 0xff | frameData[pos] << 8 & 0xff00;
	}
	
	public final short[] getBounds(String name) {
		// Bounds of sub-frame 0 of the named frame as x, y, width and height, held in the shared
		// scratchBox.
		return computeBounds(indexOfName(name), 0, null);
	}
	
	public final short[] computeBounds(int index, int subIndex, short[] shorts) {
		if (shorts == null)
			shorts = scratchBox;
		int pos = getDataOffset(index, subIndex);
		// Starts from an inverted box so the first element sets all four edges. The union is kept
		// as left, top, right and bottom, then turned into width and height at the end.
		shorts[0] = Short.MAX_VALUE;
		shorts[1] = Short.MAX_VALUE;
		shorts[2] = Short.MIN_VALUE;
		shorts[3] = Short.MIN_VALUE;
		int count = frameData[pos++];
		pos++;
		while (count-- > 0) {
			byte header = frameData[pos++];
			boolean wide = (header & 0x80) != 0;
			boolean named = (header & 0x40) != 0;
			int type = header & 0x3f;
			if (named)
				pos += frameData[pos] + 1;
			short left = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
					: frameData[pos++]);
			short top = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
					: frameData[pos++]);
			short width = 0;
			short height = 0;
			// Types 2 to 6 carry a width and height; types 2 to 5 add three colour bytes, and the
			// arcs add two angle bytes.
			if (type >= 2 && type <= 6) {
				width = (short) (wide ? frameData[pos++] & 0xff | (frameData[pos++] & 0xff) << 8
						: frameData[pos++] & 0xff);
				height = (short) (wide ? frameData[pos++] & 0xff | (frameData[pos++] & 0xff) << 8
						: frameData[pos++] & 0xff);
				if (type != 6) {
					pos += 3;
					if (type == 4 || type == 5)
						pos += 2;
				}
			} else if (type == 1) {
				int image = frameData[pos++] & 0xff;
				int part = frameData[pos++] & 0xff;
				// Image parts take their size from the part table.
				width = frameParts[image][(part << 2) + 2];
				height = frameParts[image][(part << 2) + 3];
			} else if (type == 7) {
				int subFrame = frameData[pos++] & 0xff;
				int subFrameIndex = frameData[pos++] & 0xff;
				if (subFrame >= 0) {
					short[] subBounds = { 0, 0, 0, 0 };
					// A nested frame contributes its measured width and height, placed at this
					// element's position. A fresh array keeps the outer box from being
					// overwritten.
					computeBounds(subFrame, subFrameIndex, subBounds);
					width = subBounds[2];
					height = subBounds[3];
				}
			} else if (type == 8) {
				short endX = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
						: frameData[pos++]);
				short endY = (short) (wide ? frameData[pos++] & 0xff | frameData[pos++] << 8
						: frameData[pos++]);
				// A line's box spans both ends in either direction: from (10, 5) to (4, 8) gives
				// left 4, width 6, top 5 and height 3.
				if (endX > left) {
					width = (short) (endX - left);
				} else {
					width = (short) (left - endX);
					left = endX;
				}
				if (endY > top) {
					height = (short) (endY - top);
				} else {
					height = (short) (top - endY);
					top = endY;
				}
				pos += 3;
			} else if (type == 9) {
				width = (short) (wide ? frameData[pos++] & 0xff | (frameData[pos++] & 0xff) << 8
						: frameData[pos++] & 0xff);
				height = (short) (wide ? frameData[pos++] & 0xff | (frameData[pos++] & 0xff) << 8
						: frameData[pos++] & 0xff);
				// Skips the mode byte and the two RGB colours.
				pos += 7;
			}
			if (left < shorts[0])
				shorts[0] = left;
			if (top < shorts[1])
				shorts[1] = top;
			short right = (short) (left + width);
			short bottom = (short) (top + height);
			if (right > shorts[2])
				shorts[2] = right;
			if (bottom > shorts[3])
				shorts[3] = bottom;
		}
		// Converts the right and bottom edges into width and height.
		shorts[2] -= shorts[0];
		shorts[3] -= shorts[1];
		return shorts;
	}
	
	public final int getPartWidth(int i) {
		// Part i of image 0.
		return frameParts[0][(i << 2) + 2];
	}
	
	public final int getPartHeight(int i) {
		return frameParts[0][(i << 2) + 3];
	}
}
