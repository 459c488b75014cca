import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level: the player walks the map, the camera follows, live items are collected, and the
 * exit tile records the level and hands the game to the score entry (state 11). GameBase holds
 * the map, the ring buffer, the sparks, the popup, the HUD and the pause menu.
 */
public final class GameLevel extends GameBase {
	/** The level that spawnEntity feeds. */
	private static GameLevel current;
	private final int level;
	/** Live item cells, each an int[] { x, y }. */
	private final Vector liveItems = new Vector();
	private int itemTotal;
	private boolean menuOpen;

	GameLevel(int level) {
		this.level = level;
	}

	/** Called by GameBase for each item cell near the view: the item there becomes live once. */
	static void spawnEntity(int tile, int x, int y) {
		for (int i = 0; i < current.liveItems.size(); ++i) {
			int[] cell = (int[]) current.liveItems.elementAt(i);
			if (cell[0] == x && cell[1] == y) {
				return;
			}
		}
		current.liveItems.addElement(new int[] { x, y });
	}

	public final void start() {
		current = this;
		menuLabels = BaseCanvas.splitTextEntry("m.cxt", 2);
		popLabels = BaseCanvas.splitTextEntry("m.cxt", 4);
		loadMap(levelNames[level] + ".map", false);
		loadHud();
		spriteList = new int[32][16];
		resetFreeList();
		cursorX = (short) ((startPosition[0] << 4) + 8);
		cursorY = (short) ((startPosition[1] << 4) + 8);
		for (int y = 0; y < mapHeight; ++y) {
			for (int x = 0; x < mapWidth; ++x) {
				if (getTile((byte) 1, x, y) > 0) {
					++itemTotal;
				}
			}
		}
		resetPopup();
		initViewport();
		levelValue = (short) (level + 1);
		pendingDraw = 1;
	}

	public final void stop() {
	}

	public final void prepare() {
		if (menuOpen) {
			updatePauseMenu();
			return;
		}
		if (BaseCanvas.isKeyPressed(4194304)) {
			menuOpen = true;
			return;
		}
		int dx = (BaseCanvas.isKeyDown(16) ? 8 : 0) - (BaseCanvas.isKeyDown(8) ? 8 : 0);
		int dy = (BaseCanvas.isKeyDown(4) ? 8 : 0) - (BaseCanvas.isKeyDown(2) ? 8 : 0);
		if (getMapValue(cursorX + dx >> 4, cursorY >> 4) == 0) {
			cursorX += dx;
		}
		if (getMapValue(cursorX >> 4, cursorY + dy >> 4) == 0) {
			cursorY += dy;
		}
		scrollHorizontal(cursorX - centerX - cameraX);
		scrollVertical(cursorY - centerY - cameraY);
		for (int i = liveItems.size() - 1; i >= 0; --i) {
			int[] cell = (int[]) liveItems.elementAt(i);
			if (cell[0] == cursorX >> 4 && cell[1] == cursorY >> 4) {
				liveItems.removeElementAt(i);
				setTile((byte) 1, cell[0], cell[1], (byte) 0);
				score += 100;
				++itemsCollected;
				spawnSprites(cursorX, cursorY, 11, 0, 0);
				openPopup((byte) 1);
				pendingDraw |= 0x24;
			}
		}
		if (cursorX >> 4 == startPosition[2] && cursorY >> 4 == startPosition[3]) {
			int flags = levelFlags[level];
			levelFlags[level] = Math.min(255, (flags >>> 24) + 1) << 24 | Math.max(flags >> 16 & 255, itemsCollected) << 16 | 0x8000 | itemTotal;
			BaseCanvas.saveGame();
			gameOver = true;
			BaseCanvas.openStateByCode((byte) 11);
			return;
		}
		updateSprites();
		updatePopup();
	}

	public final void paint(Graphics g) {
		g.setClip(0, viewTop, viewWidth, viewHeight);
		BaseCanvas.setTranslation(0, viewTop);
		paintViewport(g);
		BaseCanvas.setTranslation(0, 0);
		int terap = BaseCanvas.spriteArchive.indexOfName("terap");
		for (int i = 0; i < liveItems.size(); ++i) {
			int[] cell = (int[]) liveItems.elementAt(i);
			BaseCanvas.spriteArchive.paintFrame(g, terap, 0, (cell[0] << 4) - cameraX >> 1, viewTop + ((cell[1] + 1 << 4) - cameraY >> 1));
		}
		g.setColor(0xFFFF00);
		g.fillArc((cursorX - cameraX >> 1) - 3, viewTop + (cursorY - cameraY >> 1) - 3, 7, 7, 0, 360);
		drawSprites(g, 1);
		g.setClip(0, 0, 128, 160);
		paintHud(g);
		if (menuOpen) {
			paintPauseMenu(g);
		}
	}

	protected final void leaveMenu() {
		menuOpen = false;
		pendingDraw = 1;
	}
}
