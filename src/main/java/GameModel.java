/*
 * Runs one level on its own thread. setup takes the level's start values from the shared scores
 * array and empties the pools, and resume starts the thread. Every 50 ms run calls step, then draw
 * into the canvas's back buffer, then asks the canvas to repaint. The canvas's key handling writes
 * the public movement, autofire and pause fields, which the loop thread reads at its next step.
 * Enemies and bonuses share a 16-slot pool and shots a 12-slot pool, each slot free while its on
 * flag is false. A level stops through endLevel or hit, which clear levelActive and call back into
 * the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The gameplay of one level. GameCanvas hands each level over with setup; from then on the frame
 * loop runs on this class's own thread, draws every frame into the canvas's back buffer and has
 * the canvas repaint.
 *
 * A level record is 4 bytes: the frames to wait after the previous record, the kind (0 to 4 an
 * enemy, 5 a bonus), the x where it comes on, and its speed (enemy) or type (bonus).
 */
public final class GameModel implements Runnable {
	public boolean controlsEnabled;
	public boolean paused;
	public boolean levelActive;
	public boolean firing;
	public boolean autofire;
	public int moveState = 1;
	public int dx;
	public int dy;
	public int playerX;
	public int playerY;
	public int minX = 0;
	public int maxX = 112;
	public int minY = 12;
	public int maxY = 112;
	public int weapon;
	/**
	 * The level's start values, which the canvas saves when the game is paused.
	 */
	public int savedLevel;
	public int savedLives;
	public int savedEnergy;
	public int savedScore;

	/**
	 * Images are placed by their top-left corner, so every x, y below is a sprite's top-left
	 * pixel.
	 */
	private static int anchor = Graphics.TOP | Graphics.LEFT;
	/**
	 * Milliseconds slept after each frame, so 20 frames take at least one second.
	 */
	private static int frameDelay = 50;
	// energy of a new life, frames without controls after a lost life or at level start
	private static int fullEnergy = 12;
	private static int lockTime = 20;
	private static int bonusKind = 5;
	private ToxicTerror midlet;
	private Graphics backGraphics;
	private GameCanvas canvas;
	private Image[] digitImages;
	private Image[] tileImages;
	private Image[] bonusImages;
	private Image[] levelImages;
	private byte[][] levelData;
	private int[] scores;
	private boolean vibraOn;
	private Thread loop;

	private int level;
	private int lives;
	private int energy;
	private int score;
	private int record;
	private int wait;
	private int lockFrames;
	private int frame;
	private int destroyed;
	private int fired;
	private int taken;

	// enemies and bonuses on screen; hp is a bonus's type
	private int[] objX = new int[16];
	private int[] objY = new int[16];
	private int[] objKind = new int[16];
	private int[] objHp = new int[16];
	private int[] objSpeed = new int[16];
	private boolean[] objOn = new boolean[16];
	// the player's shots
	private int[] shotX = new int[12];
	private int[] shotY = new int[12];
	private int[] shotImage = new int[12];
	private boolean[] shotOn = new boolean[12];

	public GameModel(ToxicTerror midlet, Graphics backGraphics, GameCanvas canvas,
			Image[] digitImages)
	{
		this.midlet = midlet;
		this.backGraphics = backGraphics;
		this.canvas = canvas;
		this.digitImages = digitImages;
	}

	/**
	 * Starts level scores[0] with scores[2] lives, scores[3] energy and scores[4] points, and
	 * returns at once; the frame loop runs on its own thread.
	 */
	public void setup(boolean vibraOn, byte[][] levelData, int[] scores, Image[] tileImages,
			Image[] bonusImages, Image[] levelImages, Image[] resultImages)
	{
		this.vibraOn = vibraOn;
		this.levelData = levelData;
		this.scores = scores;
		this.tileImages = tileImages;
		this.bonusImages = bonusImages;
		this.levelImages = levelImages;
		level = scores[0];
		lives = scores[2];
		energy = scores[3];
		score = scores[4];
		savedLevel = level;
		savedLives = lives;
		savedEnergy = energy;
		savedScore = score;
		for (int i = 0; i < objOn.length; i++)
			objOn[i] = false;
		for (int i = 0; i < shotOn.length; i++)
			shotOn[i] = false;
		record = 0;
		wait = 0;
		// The first record's delay byte, read unsigned so it gives 0 to 255 frames. With no
		// records wait stays 0 and the first step ends the level at once.
		if (levelData.length > 0)
			wait = levelData[0][0] & 0xFF;
		frame = 0;
		destroyed = 0;
		fired = 0;
		taken = 0;
		weapon = 0;
		firing = false;
		// Centres the 16 px sprite on the 128 px screen: (128 - 16) / 2 = 56.
		playerX = 56;
		playerY = maxY;
		// Controls stay off for the first 20 frames of a level.
		lockControls();
		paused = false;
		resume();
	}

