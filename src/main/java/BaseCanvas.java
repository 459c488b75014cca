/*
 * Runs the static core of a MIDP game. It starts the MIDlet, loads and saves progress in a record
 * store, rebuilds the key bits on each read, switches the active Engine screen, paints either that
 * screen or a wait image, and exits. Beside this sit helpers the screens share: 16.16 fixed-point
 * math backed by a sine table, localized text lookup from resource files, keypad name entry, and a
 * PNG loader that rewrites the palette before creating the image. All state is static, and
 * startGame must run first because readKeys, paint and the sound methods go through the
 * gameDisplay and audioManager it creates. The PNG methods share pngBuffer and its offsets, so
 * readPngChunks has to run before buildPngImage, and name entry needs beginNameEntry before
 * updateNameEntry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All members are static; the only instance made here is the one openResource creates to reach
 * getClass().
 */
public class BaseCanvas {
    private static SoundPlayer audioManager;
    public static MIDlet midlet;
    public static GameConfig gameDisplay;
    /**
     * Bits for this read: 1 fire, 2 up, 4 down, 8 left, 0x10 right. These are ORed onto
     * gameDisplay.keyBits, which also supplies the higher bits such as 512..65536 and 8388608 that
     * updateNameEntry tests.
     */
    public static int keyState;
    /**
     * keyState from the read before, so isKeyPressed can tell a new press from a held key.
     */
    public static int previousKeyState;
    private static Image waitImage;
    /**
     * While true, paint draws only waitImage and skips the active screen.
     */
    public static boolean loading = false;
    static String scoreLabel = null;
    public static boolean paused;
    public static Engine activeState;
    public static long frameStartTime;
    public static long frameDelta;
    public static int tempCounterA;
    public static int tempCounterB;
    private static Random random = new Random(System.currentTimeMillis());
    private static int clipX;
    public static int clipY;
    /**
     * Last rectangle passed to setClipRect; the defaults match the 128x160 area that paint clips
     * to and clears.
     */
    private static int clipWidth = 128;
    public static int clipHeight = 160;
    public static BitmapFont defaultFont = BitmapFont.create("9", 16777215);
    public static StringBuffer pageText;
    public static Sprite spriteArchive;
    public static StringBuffer textBuffer = new StringBuffer(64);
    /**
     * Selects the text section whose header is languageIndex + 1 and picks the score label; stored
     * as the first byte of the save record.
     */
    public static byte languageIndex = 0;
    /**
     * While above zero, paint hands drawing to Engine.paintTransition instead of the active
     * screen.
     */
    public static int transitionFrames = 0;
    /**
     * Offset added to the destination only by drawImageRegion, set through setTranslation.
     */
    public static int translateX = 0;
    public static int translateY = 0;
    /**
     * Set by readTextResource so readUtf8Char returns raw bytes instead of decoding multi-byte
     * sequences.
     */
    private static boolean decodingText;

