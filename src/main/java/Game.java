/*
 * Keeps the game's state in static fields of one Canvas subclass, so the menu, map, battle, script
 * and sound code all read and write the same flags, counters, images and tables instead of passing
 * objects around. A static initializer fills the tables and defaults once, when the class loads.
 * Among its defaults are a 176x220 screen size, a line height taken from the bold small system
 * font, and a help heading cut from the help text. handleCheatKey takes key codes one at a time
 * and matches them against a fixed sequence. drawEnding runs once per frame to scroll the closing
 * text upward and then reveal a final image, and resetToMenu undoes that ending state and returns
 * to the menu with the menu music.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Nearly every field is static, so there is one copy of it however many Game objects exist. The
 * few instance fields, such as endingCleared, endingLineCount, the tick, particle and shake
 * counters and the input caret, belong to each Game object.
 */
public final class Game extends Canvas implements Runnable, Strings {
    public static boolean cheatEnabled;
    // Key codes of the cheat sequence
    public static int[] cheatCode = {49, 57, 55, 55, 49, 49, 48, 54};
    /**
     * Index of the next expected entry in cheatCode. handleCheatKey puts it back to 0 on a
     * mismatch and on a full match, so between calls it stays within 0 to cheatCode.length - 1 and
     * is always a valid index.
     */
    public static int cheatProgress = 0;
    public static int keyPressedCode;
    public static int keyReleasedCode;
    public static ObjectTable playerSquad;
    public static GameBoard mainLayer;
    public static GameBoard overlayLayer;
    public static int frameCounter = 0;
    public static boolean slotHighlightSettled = false;
    public static boolean isLoading = false;
    public static boolean isBattle = false;
    public static boolean isVictory = false;
    public static AnimatedSprite cursorSprite;
    public static boolean cursorVisible;
    public static Image endingImage;
    /**
     * Pixels the ending text has moved upward. drawEnding adds 2 per call and resetToMenu puts it
     * back to 0, so the ending always restarts from its first position.
     */
    public static int endingScroll = 0;
    public static boolean endingShown = false;
    /**
     * Instance flag, unlike the static ending fields. drawEnding sets it after its first frame so
     * the full black clear happens only once, and resetToMenu clears it so the next ending starts
     * again.
     */
    public boolean endingCleared = false;
    public static boolean menuOpen = false;
    public static boolean confirmOpen = false;
    private static RecordStoreManager recordStore;
    public static int selectedSlot;
    public static int[] slotValues = new int[4];
    public static boolean helpShown = false;
    public static Image helpImage;
    public static byte[] optionValues = new byte[2];
    public static int optionIndex = 0;
    public static Game instance;
    public static boolean initialized;
    public static Image titleImage;
    public static boolean titleShown = false;
    public static byte[] savedOptions = new byte[2];
    public static boolean nameEditing = false;
    public static String playerName = "Van";
    /**
     * The 40 characters offered while the player name is edited, so an index into this array runs
     * from 0 to 39.
     */
    public static final char[] alphabet = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
            'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '.', ' ', '0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', '!', '?'};
    public static byte gameState = 0;
    public static int nameCursor = 0;
    public static byte menuPage = 0;
    public static boolean battleStarted = false;
    public static boolean firstRun = true;
    private static int blinkTimer;
    private static int blinkInterval = 20;
    private static boolean blinkOn;
    private static Image moneyPanelImage;
    public static boolean storyShown = false;
    private static Image arrowDownImage;
    private AnimatedSprite selectionSprite;
    private byte previousMenuIndex = -1;
    public static byte difficulty = 0;
    public static boolean soundOn = false;
    public static boolean vibrationOn = false;
    public static boolean showHints = true;
    public static byte subMenuIndex = 0;
    private static int fadeStep = 0;
    private static boolean fadingIn = false;
    private static int fadeTimer = 0;
    private static boolean fadingOut = false;
    private static boolean fadeDone = false;
    private static Image panelImage;
    private static Image panelEdgeImage;
    private static boolean panelLoaded = false;
    public static int selectedUnit = -1;
    public static Image hpBarImage;
    public static Image energyBarImage;
    public static Image statusImage;
    public static Image iconImage;
    public static Image numberImage;
    public static int numberWidth;
    public static Image[] cursorImages = new Image[2];
    public static int cursorImageIndex = 0;
    public static boolean mapLoaded = false;
    private static AnimatedSprite enemyUnit;
    public static String resourcePath = "/res/2";
    private static byte loadStep = 0;
    /**
     * Animation shown on the unit info panel. It is rebuilt each time the panel opens and set to
     * null when the panel is dismissed.
     */
    private static AnimatedSprite unitSprite;
    /**
     * Base resource name used to build the enemy sprite paths under /res/.
     */
    public static String enemySpriteName = "";
    public static int scoreTotal = 0;
    public static int timeLimit = 60;
    public static int maxHp = 100;
    public static int attackPower = 30;
    public static int defensePower = 20;
    public static int killCount = 0;
    public static int lossCount = 0;
    public static int turnCount = 0;
    public static int facingArrowEnabled = 0;
    public static int goldSpent = 0;
    /**
     * Vertical scroll offset of map menu entry 0. Confirm sets it to screenHeight >> 4, and keys 1
     * and 6 move it by 20 within clamped limits.
     */
    public static int bonusPoints = 0;
    public static int[][] frameEventTable = {{18, 2}, {2, 2, 11, 6, 17, 6, 26, 6, 31, 2, 35, 2, 46, 6, 48, 6, 55, 6},
            {34, 2, 35, 1, 38, 2, 39, 1, 42, 2, 43, 1, 45, 4},
            {0, 3, 5, 2, 6, 1, 8, 2, 9, 1, 10, 2, 11, 1, 22, 2, 23, 1, 29, 4}, {17, 2, 21, 2, 38, 2, 39, 1, 43, 4},
            {3, 1, 4, 2, 6, 1, 7, 2, 12, 1, 13, 2, 15, 1, 25, 1, 26, 2, 28, 1, 33, 4}, {0, 3, 34, 4},
            {0, 3, 28, 1, 31, 1, 34, 1, 50, 4}};
    /**
     * The third and fourth rows hold identical values.
     */
    public static int[][] frameOffsetTable = {{1, -4, 4, 2, 2, -2, 3, 1, -1, 4, 1, -1, 10, -15, 2, 11, -17, -1, 12, 3, -1, 16, -2,
            2, 17, -6, -1, 18, -2, -1, 19, 1, 0, 25, -6, 2, 27, 4, -1, 30, -1, 1, 31, 1, -1, 34, -1, 1, 35, 1, -1, 45,
            -13, 1, 46, 11, -1, 47, -12, 1, 48, 12, -1, 54, -13, 3, 55, 11, -1, 56, 1, -1, 57, 1, -1, 58, 2, 0},
            {5, -2, 2, 6, -8, -1, 7, 2, -1, 8, -15, 2, 9, 5, -1, 10, -16, 1, 12, 10, -1, 13, 8, 0, 22, -9, 4, 23, 6, -1,
            25, 8, -1, 26, -3, -1, 27, 4, 0},
            {4, -3, 1, 5, -7, 1, 6, 9, -1, 7, -4, 1, 8, -9, -1, 9, 12, -1, 10, 1, 0, 11, 1, 0, 13, -6, 3, 14, 2, -1, 15,
            1, -1, 16, 3, -1, 18, 1, 0, 26, -19, 4, 27, 16, -1, 28, 1, -1, 29, 1, -1, 30, 1, -1},
            {4, -3, 1, 5, -7, 1, 6, 9, -1, 7, -4, 1, 8, -9, -1, 9, 12, -1, 10, 1, 0, 11, 1, 0, 13, -6, 3, 14, 2, -1, 15,
            1, -1, 16, 3, -1, 18, 1, 0, 26, -19, 4, 27, 16, -1, 28, 1, -1, 29, 1, -1, 30, 1, -1}};
    public static int viewX = 0;
    public static int viewY = 0;
    public static Image mapImage;
    private static int lastTileIndex = -1;
    public static int scrollSpeed = 0;
    private static boolean scrolling;
    public static Image tileImage;
    private static Image menuBackgroundImage;
    private static Image menuTitleImage;
    private static Image menuItemImage;
    private static Image menuSelectImage;
    private static Image menuArrowLeftImage;
    private static Image menuArrowRightImage;
    private static Image menuFrameTopImage;
    private static Image menuFrameBottomImage;
    private static Image menuFrameSideImage;
    private static Image menuIconImage;
    private static Image menuLogoImage;
    public static int menuAnimFrame = 0;
    private static Image dialogImage;
    private static Image dialogArrowImage;
    private static Image dialogPortraitFrame;
    public static ObjectTable enemySquad;
    public static ObjectTable allySquad;
    public static byte turnSide;
    private static int attackAnimX = 0;
    private static int attackAnimY = 0;
    private static int attackAnimFrame = 0;
    private static int attackAnimTimer = 0;
    private static int damageShown = 0;
    private static boolean attackAnimating;
    public static int portraitCount = 0;
    public static Image[] portraitImages = new Image[20];
    public static int portraitIndex = 0;
    public static Image portraitFrameImage;
    public static String[] portraitNames = new String[20];
    public static Image unitIconImage;
    public static Image unitShadowImage;
    public static Image unitSelectImage;
    public static Image unitDirectionImage;
    public static Image unitSlashImage;
    public static String[] unitTypeNames = {"test", "airman", "tank", "repairman"};
    public static Image iconAttack;
    public static Image iconMove;
    private static Image explosionImage;
    private static Image flagImage;
    private static int explosionFrame;
    public static int flagFrame;
    public static boolean resultShown = false;
    public static byte resultPage = 0;
    public static byte resultIndex = 0;
    private static int nameCount;
    public static byte[][] nameData;
    public static String[] unitNames;
    private static AnimatedSprite[] unitSprites;
    public static int baseHp;
    public static int baseEnergy;
    public static int levelNumber;
    public static Image winImage;
    public static Image loseImage;
    private static Image resultFrameImage;
    private static int resultTimer;
    private static int resultDelay;
    private static int resultX;
    private static int resultY;
    private static int resultStep;
    private static byte[] resultData;
    public int tickCount = 0;
    public boolean keyLocked = false;
    private int keyRepeatTimer;
    private static int[] rankValues;
    private static boolean rankShown;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapCols;
    private static int mapRows;
    private static int tileSize;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int cursorCol;
    private static int cursorRow;
    public static byte selectedAction;
    private static int menuBoxX;
    private static int menuBoxY;
    private static int menuBoxWidth;
    private static int menuBoxHeight;
    private static Image battleBackgroundImage;
    private static Image battleGroundImage;
    private static Image battleSkyImage;
    private static Image hitEffectImage;
    private static Image missEffectImage;
    private static Image specialEffectImage;
    private static Image bulletImage;
    private static Image missileImage;
    private static Image laserImage;
    private static Image smokeImage;
    private static Image sparkImage;
    private static Image shieldImage;
    private static int effectFrame;
    private static boolean effectActive;
    public static byte[] stageProgress;
    private static String[][] stageScenes;
    public static String[][] stageScripts;
    public static boolean scriptRunning;
    private static Image scriptImage;
    public static int scriptLine;
    private static int scriptTimer;
    private static int scriptSpeaker;
    public static boolean scriptWaiting;
    public static DataReader scenario;
    public static DataReader dialogue;
    public static String[] soundNames;
   /**
    * Players for the slots named in sfxFiles. It must be at least as long as sfxFiles, since the
    * loops run over sfxFiles.length and index both arrays.
    */
    public static Player[] players;
    public static String soundExtension;
    public static String midiType;
    public static String wavType;
    public static String currentMusic;
    public Main launcher;
    private static String[] musicFiles;
    /**
     * Set to 176 and 220 by the static initializer. drawEnding centres, positions and clips its
     * text and image against these fields rather than against the canvas size.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static boolean soundAvailable;
    /**
     * Pixel height of one text line, set in the static initializer. drawEnding multiplies it by
     * endingLineCount to work out where the closing image sits below the text.
     */
    public static byte lineHeight;
    public static byte textScroll;
    public static int textLineCount;
    public static String helpTitle;
    public long lastFrameTime = 0L;
    public static Graphics currentGraphics;
    public static int gameSpeed;
    public static boolean autoBattle;
    public static int autoBattleTimer;
    public static boolean autoBattleDone;
    public static byte[] selectedUnits;
    public static int selectedCount;
    public static boolean selectionDone;
    public int particleCount;
    /**
     * Twenty particles. particleType indexes particleSizes, so it must stay within 0..3.
     */
    public int[] particleX = new int[20];
    public int[] particleY = new int[20];
    public int[] particleLife = new int[20];
    public int[] particleSpeeds = {2, 2, 3, 3};
    public int particleTimer;
    public static int shopIndex;
    public static int shopPrice;
    public static int shopGold;
    public static int upgradeLevel;
    public static boolean[] upgradeFlags;
    private int upgradeTimer = 0;
    public static int repairCost;
    private boolean inputActive = false;
    private byte inputIndex = 0;
    private String inputText = "";
    public static int inputLength;
    private boolean inputConfirmed = false;
    private int caretTimer;
    private int caretPosition = 0;
    private boolean caretVisible = false;
    private boolean inputCancelled = false;
    private static int titleFrame;
    private static int titleY;
    private static int titleStep;
    private static int titleTargetY;
    private static int titleDelay;
    private static int titleAlpha;
    private static int logoX;
    private static int logoY;
    private static int logoFrame;
    private static int logoTimer;
    private static boolean[] stageUnlocked;
    public static byte[] startUnits;
    public static byte[] deployedUnits;
    private static int maxDeploy;
    private int deployTimer = 0;
    public static int deployCount;
    private static boolean deployDone;
    private static int deployCursor;
    public static boolean deployMode;
    /**
     * The game-over screen ignores keys until this exceeds 20, so a key held from play does not
     * skip the screen at once.
     */
    /**
     * Frames spent with the game-over image centred; above 20 both the final screen and
     * handleGameOverKey become active.
     */
    public int gameOverTicks = 0;
    public static Image gameOverImage;
    private static Image continueImage;
    public static int softKeyOffset;
    private static Image softKeyBackImage;
    private static Image softKeyImage;
    public static Image bottomPanelImage;
    public static boolean bottomPanelShown;
    public static Image topPanelImage;
    private static int[] flashTable;
    /**
     * Number of text lines drawEnding allows for before the closing image. It is set to 7 on the
     * first ending frame, so the image starts 7 * lineHeight pixels below a fixed top offset of
     * 20.
     */
    public int endingLineCount = 0;
    private int shakeIndex = 0;
    private int shakeX = 0;
    private int shakeY = 0;
    private int shakeDuration = 7;
    /**
     * Values alternate in sign while their magnitude falls from 4 to 1, so stepping through them
     * in order swings back and forth with a shrinking amplitude. shakeOffsetCount holds the
     * length, 8.
     */
    /**
     * Per-frame shake offsets for the map, one entry per frame, applied to both axes at once.
     */
    private static final int[] shakeOffsets;
    public static int shakeOffsetCount;
    public static int shakeTimer;
    public static int shakeStrength;
    public static int[] scoreTable;
    private static Image starImage;
    private static int starX;
    private static int starY;
    private static int starColumns;
    private static int starRows;
    private Image bufferImage;
    public int dragStartX = 0;
    public int dragStartY = 0;
    public int dragEndX = 0;
    public int dragEndY = 0;
    private static String[] creditLines;
    public static String goldText;
    public static String scoreText;
    public static byte chapter;
    public static int chapterTimer;
    public static int chapterStep;
    public static boolean chapterShown;
    public static boolean chapterDone;
    public static int missionIndex;
    public static int missionStep;
    private static int missionTimer;
    public static int missionNumber;
    public static int missionTotal;
    public static String menuTitle;
    public static Image missionImage;
    public static byte missionState;

    // Toggles cheat mode once the whole key sequence has been entered
    private static void handleCheatKey(int keyCode) {
        if (cheatCode[cheatProgress] == keyCode) {
            cheatProgress++;
        } else {
            cheatProgress = 0;
        }
        // Resetting here as well as on a mismatch keeps cheatProgress a valid index for the next
        // call.
        if (cheatProgress == cheatCode.length) {
            cheatActive = !cheatActive;
            cheatProgress = 0;
        }
    }