	/**
	 * Starts the frame loop; a loop started earlier ends at its next frame.
	 */
	public void resume()
	{
		levelActive = true;
		// Replacing loop is what stops an older thread, whose run then sees loop != me.
		loop = new Thread(this);
		loop.start();
	}

	public void run()
	{
		Thread me = Thread.currentThread();
		try {
			while (levelActive && (loop == me)) {
				step();
				// Skipped once step has ended the level or the game, so no play frame is drawn
				// after the canvas's result or game-over call.
				if (levelActive)
					draw();
				canvas.repaint();
				Thread.sleep(frameDelay);
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * One shot from the player's nose, drawn with the current weapon.
	 */
	public void fire()
	{
		// Takes the first free slot; with all 12 shots in flight the press is dropped and is not
		// counted in fired.
		for (int i = 0; i < shotOn.length; i++) {
			if (!shotOn[i]) {
				shotOn[i] = true;
				// +6 centres the 4 px wide shot on the 16 px player, and -8 puts the 8 px tall
				// shot just above it.
				shotX[i] = playerX + 6;
				shotY[i] = playerY - 8;
				// Weapons 0 to 6 use levelImages 4 to 10.
				shotImage[i] = 4 + weapon;
				fired++;
				return;
			}
		}
	}

	private void lockControls()
	{
		controlsEnabled = false;
		lockFrames = lockTime;
		moveState = 1;
		// dx and dy are cleared so the player stands still until the canvas sets a new direction.
		dx = 0;
		dy = 0;
	}

	/**
	 * One frame of play: movement, the level data, hits, the end of a life and of the level.
	 */
	private void step()
	{
		frame++;
		// Counts down the lock set by lockControls; 20 frames after it was set, the controls come
		// back.
		if (lockFrames > 0) {
			lockFrames--;
			if (lockFrames == 0)
				controlsEnabled = true;
		}

		playerX += dx;
		playerY += dy;
		if (playerX < minX)
			playerX = minX;
		if (playerX > maxX)
			playerX = maxX;
		if (playerY < minY)
			playerY = minY;
		if (playerY > maxY)
			playerY = maxY;

		// One shot every fourth frame, each with the next weapon, cycling 0 to 6.
		if (autofire && controlsEnabled && (frame % 4 == 0)) {
			fire();
			weapon++;
			if (weapon == 7)
				weapon = 0;
		}

		// Brings on every record whose delay has run out, several in one frame when delays are 0.
		// A delay d brings its record on d frames after the one before, because d is loaded here
		// and one is taken off below in the same frame: d = 1 gives the next frame, d = 3 the
		// third.
		while ((record < levelData.length) && (wait == 0)) {
			bringOn(levelData[record]);
			record++;
			if (record < levelData.length)
				wait = levelData[record][0] & 0xFF;
		}
		if (wait > 0)
			wait--;

		for (int s = 0; s < shotOn.length; s++) {
			if (shotOn[s]) {
				// Shots rise 6 px a frame and are freed once wholly above the top edge.
				shotY[s] -= 6;
				if (shotY[s] < -8)
					shotOn[s] = false;
			}
		}

		// the level ends once its data is used up and no enemy or bonus is left
		boolean onScreen = false;
		for (int i = 0; i < objOn.length; i++) {
			if (!objOn[i])
				continue;
			objY[i] += objSpeed[i];
			// Objects are freed once they pass below the 128 px screen.
			if (objY[i] > 128) {
				objOn[i] = false;
				continue;
			}
			// Set before hits are checked, so an object destroyed in this frame still puts the
			// level's end off by one frame.
			onScreen = true;
			// Only touching the player collects a bonus; shots pass through bonuses.
			if (objKind[i] == bonusKind) {
				if (overlaps(i, playerX, playerY, 16, 16)) {
					objOn[i] = false;
					takeBonus(objHp[i]);
				}
				continue;
			}
			// Each overlapping shot is spent and takes one hp. A kind 2 enemy has 3 hp and is
			// worth 10 * 3 = 30 points. The break keeps later shots for other objects.
			for (int s = 0; s < shotOn.length; s++) {
				if (shotOn[s] && overlaps(i, shotX[s], shotY[s], 4, 8)) {
					shotOn[s] = false;
					objHp[i]--;
					if (objHp[i] == 0) {
						objOn[i] = false;
						destroyed++;
						score += 10 * (objKind[i] + 1);
						break;
					}
				}
			}
			// A collision removes the enemy and costs 4 of the 12 energy, so a life lasts three
			// collisions.
			if (objOn[i] && overlaps(i, playerX, playerY, 16, 16)) {
				objOn[i] = false;
				hit(4);
				// After game over, the level must not also end through endLevel.
				if (!levelActive)
					return;
			}
		}

		if (!onScreen && (record >= levelData.length))
			endLevel();
	}

	private void bringOn(byte[] rec)
	{
		// With all 16 slots taken, the record is dropped.
		for (int i = 0; i < objOn.length; i++) {
			if (!objOn[i]) {
				objOn[i] = true;
				objKind[i] = rec[1];
				objX[i] = rec[2];
				// Starts just above the top edge, out of sight.
				objY[i] = -16;
				if (rec[1] == bonusKind) {
					objHp[i] = rec[3];
					objSpeed[i] = 1;
				}
				else {
					objHp[i] = rec[1] + 1;
					objSpeed[i] = rec[3];
				}
				return;
			}
		}
	}

	private boolean overlaps(int i, int x, int y, int w, int h)
	{
		int size = 16;
		if (objKind[i] == bonusKind)
			size = 12;
		// The comparisons are strict, so boxes that only touch don't overlap. An enemy at x 40
		// spans 40 to 55, so a shot at x 56 misses it. Enemies are 16 px square and bonuses 12 px.
		return (x < objX[i] + size) && (objX[i] < x + w) &&
		       (y < objY[i] + size) && (objY[i] < y + h);
	}

	/**
	 * Bonus 0 refills the energy, 1 gives a life, the others 50 points.
	 */
	private void takeBonus(int type)
	{
		taken++;
		if (type == 0)
			energy = fullEnergy;
		else if (type == 1)
			lives++;
		else
			score += 50;
	}

	/**
	 * A hit costs energy; at no energy a life is lost, and with no life left the game is over.
	 */
	private void hit(int cost)
	{
		energy -= cost;
		if (energy > 0)
			return;
		lives--;
		if (vibraOn)
			Display.getDisplay(midlet).vibrate(300);
		if (lives <= 0) {
			energy = 0;
			levelActive = false;
			canvas.showGameOver(score);
			return;
		}
		// A new life starts with full energy and 20 frames without controls.
		energy = fullEnergy;
		lockControls();
	}

	private void endLevel()
	{
		levelActive = false;
		// The last entry is the points made in this level alone, since savedScore holds the score
		// at its start.
		int[] results = {destroyed, fired, taken, lives, score - savedScore};
		// Level 4 is the last: the game is won and scores is left as it was.
		if (level >= 4) {
			canvas.showLevelResult(true, results, score);
			return;
		}
		// The canvas's next setup reads these, so the next level starts with the lives, energy and
		// score carried over; scores[1] is left untouched.
		scores[0] = level + 1;
		scores[2] = lives;
		scores[3] = energy;
		scores[4] = score;
		canvas.showLevelResult(false, results, score);
	}

	private void draw()
	{
		// 4x4 tiles scrolling down one pixel a frame
		int offset = frame % 32;
		for (int row = -1; row < 4; row++) {
			// & 3 wraps negatives into 0 to 3. At frame 40, offset is 8 and screen row -1 is drawn
			// at y -24 with map row (-1 - 1) & 3 = 2.
			int mapRow = (row - frame / 32) & 3;
			for (int col = 0; col < 4; col++)
				backGraphics.drawImage(tileImages[mapRow * 4 + col], col * 32,
				                       row * 32 + offset, anchor);
		}
		for (int i = 0; i < objOn.length; i++) {
			if (objOn[i]) {
				// Bonus images are picked by type; enemy images are picked by kind from
				// levelImages 14 to 18.
				if (objKind[i] == bonusKind)
					backGraphics.drawImage(bonusImages[objHp[i]], objX[i], objY[i], anchor);
				else
					backGraphics.drawImage(levelImages[14 + objKind[i]], objX[i], objY[i],
					                       anchor);
			}
		}
		for (int s = 0; s < shotOn.length; s++) {
			if (shotOn[s])
				backGraphics.drawImage(levelImages[shotImage[s]], shotX[s], shotY[s], anchor);
		}
		backGraphics.drawImage(levelImages[moveState], playerX, playerY, anchor);
		// Score as five digits at x 2, lives as one at x 64 and energy as two at x 112, all at y
		// 1.
		drawNumber(score, 5, 2, 1);
		drawNumber(lives, 1, 64, 1);
		drawNumber(energy, 2, 112, 1);
	}

	/**
	 * Draws value with the given number of digits, zero padded, 7 px apart.
	 */
	private void drawNumber(int value, int count, int x, int y)
	{
		// Digits go from the right, so 150 with count 5 gives 0, 0, 1, 5, 0; digits beyond count
		// are not drawn.
		for (int i = count - 1; i >= 0; i--) {
			backGraphics.drawImage(digitImages[value % 10], x + i * 7, y, anchor);
			value /= 10;
		}
	}
}
