/*
 * Drives the game's front end on a 240x320 screen as a state machine covering language choice, the
 * sound prompt, the main menu, options, scrolling credits and help, a yes/no dialog, save-slot
 * choice, score clearing and a five-row high-score table with three-letter name entry.
 * loadResources sets everything up and enters the first state. After that, tick turns raw key
 * codes into the selectPressed and backPressed flags, animates the backdrop and runs the state's
 * logic, while drawBackdrop paints the backdrop and then the state's view. Every state is handled
 * in processState under an action code, and setMenuState sends the leave code to the old state and
 * the init code to the new one. Static fields hold the loaded texts, the shared spinner and the
 * stored score table, so they outlive any one screen instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main menu screen of the game. Handles language selection, options,
 * high scores display, game loading, and various sub-menu states.
 *
 * Menu state IDs:
 *   0  = Language selection
 *   1  = Sound prompt (select enables sound, back disables it)
 *   2  = Main menu
 *   3  = Options menu
 *   4  = Credits (scrolling text)
 *   5  = Help (scrolling text)
 *   6  = Confirmation dialog
 *   7  = Exit handler
 *   8  = Slot selection
 *   9  = Clear all scores
 *   10 = High scores list
 *   11 = New high score name entry
 *   12 = Idle
 *   13 = GameGraphics screen
 */
public final class MainMenuScreen extends BaseScreen {

    // ── Static state ────────────────────────────────────────────────────

    public static boolean firstRun = true;
    /**
     * Created on the first load only and reused afterwards. Its sequence data also supplies
     * labelWidth, infoGap and valueWidth, and it is updated and drawn only during slot selection.
     */
    public static SpriteAnimation sharedSpinner;
    /**
     * Set by tick when a select key arrives and reset by the state that acts on it.
     */
    public static boolean selectPressed = false;
    /**
     * Entry 28 of the menu texts, refreshed each time a language is loaded.
     */
    public static StringBuffer titleText;
    /**
     * Menu strings for the chosen language, read by fixed index throughout, such as 11 and 12 for
     * the dialog rows and 16 or 17 for the sound value. It is null until loadData runs and again
     * after releaseResources, and drawSoftKeyLabels reads it statically.
     */
    private static StringBuffer[] menuTexts;

    /**
     * When true, slot selection lets the cursor reach every ScoreTable entry instead of stopping
     * at the count of stored scores.
     */
    public static boolean hasAllScores = false;
    /**
     * Read from entry 2 of the "terap" sequence; it shifts the shared spinner left of the centred
     * level line in slot selection.
     */
    public static short labelWidth;

    // ── Menu type flag (set at construction) ────────────────────────────

    private byte menuType;

    // ── Fields ──────────────────────────────────────────────────────────

    // About text followed by the version
    private StringBuffer versionText;

    // Score slot descriptions (one per save slot)
    private StringBuffer[] saveNames;

    // Language names
    private String[] languageNames = {
        "English", "Fran\u00e7ais", "Italiano",
        "Deutsch", "Espa\u00f1ol", "Portuguese"
    };

    // Select button labels in each language
    private String[] selectLabels = {
        "Select", "S\u00e9lect.", "Scegli",
        "Ausw\u00e4hlen", "Seleccionar", "Seleccionar"
    };

    // Select language prompt titles
    private String[] selectTitles = {
        "Select Language", "S\u00e9lection de la langue",
        "Scegli la lingua", "Sprache w\u00e4hlen",
        "Seleccionar idioma", "Seleccionar idioma"
    };

    // Background images
    private Image logoImage;
    /**
     * Drawn as two side-by-side copies along the bottom edge and slid back and forth by tick.
     */
    private Image skylineImage;
    /**
     * Moved along a figure-of-eight path by tick and drawn behind the skyline.
     */
    private Image lightImage;

    // Animation
    private SpriteAnimation spinner;

    // Background scroll state
    private int skyOffset;
    /**
     * Either +1 or -1; it flips whenever skyOffset reaches either end of its range.
     */
    private int skyDirection = 1;
    /**
     * In degrees, advanced by 2 each tick and kept within 0..359.
     */
    private int lightAngle;
    /**
     * Top-left corner of lightImage: the orbit point minus half the image width.
     */
    private int lightX;
    private int lightY;

    // List layout
    private static short headerHeight;
    /**
     * Fixed at 240 and halved to get the x that titles are centred on.
     */
    private short areaWidth;
    private short titleHeight;
    /**
     * y just below the title and divider; listY sits 4 px under it.
     */
    private short listTopY;
    private short screenWidth;
    /**
     * Despite the name this holds a height: 320 minus listTopY minus one soft-key row. listTopY +
     * listBottomY is therefore the top of the soft-key row, which is where the scroll arrows are
     * placed.
     */
    private short listBottomY;
    private short listX;
    private short listY;
    private short listWidth;
    private short listHeight;
    /**
     * Extra pixels added to every row height; half of it pushes the text down inside the row.
     */
    private static short rowGap = 2;

    // High-score name entry flag
    private static boolean inHighScores = false;

    // Menu state variables
    private byte menuState = 0;
    /**
     * Number of whole text lines that fit in listHeight, set when credits or help is entered.
     */
    private int visibleRows;
    /**
     * Labels of the main menu, paired by position with languageCodes, which holds the state each
     * label leads to. Both arrays are built on the first entry to the main menu and then reused.
     */
    private StringBuffer[] languageOptions;
    private byte[] languageCodes;
    /**
     * Cursor into the main-menu list (languageOptions), not into the language names.
     */
    private byte languageCursor;
    private StringBuffer infoBuffer = new StringBuffer();
    /**
     * 0 is the sound toggle row and 1 is the clear-scores row.
     */
    private short optionCursor;
    /**
     * Index 0..5 into languageNames, selectLabels and selectTitles, and also the value loadData
     * stores as the chosen language.
     */
    private byte languageIndex;
    /**
     * Help scroll position in lines; scoreScrollMax is filled in by the help draw pass.
     */
    private short scoreScroll;
    private short scoreScrollMax;
    /**
     * Credits scroll position in lines; scrollMax is filled in by the credits draw pass.
     */
    private short scrollPos;
    private short scrollMax;

    // Info display widths
    private static short infoGap;
    /**
     * Read from entry 2 of the "spin1" sequence; it shifts the slot spinner left of the centred
     * second line.
     */
    private static short valueWidth;

    // Confirmation dialog state
    private short confirmCursor;
    /**
     * Target states of the confirmation dialog, together with the index of its title text;
     * showConfirm sets all three.
     */
    private byte confirmYesState;
    private byte confirmNoState;
    private short confirmHeaderIndex;

    // Slot selection state
    private short scoreIndex;
    /**
     * Highest selectable slot index, inclusive.
     */
    private short scoreCount;

