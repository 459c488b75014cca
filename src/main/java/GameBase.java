/*
 * Runs the shared machinery of a scrolling tile game: the level unlock table, a fixed pool of
 * particles, rope-like point chains, tile maps, a wrap-around tile buffer, a sliding hint popup,
 * the HUD bars and the pause menu. loadMap fills tileData and the tileset images. loadHud
 * sets the bar heights, and initViewport then sizes the tile buffer and paints the first screen.
 * scrollHorizontal and scrollVertical move the camera one tile at a time, repaint only the strip
 * that comes into view, and pass object cells near the view to GameLevel.spawnEntity. Each frame,
 * paintViewport copies the buffer to the screen in up to four pieces, and paintHud draws the
 * popup and whichever HUD parts are flagged in pendingDraw.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all per-game state as plain fields shared by subclasses. World positions are in half-pixel
 * units, so one 8-pixel tile spans 16 units and screen coordinates are world minus camera, shifted
 * right by one. Particle and curve positions carry 16 fractional bits on top of that.
 */
abstract class GameBase extends Engine
{

    /**
     * Parallel to levelIds and levelFlags by index: entry i names the level whose id is
     * levelIds[i].
     */
    protected static String[] levelNames =
    {
        "rb0", "pb1", "pb2", "rb3", "rb2", "cb1", "cb2", "cb3", "cb_boss2", "jb1", "jb2", "jb3", "jb_boss2", "jb_boss3", "jb_boss5"
    };
    /**
     * The ids equal their indices (0..14), so indexOfLevel(n) returns n for every id in this
     * table.
     */
    public static byte[] levelIds;
    /**
     * One word of flags per level, filled with zeros by the static block below; getUnlockedIndex
     * reads bit 0x8000 of each.
     */
    public static int[] levelFlags;

    static
    {
        // Sizing levelFlags from the levelIds literal keeps the two arrays the same length, so any
        // id added to the literal gets its own flag word.
        GameBase.levelFlags = new int[(GameBase.levelIds = new byte[]
        {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14
        }).length];
    }

    /**
     * Returns the number of levels in the unbroken run of levels with bit 0x8000 set, counted
     * from index 0, which is the index of the first level not yet done. Example: if levels 0, 1
     * and 2 have the bit and level 3 does not, the loop returns 3. With no bits set the result is
     * 0. With every bit set, the loop ends and returns the last index, 14. MenuScreen.useFullList
     * skips the scan and returns the last index.
     */
    public static int getUnlockedIndex()
    {
        int index = 0;
        if (MenuScreen.useFullList)
        {
            return GameBase.levelFlags.length - 1;
        }
        for (int i = 0; i < GameBase.levelIds.length; ++i)
        {
            if ((GameBase.levelFlags[i] & 0x8000) == 0x0)
            {
                return i;
            }
            index = i;
        }
        return index;
    }

    /**
     * Linear search of levelIds that returns the position of the id, or -1 when the id is not in
     * the table.
     */
    public static int indexOfLevel(final int level)
    {
        for (int i = 0; i < GameBase.levelIds.length; ++i)
        {
            if (GameBase.levelIds[i] == level)
            {
                return i;
            }
        }
        return -1;
    }
    /**
     * Scratch buffer reused by the HUD and menu drawing; each user clears it with setLength(0)
     * before appending.
     */
    private StringBuffer textBuffer;
    protected StringBuffer[] menuLabels;
    /**
     * Popup texts indexed by popAction; openPopup copies the chosen entry into popText.
     */
    protected StringBuffer[] popLabels;
    /**
     * Row selected on the main pause list, kept within 0..3 by updatePauseMenu.
     */
    protected int menuIndex;
    /**
     * When set, paintPauseMenu and updatePauseMenu show and drive the two-row list instead of the
     * main list.
     */
    private boolean quitConfirmOpen;
    /**
     * When set, the menu shows BaseCanvas.pageText as a scrolling page, and this mode takes
     * precedence over quitConfirmOpen.
     */
    private boolean helpOpen;
    /**
     * Line count returned by drawWrapped on the last paint of the page. The scroll arrows and the
     * down key compare against it minus 9, so the last nine lines stay in view.
     */
    private int scrollLimit;
    private int scrollOffset;
    /**
     * Selected row of the two-row list, clamped to 0..1.
     */
    private int quitSelection;
    protected Sprite spriteSheet;
    protected short topBarHeight;
    private short bottomBarHeight;
    private short bottomBarY;
    protected short itemsBoxX;
    protected short itemsBoxY;
    protected short levelBoxX;
    protected short levelBoxY;
    protected short livesBoxX;
    protected short livesBoxY;
    protected short healthBoxX;
    protected short healthBoxY;
    protected short bombsBoxX;
    protected short bombsBoxY;
    /**
     * One row of 20 ints per particle type. Indices 0/1 give the high/low x-velocity bounds and
     * 2/3 the y bounds. 4/5 form the per-tick damping ratio and 6 is subtracted from the y
     * velocity each tick. 7/8 give the high/low life bounds. 9 is -1 for sprite particles or the
     * red base for colour particles, and 10..14 hold the frame or colour parameters. 15/16 bound
     * the size or frame offset, 17 is the count per spawn, 18 the draw layer and 19 the behaviour
     * flags.
     */
    private int[][] spriteTemplates;
    /**
     * Particle rows, allocated elsewhere. Slots: 0 type, 1/2 position with 16 fraction bits, 3/4
     * velocity, 5..7 colour or frame state, 8 remaining life, 9 size or frame offset, 10 flags,
     * 11..13 packed trail positions, 14 layer, 15 index of the next row in its list.
     */
    protected int[][] spriteList;
    /**
     * Head of the list of live particles, threaded through slot 15; -1 means the list is empty.
     */
    protected int activeHead;
    /**
     * Head of the list of unused particle rows, threaded through the same slot 15; -1 means the
     * pool is exhausted.
     */
    private int freeHead;
    protected short[][] collisionCells;
    protected short spawnCount;
    protected int levelTime;
    protected int tickCount;
    protected short cursorX;
    protected short cursorY;
    protected int lastInput;
    protected int inputHold;
    protected short animState;
    protected int animTimer;
    protected static int fixedLow;
    protected static int fixedHigh;
    protected byte animFrame;
    protected byte animSpeed;
    protected byte animDir;
    protected short saveSlot;
    protected short lastSlot;
    protected short[] tileCache;
    public static int score;
    protected short itemsCollected;
    protected short levelValue;
    protected short timeLeft;
    protected short livesCount;
    protected short healthValue;
    protected static byte maxHealthScale;
    protected byte bulletCount;
    protected byte shieldCount;
    protected byte hitCount;
    protected short bonus;
    protected short[] rowBuffer;
    protected byte bombCount;
    protected byte keyCount;
    protected byte maxSparks;
    protected byte flashTimer;
    protected static byte gravity;
    protected boolean levelDone;
    protected short scrollX;
    protected byte dirIndex;
    protected FrameAnimator primaryPath;
    protected FrameAnimator secondaryPath;
    protected Sprite pauseSheet;
    protected Sprite overlayImage;
    protected FrameAnimator menuAnim;
    protected short spawnX;
    protected short spawnY;
    protected short shotSpeed;
    protected short hitRadius;
    protected short hitHeight;
    protected short hitWidth;
    protected boolean hasFlash;
    protected boolean hasShield;
    protected byte maxRows;
    protected short[][] heightMap;
    protected short peakY;
    protected static final byte[][] dirOffsets;
    protected FrameAnimator[] pathBuffer;
    protected Sprite hudFont;
    protected Sprite labelFont;
    protected Sprite iconFont;
    protected Sprite titleFont;
    protected Sprite particleSheet;
    protected Image iconImage;
    protected StringBuffer statusText;
    protected short gapX;
    protected short gapY;
    protected short pivotX;
    protected short centerX;
    protected short centerY;
    protected short viewTop;
    protected short viewWidth;
    protected short viewHeight;
    protected short doubleWidth;
    protected short doubleHeight;
    protected short maxScrollX;
    protected short maxScrollY;
    /**
     * Camera position in world half-pixel units. It is clamped to 0..maxScrollX / maxScrollY, and
     * shifting right by 4 gives the tile index.
     */
    protected short cameraX;
    protected short cameraY;
    /**
     * Camera with its lowest bit cleared. Curves, trails and colour particles subtract this value
     * before halving to screen pixels.
     */
    protected short cameraXEven;
    protected short cameraYEven;
    /**
     * Pixel position inside mapBuffer where the top-left visible tile is stored. It moves in steps
     * of 8 and wraps at bufWidth / bufHeight, so the buffer works as a ring.
     */
    private short offsetX;
    private short offsetY;
    protected short tilesWide;
    protected short tilesHigh;
    /**
     * Ring buffer size in pixels: the view rounded up to a multiple of 8, plus one extra tile.
     */
    private int bufWidth;
    private int bufHeight;
    protected Image mapBuffer;
    protected Graphics mapGraphics;
    protected byte lastDir;
    protected boolean scrolling;
    protected int mapOffsetX;
    protected int mapOffsetY;
    protected boolean mapDirty;
    protected boolean needsRedraw;
    protected short hudX;
    protected short hudY;
    protected short hudZ;
    protected byte shakeX;
    protected byte shakeY;
    protected static final int squareFixed;
    private int[] scratchPoints;
    protected int[] pointCache;
    protected short queueIndex;
    protected byte rowIndex;
    protected byte colIndex;
    protected byte rowMax;
    protected byte colMax;
    protected int curveTime;
    protected byte tileMode;
    protected boolean tileDirty;
    protected boolean tileReady;
    protected int cacheTime;
    /**
     * Map cells as [layer][row][...]. Layer 0 is a full grid of tile ids used for drawing and
     * collision. Layer 1 rows are run-length coded and read through getTile.
     */
    public byte[][][] tileData;
    public short mapWidth;
    public short mapHeight;
    public Image[] tileImages;
    public byte[] tileWidths;
    /**
     * Four bytes read straight from the map header, in file order.
     */
    public byte[] startPosition;
    private short popSpan;
    /**
     * Popup height read from the "pop" frame; popSlide climbs from 0 to this value while the popup
     * opens.
     */
    private short popTarget;
    private byte popAction;
    /**
     * Popup phase: 0 idle, 1 sliding in, 2 animating with no timer, 3 holding, 4 sliding out.
     */
    private byte popState;
    private short popSlide;
    private short popTimer;
    private short popCursorX;
    private short popCursorY;
    private short popIdle;
    protected FrameAnimator popupView;
    private StringBuffer popText;
    /**
     * Text rectangle inside the popup frame (x, y, width, height), filled by getSlotRect in
     * loadHud.
     */
    private short[] popOffsets;
    /**
     * Bitmask of HUD parts that paintHud must redraw on its next call. It is cleared after
     * drawing, and bit 0x1 turns on every part.
     */
    protected static short pendingDraw;
    /**
     * True only during the calls made on the exit path in updatePauseMenu; the method clears it
     * again before returning.
     */
    public static boolean bPauseExit;
    public static boolean bActiveMenu;
    /**
     * Set when a finished game is handed to the score entry (state 11); MenuScreen clears it.
     */
    public static boolean gameOver;

