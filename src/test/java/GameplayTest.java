/*
 * Plays the game through Phone. Each test starts the MIDlet in the headless host and waits up to 8
 * s for the menu. It then drives the game with key presses and checks screen pixels, the HUD and
 * the record stores. After each test, stopGame ends the frame loop. SoundTest also uses newGame
 * and continueSave to get into play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A game from the menu: GameModel playing the levels that GameCanvas hands it. */
public class GameplayTest {
	@Before
	public void start()
	{
		Phone.start();
		Phone.menuRow(8);
	}

	@After
	public void stop()
	{
		Phone.stopGame();
	}

	static void newGame()
	{
		// Row 0 starts a new game; the font colour at 43, 67 shows while the level loads.
		Phone.choose(0);
		Phone.waitForPixel(43, 67, Phone.FONT, 2);
		playing(0, 3, 12);
		// The tiles' red channel gives level 1.
		assertEquals(1, Phone.level(126, 60));
	}

	/** Waits for the play screen with the given score, lives and energy, and for the controls. */
	private static void playing(int score, int lives, int energy)
	{
		Phone.waitUntil("the play screen", 6,
				() -> Arrays.equals(new int[] {score, lives, energy}, Phone.hud()));
		// 1300 ms outlasts the 20 frames of 50 ms during which controls stay off at level start.
		Phone.sleep(1300);
	}

	/** Continues a save written as the MIDlet writes it, after the MIDlet is started again. */
	static void continueSave(int level, int lives, int energy, int score) throws Exception
	{
		Phone.writeSave(level, lives, energy, score);
		Phone.restart();
		// With a save, the menu's cursor comes up on row 1, and SELECT continues from it.
		assertEquals(1, Phone.menuRow(8));
		Phone.press(Phone.SELECT);
		playing(score, lives, energy);
		assertEquals(level, Phone.level(126, 60));
	}

	@Test
	public void newGameMovesFiresAndAutofires()
	{
		newGame();
		// the first enemies come down the player's lane: fire until one is destroyed
		Phone.waitUntil("a hit", 8, () -> {
			Phone.press(Canvas.KEY_NUM5);
			// Any destroyed enemy is worth at least 10 points.
			return Phone.hud()[0] >= 10;
		});

		// moves and stops on release, clear of the enemies' lane
		int[] at = Phone.playerAt();
		Phone.hold(Phone.RIGHT, 300);
		int[] moved = Phone.playerAt();
		assertTrue(moved[0] > at[0]);
		// Still in place 300 ms after release: the player stops when the key goes up.
		Phone.sleep(300);
		assertArrayEquals(moved, Phone.playerAt());
		Phone.hold(Canvas.KEY_NUM6, 200);
		assertTrue(Phone.playerAt()[0] > moved[0]);
		Phone.hold(Canvas.KEY_NUM4, 200);
		assertTrue(Phone.playerAt()[0] < moved[0] + 8);
		Phone.hold(Canvas.KEY_NUM2, 200);
		assertTrue(Phone.playerAt()[1] < at[1]);
		// Held twice as long as the move up, so the player comes back down to maxY, where it
		// started.
		Phone.hold(Canvas.KEY_NUM8, 400);
		assertEquals(at[1], Phone.playerAt()[1]);

		// Shots rise 6 px a frame, so after 1.5 s none is left from the firing above.
		Phone.sleep(1500);
		assertFalse(Phone.shotShows());
		// KEY_NUM0 switches autofire on, and the second press switches it off.
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitUntil("autofire", 2, Phone::shotShows);
		Phone.press(Canvas.KEY_NUM0);
		Phone.sleep(1500);
		assertFalse(Phone.shotShows());
	}

	@Test
	public void loadingScreenPaintedAgainLoadsTheLevelOnce()
	{
		Phone.choose(0);
		Phone.waitForPixel(43, 67, Phone.FONT, 2);
		Object loader = Phone.field(Phone.display().getCurrent(), "thread");
		// Repaints the loading screen for as long as it shows; no paint may start another loader.
		while (Phone.pixel(43, 67) == Phone.FONT) {
			Phone.display().repaint();
			Phone.sleep(200);
		}
		// a second loader thread would load the level again during play
		assertSame(loader, Phone.field(Phone.display().getCurrent(), "thread"));
		playing(0, 3, 12);
	}