    // Scrolls the ending text upward and shows the closing image once it has passed
    private void drawEnding(Graphics graphics, String text) {
        // The closing image is loaded only on the first call after resetToMenu, which sets
        // endingImage back to null. A load failure is caught and printed.
        if (endingImage == null) {
            try {
                endingImage = loadImage("/res/finished.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Black (0) fills the whole screen every frame, because the text moves and would otherwise
        // leave trails.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        endingScroll += 2;
        // 16777215 is 0xFFFFFF, which is white, used for the scrolling text.
        graphics.setColor(16777215);
        // endingScroll equals 2 only on the first call after a reset, so the line count is set
        // once per ending.
        if (endingScroll == 2) {
            endingLineCount = 7;
        }
        // The text starts half of (screenHeight - 100) down; the shift binds after the
        // subtraction. With 220 that is 60, so after 10 frames (endingScroll 20) its top is at y =
        // 40. Text is wrapped to screenWidth - 20 and starts 10 pixels from the left edge.
        drawWrappedText(graphics, text, 10, (screenHeight - 100 >> 1) - endingScroll, 17, screenWidth - 20, 24, screenHeight - 20);
        // On the first frame the screen is blacked out again after the text is drawn, so that
        // frame shows only black. Later frames skip this because endingCleared stays true.
        if (!endingCleared) {
            endingCleared = true;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // The closing image's top is 20 + 7 * lineHeight - endingScroll. Once that falls below 5,
        // the 2 added this frame is taken back, so the scroll freezes there and the soft keys
        // appear at the bottom.
        if (20 - endingScroll + endingLineCount * lineHeight < 5) {
            endingScroll -= 2;
            drawBottomBar(graphics, true, null, true, false);
            drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, 0, null, 0, 0);
        }
        // The image is drawn only once its top has risen above the bottom of the screen. It is
        // centred horizontally.
        if (20 - endingScroll + endingLineCount * lineHeight < screenHeight) {
            graphics.drawImage(endingImage, screenWidth - endingImage.getWidth() >> 1, 20 - endingScroll + endingLineCount * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (!endingCleared) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        endingCleared = true;
    }

    /**
     * Clears every flag that drawEnding and the result screens leave set, so a later ending starts
     * from scroll 0 with its first-frame clear and reloads its image. It then shows the menu and
     * plays the menu music.
     */
    private void resetToMenu() {
        endingScroll = 0;
        endingCleared = false;
        // gameState 0 with menuPage 1 and both menu indexes at 0 puts the cursor on the first item
        // of menu page 1.
        mode = 0;
        subState = 1;
        mainMenuIndex = 0;
        screenState = 0;
        introOpen = false;
        stageLoaded = false;
        destroyGame((byte) 0);
        playSound("ui.mid");
        // Releasing the reference lets the closing image be collected, and a null endingImage
        // makes drawEnding load it again next time.
        exitPending = false;
        endingImage = null;
    }
    // ============================================================================================
    /*
     * Runs the game's full-screen canvas. The constructor fills a static unit table, works out screen
     * offsets from the screen size, checks whether extra levels are unlocked, and loads two bitmap
     * fonts and a frame image. A thread running run() repaints about every 100 ms, advances
     * DataReader.levelTicks, and loads a stage while mode is 3; once quitRequested is set it ends the
     * application. Sound uses the parallel static arrays sfxFiles and players: playSound fills slots
     * lazily, and stopSound or releaseSounds empties them. Most state is static and shared with other
     * classes through canvasInstance and the public fields.
     */

    // cheat/debug mode
   public static boolean cheatActive;

    /**
     * Added to the x of the main-menu highlight images and, halved, to the target slide widths of
     * the check panels.
     */
   public static int offsetX;
    /**
     * Vertical shift applied to the check panels and to the enemy sprite in the attack animation.
     */
   public static int offsetY;

   public static BitmapFont font;
   public static BitmapFont dialogFont;
   public static int phase = 0;
   public static boolean extraLevelsUnlocked = false;
   public boolean started = false;
   public static boolean quitRequested = false;
   /**
    * Two-entry byte buffer shared through this static field.
    */
   public static byte[] hintCell = new byte[2];
   public static Game canvasInstance;
    /**
     * Top-level screen selector read by `keyPressed`: 0 title and menu, 1 battle, 2 base menus.
     * Starting a new game, a training run or a loaded game sets it to 3.
     */
    /**
     * The bottom bars use this to pick the left icon's frame: 2 selects frame 0, any other value
     * selects frame 2, but only while their other conditions hold.
     */
   public static byte mode = 0;
    /**
     * Read by the turn-change wipe: 0 continues into the player's turn, 1 tears the game down
     * through destroyGame.
     */
   public static int stageToLoad = 0;
    /**
     * Title-screen step within mode 0. 0 waits for the sound choice, 1 is the main menu, 3 the
     * load-slot list and 4 the sound option. 5 and 6 pass keys to `handleScrollKey`.
     */
   public static byte subState = 0;
    /**
     * Sound toggle for the pause menu's sound entry. Keys 2 and 5 both flip it, and after each key
     * it is true to play lastSoundName or false to stop sound.
     */
   private static boolean musicOn;
   public static int centerX = 0;
   public static int centerY = 0;
   /**
    * Rows are indexed by unit; each row needs at least 11 columns, because initUnitTable and
    * upgradeUnitTable write indices 0 to 10.
    */
    /**
     * Rows are indexed by unit id minus one. Column 1 is the number used in the unit's resource
     * file names, columns 2 to 5 are the four upgradeable stats, column 6 is 1 when owned and 0
     * when not, and column 9 times 100 is the shop price.
     */
    /**
     * Per-unit rows read by both lists: column 0 indexes icons and characterNames, column 1 names
     * the .act/.png sheet and indexes actorSheets, columns 2 to 5 feed the four stat bars, column
     * 6 picks the list (0 item list, 1 selection panel), and column 9 is printed multiplied by
     * 100.
     */
	/**
	 * Each row describes one unit; column 0 indexes characterNames and icons, and column 6 equal
	 * to 1 counts the unit as active.
	 */
   public static byte[][] unitTable;
   public static int teamMoney;
   public int menuY = 0;
   private static int panelHeight;
   public static DataReader battle;
   /**
    * Slot names, kept in step with players by index. A null or empty name marks a slot that
    * playSound may fill.
    */
   public static String[] sfxFiles;
   public static String midiSuffix;
   public static String defaultType;
    /**
     * Name of the sound that the pause menu's sound toggle plays when switched on; nothing is
     * played while it is null.
     */
   public static String lastSoundName;
    /**
     * Row pitch of the mission lists. Scrolling moves `listOffset` by this amount so the cursor
     * row stays inside the visible band.
     */
   public static byte rowHeight;

   private Image frameImage;
   /**
    * Writes fixed starting values into the first 12 rows, so unitTable must already hold that many
    * rows before the constructor calls this. It also resets teamMoney to 100.
    */
   private static void initUnitTable() {
      unitTable[0][0] = 1;
      unitTable[0][1] = 0;
      unitTable[0][2] = 40;
      unitTable[0][3] = 60;
      unitTable[0][4] = 40;
      unitTable[0][5] = 40;
      unitTable[0][7] = 1;
      unitTable[0][6] = 1;
      unitTable[0][8] = 1;
      unitTable[0][9] = 1;
      unitTable[0][10] = 85;
      unitTable[1][0] = 2;
      unitTable[1][1] = 1;
      unitTable[1][2] = 50;
      unitTable[1][3] = 50;
      unitTable[1][4] = 40;
      unitTable[1][5] = 30;
      unitTable[1][7] = 4;
      unitTable[1][6] = 1;
      unitTable[1][8] = 0;
      unitTable[1][9] = 1;
      unitTable[1][10] = 70;
      unitTable[2][0] = 3;
      unitTable[2][1] = 0;
      unitTable[2][2] = 40;
      unitTable[2][3] = 60;
      unitTable[2][4] = 40;
      unitTable[2][5] = 40;
      unitTable[2][7] = 1;
      unitTable[2][6] = 0;
      unitTable[2][9] = 1;
      unitTable[2][8] = 1;
      unitTable[2][10] = 85;
      unitTable[3][0] = 4;
      unitTable[3][1] = 0;
      unitTable[3][2] = 40;
      unitTable[3][3] = 60;
      unitTable[3][4] = 40;
      unitTable[3][5] = 40;
      unitTable[3][7] = 1;
      unitTable[3][6] = 0;
      unitTable[3][9] = 1;
      unitTable[3][8] = 1;
      unitTable[3][10] = 85;
      unitTable[4][0] = 5;
      unitTable[4][1] = 0;
      unitTable[4][2] = 40;
      unitTable[4][3] = 60;
      unitTable[4][4] = 40;
      unitTable[4][5] = 40;
      unitTable[4][7] = 1;
      unitTable[4][6] = 1;
      unitTable[4][9] = 1;
      unitTable[4][8] = 1;
      unitTable[4][10] = 85;
      unitTable[5][0] = 6;
      unitTable[5][1] = 1;
      unitTable[5][2] = 50;
      unitTable[5][3] = 50;
      unitTable[5][4] = 30;
      unitTable[5][5] = 30;
      unitTable[5][7] = 4;
      unitTable[5][6] = 0;
      unitTable[5][9] = 1;
      unitTable[5][8] = 0;
      unitTable[5][10] = 70;
      unitTable[6][0] = 7;
      unitTable[6][1] = 1;
      unitTable[6][2] = 50;
      unitTable[6][3] = 50;
      unitTable[6][4] = 30;
      unitTable[6][5] = 30;
      unitTable[6][7] = 4;
      unitTable[6][6] = 0;
      unitTable[6][9] = 1;
      unitTable[6][8] = 0;
      unitTable[6][10] = 70;
      unitTable[7][0] = 8;
      unitTable[7][1] = 2;
      unitTable[7][2] = 60;
      unitTable[7][3] = 40;
      unitTable[7][4] = 30;
      unitTable[7][5] = 20;
      unitTable[7][7] = 4;
      unitTable[7][6] = 0;
      unitTable[7][9] = 1;
      unitTable[7][8] = 1;
      unitTable[7][10] = 99;
      unitTable[8][0] = 9;
      unitTable[8][1] = 2;
      unitTable[8][2] = 60;
      unitTable[8][3] = 40;
      unitTable[8][4] = 30;
      unitTable[8][5] = 20;
      unitTable[8][7] = 4;
      unitTable[8][6] = 0;
      unitTable[8][9] = 1;
      unitTable[8][8] = 1;
      unitTable[8][10] = 99;
      unitTable[9][0] = 10;
      unitTable[9][1] = 3;
      unitTable[9][2] = 40;
      unitTable[9][3] = 60;
      unitTable[9][4] = 30;
      unitTable[9][5] = 20;
      unitTable[9][7] = 1;
      unitTable[9][6] = 0;
      unitTable[9][9] = 1;
      unitTable[9][8] = 0;
      unitTable[9][10] = 99;
      unitTable[10][0] = 11;
      unitTable[10][1] = 3;
      unitTable[10][2] = 40;
      unitTable[10][3] = 60;
      unitTable[10][4] = 30;
      unitTable[10][5] = 20;
      unitTable[10][7] = 1;
      unitTable[10][6] = 0;
      unitTable[10][9] = 1;
      unitTable[10][8] = 0;
      unitTable[10][10] = 99;
      unitTable[11][0] = 12;
      unitTable[11][1] = 1;
      unitTable[11][2] = 50;
      unitTable[11][3] = 50;
      unitTable[11][4] = 30;
      unitTable[11][5] = 30;
      unitTable[11][7] = 4;
      unitTable[11][6] = 0;
      unitTable[11][9] = 1;
      unitTable[11][8] = 1;
      unitTable[11][10] = 70;
      teamMoney = 100;
   }

   /**
    * Changes only rows whose column 6 is 0, and picks new values for columns 2 to 5 by the
    * category in column 1. Any level other than 0 or 1 leaves the table unchanged.
    */
   private static void upgradeUnitTable(int level) {
      for(int i = 0; i < unitTable.length; i++) {
         if (unitTable[i][6] == 0) {
            switch(level) {
            // Level 0 applies only to rows whose column 9 is 1 and then sets it to 3, so a second
            // call at level 0 does nothing more. Example: row 2 has category 0 and column 9 equal
            // to 1, so it gets 50, 70, 50, 50 and column 9 becomes 3.
            case 0:
               if (unitTable[i][9] == 1) {
                  switch(unitTable[i][1]) {
                  case 0:
                     unitTable[i][2] = 50;
                     unitTable[i][4] = 50;
                     unitTable[i][5] = 50;
                     unitTable[i][3] = 70;
                     break;
                  case 1:
                     unitTable[i][2] = 60;
                     unitTable[i][4] = 40;
                     unitTable[i][5] = 40;
                     unitTable[i][3] = 60;
                     break;
                  case 2:
                     unitTable[i][2] = 40;
                     unitTable[i][4] = 40;
                     unitTable[i][5] = 30;
                     unitTable[i][3] = 70;
                     break;
                  case 3:
                     unitTable[i][2] = 50;
                     unitTable[i][4] = 30;
                     unitTable[i][5] = 20;
                     unitTable[i][3] = 60;
                     break;
                  default:
                     break;
                  }

                  unitTable[i][9] = 3;
               }
               break;
            // Level 1 ignores column 9 and always sets it to 8. A category outside 0 to 3 keeps
            // its stats but still has column 9 overwritten.
            case 1:
               switch(unitTable[i][1]) {
               case 0:
                  unitTable[i][2] = 60;
                  unitTable[i][4] = 60;
                  unitTable[i][5] = 60;
                  unitTable[i][3] = 80;
                  break;
               case 1:
                  unitTable[i][2] = 70;
                  unitTable[i][4] = 50;
                  unitTable[i][5] = 50;
                  unitTable[i][3] = 70;
                  break;
               case 2:
                  unitTable[i][2] = 50;
                  unitTable[i][4] = 50;
                  unitTable[i][5] = 40;
                  unitTable[i][3] = 70;
                  break;
               case 3:
                  unitTable[i][2] = 60;
                  unitTable[i][4] = 40;
                  unitTable[i][5] = 30;
                  unitTable[i][3] = 70;
                  break;
               default:
                  break;
               }

               unitTable[i][9] = 8;
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Moves the menu down by half of the height beyond 220. Because the shift binds after the
    * subtraction, a height of 320 gives 34 + 50 = 84.
    */
   private void initLayout() {
      menuY = 34;
      menuY += screenHeight - 220 >> 1;
      panelHeight = 100;
   }

   /**
    * Does nothing if the slot already has a player. Any exception is printed and swallowed, so a
    * failed load can leave the name recorded next to a null player.
    */
   private static void loadSound(int slot, String fileName) {
      try {
         if (players[slot] == null) {
            sfxFiles[slot] = fileName;
            StringBuffer buffer = new StringBuffer("soundName = ");
            String name = sfxFiles[slot];
            System.out.println(buffer.append(name).toString());
            Class resourceClass = "".getClass();
            buffer = new StringBuffer("/res/");
            name = sfxFiles[slot];
            // Opens /res/<name> as a class resource. The content type is wavType when the name
            // ends with soundExtension, otherwise midiType.
            Player player = Manager.createPlayer(resourceClass.getResourceAsStream(buffer.append(name).toString()), sfxFiles[slot].endsWith(soundExtension) ? wavType : midiType);
            players[slot] = player;
            // Prefetching here lets a later start() begin with less delay.
            players[slot].prefetch();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Clears every name and player. An exception stops the loop at the failing slot, so later slots
    * keep their players.
    */
   private static void releaseSounds() {
      System.out.println("destroy");

      int i = 0;
      try {
         for(; i < players.length; i++) {
            sfxFiles[i] = null;
            if (players[i] != null) {
               players[i].deallocate();
               players[i].stop();
               players[i] = null;
            }
         }

         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reuses the slot whose name matches. Otherwise it takes the last slot with a null player, or
    * slot 0 if there is none.
    */
   public static void playSound(String name) {
      System.out.println(new StringBuffer("playerSound = ").append(name).toString());
      if (name == null)
         return;

      int index = -1;
      int counter = 0;

      // Both scans keep the last hit. With names {"a","b",null} and null only in slot 2, a new
      // name "c" gives index -1 and counter 2, so it loads into slot 2.
      for(int i = 0; i < sfxFiles.length; i++) {
         if(name.equals(sfxFiles[i]))
            index = i;

         if(players[i] == null)
            counter = i;
      }

      if (index == -1)
         index = counter;

      try {
         if (players[index] == null) {
            loadSound(index, name);
            // Playback starts only while musicOn is true. setLoopCount(-1) makes the player loop
            // indefinitely, and the stop() before it restarts a player that is already running.
            if(musicOn) {
               players[index].stop();
               players[index].setLoopCount(-1);
               players[index].start();
            }
         } else if(musicOn){
            players[index].stop();
            players[index].setLoopCount(-1);
            players[index].start();
         }
         // Records the slot's name for other code to read. This runs even when nothing was
         // started.
         lastSoundName = sfxFiles[index];
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Only the last started player found is stopped and closed. Its name becomes "" and its player
    * null, so playSound treats the slot as free.
    */
   public static void stopSound() {
      System.out.println("stop");
      int playingIndex = -1;

      try {
         for(int i = 0; i < sfxFiles.length; i++)
            if (players[i] != null && players[i].getState() == Player.STARTED) {
               playingIndex = i;
            }

         if (playingIndex != -1 && players[playingIndex] != null) {
            players[playingIndex].stop();
            players[playingIndex].close();
            players[playingIndex] = null;
            sfxFiles[playingIndex] = "";
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads screenWidth, screenHeight and Main.main, so these must be set before a Game is built.
    */
   public Game() {
      this.setFullScreenMode(true);
      initUnitTable();
      rowHeight = 16;
      battle = new DataReader(this);
      // mode ends at 0; the value 1 is overwritten right away.
      mode = 1;
      mode = 0;
      subState = 0;
      canvasInstance = this;
      // Centres a 176 by 220 area on the screen. A width of 240 gives offsetX (240-176)>>1 = 32.
      offsetX = screenWidth - 176 >> 1;
      offsetY = screenHeight - 220 >> 1;
      // centerX is half of width minus 12, and centerY is half the height minus 6.
      centerX = screenWidth - 12 >> 1;
      centerY = (screenHeight >> 1) - 6;
      Main.main.getURL();
      // A url of exactly "0" keeps extra levels locked; any other value unlocks them.
      if(Main.main.url.equals("0")) {
         extraLevelsUnlocked = false;
      } else {
         extraLevelsUnlocked = true;
      }
      try{
         dialogFont = new BitmapFont(new DataInputStream("".getClass().getResourceAsStream("/res/dialogFont.ssf")));
         font = new BitmapFont(new DataInputStream("".getClass().getResourceAsStream("/res/TipFont.ssf")));
         frameImage = Game.loadImage("/res/frame_item.png");
       }catch(Exception ex){
         ex.printStackTrace();
       }
      // Uses the dialog font loaded above, so it depends on dialogFont having loaded in the try
      // block.
      lineHeight = (byte)(dialogFont.ascent + dialogFont.descent);
   }

   /**
    * The loop checks quitRequested before each pass, so setting it ends the thread after the
    * current sleep and calls destroyApp(true).
    */
   public final void run() {
      while (!quitRequested) {
         this.repaint();
         // loadStage is called on every tick for as long as mode stays 3.
         if (mode == 3) loadStage(stageToLoad);
         try {
             // Goes up by one about every 100 ms, roughly ten steps a second. Interrupts are only
             // printed, so the loop keeps running.
             DataReader.levelTicks++;
             Thread.sleep(100L);
         } catch (Exception e) {
             e.printStackTrace();
         }
      }
      Main.main.destroyApp(true);
   }
    // ============================================================================================
    /*
     * Draws a sliding list of enabled unit rows with stat bars and a scrollbar, plus a coin counter,
     * and scrolls a text window in response to key codes. drawVehicleList walks the static unitTable
     * and reads confirmTimer, icons, characterNames and the row images, so these must be set before it
     * runs. The key handlers share messageIndex and messageY, always moving the index by one and the
     * offset by lineHeight in opposite directions so the two stay in step. Closing the text goes
     * through resetScroll.
     */

  public static boolean exitAsked = false;
  public static boolean debugSkip = false;
  public static boolean optionFlag = false;
    /**
     * Starts true. While inTraining is on and this is true, every key outside the pause screen
     * goes to handleTutorialKey. Each tutorial step in the unit menus sets it back to true and picks
     * the next trainingTexts entry.
     */
  public static boolean dialogOpen = true;
  public static boolean introOpen = false;
  private byte mainMenuIndex = 0;
  public static boolean hideTypeOne = false;
  public static boolean canSave = true;
    /**
     * Sub-screen within state 1. Values handled here: 0 map and unit selection, 2 game over, 4
     * pause menu, 5 unit command menu, 9 a three-way direction choice, and 11 or 13 passed to
     * battle. Screen 12 is entered after confirming skill 11.
     */
    /**
     * Sub-screen selector inside state 1: 0 map, 2 game over, 4 menus, 5 unit commands, 6 turn
     * wipe, 12 attack animation.
     */
  public static byte screenState = 0;
    /**
     * Screen to return to when the pause menu (screen 4) closes. It is saved each time -7 opens
     * that menu.
     */
  public static int prevState = 0;
  public static Image[] icons = new Image[20];

  private static Image loadingImage = null;
  private static int activeUnits;
  public static String[] characterNames;
    /**
     * Its height is the row pitch of the team list, used both for scrolling and for the
     * visible-window bounds.
     */
  private static Image rowImage;
  private static Image blackCover;
  public static int confirmTimer;
  public static boolean missionComplete;
    /**
     * Written by drawWrappedText with the number of line breaks it made, whether or not those
     * lines were visible.
     */
  public int lineCount = 0;
  private int messageY = 0;
  private int messageIndex = 0;
  /**
   * Lines visible at once; the index may reach lineCount - highlightSize + 1, so with 10 lines it
   * runs from 0 to 4.
   */
    /**
     * Set to 13 or 4 by resetScroll, and set to the number of visible lines each time a scroll box
     * is drawn.
     */
  private int highlightSize = 7;

  private void drawCoins(Graphics g, int x, int y)
  {
    g.drawImage(moneyPanelImage, x, y, 0);
    g.setColor(16776960);
    font.drawString(g, new StringBuffer().append("").append(teamMoney).toString(), x + moneyPanelImage.getHeight() + 36, y + 8, 24);
    // Restores the full-screen clip for later drawing.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private void drawVehicleList(Graphics g, int x, int y, int selected)
  {
    // Each row sits a quarter of the row image's width further right than the row before it.
    int hStep = rowImage.getWidth() >> 2;
    int itemX = 0;
    int rowIndex = -1;

    for (int i = 0; i < unitTable.length; i++) {
      if (unitTable[i][6] == 1) {
        rowIndex++;
        // Rows slide in from the right as confirmTimer grows, and a row never goes left of 64 plus
        // the centering margin. With x=200 and hStep=40, a confirmTimer of 2 puts row 0 at 120 and
        // row 2 at 200, before the margin is added.
        itemX = x - (confirmTimer - rowIndex) * hStep < 64 ? 64 + ((screenWidth - 176) >> 1) : x - (confirmTimer - rowIndex) * hStep + ((screenWidth - 176) >> 1);

        // Only rows inside the visible window are drawn
        if ((y + rowIndex * rowImage.getHeight() < 50 + ((screenHeight - 220) >> 1)) || (y + rowIndex * rowImage.getHeight() > 50 + ((screenHeight - 220) >> 1) + 2 * rowImage.getHeight())) {
          // rowIndex is raised before this test, so skipped rows still count toward matching
          // selected; the window is three rows tall, starting 50 below the vertically centered
          // top.
          continue;
        }
        g.drawImage(rowImage, itemX, y + rowIndex * rowImage.getHeight(), 0);
        g.setColor(65280);
        // The bar width is about a third of the table value: a value of 100 gives 34800 >> 10 = 33
        // pixels.
        g.fillRect(itemX + 62, y + rowIndex * rowImage.getHeight() + 16, 348 * unitTable[i][2] >> 10, 3);
        g.fillRect(itemX + 62, y + rowIndex * rowImage.getHeight() + 28, 348 * unitTable[i][3] >> 10, 3);
        g.fillRect(itemX + 62, y + rowIndex * rowImage.getHeight() + 22, 348 * unitTable[i][4] >> 10, 3);
        g.fillRect(itemX + 62, y + rowIndex * rowImage.getHeight() + 34, 348 * unitTable[i][5] >> 10, 3);
        // Clips to 30x30 so only that part of the icon image is drawn.
        g.setClip(itemX + 10, 6 + y + rowIndex * rowImage.getHeight(), 30, 30);
        g.drawImage(icons[unitTable[i][0]], itemX + 10, 6 + y + rowIndex * rowImage.getHeight(), 0);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (rowIndex == selected) {
          // The "van" entry shows the player's chosen name instead of the table name.
          if (unitNames[unitTable[i][0]].equals("van"))
            drawBottomBar(g, true, playerName, true, true);
          else if (unitNames[unitTable[i][0]].equals("bob"))
            drawBottomBar(g, true, "Samansha", true, true);
          else
            drawBottomBar(g, true, unitNames[unitTable[i][0]], true, true);
        }
        else
        {
          // Rows that are not selected are drawn under blackCover.
          g.drawImage(blackCover, itemX, y + rowIndex * rowImage.getHeight(), 0);
        }
      }
    }

    // itemX holds the last enabled row's position, so the scrollbar appears only once that row has
    // reached the clamped spot.
    if (itemX == 64 + ((screenWidth - 176) >> 1)) {
      g.setColor(8947882);
      g.fillRect(169 + ((screenWidth - 176) >> 1), 50 + ((screenHeight - 220) >> 1), 4, 120);
      g.setColor(16777215);
      // With 4 active units the thumb is 30 pixels tall, and selected 2 puts its top 60 pixels
      // down.
      g.fillRect(169 + ((screenWidth - 176) >> 1), 50 + ((screenHeight - 220) >> 1) + 120 / activeUnits * selected, 4, 120 / activeUnits);
    }
  }

  public static void completeMission()
  {
    // The state and flag are set before loading; a failed load is printed and the image stays
    // unset.
    screenState = 6;
    missionComplete = true;
    try {
      loadingImage = loadImage("/res/loading.png");
      explosionImage = loadImage("/res/baozha.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static void endPlayerTurn()
  {
    // Follows the list from head through nextIndex until it reaches -1.
    int i = GameBoard.unitList.head;
    while (i != -1) {
      Unit u = (Unit)GameBoard.unitList.get(i);
      // The two camp checks are independent, and only camp 0 units also get hasStarted.
      if ((hideTypeOne) && (u.camp == 1)) {
        u.state = 6;
      }
      if ((canSave) && (u.camp == 0)) {
        u.state = 6;
        u.hasStarted = true;
      }
      i = GameBoard.unitList.nextIndex[i];
    }
  }

  private void handleScrollKey(int keyCode) {
    // Key -7 scrolls down like key 6; keys 5 and 2 do nothing; -6 closes the text and resets the
    // menu index.
    switch (keyCode)
    {
    case 1:
      if (messageIndex > 0) {
        messageIndex -= 1;
        messageY += lineHeight;
      }
      break;
    case 6:
      if (messageIndex < lineCount - highlightSize + 1) {
        messageIndex += 1;
        messageY -= lineHeight;
      }
      break;
    case 5:
      break;
    case 2:
      break;
    case -7:
      if (messageIndex < lineCount - highlightSize + 1) {
        messageIndex += 1;
        messageY -= lineHeight;
      }
      break;
    case -6:
      introOpen = false;
      subState = 1;
      mainMenuIndex = 0;
      resetScroll();
    }
  }

  private void handleTutorialKey(int key, int soft)
  {
    // Soft key 6 saves the current screen in prevState and leaves before any key is handled.
    if (soft == 6) {
      prevState = screenState;
      screenState = 4;
      return;
    }

    switch (key)
    {
    case 1:
      if (messageIndex > 0) {
        messageIndex -= 1;
        messageY += lineHeight;
      }
      break;
    case 6:
      if (messageIndex < lineCount - highlightSize + 1) {
        messageIndex += 1;
        messageY -= lineHeight;
      }
      break;
    // At the bottom of the text, key 8 closes the dialog instead of scrolling.
    case 8:
      if (messageIndex < lineCount - highlightSize + 1) {
        messageIndex += 1;
        messageY -= lineHeight;
      } else {
        dialogOpen = false;
        resetScroll();
      }
      break;
    }
    // Soft key 7 closes the dialog after any scroll from the key.
    if (soft == 7) {
      dialogOpen = false;
      resetScroll();
    }
  }
    // ============================================================================================
    /*
     * Handles every key press for a MIDP Canvas game and routes it by the static `mode` field. Mode 0
     * is the title screen and main menu, stepped by `subState`. Mode 1 is the battle, where keys go to
     * `processKeyAction` in battle phase 1. Mode 2 is the base menus, picked by `menuMode` and `baseScreen`:
     * factory upgrades, mission list, trade and shop, and save. Starting, training or loading a game
     * sets mode 3. Changes use a two-press confirm: the first press sets `backPressed` and a question
     * in `messageText`, and a second press accepted by `handleSoftKey` commits. Money is taken when
     * a point or unit is picked, and pending points are refunded on cancel.
     */
    /**
     * The game's state lives mostly in static fields, so other classes can read and change it between
     * key presses. The key handler below only changes those fields and the cursors.
     */

    public static int cheatIndex = 0;
    public static boolean busy = false;
    public static AnimatedSprite activeRobot;
    /**
     * Set instead of calling startNextPart when the dialogue row that matches the current campaign
     * has enemy id "f1" or "f2".
     */
    public static boolean exitPending = false;
    public static boolean inMenu = false;
    public static boolean cheatFlag = false;
    public static boolean battleActive;
    public static boolean inTraining = false;
    private static Image bonusItems;
    private static int fadeLevel;
    /**
     * Title input is ignored until `fadeLevel` is greater than this limit, so key presses during
     * the first 20 counts of `fadeLevel` do nothing.
     */
    private static int idleLimit = 20;
    private static Image backgroundImage3;
    private static Image bgImage;
    private AnimatedSprite cachedRobot;
    /**
     * Set to 6 after an upward step of the main-menu cursor and to 1 after a downward step.
     */
    private byte cursorDir = -1;
    public static byte battlePhase = 0;
    public static boolean newGame = true;
    /**
     * Both slots are set to null whenever the pause menu closes, so the images are not held while
     * the game runs.
     */
    public static Image[] soundIcons = new Image[2];
    public static int animFrame;
    public static boolean stageLoaded = false;
    public static byte menuMode = 0;
    private static int ownedUnitCount;
    /**
     * Pending upgrade points and shop purchases subtract from this at once. Cancelling the upgrade
     * panel or pressing LEFT gives the points back.
     */
    public static int money;
    public static int upgradeCost = 60;
    public static int campaignLevel;
    private static int listScrollY = 50;
    private static int unitCursor;
    /**
     * Holds unit ids that start at 1, so each lookup into `unitTable` subtracts one.
     */
    private static byte[] ownedUnitIds = new byte[12];
    public boolean dirty = false;
    private int upgradeCursor;
    /**
     * One counter per upgrade row, indexed by `upgradeCursor` 0 to 3. Rows 0, 1, 2 and 3 add to
     * `unitTable` columns 2, 4, 3 and 5. Each counted point has already been paid at
     * `upgradeCost`.
     */
    private static int[] pendingUpgrades;
    private static boolean upgradeOpen;
    private static int statLeftX;
    private static int statRightX;
    private static int statLeftX2;
    private static int statRightX2;
    private static int spriteX;
    private static int spriteY;
    private static int infoX;
    private static int infoY;
    /**
     * Base-menu screen within menu mode 2: 0 factory, 1 mission list, 2 trade, 3 save. Any other
     * value goes to `handleMenuKey`, and -1 is set when a screen is left with the back key.
     */
    public static byte baseScreen;
    /**
     * Save slot reloaded by the retry choice on the game-over screen. It is turned into a string
     * name, so slot 2 loads "2".
     */
    private static int saveSlot;
    private static boolean awaitingInput;
    /**
     * Trade screen step. -1 (the default branch) chooses between 0, a mission list, and 1, the
     * unit shop, using `tradeChoice`.
     */
    public static byte tradeMode = -1;
    private int tradeChoice = 0;
    /**
     * A value of 0 or more means the mission at that index can be opened, and a negative value
     * means it is locked.
     */
    public static byte[] missionLocks;
    /**
     * Each row holds the campaign id in column 0 and the enemy id in column 1. Opening a briefing
     * copies them into `campaignId` and `enemyId`.
     */
    private static String[][] missionList;
    /**
     * Cursor into the mission list, clamped to the list bounds rather than wrapping. It is reset
     * to 0 when a new game starts.
     */
    public static int missionCursor;
    private static int listOffset;
    private static int activeMission = -1;
    private static boolean briefingOpen;
    public static int panelStartX;
    public static String bottomBarText;
    public static Graphics activeGraphics;
    public static int loadProgress;
    /**
     * When false, a unit whose hasStarted flag is set cannot be selected again on screen 0.
     */
    public static boolean allowRepair;
    public static int panelTick;
    public static byte[] nameLetters;
    public static int introScroll;
    /**
     * Horizontal scroll offset for the marquee mode of paintWrappedText. Positive values move the
     * text left.
     */
    private int marqueeOffset = 0;
    /**
     * When true, messageText is a notice for the player, such as an empty target or too little
     * energy. The key handler only sets it.
     */
    private boolean messageShown = false;
    private String messageText = "";
    // a confirmation dialog is open
    private boolean backPressed = false;
    /**
     * Growth step of the save panel. The panel is savePanelStep quarters of its full size.
     */
    private int savePanelStep;
    private boolean slotHighlightDown = false;
    private static int shopCursor;
    /**
     * Item-list frame x, y, width and height; while shopX0 is negative it slides right by a
     * quarter of the width per frame, then it is pinned at 2.
     */
    private static int shopX0;
    private static int shopX1 = 20;
    private static int shopX2 = 60;
    private static int shopX3 = 120;
    private static int marketPanelX;
    private static int shopItemCount;
    private static int shopItemIndex;
    /**
     * Index of the highlighted row among rows whose column 6 is 1, also used as the selection
     * scrollbar's thumb step.
     */
    private static int teamCursor;
    public static byte[] teamUnitIds;
    /**
     * Vertical scroll offset shared by both lists; a row is drawn only when its top lies between 5
     * and 5 plus two row heights, so about three rows show at once.
     */
    private static int briefingY = 5;
    private static Image bannerImage;
    /**
     * The value "0" selects the return-to-menu path at game over and leaves teamUnitIds
     * uncleared.
     */
    public static String campaignId;
    public static String enemyId;
    public static boolean detailSlideIn;
    public static boolean detailShown;
    public static int detailTick;
    /**
     * Set to 1 just before `saveGame` is called from the save screen.
     */
    public static int saveFlag;
    /**
     * Training text that a tutorial dialog shows. Each tutorial step stores one
     * Strings.trainingTexts entry here just after setting dialogOpen.
     */
    public static String tutorialText;

    /**
     * The raw key code goes to `handleCheatKey` before its sign is dropped. The absolute value
     * is then used both as `k` and to look up the game action `l`, where 1, 2, 5, 6 and 8 are the
     * MIDP UP, LEFT, RIGHT, DOWN and FIRE actions. While `inMenu` is set, every key goes to
     * `handleGameOverKey` and nothing else runs.
     */
    public final void keyPressed(int k) {
        handleCheatKey(k);
        k = Math.abs(k);
        int l = getGameAction(k);
        if (inMenu) {
            handleGameOverKey(k);
            return;
        }
        // A pending exit wins over every mode: key 6 resets the game, and other keys fall through
        // to the normal handling.
        if (exitPending && k == 6) {
            resetToMenu();
            return;
        }
        switch (mode) {
            case 0:
                switch (subState) {
                    case 0:
                        // Before the threshold is passed, every key on this first screen is
                        // ignored.
                        if (fadeLevel > idleLimit) {
                            if (l == Canvas.FIRE || k == 6) {
                                // FIRE or key 6 turns music on and starts "ui.mid". Key 7 turns it
                                // off but keeps the track name in `lastSoundName`, so turning
                                // sound on later in the options step plays it. Both go to the main
                                // menu with the cursor on the first item.
                                musicOn = true;
                                playSound("ui.mid");
                                subState = 1;
                                mainMenuIndex = 0;
                            }
                            if (k == 7) {
                                musicOn = false;
                                subState = 1;
                                mainMenuIndex = 0;
                                lastSoundName = "ui.mid";
                            }
                        }
                        break;
                    case 1:
                        // `introOpen` is set by the first menu item and marks the introduction
                        // page. On that page, FIRE starts a fresh campaign and other keys go to
                        // `handleScrollKey`. The return keeps the menu cursor code below from
                        // running.
                        if (introOpen) {
                            handleScrollKey(l);
                            if (l == Canvas.FIRE || l == -7) {
                                introOpen = false;
                                campaignId = "0";
                                enemyId = "0";
                                missionCursor = 0;
                                newGame = true;
                                // Locks every mission, then opens index 1. Index 0 stays locked
                                // because the list treats only values of 0 or more as open.
                                for (int j1 = 0; j1 < missionLocks.length; j1++) {
                                    missionLocks[j1] = -1;
                                }
                                missionLocks[1] = 0;
                                campaignLevel = 1;
                                // Restores this table to its starting values for a new campaign.
                                teamUnitIds = new byte[]{1, 2, 5, 5, -1, -1};
                                mode = 3;
                                animFrame = 0;
                                stageToLoad = 0;
                                // Resets the item table and loads the loading and explosion images
                                // needed once mode 3 begins. A failed image load is printed and
                                // the switch to mode 3 still happens.
                                initUnitTable();
                                try {
                                    loadingImage = loadImage("/res/loading.png");
                                    explosionImage = loadImage("/res/baozha.png");
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                                // Drops the title images and releases both robot sprites so they
                                // are not held during the campaign. Each is released only when
                                // non-null, then cleared.
                                bonusItems = null;
                                bannerImage = null;
                                backgroundImage3 = null;
                                bgImage = null;
                                if (activeRobot != null) {
                                    activeRobot.release();
                                }
                                activeRobot = null;
                                if (cachedRobot != null) {
                                    cachedRobot.release();
                                }
                                cachedRobot = null;
                            }
                            return;
                        }
                        switch (l) {
                            case 1:
                            case 2:
                                // Moving up skips index 5 while extra levels are locked. For
                                // example, from 6, UP gives 5, which is stepped again to 4. Moving
                                // up from 0 wraps to the last item without that check.
                                if (mainMenuIndex > 0) {
                                    mainMenuIndex--;
                                    if (!extraLevelsUnlocked && mainMenuIndex == 5) {
                                        mainMenuIndex--;
                                    }
                                } else { // wrap around to the last item
                                    mainMenuIndex = (byte) (menuItems.length - 1);
                                }
                                cursorDir = 6;
                                break;

                            case 5:
                            case 6:
                                // Moving down skips index 5 the same way: from 4, DOWN gives 5 and
                                // then 6 while extra levels are locked. Past the last item the
                                // cursor wraps to 0.
                                if (mainMenuIndex < menuItems.length - 1) {
                                    mainMenuIndex++;
                                    if (!extraLevelsUnlocked && mainMenuIndex == 5) {
                                        mainMenuIndex++;
                                    }
                                } else {
                                    mainMenuIndex = 0;
                                }
                                cursorDir = 1;
                                break;
                        }
                        // The selected index decides the action on FIRE. Items 1, 3, 4 and 6
                        // change `subState` and copy the item's text into `bottomBarText` as a
                        // heading.
                        if (l == Canvas.FIRE || l == -7) {
                            switch (mainMenuIndex) {
                                default:
                                    break;

                                case 0:
                                    // Opens the introduction page. The heading is the text before
                                    // the first colon, in upper case: "Introduction:..." gives
                                    // "INTRODUCTION". The next FIRE on that page starts the
                                    // campaign.
                                    introOpen = true;
                                    playerName = "Van";
                                    nameLetters = new byte[]{-1, -1, -1, -1, -1};
                                    introScroll = 0;
                                    bottomBarText = "Introduction:=This is a SRPG game set in a futuristic biochemical war. You can live the  emotion of the war by controlling various robots.= =Controls:=1.Use the Directional Pad or number keys 2,4,6,8 to move the cursor. =2.Press the OK key, left soft key or 5 key to confirm. =3.Press right soft key to go back. = =Instructions:=1.Robots can accumulate energy when attacking or being attacked. Once energy is full, a SPECIAL attack can be used and deals much more damage.=2.Attacks from different sides are different. Try to attack from the back and cause extra damage.".substring(0, "Introduction:=This is a SRPG game set in a futuristic biochemical war. You can live the  emotion of the war by controlling various robots.= =Controls:=1.Use the Directional Pad or number keys 2,4,6,8 to move the cursor. =2.Press the OK key, left soft key or 5 key to confirm. =3.Press right soft key to go back. = =Instructions:=1.Robots can accumulate energy when attacking or being attacked. Once energy is full, a SPECIAL attack can be used and deals much more damage.=2.Attacks from different sides are different. Try to attack from the back and cause extra damage.".indexOf(":")).toUpperCase();
                                    break;

                                case 1:
                                    subState = 3;
                                    bottomBarText = menuItems[1];
                                    break;

                                case 2:
                                    // Starts a training battle directly. It reuses campaign "0"
                                    // with enemy id "train" and the first training text as the
                                    // stage name, then loads the same two images as a new
                                    // campaign.
                                    inTraining = true;
                                    campaignId = "0";
                                    enemyId = "train";
                                    tutorialText = trainingTexts[0];
                                    inTraining = true;
                                    dialogOpen = true;
                                    mode = 3;
                                    animFrame = 0;
                                    stageToLoad = 0;
                                    initUnitTable();
                                    try {
                                        loadingImage = loadImage("/res/loading.png");
                                        explosionImage = loadImage("/res/baozha.png");
                                    } catch (Exception ex3) {
                                        ex3.printStackTrace();
                                    }
                                    break;

                                case 3:
                                    subState = 4;
                                    bottomBarText = menuItems[3];
                                    // The two sound icons are loaded only once. If either is still
                                    // null, both are loaded again, and a failure is printed while
                                    // the options step still opens.
                                    if (soundIcons[0] == null || soundIcons[1] == null) {
                                        try {
                                            soundIcons[0] = loadImage("/res/soundIcon0.png");
                                            soundIcons[1] = loadImage("/res/soundIcon1.png");
                                        } catch (Exception ex4) {
                                            ex4.printStackTrace();
                                        }
                                    }
                                    break;

                                case 4:
                                    subState = 5;
                                    bottomBarText = menuItems[4];
                                    break;

                                case 6:
                                    subState = 6;
                                    bottomBarText = menuItems[6];
                                    break;

                                case 5:
                                    Main.main.gotoURL(Main.main.url);
                                    break;

                                // The first FIRE on item 7 sets `exitAsked`. A second FIRE
                                // while it is set also sets `quitRequested`, which ends the run loop.
                                case 7:
                                    if (exitAsked) {
                                        quitRequested = true;
                                    }
                                    exitAsked = true;
                                    break;
                            }
                        }
                        // While `exitAsked` is set, the cursor is pinned to item 7 after every
                        // key. Key 7 clears the flag and frees the cursor on the next press.
                        if (exitAsked) {
                            mainMenuIndex = 7;
                        }
                        if (k == 7 && exitAsked) {
                            exitAsked = false;
                        }
                        break;

                    case 3:
                        switch (l) {
                            case -7:
                            case 8:
                                // Loading runs only while `slotHighlightSettled` is set, and the up and down
                                // keys clear it. A slot whose label equals label 4 is taken as
                                // empty and shows a message instead of loading.
                                if (slotHighlightSettled) {
                                    if (emptySlotLabels[saveSlot].equals(emptySlotLabels[4])) {
                                        messageShown = true;
                                        messageText = "IT'S EMPTY.";
                                    } else {
                                        // The slot number is passed as text, so slot 2 loads save
                                        // "2". The game then enters mode 3 in menu mode 2 with
                                        // `awaitingInput` set.
                                        loadGame(saveSlot + "");
                                        stageToLoad = 1;
                                        loadProgress = 2;
                                        mode = 3;
                                        menuMode = 2;
                                        allowRepair = false;
                                        animFrame = 0;
                                        stageLoaded = false;
                                        awaitingInput = true;
                                    }
                                }
                                break;

                            case 1:
                                slotHighlightDown = false;
                                slotHighlightSettled = false;
                                // Slots run from 0 to 3 and stop at the ends without wrapping.
                                // Each move restarts the marquee so the new slot is drawn at
                                // once.
                                if (saveSlot > 0) {
                                    saveSlot--;
                                    marqueeOffset = 0;
                                }
                                break;

                            case 6:
                                slotHighlightDown = true;
                                slotHighlightSettled = false;
                                if (saveSlot < 3) {
                                    saveSlot++;
                                    marqueeOffset = 0;
                                }
                                break;

                            default:
                                break;
                        }
                        // Key 7 leaves both the load and the sound screens and puts the cursor
                        // back on the first menu item.
                        if (k == 7) {
                            subState = 1;
                            mainMenuIndex = 0;
                        }
                        break;

                    case 4:
                        switch (l) {
                            case 8:
                                subState = 1;
                                mainMenuIndex = 0;
                                break;

                            default:
                                break;

                            // LEFT and RIGHT both toggle music. Turning it on replays the stored
                            // track when there is one, and turning it off stops it.
                            case 5:
                                musicOn = !musicOn;
                                if (musicOn) {
                                    if (lastSoundName != null) {
                                        playSound(lastSoundName);
                                    }
                                } else {
                                    stopSound();
                                }
                                break;

                            case 2:
                                musicOn = !musicOn;
                                if (musicOn) {
                                    if (lastSoundName != null) {
                                        playSound(lastSoundName);
                                    }
                                } else {
                                    stopSound();
                                }
                                break;
                        }
                        if (k == 7) {
                            subState = 1;
                            mainMenuIndex = 0;
                        }
                        break;

                    case 5:
                        handleScrollKey(l);
                        break;

                    case 6:
                        handleScrollKey(l);
                        break;
                }
                break;

            case 1:
                // In cheat mode, key '0' calls `completeMission` and key '1' sets `cheatFlag`. Both run
                // before the battle phase check, so they work in any phase.
                if (cheatActive) {
                    if (k == 48) {
                        completeMission();
                    }
                    if (k == 49) {
                        cheatFlag = true;
                    }
                }
                switch (state) {
                    case 1:
                        // Battle keys are handled only in phase 1 and are dropped while `busy` is
                        // set, unless a battle is active.
                        if (busy && !battleActive) {
                            break;
                        }
                        processKeyAction(l, k);
                        break;
                    default:
                        break;
                }
                return;

            case 2:
                // while a confirmation dialog is open only the soft keys pass
                if (backPressed && k != 7 && k != 6) {
                    return;
                }
                // Maps -7 to FIRE so the menus below only need to test for 8.
                if (l == -7) {
                    l = 8;
                }
                switch (menuMode) {
                    case 0:
                        // In menu mode 0, key 6 only sets `dirty`. Menu mode 1 drops all keys.
                        if (k == 6) {
                            dirty = true;
                        }
                        break;
                    case 1:
                        return;
                    case 2:
                        switch (baseScreen) {
                            case 0:
                                // The factory ignores keys while `busy` is set. Opening or closing
                                // the upgrade panel sets it.
                                if (busy) {
                                    return;
                                }
                                bottomBarText = "FACTORY AREA";
                                drawBottomBar(activeGraphics, true, bottomBarText, true, true);
                                if (k == 7) {
                                    // Back works in layers: it first closes an open confirm
                                    // dialog, then closes the upgrade panel with a refund, and
                                    // only then leaves the factory.
                                    if (backPressed) {
                                        backPressed = false;
                                    } else {
                                        if (upgradeOpen) {
                                            // leaving the upgrade panel refunds the pending points
                                            upgradeOpen = false;
                                            for (int j1 = 0; j1 < pendingUpgrades.length; j1++) {
                                                // Each pending point was paid for when added, so it
                                                // is refunded here. For example, pending {2,0,1,0}
                                                // at a cost of 60 returns 180.
                                                teamMoney += pendingUpgrades[j1] * upgradeCost;
                                                pendingUpgrades[j1] = 0;
                                            }
                                            busy = true;
                                            return;
                                        }
                                        upgradeCursor = 0;
                                        busy = true;
                                        dirty = true;
                                        panelTick = 0;
                                    }
                                }
                                switch (l) {
                                    case 1:
                                        // In the panel the four rows wrap: UP from row 0 goes to
                                        // row 3. In the unit list the cursor stops at 0 instead.
                                        if (upgradeOpen) {
                                            upgradeCursor--;
                                            if (upgradeCursor == -1) {
                                                upgradeCursor = 3;
                                            }
                                            break;
                                        }
                                        unitCursor--;
                                        if (unitCursor < 0) {
                                            unitCursor = 0;
                                            break;
                                        }
                                        // Keeps the selected row inside a three-row window that
                                        // starts at y 50. When the row's y falls below 50, the
                                        // list moves down one row height.
                                        if (listScrollY + unitCursor * rowImage.getHeight() < 50) {
                                            listScrollY += rowImage.getHeight();
                                        }
                                        break;
                                    case 2:
                                        // LEFT removes one pending point from the current row and
                                        // refunds its cost. It never goes below zero.
                                        if (upgradeOpen && pendingUpgrades[upgradeCursor] > 0) {
                                            pendingUpgrades[upgradeCursor]--;
                                            teamMoney += upgradeCost;
                                        }
                                        break;
                                    case 5:
                                        if (upgradeOpen) {
                                            if (teamMoney >= upgradeCost) {
                                                // A point is allowed only while the pending count
                                                // plus the current stat stays below 99. For example,
                                                // with a stat of 97, the first point gives 98 and is
                                                // allowed, and a second gives 99 and is refused.
                                                // This cap keeps the committed value below 99 in the
                                                // byte table.
                                                boolean valid = false;
                                                switch (upgradeCursor) {
                                                    case 0:
                                                        valid = pendingUpgrades[upgradeCursor] + unitTable[ownedUnitIds[unitCursor] - 1][2] < 99;
                                                        break;
                                                    case 1:
                                                        valid = pendingUpgrades[upgradeCursor] + unitTable[ownedUnitIds[unitCursor] - 1][4] < 99;
                                                        break;
                                                    case 2:
                                                        valid = pendingUpgrades[upgradeCursor] + unitTable[ownedUnitIds[unitCursor] - 1][3] < 99;
                                                        break;
                                                    case 3:
                                                        valid = pendingUpgrades[upgradeCursor] + unitTable[ownedUnitIds[unitCursor] - 1][5] < 99;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (valid) {
                                                    pendingUpgrades[upgradeCursor]++;
                                                    teamMoney -= upgradeCost;
                                                    break;
                                                }
                                                messageShown = true;
                                                messageText = "INVALID OPERATION";
                                                break;
                                            }
                                            // Having too little money is checked before the stat
                                            // cap, so a point the player cannot afford always
                                            // shows the money message.
                                            messageShown = true;
                                            messageText = "YOU DON'T HAVE ENOUGH MONEY.";
                                        }
                                        break;
                                    case 6:
                                        if (upgradeOpen) {
                                            upgradeCursor++;
                                            if (upgradeCursor == 4) {
                                                upgradeCursor = 0;
                                            }
                                            break;
                                        }
                                        unitCursor++;
                                        // The list cursor stops at the last owned unit, and
                                        // `activeUnits` must match the owned rows. After a shop
                                        // purchase it is recounted when the shop is closed.
                                        if (unitCursor > activeUnits - 1) {
                                            unitCursor = activeUnits - 1;
                                            break;
                                        }
                                        // Scrolls up one row once the selected row's y passes 50
                                        // plus two row heights. With rows 20 high, that is y 90,
                                        // the third visible row.
                                        if (listScrollY + unitCursor * rowImage.getHeight() > 50 + 2 * rowImage.getHeight()) {
                                            listScrollY -= rowImage.getHeight();
                                        }
                                        break;
                                    case 8:
                                        if (upgradeOpen) {
                                            // The commit happens only with the confirm dialog open
                                            // and `handleSoftKey` accepting the key. Pending
                                            // points are added to the unit's stats and the
                                            // counters restart at zero, with no refund since they
                                            // were already paid.
                                            if (backPressed && handleSoftKey(k)) {
                                                dirty = false;
                                                panelTick = 0;
                                                // The row-to-column mapping must match the cap check
                                                // above: row 1 goes to column 4 and row 2 to column
                                                // 3.
                                                unitTable[ownedUnitIds[unitCursor] - 1][2] += pendingUpgrades[0];
                                                unitTable[ownedUnitIds[unitCursor] - 1][3] += pendingUpgrades[2];
                                                unitTable[ownedUnitIds[unitCursor] - 1][4] += pendingUpgrades[1];
                                                unitTable[ownedUnitIds[unitCursor] - 1][5] += pendingUpgrades[3];
                                                pendingUpgrades = null;
                                                pendingUpgrades = new int[4];
                                                break;
                                            }
                                            // FIRE asks for confirmation only when at least one
                                            // point is pending. With none, it does nothing more
                                            // here.
                                            if (!backPressed && pendingUpgrades != null && pendingUpgrades[0] + pendingUpgrades[1] + pendingUpgrades[2] + pendingUpgrades[3] > 0) {
                                                backPressed = true;
                                                messageShown = false;
                                                messageText = "ARE YOU SURE?";
                                                marqueeOffset = 0;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Past this point, only FIRE with the upgrade panel closed is
                                // handled. It opens the panel for the unit under the cursor.
                                if (l != 8 && l != -7 || upgradeOpen) {
                                    return;
                                }
                                // open the upgrade panel for the selected unit
                                statLeftX = 70;
                                statRightX = 150;
                                statLeftX2 = 90;
                                statRightX2 = 170;
                                // The sprite starts that many pixels left of the origin and has
                                // the panel's text columns set around it.
                                spriteX = -statLeftX;
                                spriteY = 10;
                                infoX = panelStartX;
                                infoY = 10;
                                upgradeOpen = true;
                                dirty = false;
                                busy = true;
                                panelTick = 0;
                                unitSprite = null;
                                // The unit's column 1 byte is written in decimal into both file
                                // names, so a value of 3 loads "/res/3.act" and "/res/3.png".
                                unitSprite = new AnimatedSprite("/res/" + unitTable[ownedUnitIds[unitCursor] - 1][1] + ".act",
                                        "/res/" + unitTable[ownedUnitIds[unitCursor] - 1][1] + ".png");
                                return;
                            case 1:
                                // While a briefing is shown, all keys go to `handleTeamInput`.
                                if (briefingOpen) {
                                    handleTeamInput(l, k);
                                    return;
                                }
                                // Back closes the mission detail when one is open. Otherwise it
                                // leaves the mission screen.
                                if (k == 7) {
                                    if (activeMission == -1) {
                                        dirty = false;
                                        baseScreen = -1;
                                    } else {
                                        activeMission = -1;
                                        dirty = false;
                                    }
                                }
                                switch (l) {
                                    case 1:
                                        marqueeOffset = 0;
                                        if (activeMission == -1) {
                                            missionCursor--;
                                            if (missionCursor < 0) {
                                                missionCursor = 0;
                                            }
                                        }
                                        // The scroll check runs even when the cursor did not move,
                                        // for example with a detail open. The window is 65 pixels
                                        // at the top and three rows plus 75 pixels at the bottom.
                                        if (listOffset + missionCursor * rowHeight < 65) {
                                            listOffset += rowHeight;
                                        }
                                        break;
                                    case 6:
                                        marqueeOffset = 0;
                                        if (activeMission == -1) {
                                            missionCursor++;
                                            if (missionCursor > missionTitles.length - 1) {
                                                missionCursor = missionTitles.length - 1;
                                            }
                                        }
                                        if (listOffset + missionCursor * rowHeight > rowHeight * 3 + 55 + 20) {
                                            listOffset -= rowHeight;
                                        }
                                        break;
                                    case 8:
                                        // The first FIRE opens the detail for an unlocked mission.
                                        // A second FIRE opens the briefing and copies that
                                        // mission's campaign and enemy ids for the battle that
                                        // follows.
                                        if (activeMission == -1) {
                                            if (missionLocks[missionCursor] >= 0) {
                                                activeMission = missionCursor;
                                                dirty = false;
                                                detailShown = true;
                                                detailSlideIn = true;
                                                detailTick = 0;
                                                break;
                                            }
                                            messageShown = true;
                                            messageText = "MISSION IS LOCKED";
                                            break;
                                        }
                                        briefingOpen = true;
                                        teamCursor = 0;
                                        briefingY = 5;
                                        campaignId = missionList[missionCursor][0];
                                        enemyId = missionList[missionCursor][1];
                                        break;
                                    default:
                                        break;
                                }
                                // cheat: unlock every mission
                                if (cheatActive && k == 35) {
                                    // Starts at 1, so index 0 keeps whatever lock value it had.
                                    for (int j1 = 1; j1 < missionLocks.length; j1++) {
                                        missionLocks[j1] = 0;
                                    }
                                    return;
                                }
                                return;
                            case 2:
                                switch (tradeMode) {
                                    case 0:
                                        if (briefingOpen) {
                                            handleTeamInput(l, k);
                                            return;
                                        }
                                        // Back closes an open detail first. With none open, it
                                        // returns to the trade chooser by setting `tradeMode` to
                                        // -1.
                                        if (k == 7) {
                                            if (activeMission == -1) {
                                                dirty = false;
                                                tradeMode = -1;
                                            } else {
                                                activeMission = -1;
                                                dirty = false;
                                            }
                                        }
                                        switch (l) {
                                            case 1:
                                                marqueeOffset = 0;
                                                if (activeMission == -1) {
                                                    missionCursor--;
                                                    if (missionCursor < 0) {
                                                        missionCursor = 0;
                                                    }
                                                }
                                                if (listOffset + missionCursor * rowHeight < 65) {
                                                    listOffset += rowHeight;
                                                }
                                                return;
                                            case 6:
                                                marqueeOffset = 0;
                                                if (activeMission == -1) {
                                                    missionCursor++;
                                                    // This list stops one entry earlier than the mission
                                                    // screen, at the length of `missionTitles` minus 2.
                                                    // Opening a detail here needs no lock check.
                                                    if (missionCursor > missionTitles.length - 2) {
                                                        missionCursor = missionTitles.length - 2;
                                                    }
                                                }
                                                if (listOffset + missionCursor * rowHeight > 65 + rowHeight * 3) {
                                                    listOffset -= rowHeight;
                                                }
                                                return;
                                            case 8:
                                                if (activeMission == -1) {
                                                    activeMission = missionCursor;
                                                    detailShown = true;
                                                    detailSlideIn = true;
                                                    detailTick = 0;
                                                    return;
                                                }
                                                briefingOpen = true;
                                                dirty = false;
                                                return;
                                            default:
                                                return;
                                        }
                                    case 1:
                                        switch (l) {
                                            case 1:
                                                // Each cursor move in the shop releases and clears
                                                // the current unit sprite, so another one is built
                                                // for the new row. The list scrolls inside a
                                                // three-row window that starts at y 5.
                                                shopCursor--;
                                                if (shopCursor < 0) {
                                                    shopCursor = 0;
                                                    break;
                                                }
                                                if (briefingY + shopCursor * rowImage.getHeight() < 5) {
                                                    briefingY += rowImage.getHeight();
                                                }
                                                if (unitSprite != null) {
                                                    unitSprite.release();
                                                }
                                                unitSprite = null;
                                                break;
                                            case 6:
                                                shopCursor++;
                                                if (shopCursor > shopItemCount - 1) {
                                                    shopCursor = shopItemCount - 1;
                                                    break;
                                                }
                                                if (briefingY + shopCursor * rowImage.getHeight() > 5 + 2 * rowImage.getHeight()) {
                                                    briefingY -= rowImage.getHeight();
                                                }
                                                if (unitSprite != null) {
                                                    unitSprite.release();
                                                }
                                                unitSprite = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (k == 6) {
                                            // Buying needs two presses of key 6. The first press
                                            // checks the price, which is column 9 times 100 (a
                                            // value of 12 costs 1200), and the owned flag, then
                                            // opens the confirm dialog or shows why the purchase
                                            // is refused.
                                            if (backPressed && handleSoftKey(k)) {
                                                // buy the selected unit
                                                teamMoney -= unitTable[shopUnitRow][9] * 100;
                                                unitTable[shopUnitRow][6] = 1;
                                                if (unitSprite != null) {
                                                    unitSprite.release();
                                                }
                                                unitSprite = null;
                                                countShopItems();
                                                // Moves the cursor up one row so it stays inside the
                                                // shorter list, and scrolls back if that row is now
                                                // above the window.
                                                shopCursor--;
                                                if (shopCursor < 0) {
                                                    shopCursor = 0;
                                                    return;
                                                }
                                                if (briefingY + shopCursor * rowImage.getHeight() < 5) {
                                                    briefingY += rowImage.getHeight();
                                                }
                                                if (unitSprite != null) {
                                                    unitSprite.release();
                                                }
                                                unitSprite = null;
                                            } else if (!backPressed) {
                                                if (teamMoney >= unitTable[shopUnitRow][9] * 100 && unitTable[shopUnitRow][6] != 1) {
                                                    backPressed = true;
                                                    messageShown = false;
                                                    messageText = "ARE YOU SURE?";
                                                    marqueeOffset = 0;
                                                } else if (teamMoney < unitTable[shopUnitRow][9] * 100) {
                                                    messageShown = true;
                                                    messageText = "YOU DON'T HAVE ENOUGH MONEY.";
                                                } else if (unitTable[shopUnitRow][6] == 1) {
                                                    messageShown = true;
                                                    messageText = "INVALID OPERATION";
                                                }
                                            }
                                        }
                                        // Back with the dialog open only passes the key to
                                        // `handleSoftKey`. Otherwise it resets the shop layout
                                        // and leaves to the base menu. It also recounts owned
                                        // units so the factory list includes what was bought.
                                        if (k == 7) {
                                            if (backPressed) {
                                                handleSoftKey(k);
                                                return;
                                            }
                                            shopCursor = 0;
                                            shopX0 = -60;
                                            shopX1 = 20;
                                            shopX2 = 60;
                                            shopX3 = 120;
                                            marketPanelX = 0;
                                            briefingY = 5;
                                            tradeMode = -1;
                                            dirty = false;
                                            baseScreen = -1;
                                            activeUnits = 0;
                                            for (int j1 = 0; j1 < unitTable.length; j1++) {
                                                if (unitTable[j1][6] == 1) {
                                                    ownedUnitIds[activeUnits] = unitTable[j1][0];
                                                    activeUnits++;
                                                }
                                            }
                                            return;
                                        }
                                        return;
                                    default:
                                        // Chooser step: LEFT picks the list and RIGHT picks the
                                        // shop. FIRE makes the choice the current `tradeMode`, and
                                        // back leaves the trade screen.
                                        if (k == 7) {
                                            dirty = false;
                                            baseScreen = -1;
                                        }
                                        switch (l) {
                                            case 2:
                                                tradeChoice = 0;
                                                return;
                                            case 5:
                                                tradeChoice = 1;
                                                return;
                                            case 8:
                                                tradeMode = (byte) tradeChoice;
                                                countShopItems();
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                }
                            case 3:
                                if (k == 7) {
                                    if (backPressed) {
                                        backPressed = false;
                                    } else {
                                        dirty = false;
                                        baseScreen = -1;
                                        savePanelStep = 0;
                                    }
                                }
                                // Save slots run from 0 to 3 and stop at the ends.
                                switch (l) {
                                    case 1:
                                        if (saveSlot > 0) {
                                            saveSlot--;
                                            marqueeOffset = 0;
                                        }
                                        break;
                                    case 6:
                                        if (saveSlot < 3) {
                                            saveSlot++;
                                            marqueeOffset = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Key 6 first asks for confirmation. A second key 6 that
                                // `handleSoftKey` accepts sets `saveFlag`; the next frame shows
                                // the notice and saves to the chosen slot, named by its number.
                                if (k == 6) {
                                    if (backPressed && handleSoftKey(k)) {
                                        saveFlag = 1;
                                        return;
                                    }
                                    if (!backPressed) {
                                        backPressed = true;
                                        messageShown = false;
                                        messageText = "ARE YOU SURE TO SAVE THE GAME?";
                                        marqueeOffset = 0;
                                        return;
                                    }
                                }
                                return;
                            default:
                                // Any other stage value passes both the raw key and the game
                                // action to `handleMenuKey`.
                                handleMenuKey(k, l);
                                return;
                        }
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }
    // ============================================================================================
    /*
     * A canvas that routes key presses to either a four-button menu or a letter-grid name entry.
     * getGameAction maps raw codes and keypad digits to actions. In name entry, nameLetters holds
     * chosen letter indexes in order, ending at the first -1, and nameLength is the next free slot.
     * Confirming turns those indexes into playerName, then closes the battle reader.
     */


    /**
     * Pause menu submenu being shown, or -1 when the four-way chooser is active. It takes the
     * value of focusIndex (0 to 3) on confirm.
     */
	public static int pauseSubmenu = -1;
	private static int menuSlideX;
	private int buttonIndex;
	public static int nameLength;

	private static Image keyboardImage;
	// words.png holds 40 glyphs, 10 to a row: gridWidth - 1 columns and gridHeight rows.
	private static int gridWidth = 11, gridHeight = 4;

	private void handleMenuKey(int k, int ga) {
		switch(ga) {
			case UP:
				--buttonIndex;
				// The selection wraps within 0..3, so UP from 0 goes to 3 and DOWN from 3 goes to
				// 0.
				if(buttonIndex == -1) buttonIndex = 3;
				break;
			case DOWN:
				++buttonIndex;
				if(buttonIndex == 4) buttonIndex = 0;
				break;
			case FIRE:
				menuSlideX = 0;
				dirty = true;
				if(buttonIndex == 0) busy = true;
				break;
			default: break;
		}

		// Toggle the exit confirmation prompt
		if(k == 7){
			// Key 7 toggles the exit prompt. The exit block runs only for key 6 while the prompt
			// is open, and handleSoftKey is called only in that case because && short-circuits.
			backPressed = !backPressed;
			messageText = "DO YOU WANT TO EXIT ?";
			marqueeOffset = 0;
		}

		if(k == 6 && backPressed && handleSoftKey(k)){
			if(buttonIndex == 0) busy = true;
			mode = 0;
			subState = 1;
			mainMenuIndex = 0; screenState = 0;
			pauseSubmenu = -1; introOpen = false; stageLoaded = false;
			destroyGame((byte) 1);
			playSound("ui.mid");
		}



	}

	public final int getGameAction(int keyCode) {
		switch (keyCode) {
			case 1: case KEY_NUM2: return UP;
			case 2: case KEY_NUM8: return DOWN;
			case 3: case KEY_NUM4: return LEFT;
			case 4: case KEY_NUM6: return RIGHT;
			case 5: case KEY_NUM5: return FIRE;
			// Codes 6 and 7 become negative actions, and unknown codes become 0x2710, which
			// matches no case in the handlers shown.
			case 6:                return -7;
			case 7: case 11:       return -6;
			default: return 0x2710;
		}
	}

	public final void keyReleased(int _key) {
		// The result is discarded.
		getGameAction(Math.abs(_key));

	}

	private static void finishLoad() {
		try {
			battle.reset();
		} catch(Exception e) { e.printStackTrace(); }
		// The flag is cleared even if close throws.
		DataReader.active = false;
	}

	private void handleNameKey(int ga, int _key) {
		// Builds the player name from the chosen letters, first letter upper case
		if (_key == 6) {
			// Nothing happens on confirm unless at least one letter was entered.
			if (nameLetters[0] >= 0) {
				try {
					playerName = "";
					// Reading stops at the first -1 or at the array end, and only the first letter
					// is upper-cased.
					for (int i = 0; i < nameLetters.length && nameLetters[i] != -1; i++) {
						if (i == 0)
							playerName += Character.toUpperCase(alphabet[nameLetters[i]]);
						else
							playerName += alphabet[nameLetters[i]];
					}
					battle.reset();
					DataReader.nameEntryActive = false;
					keyboardImage = null;
				} catch (Exception e) { e.printStackTrace(); }
			}
			return;
		}

		switch (ga) {
			case UP:
				--cursorRow;
				if (cursorRow <= -1) cursorRow = gridHeight - 1;
				break;

			case DOWN:
				++cursorRow;
				if (cursorRow > gridHeight - 1) cursorRow = 0;
				break;

			case LEFT:
				--cursorCol;
				// Columns run 0..gridWidth-2, giving gridWidth-1 columns per row.
				if (cursorCol < 0) cursorCol = gridWidth - 2;
				break;

			case RIGHT:
				++cursorCol;
				if (cursorCol > gridWidth - 2) cursorCol = 0;
				break;

			case FIRE:
				if (nameLength < 0) nameLength = 0;
				// Once all slots are full, nameLength stays at the array length and further
				// letters are ignored.
				if (nameLength < nameLetters.length) {
					// For example, with gridWidth 7, column 2 and row 1 give index 2 + 1*6 = 8.
					nameLetters[nameLength] = (byte)(cursorCol + cursorRow * (gridWidth - 1));
					nameLength++;
				}
				break;

			case -6:
				// Delete the last entered letter
				if (nameLength >= nameLetters.length) {
					nameLength = nameLetters.length - 1;
					nameLetters[nameLength] = -1;
				} else if (nameLength > 0) {
					--nameLength;
					nameLetters[nameLength] = -1;
				}
				break;

			default:
				// Any action not handled above confirms the name, just like key 6.
				if (nameLetters[0] >= 0) {
					try {
						playerName = "";
						for (int i = 0; i < nameLetters.length && nameLetters[i] != -1; i++) {
							if (i == 0)
								playerName += Character.toUpperCase(alphabet[nameLetters[i]]);
							else
								playerName += alphabet[nameLetters[i]];
						}
						battle.reset();
						DataReader.nameEntryActive = false;
						keyboardImage = null;
					} catch (Exception e) { e.printStackTrace(); }
				}
				break;
		}
	}
    // ============================================================================================
    /*
     * Handles key presses for the in-game state of a turn-based grid battle and sends each one to the
     * handler for the current screen. Shared state lives in static fields that the game board, the
     * battle reader and the units also use. processKeyAction first checks the global overlays in a
     * fixed order: the battle exit shortcut, tutorial dialogs, name entry, loading and the pause
     * shortcut. Only then does it switch on screenState to run unit menus, movement and targeting
     * cursors, the map view, the game-over screen and the pause menu. Unit actions mark cells in
     * GameBoard.areaMarks and let the cursor move only over marked cells. Once an action is confirmed
     * or cancelled, the grid is replaced with a fresh zero-filled array.
     */

    public static int[] cheatKeys = {49, 57, 55, 55, 49, 49, 48, 54};
    /**
     * Unit under the targeting cursor while skill 10 or 11 is being aimed. It is set from
     * gameMap.unitAt on each cursor step and cleared to null when the skill is confirmed or
     * cancelled.
     */
    /**
     * Unit whose panel is shown while an attack or repair target is being chosen; cleared when a
     * group attack finds no one.
     */
    public static Unit hoverUnit;
    public static boolean paused = false;
    public static boolean needsRepaint = false;
    public static boolean inputLocked = false;
    public static int statIndex;
    /**
     * Four counters indexed by statIndex on the unit info panel (unit state 7); keys 2 and 5
     * raise and lower the selected one with no upper or lower bound.
     */
    public static int[] pendingDamage = new int[4];
    public static boolean statEditMode = false;
    /**
     * Grid x and y of the unit chosen as the single target of skill 11, copied just before the
     * handler switches to screen 12.
     */
    /**
     * Grid position of the unit hit when an attack animation ends; the two bytes are passed in
     * order to gameMap.unitAt.
     */
    public static byte[] targetPos = new byte[2];
    public static boolean tutorialMode = false;
    public static boolean inGame = false;
    /**
     * Top-level game state. processKeyAction acts only when this is 1, so keys in any other state
     * are ignored here.
     */
    /**
     * Top-level screen selector; drawScreen draws nothing unless it is 1.
     */
    public static byte state = 0;
    private static int introTimer = 0;
    /**
     * True while the map menu is open on screen 0. It is set by confirming on an empty cell
     * outside the tutorial and cleared only when the turn ends through entry 3.
     */
    private static boolean isMapView = false;
    /**
     * Map menu entry being highlighted or used: 0 scrolls the map, 1 forwards keys to
     * handleScrollKey, 3 ends the turn. No key sets the value 2.
     */
    /**
     * Highlighted entry of the map-view ring and, once mapEntryOpen is set, which panel is drawn: 0
     * grid, 1 text box, 3 confirm dialog.
     */
    private static int mapMenuEntry = 0;
    /**
     * True once a map menu entry has been opened with confirm. While true, keys act inside that
     * entry instead of moving the highlight between entries.
     */
    private static boolean mapEntryOpen = false;
    /**
     * When true, the map-view ring shrinks each frame instead of growing.
     */
    private static boolean closing = false;
    /**
     * Raised together with mapEntryOpen when a map menu entry is opened, and lowered whenever an
     * entry or the pause menu is closed, or the game is destroyed.
     */
    private static boolean mapHidden = false;
    /**
     * Pause menu focus on a two-by-two grid laid out as 0 1 over 2 3. Keys 1 and 6 move between
     * rows and keys 2 and 5 move between columns, and pressing past an edge does nothing.
     */
    public static int focusIndex;
    /**
     * Resource prefix for the attacker on screen 12. It is built as "/res/" plus the attacker's
     * unitType, for example "/res/3" for type 3.
     */
    public static String iconPath = "/res/2";
    /**
     * Index of the attack-animation sequence being played; also selects the frameEventTable row
     * together with the unit type.
     */
    private static byte attackSequence = 0;
    /**
     * Target's unitType as a string for screen 12, built by appending the number to an empty
     * string; type 2 gives "2".
     */
    public static String targetType = "";
    /**
     * Set to 40 together with cellPadding set to 20 each time skill 11 switches to screen 12.
     */
    /**
     * Horizontal adjustment of the enemy sprite, accumulated from frameOffsetTable while the second
     * sequence plays.
     */
    public static int cellSize = 30;
    /**
     * Vertical adjustment of the enemy sprite, accumulated from frameOffsetTable alongside cellSize.
     */
    public static int cellPadding = 20;
    /**
     * Number of frameOffsetTable triples already applied.
     */
    public static int animIndex = 0;
    /**
     * Last unit-menu state that was entered. Starts at -1, is set to 1 when move is chosen, and
     * goes back to 0 on cancel. The move setup clears the stored path only when this is not
     * already 1.
     */
    /**
     * Unit state the command ring hands back to when it finishes closing; the value 3 also marks
     * the state-3 ring as already opened.
     */
    private static int lastState = -1;
    /**
     * Vertical slide of the bottom panel, measured up from the screen's bottom edge. Below 30 it
     * grows by actionMode on each bar draw, and it is pinned at 30 once it reaches or passes 30.
     */
    public static int bottomOffset = 0;
    /**
     * Once set by key -6 in the unit action menu, confirm is ignored there until the unit is moved
     * back to its starting cell.
     */
    /**
     * Set when a command was carried out, so the closing ring also returns screenState to 0.
     */
    private static boolean actionDone;
    /**
     * Action highlighted in unit state 3: 0 and 1 pick skills 11 and 10, 2 skips to facing, and 3
     * picks skill 12. Only 2 can be chosen when the unit's attackPower is 0 or less.
     */
    /**
     * Selected entry in the state-3 ring: 0 special, 1 normal, 2 hold, 3 group.
     */
    public static int attackMode = 0;
    /**
     * Unit being commanded. It is re-read from the cell under the cursor on every screen-0 key
     * outside battle, and it is handed to the next ready camp-0 unit when a facing is confirmed.
     */
    public static Unit activeUnit;
    /**
     * Saved facing during skill 12 aiming, so a key that maps to no direction (-1) leaves the
     * facing unchanged.
     */
    public static byte cursorMode;
    /**
     * Zeroed at the start of each action so its animation times from the beginning. The -6 key in
     * the unit action menu sets it to 36 instead.
     */
    private static int actionTimer = 0;
    /**
     * Grid column of the active unit when it was selected. Together with startY it lets the cancel
     * in unit state 3 put a moved unit back.
     */
    private static int startX = 0;
    private static int startY = 0;
    private static int spriteDelay = 0;
    private static int spriteFrame = 0;
    /**
     * True while the unit info panel is open. The neutral-unit info key checks it so the panel's
     * animation is not rebuilt while it is showing.
     */
    /**
     * True slides the check panels in, false slides them out.
     */
    private static boolean helpVisible;
    /**
     * Indexed by unitType to build the image file name when a unit confirms its facing. That
     * reload is skipped for unitType 5.
     */
    public static String[] robotNames = {"test", "airman", "tank", "repairman"};
    /**
     * Choice on screen 9: keys 1, 2 and 5 set 0, 1 and 2; other keys leave it unchanged.
     */
    public static byte cursorDirection = 0;
    /**
     * Each row holds at least four strings: campaign id, enemy id, and two values passed to
     * startNextPart. The first row matching both campaignId and enemyId is used.
     */
    public static String[][] dialogueTable;
    public static GameBoard gameMap;
    public static int cursorX;
    /**
     * Four flags set when map scrolling reaches a limit: index 3 and 0 for the two vertical
     * limits, 2 and 1 for the two horizontal limits. Any further scroll in the other direction
     * clears them.
     */
    /**
     * Flags that suppress the map arrows in paintMapGrid: index 3 the top arrow, 2 the left, 1 the
     * right and 0 the bottom.
     */
    public static boolean[] hiddenArrows;
    public static int animTick;
    /**
     * False while the move or attack setup is opening and true once a targeting area has been
     * marked for skill 10, 11 or 12.
     */
    public static boolean attackAreaShown;
    /**
     * Snapshot of offsetX taken when a map menu entry is opened.
     */
    /**
     * lastOffsetX, messageY and messageIndex are scroll offsets for the text boxes. messageY moves
     * the text vertically, and messageIndex moves the scrollbar thumb down 2 pixels per step.
     */
    private int lastOffsetX = 0;
    private static int moveTick;
    /**
     * Set to 1 at the start or end of most actions and to 6 when a destination choice is
     * cancelled.
     */
    /**
     * Closing step of the rings, doubled after each use; also the opening step of the state-3
     * ring.
     */
    public static int actionMode;
    /**
     * Opening step of the state-0 and map-view rings, doubled before each use.
     */
    public static int animSpeed;

    /**
     * Dispatches one key event. keycode is matched against direction and confirm codes, and
     * keyType carries separate events such as 6, 7 and 51. Checks run in strict priority order,
     * and each early return stops the key from reaching any screen handler. Most branches change
     * shared static state and the active unit rather than returning a value.
     */
    private void processKeyAction(int keycode, int keyType) {
        // Only state 1 has key handling; any other state drops the key.
        switch (state) {

            case 1:
                // During a battle, outside the pause screen, with no pause submenu and no name
                // entry, key -6 looks up the current campaign and enemy in dialogueTable. The
                // first matching row decides the result.
                if (screenState != 4 && battleActive && keycode == -6
                        && pauseSubmenu == -1 && !DataReader.nameEntryActive) {
                    for (int i = 0; i < dialogueTable.length; i++) {
                        if (campaignId.equals(dialogueTable[i][0])
                                && enemyId.equals(dialogueTable[i][1])) {
                            // Rows whose enemy id is "f1" or "f2" raise exitPending instead of
                            // passing the row's third and fourth strings to startNextPart.
                            if (dialogueTable[i][1].equals("f1")
                                    || dialogueTable[i][1].equals("f2")) {
                                exitPending = true;
                                return;
                            } else {
                                // The running script ends first, so the next part's own
                                // script can start.
                                battle.reset();
                                resetTurnFlags();
                                startNextPart(dialogueTable[i][2], dialogueTable[i][3]);
                                return;
                            }
                        }
                    }
                    // Returns even when no row matched, so during an active battle key -6 never
                    // reaches the screen handlers.
                    return;
                }
                // A tutorial dialog takes every key while dialogOpen is true, except on the pause
                // screen, so the player must get through it before giving any command.
                if (dialogOpen && screenState != 4 && inTraining) {
                    handleTutorialKey(keycode, keyType);
                    return;
                }
                // Name entry comes before loading, and both come before the pause shortcut. While
                // loading is active, any key calls finishLoad.
                if (DataReader.nameEntryActive) {
                    handleNameKey(keycode, keyType);
                    return;
                } else if (DataReader.loadingActive) {
                    finishLoad();
                    return;
                } else if (keycode == -7 && pauseSubmenu == -1
                        && screenState != 4 && !isMapView) {
                    prevState = screenState;
                    screenState = 4;
                    return;
                } else if (!battleActive || screenState == 4) {
                    switch (screenState) {
                        case 5:
                            // Stat editing on screen 5. Keys 1 and 6 move statIndex between
                            // stats, and keys 2 and 5 lower or raise the selected stat. Values are
                            // not clamped, so they can go below zero. For example, hp 10 at index
                            // 2 becomes 5 after one key 2 and 0 after two.
                            if (statEditMode) {
                                switch (keycode) {
                                    case 1:
                                        statIndex--;
                                        if (statIndex < 0) {
                                            statIndex = 7;
                                        }
                                        break;
                                    case 6:
                                        statIndex++;
                                        if (statIndex > 7) {
                                            statIndex = 0;
                                        }
                                        break;

                                }
                                // Indices 0, 5 and 7 (stepLimit, energy, dodgeRate) change by 1
                                // per key. The others (attackPower, hp, defense, attackRange, maxHp) change by
                                // 5.
                                switch (statIndex) {
                                    case 0:
                                        if (keycode == 2) {
                                            activeUnit.stepLimit--;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.stepLimit++;
                                        }
                                        break;
                                    case 1:
                                        if (keycode == 2) {
                                            activeUnit.attackPower -= 5;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.attackPower += 5;
                                        }
                                        break;
                                    case 2:
                                        if (keycode == 2) {
                                            activeUnit.hp -= 5;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.hp += 5;
                                        }
                                        break;
                                    case 3:
                                        if (keycode == 2) {
                                            activeUnit.defense -= 5;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.defense += 5;
                                        }
                                        break;
                                    case 4:
                                        if (keycode == 2) {
                                            activeUnit.attackRange -= 5;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.attackRange += 5;
                                        }
                                        break;
                                    case 5:
                                        if (keycode == 2) {
                                            activeUnit.stars--;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.stars++;
                                        }
                                        break;
                                    case 6:
                                        if (keycode == 2) {
                                            activeUnit.maxHp -= 5;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.maxHp += 5;
                                        }
                                        break;
                                    case 7:
                                        if (keycode == 2) {
                                            activeUnit.dodgeRate--;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.dodgeRate++;
                                        }
                                        break;
                                }
                                // keyType 7 leaves stat editing. The break that follows skips the
                                // unit menu for this key in every case.
                                if (keyType == 7) {
                                    statEditMode = false;
                                }
                                break;
                            }
                            // Only units that are not camp 1 and not spinning take commands. Other
                            // units fall through to the info-panel keys after this block.
                            if (activeUnit.camp != 1 && !activeUnit.spinning) {
                                // The unit's state decides which submenu reads the key: 0 action
                                // menu, 1 choosing a destination, 3 choosing an action, 6 choosing
                                // a facing, 7 info panel.
                                switch (activeUnit.state) {
                                    case 0:
                                        // bottomOffset is the highlighted entry: 0 move, 1 attack
                                        // (shown as REPAIR for unitType 3), 2 skip, 3 check.
                                        // Entries 1 and 3 can be highlighted only when the unit's
                                        // attackPower is above 0.
                                        switch (keycode) {
                                            case 1:
                                                actionType = 0;
                                                bottomBarText = "MOVE";
                                                break;
                                            case 6:
                                                actionType = 2;
                                                break;
                                            case 2:
                                                if (activeUnit.attackPower > 0) {
                                                    actionType = 1;
                                                    bottomBarText = "ATTACK";
                                                    if (activeUnit.unitType == 3) {
                                                        bottomBarText = "REPAIR";
                                                    }
                                                }
                                                break;
                                            case 8:
                                                // After key -6 has set actionDone, confirm does
                                                // nothing in this menu until the cancel in unit
                                                // state 3 clears the flag.
                                                if (actionDone) {
                                                    break;
                                                }
                                                switch (actionType) {
                                                    case 0:
                                                        if (inTraining) {
                                                            dialogOpen = true;
                                                            tutorialText = Strings.trainingTexts[3];
                                                        }
                                                        // Marks the cells the unit can reach within
                                                        // stepLimit; the third argument is -1 here, not the
                                                        // 0 or 1 used for attacks. The destination cursor
                                                        // can then move only onto those cells.
                                                        activeUnit.markMoveRangeOnGrid(activeUnit.stepLimit, true, -1);
                                                        attackAreaShown = false;
                                                        loadMoveImage(0x88000000);
                                                        // The stored path is cleared and lastState set to 1
                                                        // only on the first entry. Choosing move again while
                                                        // lastState is still 1 keeps the previous path.
                                                        if (lastState != 1) {
                                                            activeUnit.path = null;
                                                            lastState = 1;
                                                            actionMode = 1;
                                                        }
                                                        break;

                                                    // Attack goes straight to state 3 without moving, so
                                                    // startX and startY still equal the current cell and
                                                    // a later cancel puts the unit where it already is.
                                                    case 1:
                                                        if (inTraining) {
                                                            dialogOpen = true;
                                                            tutorialText = Strings.trainingTexts[4];
                                                        }
                                                        attackAreaShown = false;
                                                        loadMoveImage(0x88000000);
                                                        activeUnit.setState((byte) 3);
                                                        actionTimer = 0;
                                                        animTick = 0;
                                                        break;
                                                    // Skip clears the grid and goes straight to the
                                                    // facing choice (state 6), so the unit neither moves
                                                    // nor acts.
                                                    case 2:
                                                        actionTimer = 0;
                                                        animTick = 0;
                                                        actionMode = 1;
                                                        moveTick = 0;
                                                        GameBoard.areaMarks = null;
                                                        GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                        if (inTraining) {
                                                            dialogOpen = true;
                                                            tutorialText = Strings.trainingTexts[7];
                                                        }
                                                        activeUnit.setState((byte) 6);
                                                        break;
                                                    // Check opens the info panel and builds its
                                                    // animation from the unit's type. For example,
                                                    // unitType 2 loads "/res/2.act" with "/res/2.png".
                                                    case 3:
                                                        if (inTraining) {
                                                            dialogOpen = true;
                                                            tutorialText = Strings.trainingTexts[8];
                                                        }
                                                        activeUnit.setState((byte) 7);
                                                        actionTimer = 0;
                                                        helpVisible = true;
                                                        spriteFrame = 0;
                                                        spriteDelay = 0;
                                                        unitSprite = null;
                                                        unitSprite = new AnimatedSprite(
                                                                (new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".act").toString(),
                                                                (new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".png").toString());
                                                        break;

                                                }
                                                break;
                                            // Key 5 highlights check only for units with positive
                                            // attackPower that are not unitType 5.
                                            case 5:
                                                if (activeUnit.attackPower > 0 && activeUnit.unitType != 5) {
                                                    actionType = 3;
                                                    bottomBarText = "CHECK";
                                                }
                                                break;
                                            // Key -6 in the action menu resets the grid and timer
                                            // but leaves the unit in state 0, and sets actionDone
                                            // so later confirms are ignored.
                                            case -6:
                                                lastState = 0;
                                                actionTimer = 36;
                                                actionMode = 1;
                                                GameBoard.areaMarks = null;
                                                GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                actionDone = true;
                                                break;

                                        }
                                        break;
                                    // Destination choice. Keys 1, 6, 2 and 5 ask findNeighbor for
                                    // directions 0 to 3. The cursor moves only when the neighbour
                                    // is found in reachCells by a linear scan, so it can never
                                    // leave the marked area.
                                    case 1:
                                        byte[] neighbor;
                                        switch (keycode) {
                                            case 1:
                                                neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                        (byte) 0, (byte) -1);
                                                if (neighbor != null) {
                                                    for (int i = 0; i < activeUnit.reachCells.length; i++) {
                                                        if (activeUnit.reachCells[i][0] == neighbor[0]
                                                                && activeUnit.reachCells[i][1] == neighbor[1]) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            break;
                                                        }
                                                    }
                                                }
                                                break;

                                            case 6:
                                                neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                        (byte) 1, (byte) -1);
                                                if (neighbor != null) {
                                                    for (int i = 0; i < activeUnit.reachCells.length; i++) {
                                                        if (activeUnit.reachCells[i][0] == neighbor[0]
                                                                && activeUnit.reachCells[i][1] == neighbor[1]) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            break;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 2:
                                                neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                        (byte) 2, (byte) -1);
                                                if (neighbor != null) {
                                                    for (int i = 0; i < activeUnit.reachCells.length; i++) {
                                                        if (activeUnit.reachCells[i][0] == neighbor[0]
                                                                && activeUnit.reachCells[i][1] == neighbor[1]) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            break;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 5:
                                                neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                        (byte) 3, (byte) -1);
                                                if (neighbor != null) {
                                                    for (int i = 0; i < activeUnit.reachCells.length; i++) {
                                                        if (activeUnit.reachCells[i][0] == neighbor[0]
                                                                && activeUnit.reachCells[i][1] == neighbor[1]) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            break;
                                                        }
                                                    }
                                                }
                                                break;

                                            // Confirm asks the unit to find a path to the cursor
                                            // cell and zeroes both timers so the movement
                                            // animation starts from its first frame.
                                            case 8:
                                                activeUnit.findPath();
                                                actionTimer = 0;
                                                animTick = 0;
                                                break;
                                            // Cancel drops the path, puts the cursor back on the
                                            // unit and returns to the action menu. It also clears
                                            // the marked area by allocating a new grid, since Java
                                            // zero-fills new byte arrays.
                                            case -6:
                                                activeUnit.path = null;
                                                gameMap.setCursor(activeUnit.gridX, activeUnit.gridY);
                                                activeUnit.setState((byte) 0);
                                                lastState = activeUnit.state;
                                                actionTimer = 0;
                                                animTick = 0;
                                                actionMode = 6;
                                                GameBoard.areaMarks = null;
                                                GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                break;

                                        }
                                        break;
                                    case 3:
                                        // Cancel before choosing an action: put the unit back where it started
                                        if (keycode == -6 && activeUnit.skillType == 0) {
                                            // The old cell is marked -128 before gridX and gridY
                                            // are changed back. Doing it afterwards would blank
                                            // the starting cell and leave the unit's id on the
                                            // cell it moved to.
                                            gameMap.cellUnitIds[activeUnit.gridY][activeUnit.gridX] = -128;
                                            activeUnit.gridX = (byte) startX;
                                            activeUnit.gridY = (byte) startY;
                                            activeUnit.centerPos();
                                            gameMap.cellUnitIds[activeUnit.gridY][activeUnit.gridX] = activeUnit.id;
                                            gameMap.setCursor(activeUnit.gridX, activeUnit.gridY);
                                            activeUnit.setState((byte) 0);
                                            activeUnit.skillType = 0;
                                            hoverUnit = null;
                                            activeUnit.path = null;
                                            lastState = 0;
                                            GameBoard.areaMarks = null;
                                            actionTimer = 0;
                                            actionMode = 1;
                                            moveTick = 0;
                                            GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                            // Clearing actionDone lets the action menu accept
                                            // confirm again after the unit has been put back.
                                            actionDone = false;
                                        }
                                        // After the restore above, skillType is 0, so the same -6
                                        // key then reaches the default branch, which has no case
                                        // for -6 and changes nothing further.
                                        switch (activeUnit.skillType) {
                                            // Skills 10 and 11 share one aiming cursor. A step is
                                            // allowed only onto a cell whose grid value is -1 or
                                            // 1. Each step updates hoverUnit and turns the unit to
                                            // face the direction of the step.
                                            case 10:
                                            case 11:
                                                switch (keycode) {
                                                    // Cancel drops the skill, returns to the action
                                                    // choice (state 3) and clears the marked grid.
                                                    case -6:
                                                        activeUnit.skillType = 0;
                                                        activeUnit.skillIndex = 0;
                                                        hoverUnit = null;
                                                        activeUnit.setState((byte) 3);
                                                        gameMap.setCursor(activeUnit.gridX, activeUnit.gridY);
                                                        actionTimer = 0;
                                                        animTick = 0;
                                                        actionMode = 1;
                                                        moveTick = 0;
                                                        GameBoard.areaMarks = null;
                                                        GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                        break;
                                                    case 1:
                                                        neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                                (byte) 0, (byte) -1);
                                                        // moveGrid is indexed row first, so neighbor[1] (y)
                                                        // selects the row and neighbor[0] (x) the column,
                                                        // the same order as unitIds.
                                                        if (neighbor != null && (GameBoard.areaMarks[neighbor[1]][neighbor[0]] == -1
                                                                || GameBoard.areaMarks[neighbor[1]][neighbor[0]] == 1)) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            hoverUnit = gameMap.getUnitAt(neighbor[0], neighbor[1]);
                                                            gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            activeUnit.facing = 0;
                                                        }
                                                        break;
                                                    case 6:
                                                        neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                                (byte) 1, (byte) -1);
                                                        if (neighbor != null && (GameBoard.areaMarks[neighbor[1]][neighbor[0]] == -1
                                                                || GameBoard.areaMarks[neighbor[1]][neighbor[0]] == 1)) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            hoverUnit = gameMap.getUnitAt(neighbor[0], neighbor[1]);
                                                            gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            activeUnit.facing = 1;
                                                        }
                                                        break;
                                                    case 2:
                                                        neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                                (byte) 2, (byte) -1);
                                                        if (neighbor != null && (GameBoard.areaMarks[neighbor[1]][neighbor[0]] == -1
                                                                || GameBoard.areaMarks[neighbor[1]][neighbor[0]] == 1)) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            hoverUnit = gameMap.getUnitAt(neighbor[0], neighbor[1]);
                                                            gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            activeUnit.facing = 2;
                                                        }
                                                        break;
                                                    case 5:
                                                        neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                                (byte) 3, (byte) -1);
                                                        if (neighbor != null && (GameBoard.areaMarks[neighbor[1]][neighbor[0]] == -1
                                                                || GameBoard.areaMarks[neighbor[1]][neighbor[0]] == 1)) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            hoverUnit = gameMap.getUnitAt(neighbor[0], neighbor[1]);
                                                            gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            activeUnit.facing = 3;
                                                        }
                                                        break;
                                                    // Confirm checks in order: a cell marked 1, an empty
                                                    // cell, a finished or wrong-side target, a repairer
                                                    // aiming at its own cell, and a camp-0 repairer
                                                    // aiming at camp 1. Each failure sets a message and
                                                    // breaks out, keeping the skill and the marked grid
                                                    // so the player can aim again.
                                                    case 8:
                                                        Unit target = null;
                                                        if (GameBoard.areaMarks[gameMap.cursorY][gameMap.cursorX] == 1) {
                                                            messageShown = true;
                                                            if (activeUnit.unitType != 3) {
                                                                messageText = "NO ENEMY IN SIGHT";
                                                            } else {
                                                                messageText = "NO FRIEND IN SIGHT";
                                                            }
                                                            break;
                                                        }
                                                        target = gameMap.getUnitAt(gameMap.cursorX, gameMap.cursorY);
                                                        if (target == null) {
                                                            messageShown = true;
                                                            if (activeUnit.unitType != 3) {
                                                                messageText = "NO ENEMY IN SIGHT";
                                                            } else {
                                                                messageText = "NO FRIEND IN SIGHT";
                                                            }
                                                        }
                                                        if (target == null) {
                                                            break;
                                                        }
                                                        // Units other than unitType 3 accept only camp-1
                                                        // targets. UnitType 3 accepts any target that is not
                                                        // finished, and the checks below narrow that
                                                        // further.
                                                        if (target.finished || (target.camp != 1 && activeUnit.unitType != 3)) {
                                                            messageShown = true;
                                                            if (activeUnit.unitType != 3) {
                                                                messageText = "NO ENEMY IN SIGHT";
                                                            } else {
                                                                messageText = "NO FRIEND IN SIGHT";
                                                            }
                                                            break;
                                                        }
                                                        if (activeUnit.gridX == target.gridX
                                                                && activeUnit.gridY == target.gridY
                                                                && activeUnit.unitType == 3) {
                                                            messageShown = true;
                                                            messageText = "NO FRIEND IN SIGHT";
                                                            break;
                                                        }
                                                        if (target.camp == 1 && activeUnit.camp == 0
                                                                && activeUnit.unitType == 3) {
                                                            messageShown = true;
                                                            messageText = "YOU CAN'T REPAIR THE ENEMY. ";
                                                            break;
                                                        }
                                                        // Once a target is accepted, the cursor cell is
                                                        // selected, the timers are zeroed and the grid is
                                                        // cleared before the action resolves.
                                                        gameMap.setCursor(gameMap.cursorX, gameMap.cursorY);
                                                        actionTimer = 0;
                                                        animTick = 0;
                                                        actionMode = 1;
                                                        moveTick = 0;
                                                        GameBoard.areaMarks = null;
                                                        GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                        // Skill 10 resolves at once. Skill 11 skips this
                                                        // block and instead sets up screen 12 with the
                                                        // target's type and position.
                                                        if (activeUnit.skillType != 11) {
                                                            // takeHit is given the attacker's attackPower value. A
                                                            // true result moves a target to state 8, or to 10
                                                            // when a unitType-3 unit acts. A false result moves
                                                            // it to state 4, or to 10 for the same case. The
                                                            // attacker gains 13 progress for unitType 3 and 20
                                                            // otherwise.
                                                            if (target.takeHit(activeUnit.attackPower)) {
                                                                if (activeUnit.unitType == 3) {
                                                                    target.setState((byte) 10);
                                                                    activeUnit.addProgress(13);
                                                                } else {
                                                                    target.setState((byte) 8);
                                                                    activeUnit.addProgress(20);
                                                                }
                                                            } else if (activeUnit.unitType == 3) {
                                                                target.setState((byte) 10);
                                                                activeUnit.addProgress(13);
                                                            } else {
                                                                target.setState((byte) 4);
                                                                activeUnit.addProgress(20);
                                                            }
                                                        }
                                                        // After skill 10 the attacker goes to the facing
                                                        // choice (state 6); in the tutorial this also opens
                                                        // the next training text.
                                                        if (activeUnit.skillType == 10) {
                                                            if (inTraining) {
                                                                dialogOpen = true;
                                                                tutorialText = Strings.trainingTexts[7];
                                                            }
                                                            activeUnit.setState((byte) 6);
                                                        } else {
                                                            // Screen 12 setup. For attacker type 1 against
                                                            // target type 2, iconPath becomes "/res/1" and
                                                            // enemySpriteName "2", and targetPos holds the target's
                                                            // grid x and y.
                                                            screenState = 12;
                                                            animIndex = 0;
                                                            cellSize = 40;
                                                            cellPadding = 20;
                                                            iconPath = (new StringBuffer()).append("/res/").append(activeUnit.unitType).toString();
                                                            enemySpriteName = (new StringBuffer()).append("").append(target.unitType).toString();
                                                            targetPos[0] = target.gridX;
                                                            targetPos[1] = target.gridY;

                                                            // altImage0 is set to null before loading, so if
                                                            // loadImage throws it stays null; the exception is
                                                            // only printed.
                                                            try {
                                                                AnimatedSprite.altImage0 = null;
                                                                AnimatedSprite.altImage0 = loadImage("/res/e.png");
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                        // Both skills end by clearing skillType and
                                                        // hoverUnit, so the next key in state 3 is read by
                                                        // the action menu again.
                                                        activeUnit.skillType = 0;
                                                        hoverUnit = null;
                                                        attackSequence = 0;
                                                        break;

                                                }
                                                break;
                                            // With no skill chosen yet, direction keys set
                                            // attackMode and confirm starts the chosen action.
                                            default:
                                                switch (keycode) {
                                                    case 1:
                                                        if (activeUnit.attackPower > 0) {
                                                            attackMode = 0;
                                                        }
                                                        break;

                                                    case 6:
                                                        attackMode = 2;
                                                        break;
                                                    case 2:
                                                        if (activeUnit.attackPower > 0) {
                                                            attackMode = 1;
                                                        }
                                                        break;
                                                    case 5:
                                                        if (activeUnit.attackPower > 0) {
                                                            attackMode = 3;
                                                        }
                                                        break;

                                                    case 8:
                                                        switch (attackMode) {
                                                            // The tutorial text is set before the energy check,
                                                            // so a failed check still opens the dialog and then
                                                            // shows the message. With energy 0 or below, no area
                                                            // is marked and no skill is chosen.
                                                            case 0:
                                                                if (inTraining) {
                                                                    dialogOpen = true;
                                                                    tutorialText = Strings.trainingTexts[4];
                                                                }
                                                                if (activeUnit.stars <= 0) {
                                                                    messageShown = true;
                                                                    messageText = "NOT ENOUGH ENERGY";
                                                                    break;
                                                                }
                                                                // UnitTypes 2 and 3 mark paths up to attackRange cells.
                                                                // Others mark a move range of attackRange with a third
                                                                // argument of 1 when attackRange is over 1, else 0. For
                                                                // example, attackRange 3 passes 1 and attackRange 1 passes 0.
                                                                if (activeUnit.unitType == 2 || activeUnit.unitType == 3) {
                                                                    activeUnit.markPathsOnGrid(activeUnit.attackRange, false);
                                                                } else {
                                                                    activeUnit.markMoveRangeOnGrid(activeUnit.attackRange, false, activeUnit.attackRange > 1 ? 1 : 0);
                                                                }
                                                                activeUnit.skillType = 11;
                                                                activeUnit.skillIndex = 11;
                                                                attackAreaShown = true;
                                                                break;

                                                            // Skill 10 marks the same area as skill 11 but has
                                                            // no energy check.
                                                            case 1:
                                                                if (inTraining) {
                                                                    dialogOpen = true;
                                                                    tutorialText = Strings.trainingTexts[5];
                                                                }
                                                                if (activeUnit.unitType == 2 || activeUnit.unitType == 3) {
                                                                    activeUnit.markPathsOnGrid(activeUnit.attackRange, false);
                                                                } else {
                                                                    activeUnit.markMoveRangeOnGrid(activeUnit.attackRange, false, activeUnit.attackRange > 1 ? 1 : 0);
                                                                }
                                                                attackAreaShown = true;
                                                                activeUnit.skillType = 10;
                                                                activeUnit.skillIndex = 10;
                                                                break;

                                                            // Choosing skip goes straight to the facing choice
                                                            // with an empty grid, ending the action without a
                                                            // target.
                                                            case 2:
                                                                activeUnit.setState((byte) 6);
                                                                GameBoard.areaMarks = null;
                                                                GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                                break;
                                                            // Skill 12 marks a range with attackRange for types other
                                                            // than 2 and 3, marks paths one step further for
                                                            // type 3 (attackRange 2 marks 3), and marks nothing here
                                                            // for type 2.
                                                            case 3:
                                                                if (inTraining) {
                                                                    dialogOpen = true;
                                                                    tutorialText = Strings.trainingTexts[5];
                                                                }
                                                                if (activeUnit.unitType != 2
                                                                        && activeUnit.unitType != 3) {
                                                                    activeUnit.markMoveRangeOnGrid(activeUnit.attackRange, false, activeUnit.attackRange > 1 ? 1 : 0);
                                                                }
                                                                if (activeUnit.unitType == 3) {
                                                                    activeUnit.markPathsOnGrid(activeUnit.attackRange + 1, false);
                                                                }
                                                                attackAreaShown = true;
                                                                activeUnit.skillType = 12;
                                                                activeUnit.skillIndex = 12;
                                                                break;

                                                        }
                                                        break;

                                                }
                                                break;
                                            // Skill 12 aiming turns the unit toward each remapped
                                            // direction key. Keys that map to -1 restore the saved
                                            // facing.
                                            case 12:
                                                cursorMode = activeUnit.facing;
                                                activeUnit.facing = mapKeyToDirection(remapKey(keycode));
                                                if (activeUnit.facing == -1) {
                                                    activeUnit.facing = cursorMode;
                                                }
                                                switch (keycode) {
                                                    case 1:
                                                        // The cursor moves only for rank-0 units, and only
                                                        // onto cells marked -1 or 1.
                                                        if (activeUnit.rank == 0) {
                                                            neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                                    (byte) 0, (byte) -1);
                                                            if (neighbor != null && (GameBoard.areaMarks[neighbor[1]][neighbor[0]] == -1
                                                                    || GameBoard.areaMarks[neighbor[1]][neighbor[0]] == 1)) {
                                                                gameMap.cursorX = neighbor[0];
                                                                gameMap.cursorY = neighbor[1];
                                                                gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            }
                                                        }
                                                        // Direction keys return straight away, so the grid
                                                        // reset after this switch does not run and the
                                                        // marked area stays visible while aiming.
                                                        return;
                                                    case 6:
                                                        if (activeUnit.rank == 0) {
                                                            neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                                    (byte) 1, (byte) -1);
                                                            if (neighbor != null && (GameBoard.areaMarks[neighbor[1]][neighbor[0]] == -1
                                                                    || GameBoard.areaMarks[neighbor[1]][neighbor[0]] == 1)) {
                                                                gameMap.cursorX = neighbor[0];
                                                                gameMap.cursorY = neighbor[1];
                                                                gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            }
                                                        }
                                                        return;
                                                    case 2:
                                                        if (activeUnit.rank == 0) {
                                                            neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                                    (byte) 2, (byte) -1);
                                                            if (neighbor != null && (GameBoard.areaMarks[neighbor[1]][neighbor[0]] == -1
                                                                    || GameBoard.areaMarks[neighbor[1]][neighbor[0]] == 1)) {
                                                                gameMap.cursorX = neighbor[0];
                                                                gameMap.cursorY = neighbor[1];
                                                                gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            }
                                                        }
                                                        return;
                                                    case 5:
                                                        if (activeUnit.rank == 0) {
                                                            neighbor = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY,
                                                                    (byte) 3, (byte) -1);
                                                            if (neighbor != null && (GameBoard.areaMarks[neighbor[1]][neighbor[0]] == -1
                                                                    || GameBoard.areaMarks[neighbor[1]][neighbor[0]] == 1)) {
                                                                gameMap.cursorX = neighbor[0];
                                                                gameMap.cursorY = neighbor[1];
                                                                gameMap.setCursor(neighbor[0], neighbor[1]);
                                                            }
                                                        }
                                                        return;
                                                    case -6:
                                                        activeUnit.skillType = 0;
                                                        activeUnit.skillIndex = 0;
                                                        hoverUnit = null;
                                                        activeUnit.setState((byte) 3);
                                                        gameMap.setCursor(activeUnit.gridX, activeUnit.gridY);
                                                        break;

                                                    // Confirm checks every unit in the list against
                                                    // every cell in the unit's tiles and hits each unit
                                                    // that stands on one of them. hitAny records whether
                                                    // at least one unit was hit.
                                                    case 8:
                                                        boolean hitAny = false;
                                                        for (int tile = 0; tile < activeUnit.tiles.length; tile++) {
                                                            for (int nodeIndex = GameBoard.unitList.head; nodeIndex != -1;
                                                                    nodeIndex = GameBoard.unitList.nextIndex[nodeIndex]) {
                                                                Unit other = (Unit) GameBoard.unitList.get(nodeIndex);
                                                                // A unit is hit when all of these hold: it is camp 0
                                                                // only if the attacker is unitType 3; it is not
                                                                // finished; it is not camp 1 when the attacker is a
                                                                // camp-0 unitType 3; it is not on the attacker's own
                                                                // cell; and it stands on the current tile.
                                                                if ((other.camp != 0 || activeUnit.unitType == 3) && !other.finished
                                                                        && (other.camp != 1 || activeUnit.camp != 0 || activeUnit.unitType != 3)
                                                                        && (other.gridX != activeUnit.gridX || other.gridY != activeUnit.gridY)
                                                                        && (other.gridX == activeUnit.tiles[tile][0] && other.gridY == activeUnit.tiles[tile][1])) {
                                                                    if (other.takeHit(activeUnit.attackPower)) {
                                                                        if (activeUnit.unitType == 3) {
                                                                            other.setState((byte) 10);
                                                                            activeUnit.addProgress(13);
                                                                        } else {
                                                                            other.setState((byte) 8);
                                                                            activeUnit.addProgress(20);
                                                                        }
                                                                    } else if (activeUnit.unitType == 3) {
                                                                        other.setState((byte) 10);
                                                                        activeUnit.addProgress(13);
                                                                    } else {
                                                                        other.setState((byte) 4);
                                                                        activeUnit.addProgress(20);
                                                                    }
                                                                    hitAny = true;
                                                                }
                                                            }

                                                        }

                                                        // With no hit, a message is shown and the method
                                                        // returns before the reset, so the skill and marked
                                                        // area stay for another try.
                                                        if (!hitAny) {
                                                            messageShown = true;
                                                            if (activeUnit.unitType != 3) {
                                                                messageText = "NO ENEMY IN SIGHT";
                                                                return;
                                                            } else {
                                                                messageText = "NO FRIEND IN SIGHT";
                                                                return;
                                                            }
                                                        }
                                                        activeUnit.skillType = 0;
                                                        hoverUnit = null;
                                                        gameMap.setCursor(gameMap.cursorX, gameMap.cursorY);
                                                        activeUnit.setState((byte) 6);
                                                        if (activeUnit.facing == -1) {
                                                            activeUnit.facing = cursorMode;
                                                        }
                                                        break;

                                                    default:
                                                        return;
                                                }
                                                // Shared reset for cancel and a successful area hit:
                                                // timers zeroed, actionMode 1, and a new empty grid.
                                                actionTimer = 0;
                                                animTick = 0;
                                                actionMode = 1;
                                                moveTick = 0;
                                                GameBoard.areaMarks = null;
                                                GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                break;

                                        }
                                        break;

                                    // Facing choice: keys 1, 6, 2 and 5 set facing 0 to 3, and
                                    // confirm ends the unit's turn.
                                    case 6:
                                        switch (keycode) {
                                            case 1:
                                                activeUnit.facing = 0;
                                                break;

                                            case 6:
                                                activeUnit.facing = 1;
                                                break;

                                            case 2:
                                                activeUnit.facing = 2;
                                                break;

                                            case 5:
                                                activeUnit.facing = 3;
                                                break;

                                            case 8:
                                                screenState = 0;
                                                // Reloads the unit image from its type and robot
                                                // name. For example, unitType 1 combines
                                                // "/res/1.pxl" with "/res/airman.png".
                                                if (activeUnit.unitType != 5) {
                                                    activeUnit.sprite.image = GameBoard.loadMaskedImage("/res/" + activeUnit.unitType + ".pxl", "/res/" + robotNames[activeUnit.unitType] + ".png");
                                                }
                                                activeUnit.hasStarted = true;
                                                // The skill chosen this turn is spent; the next
                                                // turn's rings start with none.
                                                activeUnit.skillIndex = 0;
                                                // Hands control to the first camp-0 unit in list
                                                // order that is not finished and not in state 6. If
                                                // there is none, activeUnit keeps the unit that just
                                                // finished.
                                                for (int nodeIndex = GameBoard.unitList.head; nodeIndex != -1;
                                                        nodeIndex = GameBoard.unitList.nextIndex[nodeIndex]) {
                                                    Unit next = (Unit) GameBoard.unitList.get(nodeIndex);
                                                    if (next.camp == 0 && !next.finished && next.state != 6) {
                                                        gameMap.setCursor(next.gridX, next.gridY);
                                                        activeUnit = next;
                                                        break;
                                                    }
                                                }

                                                break;
                                        }
                                        break;

                                    // On the info panel, -6 hides it and drops its animation but
                                    // does not change the unit's state. statIndex wraps from 0 to
                                    // 3 and back, and keys 2 and 5 adjust the matching
                                    // pendingDamage counter.
                                    case 7:
                                        if (keycode == -6) {
                                            helpVisible = false;
                                            unitSprite = null;
                                        }
                                        switch (keycode) {
                                            case 1:
                                                statIndex--;
                                                if (statIndex < 0) {
                                                    statIndex = 3;
                                                }
                                                break;

                                            case 6:
                                                statIndex++;
                                                if (statIndex > 3) {
                                                    statIndex = 0;
                                                }
                                                break;

                                            case 2:
                                                pendingDamage[statIndex]++;
                                                break;
                                            case 5:
                                                pendingDamage[statIndex]--;
                                                break;

                                        }
                                        break;
                                }
                                break;
                            }
                            // Info keys for units that cannot be commanded. Keys 1 and 6 set
                            // bottomOffset to 0 or 1, and confirm opens the info panel unless it
                            // is already showing.
                            switch (keycode) {
                                case 1:
                                    actionType = 0;
                                    break;
                                case 6:
                                    actionType = 1;
                                    break;

                                case 8:
                                    if (!helpVisible) {
                                        activeUnit.setState((byte) 7);
                                        actionTimer = 0;
                                        helpVisible = true;
                                        spriteFrame = 0;
                                        spriteDelay = 0;
                                        unitSprite = null;
                                        // Camp-0 units use the plain image. Other units combine a
                                        // "d" layer with it; for example, type 2 uses
                                        // "/res/d2.pxl" over "/res/2.png".
                                        if (activeUnit.camp == 0) {
                                            unitSprite = new AnimatedSprite(
                                                    (new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".act").toString(),
                                                    (new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".png").toString());
                                        } else {
                                            unitSprite = new AnimatedSprite((new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".act").toString(), GameBoard.loadMaskedImage(
                                                    (new StringBuffer()).append("/res/d").append(activeUnit.unitType).append(".pxl").toString(),
                                                    (new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".png").toString()));
                                        }
                                    }
                                    break;

                            }
                            // The first -6 closes an open info panel. A -6 with no panel open
                            // returns to screen 0.
                            if (keycode == -6 && activeUnit.state == 7) {
                                helpVisible = false;
                                unitSprite = null;
                                break;
                            }
                            if (keycode == -6) {
                                screenState = 0;
                            }
                            break;

                        // Screens 11 and 13 pass the key to battle.onKey with keycode as
                        // both arguments. Exceptions are printed, so one bad key does not stop
                        // input handling.
                        case 11:
                        case 13:
                            try {
                                battle.onKey(keycode, keycode);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;

                        case 9:
                            switch (keycode) {
                                case 1:
                                    cursorDirection = 0;
                                    break;

                                case 2:
                                    cursorDirection = 1;
                                    break;

                                case 5:
                                    cursorDirection = 2;
                                    break;

                            }
                            break;

                        // Key -7 opens the pause menu when no map menu entry is open, or when the
                        // map view is showing an open entry other than 3. The end-turn entry
                        // therefore blocks it.
                        case 0:
                            if (keycode == -7 && pauseSubmenu == -1 && (!mapEntryOpen || isMapView && mapMenuEntry != 3)) {
                                prevState = screenState;
                                screenState = 4;
                                return;
                            }
                            if (isMapView) {
                                if (mapEntryOpen) {
                                    switch (keycode) {
                                        default:
                                            break;

                                        // Entry 0 scrolls the map. Key 1 raises bonusPoints by 20
                                        // up to screenHeight >> 3 and sets flag 3 at that limit.
                                        // For example, with height 320 the limit is 40, so a start
                                        // of 20 reaches 40 in one step.
                                        case 1:
                                            if (mapMenuEntry == 0) {
                                                bonusPoints += 20;
                                                hiddenArrows[3] = false;
                                                hiddenArrows[0] = false;
                                                if (bonusPoints > screenHeight >> 3) {
                                                    hiddenArrows[3] = true;
                                                    bonusPoints = screenHeight >> 3;
                                                }
                                            }
                                            break;

                                        case 6:
                                            if (mapMenuEntry == 0) {
                                                bonusPoints -= 20;
                                                hiddenArrows[0] = false;
                                                hiddenArrows[3] = false;
                                                // Since + binds tighter than <<, the last term is
                                                // (mapRows + 5) * 8. With screenHeight 320 and 30
                                                // rows the lower limit is 320 - 80 - 20 + 40 - 280 =
                                                // -20, where flag 0 is set.
                                                if (bonusPoints < screenHeight - (screenHeight >> 2) - 20 + (screenHeight >> 3) - (GameBoard.mapRows + 5 << 3)) {
                                                    hiddenArrows[0] = true;
                                                    bonusPoints = screenHeight - (screenHeight >> 2) - 20 + (screenHeight >> 3) - (GameBoard.mapRows + 5 << 3);
                                                }
                                            }
                                            break;

                                        // Horizontal scrolling works the same on cursorX. With
                                        // screenWidth 240 and 30 columns, key 2 stops at 240 >> 3
                                        // = 30 and key 5 stops at 240 - 30 - 280 = -70.
                                        case 2:
                                            if (mapMenuEntry == 0) {
                                                cursorX += 20;
                                                hiddenArrows[2] = false;
                                                hiddenArrows[1] = false;
                                                if (cursorX > screenWidth >> 3) {
                                                    hiddenArrows[2] = true;
                                                    cursorX = screenWidth >> 3;
                                                }
                                            }
                                            break;

                                        case 5:
                                            if (mapMenuEntry == 0) {
                                                cursorX -= 20;
                                                hiddenArrows[1] = false;
                                                hiddenArrows[2] = false;
                                                if (cursorX < screenWidth - (screenWidth >> 3) - (GameBoard.mapColumns + 5 << 3)) {
                                                    hiddenArrows[1] = true;
                                                    cursorX = screenWidth - (screenWidth >> 3) - (GameBoard.mapColumns + 5 << 3);
                                                }
                                            }
                                            break;

                                    }
                                    // keyType 7 closes the open entry and returns to the entry
                                    // highlight. The map view itself stays open.
                                    if (keyType == 7) {
                                        mapHidden = false;
                                        mapEntryOpen = false;
                                    }
                                    // Confirm closes entry 1. On entry 3 it ends the turn: the map
                                    // view closes, endPlayerTurn runs and the action timer restarts.
                                    if (keyType == 6 || keycode == 8) {
                                        if (mapMenuEntry == 1) {
                                            mapHidden = false;
                                            mapEntryOpen = false;
                                        }
                                        if (mapMenuEntry == 3) {
                                            bottomBarText = "TURN OVER";
                                            closing = false;
                                            isMapView = false;
                                            mapEntryOpen = false;
                                            endPlayerTurn();
                                            mapHidden = false;
                                            actionTimer = 0;
                                        }
                                    }
                                    // While entry 1 is chosen, every key is also passed to
                                    // handleScrollKey, including the key that closed it.
                                    if (mapMenuEntry == 1) {
                                        handleScrollKey(keycode);
                                    }
                                    break;

                                }
                                // With no entry open, keys 1, 2 and 5 highlight entries 0, 1 and
                                // 3.
                                switch (keycode) {
                                    default:
                                        break;
                                    case 1:
                                        mapMenuEntry = 0;
                                        bottomBarText = "MAP";
                                        break;
                                    case 2:
                                        mapMenuEntry = 1;
                                        bottomBarText = "Mission info";
                                        break;
                                    case 5:
                                        mapMenuEntry = 3;
                                        bottomBarText = "END THE TURN";
                                        break;
                                }
                                // Opening an entry centres the scroll offsets. For example,
                                // screenWidth 240 gives cursorX 15 and screenHeight 320 gives
                                // bonusPoints 20.
                                if (keycode == 8) {
                                    mapEntryOpen = true;
                                    mapHidden = true;
                                    cursorX = screenWidth >> 4;
                                    bonusPoints = screenHeight >> 4;
                                    lastOffsetX = offsetX;
                                }
                                // keyType 7 only raises closing here; isMapView stays true, so the
                                // map menu keeps taking keys.
                                if (keyType == 7) {
                                    closing = true;
                                }
                                break;
                            }
                            // While hideTypeOne is set, screen 0 ignores cursor movement, unit
                            // cycling and selection.
                            if (hideTypeOne) {
                                break;
                            }
                            // The key is remapped and turned into a direction 0 to 3; any other
                            // result leaves the cursor where it is.
                            switch (mapKeyToDirection(remapKey(keycode))) {
                                case 0:
                                    advanceCursor((byte) 0);
                                    break;
                                case 1:
                                    advanceCursor((byte) 1);
                                    break;
                                case 2:
                                    advanceCursor((byte) 2);
                                    break;
                                case 3:
                                    advanceCursor((byte) 3);
                                    break;
                            }
                            if (keyType == 51) {
                                // Cycle to the next unit that is still in play
                                Unit candidate;
                                do {
                                    // introTimer is used directly as a list index. After the node
                                    // whose next link is -1 it wraps to 0. Units that are finished
                                    // or in camp 4 are skipped.
                                    candidate = (Unit) GameBoard.unitList.get(introTimer);
                                    introTimer++;
                                    if (GameBoard.unitList.nextIndex[introTimer - 1] == -1) {
                                        introTimer = 0;
                                    }
                                } while (candidate.finished || candidate.camp == 4);
                                activeUnit = candidate;
                                gameMap.setCursor(candidate.gridX, candidate.gridY);
                            }
                            // Outside battle, activeUnit is re-read on every key from the unit id
                            // under the cursor, and is null on an empty cell.
                            if (!battleActive) {
                                activeUnit = null;
                                activeUnit = (Unit) GameBoard.unitList.find(gameMap.cellUnitIds[gameMap.cursorY][gameMap.cursorX]);
                                if (keycode == 8) {
                                    // A unit that has already started its turn can be selected
                                    // again only while allowRepair is true.
                                    if (activeUnit != null && activeUnit.hasStarted && !allowRepair) {
                                        break;
                                    }
                                    // Confirm on an empty cell opens the map menu on its first
                                    // entry, except in the tutorial, where it does nothing.
                                    if (activeUnit == null && !inTraining) {
                                        isMapView = true;
                                        bottomBarText = "MAP";
                                        mapMenuEntry = 0;
                                    } else {
                                        if (activeUnit != null) {
                                            lastState = activeUnit.state;
                                            // Only units in state 0 can be selected. A unit in any
                                            // other state clears activeUnit, so the screen stays
                                            // at 0.
                                            if (lastState != 0) {
                                                activeUnit = null;
                                            }
                                        }
                                        if (activeUnit != null) {
                                            // Selecting a unit opens screen 5 with no entry
                                            // highlighted (-1) and stores its cell in startX and
                                            // startY for a later cancel.
                                            screenState = 5;
                                            if (inTraining && activeUnit.camp == 0) {
                                                dialogOpen = true;
                                                tutorialText = Strings.trainingTexts[2];
                                            }
                                            actionType = -1;
                                            bottomBarText = null;
                                            actionTimer = 0;
                                            animSpeed = 1;
                                            startX = activeUnit.gridX;
                                            startY = activeUnit.gridY;
                                        }
                                    }
                                }
                                // After selection handling, the key is always passed to
                                // battle.onKey as well, whether or not a unit was
                                // chosen.
                                try {
                                    battle.onKey(keycode, keycode);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            break;

                        // Game over: once more than 20 ticks have passed, keyType 7 returns to the
                        // title flow and keyType 6 retries.
                        case 2:
                            if (gameOverTicks > 20) {
                                if (keyType == 7) {
                                    mode = 0;
                                    subState = 1;
                                    mainMenuIndex = 0;
                                    screenState = 0;
                                    pauseSubmenu = -1;
                                    inGame = false;
                                    stageLoaded = false;
                                    playSound("ui.mid");
                                    destroyGame((byte) 0);
                                }
                                if (keyType == 6) {
                                    destroyGame((byte) 0);
                                    // The current game is destroyed before the save is loaded.
                                    // saveSlot is turned into a string, so slot 1 loads "1". Retry
                                    // then sets the load and menu modes used on return.
                                    loadGame((new StringBuffer()).append("").append(saveSlot).toString());
                                    stageToLoad = 1;
                                    loadProgress = 2;
                                    allowRepair = false;
                                    mode = 3;
                                    menuMode = 2;
                                    animFrame = 0;
                                    stageLoaded = false;
                                    awaitingInput = true;
                                }
                            }
                            break;

                        // Pause menu. With no submenu open, keyType 7 closes it and restores the
                        // saved screen, and direction keys move focus on the two-by-two grid.
                        case 4:
                            switch (pauseSubmenu) {
                                default:
                                    if (keyType == 7) {
                                        pauseSubmenu = -1;
                                        screenState = (byte) prevState;
                                        mapHidden = false;
                                        soundIcons[0] = null;
                                        soundIcons[1] = null;
                                    }
                                    // Each direction key moves focus at most one cell. For
                                    // example, focus 0 goes to 2 with key 6 and to 1 with key 5,
                                    // and key 1 on 0 leaves it at 0.
                                    switch (keycode) {
                                        case 1:
                                            if (focusIndex == 2) {
                                                focusIndex = 0;
                                            }
                                            if (focusIndex == 3) {
                                                focusIndex = 1;
                                            }
                                            break;

                                        case 6:
                                            if (focusIndex == 0) {
                                                focusIndex = 2;
                                            }
                                            if (focusIndex == 1) {
                                                focusIndex = 3;
                                            }
                                            break;

                                        case 2:
                                            if (focusIndex == 1) {
                                                focusIndex = 0;
                                            }
                                            if (focusIndex == 3) {
                                                focusIndex = 2;
                                            }
                                            break;

                                        case 5:
                                            if (focusIndex == 0) {
                                                focusIndex = 1;
                                            }
                                            if (focusIndex == 2) {
                                                focusIndex = 3;
                                            }
                                            break;

                                    }
                                    // Confirm opens the focused submenu and calls resetScroll.
                                    // Choice 0 closes the whole menu at once and returns to the
                                    // saved screen.
                                    if (keyType == 6 || keycode == 8) {
                                        pauseSubmenu = focusIndex;
                                        resetScroll();
                                        if (pauseSubmenu == 0) {
                                            pauseSubmenu = -1;
                                            screenState = (byte) prevState;
                                            mapHidden = false;
                                            soundIcons[0] = null;
                                            soundIcons[1] = null;
                                        }
                                    }
                                    break;
                                // Submenu 3: keyType 7 backs out to the chooser, and confirm quits
                                // to the title flow, destroying the game and playing "ui.mid".
                                case 3:
                                    if (keyType == 7) {
                                        pauseSubmenu = -1;
                                    }
                                    if (keyType == 6 || keycode == 8) {
                                        mode = 0;
                                        subState = 1;
                                        mainMenuIndex = 0;
                                        screenState = 0;
                                        pauseSubmenu = -1;
                                        inGame = false;
                                        stageLoaded = false;
                                        destroyGame((byte) 0);
                                        playSound("ui.mid");
                                    }
                                    break;

                                // Submenu 2 runs its sound check after every key. While musicOn
                                // is true, playSound is called again each time; while false, sound
                                // is stopped.
                                case 2:
                                    if (keyType == 7) {
                                        pauseSubmenu = -1;
                                    }
                                    switch (keycode) {
                                        case 2:
                                            musicOn = !musicOn;
                                            break;
                                        case 5:
                                            musicOn = !musicOn;
                                            break;

                                    }
                                    if (musicOn) {
                                        if (lastSoundName != null) {
                                            playSound(lastSoundName);
                                        }
                                    } else {
                                        stopSound();
                                    }
                                    break;

                                // Submenu 1 closes on keyType 7 or confirm, but still passes that
                                // same key to handleScrollKey.
                                case 1:
                                    if (keyType == 7 || keycode == 8) {
                                        pauseSubmenu = -1;
                                    }
                                    handleScrollKey(keycode);
                                    break;

                                case 0:
                                    break;
                            }
                            break;

                    }
                }
                // During battle the screen switch above is skipped, so this is where screens 11
                // and 13 pass keys to battle.onKey.
                if (battleActive && (screenState == 11 || screenState == 13)) {
                    try {
                        battle.onKey(keycode, keycode);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }
    // ============================================================================================
    /*
     * Draws the game's screens on a MIDP Canvas and holds the shared static game state: a drifting
     * particle backdrop, a zoomed-out map grid with unit markers and edge arrows, framed message,
     * confirm and yes/no boxes, a panel with a sweeping bar, a sound toggle menu and a save-slot menu.
     * Input helpers turn key codes into board cursor moves and drive a team list whose scroll position
     * lives in teamCursor and briefingY. Most painters keep a counter in a field (marqueeOffset,
     * messageTicks, arrowBobTick, savePanelStep, triangleFrame, bottomPanelAnim). Each call advances its
     * animation by one step, so they expect exactly one call per frame. Images are loaded on first
     * paint and reused after that.
     */

    /**
     * Holds a RecordStoreManager only while paintSaveMenu reads one slot; it is closed and set
     * back to null after each slot.
     */
    static RecordStoreManager saveStore;
    /**
     * Cycles 0..3, one step per paint of the sound menu, and offsets the two triangles in opposite
     * directions.
     */
    public static int triangleFrame = 0;
    public static Image facingArrowImage;
    public static Image mapArrowImage;
    public static int currentMission;
    public static Image triangleImage;
    public static boolean fontLoaded;
    public int particleDrift;
    public int[] particleType = new int[20];
    public int[] particleSizes = {2, 2, 3, 3};
    /**
     * Target drift that particleDrift eases toward in updateParticles.
     */
    public int targetDrift;
    public static int arrowBobTick;
    /**
     * Counts paintDialog calls so a shown message hides itself after a fixed number of frames.
     */
    private byte messageTicks = 0;
    public static int bottomPanelAnim;
    /**
     * Current y of the save-slot highlight. It slides 8 pixels per frame toward the selected row.
     */
    private int slotHighlightY = 0;
    private static int animTicks;
    /**
     * Per-row membership flags for the team list; handleTeamInput lets at most five be set.
     */
    /**
     * Indexed by the same count as teamCursor; true puts the row on the left and includes the
     * unit in the bottom strip, false right-aligns it and leaves it out.
     */
    private static boolean[] inTeam;

    /**
     * Asks the board for the neighbour of the cursor in direction dir. A null result means the
     * move is blocked, and the cursor and selection stay unchanged.
     */
    private void advanceCursor(byte dir)
    {
        byte[] next;

        if((next = gameMap.findNextStep(gameMap.cursorX, gameMap.cursorY, dir, (byte)-1)) == null)
        {
            return;
        }

        gameMap.cursorX = next[0];
        gameMap.cursorY = next[1];
        gameMap.setCursor(gameMap.cursorX, gameMap.cursorY);
    }

    /**
     * Maps key codes 1, 6, 2 and 5 to directions 0, 1, 2 and 3. Every other code gives -1.
     */
    private static byte mapKeyToDirection(int key)
    {
        switch(key)
        {
            case 1: // '\001'
                return 0;

            case 2: // '\002'
                return 2;

            case 5: // '\005'
                return 3;

            case 6: // '\006'
                return 1;
        }

        return -1;
    }

    /**
     * While fontLoaded is true, keys pass through unchanged. Otherwise the four direction codes
     * rotate (1 to 5, 5 to 6, 6 to 2, 2 to 1) and all other codes pass through.
     */
    private int remapKey(int key)
    {
        if(fontLoaded)
        {
            return key;
        }

        switch(key)
        {
            case 1: // '\001'
                return 5;

            case 2: // '\002'
                return 1;

            case 5: // '\005'
                return 6;

            case 6: // '\006'
                return 2;
        }

        return key;
    }

    private void handleTeamInput(int key, int action)
    {
        // Input is ignored until animTicks reaches 10, so the list's opening animation finishes
        // first.
        if(animTicks < 10)
        {
            return;
        }

        switch(key)
        {
            // Moves the selection up, stopping at row 0. If the selected row would sit above y=5,
            // the list shifts down by one row height to keep it in view.
            case 1: // '\001'
                teamCursor--;
                if(teamCursor < 0)
                {
                    teamCursor = 0;
                    break;
                }

                if(briefingY + teamCursor * rowImage.getHeight() < 5)
                {
                    briefingY += rowImage.getHeight();
                }

                break;

            case 2: // '\002'
            {
                // Counts current members. A row may join only while fewer than five are flagged.
                // Re-adding an already flagged row changes nothing.
                int count = 0;

                for(int i = 0; i < inTeam.length; i++)
                {
                    if(inTeam[i])
                    {
                        count++;
                    }
                }

                if(count < 5)
                {
                    inTeam[teamCursor] = true;
                    break;
                }

                messageShown = true;
                messageText = "TEAM IS FULL";
                break;
            }

            case 5: // '\005'
                // Rows 0 and 1 can never be removed; trying shows a message instead.
                if(teamCursor == 0 || teamCursor == 1)
                {
                    messageShown = true;
                    messageText = "HE/SHE MUST BE INVOLVED";
                    break;
                }

                inTeam[teamCursor] = false;
                break;

            case 6: // '\006'
                // Moves the selection down, capped at unitTable.length - activeUnits. Example with
                // a row height of 20 and briefingY 5: selecting row 3 gives 5+60=65, which exceeds
                // 5+40=45, so briefingY becomes -15.
                teamCursor++;
                if(teamCursor > unitTable.length - activeUnits)
                {
                    teamCursor = unitTable.length - activeUnits;
                    break;
                }

                if(briefingY + teamCursor * rowImage.getHeight() > 5 + 2 * rowImage.getHeight())
                {
                    briefingY -= rowImage.getHeight();
                }

                break;
        }

        // Action 7 closes the list and resets the opening timer and scroll origin, so reopening
        // starts fresh.
        if(action == 7)
        {
            briefingOpen = false;
            animTicks = 0;
            briefingY = 5;
        }

        // Action 6 advances currentMission only when missionCursor equals it. Replaying an earlier
        // mission leaves progress unchanged. Then the list is closed, the game is torn down and
        // mode 3 starts with its animation and choice reset.
        if(action == 6)
        {
            if(missionCursor == currentMission)
            {
                currentMission++;
            }

            // Launching a mission opens the next one on the mission list.
            if(missionCursor + 1 < missionLocks.length && missionLocks[missionCursor + 1] < 0)
            {
                missionLocks[missionCursor + 1] = 0;
            }

            // The base shows the mission list again, not this team choice, after the mission.
            briefingOpen = false;
            activeMission = -1;
            destroyGame((byte)1);
            mode = 3;
            animFrame = 0;
            stageLoaded = false;
            stageToLoad = 0;
        }
    }

    /**
     * Clears the screen and draws battle.message wrapped to the screen width minus 20. It is
     * placed one row above the centre, with anchor 17 (HCENTER|TOP).
     */
    private void paintMessageBackground(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawWrappedText(graphics, battle.message, screenWidth >> 1, (screenHeight >> 1) - rowHeight, 17, screenWidth - 20, 0, screenHeight);
    }

    /**
     * particleDrift moves one step toward targetDrift on every fourth frame (frameCounter & 3 == 0),
     * so the wind changes gradually.
     */
    public final void updateParticles()
    {
        if(particleDrift < targetDrift && (frameCounter & 3) == 0)
        {
            particleDrift++;
        }

        if(particleDrift > targetDrift && (frameCounter & 3) == 0)
        {
            particleDrift--;
        }

        for(int i = 0; i < 20; i++)
        {
            // Horizontal drift is random, around particleDrift. Each particle also falls one pixel per
            // frame.
            int drift = AiPlanner.randomInRange(particleDrift - 1, particleDrift + 2);
            particleX[i] += drift;
            particleY[i]++;

            // respawn particles that left the screen
            if(particleX[i] < -10)
            {
                // A particle past the left edge re-enters just beyond the right edge, in the upper
                // three quarters of the screen, with a new size.
                particleX[i] = AiPlanner.randomInRange(screenWidth, screenWidth + 10);
                particleY[i] = AiPlanner.randomInRange(0, (screenHeight * 3) >> 2);
                particleType[i] = AiPlanner.randomInRange(0, 3);
            }
            else if(particleX[i] > screenWidth + 10)
            {
                // A particle past the right edge re-enters just left of the screen.
                particleX[i] = AiPlanner.randomInRange(-10, 0);
                particleY[i] = AiPlanner.randomInRange(0, (screenHeight * 3) >> 2);
                particleType[i] = AiPlanner.randomInRange(0, 3);
            }
            else if(particleY[i] > screenHeight + 5 && targetDrift == 0)
            {
                // Particles fall back to the top only when targetDrift is 0. Otherwise they leave
                // through the bottom and stay off screen until drift carries them past a side.
                particleX[i] = AiPlanner.randomInRange(0, screenWidth);
                particleY[i] = AiPlanner.randomInRange(-10, 0);
                particleType[i] = AiPlanner.randomInRange(0, 3);
            }
        }
    }

    /**
     * Scatters the particles over the whole screen using the smaller sizes only. It sets
     * targetDrift to 6, so particleDrift then climbs and the particles drift right.
     */
    private void initParticles()
    {
        for(int i = 0; i < 20; i++)
        {
            particleX[i] = AiPlanner.randomInRange(0, screenWidth);
            particleY[i] = AiPlanner.randomInRange(0, screenHeight);
            particleType[i] = AiPlanner.randomInRange(0, 2);
            targetDrift = 6;
        }
    }

    /**
     * Draws each particle as a filled square whose side comes from particleSizes.
     */
    private void paintParticles(Graphics graphics, int color)
    {
        graphics.setColor(color);

        for(int i = 0; i < 20; i++)
        {
            graphics.fillRect(particleX[i], particleY[i], particleSizes[particleType[i]], particleSizes[particleType[i]]);
        }
    }

    /**
     * Draws the map overview. The viewport is capped at 8 pixels per cell, so a 20-column map gets
     * at most 160 pixels of width, and the viewport is centred on screen. originX and originY pan
     * the grid inside it.
     */
    private void paintMapGrid(Graphics graphics, int originX, int originY, int spare3, int spare4, int maxWidth, int maxHeight)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if(8 * GameBoard.mapRows < maxHeight)
        {
            maxHeight = 8 * GameBoard.mapRows;
        }

        if(8 * GameBoard.mapColumns < maxWidth)
        {
            maxWidth = 8 * GameBoard.mapColumns;
        }

        int left = screenWidth - maxWidth >> 1;
        int top = screenHeight - maxHeight >> 1;
        // Its parity alternates every call, which makes each arrow bob by one pixel.
        arrowBobTick++;

        if(!hiddenArrows[3])
        {
            ImageTransformer.drawTransformed(mapArrowImage, screenWidth - mapArrowImage.getWidth() >> 1, top - 10 - arrowBobTick % 2 - mapArrowImage.getHeight(), 16384);
        }

        if(!hiddenArrows[2])
        {
            ImageTransformer.drawTransformed(mapArrowImage, left - 10 + arrowBobTick % 2 - mapArrowImage.getWidth(), (screenHeight - mapArrowImage.getWidth() >> 1) - 10, 270);
        }

        if(!hiddenArrows[1])
        {
            ImageTransformer.drawTransformed(mapArrowImage, left + maxWidth + 10 - arrowBobTick % 2, (screenHeight - mapArrowImage.getWidth() >> 1) - 10, 90);
        }

        if(!hiddenArrows[0])
        {
            graphics.drawImage(mapArrowImage, screenWidth - mapArrowImage.getWidth() >> 1, top + maxHeight + 10 + arrowBobTick % 2, 0);
        }

        // Clipping to the viewport keeps grid lines and unit markers from spilling onto the arrows
        // and background.
        graphics.setClip(left, top, maxWidth, maxHeight);
        graphics.setColor(1391739);
        graphics.fillRect(left, top, maxWidth, maxHeight);
        graphics.setColor(6325985);
        graphics.drawRect(left, top, maxWidth, maxHeight);
        graphics.setColor(2843578);
        int px = 0;
        int py = 0;

        // Lines start 10 cells before the map and run 10 cells past it, so the grid still fills
        // the viewport when panned. py accumulates across rows, and px restarts for each row.
        for(int row = -10; row < GameBoard.mapRows + 10; row++)
        {
            py += 8;
            graphics.drawLine(0, originY + py, originX + ((GameBoard.mapColumns + 10) << 3), originY + py);

            for(int col = -10; col < GameBoard.mapColumns + 10; col++)
            {
                px += 8;
                graphics.drawLine(originX + px, 0, originX + px, originY + ((GameBoard.mapRows + 10) << 3));
            }

            px = 0;
        }

        // Walks the unit list through its next links until -1. Units not removed get a 6x6 square
        // in their team's colour, with their column shifted by one cell.
        for(int index = GameBoard.unitList.head; index != -1; index = GameBoard.unitList.nextIndex[index])
        {
            Unit unit;

            if((unit = (Unit)GameBoard.unitList.get(index)).camp == 0 && !unit.finished)
            {
                graphics.setColor(16711680);
                graphics.fillRect(originX + ((unit.gridX + 1) << 3) + 1, originY + (unit.gridY << 3) + 1, 6, 6);
            }

            if(unit.camp == 1 && !unit.finished)
            {
                graphics.setColor(3616255);
                graphics.fillRect(originX + ((unit.gridX + 1) << 3) + 1, originY + (unit.gridY << 3) + 1, 6, 6);
            }
        }

        // Restores the full-screen clip before the bottom bar, which draws outside the viewport.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBottomBar(graphics, true, null, false, true);
    }

    private void paintWrappedText(Graphics graphics, int x, int y, int width, int height, String text)
    {
        if(text == null)
        {
            return;
        }

        int totalWidth;
        char[] chars = text.toCharArray();
        int spare = 0;
        int page = 0;
        totalWidth = 0;
        char[] textChars;
        // Measures the text: each character's width plus font spacing, using spaceWidth for
        // spaces.
        for(int i = 0, count = (textChars = text.toCharArray()).length; i < count; i++)
        {
            if(textChars[i] == ' ')
            {
                totalWidth += font.spaceWidth + font.spacing;
            }
            else
            {
                totalWidth += font.charWidth(textChars[i]) + font.spacing;
            }
        }

        // Text that fits is drawn normally. Otherwise it scrolls as a marquee that advances once
        // per call.
        if(totalWidth <= width)
        {
            font.drawWrapped(graphics, text, x + 2, y - (lineHeight >> 1) - 2, width, height, 17);
        }
        else
        {
            // text is too wide: scroll it horizontally, drawing only the visible characters
            int drawn = 0;

            for(int idx = 0; idx < chars.length; idx++)
            {
                int startX;

                // Every character is measured, but only those whose position falls strictly inside
                // (x, x+width) are drawn. Passing null graphics to drawChar just advances the pen.
                if(((startX = x + (width >> 1) - marqueeOffset) + page > x) && (startX + page < x + width))
                {
                    page += font.drawChar(graphics, chars[idx], startX + page, y + 2) + font.spacing;
                    drawn++;
                }
                else
                {
                    page += font.drawChar(null, chars[idx], startX + page, y + 2) + font.spacing;
                }
            }

            // When no character was visible, the text has scrolled fully out. Resetting marqueeOffset
            // to -(width/2)+10 makes startX equal x+width-10, so the text re-enters near the right
            // edge. Otherwise it moves 2 pixels left per frame.
            if(drawn == 0)
            {
                marqueeOffset = -(width >> 1) + 10;
            }
            else
            {
                marqueeOffset += 2;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * For a team-0 unit in state 6 that has not acted, shows one 11x6 frame of the facingArrowImage
     * strip. The strip is shifted left by frame*11 under a matching clip. Drawing is skipped while
     * facingArrowEnabled is 0, and the flag is set to 1 after every call.
     */
    private static void drawFacingArrow(Unit unit)
    {
        if(facingArrowEnabled != 0 && !unit.hasStarted && unit.camp == 0 && unit.state == 6)
        {
            activeGraphics.setClip(unit.effectX, unit.effectY, 11, 6);
            activeGraphics.drawImage(facingArrowImage, unit.effectX - unit.facing * 11, unit.effectY, 0);
            activeGraphics.setClip(0, 0, screenWidth, screenHeight);
        }

        facingArrowEnabled = 1;
    }

    private void paintDialog(Graphics graphics, String text)
    {
        // The box spans from a quarter of the width minus 10 to three quarters plus 10, starting a
        // quarter of the way down, 54 pixels high.
        int boxX = (screenWidth >> 2) - 10;
        int boxY = screenHeight >> 2;
        int boxW = (screenWidth >> 1) + 20;
        messageTicks++;

        // After eleven calls the message is hidden and the counter restarts.
        if(messageTicks > 10)
        {
            messageShown = false;
            messageTicks = 0;
        }

        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, boxW - 1, 54);
        graphics.setColor(6710937);
        graphics.drawRect(boxX, boxY, boxW - 1, 54);
        graphics.setColor(16777215);
        // Corners come from one frame image drawn at the box's four corners, three of them through
        // ImageTransformer.
        ImageTransformer.drawTransformed(frameImage, boxX, boxY + 55 - frameImage.getHeight(), 16384);
        ImageTransformer.drawTransformed(frameImage, boxX + boxW - frameImage.getWidth(), boxY, 8192);
        ImageTransformer.drawTransformed(frameImage, boxX + boxW - frameImage.getWidth(), boxY + 55 - frameImage.getHeight(), 180);
        graphics.drawImage(frameImage, boxX, boxY, 0);
        drawWrappedText(graphics, text, boxX, boxY + (lineHeight << 1), 17, screenWidth >> 1, 0, screenHeight);
    }

    /**
     * Draws a 60-pixel box ending 40 pixels above the screen bottom, with the message centred in
     * the middle half. YES is bottom-left (anchor 36, BOTTOM|LEFT) and NO bottom-right (anchor 40,
     * BOTTOM|RIGHT). Only the top-left corner image is drawn here, and the bottom bar is added.
     */
    private void paintConfirmDialog(Graphics graphics, String text)
    {
        try
        {
            if(frameImage == null)
            {
                frameImage = loadImage("/res/frame_item.png");
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }

        int spare = 0;
        int top = screenHeight - 60 - 40;
        int innerWidth = screenWidth - 4;
        graphics.setColor(0);
        graphics.fillRect(2, top, screenWidth - 4, 60);
        graphics.setColor(6710937);
        graphics.drawRect(2, top, screenWidth - 4, 60);
        paintWrappedText(graphics, 2 + (innerWidth >> 2), top + (lineHeight << 1), innerWidth >> 1, lineHeight, text);
        graphics.drawImage(frameImage, 2, top, 0);
        font.drawString(graphics, "YES", 16, top + 60 - 3, 36);
        font.drawString(graphics, "NO", 2 + innerWidth - 14, top + 60 - 3, 40);
        drawBottomBar(graphics, true, null, true, true);
    }

    /**
     * Does nothing when visible is false. Otherwise it centres the panel image and sweeps a small
     * bar across it.
     */
    private static void paintBottomPanel(Graphics graphics, boolean visible)
    {
        if(visible)
        {
            try
            {
                if(bottomPanelImage == null)
                {
                    bottomPanelImage = loadImage("/res/bottom_panel.png");
                }
            }
            catch(Exception error)
            {
                error.printStackTrace();
            }

            graphics.drawImage(bottomPanelImage, screenWidth - bottomPanelImage.getWidth() >> 1, screenHeight - bottomPanelImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);

            // The bar steps 4 pixels per call through 0, 4, ... 80 and then wraps to 0, which
            // gives 21 positions per cycle.
            if(bottomPanelAnim < 80)
            {
                bottomPanelAnim += 4;
            }
            else
            {
                bottomPanelAnim = 0;
            }

            graphics.fillRect((screenWidth - 25 >> 1) + bottomPanelAnim, (screenHeight - 25 >> 1) + 7, 4, 14);
        }
    }

    /**
     * Same layout as paintConfirmDialog, but all four corners are drawn and there is no bottom
     * bar. If the frame image fails to load, the stack trace is printed.
     */
    private void paintYesNoDialog(Graphics graphics, String text)
    {
        if(frameImage == null)
        {
            try
            {
                frameImage = loadImage("/res/frame_item.png");
            }
            catch(Exception error)
            {
                error.printStackTrace();
            }
        }

        int spare = 0;
        int top = screenHeight - 60 - 40;
        int innerWidth = screenWidth - 4;
        graphics.setColor(0);
        graphics.fillRect(2, top, screenWidth - 4, 60);
        graphics.setColor(6710937);
        graphics.drawRect(2, top, screenWidth - 4, 60);
        paintWrappedText(graphics, 2 + (innerWidth >> 2), top + (lineHeight << 1), innerWidth >> 1, lineHeight, text);
        ImageTransformer.drawTransformed(frameImage, 2, top + 60 - frameImage.getHeight(), 16384);
        ImageTransformer.drawTransformed(frameImage, 2 + innerWidth - frameImage.getWidth(), top, 8192);
        ImageTransformer.drawTransformed(frameImage, 2 + innerWidth - frameImage.getWidth(), top + 60 - frameImage.getHeight(), 180);
        graphics.drawImage(frameImage, 2, top, 0);
        font.drawString(graphics, "YES", 16, top + 60 - 3, 36);
        font.drawString(graphics, "NO", 2 + innerWidth - 14, top + 60 - 3, 40);
    }

    /**
     * Both keys 6 and 7 clear backPressed. Only 6 returns true; every other key returns false.
     */
    private boolean handleSoftKey(int key)
    {
        if(key == 7)
        {
            backPressed = false;
            return false;
        }

        if(key == 6)
        {
            backPressed = false;
            return true;
        }

        return false;
    }

    /**
     * Draws a fixed 172x110 panel shifted by offsetX and offsetY. Icons and triangle are loaded on
     * first use. The two triangles sit either side of the icon and move apart as triangleFrame
     * grows; the right one is mirrored (transform 2).
     */
    private static void paintSoundMenu(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(2 + offsetX, 55 + offsetY, 172, 110);
        graphics.setColor(6710937);
        graphics.drawRect(offsetX + 2, offsetY + 55, 172, 110);

        try
        {
            if(soundIcons[0] == null)
            {
                soundIcons[0] = loadImage("/res/soundIcon0.png");
            }

            if(soundIcons[1] == null)
            {
                soundIcons[1] = loadImage("/res/soundIcon1.png");
            }

            if(triangleImage == null)
            {
                triangleImage = Image.createImage("/res/triangle.png");
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }

        if(triangleFrame < 3)
        {
            triangleFrame++;
        }
        else
        {
            triangleFrame = 0;
        }

        graphics.drawImage(triangleImage, 58 - triangleFrame + offsetX, offsetY + 55 + (110 - soundIcons[0].getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawRegion(triangleImage, 0, 0, triangleImage.getWidth(), triangleImage.getHeight(), 2, triangleFrame + 118 + offsetX, 55 + (110 - soundIcons[0].getHeight() >> 1) + offsetY, Graphics.HCENTER | Graphics.VCENTER);

        // musicOn chooses the icon shown. Both are centred vertically using icon 0's height.
        if(musicOn)
        {
            graphics.drawImage(soundIcons[0], offsetX + 88, offsetY + 55 + (110 - soundIcons[0].getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            graphics.drawImage(soundIcons[1], offsetX + 88, offsetY + 55 + (110 - soundIcons[0].getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The panel grows by a quarter of its size per call. With width 176 it goes 0, 44, 88, 132,
     * 176; at 176 it is no longer less than width, so it is drawn 172 wide. Its height is capped
     * at half of height.
     */
    private void paintSaveMenu(Graphics graphics, int width, int height)
    {
        int panelW = savePanelStep * (width >> 2);
        int panelH = savePanelStep * (height >> 2);

        try
        {
            // on the first frame, read the player names stored in each save slot
            if(panelW == 0)
            {
                for(int slot = 0; slot < 4; slot++)
                {
                    saveStore = new RecordStoreManager();

                    if(saveStore.open(new StringBuffer().append("").append(slot).toString(), false))
                    {
                        Strings.emptySlotLabels[slot] = RecordStoreManager.get(new StringBuffer().append("playerName").append(slot).toString());
                    }

                    saveStore.close();
                    saveStore = null;
                }
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }

        if(panelW < width)
        {
            savePanelStep++;
        }
        else
        {
            panelW = width - 4;
        }

        if(panelH > (height >> 1))
        {
            panelH = height >> 1;
        }

        graphics.setColor(0);
        graphics.fillRect(2 + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1), panelW, panelH);
        graphics.setColor(6710937);
        graphics.drawRect(2 + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1), panelW, panelH);

        for(int row = 1; row < 5; row++)
        {
            // Rows are spaced width/8 apart, starting a quarter of the way down.
            int rowY = (height >> 2) + row * (width >> 3) + lineHeight;
            graphics.setColor(16777215);

            if(saveSlot == row - 1)
            {
                // slotHighlightDown sets which way the highlight slides toward the row's target y. Once it
                // reaches the target, slotHighlightSettled is set and the label switches from plain text to
                // the scrolling marquee.
                if(slotHighlightDown)
                {
                    if(slotHighlightY < rowY - 6 - lineHeight)
                    {
                        slotHighlightY += 8;
                    }
                    else
                    {
                        slotHighlightY = rowY - 6 - lineHeight;
                        slotHighlightSettled = true;
                    }
                }
                else if(slotHighlightY > rowY - 6 - lineHeight)
                {
                    slotHighlightY -= 8;
                }
                else
                {
                    slotHighlightY = rowY - 6 - lineHeight;
                    slotHighlightSettled = true;
                }

                if(slotHighlightSettled)
                {
                    // Missing slot names are shown as the literal text "null".
                    paintWrappedText(graphics, (width >> 2) + 10 + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1) + row * (width >> 3) + 2, width >> 1, width >> 3, Strings.emptySlotLabels[row - 1] == null ? "null" : Strings.emptySlotLabels[row - 1]);
                    graphics.setColor(16777215);
                }
                else
                {
                    font.drawString(graphics, Strings.emptySlotLabels[row - 1] == null ? "null" : Strings.emptySlotLabels[row - 1], (width >> 1) + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1) + row * (width >> 3), 0);
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawRect(8 + (screenWidth - 176 >> 1), slotHighlightY - 1 + (screenHeight - 220 >> 1), width - 18, lineHeight + 2);
            }
            else
            {
                font.drawString(graphics, Strings.emptySlotLabels[row - 1] == null ? "null" : Strings.emptySlotLabels[row - 1], (width >> 1) + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1) + row * (width >> 3), 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            // Each row gets a SAVE label numbered 1 to 4 in the dialogFont font, and a separator
            // line under it.
            dialogFont.drawString(graphics, new StringBuffer().append("SAVE").append(row).toString(), 10 + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1) + row * (width >> 3) + 3, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(6710937);
            graphics.drawLine(8 + (screenWidth - 176 >> 1), rowY - 1 + (screenHeight - 220 >> 1), width - 16 + (screenWidth - 176 >> 1), rowY - 1 + (screenHeight - 220 >> 1));
        }

    }
    // ============================================================================================
    /*
     * Draws the game's menus and transition screens on an MIDP Canvas and handles the game-over soft
     * keys, keeping nearly all state in static fields that the drawing methods read and advance once
     * per frame. The item list and the selection panel both walk unitTable, pick rows by the flag in
     * column 6, and place each row at briefingY plus one row height per entry, with four stat bars per
     * row. The wipe and game-over screens share phaseTimer to slide the even and odd pixel rows of an
     * image toward the centre from opposite sides. The tick count that drawGameOver builds up also
     * decides when handleGameOverKey reacts, either returning to the menu or reloading a save.
     * buildNeighborList writes a target tile and its neighbours into activeUnit.tiles.
     */

    public static Image fogImage;
    public static Image introImage;
    private static AnimatedSprite[] actorSheets;
    private static Image choiceItemIcon;
    private static Image choiceRobotIcon;
    /**
     * Position of the highlighted row among item-list rows whose column 6 is 0; it also sets how
     * far down the scrollbar thumb sits.
     */
    private static int hitOffset = 0;

    private static int arrowX = 0;

    /**
     * Number of thumb steps on the item-list scrollbar; zero hides the bar, which also avoids
     * dividing 120 by zero.
     */
    private static int scrollMax;

    private static int shopUnitRow;
    /**
     * Growth step for drawAnimatedPanel; only incremented here, so the panel stays full size once
     * grown.
     */
    private int actionsLeft = 0;
    /**
     * Horizontal slide distance shared by drawWipeTransition and drawGameOver, kept between 0 and
     * half the screen width.
     */
    /**
     * Turn-wipe counter: 0 starts a wipe by setting it to 2, and once it falls below 2 the wipe's
     * follow-up runs.
     */
    public static int phaseTimer = 0;
    private static boolean bouncing = false;
    private static int bounceCount = 0;
    public static boolean autoPlay = false;
    private static Image medicFrame;

    /** The shop lists the robots not owned, all but the last row of unitTable. */
    private static void countShopItems() {
        shopItemCount = 0;
        for (int j1 = 0; j1 < unitTable.length; j1++) {
            if (unitTable[j1][6] == 0) {
                shopItemCount++;
            }
        }
        shopItemCount--;
    }

    private void drawItemList(Graphics gfx) {
        // Slide-in: for example with shopX2 = 120 and shopX0 = -90, it moves 30 per frame and
        // reaches -30, 0 and then is pinned at 2.
        if (shopX0 < 0) {
            shopX0 += shopX2 >> 2;
        } else {
            shopX0 = 2;
        }
        if (arrowX > screenWidth) {
            arrowX -= rowImage.getWidth() >> 2;
        } else {
            arrowX = screenWidth - 2;
        }

        drawFramedBox(gfx, shopX0 + offsetX, shopX1 + offsetY, shopX2, shopX3, medicFrame);

        int selectedUnit = -1;
        int row = -1;
        // Layout is designed for 176x220 and centered on larger screens
        for (int i = 0; i < unitTable.length - 1; i++) {
            if (unitTable[i][6] != 0) {
                continue;
            }
            row++;
            if (briefingY + row * rowImage.getHeight() < 5 || briefingY + row * rowImage.getHeight() > 5 + 2 * rowImage.getHeight()) {
                continue;
            }

            // The highlighted row records its unitTable index in shopUnitRow and selectedUnit,
            // shows the character name in the bottom bar, and skips the blackCover overlay that
            // other rows get.
            if (row == shopCursor) {
                shopUnitRow = i;
                // The centring term (screenWidth - 176) >> 1 parses as a shift of the difference:
                // a 240-pixel-wide screen gives 32.
                gfx.drawImage(rowImage, screenWidth - rowImage.getWidth() - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + (screenHeight - 220 >> 1), 0);

                gfx.setColor(65280);
                // Stat bar width is about a third of the stat: 100 gives 34800 >> 10 = 33 pixels,
                // and a byte maximum of 127 gives 43.
                gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + 16 + (screenHeight - 220 >> 1), (348 * unitTable[i][2]) >> 10, 3);
                gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + 28 + (screenHeight - 220 >> 1), (348 * unitTable[i][3]) >> 10, 3);
                gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + 22 + (screenHeight - 220 >> 1), (348 * unitTable[i][4]) >> 10, 3);
                gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + 34 + (screenHeight - 220 >> 1), (348 * unitTable[i][5]) >> 10, 3);

                // Clip limits the icon to a 30x30 cell inside the row; it is reset before the next
                // full-screen drawing.
                gfx.setClip(screenWidth - rowImage.getWidth() + 10 - (screenWidth - 176 >> 1), 6 + (screenHeight - 220 >> 1) + briefingY + row * rowImage.getHeight(), 30, 30);
                gfx.drawImage(icons[unitTable[i][0]], screenWidth - rowImage.getWidth() + 10 - (screenWidth - 176 >> 1), 6 + (screenHeight - 220 >> 1) + briefingY + row * rowImage.getHeight(), 0);
                selectedUnit = i;
                drawBottomBar(gfx, true, unitNames[unitTable[i][0]], true, true);
                continue;
            }
            gfx.drawImage(rowImage, screenWidth - (screenWidth - 176 >> 1) - rowImage.getWidth(), briefingY + (screenHeight - 220 >> 1) + row * rowImage.getHeight(), 0);
            gfx.setColor(65280);
            gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + (screenHeight - 220 >> 1) + 16, (348 * unitTable[i][2]) >> 10, 3);
            gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + (screenHeight - 220 >> 1) + 28, (348 * unitTable[i][3]) >> 10, 3);
            gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + (screenHeight - 220 >> 1) + 22, (348 * unitTable[i][4]) >> 10, 3);
            gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + (screenHeight - 220 >> 1) + 34, (348 * unitTable[i][5]) >> 10, 3);
            gfx.setClip(screenWidth - rowImage.getWidth() + 10 - (screenWidth - 176 >> 1), 6 + (screenHeight - 220 >> 1) + briefingY + row * rowImage.getHeight(), 30, 30);
            gfx.drawImage(icons[unitTable[i][0]], screenWidth - rowImage.getWidth() + 10 - (screenWidth - 176 >> 1), 6 + (screenHeight - 220 >> 1) + briefingY + row * rowImage.getHeight(), 0);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(blackCover, screenWidth - (screenWidth - 176 >> 1) - rowImage.getWidth(), briefingY + (screenHeight - 220 >> 1) + row * rowImage.getHeight(), 0);
        }

        if (selectedUnit != -1) {
            gfx.setClip(0, 0, screenWidth, screenHeight);
            // The sheet is loaded only while unitSprite is null, so it keeps the sheet of
            // whichever unit was selected at that moment.
            if (unitSprite == null) {
                unitSprite = new AnimatedSprite("/res/" + unitTable[selectedUnit][1] + ".act", "/res/" + unitTable[selectedUnit][1] + ".png");
            }
            if (unitTable[selectedUnit][1] == 2) {
                // Sheet 2 is drawn 10 pixels further left than the others; every sheet shows its
                // last frame.
                unitSprite.draw(gfx, offsetX - 15 + (screenWidth - 176 >> 1), offsetY + 20 + (screenHeight - 220 >> 1), unitSprite.frames.length - 1);
            } else {
                unitSprite.draw(gfx, offsetX - 5 + (screenWidth - 176 >> 1), offsetY + 20 + (screenHeight - 220 >> 1), unitSprite.frames.length - 1);
            }
            font.drawString(gfx, "" + (unitTable[selectedUnit][9] * 100), offsetX + (screenWidth - 176 >> 1) + (shopX2 >> 1), offsetY + shopX3 - rowHeight + (screenHeight - 220 >> 1), 17);
            gfx.setClip(0, 0, screenWidth, screenHeight);
        }
        if (shopItemCount != 0) {
            gfx.setColor(8947882);
            gfx.fillRect(screenWidth - 4 - (screenWidth - 176 >> 1), 5 + (screenHeight - 220 >> 1), 4, 120);
            gfx.setColor(16777215);
            // Thumb height is 120 / shopItemCount and it moves by that much per row: shopItemCount 4 with
            // shopCursor 2 draws a 30-pixel thumb 60 pixels down.
            gfx.fillRect(screenWidth - 4 - (screenWidth - 176 >> 1), 5 + (screenHeight - 220 >> 1) + (120 / shopItemCount) * shopCursor, 4, 120 / shopItemCount);
        } else {
            // With no scrollbar, the bottom bar shows shopItems[2] instead of the name; when a row
            // was highlighted this replaces the name drawn earlier in the frame.
            drawBottomBar(gfx, true, shopItems[2], true, true);
        }
    }

    private void drawSelectionPanel(Graphics gfx, int w, int h) {
        // Nothing is drawn for the first ten calls; after that animTicks stays at 10 and the panel
        // draws every frame.
        if (animTicks < 10) {
            animTicks++;
        }
        if (animTicks >= 10) {
            // The top area ends above a strip that holds the unit slots and a 25-pixel margin at
            // the bottom.
            int barY = h - 25 - choiceRobotIcon.getHeight();
            gfx.setColor(0);
            gfx.fillRect(offsetX, offsetY, w, h);
            gfx.setColor(6710937);
            gfx.drawRect(offsetX, offsetY, w, barY);
            int enabledIdx = -1;
            for (int i = 0; i < unitTable.length; i++) {
                if (unitTable[i][6] != 1) {
                    continue;
                }
                enabledIdx++;
                if (briefingY + enabledIdx * rowImage.getHeight() < 5 || briefingY + enabledIdx * rowImage.getHeight() > 5 + 2 * rowImage.getHeight()) {
                    continue;
                }
                if (enabledIdx == teamCursor) {
                    // The pointer icon sits left of a left-hand row, or just left of a
                    // right-aligned row.
                    gfx.drawImage(choiceItemIcon, offsetX + (inTeam[enabledIdx] ? 0 : w - rowImage.getWidth() - choiceItemIcon.getWidth()), offsetY + (briefingY + enabledIdx * rowImage.getHeight()), 0);
                    gfx.drawImage(rowImage, (inTeam[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + offsetX, briefingY + enabledIdx * rowImage.getHeight() + offsetY, 0);
                    gfx.setClip((inTeam[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 10 + offsetX, 6 + briefingY + offsetY + enabledIdx * rowImage.getHeight(), 30, 30);
                    gfx.drawImage(icons[unitTable[i][0]], (inTeam[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 10 + offsetX, 6 + offsetY + briefingY + enabledIdx * rowImage.getHeight(), 0);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    gfx.drawImage(rowImage, (inTeam[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + offsetX, briefingY + offsetY + enabledIdx * rowImage.getHeight(), 0);
                    gfx.setClip((inTeam[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + offsetX + 10, 6 + briefingY + offsetY + enabledIdx * rowImage.getHeight(), 30, 30);
                    gfx.drawImage(icons[unitTable[i][0]], (inTeam[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + offsetX + 10, 6 + briefingY + offsetY + enabledIdx * rowImage.getHeight(), 0);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                }
                gfx.setColor(65280);
                gfx.fillRect((inTeam[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 62 + offsetX, briefingY + enabledIdx * rowImage.getHeight() + 16 + offsetY, (348 * unitTable[i][2]) >> 10, 3);
                gfx.fillRect((inTeam[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 62 + offsetX, briefingY + enabledIdx * rowImage.getHeight() + 28 + offsetY, (348 * unitTable[i][3]) >> 10, 3);
                gfx.fillRect((inTeam[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 62 + offsetX, briefingY + enabledIdx * rowImage.getHeight() + 22 + offsetY, (348 * unitTable[i][4]) >> 10, 3);
                gfx.fillRect((inTeam[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 62 + offsetX, briefingY + enabledIdx * rowImage.getHeight() + 34 + offsetY, (348 * unitTable[i][5]) >> 10, 3);
            }

            gfx.setColor(8947882);
            gfx.fillRect(w - 4 + offsetX, 5 + offsetY, 4, 120);
            gfx.setColor(16777215);
            // Thumb size divides 120 by unitTable.length - activeUnits + 1, so that expression
            // must stay positive.
            gfx.fillRect(w - 4 + offsetX, 5 + offsetY + (120 / (unitTable.length - activeUnits + 1)) * teamCursor, 4, 120 / (unitTable.length - activeUnits + 1));

            // Five slot backgrounds are drawn whatever the number of included units.
            for (int i = 0; i < 5; i++) {
                gfx.drawImage(choiceRobotIcon, i * choiceRobotIcon.getWidth() + offsetX, barY - 14 + offsetY, 0);
            }

            // Outside campaign "0" every slot is cleared to -1 before refilling; in campaign "0"
            // entries beyond the refilled slots keep earlier values.
            if (!campaignId.equals("0")) {
                for (int i = 0; i < teamUnitIds.length; i++) {
                    teamUnitIds[i] = -1;
                }
            }
            enabledIdx = -1;
            int slot = 0;
            // Second pass uses the same counting as the first so inTeam lines up; included
            // units fill slots left to right, and teamUnitIds must have room for every
            // included unit.
            for (int i = 0; i < unitTable.length; i++) {
                if (unitTable[i][6] != 1) {
                    continue;
                }
                enabledIdx++;
                if (inTeam[enabledIdx] == false) {
                    continue;
                }
                actorSheets[unitTable[i][1]].draw(gfx, slot * choiceRobotIcon.getWidth() + 13 + offsetX, barY + 16 + offsetY, 0);
                teamUnitIds[slot] = unitTable[i][0];
                slot++;
            }
            drawNameBar(gfx, true, "null");
        }
    }

    private boolean drawAnimatedPanel(Graphics gfx, String text, int x, int y, int w, int h, int fillColor, int borderColor) {
        int maxW = 0;
        int maxH = 0;
        // Grow the panel by a quarter per call until it reaches full size
        if (actionsLeft * (w >> 2) < w && actionsLeft * (h >> 2) < h) {
            // With w = 160 and h = 80 the panel is 0x0, 40x20, 80x40 and 120x60 on the first four
            // calls, then full size on the fifth, which returns true.
            maxW = actionsLeft * (w >> 2);
            maxH = actionsLeft * (h >> 2);
            actionsLeft++;
            gfx.setColor(fillColor);
            gfx.fillRect(x, y, maxW, maxH);
            gfx.setColor(borderColor);
            gfx.drawRect(x, y, maxW, maxH);
            return false;
        }
        gfx.setColor(fillColor);
        gfx.fillRect(x, y, w, h);
        gfx.setColor(borderColor);
        gfx.drawRect(x, y, w, h);
        // Text position and wrap area are fixed at x 5 and y 65 to 65 plus four rows, whatever x
        // and y were passed.
        drawWrappedText(gfx, text, 5, 65, 17, screenWidth - 10, 65, 65 + rowHeight * 4);
        return true;
    }

    /**
     * Caller keeps calling each frame until autoPlay becomes true; variants 0, 1 and 2 pick the
     * intro, flag and fog images.
     */
    private static void drawWipeTransition(Graphics gfx, int variant) {
        Image anim = null;
        if (variant == 0) {
            anim = introImage;
        } else if (variant == 1) {
            anim = flagImage;
        } else if (variant == 2) {
            anim = fogImage;
        }
        anim.getWidth();
        int centerY = screenHeight >> 1;

        // Slide-in phase: on a 176-pixel screen phaseTimer steps 22, 44, 66, 88, then holds at 88
        // while bounceCount counts six frames; the slide-out then steps back by 21 until it drops
        // to zero or below.
        if (bouncing) {
            if (phaseTimer > 0) {
                phaseTimer -= (screenWidth >> 3) - 1;
            } else {
                // Signals the end of the transition and returns before drawing, so the final frame
                // is blank here.
                autoPlay = true;
                phaseTimer = 0;
                return;
            }
        } else if (phaseTimer < screenWidth >> 1) {
            phaseTimer += screenWidth >> 3;
        } else {
            phaseTimer = screenWidth >> 1;
            bounceCount++;
            if (bounceCount == 6) {
                bouncing = true;
            }
        }
        // Even lines slide in from one side, odd lines from the other
        for (int row = 0; row < anim.getHeight(); row++) {
            // Variants above 1 also draw a coloured line under every third pixel row.
            if (variant > 1 && row % 3 == 0) {
                gfx.setColor(4094384);
                gfx.drawLine(0, centerY - (anim.getHeight() >> 1) + row, screenWidth, centerY - (anim.getHeight() >> 1) + row);
            }
            if (row % 2 == 0) {
                gfx.setClip(0, centerY - (anim.getHeight() >> 1) + row, screenWidth, 1);
                // Anchor 3 is HCENTER | VCENTER, so phaseTimer is the image centre; while
                // bounceCount is 1 to 3 even rows sit that many pixels right of odd rows, giving a
                // brief shake.
                gfx.drawImage(anim, phaseTimer + (bounceCount > 3 ? 0 : bounceCount), centerY, Graphics.HCENTER | Graphics.VCENTER);
                gfx.setClip(0, 0, screenWidth, screenHeight);
            } else {
                gfx.setClip(0, centerY - (anim.getHeight() >> 1) + row, screenWidth, 1);
                gfx.drawImage(anim, screenWidth - phaseTimer, centerY, Graphics.HCENTER | Graphics.VCENTER);
                gfx.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawGameOver(Graphics gfx) {
        Image img = gameOverImage;
        int centerY = screenHeight >> 1;
        // Same interleaved slide as drawWipeTransition but without the slide-out, and it requests
        // the flash effect on every slide-in frame.
        bottomBarText = "GAME OVER";
        for (int row = 0; row < img.getHeight(); row++) {
            if (row % 3 == 0) {
                gfx.setColor(4094384);
                gfx.drawLine(0, centerY - (img.getHeight() >> 1) + row, screenWidth, centerY - (img.getHeight() >> 1) + row);
            }
            if (row % 2 == 0) {
                gfx.setClip(0, centerY - (img.getHeight() >> 1) + row, screenWidth, 1);
                gfx.drawImage(img, phaseTimer, centerY, Graphics.HCENTER | Graphics.VCENTER);
                gfx.setClip(0, 0, screenWidth, screenHeight);
            } else {
                gfx.setClip(0, centerY - (img.getHeight() >> 1) + row, screenWidth, 1);
                gfx.drawImage(img, screenWidth - phaseTimer, centerY, Graphics.HCENTER | Graphics.VCENTER);
                gfx.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        gfx.setClip(0, 0, screenWidth, screenHeight);
        if (phaseTimer < screenWidth >> 1) {
            phaseTimer += screenWidth >> 3;
            setFlashEffect(true, 0);
            return;
        }
        phaseTimer = screenWidth >> 1;
        // Short-circuit means drawFlashRect is only called once more than 20 centred frames have
        // passed; its true result clears the screen to black.
        if (++gameOverTicks > 20 && drawFlashRect(gfx, 0, 0, screenWidth, screenHeight)) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            // Campaign "0" goes straight back to the menu state with a full game teardown,
            // repeated on each frame this branch runs; other campaigns show a retry prompt for
            // handleGameOverKey.
            if (campaignId.equals("0")) {
                gfx.setColor(16777215);
                mode = 0;
                subState = 1;
                mainMenuIndex = 0;
                playSound("ui.mid");
                screenState = 0;
                pauseSubmenu = -1;
                introOpen = false;
                stageLoaded = false;
                destroyGame((byte) 0);
                inMenu = false;
            } else {
                gfx.setColor(16777215);
                drawWrappedText(gfx, "TRY AGAIN?", screenWidth >> 1, screenHeight >> 1, 17, screenWidth >> 1, 0, screenHeight);
                activeUnit = null;
                drawBottomBar(gfx, true, "MISSION FAILED", true, true);
            }
        }
    }

    private void handleGameOverKey(int key) {
        // Keys are ignored until drawGameOver has passed its 20-tick wait, matching when its
        // prompt appears.
        if (gameOverTicks > 20) {
            // Key 7 performs the same return to the menu that campaign "0" gets automatically.
            if (key == 7) {
                mode = 0;
                subState = 1;
                mainMenuIndex = 0;
                screenState = 0;
                pauseSubmenu = -1;
                introOpen = false;
                stageLoaded = false;
                destroyGame((byte) 0);
                inMenu = false;
                playSound("ui.mid");
            }
            // Key 6 retries only outside campaign "0": the current game is destroyed before the
            // save in saveSlot is loaded, then the flags prepare the mission-start state with
            // input expected.
            if (key == 6 && !campaignId.equals("0")) {
                destroyGame((byte) 0);
                loadGame(saveSlot + "");
                stageToLoad = 1;
                loadProgress = 2;
                mode = 3;
                allowRepair = false;
                menuMode = 2;
                animFrame = 0;
                stageLoaded = false;
                awaitingInput = true;
                inMenu = false;
            }
        }
    }

    /**
     * Each call allocates a new 5x2 array, so the previous list is dropped; count is the next free
     * row.
     */
    private static void buildNeighborList(byte tx, byte ty) {
        activeUnit.tiles = null;
        activeUnit.tiles = new byte[5][2];
        int count = 0;
        // A type-3 unit excludes its own square, so the target tile is stored only if the unit is
        // not standing on it.
        if (activeUnit.unitType != 3 || activeUnit.gridX != tx || activeUnit.gridY != ty) {
            activeUnit.tiles[0][0] = tx;
            activeUnit.tiles[0][1] = ty;
            count++;
        }
        byte[] hitInfo = null;
        // Directions 0 to 3 are queried in turn; a null result means no neighbour that way and
        // leaves the row for the next hit.
        if ((hitInfo = gameMap.findNextStep(tx, ty, (byte) 0, (byte) -1)) != null && (activeUnit.unitType != 3 || activeUnit.gridX != hitInfo[0] || activeUnit.gridY != hitInfo[1])) {
            activeUnit.tiles[count][0] = hitInfo[0];
            activeUnit.tiles[count][1] = hitInfo[1];
            count++;
        }
        if ((hitInfo = gameMap.findNextStep(tx, ty, (byte) 1, (byte) -1)) != null && (activeUnit.unitType != 3 || activeUnit.gridX != hitInfo[0] || activeUnit.gridY != hitInfo[1])) {
            activeUnit.tiles[count][0] = hitInfo[0];
            activeUnit.tiles[count][1] = hitInfo[1];
            count++;
        }
        if ((hitInfo = gameMap.findNextStep(tx, ty, (byte) 2, (byte) -1)) != null && (activeUnit.unitType != 3 || activeUnit.gridX != hitInfo[0] || activeUnit.gridY != hitInfo[1])) {
            activeUnit.tiles[count][0] = hitInfo[0];
            activeUnit.tiles[count][1] = hitInfo[1];
            count++;
        }
        if ((hitInfo = gameMap.findNextStep(tx, ty, (byte) 3, (byte) -1)) != null && (activeUnit.unitType != 3 || activeUnit.gridX != hitInfo[0] || activeUnit.gridY != hitInfo[1])) {
            activeUnit.tiles[count][0] = hitInfo[0];
            activeUnit.tiles[count][1] = hitInfo[1];
        }
    }
    // ============================================================================================
    /*
     * Draws the on-screen overlays for a tile-based game: a sliding bottom name panel with left and
     * right icons, word-wrapped and scrollable text boxes, letterbox bars, screen flashes and shakes,
     * cursors on map cells, and digit strings from an image strip. Almost all state is static and
     * shared, so screenWidth, screenHeight, font and lineHeight must be set before any text or panel
     * is drawn. The shake and transition routines change gameMap's shift offsets and battle's counters
     * on every call, so they must be called once per frame. drawWrappedText stores lineCount, which
     * the scroll boxes read straight afterwards to size their scrollbar thumb. Most drawing methods
     * reset the clip to the full screen before returning.
     */

    public static int tileHeight;
    public static AnimatedSprite sprite;
    public static Image mainImage;
    public GameBoard gridView;
    public static AnimatedSprite bombSprite;
    private static Image arrowDown;
    public static Image moveCellImage;
    private static int[] moveRgb;
    /**
     * Screen position of the last cursor drawn by drawCellSprite, already raised by the cell's
     * height.
     */
    /**
     * x of the map-view ring centre before the 4-pixel icon shift.
     */
    public static int cursorScreenX;
    public static int cursorScreenY;
    /**
     * A screen-sized ARGB buffer, built on first use by transition mode 1 and kept afterwards.
     */
    public static int[] fadePixels;
    
    /**
     * Refills activeUnit.tiles with up to length cells that step from the start cell in direction
     * dir, and marks each cell it reaches as -1 in a newly allocated lockedCells grid. Slot 0 of
     * tiles is never written here, so it keeps the {0,0} of a new array. For example, length 3
     * sets tiles[1] to the cell after the start and tiles[2] to the cell after that.
     */
    private static void initRoute(byte startX, byte startY, byte dir, int length)
    {
        byte[] cell = new byte[2];
        cell[0] = startX;
        cell[1] = startY;
        activeUnit.tiles = (byte[][])null;
        activeUnit.tiles = new byte[length][2];
        GameBoard.areaMarks = (byte[][])null;
        // lockedCells is indexed [row][column], so the cell's y comes first when it is marked
        // below.
        GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
        
        for(int i = 1; i < length; ++i)
        {
            if(cell != null)
            {
                // If nextCell returns null, the route ends early: the later tiles entries stay
                // {0,0} and only the cells already reached are locked.
                if((cell = gameMap.findNextStep(cell[0], cell[1], dir, (byte)-1)) == null)
                {
                    return;
                }
                
                activeUnit.tiles[i][0] = cell[0];
                activeUnit.tiles[i][1] = cell[1];
                GameBoard.areaMarks[cell[1]][cell[0]] = -1;
            }
        }
    }
    
    /**
     * Fills the box, outlines it, then draws a 6-pixel grid. There are w/6 vertical lines and h/6
     * horizontal lines, so w=40 gives lines at x, x+6 and so on up to x+30. The corner image is
     * then placed at all four corners, 2 pixels outside the box.
     */
    private static void drawFramedBox(Graphics graphics, int x, int y, int w, int h, Image image)
    {
        graphics.setColor(1391739);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(6325985);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(2843578);
        int cols = w / 6;
        int rows = h / 6;
        
        int row;
        for(row = 0; row < cols; ++row)
        {
            graphics.drawLine(x + row * 6, y, x + row * 6, y + h);
        }
        
        for(row = 0; row < rows; ++row)
        {
            graphics.drawLine(x, y + row * 6, x + w, y + row * 6);
        }
        
        graphics.drawImage(image, x - 2, y - 2, 0);
        // Transform 2 is a horizontal mirror, anchored TOP|RIGHT. Transform 1 (mirror plus 180°)
        // flips the image vertically, anchored BOTTOM|LEFT. Transform 3 rotates it 180°, anchored
        // BOTTOM|RIGHT. Each copy therefore faces its own corner.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + 2 + w, y - 2, Graphics.TOP | Graphics.RIGHT);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x - 2, y + 2 + h, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x + 2 + w, y + 2 + h, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    public static boolean drawBomb(Graphics graphics, int x, int y)
    {
        // Limits bombSprite to a single loop and passes on the result of bombSprite.update unchanged.
        bombSprite.setLoops(1);
        return bombSprite.update(graphics, x, y);
    }
    
    /**
     * Always draws the panel, the name and both icons. The name is never null-checked, so a caller
     * passing null needs an activeUnit whose typeName is set.
     */
    private void drawNameBar(Graphics graphics, boolean resetOffset, String name)
    {
        if(resetOffset)
        {
            bottomOffset = 30;
        }
        
        try
        {
            // The images are loaded once and then cached in static fields. A load failure is only
            // printed, and the image stays null.
            if(bottomPanelImage == null)
            {
                bottomPanelImage = loadImage("/res/bottom_panel.png");
            }
            
            if(arrowDown == null)
            {
                arrowDown = loadImage("/res/choice_items.png");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        if(bottomOffset < 30)
        {
            bottomOffset += actionMode;
        }
        else
        {
            bottomOffset = 30;
        }
        
        // Anchor 17 is HCENTER|TOP, so the panel is centred across the screen and its top sits at
        // screenHeight - bottomOffset + 5. With bottomOffset 30, that is 25 pixels above the
        // bottom.
        graphics.drawImage(bottomPanelImage, screenWidth >> 1, screenHeight - bottomOffset + 5, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16777215);
        if(name == null && activeUnit != null)
        {
            name = activeUnit.typeName;
        }
        
        // Some typeName keys are replaced by display names. One of them is replaced by the
        // editable playerName.
        if(name.equals("van"))
        {
            name = playerName;
        }
        else if(name.equals("bob"))
        {
            name = "Samansha";
        }
        else if(name.equals("zhengfu"))
        {
            name = "Government";
        }
        
        // The shift has lower precedence than + and -, so the whole sum is halved. For example, a
        // screen width of 240 and a panel width of 200 give (240-200+20)>>1 = 30.
        paintWrappedText(graphics, screenWidth - bottomPanelImage.getWidth() + 20 >> 1, screenHeight - bottomOffset + 20 + 0, 80, 25, new StringBuffer().append("").append(name).toString());
        if(screenState != 4 && state == 1)
        {
            // The icon image is a strip of 35-pixel-wide frames. The frame index picks which one
            // shows through the 35×30 clip.
            drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, mode == 2 ? 0 : 2, null, 0, 0);
        }
        else
        {
            drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, 0, null, 0, 0);
        }
        
        // Frame 1 is the right icon, drawn flush against the right edge.
        drawClippedSprite(graphics, arrowDown, screenWidth - 35, screenHeight - bottomOffset, 0, 0, 35, 30, 1, null, 0, 0);
    }
    
    /**
     * A configurable form of drawNameBar. The activeUnit name is used only outside menus. A name
     * that is still null skips the panel and the text, but the icons are still drawn if they are
     * requested.
     */
    public final void drawBottomBar(Graphics graphics, boolean resetOffset, String name, boolean showLeft, boolean showRight)
    {
        if(resetOffset)
        {
            bottomOffset = 30;
        }
        
        try
        {
            if(bottomPanelImage == null)
            {
                bottomPanelImage = loadImage("/res/bottom_panel.png");
            }
            
            if(arrowDown == null)
            {
                arrowDown = loadImage("/res/choice_items.png");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        if(bottomOffset < 30)
        {
            bottomOffset += actionMode;
        }
        else
        {
            bottomOffset = 30;
        }
        
        graphics.setColor(16777215);
        if(name == null && activeUnit != null && !inMenu)
        {
            name = activeUnit.typeName;
        }
        
        if(name != null)
        {
            if(name.equals("van"))
            {
                name = playerName;
            }
            else if(name.equals("bob"))
            {
                name = "Samansha";
            }
            else if(name.equals("zhengfu"))
            {
                name = "Government";
            }
            
            // The clip is reset before the panel in case an earlier draw left a narrower clip, and
            // reset again after the text for the draws that follow.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(bottomPanelImage, screenWidth >> 1, screenHeight - bottomOffset + 5, Graphics.HCENTER | Graphics.TOP);
            paintWrappedText(graphics, screenWidth - bottomPanelImage.getWidth() + 20 >> 1, screenHeight - bottomOffset + 20 + 0, 80, 25, new StringBuffer().append("").append(name).toString());
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        
        if(showLeft)
        {
            // The alternate left icon also needs a nonzero mode, no DataReader pause and no open
            // menu. Otherwise it falls back to frame 0.
            if(screenState != 4 && state == 1 && mode != 0 && !DataReader.paused && !inMenu)
            {
                drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, mode == 2 ? 0 : 2, null, 0, 0);
            }
            else
            {
                drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, 0, null, 0, 0);
            }
        }
        
        if(showRight)
        {
            drawClippedSprite(graphics, arrowDown, screenWidth - 35, screenHeight - bottomOffset, 0, 0, 35, 30, 1, null, 0, 0);
        }
    }
    
    /**
     * Does nothing once moveCellImage exists. Otherwise it loads the image, tints its pixels and
     * rebuilds it as an RGB image with alpha, so that pixels set to 0 come out fully transparent.
     * The temporary pixel array is dropped afterwards.
     */
    private void loadMoveImage(int shift)
    {
        if(moveCellImage == null)
        {
            try
            {
                moveCellImage = loadImage("/res/move_image.png");
                int width = moveCellImage.getWidth();
                int height = moveCellImage.getHeight();
                // shift is added to the whole packed ARGB integer. A value below 256 therefore
                // changes the blue byte, and any carry spills into green.
                moveRgb = tintImage(moveCellImage, shift);
                moveCellImage = null;
                moveCellImage = Image.createRGBImage(moveRgb, width, height, true);
                moveRgb = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Paints bars of the given height at the top and bottom, plus a line along each bar's inner
     * edge. For example, screenHeight 320 with height 40 puts the lines at y=40 and y=280. It
     * always returns true.
     */
    private static boolean drawLetterbox(Graphics graphics, int height)
    {
        int barHeight = height;
        int bottomY = screenHeight - barHeight;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, barHeight);
        graphics.fillRect(0, bottomY, screenWidth, barHeight);
        graphics.setColor(6710886);
        graphics.drawLine(0, 0 + barHeight, screenWidth, 0 + barHeight);
        graphics.drawLine(0, bottomY, screenWidth, bottomY);
        return true;
    }
    
    /**
     * Clears all scroll state before a new message. The box is drawn next and then recomputes
     * highlightSize from its own height.
     */
    private void resetScroll()
    {
        lineCount = 0;
        lastOffsetX = 0;
        messageY = 0;
        messageIndex = 0;
        if(inTraining)
        {
            highlightSize = 13;
        }
        else
        {
            highlightSize = 4;
        }
        
    }
    
    // Wraps text to maxWidth; '=' forces a line break. Only lines between top and bottom are drawn.
    public final void drawWrappedText(Graphics graphics, String text, int x, int y, int align, int maxWidth, int top, int bottom)
    {
        if(text == null)
        {
            return;
        }
        
        graphics.setColor(16777215);
        char[] chars = text.toCharArray();
        int lineWidth = 0;
        int lastSpace = 0;
        int lineStart = 0;
        int lineIndex = 0;
        String line = "";
        // 17 is HCENTER|TOP. In that case the given x is ignored, and every line is centred on the
        // middle of the screen.
        if(align == 17)
        {
            x = screenWidth >> 1;
        }
        
        int charCount = 0;
        
        for(int i = 0; i < chars.length; ++i)
        {
            if(chars[i] == 32)
            {
                lastSpace = i;
            }
            
            // A break is only decided when a character arrives while lineWidth has already reached
            // maxWidth, so a line can run past maxWidth by the character that crossed the limit.
            if(lineWidth < maxWidth)
            {
                lineWidth += font.charWidth(chars[i]) + font.spacing;
                ++charCount;
                // The '=' character is not added to the text. It flushes the current line and
                // starts a new one.
                if(chars[i] == 61)
                {
                    if(y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        font.drawString(graphics, line, x, y + (lineIndex * lineHeight), align);
                    }
                    
                    lineWidth = 0;
                    line = "";
                    ++lineIndex;
                    lineStart = i + 1;
                }
                else
                {
                    line = new StringBuffer().append(line).append(chars[i]).toString();
                    // The last character of the text flushes the pending line, because no later
                    // overflow will draw it.
                    if(i == chars.length - 1 && y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        font.drawString(graphics, line, x, y + (lineIndex * lineHeight), align);
                    }
                }
            }
            else
            {
                if(i == chars.length)
                {
                    if(y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        font.drawString(graphics, line, x, y + (lineIndex * lineHeight), align);
                    }
                    break;
                }
                
                // An overflowing space ends the line at the space itself, and the space is
                // dropped.
                if(chars[i] == 32)
                {
                    if(y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        font.drawString(graphics, line, x, y + (lineIndex * lineHeight), align);
                    }
                    
                    lineStart = i + 1;
                }
                else if(lineStart > lastSpace)
                {
                    // no space on this line: break the word with a hyphen
                    if(y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        font.drawString(graphics, new StringBuffer().append(line.substring(0, charCount > line.length() ? line.length() : charCount)).append("-").toString(), x, y + (lineIndex * lineHeight), align);
                        charCount = 0;
                    }
                    
                    // Stepping i back makes the loop read the current character again as the first
                    // character of the next line.
                    --i;
                    lastSpace = i;
                    lineStart = i + 1;
                }
                else
                {
                    if(y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        // Backs up to the last space. Only the characters before the space are
                        // drawn, and the loop restarts just after it. For example, overflowing
                        // inside "hello wor" draws "hello", and "wor" begins the next line.
                        font.drawString(graphics, line.substring(0, lastSpace - lineStart), x, y + (lineIndex * lineHeight), align);
                    }
                    
                    i = lastSpace;
                    lineStart = lastSpace + 1;
                }
                
                lineWidth = 0;
                line = "";
                ++lineIndex;
            }
        }
        
        // The scroll boxes read this straight after the call, so their scrollbar matches the text
        // that was just drawn.
        lineCount = lineIndex;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * The track and thumb are placed at w - 2 + tileHeight. Text is drawn only between y+9 and
     * y+h-10, using the line filter in drawWrappedText.
     */
    private void drawScrollBox(int x, int y, int w, int h, int bgColor, int borderColor, int extra, String text)
    {
        int lines;
        // Number of whole lines that fit. For example, h=100 with lineHeight 11 gives 88/11 = 8.
        highlightSize = lines = (h - 12) / lineHeight;
        activeGraphics.setColor(bgColor);
        activeGraphics.fillRect(x, y, w, h);
        activeGraphics.setColor(borderColor);
        activeGraphics.drawRect(x, y, w, h);
        activeGraphics.setColor(8947882);
        activeGraphics.fillRect(w - 2 + tileHeight, y + 8, 2, h - 24);
        activeGraphics.setColor(65280);
        activeGraphics.drawRect(w - 3 + tileHeight, y + 7, 3, h - 23);
        drawWrappedText(activeGraphics, text, lastOffsetX + 12, messageY + y + 12, 0, w - 20, y + 9, y + h - 10);
        activeGraphics.setColor(16777215);
        // The thumb loses 2 pixels for each line beyond those that fit, plus one, and is clamped
        // to 1..h-20. For example, h=100 with 8 visible lines and 20 text lines gives 80-13*2 =
        // 54, which is drawn as 50 after subtracting 4.
        int visible = h - 20 - (lineCount - lines + 1) * 2 < 0 ? 1 : h - 20 - (lineCount - lines + 1) * 2;
        if(visible > h - 20)
        {
            visible = h - 20;
        }
        
        // The thumb top moves down 2 pixels per messageIndex step. Once that passes h-20, it
        // sticks at the bottom of the track.
        activeGraphics.fillRect(w - 2 + tileHeight, messageIndex * 2 > h - 20 ? y + 8 + h - 20 : y + 8 + messageIndex * 2, 2, visible - 4 <= 0 ? 1 : visible - 4);
        activeGraphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Like drawScrollBox, but the text starts at a fixed x of 62 with width w-80. The thumb top is
     * also limited to y+6+h-22. Each call also redraws the bottom bar with bottomOffset reset to
     * 30.
     */
    private void drawSideScrollBox(int x, int y, int w, int h, int bgColor, int borderColor, int extra, String text)
    {
        int lines;
        highlightSize = lines = (h - 12) / lineHeight;
        activeGraphics.setColor(bgColor);
        activeGraphics.fillRect(x, y, w, h);
        activeGraphics.setColor(borderColor);
        activeGraphics.drawRect(x, y, w, h);
        activeGraphics.setColor(8947882);
        activeGraphics.fillRect(w - 2, y + 6, 2, h - 20);
        activeGraphics.setColor(65280);
        activeGraphics.drawRect(w - 3 + tileHeight, y + 7, 3, h - 23);
        drawWrappedText(activeGraphics, text, 62, messageY + y + 12, 0, w - 80, y + 9, y + h - 10);
        activeGraphics.setColor(16777215);
        int visible = h - 20 - (lineCount - lines + 1) * 2 < 0 ? 1 : h - 20 - (lineCount - lines + 1) * 2;
        if(visible > h - 20)
        {
            visible = h - 20;
        }
        
        int xx = y + 8 + messageIndex * 2 > y + 8 + h - 20 ? y + 8 + h - 20 : y + 8 + messageIndex * 2;
        activeGraphics.fillRect(w - 2, xx > y + 6 + h - 22 ? y + 6 + h - 22 : xx, 2, visible - 4 <= 0 ? 1 : visible - 4);
        drawBottomBar(activeGraphics, true, menuItems[2], true, true);
        activeGraphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Even frames push shiftX by step and shrink step by one. Odd frames put shiftX back to
     * savedShift. It returns true on the call where step reaches 0, and frame advances only until
     * then. For example, step 3 gives the pushes +3, restore, +2, restore, +1, and then true. step
     * must start positive, or the even frames never reach 0.
     */
    public static boolean updateShake()
    {
        if(battle.panStep % 2 == 0)
        {
            gameMap.scrollX += battle.panMode;
            --battle.panMode;
        }
        else
        {
            gameMap.scrollX = battle.panX;
        }
        
        if(battle.panMode == 0)
        {
            return true;
        }
        else
        {
            ++battle.panStep;
            return false;
        }
    }
    
    // Adds amount to every pixel; pure red pixels become transparent.
    private static int[] tintImage(Image image, int amount)
    {
        // getRGB fills the array row by row, with a scan length equal to the image width. That
        // matches the layout createRGBImage expects.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        
        for(int i = 0; i < pixels.length; ++i)
        {
            if(pixels[i] != -65536)
            {
                pixels[i] += amount;
            }
            else
            {
                // 0 has zero alpha, so the pixel becomes fully transparent once the array is
                // rebuilt with processAlpha set.
                pixels[i] = 0;
            }
        }
        
        return pixels;
    }
    
    public final void drawCellSprite(Graphics graphics, Image image, int col, int row, int screenX, int screenY)
    {
        if(screenX == -1 && screenY == -1)
        {
            int shiftX = gameMap.scrollX;
            int shiftY = gameMap.scrollY;
            int halfW = gameMap.tileWidth / 2;
            int halfH = gameMap.tileHeight / 2;
            int originX = GameBoard.mapColumns * halfW - halfW;
            screenX = originX + shiftX + (row - (GameBoard.mapColumns - col - 1)) * halfW;
            screenY = shiftY + (row + (GameBoard.mapColumns - col - 1)) * halfH;
        }
        
        // A negative cell type means the cell has no height. Otherwise the type indexes
        // cellHeights, and the drawing is lifted by that many pixels.
        byte _check = gameMap.cellOverlay[row][col];
        gameMap.focusCursor.setLoops(-1);
        gameMap.focusTipCursor.setLoops(-1);
        // Nothing is drawn during a battle until DataReader reports ready. A unit using skill 12
        // also suppresses all drawing.
        if(!battleActive || DataReader.ready)
        {
            if(activeUnit != null && activeUnit.skillIndex == 12)
            {
                return;
            }
            
            // With no image, this draws the cursor sprite 32 pixels above the highlight and
            // records the position. For example, screenY 100 with cell height 8 puts the highlight
            // at 92 and the cursor at 60, and stores cursorScreenY as 92.
            if(image == null)
            {
                if(_check >= 0)
                {
                    gameMap.focusTipCursor.update(graphics, screenX + 10, screenY - gameMap.spriteAnchorY[_check] - 32);
                    gameMap.focusCursor.update(graphics, screenX + 10, screenY - gameMap.spriteAnchorY[_check]);
                    cursorScreenX = screenX;
                    cursorScreenY = screenY - gameMap.spriteAnchorY[_check];
                }
                else
                {
                    gameMap.focusTipCursor.update(graphics, screenX + 10, screenY - 32);
                    gameMap.focusCursor.update(graphics, screenX + 10, screenY);
                    cursorScreenX = screenX;
                    cursorScreenY = screenY;
                }
            }
            else if(_check >= 0)
            {
                graphics.drawImage(image, screenX, screenY - gameMap.spriteAnchorY[_check], 0);
            }
            else
            {
                graphics.drawImage(image, screenX, screenY, 0);
            }
        }
    }
    
    /**
     * Applies one frame of the chosen effect and always returns false. Modes outside 0–3 draw
     * nothing.
     */
    private static boolean drawTransition(Graphics graphics, int mode)
    {
        switch(mode)
        {
            case 0 :	// flash white screen
                graphics.setColor(16777215);
                // The frame is not advanced here, so the flash depends on the caller advancing
                // battle.panStep.
                if(battle.panStep % 2 == 0)
                {
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                
                break;
            case 1 :	// blinking translucent overlay
                if(fadePixels == null)
                {
                    fadePixels = new int[screenWidth * screenHeight];
                    
                    for(int i = 0; i < fadePixels.length; ++i)
                    {
                        fadePixels[i] = 1434518529;
                    }
                }
                
                // The overlay shows when tick%9 is between 1 and 6, which is 6 ticks out of every
                // 9. tick counts up to 40 and then wraps to 1.
                if(DataReader.blink % 9 > 0 && DataReader.blink % 9 < 7)
                {
                    graphics.drawRGB(fadePixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                }
                
                if(DataReader.blink < 40)
                {
                    ++DataReader.blink;
                }
                else
                {
                    DataReader.blink = 1;
                }
                
                break;
            case 2 :	// shake screen
                // On frames 1–19 the map jitters. Frames 20–30 are still. After frame 30 the cycle
                // restarts with step 6.
                ++battle.panStep;
                if(battle.panStep < 20)
                {
                    if(battle.panStep % 2 == 0)
                    {
                        gameMap.scrollX -= battle.panMode;
                        gameMap.scrollY += battle.panMode;
                    }
                    else
                    {
                        // On odd frames, step shrinks by one toward zero and flips sign. Step 6
                        // becomes -5, then 4, and so on, so each swing is smaller and in the
                        // opposite direction.
                        battle.panMode = -(battle.panMode > 0 ? battle.panMode - 1 : battle.panMode + 1);
                        gameMap.scrollX += battle.panMode;
                        gameMap.scrollY -= battle.panMode;
                    }
                }
                else if(battle.panStep > 30)
                {
                    battle.panStep = 0;
                    battle.panMode = 6;
                }
                break;
            case 3 :	// black screen
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            default :
                break;
        }
        return false;
    }
    
    /**
     * Frame -1 draws the image offset by the origin inside the clip box. Any other frame treats
     * the image as a horizontal strip of clipW-wide cells. For example, clipW 35 with frame 2
     * draws the image at x-70, so its pixels 70–104 show.
     */
    private static void drawClippedSprite(Graphics graphics, Image image, int x, int y, int originX, int originY, int clipW, int clipH, int frame, Image overlay, int overlayX, int overlayY) 
    {
    	if(frame == -1) 
    	{
    		// The overlay is drawn before the clip is narrowed, so only the clip that was in
    		// effect on entry applies to it.
    		if(overlay != null) 
    		{
    			graphics.drawImage(overlay, x - originX - overlayX, y + originY - overlayY, 0);
            }
            
            graphics.setClip(x, y, clipW, clipH);
            graphics.drawImage(image, x - originX, y + originY, 0);
        } 
    	else 
    	{
    		if(overlay != null) 
    		{
    			graphics.drawImage(overlay, x - originX - overlayX, y + originY - overlayY, 0);
            }
            
            graphics.setClip(x, y, clipW, clipH);
            graphics.drawImage(image, x - clipW * frame, y, 0);
        }

        // The clip is reset so that later draws are not confined to this sprite's box.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    // Draws digits from a strip image; '/' is the glyph at index 11.
    private static void drawDigitString(Graphics graphics, int x, int y, int digitW, Image digits, String value)
    {
        // Each glyph occupies digitW pixels plus a 1-pixel gap. Digit d shifts the strip left by
        // d*digitW. For example, digitW 6 and "12" show strip cell 1 at x and cell 2 at x+7. Any
        // character other than a digit or '/' makes parseInt throw a NumberFormatException.
        char[] chars = value.toCharArray();
        
        for(int i = 0; i < chars.length; ++i)
        {
            if(chars[i] == 47)
            {
                graphics.setClip(x + i * (digitW + 1), y, digitW, digits.getHeight());
                graphics.drawImage(digits, x - 11 * digitW + i * (digitW + 1), y, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            else
            {
                graphics.setClip(x + i * (digitW + 1), y, digitW, digits.getHeight());
                graphics.drawImage(digits, x - Integer.parseInt(new StringBuffer().append("").append(chars[i]).toString()) * digitW + i * (digitW + 1), y, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }
    // ============================================================================================
    /*
     * Paints one frame of the game on a MIDP Canvas and, while doing so, advances most per-frame
     * animations and some game logic, so painting changes state. drawScreen first chooses by the
     * static field state and then by screenState, which other code sets, and it reads and writes
     * static fields that the input and game-loop code also touch. Each call steps the map shake, opens
     * or closes the radial command rings with doubling steps, and drives the AI planner during the AI
     * phase. It also plays attack animations with screen effects, resolves the hit once an animation
     * ends, and runs the turn-change wipe.
     */

    /**
     * While true, the AI planner is not stepped even when it has an active unit.
     */
    public static boolean mulitsele = false;
    public static boolean locked = false;
    public static byte[] sourcePos = new byte[2];
    /**
     * Set by the group-attack scan to record whether any qualifying unit stood on a reachable
     * cell.
     */
    public static boolean groupTargetFound = false;
    public static boolean autoMode = false;
    public static boolean isAIPhase = false;
    public static Image menuBackground;
    public static Image energyIcon;
    public static Image returnIcon;
    public static Image defenseIcon;
    public static Image menuIconCheck;
    public static boolean turnChangePending = false;
    public static int offsetX2 = 0;
    public static int baseY = 60;
    /**
     * Height of the band, starting at baseY, that the dotted screen effects cover.
     */
    public static int effectHeight = 100;
    /**
     * Screen effect picked from frameEventTable for the attack animation: 1 white flash, 2 shake, 3
     * and 4 dotted fades, 5 a one-frame nudge, 6 a shake on a white background.
     */
    public static int effectType = 0;
    /**
     * Frames left for effects 2, 3 and 4; set to 4 when one of them starts.
     */
    public static int effectTimer = 0;
    /**
     * Horizontal shake offset added to everything drawn in an attack-animation frame; reset to 0
     * at the end of each frame.
     */
    public static int effectOffsetX = 0;
    /**
     * Vertical partner of effectOffsetX, also reset at the end of each frame.
     */
    public static int effectOffsetY = 0;
    /**
     * Number of (tick, effect) pairs already read from the current frameEventTable row; reset when a
     * new sequence starts.
     */
    public static int effectEventIndex = 0;
    /**
     * Selected command in the state-0 ring: 0 move, 1 attack or repair, 2 hold, 3 check.
     */
    public static int actionType = 0;
    public static Image attackIcon;
    private static Image moveIcon;
    private static Image repairIcon;
    private static Image healthBar;
    private static Image checkIcon;
    private static Image holdIcon;
    private static Image attackOverlay;
    private static Image attackAreaIcon;
    private static Image buttonSheet;
    private static Image skillIcon;
    private static Image attackIconAlt;
    private static Image groupAttackIcon;
    /**
     * Current ring radius in pixels; 36 means fully open, and the icons sit this far above, left,
     * right and below the centre.
     */
    private static int ringRadius = 0;
    /**
     * Width the right-hand check panel has slid onto the screen.
     */
    private static int rightPanelWidth = 0;
    /**
     * Width the left-hand check panel has slid onto the screen; when it returns to 0 while hidden,
     * the unit goes back to state 0.
     */
    private static int leftPanelWidth = 0;
    /**
     * Frame counter for a type-0 group attack: the target scan runs once, on the frame the count
     * reaches 4.
     */
    public static int attackCount;
    /**
     * Frame index into shakeOffsets; the shake ends once it passes the array length.
     */
    public static int shakeStep;
    private static int unitPanelSlide;

    /**
     * Draws the frame for the current state and screenState and advances the matching animation
     * counters by one step, so it must be called once per frame to keep their timing.
     */
    private void drawScreen(Graphics graphics) {
        // Ring centre, set only while screenState is 5.
        int menuX;
        int menuY;
        // State 0 and any unknown state leave the canvas untouched.
        switch (state) {
            case 0:
            default:
                return;
            case 1:
                // the map is drawn shifted by the current shake offset
                if (shakeStep < shakeOffsets.length) {
                    // The offset is added only for the draw below and subtracted again afterwards,
                    // so gameMap keeps its own scroll position; equal x and y values make the
                    // shake diagonal.
                    gameMap.scrollX += shakeOffsets[shakeStep];
                    gameMap.scrollY += shakeOffsets[shakeStep];
                }
                // The map and the campaign overlays are drawn only while mapHidden is false;
                // campaignId must be non-null here because equals is called on it.
                if (!mapHidden) {
                    gameMap.draw(graphics);
                    // Campaign "1" with repair allowed sets drift 2 and white particles
                    // (16777215); campaign "2" sets drift 6 and another colour.
                    if (campaignId.equals("1") && allowRepair) {
                        targetDrift = 2;
                        paintParticles(graphics, 16777215);
                    } else if (campaignId.equals("2") && allowRepair) {
                        targetDrift = 6;
                        paintParticles(graphics, 7035716);
                    }
                }
                if (shakeStep < shakeOffsets.length) {
                    gameMap.scrollX -= shakeOffsets[shakeStep];
                    gameMap.scrollY -= shakeOffsets[shakeStep];
                }
                // Advances every frame, so a shake started by setting shakeStep to 0 plays
                // one entry per frame and then stops.
                ++shakeStep;
                // A pending message replaces everything else on top of the map until messageShown
                // is cleared elsewhere.
                if (messageShown) {
                    paintDialog(graphics, messageText);
                    return;
                }
                // The label lets the nested attack cases leave the whole sub-screen switch at
                // once; nothing is drawn after the switch, so breaking to it ends the frame.
                screen:
                switch (screenState) {

                    case 0:
                        if (isMapView) {
                            if (mapEntryOpen) {
                                switch (mapMenuEntry) {
                                    case 0:
                                        // Grid area inset by an eighth of the screen on each side
                                        // and 20 pixels shorter; on a 240×320 screen that gives
                                        // 30, 40, 180 and 220.
                                        paintMapGrid(graphics, cursorX, bonusPoints, screenWidth >> 3, screenHeight >> 3, screenWidth - (screenWidth >> 2), screenHeight - (screenHeight >> 2) - 20);
                                        break;
                                    case 1:
                                        // (screenWidth - 160) >> 1 centres the 160-pixel box
                                        // because subtraction binds tighter than the shift; for
                                        // example 240 gives 40.
                                        if (inTraining)
                                            drawScrollBox(screenWidth - 160 >> 1, screenHeight - 160 >> 1, 160, 160, 3355443, 6710937, highlightSize, trainingTexts[0]);
                                        else
                                            drawScrollBox(screenWidth - 160 >> 1, screenHeight - 160 >> 1, 160, 160, 3355443, 6710937, highlightSize, missionBriefings[missionCursor]);

                                        drawBottomBar(graphics, true, bottomBarText, true, true);
                                        break;
                                    case 3:
                                        paintConfirmDialog(graphics, "ARE YOU SURE?");
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Opening trace with animSpeed 1 and the radius at 0: the step
                                // doubles first, giving 2, 6, 14 and 30, after which the radius
                                // snaps to 36 and the step resets to 1.
                                if (!closing) {
                                    if (ringRadius < 30) {
                                        animSpeed <<= 1;
                                        ringRadius += animSpeed;
                                    } else {
                                        ringRadius = 36;
                                        animSpeed = 1;
                                    }
                                } else {
                                    // Closing trace with actionMode 1 from 36: 35, 33, 29, 21, 5;
                                    // at 10 or less the map view is dropped and its flags cleared.
                                    if (ringRadius > 10) {
                                        ringRadius -= actionMode;
                                        actionMode <<= 1;
                                    } else {
                                        closing = false;
                                        isMapView = false;
                                        mapEntryOpen = false;
                                    }
                                }
                                // Icons sit above, left and right of the cursor at the ring
                                // radius; the ninth argument is 1 only for the entry that
                                // mapMenuEntry selects.
                                drawClippedSprite(graphics, miniMapImage, cursorScreenX + 4, cursorScreenY - ringRadius, 0, 0, 21, 21, mapMenuEntry == 0 ? 1 : 0, buttonSheet, 6, 4);
                                drawClippedSprite(graphics, missionInfoImage, cursorScreenX + 4 - ringRadius, cursorScreenY, 0, 0, 21, 21, mapMenuEntry == 1 ? 1 : 0, buttonSheet, 6, 4);
                                drawClippedSprite(graphics, holdIcon, cursorScreenX + 4 + ringRadius, cursorScreenY, 0, 0, 21, 21, mapMenuEntry == 3 ? 1 : 0, buttonSheet, 6, 4);
                                drawBottomBar(graphics, true, bottomBarText, true, true);
                            }
                        } else {
                            // During the AI phase each painted frame moves the planner one step,
                            // so AI speed follows the repaint rate: with an active unit it runs a
                            // step unless mulitsele is set, otherwise autoMode resets all units
                            // when no menu is open, and with neither it plans a turn.
                            if (isAIPhase) {
                                if (AiPlanner.hasActiveUnit || autoMode) {
                                    if (AiPlanner.hasActiveUnit) {
                                        if (!mulitsele) {
                                            AiPlanner.runTurnStep();
                                        }
                                    } else if (!inMenu) {
                                        AiPlanner.resetAllUnits();
                                    }
                                } else {
                                    AiPlanner.planTurn();
                                }
                            }

                            // Shows the active unit's panel unless a battle is on, plus a name bar
                            // whose caption depends on typeName; unmatched type names are shown as
                            // they are.
                            if (activeUnit != null) {
                                if (!battleActive) drawUnitPanel(graphics, activeUnit, true);
                                if (activeUnit != null && activeUnit.typeName.equals("zhujiao")) {
                                    drawNameBar(graphics, true, playerName);
                                } else {
                                    if (activeUnit.typeName.equals("van")) drawBottomBar(graphics, true, playerName, true, false);
                                    else if (activeUnit.typeName.equals("bob")) drawBottomBar(graphics, true, "Samansha", true, false);
                                    else if (activeUnit.typeName.equals("zhengfu")) drawBottomBar(graphics, true, "Government", true, false);
                                    else drawBottomBar(graphics, true, activeUnit.typeName, true, false);
                                }
                            } else {
                                // With no active unit, the ring state is reset so the next closing
                                // ring starts from step 1.
                                unitPanelSlide = 0;
                                actionMode = 1;
                            }
                        }

                        // Draws the arrow sprite at the bottom-left corner, raised by
                        // bottomOffset, on every map frame; the ninth argument picks the variant.
                        drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, 2, null, 0, 0);

                        // While the confirm dialog of the map view is open, a second variant is
                        // drawn over the arrow and the frame ends.
                        if (isMapView && mapEntryOpen && mapMenuEntry == 3) {
                            drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, 0, null, 0, 0);
                            return;
                        }
                        break;
                    // These sub-screens show only the map drawn above.
                    case 1:
                    case 3:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                        return;
                    case 2:
                        drawGameOver(graphics);
                        return;

                    // Menu screens clear to black and then draw by pauseSubmenu: 1 help text, 2
                    // sound menu, 3 exit question, 0 nothing, any other value the main menu.
                    case 4:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        switch (pauseSubmenu) {
                            case 1:
                                // Remembers offsetX while the help text is shown.
                                lastOffsetX = offsetX;
                                drawScrollBox(screenWidth - 160 >> 1, screenHeight - 160 >> 1, 160, 160, 3355443, 6710937, highlightSize, "Introduction:=This is a SRPG game set in a futuristic biochemical war. You can live the  emotion of the war by controlling various robots.= =Controls:=1.Use the Directional Pad or number keys 2,4,6,8 to move the cursor. =2.Press the OK key, left soft key or 5 key to confirm. =3.Press right soft key to go back. = =Instructions:=1.Robots can accumulate energy when attacking or being attacked. Once energy is full, a SPECIAL attack can be used and deals much more damage.=2.Attacks from different sides are different. Try to attack from the back and cause extra damage.");
                                bottomBarText = menuItems[4];
                                drawBottomBar(graphics, true, bottomBarText, true, true);
                                return;
                            case 2:
                                paintSoundMenu(graphics);
                                drawBottomBar(graphics, true, menuItems[3], false, true);
                                return;
                            case 3:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.setColor(16777215);
                                // Anchor 17 is TOP | HCENTER, so the question is centred
                                // horizontally with its top at mid-screen.
                                drawWrappedText(graphics, "DO YOU WANT TO EXIT ?", screenWidth >> 1, screenHeight >> 1, 17, screenWidth - 20, 0, screenHeight);
                                drawBottomBar(graphics, true, menuItems[7], true, true);
                                return;
                            case 0:
                                return;
                            // Main menu: the background, then only the image for the focused entry
                            // at a fixed spot shifted by offsetX, with the matching caption in the
                            // bottom bar.
                            default:
                                graphics.drawImage(menuBackground, 0, 0, 0);
                                switch (focusIndex) {
                                    case 0:
                                        graphics.drawImage(returnIcon, 50 + offsetX, 47, 0);
                                        bottomBarText = "RETURN";
                                        drawBottomBar(graphics, true, bottomBarText, true, true);
                                        break;
                                    case 1:
                                        graphics.drawImage(energyIcon, 93 + offsetX, 41, 0);
                                        bottomBarText = menuItems[4];
                                        drawBottomBar(graphics, true, bottomBarText, true, true);
                                        break;
                                    case 2:
                                        graphics.drawImage(defenseIcon, 47 + offsetX, 98, 0);
                                        bottomBarText = menuItems[3];
                                        drawBottomBar(graphics, true, bottomBarText, true, true);
                                        break;
                                    case 3:
                                        graphics.drawImage(menuIconCheck, 98 + offsetX, 88, 0);
                                        bottomBarText = menuItems[7];
                                        drawBottomBar(graphics, true, bottomBarText, true, true);
                                        break;
                                    default:
                                        break;
                                }
                                return;
                        }
                    case 5:
                        // Debug stat sheet: each label is followed by a field of the active unit,
                        // and the rectangle frames one 20-pixel row chosen by statIndex (for
                        // example 2 puts it at y 80).
                        if (debugSkip) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.setColor(16777215);

                            graphics.drawString(activeUnit.typeName + "  =  " + activeUnit.unitType, screenWidth >> 1, 20, 17);
                            graphics.drawString("MOVE: ", 20, 40, 0);
                            graphics.drawString("" + activeUnit.stepLimit, 60, 40, 0);
                            graphics.drawString("ATTACK: ", 20, 60, 0);
                            graphics.drawString("" + activeUnit.attackPower, 60, 60, 0);
                            graphics.drawString("HP: ", 20, 80, 0);
                            graphics.drawString("" + activeUnit.hp, 60, 80, 0);
                            graphics.drawString("DEF: ", 20, 100, 0);
                            graphics.drawString("" + activeUnit.defense, 60, 100, 0);
                            graphics.drawString("ATTACK TYPE: ", 20, 120, 0);
                            graphics.drawString("=" + activeUnit.attackRange, 90, 120, 0);
                            graphics.drawString("SUPPER ATTACK COUNT: ", 20, 140, 0);
                            graphics.drawString("=" + activeUnit.stars, 90, 140, 0);
                            graphics.drawString("HPlINE:", 20, 160, 0);
                            graphics.drawString("=" + activeUnit.maxHp, 90, 160, 0);
                            graphics.drawString("SHOOT: ", 20, 180, 0);
                            graphics.drawString("=" + activeUnit.dodgeRate, 90, 180, 0);
                            graphics.drawRect(5, 40 + Game.statIndex * 20, screenWidth - 10, 20);
                            return;
                        }

                        // Ring centre is the unit's screen position plus the map scroll, moved 12
                        // pixels left and 24 up.
                        menuX = activeUnit.screenX + gameMap.scrollX - 12;
                        menuY = activeUnit.screenY + gameMap.scrollY - 24;

                        // Chooses the sub-screen content by the active unit's state: 0 command
                        // ring, 1 name bar, 3 attack ring or attack handling, 7 check panels.
                        switch (activeUnit.state) {
                            case 0:
                                // The ring opens while lastState is 0 and no command is done; any
                                // other case falls through to the closing code below.
                                if (lastState == 0 && !actionDone) {
                                    if (!battleActive) drawUnitPanel(graphics, activeUnit, true);
                                    drawNameBar(graphics, false, activeUnit.camp == 1 ? "CHECK" : bottomBarText);
                                    if (ringRadius < 30) {
                                        animSpeed <<= 1;
                                        ringRadius += animSpeed;
                                    } else {
                                        // The first frame that reaches full size resets the
                                        // selection to MOVE, so every opening starts on the same
                                        // entry; later frames leave it alone because the radius is
                                        // already 36.
                                        if (ringRadius != 36) {
                                            actionType = 0;
                                        }

                                        ringRadius = 36;
                                        animSpeed = 1;
                                    }

                                    // Camp 1 units and spinning units get only the check icon,
                                    // above the centre and always highlighted, except type 5,
                                    // which gets no icon.
                                    if (activeUnit.camp == 1 || activeUnit.spinning) {
                                        if (activeUnit.unitType != 5) {
                                            drawClippedSprite(graphics, checkIcon, menuX, menuY - ringRadius, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                        }
                                    } else {
                                        // Layout: move above, attack left, hold below, check
                                        // right; attack needs attackPower above 0, and check also needs
                                        // a type other than 5.
                                        drawClippedSprite(graphics, moveIcon, menuX, menuY - ringRadius, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        if (activeUnit.attackPower > 0) {
                                            drawClippedSprite(graphics, attackIcon, menuX - ringRadius, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        }

                                        drawClippedSprite(graphics, holdIcon, menuX, menuY + ringRadius, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        if (activeUnit.attackPower > 0 && activeUnit.unitType != 5) {
                                            drawClippedSprite(graphics, checkIcon, menuX + ringRadius, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        }

                                        // Redraws the chosen icon highlighted on top of its plain
                                        // copy and sets the caption; a type 3 unit shows REPAIR
                                        // instead of ATTACK.
                                        switch (actionType) {
                                            case 0:
                                                drawClippedSprite(graphics, moveIcon, menuX, menuY - ringRadius, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                bottomBarText = "MOVE";
                                                break;
                                            case 1:
                                                if (activeUnit.attackPower > 0) {
                                                    drawClippedSprite(graphics, attackIcon, menuX - ringRadius, menuY, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                    bottomBarText = "ATTACK";
                                                    if (activeUnit.unitType == 3) {
                                                        bottomBarText = "REPAIR";
                                                    }
                                                }
                                                break;
                                            case 2:
                                                drawClippedSprite(graphics, holdIcon, menuX, menuY + ringRadius, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                bottomBarText = "HOLD";
                                                break;
                                            case 3:
                                                if (activeUnit.attackPower > 0) {
                                                    if (activeUnit.unitType != 5) {
                                                        drawClippedSprite(graphics, checkIcon, menuX + ringRadius, menuY, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                    }

                                                    bottomBarText = "CHECK";
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }

                                if (!battleActive) drawUnitPanel(graphics, activeUnit, true);
                                drawNameBar(graphics, false, bottomBarText);
                                // When the radius reaches 10 or less, the unit takes back
                                // lastState, and a finished command also returns the screen to the
                                // map.
                                if (ringRadius > 10) {
                                    ringRadius -= actionMode;
                                    actionMode <<= 1;
                                } else {
                                    activeUnit.setState((byte) lastState);
                                    if (actionDone) {
                                        screenState = 0;
                                        actionDone = false;
                                    }
                                }

                                // The closing ring keeps the same layout as the opening one but
                                // with no highlighted entry.
                                if (activeUnit.camp == 1 || activeUnit.spinning) {
                                    if (activeUnit.unitType != 5) {
                                        drawClippedSprite(graphics, checkIcon, menuX, menuY - ringRadius, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                    }
                                    break;
                                }
                                drawClippedSprite(graphics, moveIcon, menuX, menuY - ringRadius, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                if (activeUnit.attackPower > 0) {
                                    drawClippedSprite(graphics, attackIcon, menuX - ringRadius, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                }

                                drawClippedSprite(graphics, holdIcon, menuX, menuY + ringRadius, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                if (activeUnit.attackPower > 0 && activeUnit.unitType != 5) {
                                    drawClippedSprite(graphics, checkIcon, menuX + ringRadius, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                }
                                break;

                            case 1:
                                drawBottomBar(graphics, true, activeUnit.typeName, true, true);
                                break;
                            // State 3 splits on skillIndex: 10 normal, 11 special, 12 group,
                            // anything else the attack-choice ring; type 3 units get repair
                            // captions.
                            case 3:
                                switch (activeUnit.skillIndex) {
                                    case 10:
                                        if (Game.hoverUnit != null) {
                                            drawUnitPanel(graphics, hoverUnit, true);
                                        }

                                        if (activeUnit.unitType == 3) {
                                            drawBottomBar(graphics, true, "REPAIR", true, true);
                                        } else {
                                            drawBottomBar(graphics, true, "ATTACK", true, true);
                                        }
                                        break;
                                    case 11:
                                        if (Game.hoverUnit != null) {
                                            drawUnitPanel(graphics, Game.hoverUnit, true);
                                        }

                                        if (activeUnit.unitType == 3) {
                                            drawBottomBar(graphics, true, "SPECIAL REPAIR", true, true);
                                        } else {
                                            drawBottomBar(graphics, true, "SPECIAL ATTACK", true, true);
                                        }
                                        break;
                                    case 12:
                                        if (activeUnit.unitType == 3) {
                                            drawBottomBar(graphics, true, "GROUP REPAIR", true, true);
                                        } else {
                                            drawBottomBar(graphics, true, "GROUP ATTACK", true, true);
                                        }

                                        // Type 0 units count four frames before scanning; the step
                                        // from 4 to 5 stops the scan from running again on later
                                        // frames.
                                        if (activeUnit.unitType == 0) {
                                            if (attackCount < 4) {
                                                ++attackCount;
                                            }

                                            if (attackCount == 4) {
                                                ++attackCount;
                                                groupTargetFound = false;

                                                // look for a unit standing on any of the reachable cells
                                                for (int cell = 0; cell < activeUnit.reachCells.length; ++cell) {
                                                    // For each reachable cell, walks the board's linked
                                                    // unit list from head through nextIndex until -1.
                                                    for (int node = GameBoard.unitList.head; node != -1; node = GameBoard.unitList.nextIndex[node]) {
                                                        Unit other;
                                                        // Skips a unit on the attacker's own cell, finished
                                                        // units, camp 0 units, and camp 1 units when a
                                                        // camp-0 type-3 unit is acting.
                                                        if ((other = (Unit) GameBoard.unitList.get(node)).gridX == activeUnit.gridX && other.gridY == activeUnit.gridY) {
                                                            continue;
                                                        }

                                                        if (other.finished || other.camp == 0) {
                                                            continue;
                                                        }

                                                        if (other.camp == 1 && activeUnit.camp == 0 && activeUnit.unitType == 3) {
                                                            continue;
                                                        }

                                                        // A unit on this cell counts as a target; for type 0
                                                        // the first match ends the scan of the list for this
                                                        // cell.
                                                        if (other.gridX == activeUnit.reachCells[cell][0] && other.gridY == activeUnit.reachCells[cell][1]) {
                                                            groupTargetFound = true;
                                                            if (activeUnit.unitType == 0) {
                                                                break;
                                                            }

                                                            // Type 3 always gives state 10 and 13 progress;
                                                            // other types give state 8 when takeHit returns
                                                            // true, state 4 otherwise, and 20 progress.
                                                            if (other.takeHit(activeUnit.attackPower)) {
                                                                if (activeUnit.unitType == 3) {
                                                                    other.setState((byte) 10);
                                                                    activeUnit.addProgress(13);
                                                                } else {
                                                                    other.setState((byte) 8);
                                                                    activeUnit.addProgress(20);
                                                                }
                                                            } else if (activeUnit.unitType == 3) {
                                                                other.setState((byte) 10);
                                                                activeUnit.addProgress(13);
                                                            } else {
                                                                other.setState((byte) 4);
                                                                activeUnit.addProgress(20);
                                                            }
                                                        }
                                                    }
                                                }

                                                // With at least one target, the attacker moves to
                                                // state 11 and the frame ends.
                                                if (groupTargetFound) {
                                                    activeUnit.setState((byte) 11);
                                                    break screen;
                                                }

                                                // With no target, a message is shown and the skill,
                                                // hover unit, target list and locked cells are
                                                // cleared; the counter goes back to 0 for the next
                                                // try.
                                                messageShown = true;
                                                messageText = "NO ENEMY IN SIGHT";
                                                activeUnit.skillIndex = 0;
                                                hoverUnit = null;
                                                activeUnit.tiles = (byte[][]) null;
                                                GameBoard.areaMarks = (byte[][]) null;
                                                // A fresh zeroed grid sized mapRows by mapColumns
                                                // replaces the old locked-cell marks.
                                                GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                attackCount = 0;
                                            }
                                            break screen;
                                        } else {
                                            // Other unit types do not scan: rank 0 marks the cursor
                                            // cell and its neighbours, and any other rank
                                            // starts a route from the unit's cell and facing.
                                            if (activeUnit.rank == 0) {
                                                buildNeighborList(gameMap.cursorX, gameMap.cursorY);
                                            } else {
                                                initRoute(activeUnit.gridX, activeUnit.gridY, activeUnit.facing, 4);
                                            }
                                            break screen;
                                        }
                                    default:
                                        // The attack-choice ring shows only after smokeDone is set;
                                        // its first frame resets the radius to 0, the step to 1
                                        // and lastState to 3.
                                        if (!activeUnit.smokeDone) break screen;
                                        if (lastState != 3) {
                                            ringRadius = 0;
                                            actionMode = 1;
                                            lastState = 3;
                                        }

                                        if (!battleActive) drawUnitPanel(graphics, activeUnit, true);
                                        drawNameBar(graphics, false, bottomBarText);
                                        // Opening trace from 0 with step 1: 1, 3, 7, 15, 31, then
                                        // a snap to 36; the step keeps doubling after that.
                                        if (ringRadius < 30) {
                                            ringRadius += actionMode;
                                            actionMode <<= 1;
                                        } else {
                                            ringRadius = 36;
                                        }

                                        // Special above, normal left, group right and hold below;
                                        // the first three need attackPower above 0, and type 3 uses the
                                        // repair icons.
                                        if (activeUnit.attackPower > 0) {
                                            drawClippedSprite(graphics, activeUnit.unitType == 3 ? healthBar : skillIcon, menuX, menuY - ringRadius, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                            drawClippedSprite(graphics, activeUnit.unitType == 3 ? repairIcon : attackIconAlt, menuX - ringRadius, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                            drawClippedSprite(graphics, groupAttackIcon, menuX + ringRadius, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        }

                                        drawClippedSprite(graphics, holdIcon, menuX, menuY + ringRadius, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        // Type 5 is always held on HOLD, whatever attackMode input
                                        // set.
                                        if (activeUnit.unitType == 5) {
                                            attackMode = 2;
                                        }

                                        switch (attackMode) {
                                            case 0:
                                                if (activeUnit.attackPower > 0) {
                                                    drawClippedSprite(graphics, activeUnit.unitType == 3 ? healthBar : skillIcon, menuX, menuY - ringRadius, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                    bottomBarText = "SPECIAL ATTACK";
                                                    if (activeUnit.unitType == 3) {
                                                        bottomBarText = "SPECIAL REPAIR";
                                                    }
                                                }
                                                break;
                                            case 1:
                                                if (activeUnit.attackPower > 0) {
                                                    drawClippedSprite(graphics, activeUnit.unitType == 3 ? repairIcon : attackIconAlt, menuX - ringRadius, menuY, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                    bottomBarText = "ATTACK";
                                                    if (activeUnit.unitType == 3) {
                                                        bottomBarText = "REPAIR";
                                                    }
                                                }
                                                break;
                                            case 2:
                                                drawClippedSprite(graphics, holdIcon, menuX, menuY + ringRadius, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                bottomBarText = "HOLD";
                                                break;
                                            case 3:
                                                if (activeUnit.attackPower > 0) {
                                                    drawClippedSprite(graphics, groupAttackIcon, menuX + ringRadius, menuY, 0, 0, 21, 21, 1, buttonSheet, 6, 4);

                                                    if (activeUnit.unitType == 3) {
                                                        bottomBarText = "GROUP REPAIR";
                                                    }
                                                    else bottomBarText = "GROUP ATTACK";
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                }
                                break;

                            // Check screen: two framed panels slide in from the left and right,
                            // and the right one lists the unit's figures beside their icons.
                            case 7:
                                if (!battleActive) drawUnitPanel(graphics, activeUnit, true);
                                drawBottomBar(graphics, false, "CHECK", true, true);
                                try {
                                    // The frame image is loaded once on first use; if loading
                                    // fails, the error is printed, the field stays null and
                                    // loading is tried again next frame.
                                    if (medicFrame == null) {
                                        medicFrame = loadImage("/res/medic_frame.png");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (helpVisible) {
                                    if (rightPanelWidth < 102 + (offsetX >> 1)) {
                                        // The shift binds after the addition, so the step is half
                                        // the target; with offsetX 0 the right panel goes 51, 102
                                        // and then holds at 102, and the left goes 35, 70 and
                                        // holds at 70.
                                        rightPanelWidth += 102 + (offsetX >> 1) >> 1;
                                    } else {
                                        rightPanelWidth = 102 + (offsetX >> 1);
                                    }

                                    if (leftPanelWidth < 70 + (offsetX >> 1)) {
                                        leftPanelWidth += 70 + (offsetX >> 1) >> 1;
                                    } else {
                                        leftPanelWidth = 70 + (offsetX >> 1);
                                    }
                                } else {
                                    // Sliding out subtracts the same halves; once the left panel
                                    // is back at 0, the unit returns to state 0 and the screen
                                    // closes.
                                    if (rightPanelWidth > 0) {
                                        rightPanelWidth -= 51;
                                    } else {
                                        rightPanelWidth = 0;
                                    }

                                    if (leftPanelWidth > 0) {
                                        leftPanelWidth -= 35;
                                    } else {
                                        leftPanelWidth = 0;
                                        activeUnit.setState((byte) 0);
                                    }
                                }

                                // The left panel is 70 wide, so at leftPanelWidth 70 it sits at x -2;
                                // the right panel is 102 wide and fully in when rightPanelWidth is 102.
                                drawFramedBox(graphics, -70 + leftPanelWidth - 2, 45 + offsetY, 70, 122, medicFrame);
                                drawFramedBox(graphics, screenWidth - rightPanelWidth + 2, 45 + offsetY, 102, 150, medicFrame);
                                drawClippedSprite(graphics, moveIcon, screenWidth - rightPanelWidth + 20, 25 + offsetY + 30 + 10, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                graphics.setColor(16777215);
                                // Rows are 30 pixels apart: moveCost, attackPower, maxHp and defense,
                                // each beside its icon at the same height.
                                graphics.drawString("" + activeUnit.moveCost, screenWidth - rightPanelWidth + 60, 25 + offsetY + 30 + 10, 0);
                                graphics.drawString("" + activeUnit.maxHp, screenWidth - rightPanelWidth + 60, 25 + offsetY + 90 + 10, 0);
                                graphics.drawString("" + activeUnit.attackPower, screenWidth - rightPanelWidth + 60, 25 + offsetY + 60 + 10, 0);
                                graphics.drawString("" + activeUnit.defense, screenWidth - rightPanelWidth + 60, 25 + offsetY + 120 + 10, 0);

                                if (activeUnit.attackPower > 0) {
                                    drawClippedSprite(graphics, attackIcon, screenWidth - rightPanelWidth + 20, 25 + offsetY + 60 + 10, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                }

                                drawClippedSprite(graphics, attackOverlay, screenWidth - rightPanelWidth + 20, 25 + offsetY + 90 + 10, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                drawClippedSprite(graphics, attackAreaIcon, screenWidth - rightPanelWidth + 20, 25 + offsetY + 120 + 10, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                // The unit sprite is drawn in the left panel using its last frame
                                // index.
                                if (unitSprite != null) {
                                    unitSprite.draw(graphics, -70 + leftPanelWidth, 68 + offsetY, unitSprite.frames.length - 1);
                                }
                                break;
                            default:
                                break;
                        }
                        return;

                    // Attack animation: sprites are built lazily, screen effects are read from
                    // frameEventTable by animation tick, the attacker sequences play in order, and
                    // the hit is resolved after the last one.
                    case 12:
                        facingArrowEnabled = 0;
                        // Both sprites stay cached across frames and are nulled when the animation
                        // ends, so the next attack loads fresh ones.
                        if (unitSprite == null) {
                            unitSprite = new AnimatedSprite(iconPath + ".act", iconPath + ".png");
                        }

                        if (enemyUnit == null) {
                            // A type 3 attacker loads the enemy image as a plain png; other types
                            // build it through GameBoard.loadMaskedImage from a d-prefixed .pxl
                            // file and the png.
                            if (activeUnit.unitType == 3) {
                                enemyUnit = new AnimatedSprite("/res/" + enemySpriteName + ".act", "/res/" + enemySpriteName + ".png");
                            } else {
                                enemyUnit = new AnimatedSprite("/res/" + enemySpriteName + ".act", GameBoard.loadMaskedImage("/res/d" + enemySpriteName + ".pxl", "/res/" + enemySpriteName + ".png"));
                            }
                        }

                        // frameEventTable rows hold (tick, effect) pairs, and the row is attackSequence
                        // plus twice the unit type; for example type 3 in sequence 1 reads row 7,
                        // and with effectEventIndex 2 it compares entry 4 with the tick and takes entry 5
                        // on a match.
                        int tick = unitSprite.ticks;
                        // pick up the screen effect scheduled for this frame of the attack animation
                        if (attackSequence < 2 && effectEventIndex << 1 < frameEventTable[attackSequence + (activeUnit.unitType << 1)].length && tick == frameEventTable[attackSequence + (activeUnit.unitType << 1)][effectEventIndex << 1]) {
                            effectType = frameEventTable[attackSequence + (activeUnit.unitType << 1)][(effectEventIndex << 1) + 1];
                            ++effectEventIndex;
                            // Effect 6 runs as shake 2 but colours the background fill white
                            // instead of black.
                            if (effectType == 6) {
                                effectType = 2;
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(0);
                            }

                            // Timed effects start with 4 frames.
                            if (effectType == 4 || effectType == 3 || effectType == 2) {
                                effectTimer = 4;
                            }
                        } else {
                            graphics.setColor(0);
                        }

                        // Effect 5 moves the frame 1 pixel left and 1 down for a single frame.
                        if (effectType == 5) {
                            effectOffsetX = -1;
                            effectOffsetY = 1;
                            effectType = 0;
                        }

                        // Shake trace with the timer at 4: offsets (-4,4), (1,1), (1,-1) and
                        // (2,-2) as it counts down, then one more (2,-2) frame on which the effect
                        // ends.
                        if (effectType == 2) {
                            if (effectTimer > 0) {
                                --effectTimer;
                            } else {
                                effectType = 0;
                                effectOffsetX = 0;
                                effectOffsetY = 0;
                            }

                            switch (effectTimer) {
                                case 0:
                                    effectOffsetX = 2;
                                    effectOffsetY = -2;
                                    break;
                                case 1:
                                    effectOffsetX = 1;
                                    effectOffsetY = -1;
                                    break;
                                case 2:
                                    effectOffsetX = 1;
                                    effectOffsetY = 1;
                                    break;
                                case 3:
                                    effectOffsetX = -4;
                                    effectOffsetY = 4;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The background fill is 10 pixels larger than the screen on each axis, so
                        // shake offsets of up to 5 pixels still leave no gap at the edges.
                        graphics.fillRect(-5 + effectOffsetX, -5 + effectOffsetY, screenWidth + 10, screenHeight + 10);
                        int column;
                        // The enemy is drawn only in the second sequence, and each frameOffsetTable
                        // triple (tick, dx, dy) shifts it when its tick is reached.
                        if (attackSequence == 1) {
                            if (animIndex * 3 < frameOffsetTable[activeUnit.unitType].length) {
                                if (frameOffsetTable[activeUnit.unitType][animIndex * 3] == tick) {
                                    cellSize += frameOffsetTable[activeUnit.unitType][animIndex * 3 + 1];
                                    cellPadding += frameOffsetTable[activeUnit.unitType][animIndex * 3 + 2];
                                    ++animIndex;
                                }
                            }

                            enemyUnit.draw(graphics, offsetX + offsetX2 + cellSize + effectOffsetX, baseY + cellPadding + effectOffsetY + offsetY, enemyUnit.frames.length - 1);
                        }

                        // One loop per sequence, so update can report when a sequence is finished.
                        unitSprite.setLoops(1);
                        if (attackSequence < unitSprite.sequences.length) {
                            // When update returns true, the next sequence starts from tick 0 and
                            // its frameEventTable row is read from the start.
                            if (unitSprite.update(graphics, centerX + effectOffsetX, centerY + effectOffsetY)) {
                                ++attackSequence;
                                effectEventIndex = 0;
                                unitSprite.ticks = 0;
                                unitSprite.sequenceId = attackSequence;
                            }
                        } else {
                            enemyUnit = null;
                            unitSprite = null;
                            AnimatedSprite.altImage0 = null;
                            activeUnit.setState((byte) 6);
                            screenState = 5;
                            Unit target;
                            // The unit at targetPos takes the hit with the same state and progress
                            // rules as the group attack; an empty cell is skipped.
                            if ((target = gameMap.getUnitAt(targetPos[0], targetPos[1])) != null) {
                                if (target.takeHit(activeUnit.attackPower)) {
                                    if (activeUnit.unitType == 3) {
                                        target.setState((byte) 10);
                                        activeUnit.addProgress(13);
                                    } else {
                                        target.setState((byte) 8);
                                        activeUnit.addProgress(20);
                                    }
                                } else if (activeUnit.unitType == 3) {
                                    target.setState((byte) 10);
                                    activeUnit.addProgress(13);
                                } else {
                                    target.setState((byte) 4);
                                    activeUnit.addProgress(20);
                                }
                            }
                        }

                        // Effect 1 paints a white frame over the sprites for one frame.
                        if (effectType == 1) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0 + effectOffsetX, 0 + effectOffsetY, screenWidth, screenHeight);
                            effectType = 0;
                        }

                        if (effectType == 4) {
                            if (effectTimer > 0) {
                                --effectTimer;
                            } else {
                                effectType = 0;
                                effectTimer = 0;
                            }

                            graphics.setColor(0);
                            // Fade-out trace: with the timer going 3 and 2, black 1×1 dots are
                            // drawn at that spacing across the band (with effectHeight 100 that is
                            // 33, then 50 rows), followed by three full black frames.
                            if (effectTimer <= 1) {
                                graphics.fillRect(0 + effectOffsetX, 0 + effectOffsetY, screenWidth, screenHeight);
                            } else {
                                for (column = 0; column < screenWidth / effectTimer; ++column) {
                                    for (int row = 0; row < effectHeight / effectTimer; ++row) {
                                        graphics.fillRect(column * effectTimer + effectOffsetX, baseY + row * effectTimer + effectOffsetY, 1, 1);
                                    }
                                }
                            }
                        }

                        // Reverse trace: the spacing is 4 minus the timer, so one full black frame
                        // is followed by dots at 2, 3 and 4 pixels, and 4 again on the last frame.
                        if (effectType == 3) {
                            if (effectTimer > 0) {
                                --effectTimer;
                            } else {
                                effectType = 0;
                                effectTimer = 0;
                            }

                            graphics.setColor(0);
                            if (4 - effectTimer <= 1) {
                                graphics.fillRect(0 + effectOffsetX, 0 + effectOffsetY, screenWidth, screenHeight);
                            } else {
                                for (column = 0; column < screenWidth / (4 - effectTimer); ++column) {
                                    for (int row = 0; row < effectHeight / (4 - effectTimer); ++row) {
                                        graphics.fillRect(column * (4 - effectTimer) + effectOffsetX, baseY + row * (4 - effectTimer) + effectOffsetY, 1, 1);
                                    }
                                }
                            }
                        }

                        // Offsets last only for the frame they were computed in; effect 2 sets
                        // them again each frame.
                        effectOffsetX = 0;
                        effectOffsetY = 0;
                        if (!battleActive) drawUnitPanel(graphics, activeUnit, false);
                        drawBottomBar(graphics, true, bottomBarText, true, false);
                        break;

                    // Turn-change wipe, drawn when no battle is on, when teardown was chosen or
                    // when missionComplete is set.
                    case 6:
                        if (!battleActive || stageToLoad == 1 || missionComplete) {
                            // Style priority: missionComplete gives 2, otherwise canSave gives 0,
                            // otherwise the AI phase gives 1, and otherwise 2.
                            byte wipeStyle = 2;
                            if (isAIPhase) {
                                wipeStyle = 1;
                            }

                            if (canSave) {
                                wipeStyle = 0;
                            }

                            if (missionComplete) {
                                wipeStyle = 2;
                            }

                            // A zero counter starts a new wipe at 2 and clears the bounce fields.
                            if (phaseTimer == 0) {
                                phaseTimer = 2;
                                bouncing = false;
                                bounceCount = 0;
                            }

                            drawWipeTransition(graphics, wipeStyle);
                            // Once the counter has fallen below 2 with autoPlay set, the wipe's
                            // follow-up runs: choice 0 resets the wipe and returns control to the
                            // player.
                            if (phaseTimer < 2 && autoPlay) {
                                if (Game.stageToLoad == 0) {
                                    phaseTimer = 0;
                                    bouncing = false;
                                    bounceCount = 0;
                                    turnChangePending = false;
                                    screenState = 0;
                                    autoPlay = false;
                                    // Makes the first unfinished camp-0 unit in the unit list
                                    // active and focuses the map on it; if there is none, the
                                    // active unit stays as it was.
                                    for (int node = GameBoard.unitList.head; node != -1; node = GameBoard.unitList.nextIndex[node]) {
                                        Unit unit;
                                        if ((unit = (Unit) GameBoard.unitList.get(node)).camp == 0 && !unit.finished) {
                                            activeUnit = unit;
                                            gameMap.setCursor(unit.gridX, unit.gridY);
                                            break;
                                        }
                                    }
                                }

                                // Sets the teardown choice before the check below, so teardown
                                // happens in this same frame.
                                if (missionComplete) {
                                    missionComplete = false;
                                    stageToLoad = 1;
                                    loadProgress = 2;
                                }

                                // Teardown calls destroyGame(0), switches mode to 3 and clears the
                                // repair, wipe and animation flags.
                                if (stageToLoad == 1) {
                                    destroyGame((byte) 0);
                                    mode = 3;
                                    allowRepair = false;
                                    phaseTimer = 0;
                                    stageLoaded = false;
                                    animFrame = 0;
                                }
                            }
                        }
                        return;
                    default:
                        break;
                }
        }
    }
    // ============================================================================================
    /*
     * Drives the game's canvas screens: the name-entry keyboard, the scrolling intro text, the sliding
     * item frame, the unit status panel, and the fade and flash overlays. It also loads and frees the
     * battle and menu images and saves or loads progress through RecordStoreManager. Almost all state
     * is static and shared between these methods and with DataReader, GameBoard and AnimatedSprite, so
     * call order matters. beginLevel stores screenState in connectState and resetTurnFlags puts it
     * back. setFlashEffect must run before drawFlashRect can draw anything, and loadResources must
     * finish before the battle-screen images are used.
     */

	public static BitmapFont secondFont;
	public static int counter = 0;
	public static AnimatedSprite menuSprite;
	public static Image splashImage;
	public static boolean finished = false;
	public static Image backgroundImage;
	private static Image miniMapImage;
	private static Image missionInfoImage;
	public static Image frameOverlay;
	public static Image cursorFrame;
	public static Image saveIcon;
	public static String[] unitImageNames = new String[20];
	public static Image hintImage;
	public static Image numImage;
	public static Image crosshairImage;
	public static Image titleBackground;
	public static Image scrollingStripe;
	private static Image heroSprite;
	private static Image factoryIcon;
	private static Image cannonSprite;
	private static Image iconMenuC;
	private static Image dialogBackground;
	private static Image marketBuyIcon;
	private static Image hireIcon;
	public static byte[] battleTeamIds;
	public static Image yellowRectImage;
	public static Image redRectImage;
	public int targetX = 0;
	public int targetY = 0;
	public int moveRange = 0;
	public int attackRange = 0;
	private static String[] itemTexts;
	public static int cameraStartX;
	public static int cameraStartY;
	public static boolean hasSave;
	public static boolean hasOptions;
	public static int menuAnimTick;
	public static int overlayMode;
	public static Image logo;
	public static byte connectState;
	
	    /**
	     * Scrolls the prompt up one pixel per frame inside a clip that starts a quarter of the way
	     * down the screen. Once textOffset passes (lineCount - 5) * (rowHeight / 2) it stops
	     * DataReader and finishes the battle. For example, lineCount 9 and rowHeight 16 give a
	     * limit of 4 * 8 = 32, so about 33 frames of scrolling.
	     */
	    private void drawEnterNameScreen(Graphics g) {

    	g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		 int drawH = (screenHeight>>2);
		 g.setClip(10, drawH, screenWidth - 20, screenHeight-drawH);
		 g.setColor(0xffffff);

		if (DataReader.textOffset <= (lineCount - 5) * (rowHeight>>1)) {
	            DataReader.textOffset ++;
	    } else {
	            DataReader.namePromptScrolling = false;
	            try {
	                    battle.reset();
	            } catch (Exception e) {
	                    e.printStackTrace();
	            }
	    }
		drawWrappedText(g, "ENTER YOUR NAME", 10, 10 + (screenHeight >> 2)  - DataReader.textOffset, 17, screenWidth-40, 10+(screenHeight>>2) , 10+(screenHeight>>2)+(rowHeight<<1));
	          
	}

	/**
	 * Draws the on-screen keyboard with glyphs 10 px wide spaced 15 px apart, a white box at
	 * cursorCol/cursorRow, and the typed name. The typed name is held as glyph indices in
	 * nameLetters, and nameLength is its length.
	 */
	private void drawNameGrid(Graphics g) {
			g.setColor(0x000033);
			g.fillRect(0 + offsetX, 60 + offsetY, 176, 100);
			g.setColor(0x666699);
			g.drawRect(0 + offsetX, 60 + offsetY, 174, 100);
			
			g.setColor(0);
			g.fillRect(0, 0, screenWidth-2, 50);
			
			g.setColor(0x666699);
			g.drawRect(0, 0, screenWidth-2, 50);
			
			battle.drawPortrait(g, 0,-frameOverlay.getWidth(), 0,frameOverlay, 4 , icons[0]); 
			
			
			g.setColor(0xffffff);
			
			font.drawString(g, "ENTER YOUR NAME",frameOverlay.getWidth()+10,15,0);

		// on-screen keyboard: 10 glyphs per row, stops at the end of the glyph strip
		int count = 0;
		int len = 10;
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < len; j++) {
				DataReader.drawSlice(g, keyboardImage, offsetX + 15 + 15 * j ,offsetY + 70 + 15 * i , 10, 8, count);
				if(count*10 == keyboardImage.getWidth()){
					break;
				}
				count++;
			}
		}

		
		g.setColor(0xffffff);
		g.drawRect(offsetX+15+15*cursorCol -3,offsetY+70+15*cursorRow -4,15,15);
		
		int space = 10;
		g.setColor(0x333333);
		// The grey box behind the typed name is 16 px per entered glyph, centred on a width of
		// 174.
		g.fillRect((174-nameLength*16>>1)+nameLength*2+offsetX,offsetY+38+100-2 ,nameLength*16,18);

		for (int i = 0; i < nameLength; i++) {
			DataReader.drawSlice(g, keyboardImage, (176-space*nameLength>>1) + offsetX + 15 * i, 140+offsetY, 10, 8, nameLetters[i]);
		}
		
		// blinking text cursor
		if (System.currentTimeMillis() % 2 == 0) {
			g.setColor(0xffffff);
		} else {
			g.setColor(0x000000);
		}
		g.drawLine((176-space*nameLength>>1)+offsetX + 15 * nameLength, 153+offsetY,(176-space*nameLength>>1)+offsetX + 15 * nameLength + space, 153+offsetY);
		drawBottomBar(g, true, "Government", true, true);
		// Doubles actionMode on every frame, and drawUnitPanel uses it as its slide step, so it
		// must not be zero there or the panel will not slide.
		actionMode += actionMode;
	}
	
	/**
	 * Must run before animateItemFrame, because that method reads frameImage and itemTexts. If the
	 * image still fails to load, frameImage stays null and the next line throws.
	 */
	public final void initItemFrame(int startX, int startY)
	{
		if (frameImage == null) {
	           try {
	                   frameImage = loadImage("/res/frame_item.png");
	           } catch (Exception e) {
	                   e.printStackTrace();
	           }
		}
		targetX = startX;
		targetY = startY;	
		// Both ranges start at twice the frame's size and grow as animateItemFrame moves the
		// frame.
		moveRange = (frameImage.getWidth() << 1);
		attackRange = (frameImage.getHeight() << 1);
		itemTexts = battle.splitText(battle.message);
		
	}
	
	/**
	 * Moves the frame up by direction pixels per call until it reaches startY, and only then moves
	 * it left toward startX. Each step adds 2 * direction to the range along that axis. The second
	 * text line is drawn once either coordinate has reached its target.
	 */
	public final void animateItemFrame(Graphics g, int startX, int startY,
			int direction) {
		if (targetY > startY) {
			targetY -= direction;
			attackRange += (direction << 1);
		} else if (targetX > startX) {
			targetX -= direction;
			moveRange += (direction << 1);
		}
		g.drawImage(frameImage, targetX, targetY, 0);

		if (targetX <= startX || targetY <= startY) {
			g.drawString(itemTexts[1], screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	/**
	 * Builds a battle from campaignId and enemyId. The order matters: the map file is loaded and
	 * initialised before units and routes are placed on it, and only then are screen size and
	 * camera origin set. Everything is inside one try block, so the first failure skips every load
	 * after it.
	 */
	private void loadResources() {
		try{
		// battleTeamIds must be at least as long as teamUnitIds.
		for (int i = 0; i < teamUnitIds.length; i++) {
			battleTeamIds[i] = teamUnitIds[i];
		}

		backgroundImage = null;
		hintCell[0] = -1;
		hintCell[1] = -1;
		
				gameMap = null;
				gameMap = new GameBoard();
				
				// Icon slot 0 is always the "zhengfu" image. Later unit icons go into slots from
				// selectedSlot = 1 onward, added by drawUnitPanel.
				selectedSlot = 0;
								icons[selectedSlot] = loadImage("/res/zhengfu.png");
				unitImageNames[selectedSlot] = "zhengfu";
				selectedSlot++;
				
				gameMap.loadLevel("/res/" + Game.campaignId + ".mpd");
				
				if (bombSprite == null){
					bombSprite	 = new AnimatedSprite("/res/bomb.act","/res/bomb.png");
				}
				
				gameMap.clearLevel();
				initParticles();
				
				allowRepair = false;
				gameMap.loadMap("/res/"+Game.enemyId+".bin");
				gameMap.loadScript("/res/"+Game.enemyId+".r", false);
				gameMap.setViewSize(Game.screenWidth, Game.screenHeight);
				// The camera start is cast to byte, so values outside -128..127 wrap.
				gameMap.setCursor((byte) Game.cameraStartX,(byte)cameraStartY);
				
				
				keyboardImage = loadImage("/res/words.png");
				
				if(Game.enemyId.equals("3")){
					Game.upgradeUnitTable(0);
				}
				if(Game.enemyId.equals("7")){
					Game.upgradeUnitTable(1);
				}
				
				
				medicFrame = loadImage("/res/medic_frame.png");
				
				attackIcon =loadImage("/res/attack.png");
				checkIcon = loadImage("/res/check.png");
				holdIcon = loadImage("/res/sleep.png");
				moveIcon = loadImage("/res/move.png");
				repairIcon =loadImage("/res/addHp.png");
				healthBar = loadImage("/res/addHps.png");
				attackOverlay = loadImage("/res/hp.png");
				attackAreaIcon = loadImage("/res/attackArea.png");
				buttonSheet = loadImage("/res/menuFrame.png");
				skillIcon = loadImage("/res/nb_attack.png");
				attackIconAlt = loadImage("/res/yb_attack.png");
				groupAttackIcon = loadImage("/res/qt_attack.png");
				cursorFrame = loadImage("/res/white.png");
				miniMapImage = loadImage("/res/miniMap.png");
				missionInfoImage = loadImage("/res/missionInfo.png");
				soundIcons[0] = loadImage("/res/soundIcon0.png");
				soundIcons[1] = loadImage("/res/soundIcon1.png");
				if(Game.helpImage == null){
					Game.helpImage = loadImage("/res/rolePanel.png");
				}
				 mapArrowImage = loadImage("/res/awords.png");
				 
				 if (triangleImage == null){ 
					 triangleImage = Image.createImage("/res/triangle.png");
				 
				 }
				moveCellImage = null;
				loadMoveImage(0x88000000);
				hintImage =loadImage("/res/tishi.png");
				gameOverImage = loadImage("/res/gameOver.png");
				fogImage = loadImage("/res/missioncompleted.png");
				introImage = loadImage("/res/playerTurn.png");
				flagImage = loadImage("/res/enemyTurn.png");
				numImage = loadImage("/res/numImage.png");
				crosshairImage = loadImage("/res/numImage1.png");
				yellowRectImage = loadImage("/res/rect_yellow.png");
				facingArrowImage = loadImage("/res/fangxiang.png");
				menuBackground = loadImage("/res/heart.png");
				energyIcon = loadImage("/res/help.png");
				returnIcon = loadImage("/res/return.png");
				defenseIcon = loadImage("/res/setting.png");
				menuIconCheck = loadImage("/res/exit.png");
				arrowDown = loadImage("/res/choice_items.png");
				redRectImage = loadImage("/res/redRect.png");
				saveIcon = loadImage("/res/miaozhun.png");
				screenState = 0;
				// A battle starts on the player's turn, however the last one ended.
				isAIPhase = false;
				autoMode = false;
				isLoading = false;
				// isLoading becomes true when any dialogueTable row matches both the current
				// campaignId and enemyId.
				for (int i = 0; i < dialogueTable.length; i++) {
					if (campaignId.equals(dialogueTable[i][0])
							&& enemyId.equals(dialogueTable[i][1])) {
						isLoading = true;
					}
				}
				
				if(frameImage == null){
					frameImage =loadImage("/res/frame_item.png");
				}
		}catch(Exception e){e.printStackTrace();}
		
	}
	
	/**
	 * Always clears the sprite image and data caches and stops and releases sounds. reset 0
	 * releases the battle map, battle images and icon table, then resets battle. reset 1 releases
	 * the menu and shop images and each active unit's actor sheet. Any other value does only the
	 * common part.
	 */
	public static void destroyGame(byte reset) {
		
		
		isMapView = false;
		mapEntryOpen = false;
		mapHidden = false;
		lastSoundName = null;
		inTraining = false;
		for (int i = 0; i < AnimatedSprite.cacheSize; i++) {
			AnimatedSprite.imageCache[i] = null;
			AnimatedSprite.imageNames[i] = null;
		}

		for (int i = 0; i < 20; i++) {
			AnimatedSprite.dataNames[i] = null;
			AnimatedSprite.dataCache[i] = null;
		}
		AnimatedSprite.dataCount = 0;
		AnimatedSprite.loadedCount = 0;
		System.out.println("destroyGame");
		stopSound();
		releaseSounds();
		switch (reset) {
		case 0:
			gameMap.clearMap();
			turnChangePending = false;
			checkIcon = null;
			holdIcon =null;
			moveIcon=null;
			attackOverlay=null;
			attackAreaIcon=null;
			buttonSheet=null;
			skillIcon=null;	
			attackIconAlt=null;	
			groupAttackIcon=null;
			cursorFrame=null;
			for (int i = 0; i < icons.length; i++) {
				icons[i] = null;
				unitImageNames[i] = null;
			}
			hintImage = null;	
			gameOverImage=null;		
			introImage=null;	
			flagImage=null;	
			numImage=null;
			crosshairImage=null;
			yellowRectImage=null;
			 triangleImage=null;
			battle.reset();
			break;
		case 1:
			if (unitSprite != null) {
				unitSprite.release();
				unitSprite = null;
			}

			titleBackground = null;
			scrollingStripe = null;
			medicFrame =null;
			crosshairImage = null;
			factoryIcon = null;
			heroSprite = null;
			cannonSprite = null;
			iconMenuC = null;
			buttonSheet=null;
			rowImage = null;
			moneyPanelImage = null;
			moveIcon=null;
			attackOverlay=null;
			attackAreaIcon=null;
			attackIcon=null;
			dialogBackground = null;
			marketBuyIcon = null;
			hireIcon = null;
			 triangleImage=null;
			choiceRobotIcon = null;
			choiceItemIcon = null;
			blackCover = null;
			for (int i = 0; i < icons.length; i++) {
				icons[i] = null;
				unitImageNames[i] = null;
			}
			// Runs after the icon table has already been cleared, and uses each unit row's first
			// byte as an icon index, so that byte must be below 20.
			for (int i = 0; i < activeUnits; i++) {
				icons[unitTable[i][0]] = null;

				if (actorSheets[i] != null) actorSheets[i].release();
				actorSheets[i] = null;
			}
			break;

		}
		System.gc();
	}

    public final Unit getCurrentUnit()
    {
        return activeUnit;
    }
    
    /**
     * Re-centres the map on the active unit, if there is one, and restores the screen that
     * beginLevel saved in connectState.
     */
    public final void resetTurnFlags()
    {
            if (activeUnit != null) {
        		    gameMap.setCursor(activeUnit.gridX, activeUnit.gridY);
            }
            screenState = connectState;
            battleActive = false;
            busy = false;
            // A new game asks for the player's name once mission 1's opening script has ended.
            if (keyboardImage != null && nameLetters[0] == -1 && campaignId.equals("0") && !inTraining) {
                DataReader.nameEntryActive = DataReader.namePromptScrolling = true;
                DataReader.textOffset = 0;
                nameLength = 0;
            }
    }	
    


	/**
	 * Sets up drawFlashRect. A true argument starts a fade-in from alpha 0, and false starts a
	 * fade-out from alpha 0xee. penetrate supplies the RGB part of the colour.
	 */
	public static void setFlashEffect(boolean x_start, int penetrate) {
		hasSave = x_start;
		menuAnimTick = (x_start ? 0 : 0xee000000) | penetrate;
		hasOptions = true;
	}
	
	/**
	 * Each call advances battle.panStep. Frame 1 draws the block at alpha 0x55, frame 2 at 0xee, and
	 * from frame 3 onward the whole screen is filled with the current colour. The result is always
	 * false.
	 */
	public static boolean drawFadeBlock(Graphics g, int x, int y, int width, int height, int colour){
		int[] imageRGB = new int[width * height];
		battle.panStep++;
		switch(battle.panStep){
			case 1:for(int i = imageRGB.length-1; i >= 0; i--){
				imageRGB[i] = colour | 0x55000000;
				}
			break;
			case 2:for(int i = imageRGB.length-1; i >= 0; i--){
				imageRGB[i] = colour | 0xee000000;
				}
			break;
		}
		
		
		
		if(battle.panStep > 2){
			g.fillRect(0, 0, screenWidth, screenHeight);
			return false;
		}else{
			g.drawRGB(imageRGB, 0, width, x, y, width, height, true);
		}
		return false;
	}

    // steps the fill alpha by 0x11 per call; returns true once the fade has finished
    public static final boolean drawFlashRect(Graphics g, int x, int y, int w, int h) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int t=0x11000000;
        if(hasOptions) {
            if(hasSave) 
            {
                // Fading in, the alpha goes 0x00, 0x11 … 0xdd over 14 drawn calls. When it reaches
                // 0xee, the rectangle is filled solid black and the method returns true.
                if(( menuAnimTick & 0xff000000) == 0xee000000) {
                    g.setColor(0);
                    g.fillRect(x,y,w,h);
                    return true;
                }
                dg.fillPolygon(new int[] {x,x+w,x+w,x},0, new int[]{ y,y,y+h,y+h},0,4, menuAnimTick);
                menuAnimTick += t;
            }
            else 
            {
            	 // Fading out, the alpha goes from 0xee down to 0x22 over 13 drawn calls and
            	 // returns true at 0x11 without drawing.
            	 if(( menuAnimTick & 0xff000000) == t) {
                    return true;   
                }
                dg.fillPolygon(new int[] {x,x+w,x+w,x},0, new int[]{ y,y,y+h,y+h},0,4, menuAnimTick);
                 menuAnimTick -= t;
            }
        }
        return false;
    }
    
    
    /**
     * Saves one slot. The name, money and mission keys carry the recordId suffix, but the
     * "Property" and "missionLock" keys do not. The first 12 unitTable rows are stored as strings
     * built from their bytes. saveFlag becomes 3 only when every write succeeds, while
     * savePanelStep is reset either way.
     */
    private void saveGame(String recordId) {  
            
        try {                       
        	saveStore = new RecordStoreManager();

        	saveStore.open(recordId, true);
                   
        	saveStore.put("playerName" + recordId, playerName);
                               
                    String[] property = new String[12];      
                    for(int i = 0; i < property.length; i++) 
                    {                            
                            property[i] = new String(unitTable[i]);
                            saveStore.put("Property" + i, property[i]);
                    }
                    saveStore.put("team_money" + recordId, "" + teamMoney);    
                    saveStore.put("currentMission" + recordId, "" + currentMission);
                    
                           
                    for (int i = 0; i < missionLocks.length; i++) {
                    	saveStore.put("missionLock" + i, ""+missionLocks[i]);
					}
                    
                 
                    saveStore.close(); 
                    saveStore = null;
                    
                    saveFlag = 3;
            } 
            catch(Exception e) { 
                   e.printStackTrace(); 
                   if (saveStore != null) saveStore.close();
            }  
            
            savePanelStep = 0;

            
    }
    
    /**
     * Reads nothing when the store for recordId does not exist. It reloads every unitTable row
     * from the "Property" keys by turning the string back into bytes. A value that fails to parse
     * throws, and the exception is caught after the earlier fields have already been overwritten.
     */
    private static void loadGame(String recordId){ 
        
        try { 
        	saveStore = new RecordStoreManager();
        	
                   boolean havefile = saveStore.open(recordId, false);
                   if(havefile)
                   {
                    	playerName= RecordStoreManager.get("playerName" + recordId);
                    	
                    	
                        for(int i = 0; i < unitTable.length; i++)
                        {                            
                            unitTable[i] = RecordStoreManager.get("Property" + i).getBytes();
                            
                        }
                        teamMoney = Integer.parseInt(RecordStoreManager.get("team_money" + recordId)); 
                        currentMission = Integer.parseInt(RecordStoreManager.get("currentMission" + recordId));
                       
                        
                        for (int i = 0; i < missionLocks.length; i++) {
                        	missionLocks[i] = Byte.parseByte(RecordStoreManager.get("missionLock" + i));	
    					}
                        
                      saveStore.close();  
                      saveStore = null;
                        }
                
            }
            catch(Exception e) { 
               e.printStackTrace(); 
               if (saveStore != null) saveStore.close();
            }               
    }

    /**
     * Draws through activeGraphics, which must already be set. logo and frameOverlay are loaded
     * only the first time.
     */
    private void drawTitleBar(String text){
    	
    	try {
    		if (logo == null){ 
    			logo = loadImage("/res/Alexis.png");
    		} 
    		
    		
    		if (frameOverlay == null){ 
    			frameOverlay = loadImage("/res/fframe.png");
    		} 
            

    	}catch(Exception e) { e.printStackTrace(); }
    	
    	
    	drawSideScrollBox(0, 0, screenWidth - 2, 50, 0x333333, 0x666699, 2, text);

    	
    	activeGraphics.drawImage(frameOverlay,0, 0,0);
    	activeGraphics.drawImage(logo,9,  6,Graphics.TOP | Graphics.LEFT);
    
    	// advance the shared animation tick, wrapping back to 0
    	DataReader.blink = (DataReader.blink++ > 3) ? (DataReader.blink = 0) : DataReader.blink;
    }

	/**
	 * The panel slides down from above: it is drawn at y = unitPanelSlide - height, so it rests at y
	 * = 0 once unitPanelSlide reaches the image height. Without animation it jumps straight there.
	 */
	private void drawUnitPanel(Graphics g, Unit unit, boolean animate)
	{
		
		// slide the panel in, doubling the step each frame
		if(unitPanelSlide < helpImage.getHeight() && animate){
			unitPanelSlide += actionMode;
			actionMode <<= 1;
			if(unitPanelSlide > helpImage.getHeight()) unitPanelSlide = helpImage.getHeight() + 1;
		}else{
			unitPanelSlide = helpImage.getHeight();
		}
		
		
		g.drawImage(helpImage, 0, unitPanelSlide - helpImage.getHeight(),0);
		
		
		if(unit != null){
		 int iconId = -1;
		 
		 // Looks up the unit type's cached icon. On a miss it loads "/res/<typeName>.png" into the
		 // next free slot, so at most 20 distinct types fit.
		 for (int i = 0; i < unitImageNames.length; i++) {
			if (unit.typeName.equals(unitImageNames[i])) {
				 iconId = i;
				break;
			}
		}
		if (iconId < 0) {
			try {
				iconId = selectedSlot;
				icons[selectedSlot] = loadImage("/res/" + unit.typeName
						+ ".png");
				unitImageNames[selectedSlot] = unit.typeName;
				selectedSlot++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
			 DataReader.drawSlice(g, icons[iconId], 10, unitPanelSlide- helpImage.getHeight()+ 5 , 28, icons[iconId].getHeight(),0);
		

			// Stored points are shown with a trailing "0", so hp 5 is displayed as "50".
			String hpStr =""+ unit.hp + "0";
			String maxHpStr = ""+ unit.maxHp + "0";
			
			
			g.setColor(0x66FF33);
			// 47104 is 46 << 10, so a full bar is 46 px wide. For example, hp 5 of maxHp 10 gives
			// 47104 * 5 / 10 = 23552, and 23552 >> 10 = 23 px.
			g.fillRect(64, unitPanelSlide - helpImage.getHeight()+20, (47104 * unit.hp / unit.maxHp >> 10),4);
			// Moves the x position left by 4 px per digit so the current value ends near x = 140.
			drawDigitString(g,140-(hpStr.length()<<2), unitPanelSlide - helpImage.getHeight()+18, 4, numImage, hpStr);
			drawDigitString(g,150, unitPanelSlide - helpImage.getHeight()+18, 4, numImage, maxHpStr);
			
			g.setColor(0xFF6633);
			g.fillRect(65,unitPanelSlide-helpImage.getHeight()+34, unit.progress,4);
			drawDigitString(g,117, unitPanelSlide - helpImage.getHeight()+34, 4, numImage,""+unit.stars);
		
		}
	}

	/**
	 * Stores the current screenState in connectState, which resetTurnFlags later restores, then
	 * starts the battle on screen 0 with the given characters.
	 */
	public final void beginLevel(Vector characters) {
		try {
			battleActive = true;
			state = 1;
			connectState = screenState;

			screenState = 0;
			battle.start(characters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    // ============================================================================================
    /*
     * Game is the MIDP canvas that drives the game's state machine through static fields. Loading runs
     * in steps through loadStage: each call frees the previous stage's images and sprites, and loads
     * its resources only while stageLoaded is false. Each call also adds 2 to loadProgress and moves
     * mode on only once animFrame has reached screenWidth. startNextPart either reloads images or
     * stores the next campaignId and enemyId and sends mode to 3. showNotify and hideNotify resume sound or pause
     * play as the canvas gains and loses the screen.
     */


	public boolean stopped = false;
	public static boolean debugMode = false;
	public static byte[] buttons = new byte[2];
	
	private static Image GAME_BACKGROUND_RIGHT;
	private static Image GAME_BACKGROUND_LEFT;
	private static Image GAME_BACKGROUND;
	
	private AnimatedSprite AS1;
	
	public static byte menuState = 0;
	public static boolean warStarted = false;
	public static byte playState = 0;
	
	public static Image GAME_FRAME_IMAGE;
	private static Image GAME_LINE_RED_IMAGE;
	private static Image hpBar;
	private static Image cursorLine;
	private static Image GAME_HIGHLIGHT_IMAGE;
	private static Image menuFrame;
	public static int stateBeforePause = 0;
	public static Image digitImage;
	public static byte lastDirection;
	private static int panelX;
	private static int panelY;
	private static int itemY;
	private static Image UI;
	private static Image cursorIcon;
	public static String currentSound;
	/**
	 * Free memory before a loading step minus free memory after it, so a positive value is the
	 * heap that step consumed.
	 */
	public long freeMemoryDelta = 0L;
	private static Image GAME_FIELD_TILE_IMAGE;
	public static String host;
	public static String port;
	public static byte netState;

	/**
	 * The pair "-1","-1" is a sentinel: it reloads images, sets screenState to 6 and clears
	 * debugMode instead of storing the next campaign and enemy. Both players are stopped first in
	 * either case.
	 */
	private void startNextPart(String nextCampaignId, String nextEnemyId) {
		stopSound();
		stopSound();
		if (nextCampaignId.equals("-1") && nextEnemyId.equals("-1")) {
			completeMission();
			screenState = 6;
			debugMode = false;
		} else {
			campaignId = nextCampaignId;
			enemyId = nextEnemyId;
			// Resetting animFrame and stageLoaded makes the next loading step start its progress
			// over and load its resources again.
			animFrame = 0;
			stageLoaded = false;
			mode = 3;
		}
	}

	/**
	 * Teardown runs before the switch, so every call drops the background images and releases both
	 * sprites, even if a branch later breaks without advancing.
	 */
	private void loadStage(int stage) {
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
		switch (stage) {

		case 0:
			subState = 0;

			freeMemoryDelta = Runtime.getRuntime().freeMemory();
			// stageLoaded guards the load so repeated calls while animFrame catches up to
			// screenWidth do not reload.
			if (!stageLoaded)
				loadResources();
			loadProgress += 2;
			stageLoaded = true;
			if (animFrame >= screenWidth) {
				mode = 1;
				state = 1;
				screenState = 0;
			}
			freeMemoryDelta -= Runtime.getRuntime().freeMemory();
			break;
		case 1:
			// loading all resources
			try {
				if (!stageLoaded) {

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
					moneyPanelImage = loadImage("/res/memoryPanel.png");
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
					frameOverlay = loadImage("/res/fframe.png");
					numImage = loadImage("/res/numImage.png");

					// Each unitTable[i][0] must be a valid index into characterNames and into
					// icons, which holds 20 entries.
					for (int i = 0; i < unitTable.length; i++) {
						icons[unitTable[i][0]] = loadImage("/res/" + unitNames[unitTable[i][0]] + ".png");
					}

					// actorSheets must hold at least robotNames.length, which is 4, entries, in
					// the same order as robotNames.
					for (int i = 0; i < robotNames.length; i++) {
						actorSheets[i] = new AnimatedSprite("/res/" + robotNames[i] + ".act", "/res/" + robotNames[i] + ".png");
					}

					stageLoaded = true;
					activeUnits = 0;

					// Counts rows whose column 6 is 1; with flags 1, 0, 1 activeUnits ends at 2.
					for (int i = 0; i < unitTable.length; i++) {
						if (unitTable[i][6] == 1) {
							ownedUnitIds[activeUnits] = unitTable[i][0];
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
			mode = 2;

			// mainMenuIndex survives the transition only when input was pending; awaitingInput is then
			// cleared either way.
			if (!awaitingInput) {
				mainMenuIndex = 0;
			}

			awaitingInput = false;
			dirty = false;
			baseScreen = -1;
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
		playSound(lastSoundName);

	}

	public final void hideNotify() {
		stopSound();
		// remember the state to return to and switch to the paused state
		if (screenState != 4) {
			prevState = screenState;
			screenState = 4;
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
    /**
     * A base mission list: the team choice once the briefing is open, the briefing of the opened
     * mission, or the titles around the cursor, locked ones marked when locks apply.
     */
    private void drawMissionList(Graphics g, int count, boolean locks) {
        if (briefingOpen) {
            drawSelectionPanel(g, screenWidth, screenHeight);
            return;
        }
        if (activeMission != -1) {
            drawScrollBox(10, 10, screenWidth - 20, screenHeight - 50, 3355443, 6710937, highlightSize, missionBriefings[activeMission]);
            drawBottomBar(g, true, missionTitles[activeMission], true, true);
            return;
        }
        if (listOffset + missionCursor * rowHeight < 65) {
            listOffset = 65 - missionCursor * rowHeight;
        }
        for (int i = 0; i < count; i++) {
            int y = listOffset + i * rowHeight;
            if (y >= 65 && y <= 75 + rowHeight * 3) {
                g.setColor(i == missionCursor ? 16776960 : 16777215);
                g.drawRect(24, y - 2, screenWidth - 30, rowHeight);
                font.drawString(g, missionTitles[i], 30, y, 0);
                if (locks && missionLocks[i] < 0) {
                    g.drawImage(cursorIcon, 6, y, 0);
                }
            }
        }
        drawBottomBar(g, true, shopItems[1], true, true);
    }

    // Flags and images that GameBoard, Unit and DataReader set and read.
    public static boolean showDamage;
    public static Unit damageUnit;
    public static boolean pendingPopup;
    public static boolean turnReady;
    public static int selectMode;
    public static boolean skipping;
    public static boolean battleBlink;
    public static boolean nextMapPending;
    public static byte[] vipData = new byte[2];
    public static Image vipLogo;
    public static int holdTimer;
    public static byte[] tierCosts = {0};
    public static int levelIndex;

    // ============================================================================================
    /**
     * Draws one frame. It sets the shared Graphics first, since several painters draw through
     * activeGraphics rather than through g, and advances the counters that only a frame advances:
     * frameCounter, fadeLevel on the first screen and animFrame while loading. The ending, once
     * pending, takes the whole frame. Otherwise the layer for mode is drawn (0 title and main menu
     * pages by subState, 1 the battle, 2 the base menus, 3 the loading bar), and then the overlays
     * in order: game over, the yes/no question, the message box and the save notice.
     */
    protected void paint(Graphics g) {
        activeGraphics = g;
        frameCounter++;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (exitPending) {
            drawEnding(g, battle.scrollText);
            return;
        }
        String help = "Introduction:=This is a SRPG game set in a futuristic biochemical war. You can live the  emotion of the war by controlling various robots.= =Controls:=1.Use the Directional Pad or number keys 2,4,6,8 to move the cursor. =2.Press the OK key, left soft key or 5 key to confirm. =3.Press right soft key to go back. = =Instructions:=1.Robots can accumulate energy when attacking or being attacked. Once energy is full, a SPECIAL attack can be used and deals much more damage.=2.Attacks from different sides are different. Try to attack from the back and cause extra damage.";
        switch (mode) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                switch (subState) {
                    case 0:
                        // The logo on white; once the wait has passed, the sound question whose
                        // soft keys keyPressed reads.
                        fadeLevel++;
                        if (menuLogoImage == null) {
                            menuLogoImage = loadImage("/res/logo.png");
                        }
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(menuLogoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        if (fadeLevel > idleLimit) {
                            paintYesNoDialog(g, "ENABLE SOUND?");
                        }
                        break;
                    case 1:
                        if (introOpen) {
                            // The introduction page, scrolled by handleScrollKey.
                            drawScrollBox(10, 10, screenWidth - 20, screenHeight - 50, 3355443, 6710937, highlightSize, help);
                            drawBottomBar(g, true, bottomBarText, true, true);
                            break;
                        }
                        if (menuBackgroundImage == null) {
                            menuBackgroundImage = loadImage("/res/MainMenu.png");
                        }
                        g.drawImage(menuBackgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        // The item frame opens 4 pixels a frame, and its label shows once it is open.
                        if (menuAnimFrame < 40) {
                            menuAnimFrame += 4;
                        }
                        drawFramedBox(g, (screenWidth >> 1) - 4 - menuAnimFrame, screenHeight - 46, 11 + (menuAnimFrame << 1), 25, frameImage);
                        if (menuAnimFrame == 40) {
                            paintWrappedText(g, (screenWidth >> 1) - 37, screenHeight - 33, 74, lineHeight, menuItems[mainMenuIndex]);
                        }
                        // EXIT asks first; keyPressed pins the cursor there while exitAsked is set.
                        if (exitAsked) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            drawWrappedText(g, "DO YOU WANT TO EXIT ?", screenWidth >> 1, screenHeight >> 2, 17, screenWidth - 20, 0, screenHeight);
                            drawBottomBar(g, true, null, true, true);
                        }
                        break;
                    case 3:
                        paintSaveMenu(g, 176, 220);
                        drawBottomBar(g, true, bottomBarText, true, true);
                        break;
                    case 4:
                        paintSoundMenu(g);
                        drawBottomBar(g, true, bottomBarText, true, true);
                        break;
                    case 5:
                    case 6:
                        drawScrollBox(10, 10, screenWidth - 20, screenHeight - 50, 3355443, 6710937, highlightSize,
                                subState == 5 ? help : Main.main.getAppProperty("MIDlet-Name") + "=Version: " + Main.main.getAppProperty("MIDlet-Version") + "=" + Main.main.getAppProperty("MIDlet-Vendor"));
                        drawBottomBar(g, true, bottomBarText, true, true);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Name entry: the prompt scrolls, then the letter grid takes the keys until
                // handleNameKey confirms.
                if (DataReader.nameEntryActive) {
                    if (DataReader.namePromptScrolling) {
                        drawEnterNameScreen(g);
                    } else {
                        drawNameGrid(g);
                    }
                    break;
                }
                drawScreen(g);
                if (activeUnit != null && screenState != 4) {
                    drawFacingArrow(activeUnit);
                }
                // A running script draws inside the letterbox, over the map.
                if (battleActive) {
                    drawLetterbox(g, 25);
                    try {
                        battle.draw(g);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // In training, the trainer's text box takes the keys while it is open.
                if (inTraining && dialogOpen) {
                    drawTitleBar(tutorialText);
                }
                break;
            case 2:
                // The base, as keyPressed routes it: menuMode 0 shows the finished mission until
                // the left soft key; then baseScreen picks the open shop item, -1 none.
                g.drawImage(titleBackground, 0, 0, 0);
                if (menuMode == 0) {
                    drawWrappedText(g, missionTitles[missionCursor], screenWidth >> 1, screenHeight >> 2, 17, screenWidth - 20, 0, screenHeight);
                    drawCoins(g, 2, 2);
                    drawBottomBar(g, true, null, true, false);
                    if (dirty) {
                        menuMode = 2;
                        dirty = false;
                    }
                    break;
                }
                switch (baseScreen) {
                    case 0:
                        // The rows slide in, and out again on leaving; keys wait while busy.
                        if (busy && !upgradeOpen) {
                            confirmTimer += dirty ? -1 : 1;
                            if (dirty && confirmTimer <= 0) {
                                baseScreen = -1;
                                dirty = false;
                                busy = false;
                            } else if (!dirty && confirmTimer >= activeUnits + 5) {
                                busy = false;
                            }
                        }
                        drawVehicleList(g, 200, listScrollY, unitCursor);
                        drawCoins(g, 2, 2);
                        if (upgradeOpen) {
                            // Rows 0 to 3 raise columns 2, 4, 3 and 5; statNames follow the columns.
                            int[] column = {2, 4, 3, 5};
                            if (drawAnimatedPanel(g, null, 0, 50, screenWidth - 1, 120, 0, 6710937)) {
                                busy = false;
                                for (int i = 0; i < 4; i++) {
                                    font.drawString(g, (i == upgradeCursor ? "> " : "") + statNames[column[i] - 2] + " " + unitTable[ownedUnitIds[unitCursor] - 1][column[i]]
                                            + (pendingUpgrades[i] > 0 ? " +" + pendingUpgrades[i] : ""), 70, 60 + i * lineHeight, 0);
                                }
                                unitSprite.draw(g, 20, 130, unitSprite.frames.length - 1);
                            }
                        }
                        break;
                    case 1:
                        drawMissionList(g, missionTitles.length, true);
                        break;
                    case 2:
                        if (tradeMode == 0) {
                            drawMissionList(g, missionTitles.length - 1, false);
                        } else if (tradeMode == 1) {
                            drawItemList(g);
                            drawCoins(g, 2, 2);
                        } else {
                            // LEFT picks the black-market tasks, RIGHT the robots for hire.
                            g.drawImage(tradeChoice == 0 ? scrollingStripe : titleBackground, 0, 90, 0);
                            g.drawImage(marketBuyIcon, 40, 90, 0);
                            g.drawImage(hireIcon, 106, 90, 0);
                            drawBottomBar(g, true, shopItems[1 + tradeChoice], true, true);
                        }
                        break;
                    case 3:
                        paintSaveMenu(g, 176, 220);
                        drawBottomBar(g, true, shopItems[3], true, true);
                        break;
                    default:
                        // The four shop items; FIRE slides them out and opens the chosen one.
                        if (dirty && (menuSlideX += 30) > screenWidth) {
                            baseScreen = (byte) buttonIndex;
                            dirty = false;
                            menuSlideX = 0;
                        }
                        Image[] itemIcons = {factoryIcon, iconMenuC, cannonSprite, heroSprite};
                        for (int i = 0; i < 4; i++) {
                            if (i == buttonIndex) {
                                g.drawImage(scrollingStripe, 0, 45 + i * 42, 0);
                            }
                            g.drawImage(itemIcons[i], 10 - menuSlideX, 35 + i * 42, 0);
                            font.drawString(g, shopItems[i], 60 - menuSlideX, 50 + i * 42, 0);
                        }
                        drawCoins(g, 2, 2);
                        drawBottomBar(g, true, shopItems[buttonIndex], true, true);
                        break;
                }
                break;
            case 3:
                // The loading bar grows by loadProgress a frame up to the screen width; loadStage
                // leaves mode 3 once it is full.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (animFrame < screenWidth) {
                    animFrame += loadProgress;
                } else {
                    animFrame = screenWidth;
                }
                if (loadingImage != null) {
                    g.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 2, Graphics.TOP | Graphics.HCENTER);
                }
                font.drawString(g, (animFrame % 200 > 100 ? 100 : animFrame % 200) + "%", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawLine(0, screenHeight - 8, animFrame % 200 > 100 ? screenWidth : animFrame % 200, screenHeight - 8);
                if (explosionImage != null) {
                    g.drawImage(explosionImage, animFrame, screenHeight - 8, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            default:
                break;
        }
        if (inMenu) {
            drawGameOver(g);
        }
        if (backPressed) {
            paintYesNoDialog(g, messageText);
        }
        if (messageShown) {
            paintDialog(g, messageText);
        }
        if (saveFlag == 1) {
            g.setColor(16777215);
            font.drawString(g, shopItems[3] + "...", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            saveGame(saveSlot + "");
        }
    }



    static {
        new Hashtable<>();
        // nameCount matches the 12 rows of nameData, and each row holds 11 bytes.
        nameCount = 12;
        unitTable = new byte[12][11];
        // Thirteen entries with an empty string at index 0, the same length as unitSprites below.
        unitNames = new String[]{"", "van", "bob", "Keller", "Jacob", "Michael", "Austin", "Tyler", "Nicholas", "Ashley",
                "Matthew", "Brianna", "Alexis"};
        actorSheets = new AnimatedSprite[13];
        baseHp = 100;
        baseEnergy = 60;
        levelNumber = 1;
        resultDelay = 30;
        pendingUpgrades = new int[4];
        selectedAction = -1;
        menuBoxX = 0;
        menuBoxY = 0;
        menuBoxWidth = 58;
        menuBoxHeight = 160;
        effectFrame = 0;
        effectType = 0;
        // Eleven progress bytes, one fewer than the stageScenes rows plus one. stageScenes itself
        // has 10 two-string rows.
        missionLocks = new byte[11];
        missionList = new String[][]{{"0", "0"}, {"1", "2"}, {"1", "3"}, {"1", "4"}, {"1", "5"}, {"2", "6"}, {"2", "7"},
                {"2", "8"}, {"2", "9"}, {"2", "10"}};
        // Eighteen rows of four strings each. Entries of "-1" appear only in the third and fourth
        // positions.
        dialogueTable = new String[][]{{"0", "0", "0", "0a"}, {"1", "2a", "-1", "-1"}, {"1", "3a", "-1", "-1"},
                {"1", "4", "1", "4b"}, {"1", "4a", "-1", "-1"}, {"1", "5", "1", "5b"}, {"2", "6", "2", "6b"},
                {"2", "6a", "-1", "-1"}, {"2", "7", "2", "7b"}, {"2", "7a", "-1", "-1"}, {"2", "8", "2", "8b"},
                {"2", "8a", "2", "8c"}, {"2", "9", "2", "9b"}, {"2", "9a", "2", "9c"}, {"2", "10", "2", "10b"},
                {"2", "10a", "2", "10c"}, {"2", "f1", "-1", "-1"}, {"2", "f2", "-1", "-1"}};
        scriptRunning = false;
        scriptSpeaker = -1;
        // soundNames and players both have 6 slots, the same count as the musicFiles list below.
        sfxFiles = new String[6];
        players = new Player[6];
        soundExtension = "wav";
        midiType = "audio/midi";
        wavType = "audio/x-wav";
        currentMusic = null;
        // The only file names played by the code in this document are from this list, and
        // resetToMenu asks for the first one, ui.mid.
        musicFiles = new String[]{"ui.mid", "p1.mid", "p2.mid", "z1.mid", "z2.mid", "z3.mid"};
        screenWidth = 176;
        screenHeight = 220;
        soundAvailable = true;
        // In MIDP terms, face 0, style 1 and size 8 mean the system face, bold and small.
        // lineHeight adds 2 pixels of spacing to that font's height.
        Font.getFont(0, 1, 8);
        lineHeight = (byte) (Font.getFont(0, 1, 8).getHeight() + 2);
        textScroll = 0;
        textLineCount = 0;
        // The text is cut at its first colon and upper-cased. The first colon follows the word
        // Introduction, so helpTitle becomes "INTRODUCTION".
        helpTitle = "Introduction:=This is a SRPG game set in a futuristic biochemical war. You can live the  emotion of the war by controlling various robots.= =Controls:=1.Use the Directional Pad or number keys 2,4,6,8 to move the cursor. =2.Press the OK key, left soft key or 5 key to confirm. =3.Press right soft key to go back. = =Instructions:=1.Robots can accumulate energy when attacking or being attacked. Once energy is full, a SPECIAL attack can be used and deals much more damage.=2.Attacks from different sides are different. Try to attack from the back and cause extra damage."
                .substring(0,
                "Introduction:=This is a SRPG game set in a futuristic biochemical war. You can live the  emotion of the war by controlling various robots.= =Controls:=1.Use the Directional Pad or number keys 2,4,6,8 to move the cursor. =2.Press the OK key, left soft key or 5 key to confirm. =3.Press right soft key to go back. = =Instructions:=1.Robots can accumulate energy when attacking or being attacked. Once energy is full, a SPECIAL attack can be used and deals much more damage.=2.Attacks from different sides are different. Try to attack from the back and cause extra damage."
                .indexOf(":")).toUpperCase();
        gameSpeed = 2;
        autoBattle = false;
        autoBattleTimer = 0;
        // Five empty slots marked -1, matching maxDeploy of 5 below. selectedCount starts at 0.
        nameLetters = new byte[]{-1, -1, -1, -1, -1};
        selectedCount = 0;
        selectionDone = false;
        upgradeLevel = 0;
        hiddenArrows = new boolean[4];
        repairCost = 0;
        inputLength = 0;
        titleFrame = 0;
        titleY = -60;
        titleStep = 20;
        titleTargetY = 60;
        titleDelay = 120;
        logoX = 0;
        logoY = 0;
        logoFrame = 0;
        logoTimer = 0;
        // Thirteen flags, all false at start.
        inTeam = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false};
        // Six entries, with the last two at -1; deployedUnits is sized to the same six.
        teamUnitIds = new byte[]{1, 2, 5, 5, -1, -1};
        battleTeamIds = new byte[6];
        maxDeploy = 5;
        deployCount = 0;
        deployDone = false;
        deployCursor = 0;
        deployMode = false;
        bottomOffset = 0;
        bottomPanelShown = false;
        // shakeOffsetCount is taken from this array's length, so adding or removing offsets keeps
        // the count correct without another edit.
        shakeOffsets = new int[]{4, -4, 3, -3, 2, -2, 1, -1};
        shakeOffsetCount = shakeOffsets.length;
        starX = 0;
        starY = 0;
        starColumns = 11;
        starRows = 4;
        goldText = "0";
        scoreText = "0";
        chapter = 1;
        chapterTimer = 0;
        chapterStep = 0;
        missionStep = 0;
        missionTimer = 0;
        missionNumber = 1;
        missionTotal = 1;
        // The menu title defaults to the first entry of the menu items from the Strings interface.
        menuTitle = Strings.menuItems[0];
        missionState = 0;
    }
}
