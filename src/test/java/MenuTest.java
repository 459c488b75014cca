/*
 * Walks the title menu on one running MIDlet in test-name order, each test starting on the screen
 * the last one left: languages and their texts, the sound question, the quit question, About and
 * Help scrolling, options, score entry, the table, level select, and quitting then restarting to
 * read the saved records back. The MIDlet uses a file-backed record store under an id built from
 * System.nanoTime, so the restart in l reads what the earlier tests saved. The last two tests
 * check FrameAnimator and the sine table without pressing keys.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The title menu's jobs, in the order a player meets them, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static final String RMS = "menutest-" + System.nanoTime();

	private static StringBuffer[] strings() {
		return (StringBuffer[]) Fields.get(MenuScreen.class, "stringTable");
	}

	private static int field(String name) {
		return ((Number) Fields.get(Phone.menu(), name)).intValue();
	}

	@Test
	public void a_languageLoadsTheMenuHelpAndAboutTexts() {
		Phone.start("--rms", "file", "--id", RMS);
		// DOWN moves to the second language, index 1, whose texts the asserts expect to be French.
		Phone.press(Phone.DOWN);
		Phone.to(1, Phone.SELECT);
		assertEquals(1, BaseCanvas.languageIndex);
		assertEquals("Nouvelle partie", strings()[0].toString());
		assertTrue(BaseCanvas.pageText.toString().startsWith("Traverse le labyrinthe avec les flèches."));
		assertTrue(Fields.get(Phone.menu(), "versionText").toString().endsWith("Version 1.0.0"));
	}

	@Test
	public void b_everyLanguageHasItsTexts() {
		String[] words = { "New game", "Nouvelle partie", "Nuova partita", "Neues Spiel", "Nueva partida", "Novo jogo" };
		// Sets languageIndex directly and reads each text file, checking that every language has
		// the same entry counts per section: 31, 14, 15 and 6; index 1 is restored afterwards
		// because later tests expect French.
		for (byte language = 0; language < 6; ++language) {
			BaseCanvas.languageIndex = language;
			assertEquals(words[language], BaseCanvas.splitTextEntry("m.cxt", 1)[0].toString());
			assertEquals(31, BaseCanvas.splitTextEntry("m.cxt", 1).length);
			assertEquals(14, BaseCanvas.splitTextEntry("m.cxt", 2).length);
			assertEquals(15, BaseCanvas.splitTextEntry("m.cxt", 3).length);
			assertEquals(6, BaseCanvas.splitTextEntry("m.cxt", 4).length);
			assertTrue(BaseCanvas.readTextEntry("h.cxt", 1).length() > 300);
			assertTrue(BaseCanvas.readTextEntry("a.cxt", 1).length() > 150);
		}
		BaseCanvas.languageIndex = 1;
	}

	@Test
	public void c_soundQuestionYesTurnsSoundOnAndOpensTheMainMenu() {
		// SOFT1 answers yes; with no GMG lines in the JAD the main menu has five rows, not six.
		Phone.to(2, Phone.SOFT1);
		assertTrue(BaseCanvas.isSoundOn());
		assertFalse("no GMG-Mode: no promotion entry", InterstitialScreen.isEnabled());
		assertEquals(5, ((StringBuffer[]) Fields.get(Phone.menu(), "menuEntries")).length);
	}

	@Test
	public void d_backOnTheMainMenuAsksToQuitAndNoReturns() {
		Phone.press(Phone.DOWN);
		assertEquals(1, field("menuSelection"));
		Phone.press(Phone.UP);
		assertEquals(0, field("menuSelection"));
		// SOFT2 on the main menu opens the confirmation screen, state 6, titled by string 22;
		// SELECT on its first answer, No, returns to state 2.
		Phone.to(6, Phone.SOFT2);
		assertEquals(22, field("confirmTitleIndex"));
		Phone.to(2, Phone.SELECT);
	}

	/** Opens the main menu's row, scrolls its text down and up with the held keys, and goes back. */
	private static void scrolls(int row, int state, String scroll) {
		Phone.choose(row);
		Phone.waitFor("state " + state, () -> Phone.menuState() == state);
		// Holding DOWN for 600 ms moves the text off 0; holding UP for 1500 ms brings it back to
		// exactly 0, the top.
		Phone.hold(Phone.DOWN, 600);
		assertTrue(field(scroll) > 0);
		Phone.hold(Phone.UP, 1500);
		assertEquals(0, field(scroll));
		Phone.to(2, Phone.SOFT2);
	}

	@Test
	public void e_aboutScrolls() {
		// Row 4 opens About, state 4, which scrolls through listScroll.
		scrolls(4, 4, "listScroll");
	}

	@Test
	public void f_helpScrolls() {
		// Row 3 opens Help, state 5, which scrolls through textScroll.
		scrolls(3, 5, "textScroll");
	}

	@Test
	public void g_optionsToggleSoundAndClearTheRecords() {
		// Seeds a finished level 3 and a top score of 9999 so the reset below has something to
		// clear.
		GameBase.levelFlags[3] = 1 << 24 | 2 << 16 | 0x8000 | 4;
		MenuScreen.highScores[0] = 9999;
		Phone.choose(1);
		Phone.waitFor("options", () -> Phone.menuState() == 3);
		// The first options row toggles sound on each SELECT.
		Phone.press(Phone.SELECT);
		assertFalse(BaseCanvas.isSoundOn());
		Phone.press(Phone.SELECT);
		assertTrue(BaseCanvas.isSoundOn());
		Phone.press(Phone.DOWN);
		// The second row asks to clear the records, title string 24; DOWN then SELECT answers yes
		// and returns to options, state 3, with the default table back in place.
		Phone.to(6, Phone.SELECT);
		assertEquals(24, field("confirmTitleIndex"));
		Phone.press(Phone.DOWN);
		Phone.to(3, Phone.SELECT);
		assertEquals(0, GameBase.levelFlags[3]);
		assertEquals(500, MenuScreen.highScores[0]);
		assertEquals("BAT", new String(MenuScreen.highScoreNames[0]));
		Phone.to(2, Phone.SOFT2);
	}

	/** New game (no level done: level 0 at once), collect the three items of row 2, quit: the score entry. */
	private static void finishAGameWith300() {
		Phone.choose(0);
		Phone.waitFor("level 0", () -> Phone.level() != null);
		// About 22 frames of 8 units carry x from 40 to about 216, past the third item at tile 12
		// (x 192 to 207), giving 300.
		Phone.hold(Phone.RIGHT, 1500);
		assertEquals(300, GameBase.score);
		quitTheLevel(11);
	}

	/** The pause menu's Quit, then Yes: the score entry, or the table when the score ranks nowhere. */
	private static void quitTheLevel(int state) {
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.UP);
		for (int i = 0; i < 3; ++i) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.to(state, Phone.SELECT);
	}

	@Test
	public void h_nameEntryTypesDeletesAndSavesTheNewScore() {
		finishAGameWith300();
		// 300 ranks at index 3 of the table.
		assertEquals(3, field("newScoreIndex"));
		// SOFT1 with no letters typed does not confirm, so the screen stays on state 11.
		Phone.press(Phone.SOFT1);
		assertEquals("an empty name is not confirmed", 11, Phone.menuState());
		// Presses 2, 2 give B, 3 gives D, LEFT deletes it and 4 gives G, leaving the name BG with
		// a 0 in the third slot.
		Phone.key('2');
		Phone.key('2');
		Phone.key('3');
		Phone.press(Phone.LEFT);
		Phone.key('4');
		Phone.to(2, Phone.SOFT1);
		assertEquals(300, MenuScreen.highScores[3]);
		assertEquals("BG", new String(MenuScreen.highScoreNames[3], 0, 2));
		assertEquals(0, MenuScreen.highScoreNames[3][2]);
		assertEquals(200, MenuScreen.highScores[4]);
		// Confirming resets the running score for the next game.
		assertEquals(0, GameBase.score);
	}

	@Test
	public void i_backFromNameEntryLeavesTheTable() {
		finishAGameWith300();
		// A second 300 now ranks at index 4, below the BG entry.
		assertEquals(4, field("newScoreIndex"));
		Phone.key('9');
		// SOFT2 after typing leaves without saving, so index 4 keeps 200 by PEN.
		Phone.to(2, Phone.SOFT2);
		assertEquals(200, MenuScreen.highScores[4]);
		assertEquals("PEN", new String(MenuScreen.highScoreNames[4]));
	}

	@Test
	public void j_highScoreTableShowsTheScores() {
		Phone.choose(2);
		Phone.waitFor("the table", () -> Phone.menuState() == 10);
		// savedScores is the table the screen shows.
		int[] shown = (int[]) Fields.get(MenuScreen.class, "savedScores");
		assertEquals(300, shown[3]);
		Phone.to(2, Phone.SOFT2);
	}

	@Test
	public void k_levelSelectOffersTheDoneLevelsAndTheNextOne() {
		// Marks level 0 done so New game opens level select with levelMax 1; two RIGHTs stop at
		// index 1.
		GameBase.levelFlags[0] = 2 << 24 | 3 << 16 | 0x8000 | 5;
		Phone.choose(0);
		Phone.waitFor("level select", () -> Phone.menuState() == 8);
		assertEquals(1, field("levelMax"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(1, field("levelIndex"));
		Phone.press(Phone.LEFT);
		assertEquals(0, field("levelIndex"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		// SELECT on index 1 starts GameLevel with level 1.
		Phone.waitFor("level 1", () -> Phone.level() != null);
		assertEquals(1, ((Number) Fields.get(BaseCanvas.activeState, "level")).intValue());
	}

	@Test
	public void l_quitSavesAndTheNextStartReadsTheRecordsBack() {
		// The new game's score is 0, which ranks nowhere, so quitting goes straight to the table,
		// state 10.
		quitTheLevel(10);
		Phone.to(2, Phone.SOFT2);
		// From the main menu, SOFT2 opens the quit question, and DOWN then SELECT answers yes,
		// ending the MIDlet and stopping the loop.
		Phone.to(6, Phone.SOFT2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MID));
		assertFalse((Boolean) Fields.get(BaseCanvas.gameDisplay, "running"));

		// Clears the in-memory copies so the asserts after the restart pass only if the records
		// are read back from the file store.
		MenuScreen.highScores[3] = 0;
		GameBase.levelFlags[0] = 0;
		BaseCanvas.languageIndex = 0;
		BaseCanvas.activeState = null;
		Phone.start("--rms", "file", "--id", RMS);
		assertEquals(300, MenuScreen.highScores[3]);
		assertEquals("BG", new String(MenuScreen.highScoreNames[3], 0, 2));
		assertEquals(2 << 24 | 3 << 16 | 0x8000 | 5, GameBase.levelFlags[0]);
		assertEquals(1, BaseCanvas.languageIndex);
	}

	@Test
	public void m_eachAnimationFrameKeepsItsOwnDelay() {
		FrameAnimator terap = new FrameAnimator(BaseCanvas.spriteArchive);
		terap.loop("terap");
		int[] shown = new int[12];
		for (int tick = 0; tick < shown.length; ++tick) {
			shown[tick] = ((Number) Fields.get(terap, "frameIndex")).intValue();
			terap.advance();
		}
		// The terap animation shows frame 0 for 3 ticks and frame 1 for 6, then loops back to
		// frame 0 at tick 9.
		assertArrayEquals("3 ticks of frame 0, then 6 of frame 1", new int[] { 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0 }, shown);
	}

	@Test
	public void n_theSineTableGivesSinAndCosInFixedPoint() {
		// Values are fixed point with 65536 as 1.0, so sin 30 gives 32768, one half.
		assertEquals(0, BaseCanvas.sin(0));
		assertEquals(65536, BaseCanvas.sin(90));
		assertEquals(32768, BaseCanvas.sin(30));
		assertEquals(-65536, BaseCanvas.sin(270));
		assertEquals(65536, BaseCanvas.cos(0));
		assertEquals(-65536, BaseCanvas.cos(180));
		// cos of 359 needs table entries up to 359 + 90 = 449 degrees.
		assertTrue("the table runs to 449 degrees", BaseCanvas.cos(359) > 65500);
	}
}
