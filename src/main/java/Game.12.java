/*
 * Game is the MIDP canvas that drives the game's state machine through static fields. Loading runs
 * in steps through loadStage: each call frees the previous stage's images and sprites, and loads
 * its resources only while animating2 is false. Each call also adds 2 to loadProgress and moves
 * gameState on only once animFrame has reached screenWidth. setHostPort either reloads images or
 * stores a host and port and sends gameState to 3. showNotify and hideNotify resume sound or pause
 * play as the canvas gains and loses the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, Strings 
{
	public static int subState = 0;
	public static AnimatedSprite activeRobot;

	public boolean stopped = false;
	public static boolean debugMode = false;
	public static byte[] buttons = new byte[2];
	public static byte gameState = 0;
	
	private static Image GAME_BACKGROUND_RIGHT;
	private static Image GAME_BACKGROUND_LEFT;
	private static Image GAME_BACKGROUND;
	
	private AnimatedSprite AS1;
	
	public static byte menuState = 0;
	public static boolean warStarted = false;
	public static byte playState = 0;
	
	public static Image GAME_FRAME_IMAGE;
	private static Image attackIcon;
	private static Image GAME_LINE_RED_IMAGE;
	private static Image repairIcon;
	private static Image hpBar;
	private static Image cursorLine;
	private static Image GAME_HIGHLIGHT_IMAGE;
	private static Image menuFrame;
	public static Unit activeUnit;
	public static int stateBeforePause = 0;
	public static Image icons[] = new Image[20];
	public static String robotNames[] = { "test", "airman", "tank", "repairman" };
	public static Image numImage;
	public static Image digitImage;
	public static int animFrame;
	public static boolean animating2 = false;
	public static byte menuIndex = 0;
	private static int activeUnits;

	/**
	 * Each row describes one unit; column 0 indexes characterNames and icons, and column 6 equal
	 * to 1 counts the unit as active.
	 */
	public static byte unitTable[][];

	public static String characterNames[];

	private static AnimatedSprite actorSheets[];
	public static Image titleBackground;
	public static Image scrollingStripe;
	private static Image arrowImage;
	public boolean dirty = false;
	public static byte lastDirection;
	private static int panelX;
	private static int panelY;
	private static int itemY;
	private static Image heroSprite;
	private static Image factoryIcon;
	private static Image cannonSprite;
	private static Image iconMenuC;
	private static Image rowImage;
	private static Image UI;
	private static Image marketBuyIcon;
	private static Image hireIcon;
	private static Image triangleImage;
	private static Image choiceItemIcon;
	private static Image choiceRobotIcon;
	private static Image blackCover;
	private static boolean awaitingInput;
	private static Image cursorIcon;
	public static String currentSound;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Free memory before a loading step minus free memory after it, so a positive value is the
	 * heap that step consumed.
	 */
	public long freeMemoryDelta = 0L;
	public static int loadProgress;
	private static Image medicFrame;
	private static Image GAME_FIELD_TILE_IMAGE;
	public static String host;
	public static String port;
	public static byte netState;

	/**
	 * The pair "-1","-1" is a sentinel: it reloads images, sets netState to 6 and clears
	 * Settings.debugMode instead of storing an address. Both players are stopped first in either
	 * case.
	 */
	private void setHostPort(String newHost, String newPort) {
		stopPlayer(0);
		stopPlayer(1);
		if (newHost.equals("-1") && newPort.equals("-1")) {
			loadImages();
			netState = 6;
			Settings.debugMode = false;
		} else {
			host = newHost;
			port = newPort;
			// Resetting animFrame and animating2 makes the next loading step start its progress
			// over and load its resources again.
			animFrame = 0;
			animating2 = false;
			gameState = 3;
		}
	}

	/**
	 * Teardown runs before the switch, so every call drops the background images and releases both
	 * sprites, even if a branch later breaks without advancing.
	 */
	private void loadStage(int param1) {
		GAME_BACKGROUND_RIGHT = null;
		GAME_BACKGROUND_LEFT = null;
		GAME_BACKGROUND = null;
		GAME_FIELD_TILE_IMAGE = null;
		if (activeRobot != null)
			activeRobot.release();
		activeRobot = null;
		if (AS1 != null)
			AS1.release();
		AS1 = null;
		resetScroll();
		stopSound();
		activeUnit = null;
		warStarted = false;
		switch (param1) {

		case 0:
			subState = 0;

			freeMemoryDelta = Runtime.getRuntime().freeMemory();
			// animating2 guards the load so repeated calls while animFrame catches up to
			// screenWidth do not reload.
			if (!animating2)
				loadResources();
			loadProgress += 2;
			animating2 = true;
			if (animFrame >= screenWidth) {
				gameState = 1;
				menuState = 1;
				playState = 0;
			}
			freeMemoryDelta -= Runtime.getRuntime().freeMemory();
			break;
		case 1:
			// loading all resources
			try {
				if (!animating2) {

					repairIcon = loadImage("/res/addHp.png");
					cursorIcon = loadImage("/res/taskLock.png");
					attackIcon = loadImage("/res/attack.png");
					// user health images
					hpBar = loadImage("/res/hp.png");
					cursorLine = loadImage("/res/white.png");
					titleBackground = loadImage("/res/UIbg.png");
					scrollingStripe = loadImage("/res/UIfg.png");

					if (medicFrame == null) {
						medicFrame = loadImage("/res/medic_frame.png");
					}

					// number image
					digitImage = loadImage("/res/numImage1.png");
					factoryIcon = loadImage("/res/factoryIcon.png");
					heroSprite = loadImage("/res/saveIcon.png");
					cannonSprite = loadImage("/res/livesIcon.png");
					iconMenuC = loadImage("/res/marketIcon.png");
					menuFrame = loadImage("/res/menuFrame.png");
					rowImage = loadImage("/res/factory_rolePanel.png");
					arrowImage = loadImage("/res/memoryPanel.png");
					GAME_LINE_RED_IMAGE = loadImage("/res/move.png");
					hpBar = loadImage("/res/hp.png");
					GAME_HIGHLIGHT_IMAGE = loadImage("/res/attackArea.png");
					attackIcon = loadImage("/res/attack.png");
					UI = loadImage("/res/marketRolePanel.png");
					marketBuyIcon = loadImage("/res/newTask.png");
					hireIcon = loadImage("/res/hire.png");
					triangleImage = loadImage("/res/triangle.png");
					choiceRobotIcon = loadImage("/res/choiceRobot.png");
					choiceItemIcon = loadImage("/res/choiceItem.png");
					blackCover = loadImage("/res/blackCover.png");
					GAME_FRAME_IMAGE = loadImage("/res/fframe.png");
					numImage = loadImage("/res/numImage.png");

					// Each unitTable[i][0] must be a valid index into characterNames and into
					// icons, which holds 20 entries.
					for (int i = 0; i < unitTable.length; i++) {
						icons[unitTable[i][0]] = loadImage("/res/" + characterNames[unitTable[i][0]] + ".png");
					}

					// actorSheets must hold at least robotNames.length, which is 4, entries, in
					// the same order as robotNames.
					for (int i = 0; i < robotNames.length; i++) {
						actorSheets[i] = new AnimatedSprite("/res/" + robotNames[i] + ".act", "/res/" + robotNames[i] + ".png");
					}

					animating2 = true;
					activeUnits = 0;

					// Counts rows whose column 6 is 1; with flags 1, 0, 1 activeUnits ends at 2.
					for (int i = 0; i < unitTable.length; i++) {
						if (unitTable[i][6] == 1) {
							activeUnits++;
						}
					}

				}
				loadProgress += 2;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (animFrame < screenWidth) {
				break;
			}
			gameState = 2;

			// menuIndex survives the transition only when input was pending; awaitingInput is then
			// cleared either way.
			if (!awaitingInput) {
				menuIndex = 0;
			}

			awaitingInput = false;
			dirty = false;
			lastDirection = -1;
			panelX = -itemY;
			// One eighth of the screen height, e.g. 320 gives 40.
			panelY = screenHeight >> 3;
			initLayout();
			break;
		default:
			break;
		}

	}

	@Override
	public final void showNotify() {
		playSound(currentSound);

	}

	public final void hideNotify() {
		stopSound();
		// remember the state to return to and switch to the paused state
		if (playState != 4) {
			stateBeforePause = playState;
			playState = 4;
		}
	}

	/**
	 * Returns null instead of throwing when the resource is missing or cannot be decoded, so every
	 * caller must cope with a null image.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error load " + name);
			return null;
		}
	}

}