    // Stored high score names and values
    static byte[][] defaultNames = {
        {'B', 'A', 'T'},
        {'M', 'A', 'N'},
        {'J', 'O', 'K'},
        {'P', 'E', 'N'},
        {'R', 'I', 'D'}
    };
    /**
     * Stored score table, kept highest first because new scores are inserted by rank. State 9
     * resets it and a confirmed name entry overwrites it.
     */
    static int[] defaultScores = {500, 400, 300, 200, 100};

    // Current high score display entries
    private static byte[][] scoreNames = {{'X', 'X', 'X'}, {'X', 'X', 'X'}, {'X', 'X', 'X'}, {'X', 'X', 'X'}, {'X', 'X', 'X'}};
    /**
     * Display copy, refilled from the stored table when states 10 or 11 start. A new entry is
     * edited here before being copied back.
     */
    private static int[] scoreValues = {0, 0, 0, 0, 0};

    // New-score insertion index (-1 = no achievement)
    private int newScoreRow;

    // Name entry active flag
    private boolean nameEntryActive = false;

    // Action flags
    private static boolean backPressed = false;
    /**
     * Set by drawSoftKeyLabels when no left label is drawn. While it is true, tick no longer turns
     * select keys into selectPressed, so those screens respond only to back.
     */
    private static boolean softKeyHidden = false;

    // ── Constructor ─────────────────────────────────────────────────────

    public MainMenuScreen(byte type) {
        // The type becomes the first menu state in loadResources: 0 starts at language selection,
        // and any non-zero type also reloads texts for the stored language.
        this.menuType = type;
        frameCount = 0;
    }

    // ── Lifecycle ───────────────────────────────────────────────────────

    /**
     * Initializes all menu resources.
     *
     * For a non-zero menu type the texts are first loaded for the stored
     * language. Then loads the resource pack, logos and images and sets up
     * the initial layout.
     */
    public final void loadResources() {
        GameEngine.gameState = 6;
        GameEngine.gameSubState = 0;

        syncFrame();

        // Any exception ends setup silently, so a failure partway leaves the later images, the
        // layout and the first state unset.
        try {
            // A non-zero type means a language was chosen earlier: loadData reloads its texts from
            // the index kept in saveSlot, then saveGame and loadSettings run.
            if (menuType != 0) {
                loadData(GameEngine.saveSlot);
                GameEngine.saveGame();
                GameEngine.loadSettings();
            }

            // The resource pack is loaded once into GameEngine and reused by later loads and by
            // both spinners.
            if (GameEngine.resourcePack == null) {
                GameEngine.resourcePack = ResourceLoader.load("stuff.csa3");
            }

            // Logo image
            syncFrame();
            logoImage = GameEngine.loadImage("menulogo.png");

            // Spinner animation
            syncFrame();
            spinner = new SpriteAnimation(GameEngine.resourcePack);
            spinner.setSequence("spin1");
            // The shared spinner and the three offsets taken from entries 2 and 3 of the sequence
            // arrays are set only on the very first load; later loads keep them.
            if (sharedSpinner == null) {
                sharedSpinner = new SpriteAnimation(GameEngine.resourcePack);
                sharedSpinner.setSequence("terap");
                labelWidth = sharedSpinner.sheet.getSequence("terap")[2];
                infoGap = sharedSpinner.sheet.getSequence("terap")[3];
                valueWidth = sharedSpinner.sheet.getSequence("spin1")[2];
            }

            // Background images
            syncFrame();
            skylineImage = GameEngine.loadImage("skyline_tile.png");
            syncFrame();
            lightImage = GameEngine.loadImage("batlight.png");

            // Compute layout
            syncFrame();
            // The header reserves the logo height plus 10 px, or 20 px when there is no logo.
            if (logoImage != null) {
                headerHeight = (short) (logoImage.getHeight() + 10);
            } else {
                headerHeight = 20;
            }
            areaWidth = (short) 240;
            titleHeight = (short) (GameEngine.font.lineHeight() + 2);
            // Example with a 90 px logo and 16 px lines: headerHeight 100, titleHeight 18,
            // listTopY 117, listBottomY 320-117-18 = 185, listY 121, listWidth 232, listHeight
            // 177.
            listTopY = (short) (headerHeight + titleHeight - 1);
            screenWidth = (short) 240;
            listBottomY = (short) (320 - listTopY);
            listBottomY -= GameEngine.font.lineHeight() + rowGap;

            listX = 4;
            listY = (short) (listTopY + 4);
            listWidth = (short) (screenWidth - 8);
            listHeight = (short) (listBottomY - 8);

            // menuState is still 0 here, so state 0 receives the leave code before the
            // constructor's type is initialised as the current state.
            setMenuState(menuType);
        } catch (Exception ex) {
        }
    }

    /**
     * Releases all loaded resources. Sets image and array references
     * to null so the garbage collector can reclaim them.
     */
    public final void releaseResources() {
        // menuTexts is static, so clearing it affects every instance; loadData must run again
        // before any screen that draws menu texts.
        menuTexts = null;
        logoImage = null;
        skylineImage = null;
        spinner = null;
        saveNames = null;
        lightImage = null;
        GameGraphics.release();
        GameEngine.releaseAll();
    }

    // ── Private helpers ─────────────────────────────────────────────────

    /**
     * Stores the given language and loads the menu, help and about texts for it.
     *
     * @param slot the language index to load
     */
    private void loadData(int slot) {
        // The parameter is a language index. Storing it in saveSlot is what lets a later non-zero
        // menu type reload the same language.
        GameEngine.saveSlot = (byte) slot;
        GameEngine.clearRecords();
        // Section 1 of m.cxt holds the menu strings and section 3 the per-slot names. Help and
        // about texts come from section 1 of their own files.
        menuTexts = GameEngine.loadTextArray("m.cxt", 1);
        titleText = menuTexts[28];
        GameEngine.helpText = GameEngine.loadText("h.cxt", 1);
        versionText = GameEngine.loadText("a.cxt", 1);
        saveNames = GameEngine.loadTextArray("m.cxt", 3);
        // versionText is loaded fresh on each call, so the version is appended exactly once per
        // load.
        versionText.append(" ");
        versionText.append("1.0.0");
        firstRun = false;
    }

    /**
     * Transitions to a new menu state after leaving the current one.
     */
    private void setMenuState(byte newState) {
        // The old state gets code 3 while menuState still names it, and code 4 runs only after the
        // switch, so the init sees the new state. An init may itself call setMenuState (state 7,
        // and state 11 falling back to 10), which nests a second switch.
        if (menuState >= 0) {
            processState((byte) 3, null);
        }
        menuState = newState;
        processState((byte) 4, null);
    }

