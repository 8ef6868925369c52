/*
 * Lets tests drive the game and read it back. start and restart launch the MIDlet, and press and
 * hold send key events to the current display. The readers turn screen pixels back into menu rows,
 * digits, HUD values, sprite positions and levels. It also writes and reads the record stores in
 * the layout the MIDlet uses, and reaches private GameCanvas fields by reflection. Every wait is a
 * poll through waitUntil.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's headless host, presses the phone's keys on the canvas it
 * shows, and reads back the screen, the record stores and the players. Colours are those of the
 * placeholder art.
 */
final class Phone {
	/**
	 * Key codes handed to keyPressed; the numeric keys come from Canvas.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, RIGHT_SOFT = -7;
	/**
	 * Colours compared with the 24-bit RGB that pixel returns.
	 */
	static final int SPLASH = 0x6CA6D1, BULLET = 0x87A860, CURSOR = 0x7DB660, GREYED = 0x73C460,
			FONT = 0x69D260, ON = 0x5FE060, OFF = 0x55EE60, PLAYER = 0x61F371, ENEMY = 0x421E22;

	static void start()
	{
		// The host loads the MIDlet class by name through the system class loader.
		Headless.main(new String[] {"--appclassloader", "system", "ToxicTerror"});
		waitUntil("the canvas shows", 5, () -> display().getCurrent() instanceof Canvas);
	}

	/** Starts the MIDlet again in the same host, whose record stores stay. */
	static void restart()
	{
		stopGame();
		// Kept to tell the new MIDlet's canvas apart from the old one.
		Object before = display().getCurrent();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitUntil("the new canvas shows", 5,
				() -> display().getCurrent() instanceof Canvas && display().getCurrent() != before);
	}

	/**
	 * Once the level loader is done, pauses a game in play as '#' does and ends its frame loop,
	 * so that neither the loop nor the canvas's hideNotify touches the next test's host.
	 */
	static void stopGame()
	{
		Object canvas = display().getCurrent();
		// A null owner reads GameCanvas's static field game.
		GameModel game = (GameModel) field(null, "game");
		if (canvas instanceof GameCanvas) {
			// Waits up to 3 s for the canvas's loader thread, so that a level still loading has
			// finished before the game is stopped.
			try {
				((Thread) field(canvas, "thread")).join(3000);
			}
			catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
			// # is pressed only when screenState is 0 and the game is not paused.
			if (((Integer) field(canvas, "screenState")) == 0 && !game.paused)
				press(Canvas.KEY_POUND);
		}
		// Clearing levelActive ends the frame loop at its next check.
		if (game != null)
			game.levelActive = false;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key)
	{
		// 80 ms down and 250 ms after release, each spanning several 50 ms frames.
		display().keyPressed(key);
		sleep(80);
		display().keyReleased(key);
		sleep(250);
	}

	static void hold(int key, int millis)
	{
		display().keyPressed(key);
		sleep(millis);
		display().keyReleased(key);
		sleep(150);
	}

