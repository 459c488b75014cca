/*
 * Shows an optional promotion screen driven by settings. loadSettings reads the mode from an
 * application property and the location, type and app-state choices through getSetting, which
 * falls back to a bracketed settings text file. initPromo loads URLs, image names and localized
 * texts once, then resets the slide index and picks the starting state. update and render both go
 * through handleEvent, which dispatches on the state (showing slides, prompting before opening a
 * link, or confirming closing the app) and then on the event. All state is static and shared;
 * reset drops loaded data, and callers poll isDone to leave the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PromoManager extends Engine {
	private static final byte DISABLED = 0;
	private static final byte ENABLED = 1;
	private static final byte SLIDESHOW = 2;
	private static final byte LOCATION_BOOT = 0;
	private static final byte LOCATION_MENU = 1;
	private static final byte LOCATION_EXIT = 2;
	private static final byte TYPE_WAP = 0;
	private static final byte TYPE_STATIC = 1;
	private static final byte APPSTATE_OPEN = 0;
	private static final byte APPSTATE_CLOSE = 1;

	private static byte MODE = DISABLED;
	private static byte LOCATION = LOCATION_EXIT;
	private static byte TYPE = TYPE_WAP;
	private static byte APPSTATE = APPSTATE_OPEN;

	private static final byte STATE_SHOW = 1;
	private static final byte STATE_PROMPT = 2;
	private static final byte STATE_CLOSE = 3;

	private static final byte EVENT_UPDATE = 1;
	private static final byte EVENT_RENDER = 2;
	private static final byte EVENT_PRELOAD = 4;

	/**
	 * Starts at 0, which matches no case, so handleEvent does nothing until initPromo sets it.
	 */
	private static byte state;
	private static String menuText = null;
	private static String message = null;
	private static String prompt = null;
	private static String closeText = null;

	/**
	 * Main link; it is also stored into one urls slot, and handleEvent compares references against
	 * it to recognise that slot.
	 */
	private static String url = null;
	private static String[] urls = null;
	private static String[] images = null;
	private static String[] messages = null;
	private static final String[] languages = {"en", "fr", "it", "de", "es", "pt"};

	/**
	 * Cached after the first read; reset clears it so the file is read again.
	 */
	private static StringBuffer settingsText = null;
	private static boolean loaded = false;
	private static boolean done = false;
	private static Image currentImage = null;
	/**
	 * Number of slides; the index stays within 0 to count - 1.
	 */
	private static int count = 0;
	private static int index;

	/** Reads a setting from the application properties, falling back to /GMG/GMG_settings.txt. */
	private static String getSetting(final String name) {
		String ret = null;

		// An application property of the same name takes priority over the settings file.
		if ((ret = Engine.midlet.getAppProperty(name)) != null) {
			return decodeUnicode(ret.trim()).toString();
		}
		if (settingsText == null) {
			settingsText = readTextFile("/GMG/GMG_settings.txt");
		}
		StringBuffer value;
		if (settingsText != null && settingsText.length() != 0) {
			final StringBuffer tempBuffer = new StringBuffer();
			int nameStart = -1;

			// Each '[' restarts the name buffer and each ']' compares it with name,
			// case-insensitively after trimming, so the last matching section wins and nameStart
			// points just past its ']'.
			for (int i = 0; i < settingsText.length(); ++i) {
				if (settingsText.charAt(i) == '[') {
					tempBuffer.setLength(0);
				} else if (settingsText.charAt(i) == ']') {
					if (tempBuffer.toString().toLowerCase().trim().equals(name.toLowerCase().trim())) {
						nameStart = i + 1;
					}
				} else {
					tempBuffer.append(settingsText.charAt(i));
				}
			}
			if (nameStart != -1) {
				tempBuffer.setLength(0);
				char temp = 0;
				int i = nameStart;

				// Copies up to the next '[' or the end; for "[A]x[B] y " and name "b" it collects
				// " y ", trimmed to "y".
				while (i < settingsText.length() && temp != '[') {
					if ((temp = settingsText.charAt(i)) != '[') {
						tempBuffer.append(temp);
						++i;
					}
				}
				// An empty section gives null, but a whitespace-only one gives an empty string,
				// since trimming happens after this length test.
				if (tempBuffer.length() > 0) {
					value = decodeUnicode(tempBuffer.toString().trim());
				} else {
					value = null;
				}
			} else {
				value = null;
			}
		} else {
			value = null;
		}
		if (value != null) {
			return value.toString();
		}
		return null;
	}

	public static void loadSettings() {
		String ret = null;
		// GMG-Mode comes only from the application property, not the settings file; any value
		// other than on or slideshow disables the promotion.
		ret = Engine.midlet.getAppProperty("GMG-Mode");
		if (ret != null) {
			ret = ret.toLowerCase().trim();
			if (ret.equals("on")) {
				MODE = ENABLED;
			} else if (ret.equals("slideshow")) {
				MODE = SLIDESHOW;
			} else {
				MODE = DISABLED;
			}
		} else {
			MODE = DISABLED;
		}
		// When disabled, location, type and app state keep their previous values.
		if (MODE == DISABLED) {
			return;
		}
		// Missing or unrecognised values fall back to exit, wap and open respectively.
		ret = getSetting("GMG-Location");
		if (ret != null) {
			ret = ret.toLowerCase().trim();
			if (ret.equals("boot")) {
				LOCATION = LOCATION_BOOT;
			} else if (ret.equals("menu")) {
				LOCATION = LOCATION_MENU;
			} else {
				LOCATION = LOCATION_EXIT;
			}
		} else {
			LOCATION = LOCATION_EXIT;
		}
		ret = getSetting("GMG-Type");
		if (ret != null) {
			ret = ret.toLowerCase().trim();
			if (ret.equals("wap")) {
				TYPE = TYPE_WAP;
			} else if (ret.equals("static")) {
				TYPE = TYPE_STATIC;
			} else {
				TYPE = TYPE_WAP;
			}
		} else {
			TYPE = TYPE_WAP;
		}
		ret = getSetting("GMG-AppState");
		if (ret != null) {
			ret = ret.toLowerCase().trim();
			if (ret.equals("open")) {
				APPSTATE = APPSTATE_OPEN;
			} else if (ret.equals("close")) {
				APPSTATE = APPSTATE_CLOSE;
			} else {
				APPSTATE = APPSTATE_OPEN;
			}
		} else {
			APPSTATE = APPSTATE_OPEN;
		}
	}

	/**
	 * Sizes the result by counting commas, then fills one buffer per part; empty parts are kept,
	 * so "a,,b" gives "a", "", "b" and "a," gives "a", "".
	 */
	private static StringBuffer[] splitCommas(final StringBuffer value, final int limit, final int separator) {
		int numParts = 1;
		int currentPos = 0;

		for (int i = value.length(); --i >= 0;) {
			if (value.charAt(i) == ',') {
				++numParts;
			}
		}
		final StringBuffer[] result = new StringBuffer[numParts];
		for (int i = 0; i < numParts; ++i) {
			result[i] = new StringBuffer();
			boolean stopAppending = false;
			while (!stopAppending) {
				if (currentPos < value.length() && value.charAt(currentPos) != ',') {
					result[i].append(value.charAt(currentPos));
					++currentPos;
				} else {
					stopAppending = true;
					// Also steps over the comma that ended this part.
					++currentPos;
				}
			}
		}
		return result;
	}

	/** Replaces backslash-u escapes with the characters they encode. */
	private static StringBuffer decodeUnicode(final String str) {
		int i = 0;
		final int len = str.length();
		final StringBuffer ret = new StringBuffer();

		while (i < len) {
			char c = str.charAt(i);
			// A backslash is decoded only when a lowercase u follows and six characters remain
			// from it; otherwise it is copied as is. parseInt throws NumberFormatException if the
			// four following characters are not hex.
			if (c != '\\' || i + 6 > len || str.charAt(i + 1) != '\u0075') {
				ret.append(c);
				++i;
			} else {
				c = (char) Integer.parseInt(str.substring(i + 2, i + 6), 16);
				ret.append(c);
				i += 6;
			}
		}
		return ret;
	}

	/**@return the Location*/
	public static int getLocation() {
		return LOCATION;
	}

	/**@return the done*/
	public static boolean isDone() {
		return done;
	}

	/**@return the menuText*/
	public static String getMenuText() {
		// Cached only once non-null; GMG-Menu-gn, when present, overrides the localized text.
		// Engine.language must index languages, 0 to 5.
		if (menuText == null) {
			menuText = getSetting("GMG-Menu-" + languages[Engine.language]);
			final String temp = getSetting("GMG-Menu-gn");
			if (temp != null) {
				menuText = temp;
			}
		}
		return menuText;
	}

	/**@return whether the promotion is enabled*/
	public static boolean isEnabled() {
		if (MODE != DISABLED) {
			return true;
		}
		return false;
	}

	public static void initPromo() {
		// Loading runs once until reset clears loaded, while index, done and state below are reset
		// on every call.
		if (!loaded) {
			url = getSetting("GMG-URLT");
			message = getSetting("GMG-Message-" + languages[Engine.language]);
			// Four slots: up to three image slides plus one slide for the main link.
			urls = new String[4];
			images = new String[4];
			messages = new String[4];

			if (MODE == SLIDESHOW) {
				for (int i = 0; i < 3; ++i) {
					urls[i] = getSetting("GMG-URL" + (i + 1));
				}
				for (int i = 0; i < 4; ++i) {
					messages[i] = getSetting("GMG-Message-" + (i + 1) + "-" + languages[Engine.language]);
				}
				count = 0;
				final String temp = getSetting("GMG-Images");
				if (temp != null) {
					final StringBuffer[] temp2 = splitCommas(new StringBuffer(temp), -1, ',');
					// At most three images are used, which leaves urls[3] to the link slide.
					for (int i = 0; i < temp2.length && i < 3; ++i) {
						images[i] = temp2[i].toString().trim();
						++count;
					}
				}
				// The link slide follows the images: for GMG-Images "a.png, b.png", count is 2
				// here, so urls[2] = url, its message defaults to message + url, and count ends at
				// 3.
				urls[count] = url;
				if (messages[count] == null) {
					messages[count] = message + url;
				}
				++count;
			} else if (MODE == ENABLED) {
				// Static type shows one built-in image slide; wap type stores the main link in a
				// slot and starts at the prompt below.
				if (TYPE == TYPE_STATIC) {
					images[0] = "imgt.png";
					count = 1;
				} else {
					urls[count] = url;
				}
			}

			prompt = getSetting("GMG-Prompt-" + languages[Engine.language]);
			closeText = getSetting("GMG-Close-" + languages[Engine.language]);

			// A GMG-Prompt-sp setting replaces the localized prompt.
			String genericText = getSetting("GMG-Prompt-sp");
			if (genericText != null) {
				prompt = genericText;
			}
			loaded = true;
		}

		index = 0;
		done = false;
		if (MODE == SLIDESHOW) {
			state = STATE_SHOW;
		} else if (MODE == ENABLED && TYPE == TYPE_STATIC) {
			state = STATE_SHOW;
		} else {
			state = STATE_PROMPT;
		}
	}

	public static void update() {
		handleEvent(EVENT_UPDATE, null);
	}

	public static void render(final Graphics g) {
		handleEvent(EVENT_RENDER, g);
	}

	/**
	 * Every inner switch returns for each event, so control never falls through into the next
	 * state.
	 */
	private static void handleEvent(final byte event, final Graphics g) {
		switch (state) {
			case STATE_SHOW:
				switch (event) {
					case EVENT_UPDATE:
						if (isKeyPressed(4194304)) {
							done = true;
						}
						// Reference comparison, so only the slot filled from url matches: the link
						// slide asks at the prompt first, while other slides open their own URL
						// straight away.
						if (TYPE == TYPE_WAP && isKeyPressed(2097153) && urls[index] != null) {
							if (urls[index] == url) {
								state = STATE_PROMPT;
							} else {
								// Opening directly is allowed while the app stays open or at the
								// exit location; otherwise the close state asks first, because
								// confirming there opens the link and exits the app.
								if (APPSTATE == APPSTATE_OPEN || LOCATION == LOCATION_EXIT) {
									Engine.openUrl("http://" + urls[index]);

									// A slideshow not shown at exit goes back to its slides; every
									// other case finishes.
									if (MODE == SLIDESHOW && LOCATION != LOCATION_EXIT) {
										state = STATE_SHOW;
									} else {
										done = true;
									}
								} else {
									state = STATE_CLOSE;
								}
							}
						}
						if (isKeyPressed(16)) {
							++index;
							if (index >= count) {
								index = count - 1;
							} else {
								// The image is cleared only when the index really moved, so render
								// loads the new slide; with count 3 at index 2, key 16 clamps back
								// to 2 and keeps the image.
								currentImage = null;
							}
						}
						if (isKeyPressed(8)) {
							--index;
							if (index < 0) {
								index = 0;
							} else {
								currentImage = null;
							}
						}
						return;

					case EVENT_RENDER:
						// Loaded from the GMG folder on the first render of a slide and kept until
						// navigation clears it.
						if (currentImage == null && images[index] != null) {
							currentImage = loadImage("GMG/" + images[index]);
						}
						if (currentImage != null) {
							// Centred horizontally within 176 pixels at y 2.
							g.drawImage(currentImage, (176 - currentImage.getWidth()) >> 1, 2, 0);
						} else if (TYPE == TYPE_STATIC) {
							g.setColor(0xFFFFFF);
							Engine.font.drawTextBlock(g, message + url, 220 - Engine.font.getHeight() - 3, 9);
						}
						if (messages[index] != null) {
							g.setColor(0xFFFFFF);
							Engine.font.drawTextBlock(g, messages[index], 220 - Engine.font.getHeight() - 2, 9);
						}
						// The second SoftKeys argument is 20 at the exit location and 19
						// elsewhere.
						int middle = 19;
						if (LOCATION == LOCATION_EXIT) {
							middle = 20;
						}
						if (TYPE == TYPE_STATIC && MODE == ENABLED) {
							SoftKeys.draw(g, (short) -1, (short) 19);
						} else if (TYPE == TYPE_WAP && urls[index] != null) {
							SoftKeys.draw(g, (short) 18, (short) middle);
						} else {
							SoftKeys.draw(g, (short) -1, (short) middle);
						}
						// Arrows appear only when there are slides after or before the current
						// one.
						if (index < count - 1) {
							Engine.fillTriangle(g, 98, 214, 90, 210, 90, 218);
						}
						if (index > 0) {
							Engine.fillTriangle(g, 78, 214, 86, 218, 86, 210);
						}
						return;
					
					case EVENT_PRELOAD:
						return;
					default: return;
				}
			 
			case STATE_PROMPT:
				switch (event) {
					case EVENT_UPDATE:
						if (isKeyPressed(2097153)) {
							if (APPSTATE == APPSTATE_OPEN || LOCATION == LOCATION_EXIT) {
								Engine.openUrl("http://" + urls[index]);

								if (MODE == SLIDESHOW && LOCATION != LOCATION_EXIT) {
									state = STATE_SHOW;
								} else {
									done = true;
								}
							} else {
								state = STATE_CLOSE;
							}
						}
						// Going back returns to the slides in slideshow mode; otherwise it
						// finishes.
						if (isKeyPressed(4194304)) {
							if (MODE == SLIDESHOW) {
								state = STATE_SHOW;
							} else {
								done = true;
							}
						}
						return;
						
					case EVENT_RENDER:
						if (prompt != null) {
							g.setColor(0xFFFFFF);
							Engine.font.drawTextBlock(g, prompt, 156, 1);
						}
						if (LOCATION != LOCATION_EXIT || MODE != ENABLED) {
							SoftKeys.draw(g, (short) 18, (short) 19);
						} else {
							SoftKeys.draw(g, (short) 18, (short) 20);
						}
						return;
					
					case EVENT_PRELOAD:
						return;
					default: return;
				}
			
			case STATE_CLOSE:
				switch (event) {
					case EVENT_UPDATE:
						if (isKeyPressed(2097153)) {
							// Confirming opens the link and then exits the app.
							Engine.openUrl("http://" + urls[index]);
							Engine.exitApp();
						}

						if (isKeyPressed(4194304)) {
							// The main link slot returns to the prompt it came through; other
							// slots go back to the slideshow, or finish outside slideshow mode.
							if (urls[index] == url) {
								state = STATE_PROMPT;
							} else if (MODE == SLIDESHOW) {
								state = STATE_SHOW;
							} else {
								done = true;
							}
						}
						return;
						
					case EVENT_RENDER:
						if (closeText != null) {
							g.setColor(0xFFFFFF);
							Engine.font.drawTextBlock(g, closeText, 156, 1);
						}
						SoftKeys.draw(g, (short) 18, (short) 19);
						return;
						
					case EVENT_PRELOAD:
						return;
					default: return;
				}
		 	default: return;
		}
	}

	/**
	 * The next getSetting rereads the file and the next initPromo reloads everything; mode,
	 * location, type and app state are kept.
	 */
	public static void reset() {
		urls = null;
		images = null;
		messages = null;
		currentImage = null;
		url = message = prompt = closeText = null;
		settingsText = null;
		loaded = false;
		Engine.freeMemory();
	}

	public static Image getTitleImage() {
		// Only enabled static promotions at the boot location get a title image; MODE then becomes
		// disabled, so this returns an image once and isEnabled reports false afterwards.
		final boolean show = ((MODE == ENABLED && TYPE == TYPE_STATIC && LOCATION == LOCATION_BOOT ) ? true : false);
		if (!show) {
			return null;
		}
		MODE = DISABLED;
		return Engine.loadImage("GMG/imgt.png");
	}
}