    GameBase()
    {
        // Creates the reusable buffers and fixed-size tables; spriteList, the sprite sheets and
        // the map stay null until other code supplies them.
        this.textBuffer = new StringBuffer();
        this.menuLabels = new StringBuffer[4];
        this.popLabels = new StringBuffer[6];
        this.scrollOffset = 0;
        this.quitSelection = 0;
        // Rows are indexed by particle type; spawnSprites skips types 2 and 7 entirely, so their
        // rows are never read there.
        this.spriteTemplates = new int[][]
        {
            {
                196608, -196608, 196608, -196608, 40, 41, 13107, 40, 15, -1,
                46, 0, 0, 0, 0, 1, 1, 0, 0, 0
            },
            {
                196608, -196608, 196608, -196608, 40, 41, 0, 40, 15, -1,
                51, 2, 6, 0, 0, 0, 0, 10, 1, 8
            },
            {
                0, 0, 0, 0, 0, 0, 0, 40, 40, -1,
                11, 1, 6, 0, 0, 0, 0, 1, 1, 8
            },
            {
                0, 0, 0, 0, 0, 0, 0, 40, 40, -1,
                0, 2, 4, 0, 0, 0, 0, 1, 1, 8
            },
            {
                0, 0, 0, 0, 0, 0, 0, 40, 40, -1,
                0, 2, 4, 0, 0, 0, 0, 1, 1, 8
            },
            {
                0, 0, 0, 0, 0, 0, 0, 40, 40, -1,
                3, 1, 6, 0, 0, 0, 0, 1, 1, 8
            },
            {
                65536, -65536, 65536, -65536, 0, 0, 0, 40, 40, -1,
                59, 2, 6, 0, 0, 0, 0, 1, 1, 8
            },
            {
                0, 0, 0, 0, 0, 0, 0, 40, 40, -1,
                62, 0, 6, 0, 0, 0, 0, 1, 1, 8
            },
            {
                -65536, -65536, 0, 0, 0, 0, 0, 40, 40, -1,
                59, 2, 6, 0, 0, 0, 0, 1, 1, 8
            },
            {
                65536, 65536, 0, 0, 0, 0, 0, 40, 40, -1,
                59, 2, 6, 0, 0, 0, 0, 1, 1, 8
            },
            {
                65536, -65536, 65536, -65536, 0, 0, 0, 40, 40, -1,
                59, 2, 6, 0, 0, 0, 0, 1, 0, 8
            },
            {
                131072, -131072, 131072, -131072, 0, 0, 13107, 40, 10, 255,
                0, 255, 0, 255, 0, 1, 2, 10, 1, 0
            },
            {
                131072, -131072, 131072, -131072, 0, 0, 13107, 40, 10, 255,
                0, 255, 0, 255, 0, 1, 2, 1, 1, 0
            },
            {
                65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1,
                86, 0, 0, 1, 6, 0, 0, 1, 1, 5
            },
            {
                65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1,
                92, 0, 0, 1, 0, 0, 0, 1, 1, 5
            },
            {
                -32768, -65536, 65536, 196608, 0, 0, 26214, 40, 60, -1,
                95, 0, 0, 0, 0, 0, 0, 1, 1, 5
            },
            {
                32768, 65536, 65536, 196608, 0, 0, 26214, 40, 60, -1,
                96, 0, 0, 0, 0, 0, 0, 1, 1, 5
            },
            {
                -32768, -65536, 65536, 196608, 0, 0, 26214, 40, 60, -1,
                97, 0, 0, 0, 0, 0, 0, 1, 1, 5
            },
            {
                32768, 65536, 65536, 196608, 0, 0, 26214, 40, 60, -1,
                98, 0, 0, 0, 0, 0, 0, 1, 1, 5
            },
            {
                196608, -196608, 196608, -196608, 40, 41, 0, 40, 15, -1,
                51, 2, 6, 0, 0, 0, 0, 1, 1, 1
            },
            {
                32768, 65536, 65536, 196608, 0, 0, 26214, 30, 40, 255,
                0, 0, 0, 0, 0, 1, 1, 1, 1, 6
            },
            {
                65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1,
                109, 0, 0, 1, 0, 0, 0, 1, 1, 5
            },
            {
                65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1,
                110, 0, 0, 1, 0, 0, 0, 1, 1, 5
            },
            {
                65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1,
                111, 0, 0, 1, 0, 0, 0, 1, 1, 5
            },
            {
                65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1,
                112, 0, 0, 1, 0, 0, 0, 1, 1, 5
            },
            {
                65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1,
                113, 0, 0, 1, 0, 0, 0, 1, 1, 5
            },
            {
                65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1,
                114, 0, 0, 1, 0, 0, 0, 1, 1, 5
            },
            {
                65536, -65536, 196608, -196608, 0, 0, 26214, 40, 60, -1,
                115, 0, 0, 1, 0, 0, 0, 1, 1, 5
            },
            {
                0, 0, 0, 0, 0, 0, 26214, 20, 30, 255,
                0, 0, 0, 0, 0, 1, 1, 1, 1, 2
            },
            {
                65536, -65536, 196608, -196608, 0, 0, 26214, 20, 30, -1,
                86, 0, 0, 1, 6, 0, 0, 1, 1, 0
            }
        };
        this.collisionCells = new short[8][2];
        this.tickCount = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        this.lastInput = 0;
        this.inputHold = 0;
        this.animState = 0;
        this.animTimer = 0;
        this.animFrame = 0;
        this.animSpeed = 0;
        this.animDir = 0;
        this.livesCount = 3;
        // maxHealthScale is set to 4 in the static block, which runs at class initialisation
        // before any instance exists, so every game starts at full health 4.
        this.healthValue = GameBase.maxHealthScale;
        this.maxSparks = 8;
        this.dirIndex = 0;
        this.hitRadius = 9;
        this.hitHeight = 47;
        this.hitWidth = 20;
        this.maxRows = 70;
        // heightMap is sized from maxRows, so maxRows must be set on the line above first: 70 rows
        // of 14.
        this.heightMap = new short[this.maxRows][14];
        this.viewTop = 0;
        this.lastDir = 0;
        // 51 ints is one curve as initCurve builds it: 3 header ints plus 12 points of 4 ints
        // each.
        this.scratchPoints = new int[51];
        this.pointCache = new int[51];
        this.startPosition = new byte[4];
        this.popText = new StringBuffer();
        // Zeroed until loadHud copies the "text" part bounds into it.
        this.popOffsets = new short[]
        {
            0, 0, 0, 0
        };
    }

    /**
     * Opens state code 11, the same code updatePauseMenu opens when the exit row of the two-row
     * list is chosen.
     */
    protected static void triggerPauseExit()
    {
        BaseCanvas.openStateByCode((byte) 11);
    }

    /**
     * Pushes a curve by (dx, dy) at position t, where t is a point index with 16 fraction bits.
     * The point nearest t and every earlier point except point 0 move, and each earlier point gets
     * the push after a further fixedMultiply by 45875. Example: t = 0x28000 rounds up to point 3,
     * so points 3, 2 and 1 move and point 0 stays put.
     */
    protected static void shiftPoints(final int[] points, int dx, int dy, final int t)
    {
        int index = t >> 16;
        int frac = t & 0xFFFF;
        // The zero test happens before rounding, so any t below 0x10000 shifts nothing, even when
        // its fraction would round up to point 1.
        if (index == 0)
        {
            return;
        }
        if (frac >= 32767)
        {
            ++index;
        }
        if (index >= points[1])
        {
            index = points[1] - 1;
        }
        // Point i starts at array offset 3 + 4i; slots 0..2 are the curve header.
        int p = 3 + (index << 2);
        while (index > 0)
        {
            points[p] += dx;
            points[p + 1] += dy;
            --index;
            p -= 4;
            dx = BaseCanvas.fixedMultiply(dx, 45875);
            dy = BaseCanvas.fixedMultiply(dy, 45875);
        }
    }

    /**
     * Linearly interpolates between the point at t's whole part and the next point, writing
     * integer world coordinates into out. Because + binds tighter than >>, the fraction is added
     * before the shift. Example: t = 0x18000 gives the midpoint of points 1 and 2. A 4-element out
     * also receives the stored previous positions moved by the same offset.
     */
    protected static void samplePoint(final int[] points, final int t, final int[] out)
    {
        int index = t >> 16;
        final int frac = t & 0xFFFF;
        if (index >= points[1])
        {
            index = points[1] - 1;
        }
        final int base = 3 + (index << 2);
        // The last point has no next point, so it is returned as it is.
        final int p = index < points[1] - 1 ? base + 4 : base;
        final int dx = points[p] - points[base];
        final int dy = points[p + 1] - points[base + 1];
        int nx = 0;
        int ny = 0;
        // A zero fraction skips the multiplies and returns the whole point exactly.
        if (frac != 0)
        {
            nx = BaseCanvas.fixedMultiply(dx, frac);
            ny = BaseCanvas.fixedMultiply(dy, frac);
        }
        out[0] = points[base] + nx >> 16;
        out[1] = points[base + 1] + ny >> 16;
        if (out.length == 4)
        {
            out[2] = points[base + 2] + nx >> 16;
            out[3] = points[base + 3] + ny >> 16;
        }
    }