    /**
     * Executes the menu logic for the current state.
     *
     * Action codes:
     *   1 = Tick (update logic and input handling)
     *   2 = Draw (render the menu)
     *   3 = Leave the state
     *   4 = Initialize (set up state-specific resources)
     */
    private void processState(byte action, Graphics graphics) {
        // Tick passes a null graphics, so only the draw code (2) may use it. Codes a case does not
        // handle do nothing.
        switch (menuState) {
            // State 0: Language selection
            case 0:
                if (action == 1) {
                    // Key 2 moves up and key 4 moves down; both stop at the list ends rather than
                    // wrapping.
                    if (GameEngine.keyPressed(2) && languageIndex > 0) {
                        languageIndex--;
                    }
                    if (GameEngine.keyPressed(4) && languageIndex < languageNames.length - 1) {
                        languageIndex++;
                    }
                    if (selectPressed) {
                        selectPressed = false;
                        // A frame is painted and flushed with canvasBusy set before the text load,
                        // and again after state 1 is entered and the flag is cleared, so the
                        // screen is redrawn on both sides of the load.
                        GameEngine.canvasBusy = true;
                        GameEngine.paint(GameEngine.canvas.graphicsBuffer);
                        ((GameCanvas) GameEngine.canvas).flushGraphics();
                        loadData(languageIndex);
                        setMenuState((byte) 1);
                        GameEngine.canvasBusy = false;
                        GameEngine.paint(GameEngine.canvas.graphicsBuffer);
                        ((GameCanvas) GameEngine.canvas).flushGraphics();
                    }
                    return;
                }
                if (action == 2) {
                    // Drawn from the fixed tables rather than menuTexts, which may not be loaded
                    // yet on this screen.
                    String title = selectTitles[languageIndex];
                    Graphics g = graphics;
                    MainMenuScreen self = this;
                    GameEngine.fillArea(g, 0, 0, 240, 320);
                    int centerX = 0 + (self.areaWidth >> 1);
                    int centerY = headerHeight + (self.titleHeight >> 1);
                    int tw = GameEngine.font.textWidth(title);
                    int th = 0;
                    GameEngine.font.drawText(g, title, centerX, centerY, 3);
                    g.setColor(0xffffff);
                    int lineY = centerY + ((GameEngine.font.lineHeight() >> 1) + 2);
                    int margin = 20;
                    int lineStart = Math.max(0, margin);
                    int lineEnd = 240 - lineStart;
                    drawDividerLine(g, lineStart, lineEnd, lineY);
                    GameEngine.fillArea(graphics, listX, listY, listWidth, listHeight);
                    int itemY = listY;
                    for (int i = 0; i < languageNames.length; i++) {
                        String item = languageNames[i];
                        boolean selected = i == languageIndex;
                        int y = itemY;
                        String itemSb = item;
                        Graphics dg = graphics;
                        MainMenuScreen ds = this;
                        // The selected row gets a red bar as tall as one row, spanning the screen
                        // width minus 2.
                        if (selected) {
                            dg.setColor(0xff0000);
                            dg.fillRect(0, y, ds.screenWidth - 2, GameEngine.font.lineHeight() + rowGap);
                        }
                        GameEngine.font.drawText(dg, itemSb, 120, y + (rowGap >> 1), 1);
                        itemY += GameEngine.font.lineHeight() + rowGap;
                    }
                    GameEngine.fillArea(graphics, 0, 0, 240, 320);
                    // The select label sits in the bottom-left corner, one row height above the
                    // bottom edge, in the language under the cursor.
                    int labelY = GameEngine.font.lineHeight() + rowGap;
                    GameEngine.font.drawText(graphics, selectLabels[languageIndex], 2, 320 - labelY, 0);
                }
                break;

            // State 1: Sound prompt
            case 1:
                if (action == 1) {
                    boolean keyPressed = false;
                    // Select turns sound on and reapplies settings; the cancel key turns it off.
                    // Either one leaves this prompt.
                    if (selectPressed) {
                        selectPressed = false;
                        GameEngine.setSound(true);
                        GameEngine.loadSettings();
                        keyPressed = true;
                    } else if (GameEngine.keyPressed(4194304)) {
                        GameEngine.setSound(false);
                        keyPressed = true;
                    }
                    if (keyPressed) {
                        // If GameGraphics is available and in state 0, its screen (13) runs before
                        // the main menu; otherwise the main menu opens directly.
                        if (GameGraphics.isAvailable() && GameGraphics.getState() == 0) {
                            setMenuState((byte) 13);
                        } else {
                            setMenuState((byte) 2);
                        }
                    }
                    return;
                }
                if (action == 2) {
                    StringBuffer text = menuTexts[27];
                    drawTitledHeader(graphics, text);
                    drawSoftKeyLabels(graphics, (short) 11, (short) 12);
                }
                break;

            // State 2: Main menu
            case 2:
                if (action == 1) {
                    if (GameEngine.keyPressed(2)) {
                        // Clamped with min and max, so the cursor stays within the list without
                        // wrapping.
                        languageCursor = (byte) Math.max(languageCursor - 1, 0);
                    }
                    if (GameEngine.keyPressed(4)) {
                        languageCursor = (byte) Math.min(languageCursor + 1, languageOptions.length - 1);
                    }
                    if (selectPressed) {
                        selectPressed = false;
                        // With no stored scores, the first entry skips slot selection and starts
                        // game 0 at once, painting with canvasBusy set before and cleared after.
                        if (languageCursor == 0 && ScoreTable.countScores() <= 0) {
                            GameEngine.canvasBusy = true;
                            GameEngine.paint(GameEngine.canvas.graphicsBuffer);
                            ((GameCanvas) GameEngine.canvas).flushGraphics();
                            GameEngine.startGame(0);
                            GameEngine.canvasBusy = false;
                            GameEngine.paint(GameEngine.canvas.graphicsBuffer);
                            ((GameCanvas) GameEngine.canvas).flushGraphics();
                            return;
                        }
                        // Any other choice jumps to the state stored beside the label.
                        setMenuState(languageCodes[languageCursor]);
                    }
                    if (GameEngine.keyPressed(4194304)) {
                        // Cancel opens the dialog titled by text 22: yes goes to the exit handler
                        // (7) and no comes back here.
                        showConfirm((short) 22, (byte) 7, (byte) 2);
                    }
                    return;
                }
                if (action == 2) {
                    // The main menu has no title, so its rows start at headerHeight and the
                    // cleared area is listHeight + titleHeight tall, covering the space a title
                    // would use.
                    short menuY = headerHeight;
                    short menuW = listHeight;
                    GameEngine.fillArea(graphics, listX, menuY, listWidth, menuW + titleHeight);
                    int itemY = menuY;
                    for (int i = 0; i < languageOptions.length; i++) {
                        boolean selected = i == languageCursor;
                        drawListItem(graphics, languageOptions[i], itemY, selected);
                        itemY += GameEngine.font.lineHeight() + rowGap;
                    }
                    drawSoftKeyLabels(graphics, (short) 18, (short) 20);
                } else if (action == 4) {
                    // Five entries, or six when GameGraphics is available, in state 1 and has
                    // data; the extra entry goes fourth and idx shifts the later ones. Targets are
                    // 8 slot selection, 3 options, 10 high scores, 13 service, 5 help and 4
                    // credits.
                    if (languageOptions == null) {
                        int itemCount = 5;
                        boolean hasGameService = GameGraphics.isAvailable() && GameGraphics.getState() == 1 && GameGraphics.getData() != null;
                        if (hasGameService) {
                            itemCount++;
                        }
                        languageOptions = new StringBuffer[itemCount];
                        languageCodes = new byte[itemCount];
                        int idx = 0;
                        languageOptions[0] = menuTexts[0];
                        languageCodes[idx++] = 8;
                        languageOptions[1] = menuTexts[1];
                        languageCodes[idx++] = 3;
                        languageOptions[2] = menuTexts[2];
                        languageCodes[idx++] = 10;
                        if (hasGameService) {
                            languageOptions[3] = new StringBuffer(GameGraphics.getData());
                            languageCodes[idx++] = 13;
                        }
                        languageOptions[idx] = menuTexts[3];
                        languageCodes[idx++] = 5;
                        languageOptions[idx] = menuTexts[4];
                        languageCodes[idx] = 4;
                    }
                }
                break;

            // State 3: Options menu
            case 3:
                if (action == 1) {
                    if (GameEngine.keyPressed(2) && optionCursor > 0) {
                        optionCursor--;
                    }
                    if (GameEngine.keyPressed(4) && optionCursor < 1) {
                        optionCursor++;
                    }
                    // Select on row 0 toggles sound and saves it at once. On row 1 it opens the
                    // dialog titled by text 24, where yes clears scores (9) and no returns to
                    // options.
                    if (optionCursor == 0) {
                        if (selectPressed) {
                            selectPressed = false;
                            GameEngine.setSound(!GameEngine.isSoundOn());
                            GameEngine.saveGame();
                            GameEngine.loadSettings();
                        }
                    } else if (selectPressed) {
                        selectPressed = false;
                        showConfirm((short) 24, (byte) 9, (byte) 3);
                    }
                    if (GameEngine.keyPressed(4194304)) {
                        // Back stops the music before returning to the main menu.
                        GameEngine.stopMusic();
                        setMenuState((byte) 2);
                    }
                    return;
                }
                if (action == 2) {
                    // Rows start at listY, held in menuW. Row 0 reads text 5, a space, then text
                    // 17 when sound is on or text 16 when it is off.
                    short menuW = listY;
                    infoBuffer.setLength(0);
                    infoBuffer.append(menuTexts[5]);
                    infoBuffer.append(" ");
                    StringBuffer soundText = menuTexts[GameEngine.isSoundOn() ? 17 : 16];
                    infoBuffer.append(soundText);
                    StringBuffer optText = menuTexts[1];
                    drawTitledHeader(graphics, optText);
                    GameEngine.fillArea(graphics, listX, listY, listWidth, listHeight);
                    drawListItem(graphics, infoBuffer, menuW, optionCursor == 0);
                    int itemY = menuW + (GameEngine.font.lineHeight() + rowGap);
                    drawListItem(graphics, menuTexts[25], itemY, optionCursor == 1);
                    drawSoftKeyLabels(graphics, (short) 18, (short) 19);
                } else if (action == 4) {
                    optionCursor = 0;
                }
                break;

            // State 4: Credits (scrolling text)
            case 4:
                if (action == 1) {
                    // keyHeld rather than keyPressed, so holding the key scrolls one line per
                    // tick. The upper bound is scrollMax - visibleRows, floored at 0: with 30
                    // lines and 11 visible, scrollPos runs 0..19.
                    if (GameEngine.keyHeld(4)) {
                        short maxScroll = scrollMax;
                        int viewH = visibleRows;
                        scrollPos = (short) Math.min(scrollPos + 1, Math.max(0, maxScroll - viewH));
                    }
                    if (GameEngine.keyHeld(2)) {
                        scrollPos = (short) Math.max(scrollPos - 1, 0);
                    }
                    if (backPressed) {
                        backPressed = false;
                        setMenuState((byte) 2);
                    }
                    return;
                }
                if (action == 2) {
                    int lineY = listY;
                    // The text shifts up by whole lines. scrollMax takes drawWrapped's result and
                    // is compared with visibleRows as a line count, so before the first draw the
                    // bound is 0 and scrolling down stays at 0.
                    lineY = (int) lineY - scrollPos * GameEngine.font.lineHeight();
                    int viewH = visibleRows;
                    StringBuffer headerText = menuTexts[4];
                    drawTitledHeader(graphics, headerText);
                    GameEngine.fillArea(graphics, listX, listY, listWidth, viewH * GameEngine.font.lineHeight());
                    scrollMax = (short) GameEngine.font.drawWrapped(graphics, versionText, 120, lineY, listWidth, 1);
                    // No left label, which sets softKeyHidden and stops select keys from being
                    // mapped; only back leaves this screen.
                    drawSoftKeyLabels(graphics, (short) -1, (short) 19);
                    // The up arrow (x 112) sits at the top of the soft-key row once the text is
                    // scrolled; the down arrow (x 128) sits 9 px lower while more text lies below.
                    if (scrollPos != 0) {
                        drawScrollArrow(graphics, 112, listTopY + listBottomY, 1);
                    }
                    if (scrollPos < scrollMax - viewH) {
                        drawScrollArrow(graphics, 128, listTopY + listBottomY + 9, -1);
                    }
                } else if (action == 4) {
                    scrollPos = 0;
                    scrollMax = 0;
                    // Example: listHeight 177 with 16 px lines gives 11 visible rows.
                    visibleRows = listHeight / GameEngine.font.lineHeight();
                }
                break;

            // State 5: Help (scrolling text)
            case 5:
                if (action == 1) {
                    // Same scrolling as credits, using the help text and the score-scroll fields.
                    if (GameEngine.keyHeld(4)) {
                        short maxScroll = scoreScrollMax;
                        int viewH = visibleRows;
                        scoreScroll = (short) Math.min(scoreScroll + 1, Math.max(0, maxScroll - viewH));
                    }
                    if (GameEngine.keyHeld(2)) {
                        scoreScroll = (short) Math.max(scoreScroll - 1, 0);
                    }
                    if (backPressed) {
                        backPressed = false;
                        setMenuState((byte) 2);
                    }
                    return;
                }
                if (action == 2) {
                    int lineY = listY;
                    lineY = (int) lineY - scoreScroll * GameEngine.font.lineHeight();
                    int viewH = visibleRows;
                    StringBuffer headerText = menuTexts[3];
                    drawTitledHeader(graphics, headerText);
                    GameEngine.fillArea(graphics, listX, listY, listWidth, viewH * GameEngine.font.lineHeight());
                    StringBuffer helpText = GameEngine.helpText;
                    scoreScrollMax = (short) GameEngine.font.drawWrapped(graphics, helpText, 120, lineY, listWidth, 1);
                    drawSoftKeyLabels(graphics, (short) -1, (short) 19);
                    if (scoreScroll != 0) {
                        drawScrollArrow(graphics, 112, listTopY + listBottomY, 1);
                    }
                    // The down arrow shows whenever scoreScroll differs from scoreScrollMax -
                    // visibleRows.
                    if (scoreScroll != scoreScrollMax - viewH) {
                        drawScrollArrow(graphics, 128, (listTopY + listBottomY) + 9, -1);
                    }
                } else if (action == 4) {
                    scoreScroll = 0;
                    scoreScrollMax = 0;
                    visibleRows = listHeight / GameEngine.font.lineHeight();
                }
                break;

            // State 6: Confirmation dialog
            case 6:
                if (action == 1) {
                    // Uses keyHeld, so the cursor keeps stepping each tick while a key is held,
                    // clamped to the two rows.
                    if (GameEngine.keyHeld(2) && confirmCursor > 0) {
                        confirmCursor--;
                    }
                    if (GameEngine.keyHeld(4) && confirmCursor < 1) {
                        confirmCursor++;
                    }
                    if (selectPressed) {
                        selectPressed = false;
                        // Row 0 (text 12) follows confirmNoState and row 1 (text 11) follows
                        // confirmYesState. Init puts the cursor on row 0, so an immediate select
                        // takes the no path.
                        if (confirmCursor == 0) {
                            setMenuState(confirmNoState);
                        } else {
                            setMenuState(confirmYesState);
                        }
                    }
                    return;
                }
                if (action == 2) {
                    drawTitledHeader(graphics, menuTexts[confirmHeaderIndex]);
                    GameEngine.fillArea(graphics, listX, listY, listWidth, listHeight);
                    short itemY = listY;
                    drawListItem(graphics, menuTexts[12], itemY, confirmCursor == 0);
                    int nextY = itemY + (GameEngine.font.lineHeight() + rowGap);
                    drawListItem(graphics, menuTexts[11], nextY, confirmCursor == 1);
                    drawSoftKeyLabels(graphics, (short) 18, (short) -1);
                } else if (action == 4) {
                    confirmCursor = 0;
                }
                break;

            // State 7: Exit handler
            case 7:
                if (action == 4) {
                    // When GameGraphics is available and in state 2, exit goes through its screen,
                    // and state 13 exits the game once the service reports done in state 2.
                    if (GameGraphics.isAvailable() && GameGraphics.getState() == 2) {
                        setMenuState((byte) 13);
                        return;
                    }
                    GameEngine.canvasBusy = true;
                    GameEngine.paint(GameEngine.canvas.graphicsBuffer);
                    ((GameCanvas) GameEngine.canvas).flushGraphics();
                    GameEngine.exitGame();
                }
                return;

            // State 8: Slot selection
            case 8:
                if (action == 1) {
                    // Key 16 steps right and key 8 left, matching the side arrows. The range
                    // 0..scoreCount is inclusive, so a scoreCount of 2 gives three slots.
                    if (GameEngine.keyPressed(16)) {
                        scoreIndex = (short) Math.min(scoreCount, scoreIndex + 1);
                    }
                    if (GameEngine.keyPressed(8)) {
                        scoreIndex = (short) Math.max(0, scoreIndex - 1);
                    }
                    if (selectPressed) {
                        selectPressed = false;
                        GameEngine.canvasBusy = true;
                        GameEngine.paint(GameEngine.canvas.graphicsBuffer);
                        ((GameCanvas) GameEngine.canvas).flushGraphics();
                        GameEngine.startGame(scoreIndex);
                        GameEngine.canvasBusy = false;
                        GameEngine.paint(GameEngine.canvas.graphicsBuffer);
                        ((GameCanvas) GameEngine.canvas).flushGraphics();
                        return;
                    }
                    if (GameEngine.keyPressed(4194304)) {
                        setMenuState((byte) 2);
                    }
                    // Both spinners advance only while slot selection is ticking.
                    spinner.update();
                    sharedSpinner.update();
                    return;
                }
                if (action == 2) {
                    StringBuffer text = menuTexts[23];
                    drawTitledHeader(graphics, text);
                    drawSoftKeyLabels(graphics, (short) 18, (short) 19);

                    short slotIndex = scoreIndex;
                    int slotY = listY;
                    // Each slot's packed int is split into the top byte, bits 16-23 and the low 15
                    // bits. For example, 0x03050064 gives 3, 5 and 100, shown as text 28 followed
                    // by "  :  5/100" and text 29 followed by "  :  3".
                    int topByte = ScoreTable.scorePacked[slotIndex] >>> 24;
                    int level = (ScoreTable.scorePacked[slotIndex] >> 16) & 0xff;
                    int xp = ScoreTable.scorePacked[slotIndex] & 0x7fff;
                    slotY += 8;
                    // textX is half the name width plus 20, so the side arrows sit 20 px beyond
                    // each end of the centred name. The left arrow appears only above slot 0 and
                    // the right one only below scoreCount.
                    int textX = (GameEngine.font.textWidth(saveNames[slotIndex]) >> 1) + 20;
                    StringBuffer nameText = saveNames[slotIndex];
                    GameEngine.font.drawText(graphics, nameText, 120, slotY, 1);

                    if (scoreIndex > 0) {
                        drawSideArrow(graphics, 120 - textX, slotY + (GameEngine.font.lineHeight() >> 1), -1);
                    }
                    if (scoreIndex < scoreCount) {
                        drawSideArrow(graphics, textX + 120, slotY + (GameEngine.font.lineHeight() >> 1), 1);
                    }

                    int currentY = slotY + (GameEngine.font.lineHeight() + rowGap + infoGap);
                    GameEngine.textBuffer.setLength(0);
                    GameEngine.textBuffer.append(menuTexts[28]);
                    GameEngine.textBuffer.append("  :  ");
                    GameEngine.textBuffer.append(level);
                    GameEngine.textBuffer.append("/");
                    GameEngine.textBuffer.append(xp);

                    int halfWidth = GameEngine.font.textWidth(GameEngine.textBuffer) >> 1;
                    GameEngine.font.drawText(graphics, GameEngine.textBuffer, 122, currentY, 1);
                    // The spinner is placed left of the centred line by half the line width plus
                    // labelWidth, one line height lower.
                    sharedSpinner.draw(graphics, 120 - (labelWidth + halfWidth), currentY + GameEngine.font.lineHeight());

                    currentY += GameEngine.font.lineHeight() + rowGap + 6;
                    GameEngine.textBuffer.setLength(0);
                    GameEngine.textBuffer.append(menuTexts[29]);
                    GameEngine.textBuffer.append("  :  ");
                    GameEngine.textBuffer.append(topByte);

                    halfWidth = GameEngine.font.textWidth(GameEngine.textBuffer) >> 1;
                    GameEngine.font.drawText(graphics, GameEngine.textBuffer, 122, currentY, 1);
                    spinner.draw(graphics, 120 - (valueWidth + halfWidth), currentY + GameEngine.font.lineHeight());
                } else if (action == 4) {
                    scoreIndex = 0;
                    // The inclusive bound is either the last ScoreTable entry or the stored-score
                    // count.
                    if (hasAllScores) {
                        scoreCount = (short) (ScoreTable.entries.length - 1);
                    } else {
                        scoreCount = (short) ScoreTable.countScores();
                    }
                }
                break;

            // State 9: Clear scores
            case 9:
                if (action == 1) {
                    // Runs on its first tick: it zeroes every packed score, replaces the stored
                    // table with fresh default arrays, calls resetScores and returns to options
                    // within that same tick.
                    for (int i = 0; i < ScoreTable.scorePacked.length; i++) {
                        ScoreTable.scorePacked[i] = 0;
                    }
                    defaultNames = new byte[][]{
                        {'B', 'A', 'T'},
                        {'M', 'A', 'N'},
                        {'J', 'O', 'K'},
                        {'P', 'E', 'N'},
                        {'R', 'I', 'D'}
                    };
                    defaultScores = new int[]{500, 400, 300, 200, 100};
                    GameEngine.resetScores();
                    setMenuState((byte) 3);
                }
                return;

            // State 10: High scores list
            case 10:
                // Plain list mode: back returns to the main menu and no name is edited.
                runScoreScreen(action, graphics, false);
                return;

            // State 11: New high score name entry
            case 11:
                // Name-entry mode: the init code ranks ScoreTable.pendingScore and opens a row for
                // letters.
                runScoreScreen(action, graphics, true);
                return;

            // State 12: Idle
            case 12:
                return;

            // State 13: GameGraphics screen
            case 13:
                // Polls the service each tick. When it is done, its state 2 exits the game and any
                // other state returns to the main menu; start runs on entry.
                if (action == 1) {
                    GameGraphics.poll();
                    if (GameGraphics.isDone()) {
                        if (GameGraphics.getState() == 2) {
                            GameEngine.exitGame();
                        } else {
                            setMenuState((byte) 2);
                        }
                    }
                } else if (action == 2) {
                    GameGraphics.draw(graphics);
                } else if (action == 4) {
                    GameGraphics.start();
                }
                break;

            default:
                break;
        }
    }

