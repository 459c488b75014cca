/*
 * Runs the game's front-end menu as a state machine drawn on a fixed 130x130 canvas. It covers
 * language choice, the sound prompt, the main and option menus, scrolling help and about text,
 * yes/no confirmations, chapter selection, the leaderboard with high-score name entry, and the
 * purchase screen. load() reads texts, images and animations, computes the layout and then enters
 * the start state through setState. After that, update() animates the skyline and searchlight and
 * paint() draws the background and logo; both then hand the current state an EVENT_UPDATE or
 * EVENT_PAINT through handleEvent. setState sends EVENT_EXIT to the old state and EVENT_INIT to
 * the new one, and the static strings array is shared with the static drawSoftKeys until unload
 * clears it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainMenu extends BaseScreen {

   /**
    * One byte list holds three unrelated code sets. The S_ values are the values of state and of
    * menuActions, the TXT_ values index strings loaded from section 1 of m.cxt, and the EVENT_
    * values are passed to handleEvent. S_LANGUAGE_ENGLISH shares the value 0 with S_LANGUAGE, and
    * gaps in the TXT_ numbers are entries this screen does not use.
    */
   private static final byte S_LANGUAGE_ENGLISH = 0,

                             //STATES
                             S_LANGUAGE = 0,
                             S_LANGUAGE_INIT = 1,
                             S_MAIN_MENU = 2,
                             S_OPTION_MENU = 3,
                             S_ABOUT = 4,
                             S_HELP = 5,
                             S_OPTION_YES_NO = 6,
                             S_QUIT = 7,
                             S_NEW_CHAPTER = 8,
                             S_CLEAR_SCORES = 9,
                             S_LEADERBOARDS = 10,
                             S_ENTER_NAME = 11,
                             S_ERROR = 12,
                             S_PAYMENT = 13,

                             //STRINGS
                             TXT_NEW_GAME = 0,
                             TXT_OPTIONS = 1,
                             TXT_LEADERBOARDS = 2,
                             TXT_HELP = 3,
                             TXT_ABOUT = 4,
                             TXT_SOUND = 5,
                             TXT_YES = 11,
                             TXT_NO = 12,
                             TXT_OFF = 16,
                             TXT_ON = 17,
                             TXT_OK = 18,
                             TXT_BACK = 19,
                             TXT_EXIT = 20,
                             TXT_QUIT = 22,
                             TXT_SELECT_CHAPTER = 23,
                             TXT_CLEAR_SCORES_CONFIRM = 24,
                             TXT_CLEAR_SCORES = 25,
                             TXT_ENABLE_SOUND = 27,
                             TXT_HIGH_SCORE = 28,
                             TXT_RANK = 29,
                             TXT_CANCEL = 30,

                             //EVENTS
                             EVENT_UPDATE = 1,
                             EVENT_PAINT = 2,
                             EVENT_EXIT = 3,
                             EVENT_INIT = 4;

   //KEYS
   private static final int KEY_UP = 2,
                            KEY_DOWN = 4,
                            KEY_LEFT = 8,
                            KEY_RIGHT = 16,
                            KEY_SOFT_LEFT = 2097152,
                            KEY_SELECT = 2097153,
                            KEY_BACK = 4194304;

	/**
	 * initGame sets this to false once texts for a language have been loaded.
	 */
	public static boolean isFirstLaunch = true;

	/**
	 * With S_LANGUAGE the texts are loaded only after the player picks a language; any other start
	 * state loads them in load() using the language already stored in GameSystem.language.
	 */
	private byte startMode;                         // first state; anything but S_LANGUAGE reloads the texts

	/**
	 * Holds the text from a.cxt with a space and the version number appended; S_ABOUT draws it as
	 * wrapped, scrollable text.
	 */
	private StringBuffer versionText;
	/**
	 * Holds one name per chapter from section 3 of m.cxt, indexed by selectedIndex on the chapter
	 * screen.
	 */
	private StringBuffer []rankNames;

	private Image logoImage;
	private Image skylineImage;
	private Image batlightImage;
	/**
	 * Created anew by each load(). The static terapAnimation below is created only while it is
	 * still null and unload does not clear it, so later menu instances reuse it along with the
	 * frame sizes measured from it.
	 */
	private Animation spinAnimation;
	public static Animation terapAnimation;

	/**
	 * Moves back and forth between 0 and twice the skyline tile width minus 130; skylineDirX is +1
	 * or -1 and flips at each end.
	 */
	private int skylineX;
	private int skylineDirX = 1;

	/**
	 * lightAngle is in degrees, stepping by 2 and wrapping below 360. lightX and lightY are the
	 * top-left corner of the searchlight image for the current frame.
	 */
	private int lightAngle;
	private int lightX;
	private int lightY;

	/**
	 * The three arrays run in the same order with six entries each, indexed by languageCursor.
	 * They are kept inline because the texts from m.cxt are not loaded until a language has been
	 * chosen.
	 */
	private String [] languageNames =
	{
		"English",
		"Français",
		"Italiano",
		"Deutsch",
		"Español",
		"Portuguese"
	};

	private String [] selectLabels =
	{
		"Select",
		"Sélect.",
		"Scegli",
		"Auswählen",
		"Seleccionar",
		"Seleccionar"
	};

	private String [] selectTitles =
	{
		"Select Language",
		"Sélection de la langue",
		"Scegli la lingua",
		"Sprache wählen",
		"Seleccionar idioma",
		"Seleccionar idioma"
	};

	/**
	 * Set to the logo height plus 4, or to 20 without a logo; the title row and menu rows are laid
	 * out below it.
	 */
	private static short headerHeight;
	/**
	 * Set in load; for example a 30-pixel logo and a 12-pixel font give headerHeight 34, rowHeight
	 * 14, menuBottom 47, menuTop 69, menuY 51, menuWidthPx 122 and menuHeight 61.
	 */
	private short screenWidth;
	private short rowHeight;
	private short menuBottom;
	private short screenHeight;
	private short menuTop;
	private short menuX;
	private short menuY;
	private short menuWidthPx;
	private short menuHeight;

	/**
	 * Extra pixels added to the font height for each highlighted row and for the soft-key bar.
	 */
	private static short padding = 2;

	/**
	 * No state handles EVENT_EXIT, so the exit event that setState sends to the previous state has
	 * no effect.
	 */
	private byte state = 0;

	/**
	 * Recomputed when help or about is entered as menuHeight divided by the font height; for
	 * example 61 / 12 gives 5 rows.
	 */
	private int rowCount;		// number of text rows that fit in the menu area

	/**
	 * Points at the same buffer as strings[TXT_HIGH_SCORE] once initGame has run.
	 */
	public static StringBuffer highScoreLabel;

	/**
	 * Static so that the static drawSoftKeys can resolve TXT_ indices; it is null after unload.
	 */
	private static StringBuffer []strings;
	/**
	 * menuItems and menuActions are parallel: the label at index i leads to the state at index i.
	 * menuCursor indexes both and keeps its value when the player returns to the main menu.
	 */
	private StringBuffer [] menuItems;

	private byte [] menuActions;

	private byte menuCursor;

	/**
	 * Reused on each options paint to build the sound label without allocating a new buffer.
	 */
	private StringBuffer tempText = new StringBuffer();

	/**
	 * Row 0 is the sound toggle and row 1 is clear scores.
	 */
	private short optionCursor;

	/**
	 * Static, so the highlighted language survives a new menu instance.
	 */
	public static byte languageCursor = S_LANGUAGE_ENGLISH;

	/**
	 * listScroll and listMaxScroll serve help; scrollOffset and listLength serve about. The line
	 * counts are written during paint, so update clamps the scroll against the value from the last
	 * frame drawn.
	 */
	private short listScroll;		// the first visible row
	private short listMaxScroll;    // the number of text rows
	private short scrollOffset;		// the first visible row
	private short listLength;		// the number of text rows

	/**
	 * When set, the chapter screen lets the player pick every chapter instead of only the unlocked
	 * ones.
	 */
	public static boolean unlockedAll = false;

	private short selectedIndex;	// the currently selected chapter
	private short maxIndex;			// the last selectable chapter

	/**
	 * Read from entries 2 and 3 of the animation frame info. They place the icons to the left of
	 * the score and rank lines and push the score line down.
	 */
	public static short scoreLabelWidth;
	private static short scoreOffset, spinOffset;

	/**
	 * 0 selects No and 1 selects Yes on the confirmation screen.
	 */
	private short buttonCursor;
	/**
	 * Set by goTo before the confirmation opens: the title to show and the state for each answer.
	 */
	private byte pendingStateYes;
	private byte pendingStateNo;
	private short pendingTitle;

    /**
     * The stored table of five three-letter names, with scores in descending order. S_CLEAR_SCORES
     * puts back exactly these values.
     */
    static byte[][] highScoreNames = new byte[][]{
        new byte[] {
        66, 65, 84}, new byte[] {
        77, 65, 78}, new byte[] {
        74, 79, 75}, new byte[] {
        80, 69, 78}, new byte[] {
        82, 73, 68}
    };
    static int[] highScores = {
        500, 400, 300, 200, 100
    };

    /**
     * Working copy of the table, filled from highScores and highScoreNames on each leaderboard
     * init. The new entry is edited here and copied back only when the player confirms. A first
     * name byte of 0 means no letter has been entered yet.
     */
    private static byte[][] defaultNames = new byte[][]{
        new byte[] {88, 88, 88}, new byte[] {88, 88, 88}, new byte[] {88, 88, 88},
        new byte[] {88, 88, 88}, new byte[] {88, 88, 88}};
    private static int[] defaultScores = {
        0, 0, 0, 0, 0
    };

    /**
     * Row of the new score in the working table, or -1 when the score does not qualify.
     */
    private int newScoreRank;

	public MainMenu( byte mode)
	{
		// Only stored here; load() decides from it whether texts are read at once and which state
		// opens first.
		startMode = mode;
        loadStep = 0;
	}

	/**
	 * Steps run in a fixed order with a loading-progress step between them. Texts come first when
	 * startMode is not 0, then the shared archive, images and animations, then the layout, and
	 * setState comes last so that init handlers see final sizes. Any exception skips every step
	 * after it, including setState.
	 */
	public final void load()
	{
		GameSystem.loadingScreen = 6;
		GameSystem.loadingProgress = 0;

        advanceLoading();

		try
		{
            if (startMode != 0)
            {
                initGame(GameSystem.language);
                GameSystem.initSound();
                GameSystem.updateSound();
            }

            // The archive lives in GameSystem and is read only while it is still null, so later
            // menu instances share it.
            if (GameSystem.archive == null)
	            GameSystem.archive = ResourceLoader.loadArchive("stuff.csa3");

            advanceLoading();
			logoImage = GameSystem.loadImage("menulogo.png");

            advanceLoading();
			spinAnimation = new Animation( GameSystem.archive);
            spinAnimation.setAnimation("spin1");

			if ( terapAnimation == null) {
				terapAnimation = new Animation( GameSystem.archive);
				terapAnimation.setAnimation("terap");
				// Frame info for "terap" gives the icon width (entry 2) and the extra vertical gap
				// (entry 3); entry 2 of "spin1" gives the spin icon width.
				scoreLabelWidth = terapAnimation.sprite.getFrameInfo("terap")[2];
				scoreOffset = terapAnimation.sprite.getFrameInfo("terap")[3];
				spinOffset = terapAnimation.sprite.getFrameInfo("spin1")[2];
			}

			advanceLoading();
			skylineImage = GameSystem.loadImage("skyline_tile.png");
			advanceLoading();
			batlightImage = GameSystem.loadImage("batlight.png");
            advanceLoading();

			if (logoImage != null)
				headerHeight = (short) (logoImage.getHeight() + 4);
			else
				headerHeight = 20;

			// Both screen dimensions are fixed at 130, and several drawing calls use screenHeight
			// where a width is needed.
			screenWidth = 130;
			rowHeight = (short) (GameSystem.font.getHeight() + 2);

			// menuBottom is header plus one row, and menuTop is the height left below it minus one
			// soft-key row. The list area starts 4 pixels below menuBottom and is inset 4 pixels
			// on each side.
			menuBottom = (short) ((headerHeight + rowHeight - 1));

			screenHeight = 130;

			menuTop = (short) (screenHeight - menuBottom);
			menuTop = (short) (menuTop - (GameSystem.font.getHeight() + padding));
			menuX = 4;
			menuY = (short) (menuBottom + 4);
			menuWidthPx = (short) (screenHeight - 8);
			menuHeight = (short) (menuTop - 8);

			setState(startMode);
		}
		catch(Exception e){}
	}

	/**
	 * terapAnimation is static and is left in place here, so the next menu instance does not
	 * rebuild it.
	 */
	public final void unload()
	{
		strings = null;
		logoImage = null;
		skylineImage = null;
		spinAnimation = null;
		rankNames = null;
		batlightImage = null;
        
		PurchaseManager.release();
		GameSystem.releaseResources();
	}

	/**
	 * The language is stored before initText so that every later load reads that language's files.
	 * highScoreLabel is taken from the freshly loaded array, and the version number is appended to
	 * the about text.
	 */
	private void initGame( int lang)
	{
		GameSystem.language = (byte) lang;
        GameSystem.initText();
		strings = GameSystem.loadTextArray("m.cxt",1);
		highScoreLabel = strings[TXT_HIGH_SCORE];
        GameSystem.helpText = GameSystem.loadText("h.cxt",1);
        versionText = GameSystem.loadText("a.cxt",1);
		rankNames= GameSystem.loadTextArray("m.cxt",3);

        versionText.append(' ');
        versionText.append("1.0.0");
        
        isFirstLaunch = false;
	}

	/**
	 * EVENT_INIT handlers may call setState again (S_QUIT to S_PAYMENT, or name entry to
	 * S_LEADERBOARDS), so these calls can nest. The later state wins because its init runs last.
	 */
	private void setState( byte state)
	{
		if ( this.state >= 0)
			handleEvent( EVENT_EXIT, null);

		this.state = state;

		handleEvent( EVENT_INIT, null);
	}

	/**
	 * Dispatches first on state, then on event. The labelled inner switches use break EVENT to
	 * skip the remaining key checks once a key has changed the state.
	 */
	private void handleEvent( byte event, Graphics graphics)
	{
		switch (state) {
			case S_LANGUAGE:
				EVENT:
				switch (event) {
					case EVENT_UPDATE:
						// The cursor stays within 0 to 5, the indices of languageNames.
						if (GameSystem.isKeyPressed(KEY_UP) && languageCursor > 0)
							languageCursor--;

						if (GameSystem.isKeyPressed(KEY_DOWN) && languageCursor < languageNames.length - 1)
							languageCursor++;

						// Texts are loaded for the chosen index before moving on, because the next
						// screen already paints from strings.
						if (GameSystem.isKeyPressed(KEY_SELECT)) {
							initGame(languageCursor);
							setState(S_LANGUAGE_INIT);
							break EVENT;
						}
						break;

					case EVENT_PAINT:
						{
							String title = selectTitles[languageCursor];

							GameSystem.setClip(graphics, 0, 0, 130, 130);

							final int midH = 0 + (screenWidth >> 1);

							int titleY;
							// The title sits 7 pixels higher on this screen than the title drawn
							// by drawCenteredText.
							if (state == S_LANGUAGE)
								titleY = headerHeight + (rowHeight >> 1) - 7;
							else
								titleY = headerHeight + (rowHeight >> 1);

							GameSystem.font.stringWidth(title);

							GameSystem.font.drawString(graphics, title, midH, titleY, 3);

							//underline
							{
								graphics.setColor(0xffffff);
								final int underline_y = titleY + (GameSystem.font.getHeight() >> 1) + 2;
								// Math.max(0, -35) is 0, so the fade line spans 0 to 130.
								final int segifth = Math.max(0, -35);
								drawFadeLine(graphics, segifth, 130 - segifth, underline_y);
							}

							// The clip starts 5 pixels above menuY to match the first row. Rows
							// are spaced by font height plus 1, which is tighter than the font
							// height plus padding used by drawOption.
							GameSystem.setClip(graphics, menuX, menuY - 5, menuWidthPx, menuHeight + 5);

							int y = menuY - 5;

							for ( int i = 0; i < languageNames.length; ++i) {

								boolean sel = i == languageCursor;

								String label = languageNames[i];

								int rowY = y;

								if (sel) {
									graphics.setColor(0xff0000);
									// The highlight is a red bar 128 pixels wide, one font height
									// plus padding tall.
									graphics.fillRect(0, rowY, screenHeight - 2, GameSystem.font.getHeight() + padding);
								}

								GameSystem.font.drawString(graphics, label, 65, rowY + (padding >> 1), 1);

								y += GameSystem.font.getHeight() + 1;
							}

							{
								GameSystem.setClip(graphics, 0, 0, 130, 130);

								int softH = GameSystem.font.getHeight() + padding;
								// The label is drawn bottom-left in the highlighted language, so
								// it changes as the cursor moves.
								GameSystem.font.drawString(graphics, selectLabels[languageCursor], 2, 130 - softH, 0);     //ENTER
							}
						}
						break;
				}
				break;

			case S_LANGUAGE_INIT:
				EVENT:
				switch( event) {
					case EVENT_UPDATE:
						boolean exit = false;

						// Select answers yes and turns sound on and applies it at once; back
						// answers no. Either answer leaves this screen.
						if ( GameSystem.isKeyPressed( KEY_SELECT)) {
							GameSystem.setSoundEnabled( true);

                            GameSystem.updateSound();

							exit = true;
						}
						else if ( GameSystem.isKeyPressed( KEY_BACK)) {
							GameSystem.setSoundEnabled( false);

							exit = true;
						}

						if ( exit) {
							// A purchase status of 0 sends the player to the purchase screen
							// first; any other status goes straight to the main menu.
							if (PurchaseManager.isEnabled() && PurchaseManager.getStatus() == 0) {
								setState( S_PAYMENT);
							}
							else
								setState( S_MAIN_MENU);

							break EVENT;
						}
						break;

					case EVENT_PAINT:
						drawCenteredText( graphics, strings[ TXT_ENABLE_SOUND]);

						drawSoftKeys( graphics, TXT_YES, TXT_NO);
					break;	
				}
				break;
			case S_MAIN_MENU:

				EVENT:
				switch( event)
				{
				case EVENT_INIT:
					// The list is built once per instance. It has 5 entries, or 6 when purchasing
					// is enabled with status 1 and a menu label, in this order: New Game, Options,
					// Leaderboards, the optional purchase item, Help, About.
					if ( menuItems == null)
					{
						int count = 5;
						boolean premium;

						premium = PurchaseManager.isEnabled() && PurchaseManager.getStatus() == 1
								&& PurchaseManager.getMenuLabel() != null;

						if ( premium)
							count++;

						menuItems = new StringBuffer[ count];
						menuActions = new byte[ count];

						int i = 0;
						menuItems[i] = strings[TXT_NEW_GAME];
						menuActions[i++] = S_NEW_CHAPTER;

						menuItems[i] = strings[TXT_OPTIONS];
						menuActions[i++] = S_OPTION_MENU;

						menuItems[i] = strings[TXT_LEADERBOARDS];
						menuActions[i++] = S_LEADERBOARDS;

						if ( premium)
						{
							menuItems[i] = new StringBuffer( PurchaseManager.getMenuLabel());
							menuActions[i++] = S_PAYMENT;
						}

						menuItems[i] = strings[TXT_HELP];
						menuActions[i++] = S_HELP;

						menuItems[i] = strings[TXT_ABOUT];
						menuActions[i++] = S_ABOUT;
					}
					break;

				case EVENT_UPDATE:
					//Move up & down
					if( GameSystem.isKeyPressed(KEY_UP))
						menuCursor = (byte) Math.max(menuCursor - 1, 0);

					if( GameSystem.isKeyPressed(KEY_DOWN))
						menuCursor = (byte) Math.min(menuCursor + 1, menuItems.length - 1);

					if( GameSystem.isKeyPressed(KEY_SELECT))
                    {
						// nothing unlocked yet: start the first chapter directly
						if ( menuCursor == 0 && HighScores.unlockedChapters() <= 0)
						{
                            resetLoading();
                            GameSystem.loadingScreen = 9;
                            GameSystem.loadingProgress = 0;
							advanceLoading();

							GameSystem.startGame(0);
							break EVENT;
						}

						// For New Game this leads to S_NEW_CHAPTER, because menuActions[0] is set
						// to that state.
						setState(menuActions[menuCursor]);
					}

					//Exit
					if( GameSystem.isKeyPressed(KEY_BACK))
					{
						// Back opens a confirmation: Yes goes to S_QUIT and No returns to the main
						// menu.
						goTo( TXT_QUIT, S_QUIT, S_MAIN_MENU);
						break EVENT;
					}
                    break;

				case EVENT_PAINT:
					{
						// Rows start at headerHeight rather than menuY, and the clip reaches one
						// row past menuHeight to fit 5 or 6 entries.
						int itemY = headerHeight;

						GameSystem.setClip( graphics, menuX, headerHeight, menuWidthPx, menuHeight + rowHeight);

						for( int i = 0; i < menuItems.length; i++)
						{
							boolean selected = (i == menuCursor) ? true : false;

							drawOption( graphics, menuItems[i], itemY, selected);

							itemY += GameSystem.font.getHeight() + padding;
						}

						drawSoftKeys( graphics, TXT_OK, TXT_EXIT);
					}
					break;
				}
				break;

			case S_OPTION_MENU:
				EVENT:
				switch( event)
				{
				case EVENT_INIT:
					// The cursor is reset on every entry, so options always open on the sound row.
					optionCursor = 0;
					break;

				case EVENT_UPDATE:
					if( GameSystem.isKeyPressed(KEY_UP) && optionCursor > 0)
						optionCursor--;

					if( GameSystem.isKeyPressed(KEY_DOWN) && optionCursor < 1)
						optionCursor++;

					//Set sound
					if( optionCursor == 0)
					{
						if ( GameSystem.isKeyPressed( KEY_SELECT))
						{
							// The toggle takes effect at once; no confirmation is asked.
							GameSystem.setSoundEnabled( !GameSystem.isSoundEnabled());

                            GameSystem.updateSound();
						}
					}

					//Clear scores
					else
					{
						if ( GameSystem.isKeyPressed( KEY_SELECT))
						{
                            // Clearing asks first: Yes goes to S_CLEAR_SCORES and No returns here.
                            goTo( TXT_CLEAR_SCORES_CONFIRM, S_CLEAR_SCORES, S_OPTION_MENU);
						}
					}

					//Back
					if( GameSystem.isKeyPressed(KEY_BACK))
					{
						setState( S_MAIN_MENU);
						break EVENT;
					}
                    break;

				case EVENT_PAINT:
					{
						int y = menuY;

						// Builds the label from the sound text, a space and the On or Off text,
						// rebuilt each frame from the current setting.
						tempText.setLength( 0);
						tempText.append( strings[ TXT_SOUND]);
						tempText.append( ' ');
						tempText.append( strings[ GameSystem.isSoundEnabled() ? TXT_ON : TXT_OFF]);

						drawCenteredText( graphics, strings[ TXT_OPTIONS]);
						GameSystem.setClip( graphics, menuX, menuY, menuWidthPx, menuHeight);

						//Sound on/off
						drawOption( graphics, tempText, y, optionCursor == 0);

						y += GameSystem.font.getHeight() + padding;
						drawOption( graphics, strings[ TXT_CLEAR_SCORES], y, optionCursor == 1);

						drawSoftKeys( graphics, TXT_OK, TXT_BACK);
					}
					break;
				}
				break;

            /** HELP */
            case S_HELP:
                {
                    switch (event) {
                        case EVENT_UPDATE:

                            // isKeyDown scrolls one row every frame while the key is held. The top
                            // limit is max(0, lines minus rowCount); for example 20 lines and 5
                            // rows allow offsets 0 to 15.
                            if (GameSystem.isKeyDown(KEY_DOWN) ) {
                                listScroll = (short) Math.min(listScroll + 1, Math.max(0, listMaxScroll - rowCount));
                            }
                            if (GameSystem.isKeyDown(KEY_UP) ) {
                                listScroll = (short) Math.max(listScroll - 1, 0);
                            }

                            // A raw key code of -4 leaves help for the main menu.
                            if (KeyState.lastKeyCode == -4) {
                                setState(S_MAIN_MENU);
                            }

                            GameSystem.canvas.releaseKey(KeyState.lastKeyCode);
                            break;

                        case EVENT_PAINT:
                            try {
                                // Text is drawn shifted up by one font height per scrolled row and
                                // clipped to rowCount rows.
                                int textY = menuY - listScroll * GameSystem.font.getHeight();

                                drawCenteredText(graphics, strings[TXT_HELP]);
                                GameSystem.setClip(graphics, menuX, menuY, menuWidthPx, rowCount * GameSystem.font.getHeight());

                                try {
                                    // The return value of drawWrapped becomes listMaxScroll.
                                    // Because it is set to 0 on init, scrolling down has no effect
                                    // until the first paint.
                                    listMaxScroll = (short) GameSystem.font.drawWrapped(graphics, GameSystem.helpText, 65,
                                            textY, menuWidthPx, 1);

                                } catch (Exception e) {
                                }

                                drawSoftKeys(graphics, (short) -1, TXT_BACK);

                                // The up arrow appears once the text has been scrolled, and the
                                // down arrow appears while the offset differs from lines minus
                                // rowCount.
                                if (listScroll != 0)
                                    drawVerticalArrow(graphics, 57, menuBottom + menuTop, +1);

                                if (listScroll != listMaxScroll - rowCount)
                                    drawVerticalArrow(graphics, 73, menuBottom + menuTop + 9, -1);
                            } catch (Exception e) {
                                System.out.println("Excep" + e);
                            }
                            break;

                        case EVENT_INIT:
                            // Each entry into help starts at the top.
                            listScroll = 0;
                            listMaxScroll = 0;
                            rowCount = menuHeight / GameSystem.font.getHeight();
							break;
					}
					break;
				}

            /** ABOUT */
            case S_ABOUT:
                // Same scrolling scheme as help, applied to versionText with scrollOffset and
                // listLength.
                switch (event) {
                    case EVENT_UPDATE:
                        if (GameSystem.isKeyDown(KEY_DOWN) ) {
                            scrollOffset = (short) Math.min(scrollOffset + 1, Math.max(0, listLength - rowCount));
                        }
                        if (GameSystem.isKeyDown(KEY_UP) ) {
                            scrollOffset = (short) Math.max(scrollOffset - 1, 0);
                        }

                        if (KeyState.lastKeyCode == -4) {
                            setState(S_MAIN_MENU);
                        }

                        GameSystem.canvas.releaseKey(KeyState.lastKeyCode);
                        break;

                    case EVENT_PAINT:
                        {
                            int y = menuY - scrollOffset * GameSystem.font.getHeight();

                            drawCenteredText(graphics, strings[TXT_ABOUT]);
                            GameSystem.setClip(graphics, menuX, menuY, menuWidthPx, rowCount * GameSystem.font.getHeight());

                            listLength = (short) GameSystem.font.drawWrapped(graphics, versionText,
                                    65, y, menuWidthPx, 1);

                            drawSoftKeys(graphics, (short) -1, TXT_BACK);

                            if (scrollOffset != 0)
                                drawVerticalArrow(graphics, 57, menuBottom + menuTop, +1);

                            // The down arrow is shown while more lines remain below the visible
                            // rows.
                            if (scrollOffset < listLength - rowCount)
                                drawVerticalArrow(graphics, 73, menuBottom + menuTop + 9, -1);
                        }
                        break;

                    case EVENT_INIT:
                        scrollOffset = 0;
                        listLength = 0;
                        rowCount = menuHeight / GameSystem.font.getHeight();
                        break;
                }
                break;

            case S_OPTION_YES_NO:
                EVENT:
                switch( event)
                {
                case EVENT_INIT:
                    // The cursor starts on No, so pressing select at once takes pendingStateNo.
                    buttonCursor = 0;
                    break;

                case EVENT_UPDATE:

                    // isKeyDown moves the cursor every frame while held, but it stays within 0 and
                    // 1.
                    if( GameSystem.isKeyDown(KEY_UP) && buttonCursor > 0)
                        buttonCursor--;

                    if( GameSystem.isKeyDown(KEY_DOWN) && buttonCursor < 1)
                        buttonCursor++;

                    if( GameSystem.isKeyPressed(KEY_SELECT) )
                    {
                        setState( (buttonCursor == 0) ? pendingStateNo : pendingStateYes );
                        break EVENT;
                    }
                    break;

                case EVENT_PAINT:
                    {
                        drawCenteredText( graphics, strings[ pendingTitle]);
                        GameSystem.setClip( graphics, menuX, menuY, menuWidthPx, menuHeight);

                        int y = menuY;
                        drawOption( graphics, strings[ TXT_NO], y, buttonCursor == 0);

                        y += GameSystem.font.getHeight() + padding;
                        drawOption( graphics, strings[ TXT_YES], y, buttonCursor == 1);

                        // Only an OK soft key is shown; the answer is given with select.
                        drawSoftKeys( graphics, TXT_OK, (short) -1);
                    }
                    break;
                }
                break;

            case S_QUIT:
                if ( event == EVENT_INIT)
                {
                    // Status 2 shows the purchase screen instead of exiting; its finish handler
                    // then exits.
                    if ( PurchaseManager.isEnabled() && PurchaseManager.getStatus() == 2)
                    {
                        setState( S_PAYMENT);
                        break;
                    }

                    // Any other status quits the application from inside the init event.
                    GameSystem.exit();
                }
                break;

            case S_ERROR:
                break;

			// All drawing and input on this screen are delegated to PurchaseManager, and paint
			// hides the logo while it is shown.
			case S_PAYMENT:

				switch( event)
				{
					case EVENT_PAINT:
						PurchaseManager.paint( graphics);
					break;

					case EVENT_UPDATE:

						PurchaseManager.update();

						if ( PurchaseManager.isFinished())
						{
							// When the flow finishes with status 2 the application exits; any
							// other status returns to the main menu.
							if ( PurchaseManager.getStatus() == 2)
							{
								GameSystem.exit();
							}
							else
								setState( S_MAIN_MENU);
						}
					break;

					case EVENT_INIT:
					PurchaseManager.start();
					break;
				}
				break;

				/** NEW GAME */
            case S_NEW_CHAPTER:
                {
                    EVENT:
                    switch (event) {
                        case EVENT_UPDATE:
                            // Left and right move between chapters 0 and maxIndex without
                            // wrapping.
                            if (GameSystem.isKeyPressed(KEY_RIGHT) ) {
                                selectedIndex = (short) Math.min(maxIndex, selectedIndex + 1);
                            }
                            if (GameSystem.isKeyPressed(KEY_LEFT) ) {
                                selectedIndex = (short) Math.max(0, selectedIndex - 1);
                            }

                            if (GameSystem.isKeyPressed(KEY_SELECT)) {
								// The loading screen is drawn and pushed to the display with
								// loadingFinished false, once before startGame and once after it
								// returns.
								GameSystem.loadingFinished = false;
                                GameSystem.paintLoading(GameSystem.canvas.graphics);
                                ((GameCanvas) GameSystem.canvas).flushGraphics();

                                GameSystem.startGame(selectedIndex);

                                GameSystem.loadingFinished = false;
                                GameSystem.paintLoading(GameSystem.canvas.graphics);
                                ((GameCanvas) GameSystem.canvas).flushGraphics();
                                break EVENT;
                            }

                            if (GameSystem.isKeyPressed(KEY_BACK)) {
                                setState(S_MAIN_MENU);
                            }

                            // Both icon animations advance only while this screen is updating.
                            spinAnimation.update();
                            terapAnimation.update();
                            break;

                        case EVENT_PAINT:
                            {
                                drawCenteredText(graphics, strings[TXT_SELECT_CHAPTER]);
                                drawSoftKeys(graphics, TXT_OK, TXT_BACK);

                                int y = menuY;

                                int i = selectedIndex;

                                // Each record packs three values: rank in bits 24 to 31, coins in
                                // bits 16 to 23, and score in the low 15 bits. For example
                                // 0x02050064 gives rank 2, coins 5 and score 100.
                                int rank = (HighScores.records[ i] >>> 24);
                                int coins = (( HighScores.records[ i] >> 16) & 0xff);
                                int score = (HighScores.records[i] & Short.MAX_VALUE);

                                y += 8;

                                {
                                    StringBuffer rankName = rankNames[i];
                                    // The arrows sit half the name width plus 20 pixels from the
                                    // centre line at x 65; a 50-pixel name puts them at 20 and
                                    // 110.
                                    int numTriangles = (GameSystem.font.bufferWidth(rankName) >> 1) + 20;
                                    GameSystem.font.drawString(graphics, rankName, 65, y, 1);
                                    if (selectedIndex > 0) {
                                        drawHorizontalArrow(graphics, 65 - numTriangles, y + (GameSystem.font.getHeight() >> 1), -1);
                                    }
                                    if (selectedIndex < maxIndex) {
                                        drawHorizontalArrow(graphics, numTriangles + 65, y + (GameSystem.font.getHeight() >> 1), +1);
                                    }
                                }

                                // scoreOffset from the icon frame adds space above the score line.
                                y += GameSystem.font.getHeight() + padding + scoreOffset;

                                GameSystem.textBuffer.setLength( 0);
                                GameSystem.textBuffer.append( strings[ TXT_HIGH_SCORE]);
                                GameSystem.textBuffer.append( "  :  ");
                                GameSystem.textBuffer.append( coins);
                                GameSystem.textBuffer.append( "/");
                                GameSystem.textBuffer.append( score);

                                int width = GameSystem.font.bufferWidth( GameSystem.textBuffer) >> 1;
                                GameSystem.font.drawString(graphics, GameSystem.textBuffer, 67, y, 1);

                                // The icon ends to the left of the line centred at 67, at 65 minus
                                // half the text width minus the icon width.
                                terapAnimation.paint( graphics, 65 - (scoreLabelWidth + width), y + GameSystem.font.getHeight());

                                y += GameSystem.font.getHeight() + padding + 6;

                                GameSystem.textBuffer.setLength( 0);
                                GameSystem.textBuffer.append( strings[ TXT_RANK]);
                                GameSystem.textBuffer.append( "  :  ");
                                GameSystem.textBuffer.append( rank);

                                width = GameSystem.font.bufferWidth( GameSystem.textBuffer) >> 1;
                                GameSystem.font.drawString(graphics, GameSystem.textBuffer, 67, y, 1);

                                spinAnimation.paint( graphics, 65 - (spinOffset + width), y + GameSystem.font.getHeight());
                            }
							break;

                        case EVENT_INIT:
                            selectedIndex = 0;

                            // maxIndex is the last chapter index when everything is unlocked, and
                            // otherwise the value returned by unlockedChapters.
                            if (unlockedAll) {
                                maxIndex = (short) (HighScores.chapters.length - 1);
                            } else
                                maxIndex = (short) HighScores.unlockedChapters();
                            break;
                    }
                    break;
                }

            case S_CLEAR_SCORES:
                if ( event == EVENT_UPDATE)
                {
                    // Runs on the first update after the Yes answer. It zeroes every chapter
                    // record, restores the default table, saves, and returns to options.
                    for ( int i = 0; i < HighScores.records.length; i++)
                        HighScores.records[ i] = 0;

                    highScoreNames = new byte[][]{{66, 65, 84}, {77, 65, 78}, {74, 79, 75}, {80, 69, 78}, {82, 73, 68}};
                    highScores = new int[]{500, 400, 300, 200, 100};

                    GameSystem.saveHighScores();
                    setState( S_OPTION_MENU);
                }
                break;

			case S_LEADERBOARDS:
				// Both leaderboard states share handleMenu; only S_ENTER_NAME enables name
				// editing.
				handleMenu( event, graphics, false);
				break;

			case S_ENTER_NAME:
				handleMenu( event, graphics, true);
			break;
		}
	}

	private void drawOption( Graphics graphics, StringBuffer text, int y,
							boolean selected)
	{
		// The clip is reset to the full screen here, so the caller's clip does not limit the bar
		// or the text.
		GameSystem.setClip( graphics, 0, 0, 130, 130);

		if(selected)
		{
			graphics.setColor(16711680);
			graphics.fillRect( 0, y, screenHeight - 2, GameSystem.font.getHeight() + padding);
		}

		// Text is drawn at x 65, the middle of the screen, half the padding below the bar's top.
		GameSystem.font.drawString(graphics, text , 65, y + (padding >> 1), 1);
	}

    private final void handleMenu( int event, Graphics graphics, boolean forNewRank)
	{
		switch( event)
        {
		case EVENT_UPDATE:

				 // The name-entry branch only runs with a valid newScoreRank, because init
				 // switches to S_LEADERBOARDS when the score has no rank.
				 // GameSystem.startNameEntry was given that row's array.
				 if( forNewRank)
				 {
					GameSystem.updateNameEntry();

					// The left soft key is accepted only once a first letter exists. It copies the
					// whole working table, new entry included, back into the stored table, saves
					// it, and clears highScorePending.
					if ( GameSystem.isKeyPressed( KEY_SOFT_LEFT) && defaultNames[ newScoreRank][0] != 0) {
						for ( int r = 0; r < 5; ++r) {
                            highScores[r] = defaultScores[r];

                            for ( int c = 0; c < 3; ++c)
                                highScoreNames[ r][c] = defaultNames[ r][c];
						}

                        GameSystem.resetKeys();
						GameSystem.saveHighScores();

						GameSystem.highScorePending = false;

						setState( S_MAIN_MENU);
					}

					// Back discards the entry: the stored table is left as it was and only the
					// pending flag is cleared.
					if( GameSystem.isKeyPressed(KEY_BACK ))
					{
                        GameSystem.highScorePending = false;
                        
						setState( S_MAIN_MENU);
						break;
					}
				 }

				 else
				 {
					if( GameSystem.isKeyPressed(KEY_BACK))
					{
                        GameSystem.resetKeys();
						setState( S_MAIN_MENU);
						break;
					}
				 }
				break;

            case EVENT_PAINT:
                {
                    drawCenteredText( graphics, strings[ TXT_LEADERBOARDS]);
                    GameSystem.setClip( graphics, menuX, menuY, menuWidthPx, 130);

                    GameSystem.textBuffer.setLength( 0);

                    // Column widths come from sample strings. The shift binds looser than the
                    // subtraction, so startX is (130 minus total width) / 2; widths 40, 18 and 32
                    // give 20.
                    final int nameWidth = GameSystem.font.stringWidth("WWWW");
                    final int numberWidth = GameSystem.font.stringWidth("99.");
                    final int startX = 130 - (nameWidth + numberWidth + GameSystem.font.stringWidth( "9999")) >> 1;

                    int y = menuY;

                    // Rows come from the working copy, so the new score already shows in its place
                    // during entry.
                    for ( int row = 0; row < defaultNames.length; ++row) {
                        GameSystem.textBuffer.setLength( 0);

                        GameSystem.textBuffer.append( row + 1);
                        GameSystem.textBuffer.append( '.');
                        GameSystem.font.drawString( graphics, GameSystem.textBuffer, startX, y, 0);

                        GameSystem.textBuffer.setLength( 0);
                        // Only GameSystem.nameLength bytes of the row are shown as characters.
                        for ( int i = 0; i < GameSystem.nameLength( defaultNames[ row]); i++)
                            GameSystem.textBuffer.append( (char)defaultNames[ row][ i]);

                        GameSystem.font.drawString(graphics, GameSystem.textBuffer, startX + numberWidth, y, 0);

                        GameSystem.textBuffer.setLength( 0);

                        GameSystem.textBuffer.append( defaultScores[ row]);

                        GameSystem.font.drawString(graphics, GameSystem.textBuffer, startX + numberWidth + nameWidth, y, 0);

                        y += GameSystem.font.getHeight();
                    }

					if ( forNewRank)
					{
                        // One blank row is left, then three letter slots with underlines are
                        // centred like the columns above.
                        y += GameSystem.font.getHeight();

                        final int NAME_LETTER_WIDTH = GameSystem.font.stringWidth("W");
                        final int SPACE = GameSystem.font.stringWidth(" ");

                        int namePos = 130 - (NAME_LETTER_WIDTH * 3 + (SPACE << 1)) >> 1;

                        for ( int namePart = 0; namePart < 3; namePart++) {
                            GameSystem.textBuffer.setLength( 0);

                            // Zero bytes are letters not yet entered; only their underline is
                            // drawn.
                            if( defaultNames[ newScoreRank][ namePart] > 0) {
                                GameSystem.textBuffer.append( (char)defaultNames[ newScoreRank][ namePart] );

                                GameSystem.font.drawString( graphics, GameSystem.textBuffer,
                                        namePos + (NAME_LETTER_WIDTH >> 1), y, 1);
                            }

                            // the edited letter blinks red
                            if( GameSystem.nameCursor() == namePart && (GameSystem.frameCount & 8L) == 0L)
                                graphics.setColor( 0xff0000);
                            else
                                graphics.setColor( 0xffffff);

                            graphics.drawLine( namePos, y + GameSystem.font.getHeight(),
                                    namePos + NAME_LETTER_WIDTH, y + GameSystem.font.getHeight());

                            namePos += NAME_LETTER_WIDTH + SPACE;
                        }
                    }

					if( forNewRank)
					{
                        // OK appears under the same condition the update branch checks before
                        // accepting the name.
                        if ( defaultNames[ newScoreRank][0] != 0)
                            drawSoftKeys( graphics, TXT_OK, TXT_CANCEL);

                        else
                            drawSoftKeys( graphics, (short) -1, TXT_CANCEL);
					}

					else
						drawSoftKeys( graphics, (short) -1, TXT_BACK);
				}
				break;

            case EVENT_INIT:
                // The working copy is refreshed from the stored table every time either
                // leaderboard state is entered.
                for ( int i = 0; i < 5; i++) {
                    defaultScores[ i] = highScores[ i];
                    for ( int j = 0; j < 3; j++) {
                        defaultNames[ i][ j] = highScoreNames[ i][ j];
                    }
                }

                newScoreRank = -1;
                if( forNewRank)
				{
					// find the rank of the new score and shift the lower entries down
					for( int j = 0; j < defaultScores.length; j++)
					{
						// The new score takes the first row it strictly beats, so ties rank below.
						// With 500, 400, 300, 200, 100 and a score of 350, row 2 is taken, rows 2
						// and 3 move to 3 and 4, and the old row 4 drops off.
						if( HighScores.score > defaultScores[ j])
						{
							newScoreRank = j;
							for( int k = defaultScores.length - 1; k > newScoreRank; k--)
							{
								defaultScores[ k] = defaultScores[ k - 1];

								for( int l = 0; l < defaultNames[ 0].length; l++)
									defaultNames[ k][ l] = defaultNames[ k - 1][ l];
							}

							break;
						}
					}

					if( newScoreRank < 0)
					{
						// A score that beats no row falls back to the plain leaderboard, entered
						// from inside this init.
						setState( S_LEADERBOARDS);
						break;
					}

					// The taken row gets an empty name and the new score before name entry starts
					// on its array.
					for( int k = 0; k < defaultNames[ newScoreRank].length; k++)
						defaultNames[ newScoreRank][ k] = 0;

					defaultScores[ newScoreRank] = HighScores.score;

					GameSystem.startNameEntry( defaultNames[ newScoreRank]);
				}
                break;

            }
	}

	/**
	 * Records the confirmation's title and the state for each answer, then opens the yes/no
	 * screen.
	 */
	private final void goTo( short pendingTitle, byte pendingStateYes, byte pendingStateNo)
	{
        this.pendingTitle = pendingTitle;
		this.pendingStateNo = pendingStateNo;
		this.pendingStateYes = pendingStateYes;

		setState( S_OPTION_YES_NO);
	}

	public final void update()
	{
		if ( skylineImage != null) {

			// Two tiles drawn side by side, with the offset between 0 and this limit, cover the
			// 130-pixel width; a 100-pixel tile allows offsets 0 to 70.
			final int scrollWidth = (skylineImage.getWidth() << 1) - 130;

			skylineX += skylineDirX;

			if ( skylineX >= scrollWidth) {
				skylineDirX = -skylineDirX;
				skylineX = scrollWidth;
			}

			else if ( skylineX < 0) {
				skylineX = 0;
				skylineDirX = -skylineDirX;
			}
		}

		if ( batlightImage != null) {
			lightAngle += 2;

			if ( lightAngle >= 360)
				lightAngle -= 360;

			// sin and cos results are treated as having 16 fractional bits. x follows the angle
			// and y follows twice the angle, which traces a figure-eight about the screen centre,
			// 32 pixels wide on each side and 16 pixels high.
			lightX = (130 >> 1) + ((GameSystem.sin(lightAngle) * 32) >> 16);
			lightY = (130 >> 1) + ((GameSystem.cos((2 * lightAngle) % 360) * 16) >> 16);

			// Subtracting half the image size centres the image on the computed point.
			lightX -= (batlightImage.getWidth() >> 1);
			lightY -= (batlightImage.getHeight() >> 1);
		}

		// The state logic runs after the background has moved, every frame.
		handleEvent(EVENT_UPDATE, null);
	}

	public final void paint(Graphics graphics)
	{
		//background gradient
		{

			Graphics g = graphics;

			// Sixty-four bands, each 3 pixels tall at y = i * 130 / 64, brighten from black toward
			// the top-right of the colour range. Band 32 sits at y 65 with colour (22, 22, 32).
			for ( short i = 0; i < 64; ++i) {
				final short lerp = i;
				Graphics g2 = g;

				g2.setColor( (0 + (0x2c * lerp)) >> 6,
							 (0 + (0x2d * lerp)) >> 6,
							 (0 + (0x41 * lerp)) >> 6);

				final int lineHeight = 3;

				g2.fillRect(0, (lerp * 130) >> 6, 130, lineHeight);
			}
		}

		{
			Graphics g = graphics;
			Image i;

			// Drawing order is searchlight, then skyline, then logo, then the state's own content,
			// so each layer covers the one before it.
			if ( batlightImage != null)
				g.drawImage( batlightImage, lightX, lightY, 0);

			i = skylineImage;

			if ( i != null) {
				g.drawImage( i, -skylineX, 130 - skylineImage.getHeight(), 0);
				final int w = skylineImage.getWidth();
				g.drawImage( i, -skylineX + w, 130 - skylineImage.getHeight(), 0);
			}

		}

		if ( logoImage != null && state != S_PAYMENT) {
			Image image = logoImage;
			final int halfW = (130 - image.getWidth()) >> 1;
			graphics.drawImage( image, halfW, 0, 0);
		}

		handleEvent( EVENT_PAINT, graphics);

	}

	private static void drawFadeLine( Graphics g, final int x1, final int x2, final int y)
	{
		g.setColor( 0xffffff);
		// The middle is solid white, and 64 pixels at each end fade from black up to 252 in steps
		// of 4. With x1 0 and x2 130, the solid part runs from 64 to 66.
		g.drawLine( x1 + 64, y, x2 - 64, y);

		int c = 0;

		for ( int i = 0; i < 64; ++i, c += 4) {
			g.setColor( c, c, c);

			g.drawLine( x1 + i, y, x1 + i, y);
			g.drawLine( x2 - i, y, x2 - i, y);
		}
	}

	/** TITLE */
	private void drawCenteredText( Graphics graphics, StringBuffer headingText)
	{
		
		GameSystem.setClip( graphics, 0, 0, 130, 130);

		int midHeight = 0 + (screenWidth >> 1);
		int titleY= headerHeight + (rowHeight >> 1);

		GameSystem.font.bufferWidth( headingText);

		GameSystem.font.drawString( graphics, headingText, midHeight,
				titleY, 3);

		{
			graphics.setColor( 0xffffff);
			final int underline_y = titleY + (GameSystem.font.getHeight() >> 1) + 2;
			final int segifth = Math.max(0, -35);
			drawFadeLine( graphics, segifth, 130 - segifth, underline_y);
		}

	}

	/**
	 * draws softkeys at the bottom of the screen
	 * @param graphics
	 * @param left string or -1 if not valid
	 * @param right string or -1 if not valid
	 */
	public static void drawSoftKeys( Graphics graphics, short left, short right)
	{
		GameSystem.setClip( graphics, 0, 0, 130, 130);

		StringBuffer leftText = null;
		StringBuffer rightText = null;

		// A negative index leaves that side empty.
		if ( left >= 0)
			leftText = strings[ left];

		if ( right >= 0)
			rightText = strings[ right];

		int leftWidth =  leftText != null ? GameSystem.font.bufferWidth( leftText) + 2: 0;
		final int rightWidth = rightText != null ? GameSystem.font.bufferWidth( rightText) + 2: 0;

		// Both labels are centred the same distance from their edge, half the wider label's width.
		// Widths 30 and 20 put the left centre at 15 and the right at 115.
		final int maxWidth = Math.max( leftWidth, rightWidth);

		final int keyHeight= GameSystem.font.getHeight() + padding;

		if( leftText != null)
		{
			GameSystem.font.drawString( graphics, leftText, (maxWidth >> 1),
							 130 - keyHeight, 1);
		}

		// a wide left label no longer widens the right one
		if ( leftWidth >= 48)
			leftWidth = 0;

		final int rightMax = Math.max( leftWidth, rightWidth);

		final int rightOuter = (130 - (rightMax >> 1));

		if( rightText != null)
		{
			GameSystem.font.drawString(graphics, rightText, rightOuter,
					130 - keyHeight, 1);
		}
	}

    private static void drawVerticalArrow( Graphics g, final int x, int y, int dir)
    {
        // dir above 0 draws an up-pointing triangle with its tip one pixel below y, 8 pixels tall
        // and 8 wide. It is bright while up is held and dim otherwise.
        if ( dir > 0) {
            ++y;

            if ( GameSystem.isKeyDown( KEY_UP))
                g.setColor( 0xFFF799);
            else
                g.setColor( 0x8F8709);

            GameSystem.fillTriangle( g, x, y, x - 4, y + 8, x + 4, y + 8);
        }

        else if ( dir < 0) {
            if ( GameSystem.isKeyDown( KEY_DOWN))
                g.setColor( 0xFFF799);
            else
                g.setColor( 0x8F8709);

            GameSystem.fillTriangle( g, x, y, x + 4, y - 8, x - 4, y - 8);
        }
    }

    private static void drawHorizontalArrow( Graphics g, int x, final int y, int dir)
    {
        // dir below 0 points left with its tip at x and base 8 pixels to the right; dir above 0
        // mirrors it to the right. Each is bright while the matching key is held.
        if ( dir < 0) {
            if ( GameSystem.isKeyDown( KEY_LEFT))
                g.setColor( 0xFFF799);
            else
                g.setColor( 0x8F8709);

            GameSystem.fillTriangle( g, x, y, x + 8, y - 4, x + 8,
                        y + 4);
        }

        else if ( dir > 0) {
            if ( GameSystem.isKeyDown( KEY_RIGHT))
                g.setColor( 0xFFF799);
            else
                g.setColor( 0x8F8709);

            GameSystem.fillTriangle( g, x, y, x - 8, y - 4, x - 8,
                        y + 4);
        }
    }

}
