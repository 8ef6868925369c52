/*
 * Checks the canvas's music and sound players. The menu music stops when its option is turned off,
 * and starting a game closes it and clears the canvas's music field. The game-over screen plays
 * the sound only while the second options row is on. Games reach game over within 30 s without any
 * input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu music and the result sound, played through the sound device stand-in. */
public class SoundTest {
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

	@Test
	public void menuMusicStopsWhenTurnedOff()
	{
		Player music = Phone.player("music");
		assertTrue(Phone.playing(music));
		Phone.choose(2);
		Phone.waitForPixel(83, 55, Phone.ON, 2);
		Phone.press(Phone.SELECT);
		assertEquals(Phone.OFF, Phone.pixel(83, 55));
		assertFalse(Phone.playing(music));
	}

	@Test
	public void newGameClosesTheMusicAndGameOverPlaysTheSound() throws Exception
	{
		Player music = Phone.player("music");
		GameplayTest.newGame();
		assertNull(Phone.player("music"));
		assertFalse(Phone.playing(music));
		Phone.waitForPixel(40, 65, Phone.FONT, 30);
		assertTrue(Phone.playing(Phone.player("sound")));
	}

	@Test
	public void gameOverIsSilentWithSoundOff() throws Exception
	{
		Phone.choose(2);
		// The second options row, at y 67, switches the sound.
		Phone.waitForPixel(83, 67, Phone.ON, 2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(Phone.OFF, Phone.pixel(83, 67));
		Phone.press(Phone.RIGHT_SOFT);
		GameplayTest.newGame();
		Phone.waitForPixel(40, 65, Phone.FONT, 30);
		assertFalse(Phone.playing(Phone.player("sound")));
	}
}
