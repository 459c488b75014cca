/*
 * Plays a sequence of logo images, then an optional interstitial. Each prepare call runs
 * loadFrame, which counts calls and swaps in the next image every 60 calls, while paint draws the
 * current image centred on a 128 by 160 background. With no image left, or once the interstitial
 * is confirmed, it calls openStateByCode with 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
			g.fillRect(0, 0, 128, 160);
			g.drawImage(image, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
		}

		if (okVisible) {
			BaseCanvas.defaultFont.drawString(g, "OK", 0, 160 - BaseCanvas.defaultFont.getHeight(), 0);
		}
	}

	public final void tick() {
	}

	public final void releaseImage() {
		image = null;
	}

	protected final void loadFrame() {
		if (frame == 0) {
			image = BaseCanvas.loadImage("cl.png");
			backColor = 0;
		} else if (frame == 60) {
			image = BaseCanvas.loadImage("tt.png");
			backColor = 0;
		} else if (frame == 120) {
			image = BaseCanvas.loadImage("dc.png");
			backColor = 0x3466;
		} else if (frame == 180) {
			image = BaseCanvas.loadImage("sx.png");
			backColor = 0;
		} else if (frame == 240) {
			backColor = 0;
			image = BaseCanvas.loadImage("cs.png");
			// A missing last logo skips straight to the interstitial step at 300.
			if (image == null) {
				frame = 300;
			}
		}

		if (frame == 300) {
			image = null;
			backColor = 0;
			image = InterstitialScreen.takeImage();
			if (image != null) {
				okVisible = true;
			}
		}

		// A milestone image that fails to load, or an absent interstitial, leaves at once.
		if (image == null) {
			BaseCanvas.openStateByCode((byte) 0);
		}

		// While the OK label is shown, the screen waits for key code 2097153.
		if (okVisible && BaseCanvas.isKeyPressed(2097153)) {
			BaseCanvas.openStateByCode((byte) 0);
		}

		++frame;
		return;
	}
}