    // ── Drawing helpers ─────────────────────────────────────────────────

    /**
     * Draws a list item with optional highlight.
     *
     * @param graphics the Graphics context
     * @param text     the text to draw
     * @param y        the Y position
     * @param selected true if this item is selected (highlighted)
     */
    private void drawListItem(Graphics graphics, StringBuffer text, int y, boolean selected) {
        // The bar spans the screen width minus 2 and is one row tall. Text is centred on x 120 and
        // pushed down by rowGap/2.
        GameEngine.fillArea(graphics, 0, 0, 240, 320);
        if (selected) {
            graphics.setColor(0xff0000);
            graphics.fillRect(0, y, screenWidth - 2, GameEngine.font.lineHeight() + rowGap);
        }
        GameEngine.font.drawText(graphics, text, 120, y + (rowGap >> 1), 1);
    }

    /**
     * Shows a confirmation dialog with the given transitions.
     */
    private void showConfirm(short title, byte yesState, byte noState) {
        // The title and targets are stored before the switch so the dialog's init and draw already
        // see them.
        confirmHeaderIndex = title;
        confirmNoState = noState;
        confirmYesState = yesState;
        setMenuState((byte) 6);
    }

    /**
     * Handles score screen rendering and input.
     * Used by both the high score list (10) and the name entry (11) states.
     */
    private void runScoreScreen(int state, Graphics graphics, boolean allScores) {
        // state receives processState's action code, and allScores is true only for name entry
        // (11).
        StringBuffer headerText;
        switch (state) {
            case 1:
                if (allScores) {
                    // Each name-entry tick sets inHighScores and calls beginNameEntry again. While
                    // inHighScores is true, tick does not turn select keys into selectPressed, so
                    // confirming here relies on the keyPressed test below.
                    inHighScores = true;
                    GameEngine.beginNameEntry();
                    // Confirm needs a first letter in the new row, then copies all five display
                    // rows back into the stored table before resetScores.
                    if (GameEngine.keyPressed(2097152) && scoreNames[newScoreRow][0] != 0) {
                        for (int i = 0; i < 5; i++) {
                            defaultScores[i] = scoreValues[i];
                            for (int j = 0; j < 3; j++) {
                                defaultNames[i][j] = scoreNames[i][j];
                            }
                        }
                        GameEngine.endNameEntry();
                        GameEngine.resetScores();
                        inHighScores = false;
                        nameEntryActive = false;
                        GameEngine.inputLocked = false;
                        System.out.println("ccccccccccccc");
                        setMenuState((byte) 2);
                    }
                    // Back leaves name entry without copying, so the stored table keeps its old
                    // rows.
                    if (backPressed) {
                        GameEngine.endNameEntry();
                        backPressed = false;
                        inHighScores = false;
                        nameEntryActive = false;
                        GameEngine.inputLocked = false;
                        System.out.println("bbbbbbbbbbbbbbbbb");
                        setMenuState((byte) 2);
                        return;
                    }
                    return;
                }
                if (backPressed) {
                    System.out.println("aaaaaaaaaaaaaaaaaaaaaa");
                    backPressed = false;
                    GameEngine.inputLocked = false;
                    GameEngine.endNameEntry();
                    setMenuState((byte) 2);
                }
                return;
            case 2:
                headerText = menuTexts[2];
                drawTitledHeader(graphics, headerText);
                GameEngine.fillArea(graphics, listX, listY, listWidth, 320);
                GameEngine.textBuffer.setLength(0);
                // Columns are sized from sample strings. With "WWWW" at 40, "99." at 20 and "9999"
                // at 36 px, the block is 96 wide and starts at 72, giving ranks at 72, names at 92
                // and scores at 132.
                int wWidth = GameEngine.font.textWidth("WWWW");
                int dotWidth = GameEngine.font.textWidth("99.");
                int scoreWidth = GameEngine.font.textWidth("9999");
                int totalWidth = wWidth + dotWidth + scoreWidth;
                int startX = (240 - totalWidth) >> 1;
                int curY = listY;

                for (int i = 0; i < scoreNames.length; i++) {
                    GameEngine.textBuffer.setLength(0);
                    GameEngine.textBuffer.append(i + 1);
                    GameEngine.textBuffer.append('.');
                    GameEngine.font.drawText(graphics, GameEngine.textBuffer, startX, curY, 0);

                    GameEngine.textBuffer.setLength(0);
                    // Only the first GameEngine.textLength(...) bytes of a name are shown.
                    for (int j = 0; j < GameEngine.textLength(scoreNames[i]); j++) {
                        GameEngine.textBuffer.append((char) scoreNames[i][j]);
                    }
                    GameEngine.font.drawText(graphics, GameEngine.textBuffer, startX + dotWidth, curY, 0);

                    GameEngine.textBuffer.setLength(0);
                    GameEngine.textBuffer.append(scoreValues[i]);
                    GameEngine.font.drawText(graphics, GameEngine.textBuffer, startX + dotWidth + wWidth, curY, 0);

                    curY += GameEngine.font.lineHeight();
                }

                if (allScores) {
                    // Three letter slots, each the width of a "W" with a space between, centred
                    // one blank line below the table. Each letter is centred in its slot and
                    // underlined.
                    int lineY = curY + GameEngine.font.lineHeight();
                    int letterWidth = GameEngine.font.textWidth("W");
                    int spaceWidth = GameEngine.font.textWidth(" ");
                    int totalLetternameWidth = letterWidth * 3 + spaceWidth * 2;
                    int letterX = (240 - totalLetternameWidth) >> 1;

                    for (int i = 0; i < 3; i++) {
                        GameEngine.textBuffer.setLength(0);
                        if (scoreNames[newScoreRow][i] > 0) {
                            GameEngine.textBuffer.append((char) scoreNames[newScoreRow][i]);
                            GameEngine.font.drawText(graphics, GameEngine.textBuffer, letterX + (letterWidth >> 1), lineY, 1);
                        }

                        // The selected slot's underline is red while bit 8 of keyFlags is clear,
                        // and white otherwise.
                        if (GameEngine.selectedField() == i && (GameEngine.keyFlags & 8L) == 0) {
                            graphics.setColor(0xff0000);
                        } else {
                            graphics.setColor(0xffffff);
                        }

                        graphics.drawLine(letterX, lineY + GameEngine.font.lineHeight(), letterX + letterWidth, lineY + GameEngine.font.lineHeight());
                        letterX += letterWidth + spaceWidth;
                    }
                }

                if (allScores) {
                    // The left label and nameEntryActive appear only once the first letter is set.
                    // Together with inHighScores, nameEntryActive decides in tick whether key -6
                    // is mapped.
                    if (scoreNames[newScoreRow][0] != 0) {
                        nameEntryActive = true;
                        drawSoftKeyLabels(graphics, (short) 18, (short) 30);
                    } else {
                        nameEntryActive = false;
                        drawSoftKeyLabels(graphics, (short) -1, (short) 30);
                    }
                } else {
                    drawSoftKeyLabels(graphics, (short) -1, (short) 19);
                }
                return;
            case 4:
                // Copy the stored table into the display table
                for (int i = 0; i < 5; i++) {
                    scoreValues[i] = defaultScores[i];
                    for (int j = 0; j < 3; j++) {
                        scoreNames[i][j] = defaultNames[i][j];
                    }
                }
                newScoreRow = -1;
                // The new score takes the first row it strictly beats, and lower rows shift down
                // with the last dropped. For example, 500,400,300,200,100 with a pending 350 gives
                // row 2, ending as 500,400,350,300,200; a tie does not beat a row.
                if (allScores) {
                    for (int i = 0; i < scoreValues.length; i++) {
                        if (ScoreTable.pendingScore <= scoreValues[i]) continue;
                        newScoreRow = i;
                        for (int j = scoreValues.length - 1; j > newScoreRow; j--) {
                            scoreValues[j] = scoreValues[j - 1];
                            for (int k = 0; k < scoreNames[0].length; k++) {
                                scoreNames[j][k] = scoreNames[j - 1][k];
                            }
                        }
                        break;
                    }
                    // A score that ranks nowhere switches to the plain list (10), whose init
                    // copies the table again.
                    if (newScoreRow < 0) {
                        setMenuState((byte) 10);
                        return;
                    }
                    // The row's name is zeroed and its score set. beginNameInput receives that
                    // row's own array, so the letters land directly in scoreNames.
                    for (int i = 0; i < scoreNames[newScoreRow].length; i++) {
                        scoreNames[newScoreRow][i] = 0;
                    }
                    scoreValues[newScoreRow] = ScoreTable.pendingScore;
                    GameEngine.beginNameInput(scoreNames[newScoreRow]);
                }
                break;
        }
    }