    // Sequence kind per high nibble of a UTF-8 lead byte
    private static byte[] utf8LeadTable = new byte[] {
        (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 2, (byte) 2, (byte) 3, (byte) 4
    };

    // Bitmasks of a lead byte's value bits, by sequence length
    private static int[] utf8ContinuationMasks = new int[] {0, 0, 0x1F, 0x0F};

    public static String[] loadingMessages = new String[] {
        "Loading...", 
        "Chargement...",
        "Caricamento...",
        "Laden ...", 
        "Cargando...", 
        "A Carregar..." 
    };

    /**
     * Holds 450 entries so sin covers 0..449 and cos, which reads degrees + 90, covers 0..359.
     */
    private static String sineTable = "";
    // loadStep of loadStepCount steps of a screen's loading; frames drawn since the start
    public static int loadStep;
    public static int loadStepCount;
    public static int frameCount;
    /**
     * True only between opening and closing the record store in startGame and saveGame.
     */
    private static boolean storeOpen;

    static {
        // sin(0..449 degrees) * 16384, one char each
        StringBuffer table = new StringBuffer(450);
        // Adding 0.5 before floor rounds to the nearest value. The (short) cast stores a negative
        // value as its 16-bit pattern in the char, and sin/cos cast back to short to restore the
        // sign; for example, 270 degrees gives -16384, stored as 0xC000.
        for (int degree = 0; degree < 450; degree++) {
            table.append((char) (short) Math.floor(Math.sin(Math.toRadians(degree)) * 16384 + 0.5));
        }
        sineTable = table.toString();
    }
    /**
     * Slot of nameBuffer being edited.
     */
    private static int cursorPosition;
    /**
     * Zero-terminated name that updateNameEntry edits in place; the array belongs to the caller of
     * beginNameEntry.
     */
    private static byte[] nameBuffer;
    /**
     * Updates since the last key during name entry; reaching 30 on a filled slot moves the cursor
     * on.
     */
    private static int idleCounter;

    // Phone keypad letter cycles
    private static final byte[][] charCycles = new byte[][] {
        // 2
        {65, 66, 67},
        // 3
        {68, 69, 70},
        // 4
        {71, 72, 73},
        // 5
        {74, 75, 76},
        // 6
        {77, 78, 79},
        // 7
        {80, 81, 82, 83},
        // 8
        {84, 85, 86},
        // 9
        {87, 88, 89, 90},
        // Space
        {32},
    };

    private static BaseCanvas instance;
    public static StringBuffer logBuffer = new StringBuffer();

    /**
     * Copy of every PNG byte read so far, kept by readAndRecordByte. pngLength counts bytes
     * written, pngPaletteOffset marks where the PLTE data begins, and pngPaletteSize counts its
     * three-byte entries.
     */
    private static byte[] pngBuffer;
    private static int pngLength;
    private static int pngPaletteOffset;
    private static int pngPaletteSize;
    /**
     * CRC-32 lookup table, built on the first buildPngImage call and reused afterwards.
     */
    private static int[] crcTable;

    /**
     * Stops the old screen before starting the new one, so both never run at once; passing null
     * only stops the old one. The final readKeys copies the keys held at the switch into
     * previousKeyState, so a key still held on the new screen's first read does not count as a
     * fresh press.
     */
    public static final void setScreen(Engine state) {
        if (activeState != null) {
            activeState.stop();
        }

        activeState = state;

        if (state != null) {
            activeState.start();
        }

        readKeys();
    }

    /**
     * Moves the current bits into previousKeyState, then rebuilds keyState from
     * gameDisplay.keyBits plus the GameCanvas direction states.
     */
    public static final void readKeys() {
        previousKeyState = keyState;
        keyState = gameDisplay.keyBits;

        int keyStates;
        // up
        if (((keyStates = gameDisplay.getKeyStates()) & GameCanvas.UP_PRESSED) != 0) {
            keyState |= 2;
        }

        // down
        if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            keyState |= 4;
        }

        // left
        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            keyState |= 8;
        }

