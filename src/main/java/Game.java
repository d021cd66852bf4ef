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
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
    public static Squad playerSquad;
    public static MapLayer mainLayer;
    public static MapLayer overlayLayer;
    public static int frameCounter = 0;
    public static boolean isPaused = false;
    public static boolean isLoading = false;
    public static boolean isBattle = false;
    public static boolean isVictory = false;
    public static AnimatedSprite cursorSprite;
    public static int cursorFrame;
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
    public static boolean dialogOpen = false;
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
    private static Image frameImage;
    private static int blinkTimer;
    private static int blinkInterval = 20;
    private static boolean blinkOn;
    private static Image arrowImage;
    public static boolean storyShown = false;
    private static Image arrowDownImage;
    private AnimatedSprite selectionSprite;
    private byte menuIndex = 0;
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
    private static AnimatedSprite unitSprite;
    public static String statusText = "";
    public static int scoreTotal = 0;
    public static int timeLimit = 60;
    public static int maxHp = 100;
    public static int attackPower = 30;
    public static int defensePower = 20;
    public static int killCount = 0;
    public static int lossCount = 0;
    public static int turnCount = 0;
    public static int goldEarned = 0;
    public static int goldSpent = 0;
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
    public static Squad enemySquad;
    public static Squad allySquad;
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
    public static byte effectType;
    private int effectTimer = 0;
    public static byte[] stageProgress;
    private static String[][] stageScenes;
    public static String[][] stageScripts;
    public static boolean scriptRunning;
    private static Image scriptImage;
    public static int scriptLine;
    private static int scriptTimer;
    private static int scriptSpeaker;
    private static boolean scriptWaiting;
    public static Scenario scenario;
    public static Dialogue dialogue;
    public static String[] soundNames;
    public static Player[] players;
    public static String soundExtension;
    public static String midiType;
    public static String wavType;
    public static String currentMusic;
    public Launcher launcher;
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
    public int gameOverTicks = 0;
    public static Image gameOverImage;
    private static Image continueImage;
    public static AnimatedSprite heroSprite;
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

    static {
        new Hashtable<>();
        // nameCount matches the 12 rows of nameData, and each row holds 11 bytes.
        nameCount = 12;
        nameData = new byte[12][11];
        // Thirteen entries with an empty string at index 0, the same length as unitSprites below.
        unitNames = new String[]{"", "van", "bob", "Keller", "Jacob", "Michael", "Austin", "Tyler", "Nicholas", "Ashley",
                "Matthew", "Brianna", "Alexis"};
        unitSprites = new AnimatedSprite[13];
        baseHp = 100;
        baseEnergy = 60;
        levelNumber = 1;
        resultDelay = 30;
        rankValues = new int[4];
        selectedAction = -1;
        menuBoxX = 0;
        menuBoxY = 0;
        menuBoxWidth = 58;
        menuBoxHeight = 160;
        effectFrame = 0;
        effectType = 0;
        // Eleven progress bytes, one fewer than the stageScenes rows plus one. stageScenes itself
        // has 10 two-string rows.
        stageProgress = new byte[11];
        stageScenes = new String[][]{{"0", "0"}, {"1", "2"}, {"1", "3"}, {"1", "4"}, {"1", "5"}, {"2", "6"}, {"2", "7"},
                {"2", "8"}, {"2", "9"}, {"2", "10"}};
        // Eighteen rows of four strings each. Entries of "-1" appear only in the third and fourth
        // positions.
        stageScripts = new String[][]{{"0", "0", "0", "0a"}, {"1", "2a", "-1", "-1"}, {"1", "3a", "-1", "-1"},
                {"1", "4", "1", "4b"}, {"1", "4a", "-1", "-1"}, {"1", "5", "1", "5b"}, {"2", "6", "2", "6b"},
                {"2", "6a", "-1", "-1"}, {"2", "7", "2", "7b"}, {"2", "7a", "-1", "-1"}, {"2", "8", "2", "8b"},
                {"2", "8a", "2", "8c"}, {"2", "9", "2", "9b"}, {"2", "9a", "2", "9c"}, {"2", "10", "2", "10b"},
                {"2", "10a", "2", "10c"}, {"2", "f1", "-1", "-1"}, {"2", "f2", "-1", "-1"}};
        scriptRunning = false;
        scriptSpeaker = -1;
        // soundNames and players both have 6 slots, the same count as the musicFiles list below.
        soundNames = new String[6];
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
        selectedUnits = new byte[]{-1, -1, -1, -1, -1};
        selectedCount = 0;
        selectionDone = false;
        upgradeLevel = 0;
        upgradeFlags = new boolean[4];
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
        stageUnlocked = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false};
        // Six entries, with the last two at -1; deployedUnits is sized to the same six.
        startUnits = new byte[]{1, 2, 5, 5, -1, -1};
        deployedUnits = new byte[6];
        maxDeploy = 5;
        deployCount = 0;
        deployDone = false;
        deployCursor = 0;
        deployMode = false;
        softKeyOffset = 0;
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
        // The menu title defaults to the first entry of the LABELS constant from the Strings
        // interface.
        menuTitle = Strings.LABELS[0];
        missionState = 0;
    }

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
            cheatEnabled = !cheatEnabled;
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
            drawSoftKeys(graphics, true, null, true, false);
            drawImageRegion(graphics, softKeyImage, 0, screenHeight - softKeyOffset, 0, 0, 35, 30, 0, null, 0, 0);
        }
        // The image is drawn only once its top has risen above the bottom of the screen. It is
        // centred horizontally, and anchor 20 is TOP | LEFT.
        if (20 - endingScroll + endingLineCount * lineHeight < screenHeight) {
            graphics.drawImage(endingImage, screenWidth - endingImage.getWidth() >> 1, 20 - endingScroll + endingLineCount * lineHeight, 20);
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
        gameState = 0;
        menuPage = 1;
        menuIndex = 0;
        subMenuIndex = 0;
        storyShown = false;
        resultShown = false;
        setScreen((byte) 0);
        playMusic("ui.mid");
        // Releasing the reference lets the closing image be collected, and a null endingImage
        // makes drawEnding load it again next time.
        endingShown = false;
        endingImage = null;
    }
}
