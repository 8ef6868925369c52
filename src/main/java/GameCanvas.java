/*
 * Runs the game's screens outside play on a full-screen 128 by 128 canvas: an animated splash, the
 * main menu, options, top score, controls, about, loading, level result and game over. Each screen
 * is drawn into an off-screen buffer with a bitmap font strip, and paint then copies that buffer
 * to the display. Images are cut out of packed resource files by fixed offset and length, and each
 * level's tiles, 4-byte level records and result and bonus images are loaded and then passed to
 * GameModel.setup. A helper thread first paces the splash with repaints and later waits out the
 * loading screen before starting a level. screenState 0 sends keys to the GameModel, and 1 sends
 * them through the menu flags. Settings with the best score, and the saved game, live in two
 * record stores that are deleted and rewritten whole on every save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas 
implements Runnable, PlayerListener {
	/**
	 * Full-screen splash picture, loaded on demand at splash step 14 and dropped again in
	 * releaseSplashImages.
	 */
	private Image splashImage;
	/**
	 * Milliseconds that run sleeps per pass: 200 while the splash animates, then set to 2000 by
	 * the loading screen and never set back.
	 */
	private long frameDelay = 200;
	/**
	 * Replaced each time a helper thread is started: once for the splash, and again from paint for
	 * every loading screen.
	 */
	private Thread thread;
	/**
	 * While true, paint draws the next splash step and run keeps requesting repaints; splash step
	 * 18 clears it.
	 */
	private boolean showingSplash = true;
	/**
	 * Cleared the first time the menu starts the music, so later menu draws do not restart it.
	 */
	private boolean introPending = true;
	/**
	 * Ten logo pieces cut from one resource; the array itself is set to null once the splash ends.
	 */
	private Image[] splashImages = new Image[10];
	/**
	 * Static, so the value stored by the constructor is shared; it is used for quitting and passed
	 * to GameModel.
	 */
	private static ToxicTerror midlet;
	/**
	 * Index equals the digit value, so digitImages[d] draws digit d; loaded with the menu images
	 * and shared with GameModel.
	 */
	private static Image[] digitImages = new Image[10];	
	/**
	 * Twenty slots, of which loadLevel fills the first 17 or 18; the same images form the menu
	 * background in drawTiles and are passed to game.setup.
	 */
	private static Image[] tileImages = new Image[20];	
	/**
	 * Seven slots; loadLevel fills all seven for levels 1 and 3 and only slots 0 and 1 for levels
	 * 2 and 4.
	 */
	private static Image[] bonusImages = new Image[7];
	/**
	 * All 32 slots are refilled from the same resource by every loadLevel call.
	 */
	private static Image[] levelImages = new Image[32];
	/**
	 * loadLevel fills only slots 0 to 10, from a file chosen by levelGroup.
	 */
	private static Image[] resultImages = new Image[21];
	/**
	 * Slots 0 to 11 are the frame pieces indexed by the drawTiles maps, 12 the row bullet, 13 the
	 * cursor, 14 a mark over a disabled continue row, 15 the font strip, and 16 and 17 the on and
	 * off marks of the options screen.
	 */
	private static Image[] menuImages = new Image[18];
	/**
	 * One row of four bytes per record of the current level file, rebuilt by each loadLevel call.
	 */
	private static byte[][] levelData;
	/**
	 * Images are placed by their top-left corner.
	 */
	private static int anchor = Graphics.TOP | Graphics.LEFT;
	/**
	 * Null until loadMenuImages creates it at the end of the splash, which is why hideNotify
	 * checks it.
	 */
	private static GameModel game;
	/**
	 * Size of the back buffer; every font loop resets the clip to this full area after each glyph.
	 */
	private int bufferWidth = 128;
	private int bufferHeight = 128;
	/**
	 * Replaced by a 4x4 grid in drawTiles for levels 1 to 4; the initial 7x6 array stays in use
	 * only if levelNumber is never one of those.
	 */
	private int[][] tileMap = new int[7][6];
	/**
	 * Graphics of backBuffer; the same object is handed to GameModel, so game drawing and menu
	 * drawing share one buffer.
	 */
	private Graphics backGraphics;
	private Image backBuffer;
	/**
	 * Replaced by the array given to showLevelResult; entries 0 to 4 are printed on the level
	 * result screen.
	 */
	private int[] results = new int[5];
	/**
	 * Saved game. scores[0] is the level startLevel loads, and scores[2] to scores[4] are the
	 * values passed to saveGame. New game and saveGame always write 0 to scores[1].
	 */
	private int[] scores = new int[5];
	/**
	 * Advanced by one on each splash paint; steps 13 and 15 to 17 draw nothing, so they only hold
	 * the current picture for a frame.
	 */
	private int splashStep = 0;
	/**
	 * Menu row 0 to 6; menuCursorY is kept at 30 + 12 * menuIndex, for example row 1 gives 42.
	 */
	private int menuIndex = 0; 
	/**
	 * Options row 0 to 2; optionsCursorY is kept at 54 + 12 * optionsIndex.
	 */
	private int optionsIndex = 0;	
	/**
	 * 1 for levels 1 and 2, 2 for levels 3 and 4; it selects the result image file in loadLevel.
	 */
	private int levelGroup;
	/**
	 * Copy of the level last loaded by loadLevel; it selects the bonus image set.
	 */
	private int level;
	private int menuCursorY = 30;
	private int optionsCursorY = 54;
	/**
	 * Persisted inside every settings record and shown on the top score screen.
	 */
	private int bestScore = 0;
	/**
	 * Chooses the drawTiles background grid and the layout of the level result screen.
	 */
	private int levelNumber = 1;
	private int pendingScore = 0;
	/**
	 * 0 while a level is played, where keys go to the game and paint only copies the buffer; 1 for
	 * the splash, menus and result screens.
	 */
	private int screenState = 1;
	private int gameAction;
	/**
	 * Set when a level should start; paint then shows the loading screen and starts the helper
	 * thread, and run clears it after startLevel returns.
	 */
	private boolean loading;
	private boolean soundOn = true;
	private boolean musicOn = true;
	private boolean gameOver;
	private boolean won;
	private boolean vibraOn = true;
	private boolean levelCompleted;
	/**
	 * While true, the quit row does nothing; only a menu draw clears it.
	 */
	private boolean quitLocked = true;
	private boolean optionsLocked = true;
	/**
	 * Loop condition of run; clearing it ends the helper thread after its current pass.
	 */
	private boolean running = true;
	private boolean showAbout;
	private boolean showScore;
	private boolean showControls;
	private boolean showOptions;
	/**
	 * Enables the continue row; the menu greys that row out with menuImages[14] while this is
	 * false.
	 */
	private boolean hasSave;	
	/**
	 * Created unrealized; it is realized and prefetched when the first game starts.
	 */
	private Player sound;
	private Player music;	
	/**
	 * Selects the main menu in paint and keyPressed; the submenu flags take over while it is
	 * false.
	 */
	private boolean showMenu;
	/**
	 * Keys on screenState 1 are ignored while this is false; restartWithScore clears it and the
	 * next menu draw sets it again.
	 */
	private boolean menuReady;
	/**
	 * Record store that holds the saved game as five int records, IDs 1 to 5.
	 */
	private String intRecordName = "rec_ints";
	private RecordStore intStore = null;
	/**
	 * Record store that holds the three settings records.
	 */
	private String boolRecordName = "rec_bool";
	private RecordStore boolStore = null;
	/**
	 * Order is music, sound, vibra; record IDs 1 to 3 in the settings store follow it.
	 */
	private boolean[] soundFlags = new boolean[3];
	// glyph order of the font strip menuImages[15], 7 px per glyph
	private char alphabet[] = {'a','b','c','d','e','f','g','h','i',
	                           'j','k','l','m','n','o','p','q','r',
	                           's','t','u','v','w','x','y','z',
	                           ':','.','-','*','#',' ' };
	private char digits[] = {'0','1','2','3','4','5','6','7','8','9'};
	  
	/**
	 * Builds the buffer and players, then loads the splash pieces and starts the splash thread
	 * before loading settings and level 1.
	 */
	public GameCanvas(ToxicTerror midlet)
	{
		backBuffer = Image.createImage(bufferWidth, bufferHeight);
		backGraphics = backBuffer.getGraphics();
		
		// Writes the static field, so every canvas shares the last midlet given.
		this.midlet = midlet; 
                
		setFullScreenMode(true);
              
		try {
			// Failure to create either player is swallowed and leaves the field null.
			sound = Manager.createPlayer(
					 getClass().getResourceAsStream("/st.mid"),
					 "audio/midi");}
		catch(Exception ex) {}	
		
		try {
			music = Manager.createPlayer
					(getClass().getResourceAsStream("/tc.mid"),
					 "audio/midi");
			// Registered only on the music player, so only music is restarted by playerUpdate.
			music.addPlayerListener(this);
			// The music is prepared here; the first menu draw calls start on it.
			music.realize();
		    music.prefetch();}
		catch(Exception ex) {}
		
		// Always true at this point, because the field starts true and nothing earlier changes it.
		if (showingSplash)
		{		
			try {            		    		          
				// Reads the whole resource into memory, because Image.createImage slices images
				// out of one byte array by offset and length.
				InputStream in = getClass().getResourceAsStream("/logo.aga");
	            ByteArrayOutputStream bas=new ByteArrayOutputStream();      
	            int ch;

	            while ((ch = in.read()) != -1) {
	            bas.write(ch);}
	            in.close();

	            byte[] b = bas.toByteArray();     
                
	            // several images packed back to back: offset, length
	            splashImages[0] = Image.createImage(b, 0, 360);
	            splashImages[1] = Image.createImage(b, 360, 119);
	            splashImages[2] = Image.createImage(b, 479, 120);
	            splashImages[3] = Image.createImage(b, 599, 119);
	            splashImages[4] = Image.createImage(b, 718, 112);
	            splashImages[5] = Image.createImage(b, 830, 116);
	            splashImages[6] = Image.createImage(b, 946, 119);
	            splashImages[7] = Image.createImage(b, 1065, 119);
	            splashImages[8] = Image.createImage(b, 1184, 117);
	            splashImages[9] = Image.createImage(b, 1301, 132);
	    		// Frees the raw byte array once the pieces have been decoded.
	    		System.gc();
	    		}
			catch(Exception ex) {}
			
		 
		 // The new thread runs run, which repaints every frameDelay ms while showingSplash is set;
		 // each repaint advances splashStep.
		 try {			
			 thread = new Thread(this); 	

			 thread.start();
		 } 
		 catch(Exception ex) {}
		}
		
		// Settings come first, so musicOn and bestScore are known before the menu is first drawn.
		loadSettings();
		// Level 1 tiles and levelNumber 1 are loaded here because drawTiles uses tileImages as the
		// menu background.
		loadLevel(1);
	}
	
	/**
	 * Drops the splash pieces, runs the garbage collector, and then loads everything the menu
	 * needs.
	 */
	private void releaseSplashImages()
	{
		splashImage = null;
		splashImages[9] = null;
		splashImages[8] = null;
		splashImages[7] = null;
		splashImages[6] = null;
		splashImages[5] = null;
		splashImages[4] = null;
		splashImages[3] = null;
		splashImages[2] = null;
		splashImages[1] = null;
		splashImages[0] = null;
		splashImages = null;
		System.gc();		
		loadMenuImages();
	}
	
	/**
	 * Loads the menu and digit images, reads the saved game, creates the GameModel and opens the
	 * menu; it is reached from paint at splash step 18.
	 */
	private void loadMenuImages()
	{
		// Ends the splash thread's loop, since run checks running on every pass.
		running = false;
		
		System.gc();
	    
		try
		{
	        InputStream in = getClass().getResourceAsStream("/mm.aga");     		
	        ByteArrayOutputStream bas = new ByteArrayOutputStream();        
	        
	        int ch;                
	        while ((ch = in.read()) != -1) {
	        bas.write(ch);}
	        in.close();
	        
	        byte[] b = bas.toByteArray();
	        
	        // Eighteen menu images cut from one packed resource; each offset equals the previous
	        // offset plus its length.
	        menuImages[0] =  Image.createImage(b, 0, 206);
	        menuImages[1] =  Image.createImage(b, 206, 206);
	        menuImages[2] =  Image.createImage(b, 412, 215);
	        menuImages[3] =  Image.createImage(b, 627, 205);
	        menuImages[4] =  Image.createImage(b, 832, 172);
	        menuImages[5] =  Image.createImage(b, 1004, 188);
	        menuImages[6] =  Image.createImage(b, 1192, 192);
	        menuImages[7] =  Image.createImage(b, 1384, 203);
	        menuImages[8] =  Image.createImage(b, 1587, 195);
	        menuImages[9] =  Image.createImage(b, 1782, 195);
	        menuImages[10] =  Image.createImage(b, 1977, 183);
	        menuImages[11] =  Image.createImage(b, 2160, 199);
	        menuImages[12] =  Image.createImage(b, 2359, 143);
	        menuImages[13] =  Image.createImage(b, 2502, 147);
	        menuImages[14] =  Image.createImage(b, 2649, 195);
	        menuImages[15] =  Image.createImage(b, 2844, 412);
	        menuImages[16] =  Image.createImage(b, 3256, 153);
	        menuImages[17] =  Image.createImage(b, 3409, 163);
	        
	        System.gc();
	        
	        // Digit images come from a separate packed resource, in the order 0 to 9.
	        InputStream in1 = getClass().getResourceAsStream("/num.aga");     		
	        ByteArrayOutputStream bas1 = new ByteArrayOutputStream();        
	        
	        int ch1;                
	        while ((ch1 = in1.read()) != -1) {
	        bas1.write(ch1);}
	        in1.close();
	        
	        byte[] b1 = bas1.toByteArray();
	        
	        digitImages[0] =  Image.createImage(b1, 0, 144);
            digitImages[1] =  Image.createImage(b1, 144, 138);
            digitImages[2] =  Image.createImage(b1, 282, 141);
            digitImages[3] =  Image.createImage(b1, 423, 141);
            digitImages[4] =  Image.createImage(b1, 564, 143);
            digitImages[5] =  Image.createImage(b1, 707, 142);
            digitImages[6] =  Image.createImage(b1, 849, 143);
            digitImages[7] =  Image.createImage(b1, 992, 140);
            digitImages[8] =  Image.createImage(b1, 1132, 143);
            digitImages[9] =  Image.createImage(b1, 1275, 141);
			
	        System.gc();
		}
		catch(Exception ex) {
		}
		// Sets hasSave, the menu cursor and scores from the store before the menu is drawn.
		loadScores();
		// The GameModel is created only after digitImages is filled, because it receives that
		// array along with the shared back buffer.
		game = new GameModel(midlet, backGraphics, this, digitImages);
		showMenu = true;
		menuReady = true;
		// The next paint draws the menu, because showingSplash is cleared right after this call
		// returns.
		repaint();
	}
	
	/**
	 * Covers the buffer with 32 px tiles from the current level, then overlays a frame of 16 px
	 * menu pieces: a centered panel when fill is true, the whole screen when false.
	 */
	private void drawTiles(boolean fill)
	{
		int iy = 0;    
		
		// Each grid lists tileImages indices row by row for one level; values run up to 17, so
		// they stay inside the 17 or 18 tiles that loadLevel decodes.
		int[][] lvl1 = {{12,13,8,9},
				        {11,9,10,4},
				        {1,2,4,15},
				        {8,9,12,14}};
		
		int[][] lvl2 = {{12,0,4,3},
						{0,4,9,6},
						{7,2,1,13},
						{4,8,10,11}};
		
		int[][] lvl3 = {{16,1,2,0},
						{1,8,7,2},
						{8,0,17,10},
						{9,9,6,7}};
		
		int[][] lvl4 = {{13,13,11,14},
						{4,13,8,17},
						{2,7,3,15},
						{15,16,17,12}};
		
		// levelNumber comes from loadLevel; any other value keeps the previous tileMap.
		switch (levelNumber)
		{
		
		case 1:
			tileMap = lvl1;
			break;
		case 2:
			tileMap = lvl2;
			break;
		case 3:
			tileMap = lvl3;
			break;
		case 4:
			tileMap = lvl4;
			break;
		}
		
		// Four rows of four 32 px tiles at x 0, 32, 64 and 96 cover the whole 128 by 128 buffer.
		for (int py = 0; py < 4; py++)
		{                
			backGraphics.drawImage(tileImages[tileMap[py][0]], 0,
                                 iy, anchor);				
        backGraphics.drawImage(tileImages[tileMap[py][1]], 32, 
                                 iy, anchor);
        backGraphics.drawImage(tileImages[tileMap[py][2]], 64,
                                 iy, anchor);
        backGraphics.drawImage(tileImages[tileMap[py][3]], 96, 
                                 iy, anchor);
        iy += 32;
        } 
		
		// frame drawn over the background: smaller panel or full screen
		if (fill)
		{
			// A 6 by 7 grid of frame pieces at x 16 to 96 and y 8 to 104 covers the panel from 16
			// to 112 across and 8 to 120 down.
			int[][] map = {{0,1,1,1,1,2},
					       {3,4,4,5,4,6},
					       {8,5,4,5,4,7},
					       {8,4,4,4,5,6},
					       {8,4,5,4,5,7},
					       {8,4,5,4,5,7},
					       {9,10,10,10,10,11}};
			
			int y = 8;
			
			for (int py = 0; py < 7; py++)
			{
				backGraphics.drawImage(menuImages[map[py][0]], 16,
		                               y, anchor);				
		        backGraphics.drawImage(menuImages[map[py][1]], 32, 
		                               y, anchor);
		        backGraphics.drawImage(menuImages[map[py][2]], 48,
		                               y, anchor);
		        backGraphics.drawImage(menuImages[map[py][3]], 64, 
	                                   y, anchor);
		        backGraphics.drawImage(menuImages[map[py][4]], 80, 
                				   y, anchor);
		        backGraphics.drawImage(menuImages[map[py][5]], 96, 
                                   y, anchor);
		        y += 16;
			}
			
	    }
		else
		{
			// An 8 by 8 grid of frame pieces at 16 px spacing covers the full buffer.
			int[][] map = {{0,1,1,1,1,1,1,2},
				           {3,4,4,5,4,5,4,6},
					       {8,5,4,5,4,5,4,7},
					       {8,4,4,5,4,4,5,6},
					       {8,5,4,5,4,5,4,7},
					       {8,4,4,5,4,4,5,6},
					       {8,4,5,5,4,4,5,7},
					       {9,10,10,10,10,10,10,11}};
			
			int y = 0;
			
			for (int py = 0; py < 8; py++)
			{
				backGraphics.drawImage(menuImages[map[py][0]], 0,
		                               y, anchor);				
		        backGraphics.drawImage(menuImages[map[py][1]], 16, 
		                               y, anchor);
		        backGraphics.drawImage(menuImages[map[py][2]], 32,
		                               y, anchor);
		        backGraphics.drawImage(menuImages[map[py][3]], 48, 
	                                   y, anchor);
		        backGraphics.drawImage(menuImages[map[py][4]], 64, 
				                       y, anchor);
		        backGraphics.drawImage(menuImages[map[py][5]], 80, 
                        		       y, anchor);
		        backGraphics.drawImage(menuImages[map[py][6]], 96, 
                                       y, anchor);
		        backGraphics.drawImage(menuImages[map[py][7]], 112, 
                                       y, anchor);
		        y += 16;
			}
		}
		}
	
	/**
	 * Ends a lost game by keeping a higher best score and switching to the game over screen; the
	 * back key then calls restartWithScore(0).
	 */
	public final void showGameOver(int score)
	{
		// Settings are rewritten only when the score beats the stored best, because bestScore is
		// saved inside the settings records.
		if (score > bestScore)
		{
			bestScore = score;
			saveSettings();
		}
		screenState = 1;
		gameOver = true;
		loading = false;
		showMenu = false;
		repaint();
	}
	
	/**
	 * During play, releasing any key stops movement unless the game is paused. Releasing fire
	 * re-arms firing.
	 */
	public final void keyReleased(int keyCode)
	{
		// This local hides the field of the same name, so a key release leaves the field set by
		// keyPressed unchanged.
		int gameAction = getGameAction(keyCode);
		
		switch(screenState)
		{
		// Only play reacts to releases; menu screens act on presses alone.
		case 0:
			if(game.controlsEnabled)
			{
				if (!game.paused)
				{
				 // moveState 1 with dx and dy at zero stops the player; keyPressed sets the same
				 // moveState 1 for vertical moves.
				 game.moveState = 1;
				 game.dy = 0;
				 game.dx = 0;}
			}
			
			if((gameAction == Canvas.FIRE) || (keyCode == KEY_NUM5))
			{
				// Clearing firing allows the next fire press to shoot again.
				game.firing = false;
			}
			break;			
		}
	}
	
	/**
	 * Called when the canvas is hidden; during active play it does the same save and pause as the
	 * pause key.
	 */
	public final void hideNotify()
	{
		// Nothing happens before the GameModel exists, when already paused, or on menu screens.
		if((game != null) && (game.paused == false) && (screenState == 0)) {
			 saveGame(game.savedLevel,
			           game.savedLives,
			           game.savedEnergy,
			           game.savedScore);
			 game.paused = true;
			 game.levelActive = false;}
	}
	
	/**
	 * Dispatches a key either to the running game (screenState 0) or to the splash, menu and
	 * result screens (screenState 1).
	 */
	public final void keyPressed(int keyCode)
	{
		// Stored in the field for this call; keyReleased works from its own local copy.
		gameAction = getGameAction(keyCode);
		
		switch(screenState) {
		case 0:
			if (!game.paused)
			{
				// Direction and fire keys are ignored while the game has controls disabled.
				if (game.controlsEnabled)
				{
			if((gameAction == Canvas.RIGHT) || (keyCode == KEY_NUM6))
		    {
				// Movement starts only while the player is inside minX to maxX and minY to maxY.
				// Steps are 4 px horizontally and 3 px vertically.
				if(game.playerX < game.maxX)
				{
				 game.moveState = 3;
				 game.dx = 4;}
			 }
			 
				 if((gameAction == Canvas.LEFT) || (keyCode == KEY_NUM4))
				 {
					 if(game.playerX > game.minX)
					 {
						 game.moveState = 2;
						 game.dx = -4;}
				 }
			 
				 if((gameAction == Canvas.UP) || (keyCode == KEY_NUM2))
				 {
					 if(game.playerY > game.minY)
					 {
						 game.moveState = 1;
						 game.dy = -3;}
				 }
			 
				 if((gameAction == Canvas.DOWN) || (keyCode == KEY_NUM8))
				 {
					 if(game.playerY < game.maxY)
					 {
						 game.moveState = 1;
						 game.dy = 3;}
				 } 
			 
				 if((gameAction == Canvas.FIRE) || (keyCode == KEY_NUM5))			
				 {
					 // One shot per press: firing stays true until keyReleased clears it. No shot
					 // is fired while autofire is on.
					 if((game.firing == false) && 
					    (game.autofire == false))
					 {
						 game.firing = true;
						 // The shot is fired before the weapon changes; the weapon index then
						 // cycles 0 to 6, so 6 goes to 7 and wraps to 0.
						 game.fire();
						 game.weapon++;
						 if(game.weapon == 7)		{
							game. weapon = 0;}
					 }
				 }
				}
				 
			 // Key 0 flips autofire even when controls are disabled, but not while paused.
			 if(keyCode == KEY_NUM0)
			 	{
					 // Toggles autofire; while it is on, the fire branch above does not shoot.
					 if(game.autofire == false)
						  game.autofire = true;				  
				 	 else
						  game.autofire = false;				
			
			 	}
			}
			
			// '#' or right soft key pauses and returns to the menu
			if((keyCode == KEY_POUND) ||
			   (keyCode == -7)) {
			    // Ignored while already paused, so a second press does not save twice.
			    if (!game.paused){
			    if (sound != null){
			    try {
			    // The sound player is stopped before control returns to the menu.
			    sound.stop();}
			    catch (Exception ex) {}}
				// saveGame already sets screenState 1 and shows the menu with continue selected;
				// paused and levelActive are set afterwards so continue can resume in place.
				saveGame(game.savedLevel,
				         game.savedLives,
				         game.savedEnergy,
				         game.savedScore);
				game.paused = true;
				game.levelActive = false;}}
		break;		    
		    
		case 1:
			// Presses that arrive before the menu has been drawn are dropped.
			if (menuReady)
			{
			if (showMenu)
			{
			
		if ((gameAction == UP) || (gameAction == KEY_NUM2) || (keyCode == KEY_NUM2))
		{
			// The upper bound is row 0, new game; the lower bound below is row 6, quit.
			if(menuIndex > 0)
			{
			menuCursorY -= 12;
			menuIndex--;
			repaint();
			System.gc();
			}
		}
		
		else if ((gameAction == DOWN) || (gameAction == KEY_NUM8) || (keyCode == KEY_NUM8))
		{
			if (menuIndex < 6)
			{
			menuCursorY += 12;
			menuIndex++;
			repaint();
			System.gc();
			}
		}
		
		else if ((gameAction == FIRE) || (gameAction == KEY_NUM5) ||
			(keyCode == KEY_NUM5) || (keyCode == KEY_STAR) ||
			(keyCode == -6) || (keyCode == -5))
		{
			switch (menuIndex){
			case 0:
				showMenu = false;
				loading = true;
				// Initial save values in saveGame's order: level 1, then lives 3, energy 12 and
				// score 0 in slots 2 to 4, which startLevel passes to game.setup.
				scores[0] = 1;
			    scores[1] = 0;
			    scores[2] = 3;
			    scores[3] = 12;
			    scores[4] = 0;
			    try {
				    // Runs only while music is non-null; both game-start paths set it to null, so
				    // the music is released and sound prepared just once.
				    if (music != null){
				    	music.stop();
				    	music.deallocate();
				 		music.close();
				    	music = null;
				    	sound.realize();
				    	sound.prefetch();}}
			    catch(Exception ex) {}
				// No thread is started here; the repaint below paints the loading screen, which
				// starts the thread because running is false after the splash.
				break;
			case 1:
				if (hasSave){
					// A game paused in this session resumes in place without reloading; otherwise
					// the saved values read by loadScores are loaded through the loading screen.
					if (game.paused){
						screenState = 0;												
						game.paused = false;
						game.resume();}
					else{
				    try {
					    if (music != null){
					    	music.stop();
					    	music.deallocate();
					    	music.close();
					    	music = null;
					 		sound.prefetch();}}
				    catch(Exception ex) {}
				    showMenu = false;
				    loading = true;
				    repaint();}}
				break;
			case 2:
				showMenu = false;
				showOptions = true;
				break;
			case 3:
				showMenu = false;
				showScore = true;
				break;
			case 4:
				showControls = true;
				showMenu = false;
				break;
			case 5:
				showMenu = false;
				showAbout = true;
				break;
			case 6:
				// quitLocked is cleared only by a menu draw, so a select press handled before the
				// menu is drawn again does not exit.
				if (!quitLocked){
				try {
					if (music != null){
				    	music.stop();
				    	music.close();
				    	music.deallocate();
				    	music = null;		
				    	sound.stop();
				    	sound.close();
				    	sound.deallocate();
				    	sound = null;}}
				catch(Exception ex) {}
				midlet.quit();}
				break;
			}
			// Redraws whichever screen the chosen row switched to.
			repaint();
			System.gc();
		}
			}
			
			// This runs in the same keyPressed call that may have just set showOptions.
			// optionsLocked is still true at that point, so the select press that opened the
			// options screen is not also taken as a toggle.
			if (showOptions && !optionsLocked){
			
			// Moves the options cursor in 12 px steps, matching the rows at y 54, 66 and 78 that
			// paint draws.
			if ((gameAction == UP) || (gameAction == KEY_NUM2) || (keyCode == KEY_NUM2)){
				if(optionsIndex > 0){
				optionsCursorY -= 12;
				optionsIndex--;
				repaint();
				}}
		
			else if ((gameAction == DOWN) || (gameAction == KEY_NUM8) || (keyCode == KEY_NUM8)){
				// Row 2 (vibra) is the last option.
				if (optionsIndex < 2){
				optionsCursorY += 12;
				optionsIndex++;
				repaint();
				}}
			
			if ((gameAction == FIRE) || (gameAction == KEY_NUM5) ||
			    (keyCode == KEY_NUM5) || (keyCode == KEY_STAR)  ||
			    (keyCode == -6) || (keyCode == -5))
			    
			{
			switch (optionsIndex){
			case 0:
				// Option 0 is the "music" row. Turning musicOn off stops the menu music at once;
				// turning it back on does not restart it here.
				if (musicOn){
					musicOn = false;
			    	// Stopping here depends on music not yet being released; once a game has
			    	// started, music is null and nothing is stopped.
			    	if (music != null){				    	
				    	try {
					    	music.stop();}
					    	catch(Exception ex) {}
				}}
				else
					musicOn = true;
				break;
			case 1:
				if (soundOn)
					soundOn = false;
				else
					soundOn = true;
				break;
			case 2:
				if (vibraOn)
					vibraOn = false;
				else
					vibraOn = true;
				break;
			}
			// Every toggle rewrites the whole settings store at once, so the choice survives a
			// restart.
			saveSettings();			
			repaint();
		}
			}	
			
		// The back key closes any submenu, or leaves a level result or game over screen.
		if ((keyCode == -7) || (keyCode == KEY_POUND))
		{
			if (showAbout || showScore || showControls || showOptions)
			{
				showAbout = false;
				showControls = false;
				showScore = false;
				showOptions = false;
				showMenu = true;
				// Both locks are set again, so the next options visit and the next quit need a
				// fresh draw before they accept keys.
				optionsLocked = true;
				quitLocked = true;
				// The options cursor goes back to the first row, music, for the next visit.
				optionsCursorY = 54;
				optionsIndex = 0;
				repaint();
			}
			
			if (levelCompleted || gameOver)
			{
				if (levelCompleted)
				{
					// A completed level that is not the last one goes straight back to the loading
					// screen; the final win returns to the menu through restartWithScore.
					if (!won)
						startLoading();
					else 
						restartWithScore(pendingScore);
				}
				
				if (gameOver)
				{
					// Game over returns to the menu with score 0, so bestScore keeps its value.
					restartWithScore(0);
				}
			}
		}
			}
		break;
			}
		}
	
	/**
	 * Saves the paused game (level, lives, energy, score) as five records and returns to the menu
	 * with continue selected. It also updates the best score.
	 */
	public final void saveGame(int level,
			             		int lives,
			             		int energy,
			                   	int score)
	{
		// Marks continue as enabled and points the menu cursor at it, row 1 at y 42.
		hasSave = true; 
		screenState = 1;
		showMenu = true;
		menuCursorY = 42;
		menuIndex = 1;
		// scores[0] is the level, and scores[2] to scores[4] are lives, energy and score, in the
		// order loadScores reads them back.
		scores[0] = level;
	    scores[1] = 0;
	    scores[2] = lives;
	    scores[3] = energy;
	    scores[4] = score;
	    if (score > bestScore){
	    	bestScore = score;
	    	saveSettings();}
	    // The saved game is written before the repaint, so continue finds the new values even
	    // after a restart.
	    saveScores(scores);
	    repaint();
	}
	
	/**
	 * Shows the loading screen; its paint starts the helper thread, which calls startLevel with
	 * the current scores.
	 */
	public final void startLoading()
	{
		screenState = 1;
		showMenu = false;
		levelCompleted = false;
		gameOver = false;
		loading = true;
		repaint();
	}
	
	/**
	 * Records the level outcome for the result screen; lastLevelResult selects the "you win"
	 * variant and menu# as the back label.
	 */
	public final void showLevelResult(boolean lastLevelResult,
			                    int[] levelResults,
			                    int newScore)
	{
		if (newScore > bestScore){
			bestScore = newScore;
			saveSettings();}
		screenState = 1;
		levelCompleted = true;
		loading = false;
		showMenu = false;
		won = lastLevelResult;
		// The array is kept by reference and read by every later paint of the result screen.
		results = levelResults;
	    repaint();
	}
	
	/**
	 * Returns to the menu after a finished game. Deleting the save store disables continue until
	 * saveGame writes a new one, and newScore becomes the best score if it is higher.
	 */
	public final void restartWithScore(int newScore)
	{
		// Continue is disabled because the save store is deleted just below.
		hasSave = false;
		screenState = 1;
		pendingScore = newScore;
		try {
		    RecordStore.deleteRecordStore(intRecordName);}
		catch (Exception ex) {}
		showMenu = true;
		// Key handling stays off until paint redraws the menu and sets menuReady again.
		menuReady = false;
		levelCompleted = false;
		gameOver = false;
		// The cursor goes back to row 0, new game.
		menuCursorY = 30;
		menuIndex = 0;
		repaint();
		if (newScore > bestScore){
			bestScore = newScore;
			saveSettings();}
	}
	
	/**
	 * Runs on the helper thread after the loading delay: loads the saved level's assets and hands
	 * them, with the scores array, to game.setup.
	 */
	private void startLevel()
	{		
		// screenState is switched to play before setup, so paint stops drawing menu screens and
		// only copies the buffer.
		screenState = 0;
		// Makes this the helper thread's last pass; run clears loading when this returns.
		running = false;		
	    // scores[0] holds the level, set either by new game or by loadScores from the store.
	    loadLevel(scores[0]);
		game.setup(vibraOn, 
				   levelData, 
				   scores,
				   tileImages,
				   bonusImages,
				   levelImages,
				   resultImages);
		// Presets showMenu for the next return to screenState 1; showLevelResult and showGameOver
		// clear it again.
		showMenu = true;
	}
	
	/**
	 * Rewrites the settings store as three records (music, sound, vibra), each followed by the
	 * best score.
	 */
	private void saveSettings()
	{
		// The array order fixes the record IDs: music 1, sound 2, vibra 3.
		soundFlags[0] = musicOn;
		soundFlags[1] = soundOn; 
		soundFlags[2] = vibraOn;
		   
		try {
		    // Deleting first makes the new store hand out record IDs from 1 again, which
		    // loadSettings relies on.
		    RecordStore.deleteRecordStore(boolRecordName);}
		catch (Exception ex) {}
		
		try {
			boolStore = 
			RecordStore.openRecordStore(boolRecordName, true);}
		catch (Exception rex) {}
		
		try {
	       
	        ByteArrayOutputStream bas = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(bas);

	        // one record per flag, each also carrying the best score
	        for (int i = 0; i < soundFlags.length; i++) {        
	        // Each record is 5 bytes: one boolean byte followed by the 4-byte best score.
	        dos.writeBoolean(soundFlags[i]);
	        dos.writeInt(bestScore);
	        dos.flush();
	        byte[] data = bas.toByteArray();
	        boolStore.addRecord(data, 0, data.length);
	        // Resetting the buffer keeps each record to a single flag and score pair.
	        bas.reset();}
	            
	        bas.close();
	        dos.close();}
		catch(Exception ex) {}
		
		try {
		    // The store is closed on every path, including after a failed write.
		    boolStore.closeRecordStore();}
		catch(Exception ex) {}
	}
	
	/**
	 * Reads the three settings records back in record ID order and applies them to musicOn,
	 * soundOn and vibraOn.
	 */
	private void loadSettings()
	{
		try {
		    boolStore = 
			RecordStore.openRecordStore(boolRecordName, true);}
		catch (Exception rex) {}
		int recordId = 0;
		boolean isOn;
		
		try {
			// One 50-byte buffer is reused for every record; getRecord copies each record to its
			// start.
			byte[] abData = new byte[50];
            ByteArrayInputStream bas = new ByteArrayInputStream(abData);
            DataInputStream dis = new DataInputStream(bas);          

            // Record IDs 1, 2 and 3 hold music, sound and vibra, in the order saveSettings writes
            // them. An empty store leaves the field defaults in place.
            while (recordId + 1 <= boolStore.getNumRecords()){
            recordId++;
            boolStore.getRecord(recordId, abData, 0);
            isOn = dis.readBoolean();
            // Every record carries the best score, so the value from the last record read is the
            // one kept.
            bestScore = dis.readInt();
            
            switch (recordId){
            case 1:
            	if (isOn)
            		musicOn = true;
            	else
            		musicOn = false;
            	break;
            case 2:
            	if (isOn)
            		soundOn = true;
            	else
            		soundOn = false;
            	break;
            case 3:
            	if (isOn)
            		vibraOn = true;
            	else 
            		vibraOn = false;
            	break;
            }        	
            // Rewinds the input stream to offset 0, where the next getRecord call places its data.
            bas.reset();}
            
		    bas.close();
		    // Any failure, such as a missing store, is swallowed and leaves the defaults in place.
		    dis.close();}
		catch (Exception ex){}
		try {
		    boolStore.closeRecordStore();}
		catch(Exception ex) {}
	}
	
	/**
	 * Opens the save store, sets hasSave and the menu cursor from whether it holds records, and
	 * reads its ints into scores.
	 */
	public final void loadScores()
	{		
		int num = 0;
		try {
		    intStore = 
			RecordStore.openRecordStore(intRecordName, true);}
		catch (Exception rex) {}
		try{
		    num = intStore.getNumRecords();}
		catch (Exception ex) {}
		// An empty store is closed and deleted, so continue stays disabled and the cursor sits on
		// new game, row 0.
		if (num == 0){
		   try {
			   intStore.closeRecordStore();
			   RecordStore.deleteRecordStore(intRecordName);}
		   catch(Exception ex) {}
		   hasSave = false;
		   menuCursorY = 30;
		   menuIndex = 0;}
		else{
		   // A non-empty store enables continue and puts the cursor on row 1 at y 42.
		   hasSave = true;
		   menuCursorY = 42;
		   menuIndex = 1;}
		
		int recordId = 0;  
		
		try {
			byte[] abData = new byte[50];
            ByteArrayInputStream bas = new ByteArrayInputStream(abData);
            DataInputStream dis = new DataInputStream(bas);          

            // On an empty store the store is already closed at this point, so the first
            // getNumRecords call throws into the catch below and scores keep their values.
            while (recordId + 1 <= intStore.getNumRecords()){
            recordId++;
            intStore.getRecord(recordId, abData, 0);
            // Record n fills scores[n - 1], matching the record order of saveScores.
            scores[recordId - 1] = dis.readInt();                
            bas.reset();}
            
		    bas.close();
		    dis.close();}           
		catch(Exception ex) {}
		try {
		    intStore.closeRecordStore();}
		catch(Exception ex) {}
	}
	
	/**
	 * Replaces the save store with one record per value, so record IDs 1 to 5 hold scores[0] to
	 * scores[4].
	 */
	public final void saveScores(int[] values)
	{
		try {
		    // A missing store makes the delete throw, which is ignored; the open below creates a
		    // new one.
		    RecordStore.deleteRecordStore(intRecordName);}
		catch (Exception ex) {}
		
		try {
			intStore = 
			RecordStore.openRecordStore(intRecordName, true);}
		catch (Exception rex) {}
		
		try {
	        ByteArrayOutputStream bas = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(bas);

	        // one record per value
	        for (int i = 0; i < values.length; i++) {
	        // Each value is written as a 4-byte int, which loadScores reads back with readInt.
	        dos.writeInt(values[i]);
	        byte[] data = bas.toByteArray();
	        intStore.addRecord(data, 0, data.length);
	        bas.reset();}
	            
	        bas.close();
	        dos.close();}
		catch(Exception ex) {}
		
		try {
		    intStore.closeRecordStore();}
		catch(Exception ex) {}
	}
	
	/**
	 * Serves both helper roles: repainting the splash until it ends, then waiting out the loading
	 * screen and starting a level.
	 */
	public final void run(){
	try{				  
	while(running){		 
		 // Each repaint makes paint draw the next splash step, so one step appears every
		 // frameDelay ms, 200 ms at first.
		 if(showingSplash) {	
			repaint();	
			Thread.sleep(frameDelay);}
		 if (loading){
			 // The sleep keeps the loading screen up before the level assets are loaded.
			 Thread.sleep(frameDelay);
			 startLevel();
			 // loading is cleared only after startLevel returns, and startLevel has already
			 // cleared running, so the loop ends here.
			 loading = false;}
		}
	}
	 catch (Exception e){}
	}

	/**
	 * Draws the current screen into the back buffer and copies it to the display; during play only
	 * the copy happens.
	 */
	public final void paint(Graphics g)
	{		
		switch(screenState){
		case 1:
		if (showingSplash)
		{
		switch (splashStep){
		
		case 0:
			// Only the first step clears the buffer; later steps draw pieces over it, so the logo
			// builds up one piece per frame.
			backGraphics.setColor(0x6CA6D1);
			backGraphics.fillRect(0, 0, bufferWidth, bufferHeight);  
			backGraphics.drawImage(splashImages[0], 11, 41, anchor);
			break;
		case 1:
			backGraphics.drawImage(splashImages[4], 11, 89, anchor);
			break;
		case 2:
			backGraphics.drawImage(splashImages[5], 19, 90, anchor);
			break;
		case 3:
			backGraphics.drawImage(splashImages[7], 30, 89, anchor);
			break;
		case 4:
			backGraphics.drawImage(splashImages[3], 40, 90, anchor);
			break;
		case 5:
			backGraphics.drawImage(splashImages[6], 51, 90, anchor);
			break;
		case 6:
			backGraphics.drawImage(splashImages[1], 62, 90, anchor);
			break;
		case 7:
			backGraphics.drawImage(splashImages[2], 73, 90, anchor);
			break;
		case 8:
			backGraphics.drawImage(splashImages[7], 84, 89, anchor);
			break;
		case 9:
			backGraphics.drawImage(splashImages[4], 94, 89, anchor);
			break;
		case 10:
			backGraphics.drawImage(splashImages[8], 102, 90, anchor);
			break;
		case 11:
			backGraphics.drawImage(splashImages[3], 113, 90, anchor);
			break;
		case 12:
			backGraphics.drawImage(splashImages[9], 41, 71, anchor);
			break;
		// The full splash picture is decoded only now and drawn over the whole buffer; steps 15 to
		// 17 draw nothing, so it stays until step 18.
		case 14:
			try {
            InputStream in = getClass().getResourceAsStream("/s.aga");            
            ByteArrayOutputStream bas=new ByteArrayOutputStream();

            int ch;                
            while ((ch = in.read()) != -1) {
            bas.write(ch);}
            in.close();

            byte[] b = bas.toByteArray();                
            splashImage = 
            Image.createImage(b,90,4881);
    		System.gc();
			backGraphics.drawImage(splashImage, 0, 0, anchor);
			}
			catch(Exception ex) {}			
			break;			
		case 18:
			// releaseSplashImages loads the menu assets and requests a repaint; this paint still
			// copies the splash buffer, and the next one draws the menu.
			releaseSplashImages();
			showingSplash = false;
			running = false;
			break;
		}
		// The counter keeps growing after step 18, but it is not read once showingSplash is false.
		splashStep+=1;}
		else
		{			
			if (showMenu){
			// The menu sits on the smaller framed panel over the level tiles.
			drawTiles(true);
			int len = 7;
			int x = 44;
			int y = 30;			
			int index1 = 0;			
			int index2 = 0;
			
			String title[] = {"new game",
					          "continue",
					          "options",
					          "top score",
					          "controls",
					          "about",
					          "quit"};
			
			// Draws the seven menu rows 12 px apart from y 30, each starting at x 44.
			while(index1 < len){                
        	  while(index2 < title[index1].length()){
        	   char letter = title[index1].charAt(index2);
        	   int index3 = 0;
        	   while(index3 < alphabet.length){
        	   // A character not found in alphabet draws nothing and does not advance x.
        	   if(letter == alphabet[index3]){
        	   // The clip shows one 7 px glyph cell; shifting the strip left by index * 7 brings
        	   // that glyph into it, for example 'n', index 13, is drawn with the strip at x - 91.
        	   backGraphics.setClip(x,y,7, 9);
        	   backGraphics.drawImage(menuImages[15],x - (index3 * 7),
        	                          y, anchor);
        	   // Glyphs advance 6 px although each cell is 7 px wide.
        	   x += 6;}
        	   index3++;}
        	   // The clip is reset after every character so later drawing is not limited to the
        	   // last glyph cell.
        	   backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        	  index2++;}
        	  y += 12;
        	  x = 44;
        	  index2 = 0;
        	index1++;}
 
			
			// One bullet per menu row, at the same y values as the text rows.
			backGraphics.drawImage(menuImages[12], 27, 30, anchor);	
			backGraphics.drawImage(menuImages[12], 27, 42, anchor);
			backGraphics.drawImage(menuImages[12], 27, 54, anchor);
			backGraphics.drawImage(menuImages[12], 27, 66, anchor);
			backGraphics.drawImage(menuImages[12], 27, 78, anchor);
			backGraphics.drawImage(menuImages[12], 27, 90, anchor);
			backGraphics.drawImage(menuImages[12], 27, 102, anchor);
			
			// Without a save, the continue row at y 42 is covered with the disabled mark.
			if (!hasSave)
				backGraphics.drawImage(menuImages[14], 44, 42, anchor);
			
			// The cursor follows menuCursorY, which keyPressed moves by 12 px per row.
			backGraphics.drawImage(menuImages[13], 27, menuCursorY, anchor);
			
			// The star and hash are glyphs in the strip, so the soft key labels use the same font
			// loop.
			String text3 = "select*";
			int x1 = 2;			
			int y1 = 119;   
		
			for (int i=0; i<text3.length(); i++)
			{
				char letter = text3.charAt(i);
				for(int i1=0; i1<alphabet.length; i1++)
				{
					if(letter == alphabet[i1])
					{
			        backGraphics.setClip(x1,y1,7,9);
			        backGraphics.drawImage(menuImages[15],x1-(i1*7),
			        		               y1, anchor);
				    x1 += 6;}				
				}
		        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
			}
			
			menuReady = true;	
			
			// quitLocked is set again whenever a submenu is closed. Quit stays disabled until this
			// draw clears it, so a select press that arrives before the menu is redrawn does not
			// exit.
			quitLocked = false;
			
			// musicOn governs the menu music and is shown on the "music" row of the options. The
			// music starts only the first time the menu is drawn.
			if ((musicOn) && (introPending)) {
		        introPending = false;
		        try {
		       	  music.start();}
		         catch (Exception ex) {}}
			}
			
			if (showOptions){
			drawTiles(true);
			int x = 44;
			// The title row starts at y 42, so music, sound and vibra land on y 54, 66 and 78,
			// matching the options cursor.
			int y = 42;	
			int lenTitle = 4;
			int index1 = 0;			
			int index2 = 0;
			
			String options[] = {"options:",
					            "music",
					            "sound",
					            "vibra"};
			
			while(index1 < lenTitle){                
        	  while(index2 < options[index1].length()){
        	   char letter = options[index1].charAt(index2);
        	   int index3 = 0;
        	   while(index3 < alphabet.length){
        	   if(letter == alphabet[index3]){
        	   backGraphics.setClip(x,y,7, 9);
        	   backGraphics.drawImage(menuImages[15],x - (index3 * 7),
        	                          y, anchor);
        	   x += 6;}
        	   index3++;}
        	   backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        	  index2++;}
        	  y += 12;
        	  x = 44;
        	  index2 = 0;
        	index1++;}
 			
			// The rows at y 54, 66 and 78 show music, sound and vibra; options 0 to 2 in
			// keyPressed toggle them in that order.
			if (musicOn)
				backGraphics.drawImage(menuImages[16], 82, 54, anchor);
			else
				backGraphics.drawImage(menuImages[17], 82, 54, anchor);
			if (soundOn)
				backGraphics.drawImage(menuImages[16], 82, 66, anchor);
			else
				backGraphics.drawImage(menuImages[17], 82, 66, anchor);
			if (vibraOn)
				backGraphics.drawImage(menuImages[16], 82, 78, anchor);
			else
				backGraphics.drawImage(menuImages[17], 82, 78, anchor);
			
			// Bullets only on the three option rows, not on the title row.
			backGraphics.drawImage(menuImages[12], 27, 54, anchor);
			backGraphics.drawImage(menuImages[12], 27, 66, anchor);
			backGraphics.drawImage(menuImages[12], 27, 78, anchor);
			
			backGraphics.drawImage(menuImages[13], 27, optionsCursorY, anchor);
			
			String text3 = "select*";
			int x1 = 2;			
			int y1 = 119;   
		
			for (int i=0; i<text3.length(); i++)
			{
				char letter = text3.charAt(i);
				for(int i1=0; i1<alphabet.length; i1++)
				{
					if(letter == alphabet[i1])
					{
			        backGraphics.setClip(x1,y1,7,9);
			        backGraphics.drawImage(menuImages[15],x1-(i1*7),
			        		               y1, anchor);
				    x1 += 6;}				
				}
		        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
			}
			
			String text4 = "back#";
			int x2 = 95;			
			int y2 = 119;   
		
			for (int i=0; i<text4.length(); i++)
			{
				char letter = text4.charAt(i);
				for(int i1=0; i1<alphabet.length; i1++)
				{
					if(letter == alphabet[i1])
					{
			        backGraphics.setClip(x2,y2,7,9);
			        backGraphics.drawImage(menuImages[15],x2-(i1*7),
			        		               y2, anchor);
				    x2 += 6;}				
				}
		        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
			}
			
			// Until the options screen has been drawn once, keyPressed ignores option keys. Back
			// sets optionsLocked to true again for the next visit.
			optionsLocked = false;
			}
			
			if (showControls){
				drawTiles(true);
				// The first row starts at x 30, but x is reset to 44 after each row, so the key
				// list is indented past the digit column.
				int x = 30;
				int y = 30;			
				int lenAbout = 7;
				int index1 = 0;			
				int index2 = 0;
				
				String about[] = {"joystick or:",
						          "- up",
						          "- down",
						          "- right",
						          "- left",
						          "- fire",
						          "- autofire"};
				
				while(index1 < lenAbout){                
	        	  while(index2 < about[index1].length()){
	        	   char letter = about[index1].charAt(index2);
	        	   int index3 = 0;
	        	   while(index3 < alphabet.length){
	        	   if(letter == alphabet[index3]){
	        	   backGraphics.setClip(x,y,7, 9);
	        	   backGraphics.drawImage(menuImages[15],x - (index3 * 7),
	        	                          y, anchor);
	        	   x += 6;}
	        	   index3++;}
	        	   backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
	        	  index2++;}
	        	  y += 12;
	        	  x = 44;
	        	  index2 = 0;
	        	index1++;}
	 			
				int x1 = 26;
				int y1 = 30;
				int index4 = 0;
				int index5 = 0;
				
				// The first entry has no digit, so its row gets no key number; spaces are not in
				// digits and neither draw nor advance.
				String value[] = {" ",
						          " 2 ",
						          " 8 ",
						          " 6 ",
						          " 4 ",
						          " 5 ",
						          " 0 "};	
				
				while(index4 < value.length){                
	        	  while(index5 < value[index4].length()){
	        	   char letter = value[index4].charAt(index5);
	        	   int index6 = 0;
	        	   while(index6 < digits.length){
	        	   if(letter == digits[index6]){
	        	   if (letter != ' ')	        	  
	        	   backGraphics.drawImage(digitImages[index6],x1,
        	                              y1, anchor);
	        	   x1 += 6;}
	        	   index6++;}
	        	  index5++;}
	        	  y1 += 12;
	        	  // x1 is reset to 30 for each later row, so each key digit sits at x 30 beside
	        	  // its text at x 44.
	        	  x1 = 30;
	        	  index5 = 0;
	        	index4++;}
				
				String text3 = "back#";
				int x2 = 95;			
				int y2 = 119;   
			
				for (int i=0; i<text3.length(); i++)
				{
					char letter = text3.charAt(i);
					for(int i1=0; i1<alphabet.length; i1++)
					{
						if(letter == alphabet[i1])
						{
				        backGraphics.setClip(x2,y2,7,9);
				        backGraphics.drawImage(menuImages[15],x2-(i1*7),
				        		               y2, anchor);
					    x2 += 6;}				
					}
			        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
				}
			}
			
				 if (showAbout){
				// The about screen uses the full-screen frame and rows every 10 px from y 18.
				drawTiles(false);
				int x = 18;
				int y = 18;			
				int lenAbout = 8;
				int index1 = 0;			
				int index2 = 0;
				
				String about[] = {"toxic terror",
						          "version 1.0",
						          "the team:",
						          "a.novak",
						          "v.lorin",
						          "o.tamm",
						          "a.verin",
						          "s.dorn"};
				
				while(index1 < lenAbout){                
	        	  while(index2 < about[index1].length()){
	        	   char letter = about[index1].charAt(index2);
	        	   int index3 = 0;
	        	   while(index3 < alphabet.length){
	        	   if(letter == alphabet[index3]){
	        	   backGraphics.setClip(x,y,7, 9);
	        	   backGraphics.drawImage(menuImages[15],x - (index3 * 7),
	        	                          y, anchor);
	        	   x += 6;}
	        	   index3++;}
	        	   backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
	        	  index2++;}
	        	  y += 10;
	        	  x = 18;
	        	  index2 = 0;
	        	index1++;}
				
				// Digits are not glyphs of the font strip, so the font loop skips them and digit
				// images are drawn separately at fixed positions.
				backGraphics.drawImage(digitImages[2], 18, 98, anchor);
				backGraphics.drawImage(digitImages[0], 24, 98, anchor);
				backGraphics.drawImage(digitImages[0], 30, 98, anchor);
				backGraphics.drawImage(digitImages[5], 36, 98, anchor);
				
				// These sit on the second text row, y 28, which is 18 plus one 10 px row step.
				backGraphics.drawImage(digitImages[1], 64, 28, anchor);
				backGraphics.drawImage(digitImages[0], 74, 28, anchor);

				String text2 = "www.studio.example";
				int x1 = 9;			
				int y1 = 108;   
			
				for (int i=0; i<text2.length(); i++)
				{
					char letter = text2.charAt(i);
					for(int i1=0; i1<alphabet.length; i1++)
					{
						if(letter == alphabet[i1])
						{
				        backGraphics.setClip(x1,y1,7,9);
				        backGraphics.drawImage(menuImages[15],x1-(i1*7),
				        		               y1, anchor);
					    x1 += 6;}				
					}
			        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
				}
				
				String text3 = "back#";
				int x2 = 95;			
				int y2 = 119;   
			
				for (int i=0; i<text3.length(); i++)
				{
					char letter = text3.charAt(i);
					for(int i1=0; i1<alphabet.length; i1++)
					{
						if(letter == alphabet[i1])
						{
				        backGraphics.setClip(x2,y2,7,9);
				        backGraphics.drawImage(menuImages[15],x2-(i1*7),
				        		               y2, anchor);
					    x2 += 6;}				
					}
			        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
				}
			}
			 
			// The loading screen is drawn on every repaint while loading is set; only the first
			// one finds running false and starts the thread.
			if (loading){
			// Starts the loader thread once; a later paint of this screen finds running set.
			// run waits frameDelay, now 2000 ms, before calling startLevel, so this loading
			// screen stays up at least that long.
			if (!running){
			// The loader waits this long before starting the level, and the delay stays at 2000 ms
			// for later splash-free use.
			frameDelay = 2000;
		    running = true;
			try {			
				thread = new Thread(this); 	
				thread.start();} 
			catch(Exception ex) {}}
			drawTiles(false);
			String text1 = "loading...";
			int x5 = 42;			
			int y3 = 66;       
	        
	        for (int index4=0; index4<text1.length(); index4++)
	        {
	        	char letter1 = text1.charAt(index4);
	        	for(int i5=0; i5<alphabet.length; i5++)
	        	{
	        		if(letter1 == alphabet[i5])
	        		{			        
	                backGraphics.setClip(x5,y3,7,9);
	                backGraphics.drawImage(menuImages[15],x5-(i5*7), 
			                               y3, anchor);
	        	    x5 += 6;}
	        	}
	        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
	        }
			}
			if (showScore){
				drawTiles(true);
				int x = 34;
				int y = 54;			
				String[] score = new String[2];
				int x4 = 78;
				int y4 = 66;					
				
				
				score[0] = "best score:";
					// Pads the best score to five digits, for example 42 gives "00042" and 1500
					// gives "01500".
					if (bestScore < 10)
						score[1] = "0000" + bestScore;
					else
					    if ((bestScore < 100) && (bestScore > 9))
						    score[1] = "000" + bestScore;
						else
						    if ((bestScore >= 100) && (bestScore < 1000))
							    score[1] = "00" + bestScore;
						    else
						        if ((bestScore >= 1000) && (bestScore < 10000))
						        	score[1] = "0" + bestScore;
						        else
						            if (bestScore >= 10000)
				                        score[1] = "" + bestScore;
				
				for (int index1=0; index1<score[0].length(); index1++)
				{
					char letter1 = score[0].charAt(index1);
					for(int index2=0; index2<alphabet.length; index2++)
					{
						if(letter1 == alphabet[index2])
						{			        
				        backGraphics.setClip(x,y,7,9);
				        backGraphics.drawImage(menuImages[15],x-(index2*7), 
						                               y, anchor);
					    x += 6;}
					}
			        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
				}
				
				// five digits drawn right to left
				for (int index4=4; index4>=0; index4--)
		        {
		        	char letter1 = score[1].charAt(index4);
		        	// Each character matches exactly one digit, so x4 moves once per character.
		        	for(int i5=9; i5>=0; i5--)
		        	{
		        		if(letter1 == digits[i5])
		        		{			        
		                backGraphics.drawImage(digitImages[i5],x4,
		                		               y4, anchor);
		        	    x4 -= 7;}
		        	}
		        }
					
				int x2 = 95;
				int y2 = 119;				
				String score2[] = {"back#"};
				
				for (int index1=0; index1<score2[0].length(); index1++)
				{
					char letter1 = score2[0].charAt(index1);
					for(int index2=0; index2<alphabet.length; index2++)
					{
						if(letter1 == alphabet[index2])
						{			        
				        backGraphics.setClip(x2,y2,7,9);
				        backGraphics.drawImage(menuImages[15],x2-(index2*7), 
						                               y2, anchor);
					    x2 += 6;}
					}
			        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
				}
				}
			}
			
			// Drawn as a separate block after the screen selection above, so it overlays whatever
			// that part has drawn.
			if (levelCompleted){
			drawTiles(false);
			int x = 24;
			int y = 20;			
			int len = 2;
			int index1 = 0;			
			int index2 = 0;
			String lastPhrase = "play#";
			
			String title[] = new String[2];
			
			if (!won){
				title[0] = "congratulation";
				title[1] = "level completed";}
			else
			{
				title[0] = "congratulation";
				title[1] = "you win";
				lastPhrase = "menu#";
			}
			
			while(index1 < len){                
        	  while(index2 < title[index1].length()){
        	   char letter = title[index1].charAt(index2);
        	   int index3 = 0;
        	   while(index3 < alphabet.length){
        	   if(letter == alphabet[index3]){
        	   backGraphics.setClip(x,y,7, 9);
        	   backGraphics.drawImage(menuImages[15],x - (index3 * 7),
        	                          y, anchor);
        	   x += 6;}
        	   index3++;}
        	   backGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        	  index2++;}
        	  y += 12;
        	  // After the first title row, the second row is indented to x 21 for "level
        	  // completed" or x 46 for "you win".
        	  if (!won)
        	  x = 21;
        	  else
        	  x = 46;
        	  index2 = 0;
        	index1++;}
 
			int x1 = 38;
			int y1 = 48;
			int index5 = 0;
		    int index6 = 0;			
			String score[] = new String[1];
			
			backGraphics.drawImage(resultImages[0], 18, 42, anchor);
			
			// Each result value is printed in decimal, 7 px per digit; for example 305 puts digits
			// at x 38, 45 and 52.
			score[0] = "" + results[0]; 
			for (index5=0; index5<score[0].length(); index5++)
			{
				char letter1 = score[0].charAt(index5);
				for(index6=0; index6<10; index6++)
				{
					if(letter1 == digits[index6])
					{			        
			        backGraphics.drawImage(digitImages[index6],x1, 
					                       y1, anchor);
				    x1 += 7;}					
				}
			}
			
			int y3 = 63;
			
			// Levels 3 and 4 move this label 5 px lower than levels 1 and 2.
			if (levelNumber <= 2)
				y3 = 63;
			else
				y3 = 68;
				
			backGraphics.drawImage(resultImages[2], 18, y3, anchor);
			
			x1 = 38;
			y1 = 75;
			score[0] = "" + results[1]; 
			for (index5=0; index5<score[0].length(); index5++)
			{
				char letter1 = score[0].charAt(index5);
				for(index6=0; index6<10; index6++)
				{
					if(letter1 == digits[index6])
					{			        
			        backGraphics.drawImage(digitImages[index6],x1, 
					                       y1, anchor);
				    x1 += 7;}					
				}
			}
			
			backGraphics.drawImage(resultImages[4], 18, 92, anchor);
			
			x1 = 38;
			y1 = 102;
			score[0] = "" + results[2]; 
			for (index5=0; index5<score[0].length(); index5++)
			{
				char letter1 = score[0].charAt(index5);
				for(index6=0; index6<10; index6++)
				{
					if(letter1 == digits[index6])
					{			        
			        backGraphics.drawImage(digitImages[index6],x1, 
					                       y1, anchor);
				    x1 += 7;}					
				}
			}
			
			backGraphics.drawImage(resultImages[6], 76, 42, anchor);
			
			x1 = 96;
			y1 = 48;
			score[0] = "" + results[3]; 
			for (index5=0; index5<score[0].length(); index5++)
			{
				char letter1 = score[0].charAt(index5);
				for(index6=0; index6<10; index6++)
				{
					if(letter1 == digits[index6])
					{			        
			        backGraphics.drawImage(digitImages[index6],x1, 
					                       y1, anchor);
				    x1 += 7;}					
				}
			}
			
			backGraphics.drawImage(resultImages[8], 76, 70, anchor);
			
			x1 = 96;
			y1 = 80;
			score[0] = "" + results[4]; 
			for (index5=0; index5<score[0].length(); index5++)
			{
				char letter1 = score[0].charAt(index5);
				for(index6=0; index6<10; index6++)
				{
					if(letter1 == digits[index6])
					{			        
			        backGraphics.drawImage(digitImages[index6],x1, 
					                       y1, anchor);
				    x1 += 7;}					
				}
			}
						
			int x2 = 95;			
			int y2 = 119; 
			
			for (int i=0; i<lastPhrase.length(); i++)
			{
				char letter = lastPhrase.charAt(i);
				for(int i1=0; i1<alphabet.length; i1++)
				{
					if(letter == alphabet[i1])
					{
			        backGraphics.setClip(x2,y2,7,9);
			        backGraphics.drawImage(menuImages[15],x2 - (i1*7),
			        		               y2, anchor);
				    x2 += 6;}				
				}
		        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
			}
			
			// The sound option gates the sound player here.
			if (soundOn) {		         
			     try {
					  sound.start();}
			     catch (Exception ex) {}
			}
			}
			
			// The game over screen sits on the full frame, with "menu*" as the back label that
			// keyPressed answers with restartWithScore(0).
			if (gameOver){
				drawTiles(false);
				int x = 39;
				int y = 64;			
				
				String endTitle = "game over";			
				
				for (int index1=0; index1<endTitle.length(); index1++)
				{
					char letter1 = endTitle.charAt(index1);
					for(int index2=0; index2<alphabet.length; index2++)
					{
						if(letter1 == alphabet[index2])
						{			        
				        backGraphics.setClip(x,y,7,9);
				        backGraphics.drawImage(menuImages[15],x-(index2*7), 
						                               y, anchor);
					    x += 6;}
					}
			        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
				}
				
				int x2 = 95;
				int y2 = 119;				
				String endphrase[] = {"menu*"};
				
				for (int index1=0; index1<endphrase[0].length(); index1++)
				{
					char letter1 = endphrase[0].charAt(index1);
					for(int index2=0; index2<alphabet.length; index2++)
					{
						if(letter1 == alphabet[index2])
						{			        
				        backGraphics.setClip(x2,y2,7,9);
				        backGraphics.drawImage(menuImages[15],x2-(index2*7), 
						                               y2, anchor);
					    x2 += 6;}
					}
			        backGraphics.setClip(0,0,bufferWidth,bufferHeight);
				}
				
				// As on the result screen, the sound player is started on each paint while the
				// option is on.
				if (soundOn) {		         
				     try {
						  sound.start();}
				     catch (Exception ex) {}}
				
			}
			break;	
		}
		// Runs in every state, so during play paint only copies what was drawn into the shared
		// buffer.
		g.drawImage(backBuffer, 0, 0, anchor);
		}

	/**
	 * Loads the tile images, level records, level images, result images and bonus images for the
	 * given level into the static arrays used by drawTiles and game.setup.
	 */
	private void loadLevel(int level)
	{
		if (tileImages != null)
		{
		// Old tiles are dropped before the collector runs, so the previous level's images can be
		// freed before the new ones are decoded.
		for(int i = 0; i < tileImages.length; i++){
		    tileImages[i] = null;}
		}
		System.gc();
		
		String tile = "gt_1.aga";
        String lvl = "l_1.aga";
        // Any level other than 1 to 4 keeps these initial values, with every tileCoord entry zero,
        // and leaves level and levelGroup as they were.
        int[][] tileCoord = new int[20][2];
        int iCount = 18;
        
        // offset and length of each tile image in the packed file
        int[][] level1 = {{0,443},
                          {443,303},
                          {746,276},
                          {1022,298},
                          {1320,288},
                          {1608,275},
                          {1883,260},
                          {2143,286},
                          {2429,277},
                          {2706,273},
                          {2979,299},
                          {3278,292},
                          {3570,286},
                          {3856,452},
                          {4308,346},
                          {4654,400},
                          {5054,411},
                          {5465,369}};
        
        int[][] level2 = {{0,422},
                          {422,427},
                          {849,401},
                          {1250,424},
                          {1674,416},
                          {2090,432},
                          {2522,431},
                          {2953,428},
                          {3381,420},
                          {3801,423},
                          {4224,423},
                          {4647,419},
                          {5066,325},
                          {5391,387},
                          {5778,396},
                          {6174,467},
                          {6641,478}};
        
        int[][] level3 = {{0,307},
                          {307,375},
                          {682,371},
                          {1053,399},
                          {1452,335},
                          {1787,343},
                          {2130,376},
                          {2506,376},
                          {2882,389},
                          {3271,360},
                          {3631,378},
                          {4009,418},
                          {4427,393},
                          {4820,473},
                          {5293,288},
                          {5581,349},
                       	  {5930,408},
                       	  {6338,497}};
        
        int[][] level4 = {{0,398},
        				  {398,380},
        				  {778,426},
        				  {1204,376},
        				  {1580,471},
        				  {2051,463},
        				  {2514,451},
        				  {2965,377},
        				  {3342,428},
        				  {3770,366},
        				  {4136,517},
        				  {4653,518},
        				  {5171,466},
        				  {5637,432},
        				  {6069,371},
        				  {6440,453},
        				  {6893,434},
        				  {7327,408}};
		
		switch (level)
		{
		case 1:
			tile = "gt_1.aga";
			lvl = "l_1.aga";
			iCount = 18;
			tileCoord = level1;
			this.level = 1;
			levelGroup = 1;
			levelNumber = 1;
			break;
		case 2:
			tile = "gt_2.aga";
			lvl = "l_2.aga";
			// Level 2 has 17 tile entries; the others have 18.
			iCount = 17;
			tileCoord = level2;
			this.level = 2;
			levelGroup = 1;
			levelNumber = 2;
			break;
		case 3:
			tile = "gt_3.aga";
			lvl = "l_3.aga";
			iCount = 18;
			tileCoord = level3;
			this.level = 3;
			levelGroup = 2;
			levelNumber = 3;
			break;
		case 4:
			tile = "gt_4.aga";
			lvl = "l_4.aga";
			iCount = 18;
			tileCoord = level4;
			this.level = 4;
			levelGroup = 2;
			levelNumber = 4;
			break;
		}
				
		// One try covers tiles, level records and level images, so a failure skips every later
		// step in this block while keeping the slots already filled.
		try
		{
        InputStream in = getClass().getResourceAsStream(tile);    		
        ByteArrayOutputStream bas = new ByteArrayOutputStream();

        int ch;                
        while ((ch = in.read()) != -1) {
        bas.write(ch);}
        in.close();

        byte[] b = bas.toByteArray();
        
        // iCount must not exceed the rows of tileCoord; 17 and 18 match the tables above.
        for(int i = 0; i < iCount; i++)	{
	    tileImages[i] = Image.createImage(b,
	                                      tileCoord[i][0],
	                                      tileCoord[i][1]);
	    }
		System.gc();
        
        InputStream in1 = getClass().getResourceAsStream(lvl);    		
        ByteArrayOutputStream bas1 = new ByteArrayOutputStream();

        int ch1;                
        while ((ch1 = in1.read()) != -1) {
        bas1.write(ch1);}
        in1.close();

        byte[] b1 = bas1.toByteArray();
        
        // level data is split into records of 4 bytes
        int counter = 0;
        int arrLen;
        int k = 0;
        // Any trailing bytes beyond a multiple of four are dropped; for example 10 bytes give 2
        // records and 2 unused bytes.
        arrLen = b1.length / 4;
        levelData = new byte[arrLen][4];
        for(int indX = 0; indX < arrLen; indX++)	{
         for(int indy = 0; indy < 4; indy++)		{
	     levelData[counter][indy] = b1[k++];
	    }		
        counter++;}
		System.gc();
		
        // The same level image resource is decoded for every level.
        InputStream in2 = getClass().getResourceAsStream("/gl_1_2.aga");     		
        ByteArrayOutputStream bas2 = new ByteArrayOutputStream();        
                
        int ch2;                      
        while ((ch2 = in2.read()) != -1) {
        bas2.write(ch2);}
        in2.close();
                
        byte[] b2 = bas2.toByteArray();
        
        levelImages[0] =  Image.createImage(b2, 0, 137);          
        levelImages[1] =  Image.createImage(b2, 137, 384);
        levelImages[2] =  Image.createImage(b2, 521, 371);
        levelImages[3] =  Image.createImage(b2, 892, 366);
        levelImages[4] =  Image.createImage(b2, 1258, 145);
        levelImages[5] =  Image.createImage(b2, 1403, 137);
        levelImages[6] =  Image.createImage(b2, 1540, 131);
        levelImages[7] =  Image.createImage(b2, 1671, 145);
        levelImages[8] =  Image.createImage(b2, 1816, 252);
        levelImages[9] =  Image.createImage(b2, 2068, 249);
        levelImages[10] =  Image.createImage(b2, 2317, 253);
        levelImages[11] =  Image.createImage(b2, 2570, 250);
        levelImages[12] =  Image.createImage(b2, 2820, 239);
        levelImages[13] =  Image.createImage(b2, 3059, 190);
        levelImages[14] =  Image.createImage(b2, 3249, 289);
        levelImages[15] =  Image.createImage(b2, 3538, 301);
        levelImages[16] =  Image.createImage(b2, 3839, 367);
        levelImages[17] =  Image.createImage(b2, 4206, 355);
        levelImages[18] =  Image.createImage(b2, 4561, 352);
        levelImages[19] =  Image.createImage(b2, 4913, 144);
        levelImages[20] =  Image.createImage(b2, 5057, 158);
        levelImages[21] =  Image.createImage(b2, 5215, 148);
        levelImages[22] =  Image.createImage(b2, 5363, 143);
        levelImages[23] =  Image.createImage(b2, 5506, 187);
        levelImages[24] =  Image.createImage(b2, 5693, 193);
        levelImages[25] =  Image.createImage(b2, 5886, 194);
        levelImages[26] =  Image.createImage(b2, 6080, 188);
        levelImages[27] =  Image.createImage(b2, 6268, 192);
        levelImages[28] =  Image.createImage(b2, 6460, 193);
        levelImages[29] =  Image.createImage(b2, 6653, 221);
        levelImages[30] =  Image.createImage(b2, 6874, 225);
        levelImages[31] =  Image.createImage(b2, 7099, 227);
        
        System.gc();
		}
		catch(Exception ex) {
		}		
		
		// Levels 1 and 2 take their result images from one file, levels 3 and 4 from another; each
		// fills slots 0 to 10.
		switch (levelGroup){
		case 2: try {
			InputStream in = getClass().getResourceAsStream("/gl_1_3.aga");    		
	        ByteArrayOutputStream bas = new ByteArrayOutputStream();

	        int ch;                
	        while ((ch = in.read()) != -1) {
	        bas.write(ch);}
	        in.close();

	        byte[] b = bas.toByteArray();
	        
	        resultImages[0] = Image.createImage(b, 0, 206);
	        resultImages[1] = Image.createImage(b, 206, 214);
	        resultImages[2] = Image.createImage(b, 420, 253);
	        resultImages[3] = Image.createImage(b, 673, 247);
	        resultImages[4] = Image.createImage(b, 920, 281);
	        resultImages[5] = Image.createImage(b, 1201, 286);
	        resultImages[6] = Image.createImage(b, 1487, 282);
	        resultImages[7] = Image.createImage(b, 1769, 277);
	        resultImages[8] = Image.createImage(b, 2046, 270);
	        resultImages[9] = Image.createImage(b, 2316, 257);
	        resultImages[10] = Image.createImage(b, 2573, 260);
			System.gc();
		}
		catch(Exception ex) {
		}break;
		case 1: try {
			InputStream in = getClass().getResourceAsStream("/gl_1_1.aga");    		
	        ByteArrayOutputStream bas = new ByteArrayOutputStream();

	        int ch;                
	        while ((ch = in.read()) != -1) {
	        bas.write(ch);}
	        in.close();

	        byte[] b = bas.toByteArray();
	        
	        resultImages[0] = Image.createImage(b, 0, 216);
	        resultImages[1] = Image.createImage(b, 216, 215);
	        resultImages[2] = Image.createImage(b, 431, 243);
	        resultImages[3] = Image.createImage(b, 674, 251);
	        resultImages[4] = Image.createImage(b, 925, 244);
	        resultImages[5] = Image.createImage(b, 1169, 230);
	        resultImages[6] = Image.createImage(b, 1399, 287);
	        resultImages[7] = Image.createImage(b, 1686, 272);
	        resultImages[8] = Image.createImage(b, 1958, 288);
	        resultImages[9] = Image.createImage(b, 2246, 293);
	        resultImages[10] = Image.createImage(b, 2539, 290);
			System.gc();
		}
		catch(Exception ex) {}
		break;	
		}
		
		try
		{
        InputStream in = getClass().getResourceAsStream("/bf.aga");    		
        ByteArrayOutputStream bas = new ByteArrayOutputStream();

        int ch;                
        while ((ch = in.read()) != -1) {
        bas.write(ch);}
        in.close();

        byte[] b = bas.toByteArray();
        
        // Bonus images are cut from one shared resource at level-specific offsets; slots that a
        // level does not set keep earlier images, since the array is never cleared.
        switch (this.level){
        case 1: 
        	bonusImages[0] = Image.createImage(b,2056,415);
        	bonusImages[1] = Image.createImage(b,2471,191);
        	bonusImages[2] = Image.createImage(b,2662,185);
        	bonusImages[3] = Image.createImage(b,2847,187);
        	bonusImages[4] = Image.createImage(b,3034,180);
        	bonusImages[5] = Image.createImage(b,3214,180);
        	bonusImages[6] = Image.createImage(b,3394,177);
        	break;
        case 2:
        	bonusImages[0] = Image.createImage(b, 0, 1117);
        	bonusImages[1] = Image.createImage(b, 1117, 142);
        	break;
        case 3:
        	bonusImages[0] = Image.createImage(b,3571,457);
        	bonusImages[1] = Image.createImage(b,4028,200);
        	bonusImages[2] = Image.createImage(b,4228,196);
        	bonusImages[3] = Image.createImage(b,4424,196);
        	bonusImages[4] = Image.createImage(b,4620,194);
        	bonusImages[5] = Image.createImage(b,4814,190);
        	bonusImages[6] = Image.createImage(b,5004,192);
        	break;
        case 4:
        	bonusImages[0] = Image.createImage(b,1259,655);
        	bonusImages[1] = Image.createImage(b,1914,142);
        	break;
        	}
		System.gc();
		}
		catch(Exception ex) {
		}
	}
	
	/**
	 * Only the music player registers this listener, so only it loops. The loop stops once musicOn
	 * is cleared.
	 */
	public final void playerUpdate(Player pl, String evt, Object ev) 
	{
	   // loop the menu music while it is switched on
	   if (musicOn)
	   {
	     if (evt == PlayerListener.END_OF_MEDIA)
	     {
	       try {
			 // Restarts the player that reported the end, so the menu music repeats until musicOn
			 // is cleared.
			 pl.start();}
		   catch (Exception ex) {}
		 }
	   }
    }
}