    /**
     * Advances a chain of points built by initCurve by one tick, using position-based physics.
     * Each point's velocity is its position minus its stored previous position. Points after the
     * one at curveTime fall faster and lose more speed. Ten relaxation passes then pull over-long
     * segments back toward the rest length stored squared in points[2]. Point 0 never moves.
     */
    protected final void smoothCurve(final int[] points, final int pass, final boolean loop)
    {
        // When bit 0x2 of points[0] is set, the last point is skipped by both the integration loop
        // and the constraint loop, so it stays fixed. initCurve writes 1, which leaves this bit
        // clear.
        final boolean endPinned = (points[0] & 0x2) == 0x0;
        final int last;
        int end = last = 3 + (points[1] - 1 << 2);
        if (!endPinned)
        {
            end -= 4;
        }
        final int liftMask = 0;
        int idx = this.curveTime >> 16;
        final int frac = this.curveTime & 0xFFFF;
        final int falloffBase = 0;
        if (frac >= 32767)
        {
            ++idx;
        }
        if (idx >= points[1])
        {
            idx = points[1] - 1;
        }
        // Array offset of the point at curveTime, rounded like shiftPoints. Points up to it use
        // the weaker gravity, and as left segment ends they are the only ones that may move.
        final int capIdx = 3 + (idx << 2);
        // Verlet step: gravity on y, then move by the previous displacement
        for (int i = 7; i <= end; i += 4)
        {
            if (i > capIdx)
            {
                points[i + 1] += 26212;
            }
            else
            {
                points[i + 1] += 6553;
            }
            final int oldX = points[i];
            final int oldY = points[i + 1];
            final int dx = oldX - points[i + 2];
            final int dy = oldY - points[i + 3];
            points[i] += dx;
            points[i + 1] += dy;
            if (i > capIdx)
            {
                // The stored previous position becomes the old position plus part of this step, so
                // the next step carries only the rest of it. With 16384 a quarter of the motion is
                // dropped each tick. With 600 at or before capIdx almost all of it is kept.
                points[i + 2] = oldX + BaseCanvas.fixedMultiply(dx, 16384);
                points[i + 3] = oldY + BaseCanvas.fixedMultiply(dy, 16384);
            }
            else
            {
                points[i + 2] = oldX + BaseCanvas.fixedMultiply(dx, 600);
                points[i + 3] = oldY + BaseCanvas.fixedMultiply(dy, 600);
            }
        }
        // Relax the segment length constraints
        for (int pass2 = 0; pass2 < 10; ++pass2)
        {
            // Each pass works on a copy in scratchPoints and writes the result back only at the
            // end of the pass. Corrections within a pass build on one another along the chain.
            for (int j = 3; j <= last; j += 4)
            {
                this.scratchPoints[j] = points[j];
                this.scratchPoints[j + 1] = points[j + 1];
            }
            for (int j = 3; j <= last - 4; j += 4)
            {
                final int j2 = j + 4;
                final int dx2 = this.scratchPoints[j2] - this.scratchPoints[j];
                final int dy2 = this.scratchPoints[j2 + 1] - this.scratchPoints[j + 1];
                final int len2;
                int innerForce;
                // Compares squared lengths, which avoids a square root. The correction (len² −
                // rest²) / len² is applied only when it is positive, so the links resist
                // stretching but not compressing.
                if ((len2 = BaseCanvas.fixedMultiply(dx2, dx2) + BaseCanvas.fixedMultiply(dy2, dy2)) != 0 && (innerForce = BaseCanvas.fixedDivide(len2 - points[2], len2)) > 0)
                {
                    final int xdiff = BaseCanvas.fixedMultiply(dx2 >> 1, innerForce);
                    final int ydiff = BaseCanvas.fixedMultiply(dy2 >> 1, innerForce);
                    // The first point (offset 3) is never moved, and left ends at or past capIdx
                    // stay where they are, so the part of the chain up to capIdx is held in place.
                    if (j != 3 && j < capIdx)
                    {
                        this.scratchPoints[j] += xdiff;
                        this.scratchPoints[j + 1] += ydiff;
                    }
                    // Skipped for the last point only when bit 0x2 keeps that point fixed.
                    if (endPinned || j2 != last)
                    {
                        this.scratchPoints[j2] -= xdiff;
                        this.scratchPoints[j2 + 1] -= ydiff;
                    }
                }
            }
            for (int j = 3; j <= last; j += 4)
            {
                points[j] = this.scratchPoints[j];
                points[j + 1] = this.scratchPoints[j + 1];
            }
        }
    }

    /**
     * Draws the chain as connected line segments. Each point maps to the screen the same way as
     * colour particles: integer world value minus the even camera, halved, with viewTop added on
     * y.
     */
    protected final void drawCurve(final Graphics g, final int[] points)
    {
        int p = 3;
        for (int k = 0; k < points[1] - 1; ++k)
        {
            final int n = p + 4;
            g.drawLine(0 + ((points[p] >> 16) - this.cameraXEven >> 1), this.viewTop + ((points[p + 1] >> 16) - this.cameraYEven >> 1), 0 + ((points[n] >> 16) - this.cameraXEven >> 1), this.viewTop + ((points[n + 1] >> 16) - this.cameraYEven >> 1));
            p += 4;
        }
    }

    /**
     * Lays 12 points on the line from (sx, sy) toward (ex, ey), each with its previous position
     * equal to its position so it starts at rest. Header: flags 1, count 12, and squared rest
     * length fixedMultiply(10<<16, 10<<16). Example: sx = 0, ex = 120 puts the points at x = 0,
     * 10, ..., 110; the chain stops one step short of the end point.
     */
    protected static void initCurve(final int[] points, final int sx, final int sy, final int ex, final int ey)
    {
        final int startX = sx << 16;
        final int startY = sy << 16;
        final int endX = ex << 16;
        final int endY = ey << 16;
        final int xSpan = endX - startX;
        final int ySpan = endY - startY;
        final int maxTension = 655360;
        points[0] = 1;
        points[1] = 12;
        points[2] = BaseCanvas.fixedMultiply(maxTension, maxTension);
        int idx = 3;
        for (int p = 0; p < 12; ++p)
        {
            // p * xSpan is an int product of a value already shifted left by 16, so 11 times the
            // span in world units must stay below 32768.
            points[idx + 2] = points[idx] = startX + p * xSpan / 12;
            final int py = startY + p * ySpan / 12;
            points[idx + 1] = py;
            points[idx + 3] = py;
            idx += 4;
        }
    }

    /**
     * Draws soft-key labels on the bottom text line: label b at x 128 with anchor 4 and label a at
     * x 0 with anchor 0. A negative index leaves that side blank.
     */
    private void drawSelectionHints(final Graphics g, final int a, final int b)
    {
        if (b >= 0)
        {
            BaseCanvas.defaultFont.drawString(g, this.menuLabels[b], 128, 160 - BaseCanvas.defaultFont.getHeight() + 1, 4);
        }
        if (a >= 0)
        {
            BaseCanvas.defaultFont.drawString(g, this.menuLabels[a], 0, 160 - BaseCanvas.defaultFont.getHeight() + 1, 0);
        }
    }

    /**
     * Links every row to the next and ends the list with -1, so the whole pool is free and the
     * active list is empty. spriteList must already be allocated, and this must run before
     * spawnSprites.
     */
    protected final void resetFreeList()
    {
        for (int i = 0; i < this.spriteList.length - 1; ++i)
        {
            this.spriteList[i][0] = 0;
            this.spriteList[i][15] = i + 1;
        }
        this.spriteList[this.spriteList.length - 1][15] = -1;
        this.activeHead = -1;
        this.freeHead = 0;
    }

    /**
     * Unlinks node from the active list and pushes it onto the free list. prev must be the live
     * node just before it, or -1 when node is the head, as updateSprites tracks it.
     */
    protected final void relinkNode(final int node, final int prev)
    {
        if (prev >= 0)
        {
            this.spriteList[prev][15] = this.spriteList[node][15];
        }
        else
        {
            this.activeHead = this.spriteList[node][15];
        }
        this.spriteList[node][15] = this.freeHead;
        this.freeHead = node;
    }

    /**
     * Takes up to tpl[17] rows from the free list, pushes each onto the head of the active list,
     * and fills it from the type's template. Random spreads come from BaseCanvas.randomInt. When
     * the pool runs dry the method returns, and the rest of the batch is not spawned. extraVX /
     * extraVY are added to the rolled velocity, for example to carry the emitter's motion.
     */
    protected final void spawnSprites(final int x, final int y, final int type, final int extraVX, final int extraVY)
    {
        if (type == 2 || type == 7)
        {
            return;
        }
        final byte count = (byte) this.spriteTemplates[type][17];
        for (int n = 0; n < count; ++n)
        {
            int[] sprite;
            if (this.freeHead < 0)
            {
                sprite = null;
            }
            else
            {
                final int node = this.freeHead;
                sprite = this.spriteList[this.freeHead];
                this.freeHead = sprite[15];
                sprite[15] = this.activeHead;
                this.activeHead = node;
            }
            final int[] s = sprite;
            if (sprite == null)
            {
                return;
            }
            final int[] tpl = this.spriteTemplates[type];
            s[0] = type;
            s[1] = x << 16;
            s[2] = y << 16;
            s[10] = tpl[19];
            // Rolls tpl[1] plus randomInt(tpl[0] − tpl[1]); for type 0 that is −196608 plus
            // randomInt(393216).
            s[3] = tpl[1] + BaseCanvas.randomInt(tpl[0] - tpl[1]);
            // y velocity is subtracted from y in updateSprites, so a positive value moves the
            // particle up the screen.
            s[4] = tpl[3] + BaseCanvas.randomInt(tpl[2] - tpl[3]);
            s[3] += extraVX;
            s[4] += extraVY;
            s[14] = tpl[18];
            // -1 in template slot 9 marks a sprite particle: slot 5 = -1 tells the update and draw
            // code to treat slots 6 and 7 as frame and frame delay, not colour.
            if (tpl[9] == -1)
            {
                s[5] = -1;
                s[6] = tpl[10];
                s[7] = tpl[12];
                if (tpl[14] != 0)
                {
                    s[6] += BaseCanvas.randomInt(tpl[14]);
                }
            }
            else
            {
                // Colour particle: slots 5..7 become red, green and blue, each a template base
                // plus a random spread.
                s[5] = tpl[9] + BaseCanvas.randomInt(tpl[10]);
                s[6] = tpl[11] + BaseCanvas.randomInt(tpl[12]);
                s[7] = tpl[13] + BaseCanvas.randomInt(tpl[14]);
            }
            if ((s[10] & 0x2) != 0x0)
            {
                // Trail slots pack integer x into the low 16 bits and integer y into the high 16
                // bits, and all three start at the spawn point.
                s[11] = (s[1] >> 16 | (s[2] & 0xFFFF0000));
                s[12] = s[11];
                s[13] = s[11];
            }
            // Lifetime in ticks rolled between tpl[8] and tpl[7]; updateSprites removes the
            // particle once it reaches 0.
            s[8] = tpl[8] + BaseCanvas.randomInt(tpl[7] - tpl[8]);
            s[9] = tpl[15] + BaseCanvas.randomInt(tpl[16] - tpl[15]);
        }
    }