        // right
        if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            keyState |= 0x10;
        }

        // fire or key 5
        if (gameDisplay.lastKeyCode == -5 || gameDisplay.lastKeyCode == GameCanvas.KEY_NUM5) {
            keyState |= 1;
        }

        gameDisplay.lastKeyCode = 0;
    }

    public static final void pollInput() {
        readKeys();
    }

    public static final boolean isKeyDown(int mask) {
        return (keyState & mask) != 0;
    }

    /**
     * True only on the first read where the bit is set. For example, previous 0 and current 1 give
     * true for mask 1, and the next read with the key still held gives false.
     */
    public static final boolean isKeyPressed(int mask) {
        return (keyState & mask) != 0 && (previousKeyState & mask) == 0;
    }

    /**
     * A bound of 0 returns 0 instead of throwing on the modulo.
     */
    public static final int randomInt(int bound) {
        return bound == 0 ? 0 : Math.abs(random.nextInt()) % bound;
    }

    /**
     * Sets up the display, then loads saved progress, sound and the wait image, and finally starts
     * gameDisplay. It must run before any other method that touches gameDisplay or audioManager.
     */
    public static final void startGame(MID app) {
        midlet = app;
        gameDisplay = new GameConfig();
        gameDisplay.init();
        Display.getDisplay(midlet).setCurrent(gameDisplay);
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("", true);
            storeOpen = true;
            ByteArrayInputStream byteStream;
            // Record 1 holds, in the order saveGame writes: the language byte, one int per
            // levelFlags entry, then for each high score the name bytes (filling the existing
            // array's length) and an int score. Any failure, such as a missing record on first
            // run, is swallowed; values read so far stay and the rest keep their defaults.
            DataInputStream dataStream = new DataInputStream(byteStream = new ByteArrayInputStream(store.getRecord(1)));
            languageIndex = dataStream.readByte();

            int index;
            for (index = 0; index < GameBase.levelFlags.length; ++index) {
                GameBase.levelFlags[index] = dataStream.readInt();
            }

            for (index = 0; index < MenuScreen.highScoreNames.length; ++index) {
                dataStream.read(MenuScreen.highScoreNames[index]);
                MenuScreen.highScores[index] = dataStream.readInt();
            }

            dataStream.close();
            byteStream.close();
        } catch (Exception ignored) {
        } finally {
            // Clears storeOpen and closes the store on every path, including after a failed read.
            try {
                storeOpen = false;
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }

        }

        // Sound setup errors are ignored; if the constructor throws, audioManager stays null.
        try {
            audioManager = new SoundPlayer();
            audioManager.init();
            audioManager.setSoundState(0);
        } catch (Exception ignored) {
        }

        if (waitImage == null) {
            try {
                waitImage = Image.createImage("/wait.png");
            } catch (Exception ignored) {
            }
        }

        gameDisplay.start();
    }

    /**
     * Picks scoreLabel for languageIndex 0..5; any other index leaves the previous label, which is
     * null if none was ever set.
     */
    static void updateScoreLabel() {
        try {
            switch (languageIndex) {
                case 0:
                    scoreLabel = "Score";
                    break;
                case 1:
                    scoreLabel = "Score";
                    break;
                case 2:
                    scoreLabel = "Punt";
                    break;
                case 3:
                    scoreLabel = "Punk";
                    break;
                case 4:
                    scoreLabel = "Punt";
                    break;
                case 5:
                    scoreLabel = "Pont";
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Progress is saved before sound and display shut down, and notifyDestroyed runs even if any
     * of those steps throws.
     */
    public static final void exitGame() {
        try {
            saveGame();
            if (audioManager != null) {
                SoundPlayer.stopAll();
            }

            if (gameDisplay != null) {
                gameDisplay.shutdown();
            }
        } catch (Exception ignored) {
        }

        midlet.notifyDestroyed();
    }

    // The finished game is over: its score returns to 0 and the held keys are cleared.
    public static final void endGame() {
        GameBase.score = 0;
        gameDisplay.keyBits = 0;
        keyState = 0;
    }

    // Whether the record store is held open right now
    public static final boolean isOpen() {
        return storeOpen;
    }

    /**
     * Records the rectangle in the clip fields as well as applying it to graphics.
     */
    public static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void setTranslation(int x, int y) {
        translateX = x;
        translateY = y;
    }

    public static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Draws the region untransformed at (x, y) shifted by translateX/translateY; MIDP treats
     * anchor 0 as top-left.
     */
    public static final void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        graphics.drawRegion(image, srcX, srcY, width, height, 0, x + translateX, y + translateY, 0);
    }

    /**
     * Reads one character from a reader that yields single bytes (ISO8859_1). Bytes below 128, end
     * of stream (-1) and every byte while decodingText is set come back unchanged. Otherwise the
     * lead byte's high nibble picks a kind from utf8LeadTable. Kinds 0 and 4 come back as a space
     * (32), kind 2 reads one continuation byte and kind 3 reads two, six bits each. Example for
     * kind 2: lead 0xC3 masked by 0x1F gives 3, and continuation 0xA9 adds its low six bits, so (3
     * << 6) | 41 = 233.
     */
    private static final int readUtf8Char(InputStreamReader reader) throws IOException {
        int value;
        byte currentByteLength;

        if ((value = reader.read()) < 128 || decodingText) {
            return value;
        } else if ((currentByteLength = utf8LeadTable[value >> 4]) == 0 || currentByteLength == 4) {
            return 32;
        } else {
            value &= utf8ContinuationMasks[currentByteLength];
            if (currentByteLength == 3) {
                value = value << 6 | reader.read() & 63;
            }

            value = value << 6 | reader.read() & 63;
            return value;
        }
    }

    /**
     * Returns everything up to the first '~' (126) or the end, with bytes kept raw because
     * decodingText is set; returns null if the resource is missing. decodingText is cleared after
     * the try, so a failure still turns decoding back on.
     */
    public static final StringBuffer readTextResource(String name) {
        StringBuffer buffer = null;

        try {
            InputStream inputStream;
            if ((inputStream = openResource(name)) == null) {
                return null;
            }

            InputStreamReader reader = new InputStreamReader(inputStream, "ISO8859_1");
            decodingText = true;
            buffer = readField(reader, (byte) 126);
        } catch (Exception ignored) {
        }

        decodingText = false;
        return buffer;
    }

    public static final StringBuffer readTextEntry(String name, int index) {
        return findTextEntry(name, index);
    }

    /**
     * Splits an entry on '|' (124) into one field more than there are separators. It trims leading
     * spaces and control characters, but only trailing control characters. Example: "Yes | No"
     * gives "Yes " and "No", since the trailing space is kept. An entry with no '|' yields one
     * field.
     */
    public static final StringBuffer[] splitTextEntry(String name, int index) {
        StringBuffer text = findTextEntry(name, index);
        int fieldCount = 1;
        int strIndex = 0;

        int position = text.length();
        while (--position >= 0) {
            if (text.charAt(position) == 124) {
                ++fieldCount;
            }
        }

        StringBuffer[] fieldStringArray;
        fieldStringArray = new StringBuffer[fieldCount];

        for (int field = 0; field < fieldCount; ++field) {
            fieldStringArray[field] = new StringBuffer();
            boolean fieldDone = false;

            while (!fieldDone) {
                if (strIndex < text.length() && text.charAt(strIndex) != 124) { 
                    fieldStringArray[field].append(text.charAt(strIndex));
                    ++strIndex;
                } else {
                    // End of field
                    fieldDone = true;
                    // Stepping past the separator, or past the end, makes the next field start
                    // after it.
                    ++strIndex;
                }
            }

            while (fieldStringArray[field].length() > 0 && (fieldStringArray[field].charAt(0) == ' ' || fieldStringArray[field].charAt(0) < ' ')) {
                fieldStringArray[field].deleteCharAt(0);
            }

            while (fieldStringArray[field].length() > 0 && fieldStringArray[field].charAt(fieldStringArray[field].length() - 1) < ' ') {
                fieldStringArray[field].deleteCharAt(fieldStringArray[field].length() - 1);
            }
        }

        return fieldStringArray;
    }

    /**
     * Resource layout: '^' followed by the 1-based language number up to '~' opens a section.
     * Inside it, '#' followed by the entry index up to '~' opens an entry whose text runs to the
     * next '~'. A negative index returns the field right after the section header. The entry
     * search stops at the end or at the next '^'. A missing resource, or a header that is not a
     * number (parseInt throws inside the try), gives an empty buffer.
     */
    private static final StringBuffer findTextEntry(String name, int index) {
        StringBuffer buffer = new StringBuffer();

        try {
            boolean languageFound = false;
            InputStream inputStream;
            if ((inputStream = openResource(name)) == null) {
                return buffer;
            }

            InputStreamReader reader;
            int current = readUtf8Char(reader = new InputStreamReader(inputStream, "ISO8859_1"));

            // '^' starts a language section
            while (current != -1 && !languageFound) {
                // Example: with languageIndex 2 the section header must read 3, as in "^3~".
                if (current == 94 && Integer.parseInt(readField(reader, (byte) 126).toString()) == languageIndex + 1) {
                    languageFound = true;
                }

                if (!languageFound) {
                    current = readUtf8Char(reader);
                }
            }

            boolean entryFound = false;
            int entryChar = 0;
            if (index < 0) {
                return readField(reader, (byte) 126);
            }

            // '#' starts an entry within the section
            while (entryChar != -1 && !entryFound && entryChar != 94) {
                if (entryChar == 35 && Integer.parseInt(readField(reader, (byte) 126).toString()) == index) {
                    entryFound = true;
                }

                if (!entryFound) {
                    entryChar = readUtf8Char(reader);
                }
            }

            buffer = readField(reader, (byte) 126);
        } catch (Exception ignored) {
        }

        return buffer;
    }

    /**
     * Collects characters until the terminator or end of stream; the terminator is consumed, not
     * kept. An IOException gives null.
     */
    private static final StringBuffer readField(InputStreamReader reader, byte terminator) {
        try {
            StringBuffer field = new StringBuffer();
            int current;
            current = readUtf8Char(reader);

            while (current != -1) {
                if (current == terminator) {
                    break;
                }
                field.append((char) current);
                current = readUtf8Char(reader);
            }

            return field;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Deletes and recreates the store so record 1 is rewritten from scratch, in the same layout
     * startGame reads.
     */
    public static final void saveGame() {
        RecordStore store = null;

        try {
            // Try to delete the existing store first
            try {
                RecordStore.deleteRecordStore("");
            } catch (RecordStoreNotFoundException e) {
                // Do nothing if it doesn't exist
            }

            store = RecordStore.openRecordStore("", true);
            storeOpen = true;
            ByteArrayOutputStream byteStream;
            DataOutputStream dataStream = new DataOutputStream(byteStream = new ByteArrayOutputStream());

            dataStream.writeByte(languageIndex);
            for (int index = 0; index < GameBase.levelFlags.length; index++) {
                dataStream.writeInt(GameBase.levelFlags[index]);
            }

            for (int index = 0; index < MenuScreen.highScoreNames.length; index++) {
                dataStream.write(MenuScreen.highScoreNames[index]);
                dataStream.writeInt(MenuScreen.highScores[index]);
            }

            dataStream.flush();
            byte[] data = byteStream.toByteArray();

            // On the freshly created store record 1 does not exist, so setRecord throws
            // InvalidRecordIDException and addRecord creates it. As the first record added, it
            // gets id 1, the id startGame reads.
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException ex) {
                store.addRecord(data, 0, data.length);
            }

            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
        } finally {
            try {
                storeOpen = false;
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                // Ignore closure errors
            }
        }
    }

    /**
     * Draws the frame into gameDisplay.graphics and flushes it to the screen; any error drops that
     * frame.
     */
    public static final void paintAndFlush() {
        try {
            paint(gameDisplay.graphics);
            gameDisplay.flushGraphics();
        } catch (Exception ignored) {
        }

    }

    /**
     * Order of choice: loading wins, then an active screen (transition painting while
     * transitionFrames > 0), else the 128x160 area is filled black. Exceptions from a screen's
     * paint are printed, and the frame is left as drawn.
     */
    public static final void paint(Graphics graphics) {
        if (loading) {
            try {
                if (waitImage != null) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawImage(waitImage, 64, 80, Graphics.TOP | Graphics.HCENTER);
                }
            } catch (Exception e) {
                System.out.println("" + e);
            }

        } else {
            if (activeState != null) {
                try {
                    if (transitionFrames > 0) {
                        Engine.paintTransition(graphics);
                    } else {
                        activeState.paint(graphics);
                    }
                    return;
                } catch (Exception e) {
                    System.out.println("Error ->" + e);
                    return;
                } 
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
        }
    }

    /**
     * Multiplies two 16.16 fixed-point numbers. The magnitudes are multiplied in 64 bits and
     * shifted right 16, then the sign from the XOR of the sign bits is reapplied, so the result
     * truncates toward zero. Example: 2.0 (131072) times 1.5 (98304) gives 12884901888 >> 16 =
     * 196608, which is 3.0.
     */
    public static final int fixedMultiply(int left, int right) {
        int negative;
        negative = (left ^ right) & Integer.MIN_VALUE;
        if (left < 0) {
            left = -left;
        }

        if (right < 0) {
            right = -right;
        }

        long product = (long) left * right >> 16;
        return negative != 0 ? (int) (-product) : (int) product;
    }

    /**
     * Divides 16.16 numbers; shifting the dividend magnitude left 16 in a long before dividing
     * keeps the fraction. Example: 3.0 (196608) / 2.0 (131072) = (196608 << 16) / 131072 = 98304,
     * which is 1.5. A zero divisor throws ArithmeticException.
     */
    public static final int fixedDivide(int dividend, int divisor) {
        int negative;
        negative = (dividend ^ divisor) & Integer.MIN_VALUE;
        if (dividend < 0) {
            dividend = -dividend;
        }

        if (divisor < 0) {
            divisor = -divisor;
        }

        long quotient = ((long) dividend << 16) / divisor;
        return negative != 0 ? (int) (-quotient) : (int) quotient;
    }

    /**
     * Shifting left 2 rescales the table's 16384 to 65536, the 16.16 unit fixedMultiply uses;
     * degrees must be 0..359 because 90 is added. Example: cos(0) reads entry 90, which is 16384,
     * and returns 65536.
     */
    public static final int cos(int degrees) {
        return (short) BaseCanvas.sineTable.charAt(degrees + 90) << 2;
    }

    /**
     * Same 16.16 scale as cos, for degrees 0..449. Example: sin(30) reads 8192 and returns 32768,
     * which is 0.5.
     */
    public static final int sin(int degrees) {
        return (short) BaseCanvas.sineTable.charAt(degrees) << 2;
    }

    /**
     * Length up to the first zero byte, or the whole array if there is none; null counts as 0.
     */
    public static final int stringLength(byte[] text) {
        if (text == null) {
            return 0;
        }

        for (int index = 0; index < text.length; index++) {
            if (text[index] == 0) {
                return index;
            }
        }

        return text.length;
    }

    public static final int getCursorPosition() {
        return cursorPosition;
    }

    /**
     * Must come before updateNameEntry; the caller's array is edited in place until endNameEntry.
     */
    public static final void beginNameEntry(byte[] buffer) {
        cursorPosition = 0;
        nameBuffer = buffer;
        idleCounter = 0;
    }

    public static final void endNameEntry() {
        nameBuffer = null;
    }

    /**
     * Run once per update after readKeys. Key masks 512..65536 stand for keys 2..9 and, after
     * subtracting 2, index charCycles 0..7. Pressing the same key again cycles the current slot
     * through that key's entries and wraps to the first. A different key on a filled slot moves
     * the cursor one slot right (never past the last) and writes the new key's first entry.
     * Example: key 2 on an empty slot writes charCycles[0][0], a second press makes it [0][1], and
     * a fourth wraps back to [0][0].
     */
    public static final void updateNameEntry() {
        int cycleIndex;

        cycleIndex = -1;
        if (isKeyPressed(512)) cycleIndex = 2; // KEY_2
        if (isKeyPressed(1024)) cycleIndex = 3; // KEY_3
        if (isKeyPressed(2048)) cycleIndex = 4; // KEY_4
        if (isKeyPressed(4096)) cycleIndex = 5; // KEY_5
        if (isKeyPressed(8192)) cycleIndex = 6; // KEY_6
        if (isKeyPressed(16384)) cycleIndex = 7; // KEY_7
        if (isKeyPressed(32768)) cycleIndex = 8; // KEY_8
        if (isKeyPressed(65536)) cycleIndex = 9; // KEY_9

        if (cycleIndex > 0) {
            idleCounter = 0;
            cycleIndex -= 2;
            // A filled slot whose character is not in this key's cycle means the previous letter
            // is finished.
            if (nameBuffer[cursorPosition] != 0) {
                byte currentChar = nameBuffer[cursorPosition];

                for (int position = 0; position < charCycles[cycleIndex].length; position++) {
                    if (charCycles[cycleIndex][position] == currentChar) {
                        ++position;
                        if (position >= charCycles[cycleIndex].length) {
                            position = 0;
                        }

                        nameBuffer[cursorPosition] = charCycles[cycleIndex][position];
                        return;
                    }
                }

                if (cursorPosition < nameBuffer.length - 1) {
                    ++cursorPosition;
                }
            }

            nameBuffer[cursorPosition] = charCycles[cycleIndex][0];
        } else {
            // Left or the 8388608 mask deletes. On an empty slot after the first, the cursor steps
            // back and clears that slot; otherwise the current slot is cleared and the cursor
            // stays.
            if (isKeyPressed(8) || isKeyPressed(8388608)) {
                idleCounter = 0;
                if (nameBuffer[cursorPosition] == 0 && cursorPosition > 0) {
                    --cursorPosition;
                    nameBuffer[cursorPosition] = 0;
                } else {
                    nameBuffer[cursorPosition] = 0;
                }
            } else if (nameBuffer[cursorPosition] != 0) {
                ++idleCounter;
                if (idleCounter >= 30) {
                    idleCounter = 0;
                    if (cursorPosition < nameBuffer.length - 1) {
                        ++cursorPosition;
                    }
                }
            }

        }
    }

    /**
     * Names resolve from the root of the JAR because "/" is prepended; a missing resource gives
     * null.
     */
    public static final InputStream openResource(String name) {
        if (instance == null) {
            instance = new BaseCanvas();
        }

        return instance.getClass().getResourceAsStream("/" + name);
    }

    /**
     * Expects readPngChunks to have filled pngBuffer and found a PLTE chunk. Overwrites palette
     * entry 0 with black and entry 1 with color, only as many entries as the palette holds, each
     * as R, G, B bytes; for example, 0xFF8000 becomes 0xFF, 0x80, 0x00. It then recomputes the
     * chunk CRC so the stored value matches the new contents. unusedColor is ignored.
     */
    public static final Image buildPngImage(int unusedColor, int color) {
        int[] paletteColorValues = {0x000000, color};
        int count = Math.min(paletteColorValues.length, pngPaletteSize);

        for (int i = 0; i < count; ++i) {
            int offset = i * 3;
            pngBuffer[pngPaletteOffset + offset] = (byte) (paletteColorValues[i] >> 16);
            pngBuffer[pngPaletteOffset + offset + 1] = (byte) (paletteColorValues[i] >> 8);
            pngBuffer[pngPaletteOffset + offset + 2] = (byte) paletteColorValues[i];
        }

        // CRC-32 over the PLTE chunk type and data
        int crcStart = pngPaletteOffset - 4;
        // Covers the 4 type bytes plus 3 per entry; a two-entry palette gives 10 bytes.
        int crcLength = pngPaletteSize * 3 + 4;

        if (crcTable == null) {
            crcTable = new int[256];

            for (int i = 0; i < 256; ++i) {
                int entry = i;

                for (int j = 0; j < 8; ++j) {
                    if ((entry & 1) != 0) {
                        // Masking with Integer.MAX_VALUE after >> 1 clears the sign bit, giving
                        // the unsigned shift that reflected CRC-32 needs.
                        entry = 0xEDB88320 ^ entry >> 1 & Integer.MAX_VALUE;
                    } else {
                        entry = entry >> 1 & Integer.MAX_VALUE;
                    }
                }

                crcTable[i] = entry;
            }
        }

        int crc = -1;

        for (int i = crcStart; i < crcStart + crcLength; ++i) {
            // The & 16777215 after >> 8 likewise drops sign-extended bits.
            crc = crcTable[(crc ^ pngBuffer[i]) & 255] ^ crc >> 8 & 16777215;
        }

        crc = ~crc;
        // The CRC is written big-endian right after the palette data, where the chunk's CRC field
        // sits.
        int paletteBytesTerminusOffset = pngPaletteOffset + pngPaletteSize * 3;
        pngBuffer[paletteBytesTerminusOffset] = (byte) (crc >> 24);
        pngBuffer[paletteBytesTerminusOffset + 1] = (byte) (crc >> 16);
        pngBuffer[paletteBytesTerminusOffset + 2] = (byte) (crc >> 8);
        pngBuffer[paletteBytesTerminusOffset + 3] = (byte) crc;
        return createImageFromBuffer();
    }

    /**
     * Reads the resource twice. The first pass only counts bytes so pngBuffer is allocated
     * exactly; the second fills it through readPngChunks. The buffer is dropped after the image is
     * built. Any failure, including a non-PNG file or one without a PLTE chunk, returns null.
     */
    public static final Image loadPngImage(String name, int unusedColor, int color) {
        try {
            InputStream stream;
            if ((stream = openResource(name)) == null) {
                throw new Exception("Could not load png file:" + name);
            }

            int size = 0;

            try {
                while (stream.read() >= 0) {
                    ++size;
                }
            } catch (Exception ignored) {
            }

            stream.close();
            pngBuffer = new byte[size];
            readPngChunks(stream = openResource(name), name);
            stream.close();
            Image image = buildPngImage(0, color);
            pngBuffer = null;
            return image;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static final void releasePngBuffer() {
        pngBuffer = null;
    }

    /**
     * Walks the chunks after the signature, recording every byte through readAndRecordByte, so
     * pngBuffer ends up a copy of the file up to IEND. For each chunk it reads length, type, data
     * and CRC, keeping only PLTE's position and entry count. Any error, including a bad signature,
     * is rethrown unchecked through sneakyThrow. If no buffer was allocated, it starts with 4096
     * bytes.
     */
    public static final void readPngChunks(InputStream stream, String name) {
        try {
            pngLength = 0;
            pngPaletteSize = 0;
            pngPaletteOffset = 0;
            if (pngBuffer == null) {
                pngBuffer = new byte[4096];
            }

            int[] signature = new int[] {137, 80, 78, 71, 13, 10, 26, 10};

            int index;
            for (index = 0; index < signature.length; ++index) {
                if (readAndRecordByte(stream) != signature[index]) {
                    throw new Exception("Not a png file:" + (name != null ? name : "STREAM"));
                }
            }

            boolean done = false;

            while (!done) {
                int chunkLength;
                chunkLength = readInt32(stream);

                switch (readInt32(stream)) {
                    case 1229472850: // IHDR
                        skipBytes(chunkLength, stream);
                        readInt32(stream);
                        break;
                    case 1229278788: // IEND
                        done = true;
                        skipBytes(chunkLength, stream);
                        readInt32(stream);
                        break;
                    case 1347179589: // PLTE
                        pngPaletteSize = chunkLength / 3;
                        // At this point pngLength points just past the type field, at the first
                        // palette byte.
                        pngPaletteOffset = pngLength;
                        skipBytes(chunkLength, stream);
                        readInt32(stream);
                        break;
                    default:
                        skipBytes(chunkLength, stream);
                        readInt32(stream);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    /**
     * An interruption ends the sleep early without notice.
     */
    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }

    }

    public static final Image createImageFromBuffer() {
        return Image.createImage(pngBuffer, 0, pngBuffer.length);
    }

    /**
     * Big-endian 32-bit read; each byte is also recorded into pngBuffer.
     */
    private static final int readInt32(InputStream stream) throws IOException {
        return readAndRecordByte(stream) << 24 & 0xFF000000 | readAndRecordByte(stream) << 16 & 0xFF0000 | readAndRecordByte(stream) << 8 & 0xFF00 | readAndRecordByte(stream);
    }

    private static final void skipBytes(int count, InputStream stream) throws IOException {
        for (int index = 0; index < count; ++index) {
            readAndRecordByte(stream);
        }

    }

    /**
     * Grows pngBuffer by 1024 bytes when full, then stores the byte; end of stream (-1) is stored
     * as 0xFF.
     */
    private static final int readAndRecordByte(InputStream stream) throws IOException {
        if (pngLength >= pngBuffer.length) {
            byte[] grown = new byte[pngBuffer.length + 1024];
            System.arraycopy(pngBuffer, 0, grown, 0, pngBuffer.length);
            pngBuffer = grown;
        }

        int value = stream.read();
        pngBuffer[pngLength++] = (byte) value;
        return value;
    }

    /**
     * Needs audioManager from startGame; state 1 means on, 0 off.
     */
    public static final void setSoundOn(boolean enabled) {
        audioManager.setSoundState(enabled ? 1 : 0);
    }

    public static final boolean isSoundOn() {
        return audioManager.getSoundState() == 1;
    }

    /**
     * Calls play only when SoundPlayer reports nothing playing, so repeated calls do not restart a
     * running sound.
     */
    public static final void ensurePlaying() {
        if (!SoundPlayer.isPlaying()) {
            audioManager.play(-1);
        }

    }

    public static final void stopAudio() {
        SoundPlayer.stopAll();
    }

    /**
     * setScreen(null) stops the current screen before the new GameLevel is constructed, so the old
     * screen's stop runs first.
     */
    public static void openLevel(int level) {
        setScreen(null);
        setScreen(new GameLevel(level));
    }

    public static void openStateByCode(byte code) {
        setScreen(null);
        setScreen(new MenuScreen(code));
    }

    /**
     * Any failure of the platform request, including ConnectionNotFoundException, exits the game.
     */
    public static void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            exitGame();
        } catch (Exception e) {
            exitGame();
        }

    }

    /**
     * Acts only when the state changes. On pause, onPause runs before the flag flips, then all
     * sound stops. On resume, onResume runs, followed by restart if the screen's restartOnResume
     * is set.
     */
    public static void setPaused(boolean pause) {
        if (pause != paused) {
            if (pause && activeState != null) {
                activeState.onPause();
            }

            paused = pause;
            if (paused) {
                SoundPlayer.stopAll();
            }

            if (!paused && activeState != null) {
                activeState.onResume();
                if (activeState.restartOnResume) {
                    activeState.restart();
                }
            }

        }
    }

    /**
     * The generic cast is erased at runtime, so the Throwable is thrown as is while the compiler
     * sees an unchecked RuntimeException. Callers write "throw sneakyThrow(t)" so flow analysis
     * knows the path ends.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
