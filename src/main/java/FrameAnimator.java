/*
 * Steps a sprite animation one tick at a time and draws its current frame. playFrames, or play and
 * loop by name, picks an animation id on the Sprite, reads its frame count and the first frame's
 * delay, and starts playback. advance must then run once per tick to count toward that delay, move
 * the frame and reread the delay. A negative repeat count loops forever, and finished forward
 * playback rests on the last frame.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameAnimator {
	Sprite source;
	private boolean playing;
	private short tickCounter;
	private short frameDelay;
	private short frameCount;
	private short frameIndex;
	private short currentId;
	private short repeatsLeft;
	private byte forward;
	
	FrameAnimator() {
	}
	
	public FrameAnimator(final Sprite sprite) {
		setSource(sprite);
	}
	
	public final void setSource(final Sprite sprite) {
		source = sprite;
		playing = false;
	}
	
	public final void advance() {
		if (playing) {
			++tickCounter;
			if (tickCounter >= frameDelay) {
				tickCounter = 0;

				if (forward > 0) {
					++frameIndex;
					if (frameIndex >= frameCount) {
						// The repeat count drops on each wrap, so times 2 wraps once (2 to 1,
						// restart) and stops on the next (1 to 0).
						if (repeatsLeft < 0 || --repeatsLeft > 0) {
							frameIndex = 0;
						} else {
							playing = false;
							frameIndex = (short)(frameCount - 1);
						}
					}
				} else {
					--frameIndex;
					if (frameIndex < 0) {
						if (repeatsLeft < 0 || --repeatsLeft > 0) {
							frameIndex = (short)(frameCount - 1);
						} else {
							playing = false;
							frameIndex = 0;
						}
					}
				}
				// Each frame has its own delay, so the delay is reread after every step.
				frameDelay = (short)source.getSubFrameDelay(currentId, frameIndex);
			}
		}
	}
	
	public final void draw(final Graphics g, final int x, final int y) {
		source.paintFrame(g, currentId, frameIndex, x, y);
	}

	public final void play(final String name) {
		playFrames(source.indexOfName(name), 1);
	}

	public final void loop(final String name) {
		playFrames(source.indexOfName(name), -1);
	}

	public final void playFrames(final int id, final int times) {
		// A repeating or looping animation that is already playing is not restarted, so calling
		// this every tick keeps its place; a one-shot (times 1) always restarts from frame 0.
		if (times != 1 && id == currentId && playing) {
			return;
		}
		forward = 1;
		playing = true;
		repeatsLeft = (short) times;
		tickCounter = 0;
		currentId = (short) id;
		frameCount = (short) source.getSubFrameCount(id);
		frameIndex = 0;
		frameDelay = (short) source.getSubFrameDelay(id, frameIndex);
	}

	/**@return whether the animation has stopped*/
	public final boolean isStopped() {
		if (!playing) {
			return true;
		}
		return false;
	}
}