    /**
     * Steps every live particle once: life, movement, optional bounce, trail, damping, vertical
     * pull and frame animation. Expired particles are unlinked during the walk. next is read
     * before relinkNode overwrites slot 15, and prev only moves past nodes that survive, so
     * unlinking leaves the walk intact.
     */
    protected final void updateSprites()
    {
        int prev = -1;
        int next;
        for (int node = this.activeHead; node >= 0; node = next)
        {
            int remove = 0;
            final int[] sp = this.spriteList[node];
            final int[] tpl = this.spriteTemplates[sp[0]];
            next = sp[15];
            --sp[8];
            if (sp[8] <= 0)
            {
                remove = 1;
            }
            // Flag 0x4 makes the particle bounce. Each axis is moved and tested separately against
            // isBlocked, and a blocked move is undone and its speed reversed at half size. A
            // blocked y move also halves the x speed.
            if ((sp[10] & 0x4) != 0x0)
            {
                sp[1] += sp[3];
                if (this.isBlocked(sp[1] >> 16, sp[2] >> 16))
                {
                    sp[1] -= sp[3];
                    sp[3] = -sp[3] >> 1;
                }
                sp[2] -= sp[4];
                if (this.isBlocked(sp[1] >> 16, sp[2] >> 16))
                {
                    sp[2] += sp[4];
                    sp[4] = -sp[4] >> 1;
                    sp[3] >>= 1;
                }
            }
            else
            {
                sp[1] += sp[3];
                sp[2] -= sp[4];
            }
            if ((sp[10] & 0x2) != 0x0)
            {
                // Shifts the trail one step, so the three slots hold the last three integer
                // positions, newest first.
                sp[13] = sp[12];
                sp[12] = sp[11];
                sp[11] = (sp[1] >> 16 & 0xFFFF | (sp[2] & 0xFFFF0000));
            }
            // Damps both velocities by tpl[4]/tpl[5]; type 0 keeps 40/41 of its speed per tick. A
            // zero denominator disables damping.
            if (tpl[5] != 0)
            {
                sp[3] = sp[3] * tpl[4] / tpl[5];
                sp[4] = sp[4] * tpl[4] / tpl[5];
            }
            sp[4] -= tpl[6];
            // Frame animation runs only for sprite particles whose template has a frame span
            // (tpl[11]) and whose flags have 0x8 or 0x10. After each tpl[12]-tick delay the frame
            // advances. At tpl[10] + tpl[11], flag 0x10 loops back to tpl[10]; otherwise the
            // particle is removed.
            if (sp[5] == -1 && tpl[11] != 0 && (sp[10] & 0x18) != 0x0)
            {
                --sp[7];
                if (sp[7] <= 0 && sp[6] < tpl[10] + tpl[11])
                {
                    ++sp[6];
                    sp[7] = tpl[12];
                }
                else if (sp[7] <= 0 && sp[6] >= tpl[10] + tpl[11])
                {
                    if ((sp[10] & 0x10) != 0x0)
                    {
                        sp[6] = tpl[10];
                        sp[7] = tpl[12];
                    }
                    else
                    {
                        remove = 1;
                    }
                }
            }
            if (remove != 0)
            {
                this.relinkNode(node, prev);
            }
            else
            {
                prev = node;
            }
        }
    }

    /**
     * Draws the live particles whose layer slot equals type, so callers can draw different layers
     * at different points in the frame. Sprite particles are centred horizontally on their
     * position. They are centred vertically too, unless flag 0x1 is set, which puts their bottom
     * edge on the position. Colour particles draw as a filled circle of diameter size+1, or as a
     * three-segment white, yellow and red trail when flag 0x2 is set.
     */
    protected final void drawSprites(final Graphics g, final int type)
    {
        int[] sp;
        for (int node = this.activeHead; node >= 0; node = sp[15])
        {
            sp = this.spriteList[node];
            if (sp[14] == type)
            {
                if (sp[5] == -1)
                {
                    final int frame = sp[6] + sp[9];
                    final int sx = (sp[1] >> 16) - this.cameraX >> 1;
                    final int sy = (sp[2] >> 16) - this.cameraY >> 1;
                    // A shift of 0 under flag 0x1 subtracts the full frame height, which anchors
                    // the frame by its bottom.
                    this.particleSheet.drawImagePart(g, 0, frame, sx - (this.particleSheet.getPartWidth(frame) >> 1), sy - (this.particleSheet.getPartHeight(frame) >> (((sp[10] & 0x1) == 0x0) ? 1 : 0)));
                }
                else
                {
                    g.setColor(sp[5], sp[6], sp[7]);
                    if ((sp[10] & 0x2) == 0x0)
                    {
                        g.fillArc(0 + ((sp[1] >> 16) - this.cameraXEven >> 1), this.viewTop + ((sp[2] >> 16) - this.cameraYEven >> 1), sp[9] + 1, sp[9] + 1, 0, 360);
                    }
                    else
                    {
                        final int x0 = 0 + ((sp[1] >> 16) - this.cameraXEven >> 1);
                        final int y0 = this.viewTop + ((sp[2] >> 16) - this.cameraYEven >> 1);
                        // The cast to short recovers the signed x from the low half of the packed
                        // trail value, and >> 16 recovers y.
                        final int x2 = 0 + ((short) sp[11] - this.cameraXEven >> 1);
                        final int y2 = this.viewTop + ((sp[11] >> 16) - this.cameraYEven >> 1);
                        final int x3 = 0 + ((short) sp[12] - this.cameraXEven >> 1);
                        final int x4 = 0 + ((short) sp[13] - this.cameraXEven >> 1);
                        final int y3 = this.viewTop + ((sp[12] >> 16) - this.cameraYEven >> 1);
                        final int y4 = this.viewTop + ((sp[13] >> 16) - this.cameraYEven >> 1);
                        g.setColor(255, 255, 255);
                        g.drawLine(x0, y0, x2, y2);
                        g.setColor(255, 255, 0);
                        g.drawLine(x2, y2, x3, y3);
                        g.setColor(255, 0, 0);
                        g.drawLine(x3, y3, x4, y4);
                    }
                }
            }
        }
    }

    /**
     * Reads a binary map in this order: version, width, height, layer count, tileset count, one
     * skipped byte, tile width, four start bytes, the tileset names, then each layer. Fields
     * already loaded are dropped first, so a failed load leaves them null or partly filled. A
     * missing resource raises an Exception, which is rethrown unchecked along with any I/O error.
     */
    public final void loadMap(final String path, final boolean headerOnly)
    {
        loading:
        {
            try
            {
                if (this.tileData != null)
                {
                    this.tileData = null;
                }
                if (this.tileImages != null)
                {
                    this.tileImages = null;
                }
                final InputStream stream;
                if ((stream = BaseCanvas.openResource(path)) != null)
                {
                    final DataInputStream in;
                    final short version = (in = new DataInputStream(stream)).readShort();
                    this.mapWidth = in.readShort();
                    this.mapHeight = in.readShort();
                    final short layers = in.readShort();
                    final byte numTilesets = in.readByte();
                    in.readByte();
                    final short tileWidth = in.readShort();
                    this.startPosition[0] = in.readByte();
                    this.startPosition[1] = in.readByte();
                    this.startPosition[2] = in.readByte();
                    this.startPosition[3] = in.readByte();
                    this.tileData = new byte[layers][][];
                    final String[] tilesetFiles = new String[numTilesets];
                    for (int i = 0; i < numTilesets; ++i)
                    {
                        tilesetFiles[i] = in.readUTF();
                    }
                    for (int i = 0; i < layers; ++i)
                    {
                        boolean compressed;
                        // Files of version 7 and later give each layer a skipped byte and a
                        // compressed flag. Older files give a skipped short, and their layers are
                        // never compressed.
                        if (version >= 7)
                        {
                            in.readByte();
                            compressed = in.readBoolean();
                        }
                        else
                        {
                            in.readShort();
                            compressed = false;
                            // In older files above layer 0, and for every compressed layer, the
                            // tileset name at the layer's index is cleared, so no image is loaded
                            // for that index.
                            if (i > 0)
                                tilesetFiles[i] = null;
                        }
                        if (compressed)
                        {
                            tilesetFiles[i] = null;
                            // A compressed layer stores each row as a length-prefixed byte run in
                            // the format that getTile decodes. Rows may differ in length.
                            this.tileData[i] = new byte[this.mapHeight][];
                            for (int y = 0; y < this.mapHeight; ++y)
                            {
                                final short count = in.readShort();
                                this.tileData[i][y] = new byte[count];
                                for (int k = 0; k < count; ++k)
                                {
                                    this.tileData[i][y][k] = in.readByte();
                                }
                            }
                        }
                        else
                        {
                            this.tileData[i] = new byte[this.mapHeight][this.mapWidth];
                            for (int y = 0; y < this.mapHeight; ++y)
                            {
                                for (int x = 0; x < this.mapWidth; ++x)
                                {
                                    this.tileData[i][y][x] = in.readByte();
                                }
                            }
                        }
                    }
                    in.close();
                    this.tileImages = new Image[tilesetFiles.length];
                    this.tileWidths = new byte[tilesetFiles.length];
                    for (int j = 0; j < tilesetFiles.length; ++j)
                    {
                        if (tilesetFiles[j] != null)
                        {
                            this.tileImages[j] = BaseCanvas.loadImage(tilesetFiles[j]);
                            // Tiles per row of the tileset image; drawTileBlock uses this to turn
                            // a tile number into a source cell.
                            this.tileWidths[j] = (byte) (this.tileImages[j].getWidth() / tileWidth);
                        }
                    }
                    // Leaves the labeled block so the throw below runs only when the resource
                    // could not be opened.
                    break loading;
                }
                throw new Exception(new StringBuffer().append("Could not load map file ").append(path).toString());
            }
            catch (Throwable caughtEx)
            {
                throw rethrow(caughtEx);
            }
        }
    }

