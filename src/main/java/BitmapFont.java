import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the phone's Font in one colour. Anchor bits: 1 centres on x, 2 centres on y,
 * 4 right-aligns on x; 0 is left and top.
 */
public final class BitmapFont {
	private final Font font;
	private final int color;
	private int lineSpacing;

	private BitmapFont(Font font, int color) {
		this.font = font;
		this.color = color;
	}

	public static BitmapFont create(String name, int color) {
		return new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), color);
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public int stringWidth(StringBuffer text) {
		return font.stringWidth(text.toString());
	}

	public void drawString(Graphics g, StringBuffer text, int x, int y, int anchor) {
		drawString(g, text.toString(), x, y, anchor);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			x -= font.stringWidth(text) >> 1;
		} else if ((anchor & 4) != 0) {
			x -= font.stringWidth(text);
		}
		if ((anchor & 2) != 0) {
			y -= font.getHeight() >> 1;
		}
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}

	/**
	 * Wraps the text at spaces within width and draws it from y down, each line centred on x for
	 * anchor 1; anchor -1 also centres the block on y. A null g only counts. Returns the line count.
	 */
	public int drawWrapped(Graphics g, StringBuffer text, int x, int y, int width, int anchor) {
		String s = text.toString();
		int lineHeight = font.getHeight() + lineSpacing;
		if (anchor < 0 && g != null) {
			y -= drawWrapped(null, text, x, y, width, anchor) * lineHeight >> 1;
		}
		int lines = 0;
		int start = 0;
		while (start < s.length()) {
			int end = start;
			int next = start;
			while (next < s.length()) {
				int space = s.indexOf(' ', next);
				if (space < 0) {
					space = s.length();
				}
				if (end > start && font.substringWidth(s, start, space - start) > width) {
					break;
				}
				end = space;
				next = space + 1;
			}
			if (g != null) {
				drawString(g, s.substring(start, end), x, y + lines * lineHeight, anchor & 1);
			}
			++lines;
			start = next;
		}
		return lines;
	}

	/** Wraps the text over the screen width, centred; with anchor bit 8 the last line sits at y. */
	public void drawText(Graphics g, String text, int y, int anchor) {
		StringBuffer buffer = new StringBuffer(text);
		if ((anchor & 8) != 0) {
			y -= (drawWrapped(null, buffer, 64, y, 124, 1) - 1) * (font.getHeight() + lineSpacing);
		}
		drawWrapped(g, buffer, 64, y, 124, 1);
	}
}
