import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Boot splash: each logo is shown for 60 calls of loadFrame, then an optional promotion title that
 * waits for OK.
 */
public final class SplashScreen extends Screen {
	private Image image;
	private int frame;
	private boolean okVisible;
	private int backColor = 0;

	SplashScreen() {
	}

	public final void paint(final Graphics g) {
		if (image != null) {
			g.setColor(backColor);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(image, 88, 110, 3);
		}

		if (okVisible) {
			Engine.font.drawText(g, "OK", 0, 220 - Engine.font.getHeight(), 0);
		}
	}

	public final void tick() {
	}

	public final void releaseImage() {
		image = null;
	}

	protected final void loadFrame() {
		if (frame == 0) {
			image = Engine.loadImage("cl.png");
			backColor = 0;
		} else if (frame == 60) {
			image = Engine.loadImage("tt.png");
			backColor = 0;
		} else if (frame == 120) {
			image = Engine.loadImage("dc.png");
			// This logo is drawn on a dark blue background instead of black.
			backColor = 0x3466;
		} else if (frame == 180) {
			image = Engine.loadImage("sx.png");
			backColor = 0;
		} else if (frame == 240) {
			backColor = 0;
			image = Engine.loadImage("cs.png");
			// A missing last logo skips straight to the promotion frame.
			if (image == null) {
				frame = 300;
			}
		}

		if (frame == 300) {
			image = null;
			backColor = 0;
			image = PromoManager.getTitleImage();
			if (image != null) {
				okVisible = true;
			}
		}

		// With no image, or after OK, the splash ends through state 0.
		if (image == null) {
			Engine.setState((byte) 0);
		}

		if (okVisible && Engine.isKeyPressed(2097153)) {
			Engine.setState((byte) 0);
		}

		++frame;
		return;
	}
}
