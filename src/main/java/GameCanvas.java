/*
 * A full-screen MIDP canvas that keeps the game's shared state in static fields and drives it from
 * a background thread. The constructor fills the unit stat table, loads fonts, images and actor
 * sprites, and checks the save store. run() then loops about ten times a second: it moves a
 * bouncing arrow offset, asks for a repaint, and while screenState is 3 it carries out one loading
 * step chosen by loadStep. Step 0 builds the map and its images, and step 1 loads the mission menu
 * assets. Each step hands control to screenState 1 or 2 once loadedCount reaches screenWidth, and
 * the loop ends by destroying the app when stopped is set.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements StringTable, Runnable
{
  /**
   * Centring shifts for a 176x220 layout, set in the constructor. With the default 208-pixel
   * height, offsetY = (208 - 220) >> 1 = -6, while offsetX stays 0.
   */
  private static int offsetX;
  private static int offsetY;
  public static Unit activeUnit;
  public static BitmapFont textRenderer;
  public static int frameCounter = 0;
  public static boolean paused = false;
  public static boolean commandQueued = false;
  public static boolean paused2 = false;
  private static int tickDelay = 0;

  public static boolean confirmingExit = false;
  private static boolean loadPending;
  private static int[] cheatSequence = { 49, 57, 55, 55, 49, 49, 48, 54 };

  private static int cheatIndex = 0;
  public static boolean gameOverShown = false;
  private static boolean stopped = false;

  private static boolean exitQuestionShown = false;
  private static RecordStore saveStore;
  private static int pageIndex;
  private static int[] cooldowns = new int[4];
  public static Image backgroundImage;
  public static byte[] cursorPos = new byte[2];
  public static int bonus = 0;
  static GameCanvas instance;
  public static boolean gameActive;
  public static String playerName = "Van";
  /**
   * Drives run(): value 3 runs the loading steps, and those steps move it to 1 or 2 when they
   * finish. The constructor leaves it at 0.
   */
  static byte screenState = 0;
  /**
   * Picks which loading step run() performs while screenState is 3. run() only reads it, so each
   * pass repeats the same step until other code changes it.
   */
  private static int loadStep = 0;
  private static byte subState = 0;
  private static int fadeColor = 0;
  private static boolean fadeUp = false;
  private static Image backgroundImage3;
  private static int comboCount;
  private static int frameLimit = 20;

  private static boolean confirmSelected;

  private static boolean introPageOpen = false;
  private static Image cursorImage;
  private static int scrollOffset2 = 0;
  private int menuCursor = 0;

  private static byte mode = 0;
  public static boolean isDebug = false;
  public static boolean enemyTurn = false;

  public static boolean inputLocked = true;
  static byte gameMode = 0;
  private static int cycleSlot = 0;
  private static int menuChoice = -1;
  private static int dialogChoice = 0;
  private static int ammo = 0;
  public static boolean battleOver = false;

  public static Image pointerImage;
  private static int selectedCell = -1;
  private static int actionIndex = 0;
  private static boolean isAiming;
  private static Image iconImage;
  private static Image itemIcon;
  static Image smokeImage;
  private static int combatAction = 0;
  public static Unit currentUnit;
  public static Unit hoveredUnit;
  private static byte savedDirection;
  private static int menuSpread = 0;
  private static int returnX = 0;
  private static int returnY = 0;
  private static int statPanelSlide = 0;

  private static int panelOffsetY = 0;
  private static boolean statPanelOpen;
  private static int pausedGameMode = 0;
  public static Image[] iconImages = new Image[20];
  public static int imageIndex = 0;
  public static Image aimImage;

  public static String[] iconNames = new String[20];
  public static String[] actorNames = { "test", "airman", "tank", "repairman" };

  public static Image backgroundImage2;
  /**
   * Loading progress checked against screenWidth. run() only reads it, and a step hands off once
   * it reaches the width, for example 176 by default.
   */
  public static int loadedCount;
  /**
   * Set once step 0 has done its heavy loading, so later passes through that step skip the map and
   * image loads.
   */
  public static boolean mapLoaded = false;
  private static byte menuMode = 0;

  /**
   * Five unit rows with eleven byte stats each, filled by initUnitStats. Column 0 holds the row
   * number plus one.
   */
  public static byte[][] playerProps = new byte[5][11];

  public static String[] playerNames = { "", "van", "bob", "Keller", "Jacob", "Michael", "Austin", "Tyler", "Nicholas", "Ashley", "Matthew", "Brianna", "Alexis" };

  /**
   * Sized for five actors, but actorNames names only four, so the loops fill indices 0 to 3 and
   * index 4 stays null.
   */
  private static AnimatedSprite[] actorSprites = new AnimatedSprite[5];

  private static int teamMoney = 100;

  public static int currentMission = 0;
  private int scrollY = 0;
  private static int selectedItem = -1;
  private static Image headImage;
  private static int cursorIndex = 0;
  private static boolean gameOver;

  public static byte[] missionLocks = new byte[5];

  private static Image lockImage;

  public static GameMap map;
  public static GameLevel gameLevel;

  public static int screenWidth = 176;
  public static int screenHeight = 208;
  private static boolean isInitialized = true;
  /**
   * A starting value taken from a system font. The constructor replaces it with 16.
   */
  public static byte lineHeight = (byte)(Font.getFont(0, 1, 8).getHeight() + 2);
  public static byte fontHeight = 0;

  public static int counter = 0;
  public static String statusText = "Introduction";
  private long freeMemoryBefore = 0L;

  public static Graphics fadeGraphics;

  public static int introStep = 2;
  public static boolean isReady = false;
  private static boolean missionWon;
  private int marqueeOffset = 0;
  private boolean errorShown = false;
  private byte messageTimer = 0;
  private String messageText = "";
  private boolean confirmPending = false;

  private int animStep;

  private int highlightY = 0;
  private boolean movingDown = false;
  private boolean entrySelected = false;
  private static byte[] battleOrder = { 1, 2, -1, -1, -1, -1 };
  public static byte[] currentCodes = new byte[6];
  private static int comboTimer = 0;
  private static boolean captionDone = false;
  private static int pickedSlot = 0;
  private static boolean bannerFinished = false;
  private static int endTimer = 0;
  public static Image rectYellowImage;
  public static AnimatedSprite bombSprite;
  private static int barOffset = 0;

  private static Image bottomPanelImage;
  private static Image bottomPanel;
  static Image greenRectImage;
  public static boolean actionActive = false;
  public static Image redRectImage;

  public int lastLineIndex = 0;

  private int scrollOffset = 0;
  private int scrolledLines = 0;

  private int visibleLines = 7;

  private static BitmapFont aboutFont;
  /**
   * shakeFrame is taken from this table's length, which is 8.
   */
  private static final int[] shakeOffsets = { 4, -4, 3, -3, 2, -2, 1, -1 };

  public static int shakeFrame = shakeOffsets.length;
  private Image frameCornerImage;
  public static String mapName = "0";
  public static String binName = "0";
  private static int lastResult = 0;
  private static boolean hasRecords = false;
  private static int slideStep = 1;
  private static int openSlideStep = 1;
  public static byte levelReturnMode = 0;
  private static long lastTickTime = 0L;

  private int shopCursor = 0;
  private static int barWidth = 10;
  private static int pulse = 0;
  private static boolean pulseFalling = false;

  private static String hintText;
  private static int buttonX = 80;
  private static int buttonY = 20;
  private static int statRow = 0;
  private static int unitRow = 0;
  private static int[] adjustments = new int[4];

  private static int missionCursor = 0;
  private static int backColor = 0;
  private static int paletteCounter = 0;
  private static int[] colorPalette = { 16711680, 65280, 255, 16776960, 65535, 16711935 };

  private static int bgOffset = 0;
  /**
   * Moves between 0 and 5 in run(). With pulseDown it counts down, and it turns at the bounds: 4,
   * then 5 sets pulseDown; 1, then 0 clears it.
   */
  private static int arrowOffset = 0;
  private static boolean pulseDown = false;

  // Lookup tables built at class load but never referenced.
  static
  {
    char[] charTable = {
      'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', 
      '.', ' ', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '!', '?' };
    int[][] pairTable = { { 18, 2 }, { 2, 2, 11, 6, 17, 6, 26, 6, 31, 2, 35, 2, 46, 6, 48, 6, 55, 6 },
      { 34, 2, 35, 1, 38, 2, 39, 1, 42, 2, 43, 1, 45, 4 },
      { 0, 3, 5, 2, 6, 1, 8, 2, 9, 1, 10, 2, 11, 1, 22, 2, 23, 1, 29, 4 }, { 17, 2, 21, 2, 38, 2, 39, 1, 43, 4 },
      { 3, 1, 4, 2, 6, 1, 7, 2, 12, 1, 13, 2, 15, 1, 25, 1, 26, 2, 28, 1, 33, 4 }, { 0, 3, 34, 4 },
      { 0, 3, 28, 1, 31, 1, 34, 1, 50, 4 } };
    int[][] offsetTable = { { 1, -4, 4, 2, 2, -2, 3, 1, -1, 4, 1, -1, 10, -15, 2, 11, -17, -1, 12, 3, -1, 16, -2, 2, 17, -6,
      -1, 18, -2, -1, 19, 1, 0, 25, -6, 2, 27, 4, -1, 30, -1, 1, 31, 1, -1, 34, -1, 1, 35, 1, -1, 45, -13, 1,
      46, 11, -1, 47, -12, 1, 48, 12, -1, 54, -13, 3, 55, 11, -1, 56, 1, -1, 57, 1, -1, 58, 2, 0 },
      { 5, -2, 2, 6, -8, -1, 7, 2, -1, 8, -15, 2, 9, 5, -1, 10, -16, 1, 12, 10, -1, 13, 8, 0, 22, -9, 4, 23, 6,
      -1, 25, 8, -1, 26, -3, -1, 27, 4, 0 },
      { 4, -3, 1, 5, -7, 1, 6, 9, -1, 7, -4, 1, 8, -9, -1, 9, 12, -1, 10, 1, 0, 11, 1, 0, 13, -6, 3, 14, 2, -1,
      15, 1, -1, 16, 3, -1, 18, 1, 0, 26, -19, 4, 27, 16, -1, 28, 1, -1, 29, 1, -1, 30, 1, -1 },
      { 4, -3, 1, 5, -7, 1, 6, 9, -1, 7, -4, 1, 8, -9, -1, 9, 12, -1, 10, 1, 0, 11, 1, 0, 13, -6, 3, 14, 2, -1,
      15, 1, -1, 16, 3, -1, 18, 1, 0, 26, -19, 4, 27, 16, -1, 28, 1, -1, 29, 1, -1, 30, 1, -1 } };
    String[][] levelPairs = { { "0", "0" }, { "1", "2" }, { "1", "3" }, { "1", "4" }, { "1", "5" }, { "2", "6" }, { "2", "7" }, { "2", "8" },
      { "2", "9" }, { "2", "10" } };
    Font.getFont(0, 1, 8);
    byte[] emptySlots = { -1, -1, -1, -1, -1 };
    boolean[] flags = { false, false, false, false, false, false, false, false, false, false, false, false, false };
    new Hashtable();
  }

  /**
   * Sets every column of all five playerProps rows and resets teamMoney to 100. It runs first in
   * the constructor so the table is filled before any other setup.
   */
  private static void initUnitStats()
  {
    playerProps[0][0] = 1;
    playerProps[0][1] = 0;

    playerProps[0][2] = 40;
    playerProps[0][3] = 60;

    playerProps[0][4] = 40;
    playerProps[0][5] = 40;

    playerProps[0][7] = 1;
    playerProps[0][6] = 1;

    playerProps[0][8] = 1;
    playerProps[0][9] = 1;

    playerProps[0][10] = 85;

    playerProps[1][0] = 2;
    playerProps[1][1] = 1;

    playerProps[1][2] = 50;
    playerProps[1][3] = 50;

    playerProps[1][4] = 40;
    playerProps[1][5] = 30;

    playerProps[1][7] = 4;
    playerProps[1][6] = 1;

    playerProps[1][8] = 0;
    playerProps[1][9] = 1;

    playerProps[1][10] = 70;

    playerProps[2][0] = 3;
    playerProps[2][1] = 1;

    playerProps[2][2] = 50;
    playerProps[2][3] = 50;

    playerProps[2][4] = 30;
    playerProps[2][5] = 30;

    playerProps[2][7] = 4;
    playerProps[2][6] = 0;

    playerProps[2][9] = 60;
    playerProps[2][8] = 0;

    playerProps[2][10] = 70;

    playerProps[3][0] = 4;
    playerProps[3][1] = 2;

    playerProps[3][2] = 60;
    playerProps[3][3] = 40;

    playerProps[3][4] = 30;
    playerProps[3][5] = 20;

    playerProps[3][7] = 4;
    playerProps[3][6] = 0;

    playerProps[3][9] = 120;
    playerProps[3][8] = 1;

    playerProps[3][10] = 99;

    playerProps[4][0] = 5;
    playerProps[4][1] = 3;

    playerProps[4][2] = 40;
    playerProps[4][3] = 60;

    playerProps[4][4] = 30;
    playerProps[4][5] = 20;

    playerProps[4][7] = 1;
    playerProps[4][6] = 0;

    playerProps[4][9] = 100;
    playerProps[4][8] = 0;

    playerProps[4][10] = 99;

    teamMoney = 100;
  }

  /**
   * lineHeight is forced to 16 and screenState ends at 0, because the 1 written just before it is
   * overwritten at once.
   */
  public GameCanvas()
  {
    initUnitStats();
    setFullScreenMode(true);
    lineHeight = 16;
    gameLevel = new GameLevel(this);
    screenState = 1;
    screenState = 0;
    subState = 0;
    instance = this;
    offsetX = (screenWidth - 176 >> 1);
    offsetY = (screenHeight - 220 >> 1);

    Main.controller.setting.equals("0");
    try {
      // The two bitmap fonts and two frame images load inside one try. If an earlier load throws,
      // the later ones are skipped and the exception is only printed.
      DataInputStream tempDis = new DataInputStream("".getClass().getResourceAsStream("/res/aboutFont.ssf"));
      aboutFont = new BitmapFont(tempDis);
      tempDis.close();
      tempDis = new DataInputStream("".getClass().getResourceAsStream("/res/TipFont.ssf"));
      textRenderer = new BitmapFont(tempDis);
      tempDis.close();

      frameCornerImage = loadImage("/res/frame_item.png");
      greenRectImage = loadImage("/res/rect_green.png");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // The height is textRenderer's ascent plus descent plus 2 pixels of spacing. It relies on the
    // font loaded in the try block above.
    fontHeight = (byte)(textRenderer.getAscent() + textRenderer.getDescent() + 2);

    itemIcon = loadImage("/res/white.png");

    headImage = loadImage("/res/triangle.png");

    // Builds one sprite per name in actorNames, pairing an .act file with a .png file of the same
    // name under /res/.
    for (int i = 0; i < actorNames.length; i++) {
      actorSprites[i] = new AnimatedSprite("/res/" + actorNames[i] + ".act", "/res/" + actorNames[i] + ".png");
    }

    aimImage = loadImage("/res/miaozhun.png");

    // Only the boolean from openStore outlives the constructor, kept as hasRecords. The store is
    // closed and its reference dropped straight away.
    hasRecords = (saveStore = new RecordStore()).openStore("LinFeng", false);

    saveStore.closeStore();
    saveStore = null;
  }

  /**
   * One loop pass per tick: update the arrow pulse, request a repaint, run any loading step, count
   * a level tick, then sleep 100 ms. The loop ends only when stopped becomes true.
   */
  public final void run()
  {
    while (!stopped) {
      if (pulseDown)
        arrowOffset -= 1;
      else {
        arrowOffset += 1;
      }
      if (arrowOffset < 1) pulseDown = false;
      if (arrowOffset > 4) {
        pulseDown = true;
      }

      // repaint() only queues a paint, so drawing happens on the UI thread alongside this loop.
      repaint();

      switch (screenState) {
      case 3:
        // Loading runs in steps; each pass handles the step that was current on entry.
        // Every pass in state 3 drops these two images, resets scrolling and clears currentUnit
        // and enemyTurn before the step runs.
        backgroundImage3 = null;
        cursorImage = null;
        resetScroll();
        currentUnit = null;
        enemyTurn = false;
        switch (loadStep) {
        case 0:
          frameCounter = 0;
          freeMemoryBefore = Runtime.getRuntime().freeMemory();

          if (!mapLoaded) {
            try {
              // Copies battleOrder into currentCodes; both arrays have six entries.
              for (int i = 0; true; i++) {
                if (i >= battleOrder.length) break;
                currentCodes[i] = battleOrder[i];
              }

              backgroundImage = null;
              cursorPos[0] = -1;
              cursorPos[1] = -1;

              map = null;
              map = new GameMap();
              // Restarts the icon name list, so after this line imageIndex is 1 with one name
              // stored.
              imageIndex = 0; iconNames[imageIndex] = "zhengfu"; imageIndex += 1;
              // Calls run in this order: loadMap, build, loadBin and loadRecords, then viewport
              // and offset. isReady is cleared between build and the binary loads.
              map.loadMap("/res/" + mapName + ".mpd");
              // The bomb sprite is created only the first time and then kept across map reloads.
              if (bombSprite == null) {
                bombSprite = new AnimatedSprite("/res/bomb.act", "/res/bomb.png");
              }
              map.build();
              isReady = false;
              map.loadBin("/res/" + binName + ".bin");
              map.loadRecords("/res/" + binName + ".r", false);
              map.setViewport(screenWidth, screenHeight);
              map.setOffset((byte)0, (byte)0);
              GameMap.reset();

              backgroundImage2 = loadImage("/res/numImage1.png");

              rectYellowImage = loadImage("/res/rect_yellow.png");
              iconImage = loadImage("/res/fangxiang.png");
              smokeImage = loadImage("/res/smokeEffect.png");
              redRectImage = loadImage("/res/redRect.png");

              gameMode = 0;

              if (frameCornerImage == null) {
                frameCornerImage = loadImage("/res/frame_item.png");
              }
            } catch (Exception ex) {
              // A failed load is only printed. mapLoaded is still set below, so this step does
              // not try the load again.
              ex.printStackTrace();
            }
          }

          // introStep starts at 2 and rises by 2 on each step-0 pass.
          introStep += 2;
          mapLoaded = true;

          // Hands off to screenState 1 with mode 1 once loading reaches full width. Until then the
          // step repeats, skipping the heavy loads.
          if (loadedCount >= screenWidth) {
            screenState = 1;
            mode = 1;
            gameMode = 0;
          }

          freeMemoryBefore -= Runtime.getRuntime().freeMemory();
          break;
        case 1:
          lockImage = loadImage("/res/taskLock.png");

          // Rebuilds the four actor sprites, replacing the ones made in the constructor.
          for (int i = 0; i < actorNames.length; i++) {
            actorSprites[i] = new AnimatedSprite("/res/" + actorNames[i] + ".act", "/res/" + actorNames[i] + ".png");
          }

          // These two images were loaded in the constructor and are reloaded only if they have
          // been cleared.
          if (headImage == null) {
            headImage = loadImage("/res/triangle.png");
          }
          if (itemIcon == null) {
            itemIcon = loadImage("/res/white.png");
          }

          if (loadedCount >= screenWidth) {
            screenState = 2;
            // menuMode keeps its value after a game over and is reset to 0 otherwise. gameOver is
            // then cleared for the next round.
            if (!gameOver) {
              menuMode = 0;
            }
            gameOver = false;
            selectedItem = -1;
            // The menu scroll starts at 34 plus the height shift. At a height of 208 that is 34 +
            // (-12 >> 1) = 28.
            scrollY = 34;
            scrollY += (screenHeight - 220 >> 1);
          }

        }

        // Set after every pass through the loading state, whichever step ran.
        isReady = true;
      }

      try {
        // Counted on every loop pass whatever the screen state. With the 100 ms sleep, that is
        // about ten ticks a second.
        GameLevel.levelTicks += 1;
        Thread.sleep(100L);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    // Reached only after stopped ends the loop. It shuts the application down through
    // Main.controller.
    Main.controller.destroyApp(true);
  }
}
