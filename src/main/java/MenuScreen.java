/*
 * Runs the front-end menu as a state machine keyed by screenState, with numbered states for the
 * language picker, sound prompt, main menu, options, about and help text, yes/no confirmation,
 * exit, level select, data reset, the high-score table and score entry, and an interstitial
 * screen. start must run first: it loads images and sprites, reports loading progress, computes
 * the layout fields and enters the initial state. After that, prepare advances the background
 * animation and sends an update event, and paint draws the background and sends a paint event;
 * both go through runState. setState sends a leave event to the old state and an enter event to
 * the new one. The static stringTable supplies every translated label, including those drawn by
 * the static drawSoftKeys, and stop sets it and the images to null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Engine
{

    /**
     * Cleared by loadTextAssets once the first text reads succeed, and stays true if any of them
     * throws.
     */
    public static boolean isFirstRun = true;
    /**
     * State entered at the end of start; 0 means the language picker, which defers text loading
     * until a language is chosen.
     */
    private byte initialState;
    /**
     * Text from a.cxt with a space and a version suffix appended; state 4 shows it as wrapped,
     * scrollable text.
     */
    private StringBuffer versionText;
    /**
     * Level names from section 3 of m.cxt, indexed by levelIndex in the level select screen.
     */
    private StringBuffer[] entryLabels;
    private Image logoImage;
    private Image skylineImage;
    private Image lightImage;
    /**
     * Loops "spin1"; it is advanced and drawn only in the level select screen, next to the
     * completion count.
     */
    private FrameAnimator spinner;
    /**
     * Static and created only once, so it survives stop and later menu sessions.
     */
    public static FrameAnimator terapSprite;
    /**
     * Horizontal offset of the skyline tiles; it moves back and forth between 0 and twice the tile
     * width less 128.
     */
    private int skylineScroll;
    /**
     * Either +1 or -1; prepare flips it at each end of the scroll range.
     */
    private int skylineScrollDir = 1;
    /**
     * Light path angle in degrees, stepping by 2 and wrapping to stay in 0..358.
     */
    private int lightAngle;
    /**
     * Top-left position of the light image, derived from lightAngle each frame.
     */
    private int lightX;
    private int lightY;
    /**
     * The three built-in arrays are indexed in parallel by languageIndex, so they must keep the
     * same length as languageNames, which bounds the picker.
     */
    private String[] languageNames = new String[]{"English", "Français", "Italiano", "Deutsch", "Español", "Portuguese"};
    private String[] selectLabels = new String[]{"Select", "Sélect.", "Scegli", "Auswählen", "Seleccionar", "Seleccionar"};
    private String[] languageTitles = new String[]{"Select Language", "Sélection de la langue", "Scegli la lingua", "Sprache wählen", "Seleccionar idioma", "Seleccionar idioma"};
    private static short headerHeight;                   // Heading band height
    private short panelWidth;                   // Title area width
    private short itemHeight;                   // Text box height
    private short bottomY;            // headerHeight + itemHeight - 1
    private short menuWidth;               // Full screen width
    private short menuTop;            // Space below the header, less the soft key row
    private short menuX;                   // X co-ord of first item
    private short listY;      // Y co-ord of first item
    private short listWidth;               // Width of the list area
    private short listHeight;             // Height of the list area
    /**
     * Extra pixels added to the font height to get the pitch of every menu row.
     */
    private static short itemSpacing = 2;
    /**
     * Current state number. It starts at 0, so the first setState sends its leave event to state
     * 0, which ignores it.
     */
    private byte screenState = 0;
    /**
     * Number of whole text lines in the list area; set when states 4 and 5 are entered.
     */
    private int visibleRows;
    public static StringBuffer bestLabel;
    /**
     * Static label table from section 1 of m.cxt; the numbers passed as labels, including those
     * given to drawSoftKeys, index into it. It is null after stop until text is loaded again.
     */
    private static StringBuffer[] stringTable;
    /**
     * Parallel to menuActions: entry i is shown and menuActions[i] is the state entered when it is
     * chosen. Both are built once and kept across visits.
     */
    private StringBuffer[] menuEntries;
    private byte[] menuActions;
    /**
     * Kept across visits to the main menu, so returning from a submenu leaves the same row
     * highlighted.
     */
    private byte menuSelection;
    private StringBuffer scratchText = new StringBuffer();
    private short optionSelection;
    /**
     * Picker selection; loadTextAssets copies it into BaseCanvas.languageIndex.
     */
    public static byte languageIndex;
    /**
     * Scroll position in lines. The maximum is the line count that drawWrapped returned during the
     * last paint, so the limit used by update comes from the previous frame.
     */
    private short textScroll;
    private short textScrollMax;
    /**
     * Same scroll scheme as textScroll, used for the about text in state 4.
     */
    private short listScroll;
    private short listCount;
    /**
     * When true, level select offers every level instead of stopping at the unlocked count.
     */
    public static boolean useFullList = false;
    private short levelIndex;
    private short levelMax;
    /**
     * Taken from element 2 of the "terap" bounds; it shifts the sprite left of the centred text.
     */
    public static short terapOffsetX;
    /**
     * Element 3 of the "terap" bounds, added below the level name to leave room for the sprite.
     */
    private static short terapOffsetY;
    /**
     * Element 2 of the "spin1" bounds, used like terapOffsetX for the spinner.
     */
    private static short spinOffset;
    /**
     * Row 0 of the dialog (stringTable[12]) leads to cancelAction and row 1 (stringTable[11])
     * leads to confirmAction.
     */
    private short confirmSelection;
    private byte confirmAction;
    private byte cancelAction;
    private short confirmTitleIndex;
    /**
     * Five names of three bytes each, kept parallel to highScores, which is in descending order;
     * state 9 restores these exact defaults.
     */
    static byte[][] highScoreNames = new byte[][]
            {
                {66, 65, 84},
                {77, 65, 78},
                {74, 79, 75},
                {80, 69, 78},
                {82, 73, 68}
            };
    static int[] highScores = new int[]
            {
                500, 400, 300, 200, 100
            };
    /**
     * Working copy of the table used for display and editing; it is filled when states 10 and 11
     * are entered and copied back only when a new name is confirmed.
     */
    private static byte[][] savedNames = new byte[][]
            {
                {88, 88, 88},
                {88, 88, 88},
                {88, 88, 88},
                {88, 88, 88},
                {88, 88, 88}
            };
    private static int[] savedScores = new int[]
            {
                0, 0, 0, 0, 0
            };
    /**
     * Row of the working table where the current score was inserted, or -1 when it did not
     * qualify.
     */
    private int newScoreIndex;

    /**
     * Only records the state to enter; all asset loading and layout happen in start.
     */
    public MenuScreen(byte initialState)
    {
        this.initialState = initialState;
        super.timer = 0;
    }

    /**
     * Sets the loader to six steps and calls advanceLoading six times, once before the first load
     * and after each later one.
     */
    public final void start()
    {
        BaseCanvas.loadStepCount = 6;
        BaseCanvas.loadStep = 0;
        Engine.advanceLoading();
        try
        {
            // Text is loaded here only for a non-zero initial state. State 0 loads it after a
            // language is picked.
            if (initialState != 0)
            {
                loadTextAssets(BaseCanvas.languageIndex);
            }
            // The sprite archive lives on BaseCanvas and is loaded only when absent, so later
            // starts reuse it.
            if (BaseCanvas.spriteArchive == null)
            {
                BaseCanvas.spriteArchive = Sprite.load("stuff.csa3");
            }
            Engine.advanceLoading();
            logoImage = BaseCanvas.loadImage("menulogo.png");
            Engine.advanceLoading();
            spinner = new FrameAnimator(BaseCanvas.spriteArchive);
            spinner.loop("spin1");
            // The sprite is static and is not cleared by stop, so its offsets are read
            // only once per run.
            if (terapSprite == null)
            {
                terapSprite = new FrameAnimator(BaseCanvas.spriteArchive);
                terapSprite.loop("terap");
                terapOffsetX = terapSprite.source.getBounds("terap")[2];
                terapOffsetY = terapSprite.source.getBounds("terap")[3];
                spinOffset = terapSprite.source.getBounds("spin1")[2];
            }
            Engine.advanceLoading();
            skylineImage = BaseCanvas.loadImage("skyline_tile.png");
            Engine.advanceLoading();
            lightImage = BaseCanvas.loadImage("batlight.png");
            Engine.advanceLoading();
            // The header band is the logo height plus a 5 pixel gap, or 20 pixels with no logo.
            if (logoImage != null)
            {
                headerHeight = (short) (logoImage.getHeight() + 5);
            }
            else
            {
                headerHeight = 20;
            }
            // Layout assumes a 128 by 160 screen; these literals also appear throughout the
            // drawing code.
            panelWidth = 128;
            itemHeight = (short) (BaseCanvas.defaultFont.getHeight() + 2);
            bottomY = (short) (headerHeight + itemHeight - 1);
            menuWidth = 128;
            // Example: a 30 pixel logo and 12 pixel font give headerHeight 35, itemHeight 14 and
            // bottomY 48; menuTop is 160 - 48 = 112, less 14 for the soft key row = 98; listY is
            // 52 and listHeight 90.
            menuTop = (short) (160 - bottomY);
            menuTop -= BaseCanvas.defaultFont.getHeight() + itemSpacing;
            menuX = 4;
            listY = (short) (bottomY + 4);
            listWidth = (short) (menuWidth - 8);
            listHeight = (short) (menuTop - 8);
            // Runs after the layout is set, because enter handlers such as those of states 4 and 5
            // read listHeight.
            setState(initialState);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Releases per-session images and text; terapSprite, bestLabel and the sprite archive are
     * kept.
     */
    public final void stop()
    {
        stringTable = null;
        logoImage = null;
        skylineImage = null;
        spinner = null;
        entryLabels = null;
        lightImage = null;
        InterstitialScreen.reset();
    }

    /**
     * The language is stored and the score label refreshed before any text file is read, so the
     * reads that follow run with it set.
     */
    private void loadTextAssets(int language)
    {
        BaseCanvas.languageIndex = (byte) language;
        BaseCanvas.updateScoreLabel();
        // Element 28 of the label table is also published as bestLabel; level select uses the same
        // entry for its best-items line.
        bestLabel = (stringTable = BaseCanvas.splitTextEntry("m.cxt", 1))[28];
        try
        {
            BaseCanvas.pageText = BaseCanvas.readTextEntry("h.cxt", 1);
            versionText = BaseCanvas.readTextEntry("a.cxt", 1);
            entryLabels = BaseCanvas.splitTextEntry("m.cxt", 3);
            // isFirstRun is cleared only after all three reads above have succeeded.
            versionText.append(" ");
            isFirstRun = false;
            versionText.append("1.0.0");
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Ex").append(ex).toString());
        }
    }

    /**
     * Sends a leave event to the current state, then switches and sends an enter event. An enter
     * handler may call setState again; for example, entering state 11 with a score too low to
     * qualify switches at once to state 10.
     */
    private void setState(byte state)
    {
        if (screenState >= 0)
        {
            runState((byte) 3, null);
        }
        screenState = state;
        runState((byte) 4, null);
    }

    // Events: 1 = update, 2 = paint, 3 = leave state, 4 = enter state
    private void runState(byte event, Graphics graphics)
    {
        // Each state handles only the events it needs; any other event just falls through to
        // break.
        switch (screenState)
        {
        case 0:
            switch (event)
            {
            case 1:
                // Key 2 moves the highlight back and key 4 moves it forward, clamped to the list
                // of languages.
                if (BaseCanvas.isKeyPressed(2) && languageIndex > 0)
                {
                    languageIndex--;
                }
                if (BaseCanvas.isKeyPressed(4) && languageIndex < languageNames.length - 1)
                {
                    languageIndex++;
                }
                // Confirming loads the text in the chosen language, then moves to the sound prompt
                // in state 1.
                if (BaseCanvas.isKeyPressed(2097153))
                {
                    loadTextAssets(languageIndex);
                    setState((byte) 1);
                }
                break;
            case 2:
                // The title, names and select label come from the built-in arrays, because no text
                // file has been loaded yet.
                String title = languageTitles[languageIndex];
                BaseCanvas.setClipRect(graphics, 0, 0, 128, 160);
                int titleX = 0 + (panelWidth >> 1);
                int titleY = headerHeight + (itemHeight >> 1);
                BaseCanvas.defaultFont.drawString(graphics, title, titleX, titleY, 3);
                graphics.setColor(16777215);
                int fadeY = titleY + ((BaseCanvas.defaultFont.getHeight() >> 1) + 2);
                drawFade(graphics, 0, 128, fadeY);
                // Rows are drawn at a pitch of font height plus itemSpacing from listY, and the
                // highlighted row is filled first so the name is drawn over it.
                BaseCanvas.setClipRect(graphics, menuX, listY, listWidth, listHeight);
                int rowY = listY;
                for (int idx = 0; idx < languageNames.length; idx++)
                {
                    if (idx == languageIndex)
                    {
                        graphics.setColor(16711680);
                        graphics.fillRect(0, rowY, menuWidth - 2, BaseCanvas.defaultFont.getHeight() + itemSpacing);
                    }
                    BaseCanvas.defaultFont.drawString(graphics, languageNames[idx], 64, rowY + (itemSpacing >> 1), 1);
                    rowY += BaseCanvas.defaultFont.getHeight() + itemSpacing;
                }
                BaseCanvas.setClipRect(graphics, 0, 0, 128, 160);
                int fontHeight = BaseCanvas.defaultFont.getHeight() + itemSpacing;
                // The select label is drawn at the left, one row pitch above the bottom edge.
                BaseCanvas.defaultFont.drawString(graphics, selectLabels[languageIndex], 2, 160 - fontHeight, 0);
                break;
            }
            break;
        // Sound prompt: the confirm key turns sound on and saves, key 4194304 turns it off without
        // saving, and either one then goes to the interstitial if it is enabled at location 0, or
        // to the main menu.
        case 1:
            switch (event)
            {
            case 1:
                int changed = 0;
                if (BaseCanvas.isKeyPressed(2097153))
                {
                    BaseCanvas.setSoundOn(true);
                    BaseCanvas.saveGame();
                    changed = 1;
                }
                else if (BaseCanvas.isKeyPressed(4194304))
                {
                    BaseCanvas.setSoundOn(false);
                    changed = 1;
                }
                if (changed != 0)
                {
                    if (InterstitialScreen.isEnabled() && InterstitialScreen.getLocation() == 0)
                    {
                        setState((byte) 13);
                    }
                    else
                    {
                        setState((byte) 2);
                    }
                }
                break;
            case 2:
                drawTextPanel(graphics, stringTable[27]);
                drawSoftKeys(graphics, (short) 11, (short) 12);
                break;
            }
            break;
        case 2:
            switch (event)
            {
            // Builds the main menu once. Without the extra entry the actions are 8, 3, 10, 5, 4;
            // with it they are 8, 3, 10, 13, 5, 4.
            case 4:
                if (menuEntries == null)
                {
                    int count = 5;
                    int hasExtra;
                    if ((hasExtra = InterstitialScreen.isEnabled() && InterstitialScreen.getLocation() == 1 && InterstitialScreen.getMenuTitle() != null ? 1 : 0) != 0)
                    {
                        count++;
                    }
                    menuEntries = new StringBuffer[count];
                    menuActions = new byte[count];
                    int index = 0;
                    menuEntries[0] = stringTable[0];
                    index++;
                    menuActions[0] = 8;
                    menuEntries[1] = stringTable[1];
                    index++;
                    menuActions[1] = 3;
                    menuEntries[2] = stringTable[2];
                    index++;
                    menuActions[2] = 10;
                    if (hasExtra != 0)
                    {
                        menuEntries[3] = new StringBuffer(InterstitialScreen.getMenuTitle());
                        index++;
                        menuActions[3] = 13;
                    }
                    // index is 3 without the extra entry and 4 with it, so the last two entries
                    // always follow it.
                    menuEntries[index] = stringTable[3];
                    menuActions[index++] = 5;
                    menuEntries[index] = stringTable[4];
                    menuActions[index] = 4;
                }
                break;
            case 1:
                if (BaseCanvas.isKeyPressed(2))
                {
                    menuSelection = (byte) Math.max(menuSelection - 1, 0);
                }
                if (BaseCanvas.isKeyPressed(4))
                {
                    menuSelection = (byte) Math.min(menuSelection + 1, menuEntries.length - 1);
                }
                if (BaseCanvas.isKeyPressed(2097153))
                {
                    // While getUnlockedIndex is 0 or less, the first entry skips level select and
                    // opens level 0 directly. The paint and flush before and after show the
                    // loading screen during the blocking load and the normal frame after it.
                    if (menuSelection == 0 && GameBase.getUnlockedIndex() <= 0)
                    {
                        BaseCanvas.loading = true;
                        BaseCanvas.paint(BaseCanvas.gameDisplay.graphics);
                        BaseCanvas.gameDisplay.flushGraphics();
                        BaseCanvas.openLevel(0);
                        BaseCanvas.loading = false;
                        BaseCanvas.paint(BaseCanvas.gameDisplay.graphics);
                        BaseCanvas.gameDisplay.flushGraphics();
                        // Returns at once so nothing else in this update runs after the level has
                        // opened.
                        return;
                    }
                    else
                    {
                        setState(menuActions[menuSelection]);
                    }
                }
                if (BaseCanvas.isKeyPressed(4194304))
                {
                    // Confirm dialog with title 22: yes enters state 7 (exit), no returns to the
                    // main menu.
                    pushConfirm((short) 22, (byte) 7, (byte) 2);
                }
                break;
            case 2:
                // Menu rows start at headerHeight, not listY, and the clip is one item taller than
                // the list to match.
                int rowY = headerHeight;
                BaseCanvas.setClipRect(graphics, menuX, headerHeight, listWidth, listHeight + itemHeight);
                for (int idx = 0; idx < menuEntries.length; idx++)
                {
                    drawTextRow(graphics, menuEntries[idx], rowY, idx == menuSelection);
                    rowY += BaseCanvas.defaultFont.getHeight() + itemSpacing;
                }
                drawSoftKeys(graphics, (short) 18, (short) 20);
                break;
            }
            break;
        // Options: row 0 toggles sound and saves it with a loading frame shown around the save;
        // row 1 opens a confirm dialog (title 24) whose yes enters the reset state 9 and whose no
        // returns here.
        case 3:
            switch (event)
            {
            case 4:
                optionSelection = 0;
                break;
            case 1:
                if (BaseCanvas.isKeyPressed(2) && optionSelection > 0)
                {
                    optionSelection--;
                }
                if (BaseCanvas.isKeyPressed(4) && optionSelection < 1)
                {
                    optionSelection++;
                }
                if (optionSelection == 0)
                {
                    if (BaseCanvas.isKeyPressed(2097153))
                    {
                        BaseCanvas.loading = true;
                        BaseCanvas.paint(BaseCanvas.gameDisplay.graphics);
                        BaseCanvas.gameDisplay.flushGraphics();
                        BaseCanvas.setSoundOn(!BaseCanvas.isSoundOn());
                        BaseCanvas.saveGame();
                        BaseCanvas.loading = false;
                        BaseCanvas.paint(BaseCanvas.gameDisplay.graphics);
                        BaseCanvas.gameDisplay.flushGraphics();
                    }
                }
                else if (BaseCanvas.isKeyPressed(2097153))
                {
                    pushConfirm((short) 24, (byte) 9, (byte) 3);
                }
                if (BaseCanvas.isKeyPressed(4194304))
                {
                    setState((byte) 2);
                }
                break;
            case 2:
                short y = listY;
                // scratchText is reused on each paint: label 5, a space, then label 17 when sound
                // is on or 16 when off.
                scratchText.setLength(0);
                scratchText.append(stringTable[5]);
                scratchText.append(" ");
                scratchText.append(stringTable[BaseCanvas.isSoundOn() ? 17 : 16]);
                drawTextPanel(graphics, stringTable[1]);
                BaseCanvas.setClipRect(graphics, menuX, listY, listWidth, listHeight);
                drawTextRow(graphics, scratchText, y, optionSelection == 0);
                int secondY = y + (BaseCanvas.defaultFont.getHeight() + itemSpacing);
                drawTextRow(graphics, stringTable[25], secondY, optionSelection == 1);
                drawSoftKeys(graphics, (short) 18, (short) 19);
                break;
            }
            break;
        // About screen: versionText wrapped to the list width; listCount is the line count that
        // drawWrapped returns.
        case 4:
            switch (event)
            {
            case 4:
                listScroll = 0;
                listCount = 0;
                visibleRows = listHeight / BaseCanvas.defaultFont.getHeight();
                break;
            case 1:
                // isKeyDown is used here instead of isKeyPressed, so a held key scrolls one line
                // on each frame.
                if (BaseCanvas.isKeyDown(4))
                {
                    // The limit is the line count less the visible rows, never below 0; for
                    // example, 10 lines with 7 visible allow scrolls 0 to 3, and 5 lines allow
                    // none.
                    listScroll = (short) Math.min(listScroll + 1, Math.max(0, listCount - visibleRows));
                }
                if (BaseCanvas.isKeyDown(2))
                {
                    listScroll = (short) Math.max(listScroll - 1, 0);
                }
                if (BaseCanvas.isKeyPressed(4194304))
                {
                    setState((byte) 2);
                }
                break;
            case 2:
                // The first line moves up one font height per scrolled line, and the clip covers
                // only the whole visible lines.
                int rowY = listY - listScroll * BaseCanvas.defaultFont.getHeight();
                drawTextPanel(graphics, stringTable[4]);
                BaseCanvas.setClipRect(graphics, menuX, listY, listWidth, visibleRows * BaseCanvas.defaultFont.getHeight());
                listCount = (short) BaseCanvas.defaultFont.drawWrapped(graphics, versionText, 64, rowY, listWidth, 1);
                drawSoftKeys(graphics, (short) -1, (short) 19);
                if (listScroll != 0)
                {
                    // The up arrow sits at x 56 and the down arrow at x 72, both just above the
                    // soft key row.
                    drawVerticalArrow(graphics, 56, bottomY + menuTop, 1);
                }
                // The down arrow hides once the scroll reaches the last scrollable line, or when
                // the text fits.
                if (listScroll < listCount - visibleRows)
                {
                    drawVerticalArrow(graphics, 72, bottomY + menuTop + 9, -1);
                }
                break;
            }
            break;
        // Help screen: same scrolling scheme as state 4, but with BaseCanvas.pageText and
        // textScroll.
        case 5:
            switch (event)
            {
            case 4:
                textScroll = 0;
                textScrollMax = 0;
                visibleRows = listHeight / BaseCanvas.defaultFont.getHeight();
                break;
            case 1:
                if (BaseCanvas.isKeyDown(4))
                {
                    textScroll = (short) Math.min(textScroll + 1, Math.max(0, textScrollMax - visibleRows));
                }
                if (BaseCanvas.isKeyDown(2))
                {
                    textScroll = (short) Math.max(textScroll - 1, 0);
                }
                if (BaseCanvas.isKeyPressed(4194304))
                {
                    setState((byte) 2);
                }
                break;
            case 2:
                try
                {
                    int rowY = listY - textScroll * BaseCanvas.defaultFont.getHeight();
                    drawTextPanel(graphics, stringTable[3]);
                    BaseCanvas.setClipRect(graphics, menuX, listY, listWidth, visibleRows * BaseCanvas.defaultFont.getHeight());
                    try
                    {
                        // If drawWrapped throws, textScrollMax keeps its previous value and the
                        // soft keys and arrows are still drawn.
                        textScrollMax = (short) BaseCanvas.defaultFont.drawWrapped(graphics, BaseCanvas.pageText, 64, rowY, listWidth, 1);
                    }
                    catch (Exception ex)
                    {
                    }
                    drawSoftKeys(graphics, (short) -1, (short) 19);
                    if (textScroll != 0)
                    {
                        drawVerticalArrow(graphics, 56, bottomY + menuTop, 1);
                    }
                    if (textScroll < textScrollMax - visibleRows)
                    {
                        drawVerticalArrow(graphics, 72, bottomY + menuTop + 9, -1);
                    }
                }
                catch (Exception ex)
                {
                    System.out.println(new StringBuffer().append("Excep").append(ex).toString());
                }
                break;
            }
            break;
        // Confirm dialog. It always enters with row 0, the cancel choice, selected, and a held key
        // repeats the move on each frame.
        case 6:
            switch (event)
            {
            case 4:
                confirmSelection = 0;
                break;
            case 1:
                if (BaseCanvas.isKeyDown(2) && confirmSelection > 0)
                {
                    confirmSelection--;
                }
                if (BaseCanvas.isKeyDown(4) && confirmSelection < 1)
                {
                    confirmSelection++;
                }
                if (BaseCanvas.isKeyPressed(2097153))
                {
                    if (confirmSelection == 0)
                    {
                        setState(cancelAction);
                    }
                    else
                    {
                        setState(confirmAction);
                    }
                }
                break;
            case 2:
                drawTextPanel(graphics, stringTable[confirmTitleIndex]);
                BaseCanvas.setClipRect(graphics, menuX, listY, listWidth, listHeight);
                short y = listY;
                drawTextRow(graphics, stringTable[12], y, confirmSelection == 0);
                int secondY = y + (BaseCanvas.defaultFont.getHeight() + itemSpacing);
                drawTextRow(graphics, stringTable[11], secondY, confirmSelection == 1);
                // Only the left soft key is shown; there is no back key, so one of the two rows
                // must be chosen.
                drawSoftKeys(graphics, (short) 18, (short) -1);
                break;
            }
            break;
        // Exit happens on entry: through the interstitial when it is enabled at location 2 (state
        // 13 then calls exitGame), otherwise at once after a loading frame.
        case 7:
            if (event == 4)
            {
                if (InterstitialScreen.isEnabled() && InterstitialScreen.getLocation() == 2)
                {
                    setState((byte) 13);
                }
                else
                {
                    BaseCanvas.loading = true;
                    BaseCanvas.paint(BaseCanvas.gameDisplay.graphics);
                    BaseCanvas.gameDisplay.flushGraphics();
                    BaseCanvas.exitGame();
                }
            }
            break;
        case 8:
            switch (event)
            {
            // Each visit starts at the first level.
            case 4:
                levelIndex = 0;
                if (useFullList)
                {
                    // levelMax is the highest selectable level index. With the full list it is the
                    // last level. Otherwise it is the unlocked count, which lets the first locked
                    // level be chosen as well.
                    levelMax = (short) (GameBase.levelIds.length - 1);
                }
                else
                {
                    levelMax = (short) GameBase.getUnlockedIndex();
                }
                break;
            case 1:
                // Key 16 steps forward and key 8 back, clamped to 0..levelMax.
                if (BaseCanvas.isKeyPressed(16))
                {
                    levelIndex = (short) Math.min(levelMax, levelIndex + 1);
                }
                if (BaseCanvas.isKeyPressed(8))
                {
                    levelIndex = (short) Math.max(0, levelIndex - 1);
                }
                if (BaseCanvas.isKeyPressed(2097153))
                {
                    BaseCanvas.loading = true;
                    BaseCanvas.paint(BaseCanvas.gameDisplay.graphics);
                    BaseCanvas.gameDisplay.flushGraphics();
                    BaseCanvas.openLevel(levelIndex);
                    BaseCanvas.loading = false;
                    BaseCanvas.paint(BaseCanvas.gameDisplay.graphics);
                    BaseCanvas.gameDisplay.flushGraphics();
                    return;
                }
                else if (BaseCanvas.isKeyPressed(4194304))
                {
                    setState((byte) 2);
                }
                // The animators advance only in this state's update, so they pause on other
                // screens.
                spinner.advance();
                terapSprite.advance();
                break;
            case 2:
                drawTextPanel(graphics, stringTable[23]);
                drawSoftKeys(graphics, (short) 18, (short) 19);
                int textY = listY;
                // Each level record packs three values into one int
                int timesCompleted = GameBase.levelFlags[levelIndex] >>> 24;
                // Example: a flag of (3 << 24) | (5 << 16) | 20 reads as 3 completions and 5 best
                // items out of 20. The item total uses the low 15 bits and best items uses the 8
                // bits above bit 16.
                int bestItems = GameBase.levelFlags[levelIndex] >> 16 & 255;
                int itemTotal = GameBase.levelFlags[levelIndex] & 32767;
                textY += 8;
                // Arrows sit symmetric about x 64 at half the name width plus 20; a 40 pixel name
                // gives a gap of 40, placing them at x 24 and 104.
                int arrowGap = (BaseCanvas.defaultFont.stringWidth(entryLabels[levelIndex]) >> 1) + 20;
                BaseCanvas.defaultFont.drawString(graphics, entryLabels[levelIndex], 64, textY, 1);
                if (levelIndex > 0)
                {
                    // The left arrow appears only when a lower level exists, and the right one
                    // only below levelMax.
                    drawHorizontalArrow(graphics, 64 - arrowGap, textY + (BaseCanvas.defaultFont.getHeight() >> 1), -1);
                }
                if (levelIndex < levelMax)
                {
                    drawHorizontalArrow(graphics, arrowGap + 64, textY + (BaseCanvas.defaultFont.getHeight() >> 1), 1);
                }
                // terapOffsetY is added to the row pitch so the sprite drawn under the text line
                // does not overlap the level name.
                int bestY = textY + (BaseCanvas.defaultFont.getHeight() + itemSpacing + terapOffsetY);
                BaseCanvas.textBuffer.setLength(0);
                BaseCanvas.textBuffer.append(stringTable[28]);
                BaseCanvas.textBuffer.append("  :  ");
                BaseCanvas.textBuffer.append(bestItems);
                BaseCanvas.textBuffer.append("/");
                BaseCanvas.textBuffer.append(itemTotal);
                int bestHalf = BaseCanvas.defaultFont.stringWidth(BaseCanvas.textBuffer) >> 1;
                BaseCanvas.defaultFont.drawString(graphics, BaseCanvas.textBuffer, 66, bestY, 1);
                // The sprite is placed left of the text, which is centred at x 66: its x is 64
                // less half the text width less the sprite offset.
                terapSprite.draw(graphics, 64 - (terapOffsetX + bestHalf), bestY + BaseCanvas.defaultFont.getHeight());
                int valueY = bestY + (BaseCanvas.defaultFont.getHeight() + itemSpacing + 6);
                BaseCanvas.textBuffer.setLength(0);
                BaseCanvas.textBuffer.append(stringTable[29]);
                BaseCanvas.textBuffer.append("  :  ");
                BaseCanvas.textBuffer.append(timesCompleted);
                int valueHalf = BaseCanvas.defaultFont.stringWidth(BaseCanvas.textBuffer) >> 1;
                BaseCanvas.defaultFont.drawString(graphics, BaseCanvas.textBuffer, 66, valueY, 1);
                spinner.draw(graphics, 64 - (spinOffset + valueHalf), valueY + BaseCanvas.defaultFont.getHeight());
                break;
            }
            break;
        // The reset runs on the first update, not on entry: it clears every level flag, replaces
        // the score table with new default arrays, saves and returns to options.
        case 9:
            if (event == 1)
            {
                for (int idx = 0; idx < GameBase.levelFlags.length; idx++)
                {
                    GameBase.levelFlags[idx] = 0;
                }
                highScoreNames = new byte[][]
                        {
                            {66, 65, 84},
                            {77, 65, 78},
                            {74, 79, 75},
                            {80, 69, 78},
                            {82, 73, 68}
                        };
                highScores = new int[]
                        {
                            500, 400, 300, 200, 100
                        };
                BaseCanvas.saveGame();
                setState((byte) 3);
            }
            break;
        // State 10 shows the table; state 11 first tries to insert GameBase.score and then lets a
        // name be entered.
        case 10:
            handleHighScores(event, graphics, false);
            break;
        case 11:
            handleHighScores(event, graphics, true);
            break;
        // State 12 has no handling for any event.
        case 12:
            break;
        // Interstitial: started on entry and updated each frame until finished; location 2 then
        // exits the game, any other location returns to the main menu. paint hides the logo during
        // this state.
        case 13:
            switch (event)
            {
            case 4:
                InterstitialScreen.start();
                break;
            case 1:
                InterstitialScreen.update();
                if (InterstitialScreen.isFinished())
                {
                    if (InterstitialScreen.getLocation() == 2)
                    {
                        BaseCanvas.exitGame();
                    }
                    else
                    {
                        setState((byte) 2);
                    }
                }
                break;
            case 2:
                InterstitialScreen.paint(graphics);
                break;
            }
            break;
        }
    }

    /**
     * Resets the clip to the whole screen first, so rows are not limited by a clip the caller set;
     * the highlight is drawn in red under the centred text.
     */
    private void drawTextRow(Graphics graphics, StringBuffer text, int y, boolean selected)
    {
        BaseCanvas.setClipRect(graphics, 0, 0, 128, 160);
        if (selected)
        {
            graphics.setColor(16711680);
            graphics.fillRect(0, y, menuWidth - 2, BaseCanvas.defaultFont.getHeight() + itemSpacing);
        }
        BaseCanvas.defaultFont.drawString(graphics, text, 64, y + (itemSpacing >> 1), 1);
    }

    /**
     * Records the dialog title and both target states, then enters state 6, whose enter handler
     * selects the cancel row.
     */
    private void pushConfirm(short titleIndex, byte confirmAct, byte cancelAct)
    {
        confirmTitleIndex = titleIndex;
        cancelAction = cancelAct;
        confirmAction = confirmAct;
        setState((byte) 6);
    }

    /**
     * action is the event code from runState. On enter the table is copied into the working
     * arrays. When editing, the first row whose score is strictly lower than GameBase.score takes
     * the new entry, so ties rank below existing scores. Rows below it shift down and the last row
     * drops off. Example: with 500..100 and a score of 350, row 2 is chosen and the table becomes
     * 500, 400, 350, 300, 200.
     */
    private void handleHighScores(int action, Graphics graphics, boolean editing)
    {
        switch (action)
        {
        case 4:
            for (int row = 0; row < 5; row++)
            {
                savedScores[row] = highScores[row];
                for (int col = 0; col < 3; col++)
                {
                    savedNames[row][col] = highScoreNames[row][col];
                }
            }
            newScoreIndex = -1;
            if (editing)
            {
                int row = 0;
                while (row < savedScores.length)
                {
                    if (GameBase.score <= savedScores[row])
                    {
                        row++;
                        continue;
                    }
                    newScoreIndex = row;
                    for (int col = savedScores.length - 1; col > newScoreIndex; col--)
                    {
                        savedScores[col] = savedScores[col - 1];
                        for (int ch = 0; ch < savedNames[0].length; ch++)
                        {
                            savedNames[col][ch] = savedNames[col - 1][ch];
                        }
                    }
                    break;
                }
                // A score that beats no row falls back to the plain table view.
                if (newScoreIndex < 0)
                {
                    setState((byte) 10);
                }
                else
                {
                    // The row's name is cleared to zeros and the array itself is handed to
                    // beginNameEntry, which fills it in place.
                    for (int col = 0; col < savedNames[newScoreIndex].length; col++)
                    {
                        savedNames[newScoreIndex][col] = 0;
                    }
                    savedScores[newScoreIndex] = GameBase.score;
                    BaseCanvas.beginNameEntry(savedNames[newScoreIndex]);
                }
            }
            break;
        case 1:
            if (editing)
            {
                BaseCanvas.updateNameEntry();
                // Key 2097152 accepts the name only once its first byte is non-zero; the working
                // table is then copied back into the live table and saved.
                if (BaseCanvas.isKeyPressed(2097152) && savedNames[newScoreIndex][0] != 0)
                {
                    for (int row = 0; row < 5; row++)
                    {
                        highScores[row] = savedScores[row];
                        for (int col = 0; col < 3; col++)
                        {
                            highScoreNames[row][col] = savedNames[row][col];
                        }
                    }
                    BaseCanvas.endGame();
                    BaseCanvas.saveGame();
                    BaseCanvas.endNameEntry();
                    BaseCanvas.saveGame();
                    GameBase.gameOver = false;
                    setState((byte) 2);
                }
                // Key 4194304 skips the name: the live table is left unchanged, so the new score
                // is discarded.
                if (BaseCanvas.isKeyPressed(4194304))
                {
                    BaseCanvas.endNameEntry();
                    BaseCanvas.saveGame();
                    GameBase.gameOver = false;
                    setState((byte) 2);
                }
            }
            else if (BaseCanvas.isKeyPressed(4194304))
            {
                BaseCanvas.endGame();
                if (!BaseCanvas.isOpen())
                {
                    BaseCanvas.saveGame();
                }
                GameBase.gameOver = false;
                setState((byte) 2);
            }
            break;
        case 2:
            drawTextPanel(graphics, stringTable[2]);
            BaseCanvas.setClipRect(graphics, menuX, listY, listWidth, 160);
            BaseCanvas.textBuffer.setLength(0);
            // Column widths come from sample strings. Because shift binds looser than minus, left
            // is (128 - total) >> 1; widths of 32, 15 and 28 give (128 - 75) >> 1 = 26.
            int nameWidth = BaseCanvas.defaultFont.stringWidth("WWWW");
            int rankWidth = BaseCanvas.defaultFont.stringWidth("99.");
            int left = 128 - (nameWidth + rankWidth + BaseCanvas.defaultFont.stringWidth("9999")) >> 1;
            int y = listY;
            for (int row = 0; row < savedNames.length; row++)
            {
                BaseCanvas.textBuffer.setLength(0);
                BaseCanvas.textBuffer.append(row + 1);
                BaseCanvas.textBuffer.append('.');
                BaseCanvas.defaultFont.drawString(graphics, BaseCanvas.textBuffer, left, y, 0);
                BaseCanvas.textBuffer.setLength(0);
                // Name bytes are drawn as chars, up to the length that stringLength reports.
                for (int ch = 0; ch < BaseCanvas.stringLength(savedNames[row]); ch++)
                {
                    BaseCanvas.textBuffer.append((char) savedNames[row][ch]);
                }
                BaseCanvas.defaultFont.drawString(graphics, BaseCanvas.textBuffer, left + rankWidth, y, 0);
                BaseCanvas.textBuffer.setLength(0);
                BaseCanvas.textBuffer.append(savedScores[row]);
                BaseCanvas.defaultFont.drawString(graphics, BaseCanvas.textBuffer, left + rankWidth + nameWidth, y, 0);
                y += BaseCanvas.defaultFont.getHeight();
            }
            if (editing)
            {
                int entryY = y + BaseCanvas.defaultFont.getHeight();
                int letterWidth = BaseCanvas.defaultFont.stringWidth("W");
                int spaceWidth = BaseCanvas.defaultFont.stringWidth(" ");
                // Centres three letter slots separated by two spaces, using the same precedence as
                // left above.
                int x = 128 - (letterWidth * 3 + (spaceWidth << 1)) >> 1;
                for (int slot = 0; slot < 3; slot++)
                {
                    BaseCanvas.textBuffer.setLength(0);
                    // Only non-zero bytes are drawn, so empty slots show just their underline.
                    if (savedNames[newScoreIndex][slot] > 0)
                    {
                        BaseCanvas.textBuffer.append((char) savedNames[newScoreIndex][slot]);
                        BaseCanvas.defaultFont.drawString(graphics, BaseCanvas.textBuffer, x + (letterWidth >> 1), entryY, 1);
                    }
                    // The current slot's underline blinks red
                    if (BaseCanvas.getCursorPosition() == slot && (BaseCanvas.frameCount & 8L) == 0)
                    {
                        // Bit 3 of frameCount flips every eight frames, so the cursor underline is
                        // red for eight frames and white for eight.
                        graphics.setColor(16711680);
                    }
                    else
                    {
                        graphics.setColor(16777215);
                    }
                    graphics.drawLine(x, entryY + BaseCanvas.defaultFont.getHeight(), x + letterWidth, entryY + BaseCanvas.defaultFont.getHeight());
                    x += letterWidth + spaceWidth;
                }
            }
            // The left soft key appears only when the first letter is set, matching the condition
            // for accepting the name.
            if (editing)
            {
                if (savedNames[newScoreIndex][0] != 0)
                {
                    drawSoftKeys(graphics, (short) 18, (short) 30);
                }
                else
                {
                    drawSoftKeys(graphics, (short) -1, (short) 30);
                }
            }
            else
            {
                drawSoftKeys(graphics, (short) -1, (short) 19);
            }
            break;
        }
        // Clears the shared GameConfig.changed flag after every event handled here.
        if (GameConfig.changed)
        {
            GameConfig.changed = false;
        }
    }

    /**
     * Runs once per frame before paint. The skyline bounces between the ends of its range; two
     * tiles are drawn side by side, so a 100 pixel tile gives a range of 0 to 72 and the screen
     * stays covered.
     */
    public final void prepare()
    {
        if (skylineImage != null)
        {
            int maxScroll = (skylineImage.getWidth() << 1) - 128;
            skylineScroll += skylineScrollDir;
            if (skylineScroll >= maxScroll)
            {
                skylineScrollDir = -skylineScrollDir;
                skylineScroll = maxScroll;
            }
            else if (skylineScroll < 0)
            {
                skylineScroll = 0;
                skylineScrollDir = -skylineScrollDir;
            }
        }
        if (lightImage != null)
        {
            // The angle steps 2 degrees per frame and wraps below 360.
            if ((lightAngle += 2) >= 360)
            {
                lightAngle -= 360;
            }
            // The horizontal term scales the sine of the angle by 32 and the vertical term scales
            // the cosine of twice the angle by 20, both shifted right by 16; the vertical motion
            // therefore cycles twice for each horizontal cycle.
            lightX = 64 + (BaseCanvas.sin(lightAngle) << 5 >> 16);
            lightY = 80 + (BaseCanvas.cos((lightAngle << 1) % 360) * 20 >> 16);
            // Converts the computed centre into the top-left corner used by drawImage.
            lightX -= lightImage.getWidth() >> 1;
            lightY -= lightImage.getHeight() >> 1;
        }
        // The state update runs after the background motion.
        runState((byte) 1, null);
    }

    public final void paint(Graphics graphics)
    {
        for (int line = 0; line < 64; line++)
        {
            graphics.setColor(0 + line * 44 >> 6, 0 + line * 45 >> 6, 0 + line * 65 >> 6);
            graphics.fillRect(0, line * 160 >> 6, 128, 3);
        }
        if (lightImage != null)
        {
            graphics.drawImage(lightImage, lightX, lightY, 0);
        }
        if (skylineImage != null)
        {
            graphics.drawImage(skylineImage, -skylineScroll, 160 - skylineImage.getHeight(), 0);
            graphics.drawImage(skylineImage, -skylineScroll + skylineImage.getWidth(), 160 - skylineImage.getHeight(), 0);
        }
        // The logo is skipped in state 13 so the interstitial has the whole screen.
        if (logoImage != null && screenState != 13)
        {
            // Shift binds looser than minus, so this centres the logo at (128 - width) >> 1.
            graphics.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, 0, 0);
        }
        runState((byte) 2, graphics);
    }

    /**
     * Draws a white middle segment from startX + 64 to endX - 64, then 64 points from each end,
     * shading from 0 at the edges to 252 at step 63. With 0 and 128 the white segment is the
     * single point 64, and the points at 63 and 65 are the brightest of the ramp.
     */
    private static void drawFade(Graphics graphics, int startX, int endX, int y)
    {
        graphics.setColor(16777215);
        graphics.drawLine(startX + 64, y, endX - 64, y);
        int shade = 0;
        for (int step = 0; step < 64; step++)
        {
            graphics.setColor(shade, shade, shade);
            graphics.drawLine(startX + step, y, startX + step, y);
            graphics.drawLine(endX - step, y, endX - step, y);
            shade += 4;
        }
    }

    /**
     * Draws a screen title centred in the panel half an item below the header, with a fade line
     * under it; state 0 draws its title the same way.
     */
    private void drawTextPanel(Graphics graphics, StringBuffer text)
    {
        BaseCanvas.setClipRect(graphics, 0, 0, 128, 160);
        int titleX = 0 + (panelWidth >> 1);
        int titleY = headerHeight + (itemHeight >> 1);
        BaseCanvas.defaultFont.drawString(graphics, text, titleX, titleY, 3);
        graphics.setColor(16777215);
        int fadeY = titleY + ((BaseCanvas.defaultFont.getHeight() >> 1) + 2);
        drawFade(graphics, 0, 128, fadeY);
    }

    /**
     * A label index of -1 means no label. The left label is clipped to x 0..59 and the right to
     * 68..127. The left one is centred at half the wider width and the right one at 128 less half
     * the wider width. A left width of 48 or more is ignored for the right label. Example: widths
     * 30 and 20 put the centres at 15 and 113; widths 50 and 20 put them at 25 and 118.
     */
    public static void drawSoftKeys(Graphics graphics, short leftLabel, short rightLabel)
    {
        BaseCanvas.setClipRect(graphics, 0, 0, 128, 160);
        StringBuffer leftText = null;
        StringBuffer rightText = null;
        if (leftLabel >= 0)
        {
            leftText = stringTable[leftLabel];
        }
        if (rightLabel >= 0)
        {
            rightText = stringTable[rightLabel];
        }
        int leftWidth = leftText != null ? BaseCanvas.defaultFont.stringWidth(leftText) + 2 : 0;
        int rightWidth = rightText != null ? BaseCanvas.defaultFont.stringWidth(rightText) + 2 : 0;
        int maxWidth = Math.max(leftWidth, rightWidth);
        int rowHeight = BaseCanvas.defaultFont.getHeight() + itemSpacing;
        if (leftText != null)
        {
            graphics.setClip(0, 160 - BaseCanvas.defaultFont.getHeight() + 1, 60, BaseCanvas.defaultFont.getHeight() + 1);
            BaseCanvas.defaultFont.drawString(graphics, leftText, maxWidth >> 1, 160 - rowHeight, 1);
            BaseCanvas.setClipRect(graphics, 0, 0, 128, 160);
        }
        if (leftWidth >= 48)
        {
            leftWidth = 0;
        }
        int maxRight = Math.max(leftWidth, rightWidth);
        if (rightText != null)
        {
            graphics.setClip(68, 160 - BaseCanvas.defaultFont.getHeight() + 1, 60, BaseCanvas.defaultFont.getHeight() + 1);
            BaseCanvas.defaultFont.drawString(graphics, rightText, 128 - (maxRight >> 1), 160 - rowHeight, 1);
            BaseCanvas.setClipRect(graphics, 0, 0, 128, 160);
        }
    }

    /**
     * dir > 0 draws an upward triangle with its apex one pixel below y and its base 8 pixels
     * lower, coloured differently while key 2 is held. dir < 0 draws a downward triangle with its
     * apex at y, coloured differently while key 4 is held. A dir of 0 draws nothing.
     */
    private static void drawVerticalArrow(Graphics graphics, int x, int y, int dir)
    {
        if (dir > 0)
        {
            y++;
            if (BaseCanvas.isKeyDown(2))
            {
                graphics.setColor(16775065);
            }
            else
            {
                graphics.setColor(9406217);
            }
            BaseCanvas.drawTriangle(graphics, x, y, x - 4, y + 8, x + 4, y + 8);
        }
        else if (dir < 0)
        {
            if (BaseCanvas.isKeyDown(4))
            {
                graphics.setColor(16775065);
            }
            else
            {
                graphics.setColor(9406217);
            }
            BaseCanvas.drawTriangle(graphics, x, y, x + 4, y - 8, x - 4, y - 8);
        }
    }

    /**
     * dir < 0 draws a left-pointing triangle with its apex at x and its base 8 pixels to the
     * right, coloured differently while key 8 is held. dir > 0 mirrors it to point right and
     * reacts to key 16.
     */
    private static void drawHorizontalArrow(Graphics graphics, int x, int y, int dir)
    {
        if (dir < 0)
        {
            if (BaseCanvas.isKeyDown(8))
            {
                graphics.setColor(16775065);
            }
            else
            {
                graphics.setColor(9406217);
            }
            BaseCanvas.drawTriangle(graphics, x, y, x + 8, y - 4, x + 8, y + 4);
        }
        else if (dir > 0)
        {
            if (BaseCanvas.isKeyDown(16))
            {
                graphics.setColor(16775065);
            }
            else
            {
                graphics.setColor(9406217);
            }
            BaseCanvas.drawTriangle(graphics, x, y, x - 8, y - 4, x - 8, y + 4);
        }
    }
}