	static int pixel(int x, int y)
	{
		J2SEMutableImage screen =
				(J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		// Alpha is masked off so that values match the 24-bit constants.
		return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	static void waitForPixel(int x, int y, int colour, int seconds)
	{
		waitUntil(Integer.toHexString(colour) + " at " + x + "," + y, seconds,
				() -> pixel(x, y) == colour);
	}

	/** The menu is up once its cursor shows on one of the seven rows. */
	static int menuRow(int seconds)
	{
		waitUntil("the menu", seconds, () -> cursorRow() >= 0);
		return cursorRow();
	}

	/** The row of the menu's cursor, or -1 when the main menu doesn't show. */
	static int cursorRow()
	{
		int cursor = -1;
		// Rows are 12 px apart from y 31. The first CURSOR pixel gives the row; any other colour,
		// or a second cursor, means the main menu is not showing.
		for (int row = 0; row < 7; row++) {
			int c = pixel(28, 31 + 12 * row);
			if (c == CURSOR && cursor < 0)
				cursor = row;
			else if (c != BULLET)
				return -1;
		}
		return cursor;
	}

	static void choose(int row)
	{
		// Moves one row per press, so every press must move the cursor.
		while (cursorRow() < row)
			press(DOWN);
		while (cursorRow() > row)
			press(UP);
		press(SELECT);
	}

	/** The digit drawn at x, y with num.aga, or -1. Digit d is the colour (200, 10 + 20 d, 40). */
	static int digit(int x, int y)
	{
		int c = pixel(x + 2, y + 4);
		// Red 200 and blue 40 mark a digit; a green of 70 gives (70 - 10) / 20 = 3.
		if ((c >> 16) != 200 || (c & 0xFF) != 40)
			return -1;
		return (((c >> 8) & 0xFF) - 10) / 20;
	}

	static int number(int x, int y, int count, int step)
	{
		int value = 0;
		for (int i = 0; i < count; i++) {
			int d = digit(x + i * step, y);
			if (d < 0)
				return -1;
			// Digits 0, 0, 1, 5, 0 read left to right give 150; one unreadable digit gives -1.
			value = value * 10 + d;
		}
		return value;
	}

	/** A number of any length drawn 7 px a digit, or -1. */
	static int numberAt(int x, int y)
	{
		int count = 0;
		// Counts readable digits going right, 7 px apart.
		while (digit(x + count * 7, y) >= 0)
			count++;
		return count == 0 ? -1 : number(x, y, count, 7);
	}

	/** The top left of the player's sprite (straight, left or right), or null. */
	static int[] playerAt()
	{
		// Scans rows from y 12, minY, each left to right, so the first match is the topmost pixel.
		for (int y = 12; y < 128; y++)
			for (int x = 0; x < 128; x++) {
				int c = pixel(x, y);
				if (c == PLAYER || c == 0x860AA6 || c == 0xAB21DB)
					return new int[] {x, y};
			}
		return null;
	}

	/** Whether a shot of any of the seven weapons shows. */
	static boolean shotShows()
	{
		int[] shots = {0xD03810, 0xF54F45, 0x1A667A, 0x3F7DAF, 0x6494E4, 0x89AB19, 0xAEC24E};
		for (int y = 12; y < 128; y++)
			for (int x = 0; x < 128; x++) {
				int c = pixel(x, y);
				for (int i = 0; i < shots.length; i++)
					if (c == shots[i])
						return true;
			}
		return false;
	}

	/** The play screen's score, lives and energy. */
	static int[] hud()
	{
		// Positions and digit counts are those that GameModel.draw passes to drawNumber.
		return new int[] {number(2, 1, 5, 7), number(64, 1, 1, 7), number(112, 1, 2, 7)};
	}

	/** The level whose tiles show at x, y: tile colours of gt_L.aga have a red of 40 L. */
	static int level(int x, int y)
	{
		// A red of 80 gives level 2.
		return (pixel(x, y) >> 16) / 40;
	}

	/** The first int of each record, or null when there is no store. */
	static int[] records(String name) throws Exception
	{
		RecordStore store;
		try {
			// Opening without create throws when the store doesn't exist, which gives null.
			store = RecordStore.openRecordStore(name, false);
		}
		catch (Exception ex) {
			return null;
		}
		int[] values = new int[store.getNumRecords()];
		// Record ids are read from 1 up to the record count.
		for (int id = 1; id <= values.length; id++) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
			if (name.equals("rec_bool"))
				values[id - 1] = in.readBoolean() ? 1 : 0;
			else
				values[id - 1] = in.readInt();
		}
		store.closeRecordStore();
		return values;
	}

	/** A save in rec_ints: level, 0, lives, energy, score, one int per record. */
	static void writeSave(int level, int lives, int energy, int score) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("rec_ints", true);
		// The 0 fills the slot between level and lives, which GameModel leaves alone.
		int[] values = {level, 0, lives, energy, score};
		for (int i = 0; i < values.length; i++) {
			// Big-endian, as DataInputStream.readInt reads it: 150 gives the bytes 0, 0, 0, 150.
			byte[] b = {(byte) (values[i] >> 24), (byte) (values[i] >> 16), (byte) (values[i] >> 8),
			            (byte) values[i]};
			store.addRecord(b, 0, 4);
		}
		store.closeRecordStore();
	}

	static Player player(String name)
	{
		return (Player) field(display().getCurrent(), name);
	}

	/** Whether the player is started and its media time moves on. */
	static boolean playing(Player player)
	{
		if (player == null || player.getState() != Player.STARTED)
			return false;
		long before = player.getMediaTime();
		sleep(400);
		// A started player whose media time stands still counts as not playing.
		return player.getMediaTime() > before;
	}

	static Object field(Object owner, String name)
	{
		try {
			// Always looks the name up on GameCanvas, whatever the owner's class.
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitUntil(String what, int seconds, Condition condition)
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Polls every 50 ms and fails with the description once the given seconds have passed.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(50);
		}
	}

	static void sleep(int millis)
	{
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}
}
