/*
 * Plays level 0 on one running MIDlet in test-name order, each test starting on the screen the
 * last one left: collecting an item, walking to the right wall, the pause menu, quitting to the
 * score entry, then a new game run to the exit. Only the first test starts the MIDlet, so the
 * later ones depend on it. Keys go through Phone and game fields are read through Fields.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Level 0 (rb0.map): the start at tile (2, 2), items at (4, 2), (8, 2) and (12, 2), row 2 open to the right, column 30 open down to the exit at (30, 22); six items in all. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	private static GameLevel level() {
		return (GameLevel) BaseCanvas.activeState;
	}

	private static int field(String name) {
		return ((Number) Fields.get(level(), name)).intValue();
	}

	private static void newGame() {
		Phone.choose(0);
		Phone.waitFor("level 0", () -> Phone.level() != null);
	}

	@Test
	public void a_collectingAnItemScoresWithSparksAndThePopup() {
		Phone.start();
		// Selecting the first language leads to the sound question, state 1; SOFT2 answers it and
		// reaches the main menu, state 2.
		Phone.to(1, Phone.SELECT);
		Phone.to(2, Phone.SOFT2);
		newGame();
		assertEquals(0, field("cameraX"));
		// The start is x = 2 * 16 + 8 = 40; a 200 ms press is about 3 frames of 8 units, bringing
		// x to about 64, the item's tile 4.
		Phone.press(Phone.RIGHT);
		Phone.waitFor("the first item", () -> GameBase.score == 100);
		assertEquals(1, field("itemsCollected"));
		assertTrue("sparks", field("activeHead") >= 0);
		assertNotEquals("popup", 0, field("popState"));
		assertEquals("Item collected!", Fields.get(level(), "popText").toString());
	}

	@Test
	public void b_theViewScrollsAsThePlayerWalksAndWallsStopHim() {
		Phone.hold(Phone.RIGHT, 5000);
		// Moves only happen into cells whose map value is 0, so the cursor stops at the centre of
		// tile 30, 30 * 16 + 8 = 488, having collected the three row 2 items.
		assertEquals("stopped before the right wall", 30 * 16 + 8, field("cursorX"));
		assertTrue(field("cameraX") > 0);
		assertEquals(300, GameBase.score);
	}

	@Test
	public void c_pauseMenuResumesSwitchesSoundAndShowsHelp() {
		boolean sound = BaseCanvas.isSoundOn();
		// SOFT2 is key code -7, bit 4194304, which GameLevel.prepare tests to open the pause menu.
		Phone.press(Phone.SOFT2);
		assertTrue((Boolean) Fields.get(level(), "menuOpen"));
		// The second row toggles sound; one more DOWN reaches help on the third row.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(!sound, BaseCanvas.isSoundOn());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertTrue((Boolean) Fields.get(level(), "helpOpen"));
		Phone.hold(Phone.DOWN, 600);
		assertTrue(field("scrollOffset") > 0);
		Phone.press(Phone.SOFT2);
		assertFalse((Boolean) Fields.get(level(), "helpOpen"));
		// Two UPs go back to the first row, which closes the menu and resumes.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.SELECT);
		assertFalse((Boolean) Fields.get(level(), "menuOpen"));
		Phone.hold(Phone.LEFT, 400);
		assertTrue("the game goes on", field("cursorX") < 30 * 16 + 8);
	}

	@Test
	public void d_quitAsksAndYesGoesToTheScoreEntryWithTheScore() {
		Phone.press(Phone.SOFT2);
		for (int i = 0; i < 3; ++i) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SELECT);
		assertTrue((Boolean) Fields.get(level(), "quitConfirmOpen"));
		// The confirmation starts on No, so SELECT keeps the level running.
		Phone.press(Phone.SELECT);
		assertTrue("no keeps the game", BaseCanvas.activeState instanceof GameLevel);
		for (int i = 0; i < 3; ++i) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.SELECT);
		// DOWN moves to Yes, which ends the game and opens the score entry, state 11, where 300
		// ranks at index 3.
		Phone.press(Phone.DOWN);
		Phone.to(11, Phone.SELECT);
		assertEquals(300, ((int[]) Fields.get(MenuScreen.class, "savedScores"))[3]);
		Phone.to(2, Phone.SOFT2);
	}

	@Test
	public void e_theExitRecordsTheLevelAndLevelSelectOffersTheNext() {
		newGame();
		Phone.hold(Phone.RIGHT, 5000);
		// Right to column 30, then down that column to the exit at (30, 22), collecting three of
		// the six items.
		Phone.hold(Phone.DOWN, 5000);
		Phone.waitFor("the score entry", () -> Phone.menuState() == 11);
		assertTrue(GameBase.gameOver);
		// As GameLevel.prepare packs it: one completion in the top byte, 3 items in bits 16 to 23,
		// the done bit 0x8000 and the total of 6 in the low bits.
		assertEquals(1 << 24 | 3 << 16 | 0x8000 | 6, GameBase.levelFlags[0]);
		Phone.to(2, Phone.SOFT2);
		// With level 0 done, New game opens level select, state 8, whose levelMax offers level 1.
		Phone.choose(0);
		Phone.waitFor("level select", () -> Phone.menuState() == 8);
		assertEquals(1, ((Number) Fields.get(Phone.menu(), "levelMax")).intValue());
	}
}