    // ── Main game loop ──────────────────────────────────────────────────

    /**
     * Updates the menu each frame. Maps the soft keys to actions, animates
     * the background and runs the current state.
     */
    public final void tick() {
        // Key codes -6, 53 (the Canvas code for key 5) and -5 become select, but only when neither
        // score entry flag nor softKeyHidden is set. The key code is zeroed once handled so it is
        // acted on only once.
        if ((KeyState.keyCode == -6 || KeyState.keyCode == 53 || KeyState.keyCode == -5)
                && !inHighScores && !nameEntryActive && !softKeyHidden) {
            KeyState.keyCode = 0;
            selectPressed = true;
        } else if (KeyState.keyCode == -7) {
            KeyState.keyCode = 0;
            backPressed = true;
        } else if (KeyState.keyCode == -6 && inHighScores && nameEntryActive) {
            KeyState.keyCode = 0;
            inHighScores = false;
            nameEntryActive = false;
        }

        // Background skyline scroll
        if (skylineImage != null) {
            // Two copies are drawn side by side, so the offset may run to twice the width minus
            // 240. With a 200 px tile the offset bounces between 0 and 160, and the second copy's
            // right edge stays at or beyond x 240.
            int maxScroll = (skylineImage.getWidth() << 1) - 240;
            skyOffset += skyDirection;
            if (skyOffset >= maxScroll) {
                skyDirection = -skyDirection;
                skyOffset = maxScroll;
            } else if (skyOffset < 0) {
                skyOffset = 0;
                skyDirection = -skyDirection;
            }
        }

        // Background light orbit
        if (lightImage != null) {
            // Both axes use the angle in degrees, wrapped at 360.
            lightAngle += 2;
            if (lightAngle >= 360) {
                lightAngle -= 360;
            }
            // The >>16 scales sin and cos as fixed-point values with 16 fraction bits. y uses
            // twice the angle, giving a figure-eight: at 90 degrees, x = 120+60 = 180 and y =
            // 160-40 = 120.
            lightX = 120 + (GameEngine.sin(lightAngle) * 60 >> 16);
            lightY = 160 + (GameEngine.cos((lightAngle << 1) % 360) * 40 >> 16);
            lightX -= lightImage.getWidth() >> 1;
            lightY -= lightImage.getHeight() >> 1;
        }

        // Process current state logic
        processState((byte) 1, null);
    }

