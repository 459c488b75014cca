/*
 * A state-driven front-end screen that draws an animated backdrop and then runs one of fourteen
 * numbered states: language choice, sound prompt, main menu, settings, two scrolling text pages, a
 * yes/no dialog, quit, a roster viewer, a record reset, a high-score table with name entry, a
 * paged story viewer and a session runner. update() and paint() advance the backdrop and pass
 * event 1 (input) or event 2 (draw) to handleEvent. setState sends event 3 to the state being left
 * and event 4 to the one entered, and that entry event is where each state resets its cursor or
 * builds its data. Strings come from the language tables loaded by loadLanguage, and layout sizes
 * come from loadResources. So loadResources must run before the first update or paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends BaseScreen {
    /**
     * Stays true until loadLanguage has loaded every text table without an exception.
     */
    public static boolean dataLoaded = true;
    /**
     * The first state to enter. setState(startMode) in loadResources uses it. Any value other than
     * 0 also loads language, sounds and music up front.
     */
    private byte startMode;
    private StringBuffer versionText;
    private StringBuffer[] itemNames;
    private Image logoImage;
    private Image skylineTile;
    private Image batLight;
    private SpriteSet spinner;
    /**
     * Static and loaded only once, so it and the three size fields below outlive unload() and are
     * shared by every instance.
     */
    public static SpriteSet terapSprite;
    private Archive roguesPack;
    private SpriteSet rogueList;
    private StringBuffer[] rogueDescriptions;
    private TextFont textFont;
    private int scrollX;
    /**
     * Either +1 or -1. It flips at each end of the skyline's travel, so the tiles move back and
     * forth.
     */
    private int scrollDir = 1;
    /**
     * Degrees, kept in the range 0..359 by update().
     */
    private int angle;
    private int lightX;
    private int lightY;
    private String[] languageNames = {"English", "Français", "Italiano", "Deutsch", "Español", "Portuguese"};
    private String[] selectNames = {"Select", "Sélect.", "Scegli", "Ausw\u00e4hlen", "Seleccionar", "Seleccionar"};
    private String[] languageTitles = {"Select Language", "Sélection de la langue", "Scegli la lingua", "Sprache wählen", "Seleccionar idioma", "Seleccionar idioma"};
    /**
     * Static because drawSoftKeys and other static helpers read it. It is set from the logo height
     * in loadResources.
     */
    private static short headerHeight;
    private short titleWidth, titleHeight, contentTop, contentWidth, contentHeight;
    private short listTop, listLeft, listWidth, listHeight;
    /**
     * The current state number, 0..13, which selects a branch in handleEvent. Change it only
     * through setState so that the exit and entry events fire.
     */
    private byte state = 0;
    /**
     * How many wrapped lines fit in the visible text area. It is recomputed on entry to states 4,
     * 5 and 12 from that state's own area height.
     */
    private int visibleLines;
    public static StringBuffer currentTitle;
    /**
     * The main text table, filled from section 1 of m.cxt. Indexes into it are hard-coded
     * throughout handleEvent and drawSoftKeys, where -1 means no label.
     */
    private static StringBuffer[] strings;
    /**
     * Built once, on the first entry to state 2. menuActions holds, at the same index, the state
     * number that each option leads to.
     */
    private StringBuffer[] menuOptions;
    private byte[] menuActions;
    private static short itemPadding = 2;
    private byte menuIndex;
    private StringBuffer statusBuffer = new StringBuffer();
    /**
     * Row cursor on the settings page: 0 is the sound toggle and 1 is the reset entry.
     */
    private short toggleIndex;
    private byte languageIndex;
    private short listScroll;
    private short listCount;
    private short scrollPos;
    private short scrollTotal;
    /**
     * When true, the roster viewer may page through every entry slot instead of stopping at
     * RosterData.count().
     */
    public static boolean fullRoster = false;
    /**
     * Current roster page, clamped to 0..rankMax by the left and right keys.
     */
    private short rankIndex;
    private short rankMax;
    public static short terapWidth;
    private static short terapSpacing;
    private static short spinnerOffset;
    /**
     * Dialog cursor: 0 picks noAction and 1 picks yesAction. It is reset to 0 on entry, so the
     * default answer is no.
     */
    private short choiceIndex;
    private byte yesAction;
    private byte noAction;
    private short titleIndex;
    /**
     * Stored top-five table, with three bytes of name per row. State 9 replaces it with these same
     * defaults, and a committed entry copies the edited table back into it.
     */
    static byte[][] highScoreNames = new byte[][]{{(byte)'B',(byte)'A',(byte)'T'},{(byte)'M',(byte)'A',(byte)'N'},{(byte)'J',(byte)'O',(byte)'K'},{(byte)'P',(byte)'E',(byte)'N'},{(byte)'R',(byte)'I',(byte)'D'}};
    static int[] highScores = new int[]{500,400,300,200,100};
    /**
     * Working copy of the table used while showing or editing. It is refilled from the stored
     * arrays on each entry to states 10 and 11, so discarding an edit leaves the stored table
     * unchanged.
     */
    private static byte[][] editingNames = new byte[][]{{(byte)'X',(byte)'X',(byte)'X'},{(byte)'X',(byte)'X',(byte)'X'},{(byte)'X',(byte)'X',(byte)'X'},{(byte)'X',(byte)'X',(byte)'X'},{(byte)'X',(byte)'X',(byte)'X'}};
    private static int[] editingScores = new int[]{0,0,0,0,0};
    /**
     * Row that receives the new name while editing, or -1 when the final score did not make the
     * table.
     */
    private int newEntryIndex;
    /**
     * Story page 0..5. The sprite list numbers its items one higher, hence the storyIndex + 1 in
     * selectItem calls.
     */
    private short storyIndex;
    private short textScroll;
    /**
     * Non-zero while a page transition is running. It tells the update branch to select the target
     * item once the list reports ready.
     */
    private byte scrollDirection;
    private int textLineCount;
    /**
     * x, y, width, height of the wrapped-text box in state 12. It is read from the rogues archive
     * and then moved into screen coordinates on entry.
     */
    private short[] textBounds = new short[4];
    private short[] boundsRect = new short[4];
    private short textLeft, textTop, textBottom;

    public MainScreen(byte startMode) {
        this.startMode = startMode;
        // baseFlag is inherited from BaseScreen and is set to 0 here.
        baseFlag = 0;
    }

    /**
     * Loads images and sprites, derives the layout rectangles and enters the start state.
     * showLoadingStep is called between stages. If any step throws, the catch skips the rest
     * silently, including the final setState.
     */
    public final void loadResources() {
        GameData.screenMode = 6;
        GameData.screenFlag = 0;
        BaseScreen.showLoadingStep();
        try {
            if (startMode != 0) {
                loadLanguage(GameData.languageId);
                GameData.loadSounds();
                GameData.playMenuMusic();
            }
            // The main archive is shared through GameData and opened only if no earlier screen
            // opened it.
            if (GameData.archive == null) {
                GameData.archive = Archive.open("stuff.csa3");
            }
            BaseScreen.showLoadingStep();
            logoImage = GameData.loadImage("menulogo.png");
            BaseScreen.showLoadingStep();
            spinner = new SpriteSet(GameData.archive);
            spinner.load("spin1");
            if (terapSprite == null) {
                terapSprite = new SpriteSet(GameData.archive);
                terapSprite.load("terap");
                terapWidth = terapSprite.archive.frameBounds("terap")[2];
                terapSpacing = terapSprite.archive.frameBounds("terap")[3];
                spinnerOffset = terapSprite.archive.frameBounds("spin1")[2];
            }
            roguesPack = Archive.open("rogues.csa3");
            rogueList = new SpriteSet(roguesPack);
            // Starts the story list on entry 0, so it already holds a frame before state 12 is
            // first shown.
            rogueList.startTransition(0, 1, 1);
            textFont = TextFont.load("9", 0xFFF799);
            BaseScreen.showLoadingStep();
            skylineTile = GameData.loadImage("skyline_tile.png");
            BaseScreen.showLoadingStep();
            batLight = GameData.loadImage("batlight.png");
            BaseScreen.showLoadingStep();
            // Layout example, taking a logo 80 px tall and a font 16 px tall: headerHeight 93,
            // titleHeight 18, contentTop 110, contentHeight 416-110-18 = 288, listTop 114,
            // listHeight 280, listWidth 344. Without a logo, the header is 20 px.
            if (logoImage != null) {
                headerHeight = (short)(logoImage.getHeight() + 13);
            } else {
                headerHeight = 20;
            }
            titleWidth = 352;
            titleHeight = (short)(GameData.font.getHeight() + 2);
            // Minus one, so the title band and the content area overlap by a single pixel row.
            contentTop = (short)(headerHeight + titleHeight - 1);
            contentWidth = 352;
            contentHeight = (short)(416 - contentTop);
            // Keeps one soft-key row (font height plus padding) free at the bottom of the
            // 416-pixel area.
            contentHeight -= GameData.font.getHeight() + itemPadding;
            listLeft = 4;
            listTop = (short)(contentTop + 4);
            listWidth = (short)(contentWidth - 8);
            listHeight = (short)(contentHeight - 8);
            setState(startMode);
        } catch (Exception e) {
        }
    }

    /**
     * Drops the images, sprites and instance text so they can be collected, then releases the
     * session and the GameData cache. terapSprite and the static strings are handled differently:
     * strings is cleared here, while terapSprite is kept.
     */
    public final void unload() {
        strings = null;
        logoImage = null;
        skylineTile = null;
        spinner = null;
        itemNames = null;
        batLight = null;
        textFont = null;
        rogueList = null;
        roguesPack = null;
        rogueDescriptions = null;
        Session.release();
        GameData.releaseCache();
    }

    /**
     * Records the chosen language and clears cached text, then loads every table this screen
     * reads. Entry 28 of the menu table is published as currentTitle. dataLoaded is cleared only
     * when every later load succeeds, because an exception there is printed and skips the rest.
     */
    private void loadLanguage(int languageId) {
        GameData.languageSet = true;
        GameData.languageId = (byte)languageId;
        GameData.resetTextCache();
        currentTitle = (strings = GameData.loadTextArray("m.cxt", 1))[28];
        try {
            GameData.helpBuffer = GameData.loadText("h.cxt", 1);
            // The about text is built in pieces: text from a.cxt, then a space, then the version
            // string. The appends are interleaved with the other loads.
            versionText = GameData.loadText("a.cxt", 1);
            itemNames = GameData.loadTextArray("m.cxt", 3);
            versionText.append(" ");
            rogueDescriptions = GameData.loadTextArray("m.cxt", 4);
            versionText.append("1.0.0");
            dataLoaded = false;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Ex").append(e).toString());
        }
    }

    /**
     * The exit event (3) goes to the old state before the state field changes, and the entry event
     * (4) goes to the new one. An entry handler that calls setState again chains through cleanly,
     * as states 7 and 11 do.
     */
    private void setState(byte newState) {
        if (state >= 0) {
            handleEvent((byte)3, null);
        }
        state = newState;
        handleEvent((byte)4, null);
    }

    /**
     * Central dispatcher. The outer switch picks the state, and the inner one picks the event: 1
     * for input and logic each tick, 2 for drawing with the given Graphics (null for the other
     * events), 3 on leaving and 4 on entering. An event a state does not handle is ignored.
     */
    private void handleEvent(byte event, Graphics graphics) {
        switch (state) {
            case 0:
                switch (event) {
                    case 1:
                        // Key 2 moves the highlight toward index 0 and key 4 moves it toward the
                        // last language. Both stop at the ends instead of wrapping.
                        if (GameData.keyPressed(2) && languageIndex > 0) {
                            languageIndex--;
                        }
                        if (GameData.keyPressed(4) && languageIndex < languageNames.length - 1) {
                            languageIndex++;
                        }
                        // Confirming loads the tables for the highlighted language and moves on to
                        // the sound prompt. The return avoids running further logic for a state
                        // that has already been replaced.
                        if (GameData.keyPressed(2097153)) {
                            loadLanguage(languageIndex);
                            setState((byte)1);
                            return;
                        }
                        break;
                    case 2:
                        // Title, list and soft key are all drawn in the highlighted language's own
                        // words, taken from the three parallel arrays indexed by languageIndex.
                        String title = languageTitles[languageIndex];
                        Graphics g = graphics;
                        MainScreen screen = this;
                        int height;
                        int centerY;
                        GameData.clearArea(g, 0, 0, 352, 416);
                        int x = 0 + (screen.titleWidth >> 1);
                        centerY = headerHeight + (screen.titleHeight >> 1);
                        GameData.font.measureWidth(title);
                        GameData.font.draw(g, title, x, centerY, 3);
                        g.setColor(0xFFFFFF);
                        int lineY = centerY + ((GameData.font.getHeight() >> 1) + 2);
                        int lineInset = Math.max(0, 76);
                        drawFadeLine(g, lineInset, 352 - lineInset, lineY);
                        GameData.clearArea(graphics, listLeft, listTop, listWidth, listHeight);
                        // Each language row is font height plus padding tall, and the selected one
                        // gets a red bar under its centred text.
                        int rowY = listTop;
                        for (int i = 0; i < languageNames.length; i++) {
                            String name = languageNames[i];
                            height = i == languageIndex ? 1 : 0;
                            int rowTop = rowY;
                            String text = name;
                            Graphics gDraw = graphics;
                            MainScreen screenDraw = this;
                            if (height != 0) {
                                gDraw.setColor(0xFF0000);
                                gDraw.fillRect(0, rowTop, screenDraw.contentWidth - 2, GameData.font.getHeight() + itemPadding);
                            }
                            GameData.font.draw(gDraw, text, 176, rowTop + (itemPadding >> 1), 1);
                            rowY = rowY + GameData.font.getHeight() + itemPadding;
                        }
                        GameData.clearArea(graphics, 0, 0, 352, 416);
                        height = GameData.font.getHeight() + itemPadding;
                        GameData.font.draw(graphics, selectNames[languageIndex], 0 + 2, 416 - height, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (event) {
                    case 1:
                        // Set by either answer key. The first answers true to setSoundOn and
                        // starts music, and the second answers false.
                        int var4 = 0;
                        if (GameData.keyPressed(2097153)) {
                            GameData.setSoundOn(true);
                            GameData.playMenuMusic();
                            var4 = 1;
                        } else if (GameData.keyPressed(4194304)) {
                            GameData.setSoundOn(false);
                            var4 = 1;
                        }
                        if (var4 != 0) {
                            // A running session in mode 0 goes to the session state instead of the
                            // main menu.
                            if (Session.isActive() && Session.getMode() == 0) {
                                setState((byte)13);
                                return;
                            }
                            setState((byte)2);
                            return;
                        }
                        break;
                    case 2:
                        drawTitle(graphics, strings[27]);
                        drawSoftKeys(graphics, (short)11, (short)12);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (event) {
                    case 1:
                        if (GameData.keyPressed(2)) {
                            // The menu cursor is clamped to 0..menuOptions.length-1. The byte cast
                            // is safe because there are at most seven options.
                            menuIndex = (byte)Math.max(menuIndex - 1, 0);
                        }
                        if (GameData.keyPressed(4)) {
                            menuIndex = (byte)Math.min(menuIndex + 1, menuOptions.length - 1);
                        }
                        if (GameData.keyPressed(2097153)) {
                            // Choosing the first option with an empty roster calls confirmRank(0)
                            // directly and skips the roster viewer.
                            if (menuIndex == 0 && RosterData.count() <= 0) {
                                GameData.confirmRank(0);
                                return;
                            } else {
                                setState(menuActions[menuIndex]);
                            }
                        }
                        if (GameData.keyPressed(4194304)) {
                            // The back key opens a confirmation titled by string 22. "Yes" goes to
                            // state 7 (quit) and "no" returns to the menu.
                            showConfirm((short)22, (byte)7, (byte)2);
                        }
                        break;
                    case 2:
                        int itemY = headerHeight;
                        GameData.clearArea(graphics, listLeft, headerHeight, listWidth, listHeight + titleHeight);
                        for (int i = 0; i < menuOptions.length; i++) {
                            drawListItem(graphics, menuOptions[i], itemY, i == menuIndex);
                            itemY += GameData.font.getHeight() + itemPadding;
                        }
                        drawSoftKeys(graphics, (short)18, (short)20);
                        break;
                    case 4:
                        // The list is built only once per instance. Whether a session entry
                        // appears is therefore decided by the session status on the first visit.
                        // Order: roster, settings, scores, story, an optional entry for the
                        // session, help, about.
                        if (menuOptions == null) {
                            int count = 6;
                            boolean hasSession = Session.isActive() && Session.getMode() == 1 && Session.getName() != null;
                            if (hasSession) {
                                count++;
                            }
                            menuOptions = new StringBuffer[count];
                            menuActions = new byte[count];
                            int k = 0;
                            menuOptions[k] = strings[0];
                            menuActions[k++] = 8;
                            menuOptions[k] = strings[1];
                            menuActions[k++] = 3;
                            menuOptions[k] = strings[2];
                            menuActions[k++] = 10;
                            menuOptions[k] = strings[26];
                            menuActions[k++] = 12;
                            if (hasSession) {
                                // The label is the session's name, and choosing it enters state
                                // 13.
                                menuOptions[k] = new StringBuffer(Session.getName());
                                menuActions[k++] = 13;
                            }
                            menuOptions[k] = strings[3];
                            menuActions[k++] = 5;
                            menuOptions[k] = strings[4];
                            menuActions[k] = 4;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (event) {
                    case 1:
                        if (GameData.keyPressed(2) && toggleIndex > 0) {
                            toggleIndex--;
                        }
                        if (GameData.keyPressed(4) && toggleIndex < 1) {
                            toggleIndex++;
                        }
                        // On row 0 the confirm key flips sound and then calls playMenuMusic. On
                        // row 1 it asks, with title 24, whether to reset; "yes" leads to state 9
                        // and "no" returns here.
                        if (toggleIndex == 0) {
                            if (GameData.keyPressed(2097153)) {
                                GameData.setSoundOn(!GameData.isSoundOn());
                                GameData.playMenuMusic();
                            }
                        } else if (GameData.keyPressed(2097153)) {
                            showConfirm((short)24, (byte)9, (byte)3);
                        }
                        if (GameData.keyPressed(4194304)) {
                            setState((byte)2);
                        }
                        break;
                    case 2:
                        int y = listTop;
                        statusBuffer.setLength(0);
                        statusBuffer.append(strings[5]);
                        statusBuffer.append(" ");
                        statusBuffer.append(strings[GameData.isSoundOn() ? 17 : 16]);
                        drawTitle(graphics, strings[1]);
                        GameData.clearArea(graphics, listLeft, listTop, listWidth, listHeight);
                        drawListItem(graphics, statusBuffer, y, toggleIndex == 0);
                        y += GameData.font.getHeight() + itemPadding;
                        drawListItem(graphics, strings[25], y, toggleIndex == 1);
                        drawSoftKeys(graphics, (short)18, (short)19);
                        break;
                    case 4:
                        toggleIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (event) {
                    case 1:
                        if (GameData.keyHeld(4)) {
                            // Held keys scroll one line per tick. The upper limit, scrollTotal -
                            // visibleLines (at least 0), uses the line count measured by the last
                            // draw, so no scrolling is possible before the first paint.
                            scrollPos = (short)Math.min(scrollPos + 1, Math.max(0, scrollTotal - visibleLines));
                        }
                        if (GameData.keyHeld(2)) {
                            scrollPos = (short)Math.max(scrollPos - 1, 0);
                        }
                        if (GameData.keyPressed(4194304)) {
                            setState((byte)2);
                        }
                        break;
                    case 2:
                        // The text is shifted up by whole lines. For example, with a 16 px font
                        // and scrollPos 3, it starts 48 px above listTop and the clear area masks
                        // the part scrolled out.
                        int textY = listTop - scrollPos * GameData.font.getHeight();
                        drawTitle(graphics, strings[4]);
                        GameData.clearArea(graphics, listLeft, listTop, listWidth, visibleLines * GameData.font.getHeight());
                        // drawWrapped returns the number of wrapped lines, which becomes the
                        // scrolling limit for the next input tick.
                        scrollTotal = (short)GameData.font.drawWrapped(graphics, versionText, 176, textY, listWidth, 1);
                        drawSoftKeys(graphics, (short)-1, (short)19);
                        // The up arrow shows whenever the text is scrolled, and the down arrow
                        // shows unless scrolling has reached the computed limit.
                        if (scrollPos != 0) {
                            drawVerticalArrow(graphics, 168, contentTop + contentHeight, 1);
                        }
                        if (scrollPos != scrollTotal - visibleLines) {
                            drawVerticalArrow(graphics, 184, contentTop + contentHeight + 9, -1);
                        }
                        break;
                    case 4:
                        scrollPos = 0;
                        scrollTotal = 0;
                        // Whole lines only. For example, a 280 px list with a 16 px font gives 17
                        // lines.
                        visibleLines = listHeight / GameData.font.getHeight();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (event) {
                    case 1:
                        if (GameData.keyHeld(4)) {
                            listScroll = (short)Math.min(listScroll + 1, Math.max(0, listCount - visibleLines));
                        }
                        if (GameData.keyHeld(2)) {
                            listScroll = (short)Math.max(listScroll - 1, 0);
                        }
                        if (GameData.keyPressed(4194304)) {
                            setState((byte)2);
                        }
                        break;
                    // The same scrolling scheme as the about page, but over the help text, with
                    // listScroll and listCount as the position and the line count. Exceptions from
                    // drawing are caught in two layers, so a failure in the text still lets the
                    // soft key and arrows draw, and a failure elsewhere is only printed.
                    case 2:
                        try {
                            int textY = listTop - listScroll * GameData.font.getHeight();
                            drawTitle(graphics, strings[3]);
                            GameData.clearArea(graphics, listLeft, listTop, listWidth, visibleLines * GameData.font.getHeight());
                            try {
                                listCount = (short)GameData.font.drawWrapped(graphics, GameData.helpBuffer, 176, textY, listWidth, 1);
                            } catch (Exception e) {
                            }
                            drawSoftKeys(graphics, (short)-1, (short)19);
                            if (listScroll != 0) {
                                drawVerticalArrow(graphics, 168, contentTop + contentHeight, 1);
                            }
                            if (listScroll != listCount - visibleLines) {
                                drawVerticalArrow(graphics, 184, contentTop + contentHeight + 9, -1);
                            }
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("Excep").append(e).toString());
                        }
                        break;
                    case 4:
                        listScroll = 0;
                        listCount = 0;
                        visibleLines = listHeight / GameData.font.getHeight();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (event) {
                    case 1:
                        if (GameData.keyHeld(2) && choiceIndex > 0) {
                            choiceIndex--;
                        }
                        if (GameData.keyHeld(4) && choiceIndex < 1) {
                            choiceIndex++;
                        }
                        // Confirm returns to whichever state showConfirm stored. Row 0 is drawn
                        // with string 12 and row 1 with string 11.
                        if (GameData.keyPressed(2097153)) {
                            if (choiceIndex == 0) {
                                setState(noAction);
                            } else {
                                setState(yesAction);
                            }
                        }
                        break;
                    case 2:
                        drawTitle(graphics, strings[titleIndex]);
                        GameData.clearArea(graphics, listLeft, listTop, listWidth, listHeight);
                        int y = listTop;
                        drawListItem(graphics, strings[12], y, choiceIndex == 0);
                        y += GameData.font.getHeight() + itemPadding;
                        drawListItem(graphics, strings[11], y, choiceIndex == 1);
                        drawSoftKeys(graphics, (short)18, (short)-1);
                        break;
                    case 4:
                        choiceIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Only the entry event matters. A session in mode 2 runs first, and state 13 ends
                // the game when that session finishes. Otherwise the game quits at once.
                if (event == 4) {
                    if (Session.isActive() && Session.getMode() == 2) {
                        setState((byte)13);
                    } else {
                        GameData.quit();
                    }
                }
                break;
            case 8:
                switch (event) {
                    case 1:
                        // Key 16 pages forward and key 8 pages back, within 0..rankMax. The two
                        // sprites animate only while this state is receiving input.
                        if (GameData.keyPressed(16)) {
                            rankIndex = (short)Math.min(rankMax, rankIndex + 1);
                        }
                        if (GameData.keyPressed(8)) {
                            rankIndex = (short)Math.max(0, rankIndex - 1);
                        }
                        if (GameData.keyPressed(2097153)) {
                            // confirmRank receives the displayed page index, and this state's
                            // handler then returns.
                            GameData.confirmRank(rankIndex);
                            return;
                        }
                        if (GameData.keyPressed(4194304)) {
                            setState((byte)2);
                        }
                        spinner.update();
                        terapSprite.update();
                        break;
                    case 2:
                        drawTitle(graphics, strings[23]);
                        drawSoftKeys(graphics, (short)18, (short)19);
                        int y = listTop;
                        short rank = rankIndex;
                        int rowYDraw = y;
                        Graphics gShow = graphics;
                        MainScreen screenShow = this;
                        // Each roster score packs three values into one int
                        int spins = RosterData.scores[rank] >>> 24;
                        // Bit layout: the top 8 bits (unsigned shift) give spins, bits 16-23 give
                        // collected and the low 15 bits give total. For example, 0x0305000A gives
                        // 3 spins and 5 of 10 collected.
                        int collected = RosterData.scores[rank] >> 16 & 0xFF;
                        int total = RosterData.scores[rank] & 32767;
                        rowYDraw += 8;
                        // Half the centred name width plus 20 px, so the paging arrows sit 20 px
                        // beyond each end of the name, which is centred at x 176.
                        int nameWidth = (GameData.font.stringWidth(screenShow.itemNames[rank]) >> 1) + 20;
                        GameData.font.draw(gShow, screenShow.itemNames[rank], 176, rowYDraw, 1);
                        if (screenShow.rankIndex > 0) {
                            drawHorizontalArrow(gShow, 176 - nameWidth, rowYDraw + (GameData.font.getHeight() >> 1), -1);
                        }
                        if (screenShow.rankIndex < screenShow.rankMax) {
                            drawHorizontalArrow(gShow, nameWidth + 176, rowYDraw + (GameData.font.getHeight() >> 1), 1);
                        }
                        rowYDraw += GameData.font.getHeight() + itemPadding + terapSpacing;
                        GameData.buffer.setLength(0);
                        GameData.buffer.append(strings[28]);
                        GameData.buffer.append("  :  ");
                        GameData.buffer.append(collected);
                        GameData.buffer.append("/");
                        GameData.buffer.append(total);
                        int centerX = GameData.font.stringWidth(GameData.buffer) >> 1;
                        GameData.font.draw(gShow, GameData.buffer, 178, rowYDraw, 1);
                        // The icon is placed left of the centred line, one icon width beyond its
                        // left end and one text row lower. The spinner below is placed the same
                        // way.
                        terapSprite.draw(gShow, 176 - (terapWidth + centerX), rowYDraw + GameData.font.getHeight());
                        rowYDraw += GameData.font.getHeight() + itemPadding + 6;
                        GameData.buffer.setLength(0);
                        GameData.buffer.append(strings[29]);
                        GameData.buffer.append("  :  ");
                        GameData.buffer.append(spins);
                        centerX = GameData.font.stringWidth(GameData.buffer) >> 1;
                        GameData.font.draw(gShow, GameData.buffer, 178, rowYDraw, 1);
                        screenShow.spinner.draw(gShow, 176 - (spinnerOffset + centerX), rowYDraw + GameData.font.getHeight());
                        break;
                    case 4:
                        rankIndex = 0;
                        // By default paging stops at RosterData.count(). fullRoster allows every
                        // slot of RosterData.entries.
                        if (fullRoster) {
                            rankMax = (short)(RosterData.entries.length - 1);
                        } else {
                            rankMax = (short)RosterData.count();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                // This runs on the first input tick after entry. It zeroes every roster score,
                // restores the default table, saves, and goes back to settings.
                if (event == 1) {
                    for (int i = 0; i < RosterData.scores.length; i++) {
                        RosterData.scores[i] = 0;
                    }
                    highScoreNames = new byte[][]{{(byte)'B',(byte)'A',(byte)'T'},{(byte)'M',(byte)'A',(byte)'N'},{(byte)'J',(byte)'O',(byte)'K'},{(byte)'P',(byte)'E',(byte)'N'},{(byte)'R',(byte)'I',(byte)'D'}};
                    highScores = new int[]{500,400,300,200,100};
                    GameData.saveRecords();
                    setState((byte)3);
                }
                break;
            case 10:
                // State 10 shows the table read-only. State 11 first tries to insert
                // RosterData.finalScore and lets a name be typed.
                handleScores(event, graphics, false);
                break;
            case 11:
                handleScores(event, graphics, true);
                break;
            case 12:
                switch (event) {
                    case 1:
                        rogueList.update();
                        // Paging and text scrolling are accepted only once the list transition has
                        // finished. The back key works at any time.
                        if (rogueList.isReady()) {
                            if (scrollDirection != 0) {
                                rogueList.selectItem(storyIndex + 1);
                                scrollDirection = 0;
                            }
                            // Six pages, 0..5. Each page turn resets the text scroll and starts a
                            // transition in the direction of travel.
                            if (GameData.keyPressed(16) && storyIndex < 5) {
                                textScroll = 0;
                                scrollDirection = 1;
                                storyIndex++;
                                rogueList.startTransition(storyIndex, 1, 1);
                            }
                            if (GameData.keyPressed(8) && storyIndex > 0) {
                                textScroll = 0;
                                scrollDirection = -1;
                                storyIndex--;
                                rogueList.startTransition(storyIndex + 1, 1, -1);
                            }
                            if (GameData.keyHeld(2) && textScroll > 0) {
                                textScroll--;
                            }
                            // Scrolls one line per tick while held, up to textLineCount -
                            // visibleLines, a count that the last draw measured.
                            if (GameData.keyHeld(4) && textScroll < textLineCount - visibleLines) {
                                textScroll++;
                            }
                        }
                        if (GameData.keyPressed(4194304)) {
                            setState((byte)2);
                        }
                        break;
                    case 2:
                        rogueList.draw(graphics, textLeft, headerHeight);
                        drawSoftKeys(graphics, (short)-1, (short)19);
                        GameData.clearArea(graphics, textBounds[0], textBounds[1], textBounds[2], textBounds[3]);
                        // The description is wrapped inside the box, centred on the box's middle,
                        // and shifted up by whole lines of textScroll.
                        textLineCount = textFont.drawWrapped(graphics, rogueDescriptions[storyIndex], textBounds[0] + (textBounds[2] >> 1), textBounds[1] - textScroll * GameData.font.getHeight(), textBounds[2], 1);
                        GameData.clearArea(graphics, 0, 0, 352, 416);
                        if (textScroll != 0) {
                            drawVerticalArrow(graphics, textBounds[0] + (textBounds[2] >> 1), textTop - 12, 1);
                        }
                        if (textScroll != textLineCount - visibleLines) {
                            drawVerticalArrow(graphics, textBounds[0] + (textBounds[2] >> 1), textBottom + 12, -1);
                        }
                        if (storyIndex != 0) {
                            // Page arrows sit either side of the centre, 10 px left and right of x
                            // 176, two text rows below y 208.
                            drawHorizontalArrow(graphics, 166, 208 + (GameData.font.getHeight() << 1), -1);
                        }
                        if (storyIndex != 5) {
                            drawHorizontalArrow(graphics, 186, 208 + (GameData.font.getHeight() << 1), 1);
                        }
                        break;
                    case 4:
                        scrollDirection = 0;
                        textScroll = 0;
                        storyIndex = 0;
                        rogueList.selectItem(storyIndex + 1);
                        // Both rectangles come from the rogues archive relative to the portrait.
                        // The text box is moved by the portrait's centred left edge and by the
                        // header height. textTop and textBottom keep the outer edges for the
                        // scroll arrows before the box is inset by one pixel on every side.
                        roguesPack.readRect(0, 0, "text", textBounds);
                        roguesPack.readRect(0, 0, "bounds", boundsRect);
                        // The shift applies after the subtraction, so this centres the portrait
                        // width. For example, a width of 300 gives textLeft (352-300)/2 = 26.
                        textLeft = (short)(352 - boundsRect[2] >> 1);
                        textBounds[0] += textLeft;
                        textBounds[1] += headerHeight;
                        textTop = textBounds[1];
                        textBottom = (short)(textBounds[1] + textBounds[3]);
                        textBounds[0]++;
                        textBounds[1]++;
                        textBounds[2] -= 2;
                        textBounds[3] -= 2;
                        visibleLines = textBounds[3] / GameData.font.getHeight();
                        // Shrink the text area to whole lines and center it vertically
                        short fit = (short)(visibleLines * GameData.font.getHeight());
                        // For example, an inner height of 130 with a 16 px font gives 8 lines, fit
                        // 128, and the box moves down (130-128)/2 = 1 px.
                        textBounds[1] += (short)(textBounds[3] - fit) >> 1;
                        textBounds[3] = fit;
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (event) {
                    case 1:
                        Session.tick();
                        // The session is ticked until it reports done. Mode 2 then ends the game,
                        // and any other mode returns to the menu.
                        if (Session.isDone()) {
                            if (Session.getMode() == 2) {
                                GameData.quit();
                            } else {
                                setState((byte)2);
                            }
                        }
                        break;
                    case 2:
                        Session.draw(graphics);
                        break;
                    case 4:
                        Session.reset();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one menu row. A selected row gets a red bar as wide as the content area less 2 px and
     * one row tall, and the text is centred at x 176, half the padding below rowY.
     */
    private void drawListItem(Graphics graphics, StringBuffer buffer, int rowY, boolean selected) {
        GameData.clearArea(graphics, 0, 0, 352, 416);
        if (selected) {
            graphics.setColor(0xFF0000);
            graphics.fillRect(0, rowY, contentWidth - 2, GameData.font.getHeight() + itemPadding);
        }
        GameData.font.draw(graphics, buffer, 176, rowY + (itemPadding >> 1), 1);
    }

    /**
     * Stores the dialog title (an index into strings) and both exits, and must do so before
     * setState so that state 6 sees them on entry and while drawing.
     */
    private void showConfirm(short title, byte yesAction, byte noAction) {
        titleIndex = title;
        this.noAction = noAction;
        this.yesAction = yesAction;
        setState((byte)6);
    }

    /**
     * Shared by states 10 and 11. The editing flag adds name entry, which commits with key 2097152
     * once the first letter exists. Key 4194304 leaves without saving in either mode.
     */
    private void handleScores(int event, Graphics graphics, boolean editing) {
        switch (event) {
            case 1:
                if (editing) {
                    GameData.startEntry();
                    // A commit copies all five edited rows into the stored table element by
                    // element, so the two sets of arrays stay separate. The table is then saved.
                    if (GameData.keyPressed(2097152) && editingNames[newEntryIndex][0] != 0) {
                        for (int i = 0; i < 5; i++) {
                            highScores[i] = editingScores[i];
                            for (int j = 0; j < 3; j++) {
                                highScoreNames[i][j] = editingNames[i][j];
                            }
                        }
                        GameData.finishEntry();
                        GameData.saveRecords();
                        setState((byte)2);
                    }
                    if (GameData.keyPressed(4194304)) {
                        GameData.finishEntry();
                        setState((byte)2);
                    }
                } else if (GameData.keyPressed(4194304)) {
                    GameData.finishEntry();
                    setState((byte)2);
                }
                break;
            case 2:
                drawTitle(graphics, strings[2]);
                GameData.clearArea(graphics, listLeft, listTop, listWidth, 416);
                GameData.buffer.setLength(0);
                // Column widths come from sample strings: a rank like "99.", four wide letters and
                // four digits. The whole block is centred, with each row one font height below the
                // last.
                int nameWidth = GameData.font.measureWidth("WWWW");
                int rankWidth = GameData.font.measureWidth("99.");
                int totalWidth = nameWidth + rankWidth + GameData.font.measureWidth("9999");
                int startX = 352 - totalWidth >> 1;
                int y = listTop;
                for (int i = 0; i < editingNames.length; i++) {
                    GameData.buffer.setLength(0);
                    GameData.buffer.append(i + 1);
                    GameData.buffer.append('.');
                    GameData.font.draw(graphics, GameData.buffer, startX, y, 0);
                    GameData.buffer.setLength(0);
                    for (int j = 0; j < GameData.nameLength(editingNames[i]); j++) {
                        GameData.buffer.append((char)editingNames[i][j]);
                    }
                    GameData.font.draw(graphics, GameData.buffer, startX + rankWidth, y, 0);
                    GameData.buffer.setLength(0);
                    GameData.buffer.append(editingScores[i]);
                    GameData.font.draw(graphics, GameData.buffer, startX + rankWidth + nameWidth, y, 0);
                    y += GameData.font.getHeight();
                }
                if (editing) {
                    int yOffset = y + GameData.font.getHeight();
                    int letterWidth = GameData.font.measureWidth("W");
                    int spaceWidth = GameData.font.measureWidth(" ");
                    // Three letter slots, each as wide as "W" and separated by a space. The row is
                    // centred one blank line below the table.
                    int entryWidth = letterWidth * 3 + (spaceWidth << 1);
                    int entryX = 352 - entryWidth >> 1;
                    for (int j = 0; j < 3; j++) {
                        GameData.buffer.setLength(0);
                        if (editingNames[newEntryIndex][j] > 0) {
                            GameData.buffer.append((char)editingNames[newEntryIndex][j]);
                            GameData.font.draw(graphics, GameData.buffer, entryX + (letterWidth >> 1), yOffset, 1);
                        }
                        // The focused slot's underline turns red only while bit 3 of
                        // GameData.flagBits is clear. Every other underline is white.
                        if (GameData.focusIndex() == j && (GameData.flagBits & 8L) == 0L) {
                            graphics.setColor(0xFF0000);
                        } else {
                            graphics.setColor(0xFFFFFF);
                        }
                        graphics.drawLine(entryX, yOffset + GameData.font.getHeight(), entryX + letterWidth, yOffset + GameData.font.getHeight());
                        entryX += letterWidth + spaceWidth;
                    }
                }
                if (editing) {
                    // The left soft key appears only after a first letter has been entered,
                    // matching the commit condition above.
                    if (editingNames[newEntryIndex][0] != 0) {
                        drawSoftKeys(graphics, (short)18, (short)30);
                    } else {
                        drawSoftKeys(graphics, (short)-1, (short)30);
                    }
                } else {
                    drawSoftKeys(graphics, (short)-1, (short)19);
                }
                break;
            case 4:
                // Entry always starts from a fresh copy of the stored table, so an abandoned edit
                // leaves no trace.
                for (int i = 0; i < 5; i++) {
                    editingScores[i] = highScores[i];
                    for (int j = 0; j < 3; j++) {
                        editingNames[i][j] = highScoreNames[i][j];
                    }
                }
                newEntryIndex = -1;
                if (editing) {
                    int i = 0;
                    // Finds the first row whose score is strictly below the final score, then
                    // shifts the rows below it down one place, dropping the last. For example,
                    // with 500,400,300,200,100 and a final score of 350, the row is 2 and the
                    // scores become 500,400,350,300,200. A tie with 300 ranks below the existing
                    // row.
                    while (i < editingScores.length) {
                        if (RosterData.finalScore <= editingScores[i]) {
                            i++;
                            continue;
                        }
                        newEntryIndex = i;
                        for (int j = editingScores.length - 1; j > newEntryIndex; j--) {
                            editingScores[j] = editingScores[j - 1];
                            for (int k = 0; k < editingNames[0].length; k++) {
                                editingNames[j][k] = editingNames[j - 1][k];
                            }
                        }
                        break;
                    }
                    // A score that beats no row switches to the read-only table. The return stops
                    // the rest of entry for this state.
                    if (newEntryIndex < 0) {
                        setState((byte)10);
                        return;
                    }
                    for (int j = 0; j < editingNames[newEntryIndex].length; j++) {
                        editingNames[newEntryIndex][j] = 0;
                    }
                    editingScores[newEntryIndex] = RosterData.finalScore;
                    // The new row starts with a blank name and the player's score. pickLetters is
                    // given that name array to fill.
                    GameData.pickLetters(editingNames[newEntryIndex]);
                }
                break;
            default:
                break;
        }
    }

    public final void update() {
        if (skylineTile != null) {
            // Two copies of the tile are drawn side by side, so the pair can slide by twice the
            // tile width less the 352 px view. For example, a 256 px tile gives a range of 0..160.
            int maxScroll = (skylineTile.getWidth() << 1) - 352;
            scrollX += scrollDir;
            if (scrollX >= maxScroll) {
                scrollDir = -scrollDir;
                scrollX = maxScroll;
            } else if (scrollX < 0) {
                scrollX = 0;
                scrollDir = -scrollDir;
            }
        }
        if (batLight != null) {
            angle += 2;
            if (angle >= 360) {
                angle -= 360;
            }
            // The light moves around the centre point (176, 208). The x offset follows cos(angle)
            // over ±88 px and the y offset follows sin at twice the angle over ±52 px, which
            // traces a figure-eight. The >>16 treats the products as 16.16 fixed point, and the
            // final subtraction centres the image on that point.
            lightX = 176 + (GameData.cos(angle) * 88 >> 16);
            lightY = 208 + (GameData.sin((angle << 1) % 360) * 52 >> 16);
            lightX -= batLight.getWidth() >> 1;
            lightY -= batLight.getHeight() >> 1;
        }
        // Background motion is updated first and then the current state gets its input event,
        // which may change the state.
        handleEvent((byte)1, null);
    }

    public final void paint(Graphics graphics) {
        // Vertical gradient in 64 bands from black to about (43,44,63). Bands start every 6.5 px,
        // and each is 7 px tall, so they overlap and leave no gaps.
        for (int i = 0; i < 64; i++) {
            graphics.setColor(0 + i * 44 >> 6, 0 + i * 45 >> 6, 0 + i * 65 >> 6);
            graphics.fillRect(0, i * 416 >> 6, 352, 7);
        }
        if (batLight != null) {
            graphics.drawImage(batLight, lightX, lightY, 0);
        }
        if (skylineTile != null) {
            graphics.drawImage(skylineTile, -scrollX, 416 - skylineTile.getHeight(), 0);
            graphics.drawImage(skylineTile, -scrollX + skylineTile.getWidth(), 416 - skylineTile.getHeight(), 0);
        }
        // The logo is hidden while a session runs, because state 13 draws the whole foreground
        // itself.
        if (logoImage != null && state != 13) {
            graphics.drawImage(logoImage, 352 - logoImage.getWidth() >> 1, 0, 0);
        }
        // The state's own drawing comes last, over the backdrop.
        handleEvent((byte)2, graphics);
    }

    /**
     * Horizontal rule that is solid white in the middle and fades in over 64 px at each end. The
     * shade rises by 4 per pixel from black at the outer tip to 252 at the inner edge. For
     * example, with left 76 and right 276, the solid part spans 140..212.
     */
    private static void drawFadeLine(Graphics graphics, int left, int right, int y) {
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(left + 64, y, right - 64, y);
        int shade = 0;
        for (int i = 0; i < 64; i++) {
            graphics.setColor(shade, shade, shade);
            graphics.drawLine(left + i, y, left + i, y);
            graphics.drawLine(right - i, y, right - i, y);
            shade += 4;
        }
    }

    /**
     * Title text is centred in the band below the header and underlined by a fade line inset 76 px
     * from both edges.
     */
    private void drawTitle(Graphics graphics, StringBuffer buffer) {
        int centerY;
        GameData.clearArea(graphics, 0, 0, 352, 416);
        int x = 0 + (titleWidth >> 1);
        centerY = headerHeight + (titleHeight >> 1);
        GameData.font.stringWidth(buffer);
        GameData.font.draw(graphics, buffer, x, centerY, 3);
        graphics.setColor(0xFFFFFF);
        int lineY = centerY + ((GameData.font.getHeight() >> 1) + 2);
        int lineInset = Math.max(0, 76);
        drawFadeLine(graphics, lineInset, 352 - lineInset, lineY);
    }

    /**
     * Draws soft-key labels on the bottom row, with -1 for either index meaning no label. The left
     * label is centred in a column of the wider label's width plus 2 px. Before the right label is
     * placed, a left label 48 px or wider is left out of that width, so the right label's column
     * follows only its own width.
     */
    public static void drawSoftKeys(Graphics graphics, short leftIndex, short rightIndex) {
        GameData.clearArea(graphics, 0, 0, 352, 416);
        StringBuffer left = null;
        StringBuffer right = null;
        if (leftIndex >= 0) {
            left = strings[leftIndex];
        }
        if (rightIndex >= 0) {
            right = strings[rightIndex];
        }
        int leftWidth = left != null ? GameData.font.stringWidth(left) + 2 : 0;
        int rightWidth = right != null ? GameData.font.stringWidth(right) + 2 : 0;
        int maxWidth = Math.max(leftWidth, rightWidth);
        int rowY = GameData.font.getHeight() + itemPadding;
        if (left != null) {
            GameData.font.draw(graphics, left, maxWidth >> 1, 416 - rowY, 1);
        }
        if (leftWidth >= 48) {
            leftWidth = 0;
        }
        maxWidth = Math.max(leftWidth, rightWidth);
        if (right != null) {
            GameData.font.draw(graphics, right, 352 - (maxWidth >> 1), 416 - rowY, 1);
        }
    }

    /**
     * dir > 0 draws an upward 8x8 triangle with its tip one pixel below y, and dir < 0 a downward
     * one with its tip at y. Each is bright while its key (2 or 4) is held and dim otherwise. dir
     * 0 draws nothing.
     */
    private static void drawVerticalArrow(Graphics graphics, int x, int y, int dir) {
        if (dir > 0) {
            y++;
            if (GameData.keyHeld(2)) {
                graphics.setColor(0xFFF799);
            } else {
                graphics.setColor(0x8F8709);
            }
            GameData.drawTriangle(graphics, x, y, x - 4, y + 8, x + 4, y + 8);
        } else if (dir < 0) {
            if (GameData.keyHeld(4)) {
                graphics.setColor(0xFFF799);
            } else {
                graphics.setColor(0x8F8709);
            }
            GameData.drawTriangle(graphics, x, y, x + 4, y - 8, x - 4, y - 8);
        }
    }

    /**
     * The left triangle's tip is at x, and it lights up while key 8 is held. The right triangle's
     * tip is also at x, and it lights up while key 16 is held. Each extends 8 px back from its tip
     * and spans 8 px vertically.
     */
    private static void drawHorizontalArrow(Graphics graphics, int x, int y, int dir) {
        if (dir < 0) {
            if (GameData.keyHeld(8)) {
                graphics.setColor(0xFFF799);
            } else {
                graphics.setColor(0x8F8709);
            }
            GameData.drawTriangle(graphics, x, y, x + 8, y - 4, x + 8, y + 4);
        } else if (dir > 0) {
            if (GameData.keyHeld(16)) {
                graphics.setColor(0xFFF799);
            } else {
                graphics.setColor(0x8F8709);
            }
            GameData.drawTriangle(graphics, x, y, x - 8, y - 4, x - 8, y + 4);
        }
    }
}