    // Rows of layer 1 are run-length coded: a byte with the high bit set skips that many empty cells
    public final int getTile(final byte layer, final int logicalX, final int y)
    {
        if (logicalX < 0 || logicalX >= this.mapWidth || y < 0 || y >= this.mapHeight)
        {
            return 0;
        }
        final byte[] row = this.tileData[1][y];
        int decodedX = 0;
        for (int i = 0; i < row.length; ++i)
        {
            final byte value = row[i];
            if ((value & 0x80) != 0x0)
            {
                final int runLen = value & Byte.MAX_VALUE;
                decodedX += runLen;
                if (logicalX < decodedX)
                {
                    return 0;
                }
            }
            else
            {
                if (logicalX == decodedX)
                {
                    return value;
                }
                ++decodedX;
            }
        }
        return 0;
    }

    /**
     * Overwrites a cell only where a literal byte already holds it; cells covered by a run, or
     * past the end of the row, stay unchanged because changing them would change the row's length.
     * Masking to 7 bits keeps the stored byte from being read as a run. Writing 0 makes getTile
     * return 0 there. y must be within 0..mapHeight−1, since no bounds check is made.
     */
    public final void setTile(final byte layer, final int logicalX, final int y, final byte tile)
    {
        final byte[] row = this.tileData[1][y];
        int decodedX = 0;
        for (int i = 0; i < row.length; ++i)
        {
            final byte value = row[i];
            if ((value & 0x80) != 0x0)
            {
                final int runLen = value & Byte.MAX_VALUE;
                decodedX += runLen;
            }
            else
            {
                if (logicalX == decodedX)
                {
                    row[i] = (byte) (tile & 0x7F);
                    return;
                }
                ++decodedX;
            }
        }
    }

    /**
     * Writes 0 into layer 0 at (x, y), whatever newTile holds, and repaints that one cell in the
     * ring buffer if it lies in the buffered window. The offset is wrapped once at the buffer
     * edge, the same way the scroll code wraps its strips.
     */
    protected final void markTileDirty(final byte layer, final int x, final int y, final byte newTile)
    {
        this.tileData[0][y][x] = 0;
        int drawX = x - (this.cameraX >> 4);
        int drawY = y - (this.cameraY >> 4);
        if (drawX >= 0 && drawY >= 0 && drawX < this.tilesWide && drawY < this.tilesHigh)
        {
            drawX <<= 3;
            drawY <<= 3;
            if ((drawX += this.offsetX) >= this.bufWidth)
            {
                drawX -= this.bufWidth;
            }
            if ((drawY += this.offsetY) >= this.bufHeight)
            {
                drawY -= this.bufHeight;
            }
            // Step 0,0 with count 1 draws just this one tile.
            this.drawTileBlock(drawX, drawY, 0, 0, x, y, 1);
        }
    }