    // ── Background drawing ──────────────────────────────────────────────

    /**
     * Draws the gradient background, the light, the skyline, the logo and
     * then the current state.
     */
    public final void drawBackdrop(Graphics graphics) {
        // Draw gradient sweep background
        for (int y = 0; y < 64; y++) {
            // 64 bands start every 5 px (y*320>>6) and are 6 px tall, so each overlaps the next by
            // one pixel.
            int radius = 0;
            // The colour brightens with the band index toward blue: band 32 gives 22,22,32 and
            // band 63 gives 43,44,63.
            graphics.setColor((radius + y * 44) >> 6, (radius + y * 45) >> 6, (radius + y * 65) >> 6);
            graphics.fillRect(0, (y * 320) >> 6, 240, 6);
        }

        // Draw the background light
        if (lightImage != null) {
            graphics.drawImage(lightImage, lightX, lightY, 0);
        }

        // Draw the skyline background
        if (skylineImage != null) {
            // The second copy starts one tile width to the right of the first, so the pair covers
            // the screen at every offset the tick allows.
            graphics.drawImage(skylineImage, -skyOffset, 320 - skylineImage.getHeight(), 0);
            graphics.drawImage(skylineImage, -skyOffset + skylineImage.getWidth(), 320 - skylineImage.getHeight(), 0);
        }

        // Draw the logo (except on screen 13)
        if (logoImage != null && menuState != 13) {
            // Subtraction binds before the shift, so the logo sits at (240 - width)/2, centred. It
            // is skipped on the service screen (13).
            graphics.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 0, 0);
        }