	@Test
	public void pauseSavesAndContinueResumes() throws Exception
	{
		newGame();
		Phone.hold(Phone.LEFT, 300);
		int[] at = Phone.playerAt();
		Phone.press(Canvas.KEY_POUND);
		assertEquals(1, Phone.menuRow(2));
		assertNotEquals(Phone.GREYED, Phone.pixel(46, 44));
		// The save holds the level's start values: level 1, 0, 3 lives, 12 energy, 0 points.
		assertArrayEquals(new int[] {1, 0, 3, 12, 0}, Phone.records("rec_ints"));

		Phone.press(Phone.SELECT);
		Phone.waitUntil("play again", 2, () -> Phone.hud()[1] == 3);
		// Continue resumes at the paused position.
		assertArrayEquals(at, Phone.playerAt());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.menuRow(2));
	}

	@Test
	public void continueAfterRestartLoadsTheSave() throws Exception
	{
		continueSave(2, 2, 8, 150);
	}

	@Test
	public void completedLevelShowsResultsAndPlayLoadsTheNext()
	{
		newGame();
		// Autofire plays the whole level; the results screen may take up to 90 s.
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitForPixel(22, 33, Phone.FONT, 90);
		assertTrue(Phone.playing(Phone.player("sound")));
		int destroyed = Phone.numberAt(38, 48);
		int lives = Phone.numberAt(96, 48);
		int score = Phone.numberAt(96, 80);
		assertTrue(destroyed > 0);
		assertTrue(Phone.numberAt(38, 75) >= destroyed);

		Phone.press(Canvas.KEY_POUND);
		// # starts level 2 with the score and lives shown on the results.
		Phone.waitUntil("level 2", 6, () -> Phone.hud()[0] == score && Phone.level(126, 60) == 2);
		assertEquals(lives, Phone.hud()[1]);
	}

	@Test
	public void winningLevelFourEndsTheGame() throws Exception
	{
		continueSave(4, 3, 12, 0);
		Phone.press(Canvas.KEY_NUM0);
		// The font at 47, 33 but not at 22, 33 tells the final screen apart from the level results
		// above.
		Phone.waitForPixel(47, 33, Phone.FONT, 90);
		assertNotEquals(Phone.FONT, Phone.pixel(22, 33));
		Phone.press(Canvas.KEY_POUND);
		assertEquals(0, Phone.menuRow(2));
		// Winning deletes the save, so Continue is greyed and the cursor starts on row 0.
		assertEquals(Phone.GREYED, Phone.pixel(46, 44));
		assertNull(Phone.records("rec_ints"));
	}

	@Test
	public void gameOverSavesTheBestScore() throws Exception
	{
		// With 1 life and 4 energy, the first collision ends the game.
		continueSave(1, 1, 4, 150);
		Phone.waitForPixel(40, 65, Phone.FONT, 15);
		Phone.press(Canvas.KEY_POUND);
		assertEquals(0, Phone.menuRow(2));
		Phone.choose(3);
		Phone.waitUntil("the best score", 2, () -> Phone.number(50, 66, 5, 7) == 150);
	}

	@Test
	public void hitsCostEnergyThenLives()
	{
		newGame();
		List<String> seen = new ArrayList<String>();
		Phone.waitUntil("game over", 30, () -> {
			int[] hud = Phone.hud();
			String state = hud[1] + "/" + hud[2];
			// Unreadable HUD digits give -1 and are skipped; each lives/energy pair is kept once,
			// in the order seen.
			if (hud[1] >= 0 && hud[2] >= 0 && !seen.contains(state))
				seen.add(state);
			return Phone.pixel(40, 65) == Phone.FONT;
		});
		// Energy falls 12, 8, 4, and the life is lost at 0. 0 is never drawn because hit refills
		// to 12 within the same step.
		assertEquals("[3/12, 3/8, 3/4, 2/12, 2/8, 2/4, 1/12, 1/8, 1/4]", seen.toString());
	}

	@Test
	public void playerStaysInsideTheBounds()
	{
		newGame();
		// 2.5 s of holding reaches the clamps at minX 0 and then minY 12.
		Phone.hold(Phone.LEFT, 2500);
		assertEquals(0, Phone.playerAt()[0]);
		Phone.hold(Phone.UP, 2500);
		assertArrayEquals(new int[] {0, 12}, Phone.playerAt());
	}
}
