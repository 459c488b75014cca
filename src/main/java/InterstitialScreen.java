/*
 * Shows an optional promotional interstitial, driven by application properties and a bundled
 * GMG/GMG_settings.txt. loadSettings reads the mode, location, type and app-state flags. start
 * then reads, once, the texts, URLs and image names for the current language and picks the first
 * state. The caller drives update and paint each frame until isFinished turns true. All data lives
 * in static fields, and reset drops the cached texts so the next start reads them again.
 * handleEvent runs a three-state machine (slides, link prompt, close-and-open prompt) for both
 * input and drawing, and takeImage offers a one-shot boot image for static mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InterstitialScreen {

    /** GMG_MODE_OFF. */
    private static final byte GMG_MODE_OFF = 0;

    /** GMG_MODE_ON. */
    private static final byte GMG_MODE_ON = 1;

    /** GMG_MODE_SLIDESHOW. */
    private static final byte GMG_MODE_SLIDESHOW = 2;

    /** GMG_LOC_BOOT. */
    private static final byte GMG_LOC_BOOT = 0;

    /** GMG_LOC_MENU. */
    private static final byte GMG_LOC_MENU = 1;

    /** GMG_LOC_EXIT. */
    private static final byte GMG_LOC_EXIT = 2;

    /** GMG_TYPE_WAP. */
    private static final byte GMG_TYPE_WAP = 0;

    /** GMG_TYPE_STATIC. */
    private static final byte GMG_TYPE_STATIC = 1;

    /** GMG_APPSTATE_OPEN. */
    private static final byte GMG_APPSTATE_OPEN = 0;

    /** GMG_APPSTATE_CLOSE. */
    private static final byte GMG_APPSTATE_CLOSE = 1;

    /** STATE_INTRO. */
    private static final byte STATE_INTRO = 1;

    /** STATE_INTERACTIVE. */
    private static final byte STATE_INTERACTIVE = 2;

    /** STATE_URL. */
    private static final byte STATE_URL = 3;

    /** Mode. */
    private static byte mode = GMG_MODE_OFF;

    /** Location. */
    private static byte location = GMG_LOC_EXIT;

    /** Type. */
    private static byte type = GMG_TYPE_WAP;

    /** App close. */
    private static byte appClosed = GMG_APPSTATE_OPEN;

    /** Menu title. */
    private static String menuTitle;

    /** Message. */
    private static String message;

    /** Prompt text. */
    private static String promptText;

    /** Close text. */
    private static String closeText;

    /** Link target. */
    private static String linkTarget;

    /** URLs. */
    private static String[] urls;

    /** Image names. */
    private static String[] imageNames;

    /** Messages. */
    private static String[] messages;

    /** Language codes. */
    private static final String[] languageCodes = { "en", "fr", "it", "de", "es", "pt" };

    /** GMG settings text. */
    private static StringBuffer settingsText = null;

    /** Settings loaded. */
    private static boolean settingsLoaded = false;

    /** Finished. */
    private static boolean finished = false;

    /** Image. */
    private static Image image;

    /** Index. */
    private static int index;

    /** Slide count. */
    private static int slideCount;

    /** State. */
    private static byte state;

    /**
     * Reads setting.
     *
     * @param key java.lang.String key
     * @return the setting value, or null
     */
    private static String readSetting(String key) {
        // Looks up key first as an application property, then in the bracketed settings text,
        // where each entry is [key] followed by its value up to the next '[' or the end of the
        // text; a value from either source passes through decodeUnicodeEscapes.
        String v;
        StringBuffer lastMatch;
        StringBuffer entry;
        // Offset just past the closing ']' of the matching key, or -1 while no key has matched.
        int start = -1;

        // prefer application property over file-based settings
        v = BaseCanvas.midlet.getAppProperty(key);
        if (v != null) {
            return decodeUnicodeEscapes(v.trim()).toString();
        }
        // The settings file is read once and cached in settingsText until reset clears it.
        if (settingsText == null) {
            settingsText = BaseCanvas.readTextResource("GMG/GMG_settings.txt");
        }
        if (settingsText == null || settingsText.length() == 0) {
            lastMatch = null;
        }
        else {
            entry = new StringBuffer();
            lastMatch = null;
            // entry collects the text since the last '[', so at each ']' it holds a key name;
            // names are compared ignoring case and surrounding blanks, and a later duplicate key
            // overwrites start, so the last one wins.
            for (int i = 0; i < settingsText.length(); ++i) {
                if (settingsText.charAt(i) == '[') {
                    entry.setLength(0);
                    continue;
                }
                if (settingsText.charAt(i) == ']') {
                    if (entry.toString().toLowerCase().trim().equals(key.toLowerCase().trim())) {
                        start = i + 1;
                    }
                    continue;
                }
                entry.append(settingsText.charAt(i));
            }
            if (start != -1) {
                entry.setLength(0);
                // c starts as '\0' only so the loop condition passes on the first pass; for the
                // text "[A]x y" followed by a newline and "[B]z" and the key "a", the copied value
                // is "x y" plus the newline, which is trimmed to "x y".
                for (char c = '\0'; start < settingsText.length() && c != '['; ++start) {
                    c = settingsText.charAt(start);
                    if (c != '[') {
                        entry.append(c);
                    }
                }
                // An empty value such as "[A][B]" yields null, but a blank-only value yields an
                // empty string after trimming.
                if (entry.length() > 0) {
                    lastMatch = decodeUnicodeEscapes(entry.toString().trim());
                }
            }
        }
        if (lastMatch != null) {
            return lastMatch.toString();
        }
        return null;
    }

    /**
     * Loads settings.
     */
    public static void loadSettings() {
        // Mode comes only from the GMG-Mode application property; a missing or unrecognised value
        // means off.
        mode = GMG_MODE_OFF;

        String v = BaseCanvas.midlet.getAppProperty("GMG-Mode");
        if (v != null) {
            String m = v.toLowerCase().trim();
            if (m.equals("on")) {
                mode = GMG_MODE_ON;
            } else if (m.equals("slideshow")) {
                mode = GMG_MODE_SLIDESHOW;
            } else if (m.equals("off")) {
                mode = GMG_MODE_OFF;
            } else {
                mode = GMG_MODE_OFF;
            }
        } 

        // When off, location, type and app state keep their previous values, and isEnabled reports
        // false.
        if (GMG_MODE_OFF == mode) { return; }
        
        // Each remaining property is matched case-insensitively after trimming, and any unknown
        // value falls back to exit, wap or open respectively.
        location = GMG_LOC_EXIT;

        v = BaseCanvas.midlet.getAppProperty("GMG-Location");
        if (v != null) {
            String m = v.toLowerCase().trim();
            if (m.equals("boot")) {
                location = GMG_LOC_BOOT;
            } else if (m.equals("menu")) {
                location = GMG_LOC_MENU;
            } else if (m.equals("exit")) {
                location = GMG_LOC_EXIT;
            } else {
                location = GMG_LOC_EXIT;
            }
        } else {
            location = GMG_LOC_EXIT;
        }

        type = GMG_TYPE_WAP;
        v = BaseCanvas.midlet.getAppProperty("GMG-Type");
        if (v != null) {
            String m = v.toLowerCase().trim();
            if (m.equals("wap")) {
                type = GMG_TYPE_WAP;
            } else if (m.equals("static")) {
                type = GMG_TYPE_STATIC;
            } else {
                type = GMG_TYPE_WAP;
            }
        }
        
        // A close app state sends link presses through STATE_URL, which opens the link and then
        // exits the game, unless the location is exit.
        appClosed = GMG_APPSTATE_OPEN;
        v = BaseCanvas.midlet.getAppProperty("GMG-AppState");
        if (v != null) {
            String m = v.toLowerCase().trim();
            if (m.equals("open")) {
                appClosed = GMG_APPSTATE_OPEN;
            } else if (m.equals("close")) {
                appClosed = GMG_APPSTATE_CLOSE;
            } else {
                appClosed = GMG_APPSTATE_OPEN;
            }
        } else {
            appClosed = GMG_APPSTATE_OPEN;
        }
    }

    /**
     * Splits csv.
     *
     * @param sb java.lang.StringBuffer sb
     * @param max int max
     * @param sep int sep
     * @return java.lang.StringBuffer StringBuffer[]
     */
    private static StringBuffer[] splitCsv(StringBuffer sb, int max, int sep) {
        // The count is separators plus one, so "a,b,c" gives 3 buffers, an empty buffer gives one
        // empty buffer, and a trailing separator gives an empty last buffer.
        int count = 1;
        for (int k = sb.length(); --k >= 0;) {
            if (sb.charAt(k) == sep) {
                ++count;
            }
        }

        StringBuffer[] result = new StringBuffer[count];
        int i = 0, end = 0;
        for (int j = 0; j < count; ++j) {
            result[j] = new StringBuffer();
            // Copies characters until a separator or the end of sb; i is moved past the separator
            // so the next buffer starts on the following character.
            for (end = 0; !(end != 0);) {
                if (i >= sb.length() || sb.charAt(i) == sep) {
                    end = 1;
                    ++i;
                    continue;
                }
                result[j].append(sb.charAt(i));
                ++i;
            }
        }
        return result;
    }

    /**
     * Decodes unicode escapes.
     *
     * @param input java.lang.String input
     * @return result java.lang.StringBuffer
     */
    private static StringBuffer decodeUnicodeEscapes(String input) {
        // Turns each backslash followed by u and four hex digits into that character, so
        // backslash, u, 0, 0, 4, 1 becomes 'A'; other characters, including such a backslash too
        // near the end, are copied unchanged.
        int n = input.length();
        int i = 0;
        StringBuffer result = new StringBuffer();

        while (i < n) {
            char ch = input.charAt(i);
            if (ch == '\\' && i + 6 <= n && input.charAt(i + 1) == 'u') {
                String hex = input.substring(i + 2, i + 6);
                // Digits that are not hex make parseInt throw NumberFormatException, which reaches
                // the caller.
                int code = Integer.parseInt(hex, 16);
                result.append((char)code);
                i += 6;
            } else {
                result.append(ch);
                ++i;
            }
        }
        return result;
    }

    /**
     * Gets location.
     *
     * @return int
     */
    public static int getLocation() {
        // Returns the byte constant widened to int: 0 for boot, 1 for menu, 2 for exit.
        return location;
    }

    /**
     * Returns whether finished.
     *
     * @return boolean
     */
    public static boolean isFinished() {
        // Set by handleEvent when the user leaves the screen or a link has been opened; start
        // clears it.
        return finished;
    }

    /**
     * Gets menu title.
     *
     * @return menuTitle java.lang.String
     */
    public static String getMenuTitle() {
        // Cached after the first call and not cleared by reset; a GMG-Menu-gn setting, when
        // present, replaces the language-specific title, and BaseCanvas.languageIndex must lie
        // between 0 and 5 to index languageCodes.
        if (menuTitle == null) {
            menuTitle = readSetting("GMG-Menu-" + languageCodes[BaseCanvas.languageIndex]);
            String override = readSetting("GMG-Menu-gn");
            if (override != null) {
                menuTitle = override;
            }
        }
        return menuTitle;
    }

    /**
     * Returns whether enabled.
     *
     * @return boolean
     */
    public static boolean isEnabled() {
        // True in on and slideshow modes; after takeImage switches the mode off, this returns
        // false.
        if (mode != GMG_MODE_OFF) {
            return true;
        }
        return false;
    }

    /**
     * Starts screen.
     */
    public static void start() {
        String entry;

        // Settings are read only once; later calls just rewind to the first slide until reset
        // clears settingsLoaded.
        if (!settingsLoaded) {
            linkTarget = readSetting("GMG-URLT");
            message = readSetting("GMG-Message-" + languageCodes[BaseCanvas.languageIndex]);
            // Each per-slide array has four slots: up to three image slides plus the link slide.
            urls = new String[4];
            imageNames = new String[4];
            messages = new String[4];
            if (mode == GMG_MODE_SLIDESHOW) {
                // In slideshow mode, slides 1 to 3 may carry their own URL and slides 1 to 4 their
                // own message.
                for (int i = 0; i < 3; ++i) {
                    urls[i] = readSetting("GMG-URL" + (i + 1));
                }
                for (int slide = 0; slide < 4; ++slide) {
                    messages[slide] = readSetting("GMG-Message-" + (slide + 1) + "-" + languageCodes[BaseCanvas.languageIndex]);
                }
                slideCount = 0;
                entry = readSetting("GMG-Images");
                if (entry != null) {
                    // 44 is the comma character; at most 3 image names are kept and each counts as
                    // one slide, which leaves the fourth slot to the link slide.
                    StringBuffer[] segments = splitCsv(new StringBuffer(entry), -1, 44);
                    // For GMG-Images "a.png, b.png", imageNames[0] and [1] are filled and
                    // slideCount becomes 2, so the link slide lands at index 2 and slideCount ends
                    // at 3.
                    for (int i = 0; i < segments.length && i < 3; ++i) {
                        imageNames[i] = segments[i].toString().trim();
                        ++slideCount;
                    }
                }
                // The link target is appended after the last image slot, so slideCount never
                // exceeds 4.
                urls[slideCount] = linkTarget;
                // A link slide without its own message shows the general message followed by the
                // link target.
                if (messages[slideCount] == null) {
                    messages[slideCount] = message + linkTarget;
                }
                ++slideCount;
            } else if (mode == GMG_MODE_ON) {
                // Static on mode shows the bundled imgt.png as its single slide; wap on mode
                // leaves slideCount unchanged and stores the link in that slot.
                if (type == GMG_TYPE_STATIC) {
                    imageNames[0] = "imgt.png";
                    slideCount = 1;
                } else {
                    urls[slideCount] = linkTarget;
                }
            }

            promptText = readSetting("GMG-Prompt-" + languageCodes[BaseCanvas.languageIndex]);
            closeText = readSetting("GMG-Close-" + languageCodes[BaseCanvas.languageIndex]);
            // When GMG-Prompt-sp is present, it replaces the language-specific prompt.
            entry = readSetting("GMG-Prompt-sp");
            if (entry != null) {
                promptText = entry;
            }

            settingsLoaded = true;
        }

        // Each call rewinds to the first slide and clears finished, so the screen can be shown
        // again without reading the settings again.
        index = 0;
        finished = false;

        // Modes with slides start in the intro state, and wap on mode goes straight to the link
        // prompt.
        if (mode == GMG_MODE_SLIDESHOW) {
            state = STATE_INTRO;
        } else if (mode == GMG_MODE_ON && type == GMG_TYPE_STATIC) {
            state = STATE_INTRO;
        } else {
            state = STATE_INTERACTIVE;
        }
    }

    /**
     * Update tick.
     */
    public static void update() {
        // Event code 1 runs the input handling of the current state.
        handleEvent((byte) 1, null);
    }

    /**
     * Paints the screen.
     *
     * @param g graphics to draw on
     */
    public static void paint(Graphics g) {
        // Event code 2 draws the current state on g; handleEvent uses gfx only for this code.
        handleEvent((byte) 2, g);
    }

    /**
     * Processes event.
     *
     * @param ev byte ev
     */
    private static void handleEvent(byte ev, Graphics gfx) {
        // Dispatches first on state, then on ev; within one update, the remaining key checks of a
        // case still run after one of them has changed state.
        switch (state) {
            case STATE_INTRO: {
                switch (ev) {
                    case 1: {
                        // Key code 4194304 ends the screen from the slides.
                        if (BaseCanvas.isKeyPressed(4194304)) {
                            finished = true;
                        }
                        // Key code 2097153 acts only on wap slides that have a URL; == compares
                        // references, so only the slot start filled with linkTarget leads to the
                        // link prompt, and any other slide URL opens at once or waits in STATE_URL
                        // when the app state is close and the location is not exit.
                        if (type == GMG_TYPE_WAP && BaseCanvas.isKeyPressed(2097153) && urls[index] != null) {
                            if (urls[index] == linkTarget) {
                                state = STATE_INTERACTIVE;
                            } else if (appClosed != GMG_APPSTATE_OPEN && location != GMG_LOC_EXIT) {
                                state = STATE_URL;
                            } else {
                                BaseCanvas.openUrl("http://" + urls[index]);
                                // After a URL opens, a slideshow outside the exit location stays
                                // on its slides; otherwise the screen finishes.
                                if (mode == GMG_MODE_SLIDESHOW && location != GMG_LOC_EXIT) {
                                    state = STATE_INTRO;
                                } else {
                                    finished = true;
                                }
                            }
                        }
                        // Key code 16 steps forward and 8 steps back, with index clamped to 0 to
                        // slideCount-1; image is cleared only when the index really moves, so
                        // paint loads the new slide, and with slideCount 3 and index 2 a forward
                        // press gives 3, which is clamped back to 2 while the image is kept.
                        if (BaseCanvas.isKeyPressed(16)) {
                            if (++index >= slideCount) {
                                index = slideCount - 1;
                            } else {
                                image = null;
                            }
                        }
                        if (BaseCanvas.isKeyPressed(8)) {
                            if (--index < 0) {
                                index = 0;
                            } else {
                                image = null;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Images load lazily on paint and stay cached in image until the slide
                        // changes or reset runs.
                        if (image == null && imageNames[index] != null) {
                            image = BaseCanvas.loadImage("GMG/" + imageNames[index]);
                        }
                        if (image != null) {
                            // Shift binds looser than minus, so x is (128 - width) halved, and a
                            // 100 pixel wide image is drawn at x 14, y 2.
                            gfx.drawImage(image, 128 - image.getWidth() >> 1, 2, 0);
                        }
                        if (messages[index] != null) {
                            gfx.setColor(0xffffff);
                            // The message sits near the bottom at y = 160 - font height - 2, so a
                            // 12 pixel font gives y 146.
                            BaseCanvas.defaultFont.drawText(gfx, messages[index], 160 - BaseCanvas.defaultFont.getHeight() - 2, 9);
                        }
                        
                        // The right soft key uses label 19, or 20 when the interstitial is shown
                        // at exit.
                        int backLabel = 19;
                        if (location == GMG_LOC_EXIT) {
                            backLabel = 20;
                        }
                        
                        // Static on mode passes -1 for the left label, while wap slides with a URL
                        // show label 18 on the left.
                        if (type == GMG_TYPE_STATIC && mode == GMG_MODE_ON) {
                            MenuScreen.drawSoftKeys(gfx, (short)-1, (short)19);
                        } else if (type == GMG_TYPE_WAP && urls[index] != null) {
                            MenuScreen.drawSoftKeys(gfx, (short)18, (short)backLabel);
                        } else {
                            MenuScreen.drawSoftKeys(gfx, (short)-1, (short)backLabel);
                        }
                        // The right-pointing triangle, tip at x 74, shows while a later slide
                        // exists, and the left-pointing one, tip at x 54, while an earlier one
                        // exists.
                        if (index < slideCount - 1) {
                            BaseCanvas.drawTriangle(gfx, 74, 154, 66, 150, 66, 158);
                        }
                        if (index > 0) {
                            BaseCanvas.drawTriangle(gfx, 6 + 42 + 6, 154, 6 + 42 + 14, 158, 6 + 42 + 14, 150);
                        }
                        break;
                    }
                }
                break;
            }
            case STATE_INTERACTIVE: {
                switch (ev) {
                    case 1: {
                        // Key 2097153 moves to STATE_URL when the app state is close and the
                        // location is not exit, and otherwise opens urls[index] at once.
                        if (BaseCanvas.isKeyPressed(2097153)) {
                            if (appClosed != GMG_APPSTATE_OPEN && location != GMG_LOC_EXIT) {
                                state = STATE_URL;
                            } else {
                                BaseCanvas.openUrl("http://" + urls[index]);
                                if (mode == GMG_MODE_SLIDESHOW && location != GMG_LOC_EXIT) {
                                    state = STATE_INTRO;
                                } else {
                                    finished = true;
                                }
                            }
                        }
                        // Key 4194304 returns a slideshow to its slides and finishes any other
                        // mode.
                        if (BaseCanvas.isKeyPressed(4194304)) {
                            if (mode == GMG_MODE_SLIDESHOW) {
                                state = STATE_INTRO;
                            } else {
                                finished = true;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (promptText != null) {
                            gfx.setColor(0xffffff);
                            BaseCanvas.defaultFont.drawText(gfx, promptText, 96, 1);
                        }
                        // Label 20 on the right appears only for on mode at exit, and every other
                        // case uses 19.
                        if (location == GMG_LOC_EXIT && mode == GMG_MODE_ON) {
                            MenuScreen.drawSoftKeys(gfx, (short)18, (short)20);
                        } else {
                            MenuScreen.drawSoftKeys(gfx, (short)18, (short)19);
                        }
                        break;
                    }
                }
                break;
            }
            case STATE_URL: {
                switch (ev) {
                    case 1: {
                        // Key 2097153 opens the link and then exits the game, as set up by the
                        // close app state that led here.
                        if (BaseCanvas.isKeyPressed(2097153)) {
                            BaseCanvas.openUrl("http://" + urls[index]);
                            BaseCanvas.exitGame();
                        }
                        if (BaseCanvas.isKeyPressed(4194304)) {
                            // Going back returns to the link prompt if the link slide was chosen,
                            // to the slides in slideshow mode, and otherwise finishes.
                            if (urls[index] == linkTarget) {
                                state = STATE_INTERACTIVE;
                            } else if (mode == GMG_MODE_SLIDESHOW) {
                                state = STATE_INTRO;
                            } else {
                                finished = true;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (closeText != null) {
                            gfx.setColor(0xffffff);
                            BaseCanvas.defaultFont.drawText(gfx, closeText, 96, 1);
                        }
                        MenuScreen.drawSoftKeys(gfx, (short)18, (short)19);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Resets state.
     */
    public static void reset() {
        // Clears the cached texts, arrays, image and settings text so the next start reads
        // everything again, while mode, location, type, app state and menuTitle are kept; start
        // must run before the next update or paint, since both index these arrays.
        linkTarget = null;
        urls = null;
        imageNames = null;
        messages = null;
        message = null;
        promptText = null;
        closeText = null;
        image = null;
        settingsText = null;
        settingsLoaded = false;
    }

    /**
     * Takes image.
     *
     * @return the boot image, or null
     */
    public static Image takeImage() {
        // Only static on mode at boot qualifies; switching the mode off makes this a one-shot call
        // and makes isEnabled return false afterwards.
        boolean eligible = (mode == GMG_MODE_ON && type == GMG_TYPE_STATIC && location == GMG_LOC_BOOT);
        if (!eligible) { return null; }
        mode = GMG_MODE_OFF;
        return BaseCanvas.loadImage("GMG/imgt.png");
    }
}