        // The state draws last, on top of the backdrop and the logo.
        processState((byte) 2, graphics);
    }

    /**
     * Draws a centered horizontal divider line with a fade effect.
     */
    private static void drawDividerLine(Graphics graphics, int left, int right, int y) {
        // A solid white line joins the inner ends, and the 64 px at each end fade from black up to
        // 252 in steps of 4, darkest at the edge. With ends 20 and 220, the solid part runs
        // 84..156.
        graphics.setColor(0xffffff);
        graphics.drawLine(left + 64, y, right - 64, y);
        int brightness = 0;
        for (int x = 0; x < 64; x++) {
            graphics.setColor(brightness, brightness, brightness);
            graphics.drawLine(left + x, y, left + x, y);
            graphics.drawLine(right - x, y, right - x, y);
            brightness += 4;
        }
    }

    private void drawTitledHeader(Graphics graphics, StringBuffer title) {
        int textWidth;
        GameEngine.fillArea(graphics, 0, 0, 240, 320);
        // The title is centred on x 120 in the middle of the title band below the header. The
        // divider sits half a line plus 2 px under that centre and spans x 20..220.
        int centerX = 0 + (areaWidth >> 1);
        int centerY = headerHeight + (titleHeight >> 1);
        textWidth = GameEngine.font.textWidth(title);
        int lineCount = 0;
        GameEngine.font.drawText(graphics, title, centerX, centerY, 3);

        graphics.setColor(0xffffff);
        int lineY = centerY + ((GameEngine.font.lineHeight() >> 1) + 2);

        int edgeMargin = 20;
        textWidth = Math.max(0, edgeMargin);
        int lineEndX = 240 - textWidth;
        drawDividerLine(graphics, textWidth, lineEndX, lineY);
    }

    /**
     * Draws soft-key labels in the bottom corners of the screen.
     * Left label at bottom-left and right label at bottom-right.
     *
     * @param graphics the game graphics context
     * @param leftIdx  index into menuTexts for left soft-key (-1 = none)
     * @param rightIdx index into menuTexts for right soft-key (-1 = none)
     */
    public static void drawSoftKeyLabels(Graphics graphics, short leftIdx, short rightIdx) {
        // menuTexts is read statically, so this must run only after a language has been loaded.
        GameEngine.fillArea(graphics, 0, 0, 240, 320);
        StringBuffer leftLabel = null;
        StringBuffer rightLabel = null;

        // An absent left label (-1) also sets softKeyHidden, which tick uses to ignore select keys
        // on that screen.
        if (leftIdx == -1) {
            softKeyHidden = true;
        } else {
            softKeyHidden = false;
        }

        if (leftIdx >= 0) {
            leftLabel = menuTexts[leftIdx];
        }
        if (rightIdx >= 0) {
            rightLabel = menuTexts[rightIdx];
        }

        // Both labels are centred the same distance from their edges, using the wider one.
        // Example: widths 40 and 30 give pads of 42 and 32, so margin 42 puts the left label's
        // centre at x 21 and the right label's at 219.
        int leftMargin = leftLabel != null ? GameEngine.font.textWidth(leftLabel) + 2 : 0;
        int rightMargin = rightLabel != null ? GameEngine.font.textWidth(rightLabel) + 2 : 0;
        int margin = Math.max(leftMargin, rightMargin);
        int lineY = GameEngine.font.lineHeight() + rowGap;

        if (leftLabel != null) {
            // Each label is clipped to a 60 px corner box whose top is at 316 minus the line
            // height.
            graphics.setClip(0, 320 - GameEngine.font.lineHeight() + 1 - 5, 60, GameEngine.font.lineHeight() + 1);
            GameEngine.font.drawText(graphics, leftLabel, margin >> 1, 320 - lineY, 1);
            GameEngine.fillArea(graphics, 0, 0, 240, 320);
        }

        // A left label 48 px or wider, pad included, stops counting toward the right label's
        // centring, so the right label then centres on its own width.
        if (leftMargin >= 48) {
            leftMargin = 0;
        }

        margin = Math.max(leftMargin, rightMargin);
        if (rightLabel != null) {
            graphics.setClip(180, 320 - GameEngine.font.lineHeight() + 1 - 5, 60, GameEngine.font.lineHeight() + 1);
            GameEngine.font.drawText(graphics, rightLabel, 240 - (margin >> 1), 320 - lineY, 1);
            GameEngine.fillArea(graphics, 0, 0, 240, 320);
        }
    }

    /**
     * Draws a scroll arrow indicator at the given position.
     */
    private static void drawScrollArrow(Graphics graphics, int centerX, int centerY, int direction) {
        // Positive direction draws an up-pointing triangle with its tip at the given point and an
        // 8 px tall base below. It is bright while key 2 is held and dim otherwise.
        if (direction > 0) {
            centerY++;
            if (GameEngine.keyHeld(2)) {
                graphics.setColor(0xfff799);
            } else {
                graphics.setColor(0x8f8709);
            }
            GameEngine.drawTriangle(graphics, centerX, centerY, centerX - 4, centerY + 8, centerX + 4, centerY + 8);
            return;
        }
        // Negative direction draws a down-pointing triangle with its tip at the given point and
        // its base 8 px above, bright while key 4 is held.
        if (direction < 0) {
            if (GameEngine.keyHeld(4)) {
                graphics.setColor(0xfff799);
            } else {
                graphics.setColor(0x8f8709);
            }
            GameEngine.drawTriangle(graphics, centerX, centerY, centerX + 4, centerY - 8, centerX - 4, centerY - 8);
        }
    }

    /**
     * Draws a side arrow indicator at the given position.
     */
    private static void drawSideArrow(Graphics graphics, int centerX, int centerY, int direction) {
        // Negative direction points left with its tip at the given point and is lit by key 8;
        // positive direction points right and is lit by key 16, matching the slot-selection keys.
        if (direction < 0) {
            if (GameEngine.keyHeld(8)) {
                graphics.setColor(0xfff799);
            } else {
                graphics.setColor(0x8f8709);
            }
            GameEngine.drawTriangle(graphics, centerX, centerY, centerX + 8, centerY - 4, centerX + 8, centerY + 4);
            return;
        }
        if (direction > 0) {
            if (GameEngine.keyHeld(16)) {
                graphics.setColor(0xfff799);
            } else {
                graphics.setColor(0x8f8709);
            }
            GameEngine.drawTriangle(graphics, centerX, centerY, centerX - 8, centerY - 4, centerX - 8, centerY + 4);
        }
    }
}
