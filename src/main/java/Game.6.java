/*
 * Handles key presses for the in-game state of a turn-based grid battle and sends each one to the
 * handler for the current screen. Shared state lives in static fields that the game board, the
 * battle reader and the units also use. processKeyAction first checks the global overlays in a
 * fixed order: the battle exit shortcut, tutorial dialogs, name entry, loading and the pause
 * shortcut. Only then does it switch on screenState to run unit menus, movement and targeting
 * cursors, the map view, the game-over screen and the pause menu. Unit actions mark cells in
 * GameBoard.moveGrid and let the cursor move only over marked cells. Once an action is confirmed
 * or cancelled, the grid is replaced with a fresh zero-filled array.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Most fields are public static, so the key handler reads and writes them directly instead of
 * through an instance. Only started, menuIndex3, messageShown, messageText, gameOverTicks and
 * lastOffsetX belong to the instance. Static state is not reset when a new object is made, so
 * values carry over from one game to the next unless code resets them, as the game-over and quit
 * paths do.
 */
public final class Game extends Canvas implements Runnable, Strings {
    public static boolean initialized;
    public static int[] cheatKeys = {49, 57, 55, 55, 49, 49, 48, 54};
    public static int offsetX;
    /**
     * Unit under the targeting cursor while skill 10 or 11 is being aimed. It is set from
     * gameMap.unitAt on each cursor step and cleared to null when the skill is confirmed or
     * cancelled.
     */
    public static Unit hoverUnit;
    public static int phase = 0;
    /**
     * Set instead of calling setHostPort when the dialogue row that matches the current campaign
     * has enemy id "f1" or "f2".
     */
    public static boolean exitPending = false;
    public boolean started = false;
    public static boolean paused = false;
    public static boolean needsRepaint = false;
    public static boolean inputLocked = false;
    public static int menuIndex2;
    /**
     * Four counters indexed by menuIndex2 on the unit info panel (unit state 7); keys 2 and 5
     * raise and lower the selected one with no upper or lower bound.
     */
    public static int[] pendingDamage = new int[4];
    public static boolean statEditMode = false;
    public static byte[] keyBuffer = new byte[2];
    public static boolean battleActive;
    /**
     * Grid x and y of the unit chosen as the single target of skill 11, copied just before the
     * handler switches to screen 12.
     */
    public static byte[] targetPos = new byte[2];
    public static byte mode = 0;
    public static int confirmChoice = 0;
    public static byte subState = 0;
    public static boolean tutorialMode = false;
    /**
     * Starts true. While tutorialMode is on and this is true, every key outside the pause screen
     * goes to handleKeyPress. Each tutorial step in the unit menus sets it back to true and picks
     * the next trainingTexts entry.
     */
    public static boolean dialogOpen = true;
    /**
     * Sound toggle for the pause menu's sound entry. Keys 2 and 5 both flip it, and after each key
     * it is true to play pendingMessage or false to stop sound.
     */
    private static boolean flipSound;
    public static boolean inGame = false;
    private byte menuIndex3 = 0;
    /**
     * Top-level game state. processKeyAction acts only when this is 1, so keys in any other state
     * are ignored here.
     */
    public static byte state = 0;
    public static boolean hideTypeOne = false;
    /**
     * Sub-screen within state 1. Values handled here: 0 map and unit selection, 2 game over, 4
     * pause menu, 5 unit command menu, 9 a three-way direction choice, and 11 or 13 passed to
     * battle. Screen 12 is entered after confirming skill 11.
     */
    public static byte screenState = 0;
    private static int introTimer = 0;
    /**
     * True while the map menu is open on screen 0. It is set by confirming on an empty cell
     * outside the tutorial and cleared only when the turn ends through entry 3.
     */
    private static boolean isMapView = false;
    /**
     * Map menu entry being highlighted or used: 0 scrolls the map, 1 forwards keys to
     * handleRepeatKey, 3 ends the turn. No key sets the value 2.
     */
    private static int hintTimer = 0;
    /**
     * True once a map menu entry has been opened with confirm. While true, keys act inside that
     * entry instead of moving the highlight between entries.
     */
    private static boolean hintShown = false;
    private static boolean closing = false;
    /**
     * Raised together with hintShown when a map menu entry is opened, and lowered whenever an
     * entry or the pause menu is closed.
     */
    private static boolean bgmStarted = false;
    /**
     * Pause menu submenu being shown, or -1 when the four-way chooser is active. It takes the
     * value of focusIndex (0 to 3) on confirm.
     */
    public static int exitMenuIndex = -1;
    /**
     * Pause menu focus on a two-by-two grid laid out as 0 1 over 2 3. Keys 1 and 6 move between
     * rows and keys 2 and 5 move between columns, and pressing past an edge does nothing.
     */
    public static int focusIndex;
    /**
     * Both slots are set to null whenever the pause menu closes, so the images are not held while
     * the game runs.
     */
    public static Image[] soundIcons = new Image[2];
    /**
     * Animation shown on the unit info panel. It is rebuilt each time the panel opens and set to
     * null when the panel is dismissed.
     */
    private static Animation unitSprite;
    /**
     * Resource prefix for the attacker on screen 12. It is built as "/res/" plus the attacker's
     * unitType, for example "/res/3" for type 3.
     */
    public static String iconPath = "/res/2";
    private static byte animStep2 = 0;
    /**
     * Target's unitType as a string for screen 12, built by appending the number to an empty
     * string; type 2 gives "2".
     */
    public static String targetType = "";
    /**
     * Set to 40 together with cellPadding set to 20 each time skill 11 switches to screen 12.
     */
    public static int cellSize = 30;
    public static int cellPadding = 20;
    public static int animIndex = 0;
    /**
     * Last unit-menu state that was entered. Starts at -1, is set to 1 when move is chosen, and
     * goes back to 0 on cancel. The move setup clears the stored path only when this is not
     * already 1.
     */
    private static int lastState = -1;
    public static int bottomOffset = 0;
    /**
     * Once set by key -6 in the unit action menu, confirm is ignored there until the unit is moved
     * back to its starting cell.
     */
    private static boolean actionDone;
    /**
     * Action highlighted in unit state 3: 0 and 1 pick skills 11 and 10, 2 skips to facing, and 3
     * picks skill 12. Only 2 can be chosen when the unit's range is 0 or less.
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
    private static boolean helpVisible;
    /**
     * Screen to return to when the pause menu (screen 4) closes. It is saved each time -7 opens
     * that menu.
     */
    public static int prevState = 0;
    /**
     * Indexed by unitType to build the image file name when a unit confirms its facing. That
     * reload is skipped for unitType 5.
     */
    public static String[] robotNames = {"test", "airman", "tank", "repairman"};
    public static int animFrame;
    public static boolean animating2 = false;
    /**
     * Choice on screen 9: keys 1, 2 and 5 set 0, 1 and 2; other keys leave it unchanged.
     */
    public static byte cursorDirection = 0;
    public static byte menuMode = 0;
    /**
     * Save slot reloaded by the retry choice on the game-over screen. It is turned into a string
     * name, so slot 2 loads "2".
     */
    private static int saveSlot;
    private static boolean awaitingInput;
    /**
     * Each row holds at least four strings: campaign id, enemy id, and two values passed to
     * setHostPort. The first row matching both campaignId and enemyId is used.
     */
    public static String[][] dialogueTable;
    public static GameBoard gameMap;
    public static DataReader battle;
    /**
     * Name of the sound that the pause menu's sound toggle plays when switched on; nothing is
     * played while it is null.
     */
    public static String pendingMessage;
    public static int screenWidth;
    public static int screenHeight;
    public static String statusText;
    public static int loadProgress;
    /**
     * When false, a unit whose hasStarted flag is set cannot be selected again on screen 0.
     */
    public static boolean allowRepair;
    public static int cursorX;
    /**
     * Vertical scroll offset of map menu entry 0. Confirm sets it to screenHeight >> 4, and keys 1
     * and 6 move it by 20 within clamped limits.
     */
    public static int bonusPoints;
    /**
     * Four flags set when map scrolling reaches a limit: index 3 and 0 for the two vertical
     * limits, 2 and 1 for the two horizontal limits. Any further scroll in the other direction
     * clears them.
     */
    public static boolean[] hiddenArrows;
    /**
     * When true, messageText is a notice for the player, such as an empty target or too little
     * energy. The key handler only sets it.
     */
    private boolean messageShown = false;
    private String messageText = "";
    /**
     * The game-over screen ignores keys until this exceeds 20, so a key held from play does not
     * skip the screen at once.
     */
    public int gameOverTicks = 0;
    public static int animTick;
    /**
     * False while the move or attack setup is opening and true once a targeting area has been
     * marked for skill 10, 11 or 12.
     */
    public static boolean canRetreat;
    /**
     * Snapshot of offsetX taken when a map menu entry is opened.
     */
    private int lastOffsetX = 0;
    public static String campaignId;
    public static String enemyId;
    private static int moveTick;
    /**
     * Set to 1 at the start or end of most actions and to 6 when a destination choice is
     * cancelled.
     */
    public static int actionMode;
    public static int animSpeed;
    /**
     * Training text that a tutorial dialog shows. Each tutorial step stores one
     * Strings.trainingTexts entry here just after setting dialogOpen.
     */
    public static String defaultStageName;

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
                        && exitMenuIndex == -1 && !DataReader.nameEntryActive) {
                    for (int i = 0; i < dialogueTable.length; i++) {
                        if (campaignId.equals(dialogueTable[i][0])
                                && enemyId.equals(dialogueTable[i][1])) {
                            // Rows whose enemy id is "f1" or "f2" raise exitPending instead of
                            // passing the row's third and fourth strings to setHostPort.
                            if (dialogueTable[i][1].equals("f1")
                                    || dialogueTable[i][1].equals("f2")) {
                                exitPending = true;
                                return;
                            } else {
                                setHostPort(dialogueTable[i][2], dialogueTable[i][3]);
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
                if (dialogOpen && screenState != 4 && tutorialMode) {
                    handleKeyPress(keycode, keyType);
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
                } else if (keycode == -7 && exitMenuIndex == -1
                        && screenState != 4 && !isMapView) {
                    prevState = screenState;
                    screenState = 4;
                    return;
                } else if (!battleActive || screenState == 4) {
                    switch (screenState) {
                        case 5:
                            // Stat editing on screen 5. Keys 1 and 6 move menuIndex2 between
                            // stats, and keys 2 and 5 lower or raise the selected stat. Values are
                            // not clamped, so they can go below zero. For example, hp 10 at index
                            // 2 becomes 5 after one key 2 and 0 after two.
                            if (statEditMode) {
                                switch (keycode) {
                                    case 1:
                                        menuIndex2--;
                                        if (menuIndex2 < 0) {
                                            menuIndex2 = 7;
                                        }
                                        break;
                                    case 6:
                                        menuIndex2++;
                                        if (menuIndex2 > 8) {
                                            menuIndex2 = 0;
                                        }
                                        break;

                                }
                                // Indices 0, 5 and 7 (stepLimit, energy, dodgeRate) change by 1
                                // per key. The others (range, hp, attack, armor, maxHp) change by
                                // 5.
                                switch (menuIndex2) {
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
                                            activeUnit.range -= 5;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.range += 5;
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
                                            activeUnit.attack -= 5;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.attack += 5;
                                        }
                                        break;
                                    case 4:
                                        if (keycode == 2) {
                                            activeUnit.armor -= 5;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.armor += 5;
                                        }
                                        break;
                                    case 5:
                                        if (keycode == 2) {
                                            activeUnit.energy--;
                                        }
                                        if (keycode == 5) {
                                            activeUnit.energy++;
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
                                        // range is above 0.
                                        switch (keycode) {
                                            case 1:
                                                bottomOffset = 0;
                                                statusText = "MOVE";
                                                break;
                                            case 6:
                                                bottomOffset = 2;
                                                break;
                                            case 2:
                                                if (activeUnit.range > 0) {
                                                    bottomOffset = 1;
                                                    statusText = "ATTACK";
                                                    if (activeUnit.unitType == 3) {
                                                        statusText = "REPAIR";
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
                                                switch (bottomOffset) {
                                                    case 0:
                                                        if (tutorialMode) {
                                                            dialogOpen = true;
                                                            defaultStageName = Strings.trainingTexts[3];
                                                        }
                                                        // Marks the cells the unit can reach within
                                                        // stepLimit; the third argument is -1 here, not the
                                                        // 0 or 1 used for attacks. The destination cursor
                                                        // can then move only onto those cells.
                                                        activeUnit.markMoveRangeOnGrid(activeUnit.stepLimit, true, -1);
                                                        canRetreat = false;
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
                                                        if (tutorialMode) {
                                                            dialogOpen = true;
                                                            defaultStageName = Strings.trainingTexts[4];
                                                        }
                                                        canRetreat = false;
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
                                                        GameBoard.moveGrid = null;
                                                        GameBoard.moveGrid = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                        if (tutorialMode) {
                                                            dialogOpen = true;
                                                            defaultStageName = Strings.trainingTexts[7];
                                                        }
                                                        activeUnit.setState((byte) 6);
                                                        break;
                                                    // Check opens the info panel and builds its
                                                    // animation from the unit's type. For example,
                                                    // unitType 2 loads "/res/2.act" with "/res/2.png".
                                                    case 3:
                                                        if (tutorialMode) {
                                                            dialogOpen = true;
                                                            defaultStageName = Strings.trainingTexts[8];
                                                        }
                                                        activeUnit.setState((byte) 7);
                                                        actionTimer = 0;
                                                        helpVisible = true;
                                                        spriteFrame = 0;
                                                        spriteDelay = 0;
                                                        unitSprite = null;
                                                        unitSprite = new Animation(
                                                                (new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".act").toString(),
                                                                (new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".png").toString());
                                                        break;

                                                }
                                                break;
                                            // Key 5 highlights check only for units with positive
                                            // range that are not unitType 5.
                                            case 5:
                                                if (activeUnit.range > 0 && activeUnit.unitType != 5) {
                                                    bottomOffset = 3;
                                                    statusText = "CHECK";
                                                }
                                                break;
                                            // Key -6 in the action menu resets the grid and timer
                                            // but leaves the unit in state 0, and sets actionDone
                                            // so later confirms are ignored.
                                            case -6:
                                                lastState = 0;
                                                actionTimer = 36;
                                                actionMode = 1;
                                                GameBoard.moveGrid = null;
                                                GameBoard.moveGrid = new byte[GameBoard.mapRows][GameBoard.mapColumns];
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
                                                neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                        (byte) 0, (byte) -1);
                                                if (neighbor != null) {
                                                    for (int i = 0; i < activeUnit.reachCells.length; i++) {
                                                        if (activeUnit.reachCells[i][0] == neighbor[0]
                                                                && activeUnit.reachCells[i][1] == neighbor[1]) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            gameMap.selectCell(neighbor[0], neighbor[1]);
                                                            break;
                                                        }
                                                    }
                                                }
                                                break;

                                            case 6:
                                                neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                        (byte) 1, (byte) -1);
                                                if (neighbor != null) {
                                                    for (int i = 0; i < activeUnit.reachCells.length; i++) {
                                                        if (activeUnit.reachCells[i][0] == neighbor[0]
                                                                && activeUnit.reachCells[i][1] == neighbor[1]) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            gameMap.selectCell(neighbor[0], neighbor[1]);
                                                            break;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 2:
                                                neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                        (byte) 2, (byte) -1);
                                                if (neighbor != null) {
                                                    for (int i = 0; i < activeUnit.reachCells.length; i++) {
                                                        if (activeUnit.reachCells[i][0] == neighbor[0]
                                                                && activeUnit.reachCells[i][1] == neighbor[1]) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            gameMap.selectCell(neighbor[0], neighbor[1]);
                                                            break;
                                                        }
                                                    }
                                                }
                                                break;
                                            case 5:
                                                neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                        (byte) 3, (byte) -1);
                                                if (neighbor != null) {
                                                    for (int i = 0; i < activeUnit.reachCells.length; i++) {
                                                        if (activeUnit.reachCells[i][0] == neighbor[0]
                                                                && activeUnit.reachCells[i][1] == neighbor[1]) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            gameMap.selectCell(neighbor[0], neighbor[1]);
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
                                                gameMap.selectCell(activeUnit.gridX, activeUnit.gridY);
                                                activeUnit.setState((byte) 0);
                                                lastState = activeUnit.state;
                                                actionTimer = 0;
                                                animTick = 0;
                                                actionMode = 6;
                                                GameBoard.moveGrid = null;
                                                GameBoard.moveGrid = new byte[GameBoard.mapRows][GameBoard.mapColumns];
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
                                            gameMap.unitIds[activeUnit.gridY][activeUnit.gridX] = -128;
                                            activeUnit.gridX = (byte) startX;
                                            activeUnit.gridY = (byte) startY;
                                            activeUnit.updatePosition();
                                            gameMap.unitIds[activeUnit.gridY][activeUnit.gridX] = activeUnit.id;
                                            gameMap.selectCell(activeUnit.gridX, activeUnit.gridY);
                                            activeUnit.setState((byte) 0);
                                            activeUnit.skillType = 0;
                                            hoverUnit = null;
                                            activeUnit.path = null;
                                            lastState = 0;
                                            GameBoard.moveGrid = null;
                                            actionTimer = 0;
                                            actionMode = 1;
                                            moveTick = 0;
                                            GameBoard.moveGrid = new byte[GameBoard.mapRows][GameBoard.mapColumns];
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
                                                        hoverUnit = null;
                                                        activeUnit.setState((byte) 3);
                                                        gameMap.selectCell(activeUnit.gridX, activeUnit.gridY);
                                                        actionTimer = 0;
                                                        animTick = 0;
                                                        actionMode = 1;
                                                        moveTick = 0;
                                                        GameBoard.moveGrid = null;
                                                        GameBoard.moveGrid = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                        break;
                                                    case 1:
                                                        neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                                (byte) 0, (byte) -1);
                                                        // moveGrid is indexed row first, so neighbor[1] (y)
                                                        // selects the row and neighbor[0] (x) the column,
                                                        // the same order as unitIds.
                                                        if (neighbor != null && (GameBoard.moveGrid[neighbor[1]][neighbor[0]] == -1
                                                                || GameBoard.moveGrid[neighbor[1]][neighbor[0]] == 1)) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            hoverUnit = gameMap.unitAt(neighbor[0], neighbor[1]);
                                                            gameMap.selectCell(neighbor[0], neighbor[1]);
                                                            activeUnit.facing = 0;
                                                        }
                                                        break;
                                                    case 6:
                                                        neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                                (byte) 1, (byte) -1);
                                                        if (neighbor != null && (GameBoard.moveGrid[neighbor[1]][neighbor[0]] == -1
                                                                || GameBoard.moveGrid[neighbor[1]][neighbor[0]] == 1)) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            hoverUnit = gameMap.unitAt(neighbor[0], neighbor[1]);
                                                            gameMap.selectCell(neighbor[0], neighbor[1]);
                                                            activeUnit.facing = 1;
                                                        }
                                                        break;
                                                    case 2:
                                                        neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                                (byte) 2, (byte) -1);
                                                        if (neighbor != null && (GameBoard.moveGrid[neighbor[1]][neighbor[0]] == -1
                                                                || GameBoard.moveGrid[neighbor[1]][neighbor[0]] == 1)) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            hoverUnit = gameMap.unitAt(neighbor[0], neighbor[1]);
                                                            gameMap.selectCell(neighbor[0], neighbor[1]);
                                                            activeUnit.facing = 2;
                                                        }
                                                        break;
                                                    case 5:
                                                        neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                                (byte) 3, (byte) -1);
                                                        if (neighbor != null && (GameBoard.moveGrid[neighbor[1]][neighbor[0]] == -1
                                                                || GameBoard.moveGrid[neighbor[1]][neighbor[0]] == 1)) {
                                                            gameMap.cursorX = neighbor[0];
                                                            gameMap.cursorY = neighbor[1];
                                                            hoverUnit = gameMap.unitAt(neighbor[0], neighbor[1]);
                                                            gameMap.selectCell(neighbor[0], neighbor[1]);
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
                                                        if (GameBoard.moveGrid[gameMap.cursorY][gameMap.cursorX] == 1) {
                                                            messageShown = true;
                                                            if (activeUnit.unitType != 3) {
                                                                messageText = "NO ENEMY IN SIGHT";
                                                            } else {
                                                                messageText = "NO FRIEND IN SIGHT";
                                                            }
                                                            break;
                                                        }
                                                        target = gameMap.unitAt(gameMap.cursorX, gameMap.cursorY);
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
                                                        gameMap.selectCell(gameMap.cursorX, gameMap.cursorY);
                                                        actionTimer = 0;
                                                        animTick = 0;
                                                        actionMode = 1;
                                                        moveTick = 0;
                                                        GameBoard.moveGrid = null;
                                                        GameBoard.moveGrid = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                        // Skill 10 resolves at once. Skill 11 skips this
                                                        // block and instead sets up screen 12 with the
                                                        // target's type and position.
                                                        if (activeUnit.skillType != 11) {
                                                            // takeHit is given the attacker's range value. A
                                                            // true result moves a target to state 8, or to 10
                                                            // when a unitType-3 unit acts. A false result moves
                                                            // it to state 4, or to 10 for the same case. The
                                                            // attacker gains 13 progress for unitType 3 and 20
                                                            // otherwise.
                                                            if (target.takeHit(activeUnit.range)) {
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
                                                            if (tutorialMode) {
                                                                dialogOpen = true;
                                                                defaultStageName = Strings.trainingTexts[7];
                                                            }
                                                            activeUnit.setState((byte) 6);
                                                        } else {
                                                            // Screen 12 setup. For attacker type 1 against
                                                            // target type 2, iconPath becomes "/res/1" and
                                                            // targetType "2", and targetPos holds the target's
                                                            // grid x and y.
                                                            screenState = 12;
                                                            animIndex = 0;
                                                            cellSize = 40;
                                                            cellPadding = 20;
                                                            iconPath = (new StringBuffer()).append("/res/").append(activeUnit.unitType).toString();
                                                            targetType = (new StringBuffer()).append("").append(target.unitType).toString();
                                                            targetPos[0] = target.gridX;
                                                            targetPos[1] = target.gridY;

                                                            // altImage0 is set to null before loading, so if
                                                            // loadImage throws it stays null; the exception is
                                                            // only printed.
                                                            try {
                                                                Animation.altImage0 = null;
                                                                Animation.altImage0 = loadImage("/res/e.png");
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                        // Both skills end by clearing skillType and
                                                        // hoverUnit, so the next key in state 3 is read by
                                                        // the action menu again.
                                                        activeUnit.skillType = 0;
                                                        hoverUnit = null;
                                                        animStep2 = 0;
                                                        break;

                                                }
                                                break;
                                            // With no skill chosen yet, direction keys set
                                            // attackMode and confirm starts the chosen action.
                                            default:
                                                switch (keycode) {
                                                    case 1:
                                                        if (activeUnit.range > 0) {
                                                            attackMode = 0;
                                                        }
                                                        break;

                                                    case 6:
                                                        attackMode = 2;
                                                        break;
                                                    case 2:
                                                        if (activeUnit.range > 0) {
                                                            attackMode = 1;
                                                        }
                                                        break;
                                                    case 5:
                                                        if (activeUnit.range > 0) {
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
                                                                if (tutorialMode) {
                                                                    dialogOpen = true;
                                                                    defaultStageName = Strings.trainingTexts[4];
                                                                }
                                                                if (activeUnit.energy <= 0) {
                                                                    messageShown = true;
                                                                    messageText = "NOT ENOUGH ENERGY";
                                                                    break;
                                                                }
                                                                // UnitTypes 2 and 3 mark paths up to armor cells.
                                                                // Others mark a move range of armor with a third
                                                                // argument of 1 when armor is over 1, else 0. For
                                                                // example, armor 3 passes 1 and armor 1 passes 0.
                                                                if (activeUnit.unitType == 2 || activeUnit.unitType == 3) {
                                                                    activeUnit.markPathsOnGrid(activeUnit.armor, false);
                                                                } else {
                                                                    activeUnit.markMoveRangeOnGrid(activeUnit.armor, false, activeUnit.armor > 1 ? 1 : 0);
                                                                }
                                                                activeUnit.skillType = 11;
                                                                activeUnit.skillIndex = 11;
                                                                canRetreat = true;
                                                                break;

                                                            // Skill 10 marks the same area as skill 11 but has
                                                            // no energy check.
                                                            case 1:
                                                                if (tutorialMode) {
                                                                    dialogOpen = true;
                                                                    defaultStageName = Strings.trainingTexts[5];
                                                                }
                                                                if (activeUnit.unitType == 2 || activeUnit.unitType == 3) {
                                                                    activeUnit.markPathsOnGrid(activeUnit.armor, false);
                                                                } else {
                                                                    activeUnit.markMoveRangeOnGrid(activeUnit.armor, false, activeUnit.armor > 1 ? 1 : 0);
                                                                }
                                                                canRetreat = true;
                                                                activeUnit.skillType = 10;
                                                                activeUnit.skillIndex = 10;
                                                                break;

                                                            // Choosing skip goes straight to the facing choice
                                                            // with an empty grid, ending the action without a
                                                            // target.
                                                            case 2:
                                                                activeUnit.setState((byte) 6);
                                                                GameBoard.moveGrid = null;
                                                                GameBoard.moveGrid = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                                break;
                                                            // Skill 12 marks a range with armor for types other
                                                            // than 2 and 3, marks paths one step further for
                                                            // type 3 (armor 2 marks 3), and marks nothing here
                                                            // for type 2.
                                                            case 3:
                                                                if (tutorialMode) {
                                                                    dialogOpen = true;
                                                                    defaultStageName = Strings.trainingTexts[5];
                                                                }
                                                                if (activeUnit.unitType != 2
                                                                        && activeUnit.unitType != 3) {
                                                                    activeUnit.markMoveRangeOnGrid(activeUnit.armor, false, activeUnit.armor > 1 ? 1 : 0);
                                                                }
                                                                if (activeUnit.unitType == 3) {
                                                                    activeUnit.markPathsOnGrid(activeUnit.armor + 1, false);
                                                                }
                                                                canRetreat = true;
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
                                                            neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                                    (byte) 0, (byte) -1);
                                                            if (neighbor != null && (GameBoard.moveGrid[neighbor[1]][neighbor[0]] == -1
                                                                    || GameBoard.moveGrid[neighbor[1]][neighbor[0]] == 1)) {
                                                                gameMap.cursorX = neighbor[0];
                                                                gameMap.cursorY = neighbor[1];
                                                                gameMap.selectCell(neighbor[0], neighbor[1]);
                                                            }
                                                        }
                                                        // Direction keys return straight away, so the grid
                                                        // reset after this switch does not run and the
                                                        // marked area stays visible while aiming.
                                                        return;
                                                    case 6:
                                                        if (activeUnit.rank == 0) {
                                                            neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                                    (byte) 1, (byte) -1);
                                                            if (neighbor != null && (GameBoard.moveGrid[neighbor[1]][neighbor[0]] == -1
                                                                    || GameBoard.moveGrid[neighbor[1]][neighbor[0]] == 1)) {
                                                                gameMap.cursorX = neighbor[0];
                                                                gameMap.cursorY = neighbor[1];
                                                                gameMap.selectCell(neighbor[0], neighbor[1]);
                                                            }
                                                        }
                                                        return;
                                                    case 2:
                                                        if (activeUnit.rank == 0) {
                                                            neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                                    (byte) 2, (byte) -1);
                                                            if (neighbor != null && (GameBoard.moveGrid[neighbor[1]][neighbor[0]] == -1
                                                                    || GameBoard.moveGrid[neighbor[1]][neighbor[0]] == 1)) {
                                                                gameMap.cursorX = neighbor[0];
                                                                gameMap.cursorY = neighbor[1];
                                                                gameMap.selectCell(neighbor[0], neighbor[1]);
                                                            }
                                                        }
                                                        return;
                                                    case 5:
                                                        if (activeUnit.rank == 0) {
                                                            neighbor = gameMap.findNeighbor(gameMap.cursorX, gameMap.cursorY,
                                                                    (byte) 3, (byte) -1);
                                                            if (neighbor != null && (GameBoard.moveGrid[neighbor[1]][neighbor[0]] == -1
                                                                    || GameBoard.moveGrid[neighbor[1]][neighbor[0]] == 1)) {
                                                                gameMap.cursorX = neighbor[0];
                                                                gameMap.cursorY = neighbor[1];
                                                                gameMap.selectCell(neighbor[0], neighbor[1]);
                                                            }
                                                        }
                                                        return;
                                                    case -6:
                                                        activeUnit.skillType = 0;
                                                        hoverUnit = null;
                                                        activeUnit.setState((byte) 3);
                                                        gameMap.selectCell(activeUnit.gridX, activeUnit.gridY);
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
                                                                    if (other.takeHit(activeUnit.range)) {
                                                                        if (activeUnit.unitType == 3) {
                                                                            other.setState((byte) 10);
                                                                            activeUnit.addProgress(13);
                                                                        } else {
                                                                            other.setState((byte) 8);
                                                                            activeUnit.addProgress(20);
                                                                        }
                                                                    } else if (activeUnit.unitType == 3) {
                                                                        other.setState((byte) 10);
                                                                        activeUnit.addProgress(20);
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
                                                        gameMap.selectCell(gameMap.cursorX, gameMap.cursorY);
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
                                                GameBoard.moveGrid = null;
                                                GameBoard.moveGrid = new byte[GameBoard.mapRows][GameBoard.mapColumns];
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
                                                    activeUnit.sprite.image = GameBoard.loadLayeredImage("/res/" + activeUnit.unitType + ".pxl", "/res/" + robotNames[activeUnit.unitType] + ".png");
                                                }
                                                activeUnit.hasStarted = true;
                                                // Hands control to the first camp-0 unit in list
                                                // order that is not finished and not in state 6. If
                                                // there is none, activeUnit keeps the unit that just
                                                // finished.
                                                for (int nodeIndex = GameBoard.unitList.head; nodeIndex != -1;
                                                        nodeIndex = GameBoard.unitList.nextIndex[nodeIndex]) {
                                                    Unit next = (Unit) GameBoard.unitList.get(nodeIndex);
                                                    if (next.camp == 0 && !next.finished && next.state != 6) {
                                                        gameMap.selectCell(next.gridX, next.gridY);
                                                        activeUnit = next;
                                                        break;
                                                    }
                                                }

                                                break;
                                        }
                                        break;

                                    // On the info panel, -6 hides it and drops its animation but
                                    // does not change the unit's state. menuIndex2 wraps from 0 to
                                    // 3 and back, and keys 2 and 5 adjust the matching
                                    // pendingDamage counter.
                                    case 7:
                                        if (keycode == -6) {
                                            helpVisible = false;
                                            unitSprite = null;
                                        }
                                        switch (keycode) {
                                            case 1:
                                                menuIndex2--;
                                                if (menuIndex2 < 0) {
                                                    menuIndex2 = 3;
                                                }
                                                break;

                                            case 6:
                                                menuIndex2++;
                                                if (menuIndex2 > 3) {
                                                    menuIndex2 = 0;
                                                }
                                                break;

                                            case 2:
                                                pendingDamage[menuIndex2]++;
                                                break;
                                            case 5:
                                                pendingDamage[menuIndex2]--;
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
                                    bottomOffset = 0;
                                    break;
                                case 6:
                                    bottomOffset = 1;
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
                                            unitSprite = new Animation(
                                                    (new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".act").toString(),
                                                    (new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".png").toString());
                                        } else {
                                            unitSprite = new Animation((new StringBuffer()).append("/res/").append(activeUnit.unitType).append(".act").toString(), GameBoard.loadLayeredImage(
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

                        // Screens 11 and 13 pass the key to battle.handleBattleKey with keycode as
                        // both arguments. Exceptions are printed, so one bad key does not stop
                        // input handling.
                        case 11:
                        case 13:
                            try {
                                battle.handleBattleKey(keycode, keycode);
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
                            if (keycode == -7 && exitMenuIndex == -1 && (!hintShown || isMapView && hintTimer != 3)) {
                                prevState = screenState;
                                screenState = 4;
                                return;
                            }
                            if (isMapView) {
                                if (hintShown) {
                                    switch (keycode) {
                                        default:
                                            break;

                                        // Entry 0 scrolls the map. Key 1 raises bonusPoints by 20
                                        // up to screenHeight >> 3 and sets flag 3 at that limit.
                                        // For example, with height 320 the limit is 40, so a start
                                        // of 20 reaches 40 in one step.
                                        case 1:
                                            if (hintTimer == 0) {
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
                                            if (hintTimer == 0) {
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
                                            if (hintTimer == 0) {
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
                                            if (hintTimer == 0) {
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
                                        bgmStarted = false;
                                        hintShown = false;
                                    }
                                    // Confirm closes entry 1. On entry 3 it ends the turn: the map
                                    // view closes, finishLoad2 runs and the action timer restarts.
                                    if (keyType == 6 || keycode == 8) {
                                        if (hintTimer == 1) {
                                            bgmStarted = false;
                                            hintShown = false;
                                        }
                                        if (hintTimer == 3) {
                                            statusText = "TURN OVER";
                                            closing = false;
                                            isMapView = false;
                                            hintShown = false;
                                            finishLoad2();
                                            bgmStarted = false;
                                            actionTimer = 0;
                                        }
                                    }
                                    // While entry 1 is chosen, every key is also passed to
                                    // handleRepeatKey, including the key that closed it.
                                    if (hintTimer == 1) {
                                        handleRepeatKey(keycode);
                                    }
                                    break;

                                }
                                // With no entry open, keys 1, 2 and 5 highlight entries 0, 1 and
                                // 3.
                                switch (keycode) {
                                    default:
                                        break;
                                    case 1:
                                        hintTimer = 0;
                                        statusText = "MAP";
                                        break;
                                    case 2:
                                        hintTimer = 1;
                                        statusText = "Mission info";
                                        break;
                                    case 5:
                                        hintTimer = 3;
                                        statusText = "END THE TURN";
                                        break;
                                }
                                // Opening an entry centres the scroll offsets. For example,
                                // screenWidth 240 gives cursorX 15 and screenHeight 320 gives
                                // bonusPoints 20.
                                if (keycode == 8) {
                                    hintShown = true;
                                    bgmStarted = true;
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
                                gameMap.selectCell(candidate.gridX, candidate.gridY);
                            }
                            // Outside battle, activeUnit is re-read on every key from the unit id
                            // under the cursor, and is null on an empty cell.
                            if (!battleActive) {
                                activeUnit = null;
                                activeUnit = (Unit) GameBoard.unitList.find(gameMap.unitIds[gameMap.cursorY][gameMap.cursorX]);
                                if (keycode == 8) {
                                    // A unit that has already started its turn can be selected
                                    // again only while allowRepair is true.
                                    if (activeUnit != null && activeUnit.hasStarted && !allowRepair) {
                                        break;
                                    }
                                    // Confirm on an empty cell opens the map menu on its first
                                    // entry, except in the tutorial, where it does nothing.
                                    if (activeUnit == null && !tutorialMode) {
                                        isMapView = true;
                                        statusText = "MAP";
                                        hintTimer = 0;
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
                                            if (tutorialMode && activeUnit.camp == 0) {
                                                dialogOpen = true;
                                                defaultStageName = Strings.trainingTexts[2];
                                            }
                                            bottomOffset = -1;
                                            statusText = null;
                                            actionTimer = 0;
                                            animSpeed = 1;
                                            startX = activeUnit.gridX;
                                            startY = activeUnit.gridY;
                                        }
                                    }
                                }
                                // After selection handling, the key is always passed to
                                // battle.handleBattleKey as well, whether or not a unit was
                                // chosen.
                                try {
                                    battle.handleBattleKey(keycode, keycode);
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
                                    menuIndex3 = 0;
                                    screenState = 0;
                                    exitMenuIndex = -1;
                                    inGame = false;
                                    animating2 = false;
                                    playSound("ui.mid");
                                    destroyGame((byte) 0);
                                }
                                if (keyType == 6) {
                                    destroyGame((byte) 0);
                                    // The current game is destroyed before the save is loaded.
                                    // saveSlot is turned into a string, so slot 1 loads "1". Retry
                                    // then sets the load and menu modes used on return.
                                    loadGame((new StringBuffer()).append("").append(saveSlot).toString());
                                    confirmChoice = 1;
                                    loadProgress = 2;
                                    allowRepair = false;
                                    mode = 3;
                                    menuMode = 2;
                                    animFrame = 0;
                                    animating2 = false;
                                    awaitingInput = true;
                                }
                            }
                            break;

                        // Pause menu. With no submenu open, keyType 7 closes it and restores the
                        // saved screen, and direction keys move focus on the two-by-two grid.
                        case 4:
                            switch (exitMenuIndex) {
                                default:
                                    if (keyType == 7) {
                                        exitMenuIndex = -1;
                                        screenState = (byte) prevState;
                                        bgmStarted = false;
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
                                    // Confirm opens the focused submenu and calls applyMenuChoice.
                                    // Choice 0 closes the whole menu at once and returns to the
                                    // saved screen.
                                    if (keyType == 6 || keycode == 8) {
                                        exitMenuIndex = focusIndex;
                                        applyMenuChoice();
                                        if (exitMenuIndex == 0) {
                                            exitMenuIndex = -1;
                                            screenState = (byte) prevState;
                                            bgmStarted = false;
                                            soundIcons[0] = null;
                                            soundIcons[1] = null;
                                        }
                                    }
                                    break;
                                // Submenu 3: keyType 7 backs out to the chooser, and confirm quits
                                // to the title flow, destroying the game and playing "ui.mid".
                                case 3:
                                    if (keyType == 7) {
                                        exitMenuIndex = -1;
                                    }
                                    if (keyType == 6 || keycode == 8) {
                                        mode = 0;
                                        subState = 1;
                                        menuIndex3 = 0;
                                        screenState = 0;
                                        exitMenuIndex = -1;
                                        inGame = false;
                                        animating2 = false;
                                        destroyGame((byte) 0);
                                        playSound("ui.mid");
                                    }
                                    break;

                                // Submenu 2 runs its sound check after every key. While flipSound
                                // is true, playSound is called again each time; while false, sound
                                // is stopped.
                                case 2:
                                    if (keyType == 7) {
                                        exitMenuIndex = -1;
                                    }
                                    switch (keycode) {
                                        case 2:
                                            flipSound = !flipSound;
                                            break;
                                        case 5:
                                            flipSound = !flipSound;
                                            break;

                                    }
                                    if (flipSound) {
                                        if (pendingMessage != null) {
                                            playSound(pendingMessage);
                                        }
                                    } else {
                                        stopSound();
                                    }
                                    break;

                                // Submenu 1 closes on keyType 7 or confirm, but still passes that
                                // same key to handleRepeatKey.
                                case 1:
                                    if (keyType == 7 || keycode == 8) {
                                        exitMenuIndex = -1;
                                    }
                                    handleRepeatKey(keycode);
                                    break;

                                case 0:
                                    break;
                            }
                            break;

                    }
                }
                // During battle the screen switch above is skipped, so this is where screens 11
                // and 13 pass keys to battle.handleBattleKey.
                if (screenState == 11 || screenState == 13) {
                    try {
                        battle.handleBattleKey(keycode, keycode);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

}