    /**
     * Cells outside the map read as 1, so callers see the border as occupied.
     */
    protected final int getMapValue(final int x, final int y)
    {
        if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight)
        {
            return 1;
        }
        return this.tileData[0][y][x];
    }

    /**
     * Takes world half-pixel coordinates: (40, 70) lands on tile (2, 4). Cells outside the map and
     * layer-0 ids 2 through 33 block, and every other id is open.
     */
    private boolean isBlocked(final int x, final int y)
    {
        final int tx = x >> 4;
        final int ty = y >> 4;
        if (tx < 0 || tx >= this.mapWidth || ty < 0 || ty >= this.mapHeight)
        {
            return true;
        }
        final byte t;
        if ((t = this.tileData[0][ty][tx]) >= 2 && t <= 33)
        {
            return true;
        }
        return false;
    }

    /**
     * Must run after loadMap (map size), loadHud (bar heights) and positioning of
     * cursorX/Y. It builds the ring buffer, places the camera so the window covers the cursor and
     * stays inside the map, paints every buffered row, and spawns objects within 5 tiles around
     * the window. Example: a 128-pixel view rounds to 128, and the extra tile makes the buffer 136
     * wide, giving 17 tile columns.
     */
    protected final void initViewport()
    {
        this.cameraX = 0;
        this.cameraY = 0;
        this.cameraXEven = 0;
        this.cameraYEven = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.viewTop = this.topBarHeight;
        this.viewWidth = 128;
        this.viewHeight = (short) (160 - (this.topBarHeight + this.bottomBarHeight));
        this.doubleWidth = (short) (this.viewWidth << 1);
        this.doubleHeight = (short) (this.viewHeight << 1);
        this.bufWidth = this.viewWidth - (this.viewWidth & 0x7);
        if (this.bufWidth < this.viewWidth)
        {
            this.bufWidth += 8;
        }
        // The extra 8 pixels hold the partly visible tile while the view sits between tile
        // boundaries.
        this.bufWidth += 8;
        this.bufHeight = this.viewHeight - (this.viewHeight & 0x7);
        if (this.bufHeight < this.viewHeight)
        {
            this.bufHeight += 8;
        }
        this.bufHeight += 8;
        this.mapBuffer = Image.createImage(this.bufWidth, this.bufHeight);
        this.mapGraphics = this.mapBuffer.getGraphics();
        this.mapGraphics.setColor(0);
        this.mapGraphics.fillRect(0, 0, this.mapBuffer.getWidth(), this.mapBuffer.getHeight());
        this.tilesWide = (short) (this.mapBuffer.getWidth() >> 3);
        this.tilesHigh = (short) (this.mapBuffer.getHeight() >> 3);
        this.centerX = (short) ((this.doubleWidth >> 1) + 16);
        this.centerY = (short) ((this.doubleHeight >> 1) - 48);
        // Largest camera value that keeps the buffered window inside the map, in world units.
        // Example: 40 tiles wide gives (320 − 136 + 7) × 2 = 382.
        this.maxScrollX = (short) ((this.mapWidth << 3) - this.bufWidth + 8 - 1 << 1);
        this.maxScrollY = (short) ((this.mapHeight << 3) - this.bufHeight + 8 - 1 << 1);
        final int tileX0 = Math.max(0, this.cursorX - (this.doubleWidth >> 1) >> 4);
        final int tileY0 = Math.max(0, this.cursorY - (this.doubleHeight >> 1) >> 4);
        final int tileX2 = Math.min(this.mapWidth, tileX0 + this.tilesWide) - 1;
        final int tileY2 = Math.min(this.mapHeight, tileY0 + this.tilesHigh) - 1;
        // Backs the window off from its clamped right and bottom edges, so it always spans
        // tilesWide × tilesHigh cells.
        final int x0 = tileX2 - (this.tilesWide - 1);
        final int y0 = tileY2 - (this.tilesHigh - 1);
        this.cameraX = (short) (x0 << 4);
        this.cameraY = (short) (y0 << 4);
        this.cameraXEven = (short) (this.cameraX & 0xFFFFFFFE);
        this.cameraYEven = (short) (this.cameraY & 0xFFFFFFFE);
        for (int y = y0; y <= tileY2; ++y)
        {
            // Fills the buffer one 8-pixel row at a time from the top. After the last row offsetY
            // equals bufHeight, and the check below wraps it back to 0.
            this.redrawColumnStrip(this.offsetY, y);
            this.offsetY += 8;
        }
        if (this.offsetY >= this.bufHeight)
        {
            this.offsetY = 0;
        }
        this.refreshTiles(x0 - 5, y0 - 5, tileX2 + 5, tileY2 + 5);
    }

    /**
     * Moves the camera by dx world units in steps of at most 16, one tile, so each step changes
     * the tile column by at most one. The offset wrap below relies on that: a single step back
     * from 0 lands on bufWidth − 8. For each new column, one buffer column is repainted and
     * objects 5 columns beyond that edge of the window are spawned.
     */
    protected final void scrollHorizontal(int dx)
    {
        while (dx != 0)
        {
            int step;
            if (dx > 0)
            {
                step = Math.min(16, dx);
            }
            else
            {
                step = Math.max(-16, dx);
            }
            dx -= step;
            final int oldTile = this.cameraX >> 4;
            this.cameraX += step;
            if (this.cameraX < 0)
            {
                this.cameraX = 0;
            }
            if (this.cameraX > this.maxScrollX)
            {
                this.cameraX = this.maxScrollX;
            }
            this.cameraXEven = (short) (this.cameraX & 0xFFFFFFFE);
            final int newTile = (this.cameraX >> 4) - oldTile;
            // Movement within the same tile needs no repainting; paintViewport handles the
            // sub-tile shift.
            if (newTile == 0)
            {
                continue;
            }
            this.offsetX += (short) (newTile << 3);
            if (this.offsetX < 0)
            {
                this.offsetX = (short) (this.bufWidth - 8);
            }
            else if (this.offsetX >= this.bufWidth)
            {
                this.offsetX = 0;
            }
            if (newTile > 0)
            {
                // The rightmost column of the buffered window; it is drawn into the buffer column
                // just left of offsetX, the one the window has just given up.
                final int newCol = this.cameraX + (this.bufWidth << 1) - 16 >> 4;
                int drawCol = this.offsetX + this.bufWidth;
                drawCol -= 8;
                if (drawCol >= this.bufWidth)
                {
                    drawCol -= this.bufWidth;
                }
                // redrawRowStrip uses its row argument as the tile x, so the column index goes
                // there.
                this.redrawRowStrip(drawCol, newCol);
                final int oldColRight;
                if ((oldColRight = (this.cameraX >> 4) + this.tilesWide + 5) < this.mapWidth)
                {
                    final int nMinRow;
                    this.refreshTiles(oldColRight, nMinRow = (this.cameraY >> 4) - 5, oldColRight, nMinRow + this.tilesHigh + 5);
                    continue;
                }
                continue;
            }
            else
            {
                final int marginCol = this.cameraX >> 4;
                // Moving left, the new leftmost column goes at the new offsetX.
                this.redrawRowStrip(this.offsetX, marginCol);
                final int oldColLeft;
                if ((oldColLeft = (this.cameraX >> 4) - 5) >= 0)
                {
                    final int nMinRow2;
                    this.refreshTiles(oldColLeft, nMinRow2 = (this.cameraY >> 4) - 5, oldColLeft, nMinRow2 + this.tilesHigh + 5);
                    continue;
                }
                continue;
            }
        }
    }

    /**
     * The vertical version of scrollHorizontal, with the same one-tile steps and ring wrap. A new
     * bottom row is drawn only when it lies inside the map, and objects 5 rows above or below the
     * window are spawned.
     */
    protected final void scrollVertical(int dy)
    {
        while (dy != 0)
        {
            int step;
            if (dy > 0)
            {
                step = Math.min(16, dy);
            }
            else
            {
                step = Math.max(-16, dy);
            }
            dy -= step;
            final int oldTile = this.cameraY >> 4;
            this.cameraY += step;
            if (this.cameraY < 0)
            {
                this.cameraY = 0;
            }
            if (this.cameraY > this.maxScrollY)
            {
                this.cameraY = this.maxScrollY;
            }
            this.cameraYEven = (short) (this.cameraY & 0xFFFFFFFE);
            final int newTile = (this.cameraY >> 4) - oldTile;
            if (newTile == 0)
            {
                continue;
            }
            this.offsetY += (short) (newTile << 3);
            if (this.offsetY < 0)
            {
                this.offsetY = (short) (this.bufHeight - 8);
            }
            else if (this.offsetY >= this.bufHeight)
            {
                this.offsetY = 0;
            }
            if (newTile > 0)
            {
                final int newRow;
                if ((newRow = this.cameraY + (this.bufHeight << 1) - 16 >> 4) < this.mapHeight)
                {
                    int drawRow = this.offsetY + this.bufHeight;
                    drawRow -= 8;
                    if (drawRow >= this.bufHeight)
                    {
                        drawRow -= this.bufHeight;
                    }
                    // redrawColumnStrip takes the map row as its col argument and draws it across
                    // the buffer at drawRow.
                    this.redrawColumnStrip(drawRow, newRow);
                    final int oldRowBottom;
                    if ((oldRowBottom = (this.cameraY >> 4) + this.tilesHigh + 5) < this.mapHeight)
                    {
                        final int nMinCol;
                        this.refreshTiles(nMinCol = (this.cameraX >> 4) - 5, oldRowBottom, nMinCol + this.tilesWide + 5, oldRowBottom);
                        continue;
                    }
                    continue;
                }
                else
                {
                    continue;
                }
            }
            else
            {
                final int marginRow;
                if ((marginRow = this.cameraY >> 4) >= 0)
                {
                    this.redrawColumnStrip(this.offsetY, marginRow);
                    final int oldRowTop;
                    if ((oldRowTop = (this.cameraY >> 4) - 5) >= 0)
                    {
                        final int nMinCol2;
                        this.refreshTiles(nMinCol2 = (this.cameraX >> 4) - 5, oldRowTop, nMinCol2 + this.tilesWide + 5, oldRowTop);
                        continue;
                    }
                    continue;
                }
                else
                {
                    continue;
                }
            }
        }
    }

    /**
     * Clamps the tile rectangle to the map and passes every positive layer-1 cell to
     * GameLevel.spawnEntity. getTile decodes the row from its start for each cell, so the cost
     * grows with both the rectangle and the row length.
     */
    private void refreshTiles(final int x0, final int y0, final int x1, final int y1)
    {
        final int minX = Math.max(0, x0);
        final int minY = Math.max(0, y0);
        final int maxX = Math.min(this.mapWidth - 1, x1);
        for (int maxY = Math.min(this.mapHeight - 1, y1), y = minY; y <= maxY; ++y)
        {
            for (int x = minX; x <= maxX; ++x)
            {
                final int tile;
                if ((tile = this.getTile((byte) 1, x, y)) > 0)
                {
                    GameLevel.spawnEntity(tile, x, y);
                }
            }
        }
    }

    /**
     * Copies the ring buffer to the screen starting at (offsetX, offsetY). The main piece runs to
     * the buffer's right and bottom edges, and the wrapped columns, wrapped rows and corner follow
     * when the window crosses an edge. Example: offsetX = 40 on a 136-wide buffer draws buffer x
     * 40..135 at screen 0 and buffer x 0..39 at screen 96, all shifted left by dx.
     */
    protected final void paintViewport(final Graphics g)
    {
        // Sub-tile scroll in screen pixels, 0..7: the low four world bits, halved.
        final int dx = (this.cameraX & 0xF) >> 1;
        final int dy = (this.cameraY & 0xF) >> 1;
        final int w0 = this.mapBuffer.getWidth() - this.offsetX;
        final int h0 = this.mapBuffer.getHeight() - this.offsetY;
        BaseCanvas.drawImageRegion(g, this.mapBuffer, this.offsetX, this.offsetY, w0, h0, -dx, -dy);
        final int w2;
        if ((w2 = this.mapBuffer.getWidth() - w0) > 0)
        {
            BaseCanvas.drawImageRegion(g, this.mapBuffer, 0, this.offsetY, w2, h0, -dx + w0, -dy);
        }
        final int h2;
        if ((h2 = this.mapBuffer.getHeight() - h0) > 0)
        {
            BaseCanvas.drawImageRegion(g, this.mapBuffer, this.offsetX, 0, w0, h2, -dx, -dy + h0);
        }
        if (h2 > 0 && w2 > 0)
        {
            BaseCanvas.drawImageRegion(g, this.mapBuffer, 0, 0, w2, h2, -dx + w0, -dy + h0);
        }
    }

    /**
     * Paints one column of tiles, taking the map x from row and starting at the camera's top tile
     * row. The first count tiles fill from offsetY down to the buffer's bottom edge, and the rest
     * wrap to the top, so the column lines up with the ring layout.
     */
    private void redrawRowStrip(final int dst, final int row)
    {
        final int col = this.cameraY >> 4;
        final int count = this.mapBuffer.getHeight() - this.offsetY >> 3;
        this.drawTileBlock(dst, this.offsetY, 0, 1, row, col, count);
        this.drawTileBlock(dst, 0, 0, 1, row, col + count, this.tilesHigh - count);
    }

    /**
     * Paints one row of tiles, taking the map y from col and starting at the camera's left tile
     * column. The first count tiles fill from offsetX to the buffer's right edge, and the rest
     * wrap to the left edge.
     */
    private void redrawColumnStrip(final int dst, final int col)
    {
        final int row = this.cameraX >> 4;
        final int count = this.mapBuffer.getWidth() - this.offsetX >> 3;
        this.drawTileBlock(this.offsetX, dst, 1, 0, row, col, count);
        this.drawTileBlock(0, dst, 1, 0, row + count, col, this.tilesWide - count);
    }

    /**
     * Draws count 8×8 cells from layer 0 into mapBuffer, stepping through the map and the buffer
     * together. Id 0, and any byte above 127 that reads as negative, becomes tileset cell 0.
     * Example: with 16 tiles per tileset row, id 20 becomes cell 19, read from source (24, 8).
     */
    private void drawTileBlock(int dstX, int dstY, final int stepX, final int stepY, int tx, int ty, final int count)
    {
        for (int k = 0; k < count; ++k)
        {
            int tile;
            if ((tile = this.tileData[0][ty][tx] - 1) < 0)
            {
                tile = 0;
            }
            final int sx = tile % this.tileWidths[0] << 3;
            final int sy = tile / this.tileWidths[0] << 3;
            BaseCanvas.drawImageRegion(this.mapGraphics, this.tileImages[0], sx, sy, 8, 8, dstX, dstY);
            tx += stepX;
            ty += stepY;
            dstX += (stepX << 3);
            dstY += (stepY << 3);
        }
    }

    /**
     * Puts the popup back to idle with no remembered trigger point.
     */
    protected final void resetPopup()
    {
        this.popState = 0;
        this.popSlide = 0;
        this.popCursorX = -1;
        this.popCursorY = -1;
        this.popIdle = 0;
    }

    /**
     * Opens the popup with action 0 when it is idle and the cursor has moved to a new spot. The
     * spot is recorded so updatePopup can close the popup early once the cursor moves more
     * than 32 units away from it.
     */
    protected final void setCursor(final short cx, final short cy)
    {
        if (this.popState == 0 && (this.popCursorX != cx || this.popCursorY != cy))
        {
            this.openPopup((byte) 0);
            this.popCursorX = cx;
            this.popCursorY = cy;
            this.popIdle = 0;
        }
    }

    /**
     * Ignored unless the popup is idle, so a popup that is already open is never restarted or
     * given new text.
     */
    protected final void openPopup(final byte action)
    {
        if (this.popState == 0)
        {
            this.popupView.play("pop");
            this.popState = 1;
            this.popAction = action;
            this.popText.setLength(0);
            this.popText.append((Object) this.popLabels[this.popAction]);
        }
    }

    /**
     * Advances the popup one tick. Example with popTarget 30: five ticks sliding in 6 pixels each,
     * up to 50 ticks holding, then five ticks sliding out. In idle, the remembered trigger point
     * is forgotten on the tick that finds popIdle above 100, so the same spot can open the popup
     * again.
     */
    protected final void updatePopup()
    {
        switch (this.popState)
        {
            case 0:
            {
                if (this.popCursorX != -1 && this.popIdle++ > 100)
                {
                    this.popCursorX = -1;
                    this.popCursorY = -1;
                    this.popIdle = 0;
                    return;
                }
                break;
            }

            case 1:
            {
                this.popupView.advance();
                this.popSlide += 6;
                if (this.popSlide >= this.popTarget)
                {
                    this.popSlide = this.popTarget;
                    this.popState = 3;
                    this.popTimer = 0;
                    return;
                }
                break;
            }

            case 2:
            {
                // This method never leaves state 2 on its own.
                this.popupView.advance();
                return;
            }

            case 3:
            {
                this.popupView.advance();
                if (this.popAction == 0)
                {
                    final int dx = this.cursorX - this.popCursorX;
                    final int dy = this.cursorY - this.popCursorY;
                    // Moving far from the trigger point pushes the timer to its limit, so the
                    // popup starts closing on this same tick.
                    if (Math.abs(dx) > 32 || Math.abs(dy) > 32)
                    {
                        this.popTimer = 50;
                    }
                }
                if (++this.popTimer >= 50)
                {
                    this.popState = 4;
                    return;
                }
                break;
            }

            case 4:
            {
                this.popupView.advance();
                this.popSlide -= 6;
                if (this.popSlide <= 0)
                {
                    this.popSlide = 0;
                    this.popState = 0;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Draws the popup, clipped to the play area, rising out of bottomBarY + popTarget as popSlide
     * grows, with its text wrapped in the popOffsets rectangle. It then redraws the HUD parts
     * flagged in pendingDraw, horizontally centred by the translation of the top frame's width.
     * Each part is a sheet region with its number drawn in the middle. pendingDraw is then
     * cleared, so the HUD repaints only when some code flags it again.
     */
    protected final void paintHud(final Graphics g)
    {
        if (this.popSlide > 0)
        {
            g.setClip(0, this.viewTop, this.viewWidth, this.viewHeight);
            final int x = 128 - this.popSpan;
            final int y = this.bottomBarY + (this.popTarget - this.popSlide);
            this.popupView.draw(g, x, y);
            BaseCanvas.defaultFont.drawWrapped(g, this.popText, x + this.popOffsets[0] + (this.popOffsets[2] >> 1), y + this.popOffsets[1] + (this.popOffsets[3] >> 1), this.popOffsets[2], -1);
            g.setClip(0, 0, 128, 160);
        }
        if (GameBase.pendingDraw == 0)
        {
            return;
        }
        BaseCanvas.setTranslation(128 - this.spriteSheet.computeBounds(0, 0, null)[2] >> 1, 0);
        if ((GameBase.pendingDraw & 0x1) != 0x0)
        {
            this.spriteSheet.paintFrame(g, 0, 0, 0, 0);
            this.spriteSheet.paintFrame(g, 1, 0, 0, this.bottomBarY);
            // -1 sets every bit, so a full bar redraw also redraws every part below.
            GameBase.pendingDraw = -1;
        }
        if ((GameBase.pendingDraw & 0x2) != 0x0)
        {
            final short[] rect = this.spriteSheet.getFrameBox(0, 0, 1, null);
            this.spriteSheet.drawClipped(g, 0, 0, 0, 0, rect);
            if (this.livesCount >= 0)
            {
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.livesCount);
                final int x = rect[0] + (rect[2] - BaseCanvas.defaultFont.stringWidth(this.textBuffer) >> 1);
                final int y = rect[1] + (rect[3] - BaseCanvas.defaultFont.getHeight() >> 1);
                BaseCanvas.defaultFont.drawString(g, this.textBuffer, x, y, 0);
            }
        }
        if ((GameBase.pendingDraw & 0x8) != 0x0)
        {
            final short[] rect = this.spriteSheet.getFrameBox(0, 0, 2, null);
            this.spriteSheet.drawClipped(g, 0, 0, 0, 0, rect);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.bombCount);
            final int x = rect[0] + (rect[2] - BaseCanvas.defaultFont.stringWidth(this.textBuffer) >> 1);
            final int y = rect[1] + (rect[3] - BaseCanvas.defaultFont.getHeight() >> 1);
            BaseCanvas.defaultFont.drawString(g, this.textBuffer, x, y, 0);
        }
        if ((GameBase.pendingDraw & 0x80) != 0x0)
        {
            final short[] rect = this.spriteSheet.getFrameBox(0, 0, 4, null);
            this.spriteSheet.drawClipped(g, 0, 0, 0, 0, rect);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.livesCount);
            final short x = rect[0];
            final short y = rect[1];
            if (this.healthValue < GameBase.maxHealthScale)
            {
                // Blacks out the missing share on the right. Example: width 40 at health 3 of 4
                // gives 40 − 30 = 10 pixels covered. translateX is added to match the translation
                // the sheet drawing uses.
                final int hpWidth = rect[2] - rect[2] * this.healthValue / GameBase.maxHealthScale;
                g.setColor(0);
                g.fillRect(x + rect[2] - hpWidth + BaseCanvas.translateX, y, hpWidth, rect[3]);
            }
        }
        if ((GameBase.pendingDraw & 0x20) != 0x0)
        {
            final short[] rect = this.spriteSheet.getFrameBox(1, 0, 2, null);
            rect[1] += this.bottomBarY;
            this.spriteSheet.drawClipped(g, 1, 0, 0, this.bottomBarY, rect);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.itemsCollected);
            final int x = rect[0] + (rect[2] >> 1);
            final int y = rect[1] + (rect[3] - BaseCanvas.defaultFont.getHeight() >> 1);
            BaseCanvas.defaultFont.drawString(g, this.textBuffer, x, y, 1);
        }
        if ((GameBase.pendingDraw & 0x4) != 0x0)
        {
            final short[] rect = this.spriteSheet.getFrameBox(1, 0, 1, null);
            rect[1] += this.bottomBarY;
            this.spriteSheet.drawClipped(g, 1, 0, 0, this.bottomBarY, rect);
            this.textBuffer.setLength(0);
            this.textBuffer.append(GameBase.score);
            final int x = rect[0] + (rect[2] >> 1);
            final int y = rect[1] + (rect[3] - BaseCanvas.defaultFont.getHeight() >> 1);
            BaseCanvas.defaultFont.drawString(g, BaseCanvas.scoreLabel, 5, y, 0);
            BaseCanvas.defaultFont.drawString(g, this.textBuffer, x, y, 1);
        }
        if ((GameBase.pendingDraw & 0x40) != 0x0)
        {
            final short[] rect = this.spriteSheet.getFrameBox(0, 0, 3, null);
            this.spriteSheet.drawClipped(g, 0, 0, 0, 0, rect);
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.levelValue);
            final int x = rect[0] + (rect[2] >> 1);
            final int y = rect[1] + (rect[3] >> 1);
            BaseCanvas.defaultFont.drawString(g, this.textBuffer, x, y, 3);
        }
        GameBase.pendingDraw = 0;
        BaseCanvas.setTranslation(0, 0);
        if (!softKeysHidden)
        {
            this.drawSelectionHints(g, -1, 8);
        }
    }

    /**
     * Loads the HUD sheet and reads its layout: the popup frame and text rectangle, the top and
     * bottom bar heights, the centre-top of parts 1–4 of frame 0, and part 2 of frame 1 moved into
     * the bottom bar. initViewport depends on the bar heights read here. Any exception is
     * swallowed, so a failed load leaves the fields it had not yet reached unchanged.
     */
    protected final void loadHud()
    {
        try
        {
            this.spriteSheet = Sprite.load("osd.csa3");
            this.popupView = new FrameAnimator();
            this.popupView.setSource(this.spriteSheet);
            this.spriteSheet.getSlotRect("pop", 0, "text", this.popOffsets);
            final short[] popRect = this.spriteSheet.getBounds("pop");
            this.popSpan = (short) (popRect[2] + popRect[0]);
            this.popTarget = popRect[3];
            BaseCanvas.updateScoreLabel();
            this.topBarHeight = this.spriteSheet.getBounds("top")[3];
            this.bottomBarHeight = this.spriteSheet.getBounds("bot")[3];
            this.bottomBarY = (short) (160 - this.bottomBarHeight);
            final short[] rect = this.spriteSheet.getFrameBox(0, 0, 1, null);
            this.livesBoxX = (short) (rect[0] + (rect[2] >> 1));
            this.livesBoxY = rect[1];
            final short[] rect2 = this.spriteSheet.getFrameBox(0, 0, 2, null);
            this.bombsBoxX = (short) (rect2[0] + (rect2[2] >> 1));
            this.bombsBoxY = rect2[1];
            final short[] rect3 = this.spriteSheet.getFrameBox(0, 0, 3, null);
            this.levelBoxX = (short) (rect3[0] + (rect3[2] >> 1));
            this.levelBoxY = rect3[1];
            final short[] rect4 = this.spriteSheet.getFrameBox(0, 0, 4, null);
            this.healthBoxX = (short) (rect4[0] + (rect4[2] >> 1));
            this.healthBoxY = rect4[1];
            final short[] rect5 = this.spriteSheet.getFrameBox(1, 0, 2, null);
            this.itemsBoxX = rect5[0];
            this.itemsBoxY = (short) (rect5[1] + this.bottomBarY);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Draws the pause box in one of three modes: the help page when helpOpen is set, else the
     * quit question's two rows when quitConfirmOpen is set, else the main four rows. The box is
     * 126 wide, so menuX is 1. It holds a title row plus one row per option at font height + 4,
     * centred on y = 80.
     * The bottom strip from y 145 down is then repainted and the soft-key labels drawn.
     */
    protected final void paintPauseMenu(final Graphics g)
    {
        if (this.helpOpen)
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
        }
        int options = 4;
        if (this.helpOpen)
        {
            options = 10;
        }
        if (this.quitConfirmOpen)
        {
            options = 2;
        }
        int menuW = Math.max(126, 115);
        if (menuW < 100)
        {
            menuW = 100;
        }
        final int fontH = BaseCanvas.defaultFont.getHeight();
        final int itemH = fontH + 2 + 2;
        final int menuX = (128 - menuW) / 2;
        int itemH2 = itemH * (options + 1);
        // Drop rows until the box fits on screen
        for (; itemH2 > 160 && options > 4; --options, itemH2 = itemH * (options + 1))
        {
        }
        int menuTopY = 80 - (itemH2 >> 1);
        g.setColor(4210752);
        g.drawRect(menuX - 1, menuTopY - 1, menuW + 1, itemH * (options + 1) + 1);
        g.setColor(0);
        g.fillRect(menuX, menuTopY, menuW, itemH);
        g.setColor(4210752);
        g.drawLine(menuX, menuTopY + itemH, menuX + menuW, menuTopY + itemH);
        g.setColor(0);
        g.fillRect(menuX, menuTopY + itemH + 1, menuW, itemH * options - 1);
        menuTopY += 4;
        this.textBuffer.setLength(0);
        if (this.helpOpen)
        {
            this.textBuffer.append((Object) this.menuLabels[7]);
        }
        else if (this.quitConfirmOpen)
        {
            this.textBuffer.append((Object) this.menuLabels[13]);
        }
        else
        {
            this.textBuffer.append((Object) this.menuLabels[6]);
        }
        BaseCanvas.defaultFont.drawString(g, this.textBuffer, 64, menuTopY, 1);
        int yCursor = menuTopY + (itemH - 2);
        if (this.helpOpen)
        {
            final int viewportY = yCursor;
            g.setColor(4210752);
            g.fillRect(menuX, viewportY - 1, menuW, itemH * options - 1);
            g.setColor(0);
            g.fillRect(menuX, viewportY + 5, menuW, itemH * options - 1 - 12);
            g.setColor(16777215);
            if (this.scrollOffset != 0)
            {
                g.drawLine(menuX + menuW / 2, viewportY, menuX + menuW / 2 + 3, viewportY + 3);
                g.drawLine(menuX + menuW / 2, viewportY, menuX + menuW / 2 - 3, viewportY + 3);
            }
            // scrollLimit comes from the previous paint, so on the first frame of the page this
            // test uses whatever limit was stored before.
            if (this.scrollOffset < this.scrollLimit - 9)
            {
                final int arrowBottomY = viewportY + itemH * options - 4;
                g.drawLine(menuX + menuW / 2, arrowBottomY, menuX + menuW / 2 + 3, arrowBottomY - 3);
                g.drawLine(menuX + menuW / 2, arrowBottomY, menuX + menuW / 2 - 3, arrowBottomY - 3);
            }
            this.textBuffer.setLength(0);
            this.textBuffer.append((Object) BaseCanvas.pageText);
            g.setClip(menuX, viewportY + 4, menuW, itemH * (options - 1));
            BaseCanvas.defaultFont.setLineSpacing(2);
            // The text rises by one line plus the 2-pixel spacing for each step of scrollOffset.
            // The spacing is put back to 0 right after, so other text keeps its normal spacing.
            this.scrollLimit = BaseCanvas.defaultFont.drawWrapped(g, this.textBuffer, menuX + (menuW >> 1), BaseCanvas.clipY + (viewportY + 6) - this.scrollOffset * (BaseCanvas.defaultFont.getHeight() + 2), menuW - 2, 1);
            BaseCanvas.defaultFont.setLineSpacing(0);
            g.setClip(68, 160 - BaseCanvas.defaultFont.getHeight() + 1, 60, BaseCanvas.defaultFont.getHeight() + 1);
            g.setColor(4210752);
            g.fillRect(0, 145, 128, 160);
            this.drawSelectionHints(g, -1, 9);
            return;
        }
        if (this.quitConfirmOpen)
        {
            for (int i = 0; i < options; ++i)
            {
                if (this.quitSelection == i)
                {
                    g.setColor(16711680);
                    g.fillRect(menuX + 2, yCursor, menuW - 4, itemH - 4);
                }
                yCursor += 2;
                this.textBuffer.setLength(0);
                if (i == 0)
                {
                    this.textBuffer.append((Object) this.menuLabels[12]);
                }
                else
                {
                    this.textBuffer.append((Object) this.menuLabels[11]);
                }
                BaseCanvas.defaultFont.drawString(g, this.textBuffer, 64, yCursor - 1, 1);
                yCursor += itemH - 2;
            }
            g.setColor(0);
            g.fillRect(0, 145, 128, 160);
            this.drawSelectionHints(g, 10, -1);
            return;
        }
        for (int j = 0; j < options; ++j)
        {
            if (this.menuIndex == j)
            {
                g.setColor(16711680);
                g.fillRect(menuX + 2, yCursor, menuW - 4, itemH - 4);
            }
            yCursor += 2;
            if (j == 1)
            {
                this.textBuffer.setLength(0);
                // The sound row shows label 1, a colon, and label 4 or 5 depending on the current
                // sound state.
                this.textBuffer.append(new StringBuffer().append((Object) this.menuLabels[1]).append(": ").toString());
                if (!BaseCanvas.isSoundOn())
                {
                    this.textBuffer.append((Object) this.menuLabels[5]);
                }
                else
                {
                    this.textBuffer.append((Object) this.menuLabels[4]);
                }
            }
            else
            {
                this.textBuffer.setLength(0);
                this.textBuffer.append((Object) this.menuLabels[j]);
            }
            BaseCanvas.defaultFont.drawString(g, this.textBuffer, 64, yCursor - 1, 1);
            yCursor += itemH - 2;
        }
        g.setColor(0);
        g.fillRect(0, 145, 128, 160);
        this.drawSelectionHints(g, 10, -1);
    }

    /**
     * Handles one tick of pause-menu input for whichever mode is showing. It asks for a full HUD
     * redraw every call and clears both static flags first. The page scrolls with isKeyDown, so it
     * repeats while a key is held. The lists use isKeyPressed and move one row per press. Leaving
     * by resume or exit calls leaveMenu.
     */
    protected final void updatePauseMenu()
    {
        boolean selected = false;
        GameBase.bPauseExit = false;
        GameBase.bActiveMenu = false;
        GameBase.pendingDraw = 1;
        if (this.helpOpen)
        {
            // This key code closes the page, whatever the scroll position; scrolling below still
            // uses this tick's keys.
            if (BaseCanvas.isKeyDown(4194304) && this.helpOpen)
            {
                this.helpOpen = false;
            }
            if (BaseCanvas.isKeyDown(2))
            {
                if (this.scrollOffset > 0)
                {
                    --this.scrollOffset;
                }
            }
            else if (BaseCanvas.isKeyDown(4) && this.scrollOffset < this.scrollLimit - 9)
            {
                ++this.scrollOffset;
            }
        }
        else if (this.quitConfirmOpen)
        {
            if (BaseCanvas.isKeyPressed(2))
            {
                --this.quitSelection;
                if (this.quitSelection < 0)
                {
                    this.quitSelection = 0;
                }
            }
            else if (BaseCanvas.isKeyPressed(4))
            {
                ++this.quitSelection;
                if (this.quitSelection > 1)
                {
                    this.quitSelection = 1;
                }
            }
            // Row 1 raises the exit flags and opens state 11; row 0 only closes the list. Either
            // way the list returns to row 0 next time.
            if (BaseCanvas.isKeyPressed(2097153))
            {
                this.quitConfirmOpen = false;
                if (this.quitSelection == 1)
                {
                    GameBase.bPauseExit = true;
                    GameConfig.exitRequested = true;
                    selected = true;
                    GameBase.bActiveMenu = true;
                    BaseCanvas.openStateByCode((byte) 11);
                }
                this.quitSelection = 0;
            }
        }
        else
        {
            if (BaseCanvas.isKeyPressed(2))
            {
                --this.menuIndex;
                if (this.menuIndex < 0)
                {
                    this.menuIndex = 0;
                }
            }
            else if (BaseCanvas.isKeyPressed(4))
            {
                ++this.menuIndex;
                if (this.menuIndex > 3)
                {
                    this.menuIndex = 3;
                }
            }
            // Row 1 toggles sound in place and row 2 opens the text page at its first line;
            // neither leaves the menu.
            if (this.menuIndex == 1)
            {
                if (BaseCanvas.isKeyPressed(2097152) || BaseCanvas.isKeyPressed(1))
                {
                    BaseCanvas.setSoundOn(!BaseCanvas.isSoundOn());
                }
            }
            else if (this.menuIndex == 2)
            {
                if (BaseCanvas.isKeyPressed(1) || BaseCanvas.isKeyPressed(2097152))
                {
                    this.scrollOffset = 0;
                    this.helpOpen = true;
                }
            }
            else if (BaseCanvas.isKeyPressed(1) || BaseCanvas.isKeyPressed(2097152))
            {
                if (this.menuIndex == 0)
                {
                    System.out.println(new StringBuffer().append("Active Menu = ").append(GameBase.bActiveMenu).append(" ").append("bPauseExit = ").append(GameBase.bPauseExit).toString());
                    GameBase.bActiveMenu = true;
                    selected = true;
                }
                else if (this.menuIndex == 3)
                {
                    // Resets menuIndex, so the main list shows row 0 when the two-row list closes.
                    this.quitConfirmOpen = true;
                    this.menuIndex = 0;
                }
            }
        }
        if (selected)
        {
            this.leaveMenu();
            // Cleared after leaveMenu, so bPauseExit is always false once this method returns.
            GameBase.bPauseExit = false;
        }
    }

    /**
     * Closes the pause menu.
     */
    protected abstract void leaveMenu();

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, so checked exceptions pass through
        // without a throws clause. The RuntimeException return type lets callers write throw
        // rethrow(e), which the compiler sees as ending the block.
        throw (T) thrown;
    }

    /**
     * Runs once at class initialisation, before any constructor, so maxHealthScale is already 4
     * when the constructor copies it into healthValue. fixedLow and fixedHigh hold 6 and 8 shifted
     * left by 16.
     */
    static
    {
        fixedLow = 393216;
        fixedHigh = 524288;
        GameBase.maxHealthScale = 4;
        GameBase.gravity = -13;
        // Unit steps indexed 0..3: up in negative y, right, down, then left, going around
        // clockwise.
        dirOffsets = new byte[][]
        {
            {
                0, -1
            },
            {
                1, 0
            },
            {
                0, 1
            },
            {
                -1, 0
            }
        };
        // Product of 7<<16 with itself through BaseCanvas.fixedMultiply, worked out once here.
        squareFixed = BaseCanvas.fixedMultiply(458752, 458752);
    }
}
