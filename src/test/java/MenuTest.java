/*
 * Checks the menus as the headless host runs them: the splash giving way to the seven-row menu,
 * cursor movement, the options, top score, controls and about screens, going back from each, and
 * quitting. Option and score values are read from and written to the record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The splash, the main menu and its submenus, as the host runs the MIDlet. */
public class MenuTest {
	@Before
	public void start()
	{
		Phone.start();
	}

	@After
	public void stop()
	{
		Phone.stopGame();
	}

	@Test
	public void splashThenMenuWithMusic()
	{
		Phone.waitForPixel(0, 0, Phone.SPLASH, 3);
		// The splash hides the bullets, so no cursor row can be read.
		assertEquals(-1, Phone.cursorRow());
		assertEquals(0, Phone.menuRow(8));
		for (int row = 1; row < 7; row++)
			assertEquals(Phone.BULLET, Phone.pixel(28, 31 + 12 * row));
		assertTrue(Phone.playing(Phone.player("music")));
	}

	@Test
	public void hiddenDuringTheSplashStillShowsTheMenu()
	{
		Phone.waitForPixel(0, 0, Phone.SPLASH, 3);
		((GameCanvas) Phone.display().getCurrent()).hideNotify();
		assertEquals(0, Phone.menuRow(8));
	}

	@Test
	public void cursorMovesOverSevenEntriesAndContinueNeedsASave() throws Exception
	{
		Phone.menuRow(8);
		Phone.press(Phone.DOWN);
		Phone.press(Canvas.KEY_NUM8);
		// DOWN and KEY_NUM8 both move the cursor down.
		assertEquals(2, Phone.cursorRow());
		for (int i = 0; i < 6; i++)
			Phone.press(Phone.DOWN);
		// The cursor stops at row 6 without wrapping.
		assertEquals(6, Phone.cursorRow());
		Phone.press(Canvas.KEY_NUM2);
		Phone.press(Phone.UP);
		assertEquals(4, Phone.cursorRow());

		// Continue is greyed with no save; choosing it neither moves the cursor nor creates
		// rec_ints.
		assertEquals(Phone.GREYED, Phone.pixel(46, 44));
		Phone.choose(1);
		assertEquals(1, Phone.cursorRow());
		assertNull(Phone.records("rec_ints"));
	}

	@Test
	public void optionsAreSavedAndReadBackOnTheNextStart() throws Exception
	{
		Phone.menuRow(8);
		Phone.choose(2);
		Phone.waitForPixel(83, 55, Phone.ON, 2);
		assertEquals(Phone.ON, Phone.pixel(83, 67));
		assertEquals(Phone.ON, Phone.pixel(83, 79));

		// the music row, then vibra
		Phone.press(Phone.SELECT);
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(Phone.OFF, Phone.pixel(83, 55));
		assertEquals(Phone.ON, Phone.pixel(83, 67));
		assertEquals(Phone.OFF, Phone.pixel(83, 79));
		// One boolean record per options row: music off, the second row on, vibra off.
		assertArrayEquals(new int[] {0, 1, 0}, Phone.records("rec_bool"));

		Phone.restart();
		Phone.menuRow(8);
		Phone.choose(2);
		Phone.waitForPixel(83, 55, Phone.OFF, 2);
		assertEquals(Phone.ON, Phone.pixel(83, 67));
		assertEquals(Phone.OFF, Phone.pixel(83, 79));
	}

	@Test
	public void topScoreShowsTheBestScoreAsFiveDigits() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("rec_bool", true);
		for (int i = 0; i < 3; i++)
			store.addRecord(new byte[] {1, 0, 0, 0, 42}, 0, 5);
		store.closeRecordStore();
		Phone.restart();
		Phone.menuRow(8);
		Phone.choose(3);
		Phone.waitUntil("the best score", 2, () -> Phone.number(50, 66, 5, 7) == 42);
	}

	@Test
	public void backLeavesEverySubmenu()
	{
		Phone.menuRow(8);
		int[] backKeys = {Canvas.KEY_POUND, Phone.RIGHT_SOFT};
		for (int row = 2; row <= 5; row++) {
			for (int key : backKeys) {
				Phone.choose(row);
				// A submenu hides the main menu's cursor.
				assertEquals(-1, Phone.cursorRow());
				Phone.press(key);
				// Going back puts the cursor on the row it left.
				assertEquals(row, Phone.cursorRow());
			}
		}
	}

	@Test
	public void controlsAndAboutScreens()
	{
		Phone.menuRow(8);
		Phone.choose(4);
		// the key digits 2, 8, 6, 4, 5 and 0 beside their lines
		for (int line = 1; line <= 6; line++)
			assertEquals(new int[] {2, 8, 6, 4, 5, 0}[line - 1], Phone.digit(30, 30 + 12 * line));
		assertEquals(Phone.FONT, Phone.pixel(31, 31));
		Phone.press(Canvas.KEY_POUND);

		Phone.choose(5);
		assertEquals(2005, Phone.number(18, 98, 4, 6));
		assertEquals(Phone.FONT, Phone.pixel(19, 19));
	}

	@Test
	public void quitEndsTheMidlet()
	{
		Phone.menuRow(8);
		Phone.choose(6);
		// Row 6 quits, after which the host no longer runs a ToxicTerror.
		Phone.waitUntil("the MIDlet to end", 3,
				() -> !(MIDletBridge.getCurrentMIDlet() instanceof ToxicTerror));
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ToxicTerror);
	}
}
