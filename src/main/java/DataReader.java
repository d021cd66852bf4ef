/*
 * Loads event scripts from a binary stream into Vectors that hold an opcode string followed by a
 * typed payload table. It checks condition lists against the units on the board and plays action
 * lists one opcode at a time. step consumes the next opcode and its payload, applies the immediate
 * effect and records the opcode. update, draw and onKey then finish that opcode frame by frame and
 * call step again, waiting on unit paths, map scrolls, flashes, timers, effects or a key press.
 * Dialog opcode 0 lays speaker text out in two-line pages, slides portraits in and draws one or
 * two text boxes. Much of the state is static and shared with Game, GameBoard and Unit, and
 * checkConditions and step use the same script and index fields.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DataReader {

    /**
     * The owning Game; step reaches resetTurnFlags and the item-frame methods through it.
     */
    public Game game;
    /**
     * Frame counter read by the dialog branch of onKey, which sets it back to 0 when it takes a
     * key; nothing in this class raises it.
     */
    public static int levelTicks = 0;
    /**
     * The list being run, in readScript's layout: an opcode string, then that opcode's payload
     * table if it has one. checkConditions also points this at a condition list.
     */
    private Vector script;
    private Vector subScripts;
    /**
     * Opcode started by the last step. The start value -1, which reset restores, makes update and
     * draw return at once.
     */
    private byte opcode = -1;
    /**
     * Set by draw while a dialog block is on screen, and cleared there when the block's rows run
     * out.
     */
    public static boolean busy = false;
    /**
     * Signed screen distance of the last opcode 8 scroll, start tile minus end tile.
     */
    public static int savedScrollX = 0;
    public static int savedScrollY = 0;
    /**
     * Raised by opcode 47, and lowered when an opcode 9 wait ends or on reset.
     */
    public static boolean showingDialog = false;
    public int slideA = 0;
    public int slideB = 0;
    public int slideC = 0;
    public static int rise = 0;
    public static boolean exitFlag = false;
    public static boolean restartFlag = false;
    public static int restartState = 0;
    public static int blink = 0;
    /**
     * Sprite of the opcode 40 effect. It is static, so step releases the old sprite before making
     * a new one, and reset releases it too.
     */
    private static AnimatedSprite effect;
    /**
     * Zeroed by every step and raised once per draw call, so it counts the frames since the
     * current opcode began.
     */
    private byte ticks;
    /**
     * Pixels still to scroll on each axis for opcode 8. They are kept positive, and the sign lives
     * in stepX and stepY.
     */
    private int remainX;
    private int remainY;
    private byte stepX;
    private byte stepY;
    public static GameBoard board;
    /**
     * Cell 2 of the opcode 40 payload. Type 0 runs the sprite until its update reports done, 1
     * slides its three layers over a gradient, and 2 raises the title image between bars.
     */
    private static int effectType;
    /**
     * Set by load. While it is set, addWaitUnit also shows each unit and marks it as moving before
     * queuing it.
     */
    public boolean instant;
    /**
     * Read position in script. next() advances it, and isFinished compares it with the list size.
     */
    private short index;
    public String message;
    /**
     * Frame count for opcode 9, counted down by draw.
     */
    private byte waitFrames;
    public String scrollText;
    public int scrollPos;
    public boolean cameraFlagsActive = false;
    /**
     * First column of each opcode 35 row. A value of 2 also saves the scroll position for a shake.
     */
    public byte[] cameraFlags;
    /**
     * Scroll position saved by opcodes 34 and 35, and restored when Game.updateShake reports the
     * shake over.
     */
    public int panX = 0;
    public int panY = 0;
    public int panStep = 0;
    /**
     * Frame counter for the opcode 36 white fade; the opcode ends once it passes 4.
     */
    public int fadeFrames = 0;
    public int panMode = 0;
    /**
     * Units whose motion or animation the current opcode waits for. step empties it before every
     * opcode.
     */
    public Vector waitUnits;
    public static boolean pendingEnd = false;
    /**
     * The two lines of the previous dialog block, saved when that block ends in mode 1 and drawn
     * by drawTextRight in the opposite box. A null topLine hides that box.
     */
    public static String topLine;
    public static String bottomLine;
    /**
     * Portrait slot of the head last drawn in the top box (topIcon) or the bottom box
     * (bottomIcon); -1 when there is none.
     */
    public static int topIcon = -1;
    public static int bottomIcon = -1;
    // Name entry and script state that Game and Unit read; nothing in a script sets them.
    public static boolean active;
    public static boolean nameEntryActive;
    public static boolean loadingActive;
    public static boolean namePromptScrolling;
    public static boolean paused;
    public static boolean ready;
    public static boolean pendingInput;
    public static int textOffset;

    /**
     * Portrait slide position. drawPortrait raises it from 0 to num (4 here), and onAdvance
     * accepts FIRE only once it equals 4.
     */
    private byte slideStep = 0;
    /**
     * Frames the dialog box takes to grow. typeTicks counts frames through drawBox and
     * drawBoxRight, and text is drawn only once typeTicks exceeds this.
     */
    private int typeSpeed = 3;
    private int typeTicks = 0;

    /**
     * Current row of lines, and the number of rows in the block.
     */
    public byte lineIndex;
    private byte lineCount;
    /**
     * Dialog rows from opcode 0: column 0 is the speaker unit id, 1 the text, 2 the portrait name,
     * 3 the head frame, and 4 the layout mode (read from the first row only).
     */
    private String[][] lines = null;
    /**
     * True from showLines until the block's last page is confirmed; onKey ignores dialog keys
     * while it is false.
     */
    private boolean typing;

    /**
     * True once the current row's text has been laid out to its end, so the next accepted FIRE
     * moves to the next row.
     */
    public boolean pageDone;
    /**
     * Set when a new row must start. layoutLine then resets the box and slide timers and shows the
     * speaker unit.
     */
    public boolean needsNextLine;
    /**
     * The two lines of the current page, each at most wrapWidth characters plus a possible hyphen.
     */
    private String line1;

    private String line2;

    private String[] speakerParts = new String[2];

    /**
     * Wrap limit in characters. layoutLine sets it to 26 and splitText to 20 before use.
     */
    public byte wrapWidth = 16;

    public boolean textEnded = false; // if the current page's text is over
    /**
     * Dialog layout from column 4: 0 draws one box at the top, and 1 a box for each of two
     * speakers.
     */
    public static int mode = 0;
    /**
     * Flipped by every showLines call, so in mode 1 consecutive blocks take turns at the top and
     * the bottom.
     */
    public static boolean sideLeft = false;

    /**
     * Drops the current script, sub-scripts and dialog flags and releases the effect sprite.
     * Because opcode returns to -1, update and draw do nothing until start loads a new list.
     */
    public final void reset() {
        showingDialog = false;
        Game.scriptRunning = false;
        Game.scriptWaiting = false;
        index = 0;
        script = null;
        Game.scenario = null;
        subScripts = null;
        opcode = -1;
        if (effect != null) {
            effect.release();
        }

        effect = null;
    }

    /**
     * waitUnits starts with room for five units and grows as needed.
     */
    public DataReader(Game game) {
        waitUnits = new Vector(5);
        this.game = game;
    }

    // each entry: an id, a type (4 means no payload), then rows and columns of data
    public static Vector readScript(DataInputStream in) throws Exception {
        // Each entry adds its id, then its table unless the type is 4, so readers take the id
        // first and know from it whether a payload follows. Example: id 8, type 0, rows 1, cols 4
        // adds "8" and then a 1×4 byte table.
        byte count = in.readByte();
        Vector result = new Vector(count);
        for (int i = 0; i < count; i++) {
            byte id = in.readByte();

            // The id is stored as a String; step and checkConditions turn it back into a number
            // with Byte.parseByte.
            result.addElement(id + "");
            byte type = in.readByte();
            if (type == 4) {
                continue;
            }
            // A type other than 0 to 4 still reads rows and cols but adds no table, so the next
            // entry starts right after them.
            byte rows = in.readByte();
            byte cols = in.readByte();
            switch (type) {
                case 2: {
                    int[][] ints = new int[rows][];
                    for (int j = 0; j < rows; j++) {
                        int[] row = new int[cols];
                        for (int k = 0; k < cols; k++) {
                            row[k] = in.readInt();
                        }
                        ints[j] = row;
                    }
                    result.addElement(ints);
                    break;
                }
                case 1: {
                    String[][] strs = new String[rows][];
                    for (int j = 0; j < rows; j++) {
                        String[] row = new String[cols];
                        for (int k = 0; k < cols; k++) {
                            // String cells come from GameBoard.scriptStream, not from in. Both
                            // streams must therefore stay in step with each other.
                            String str = GameBoard.scriptStream.readUTF();
                            // a trailing '=' is dropped
                            if (str.endsWith("=")) {
                                str = str.substring(0, str.length() - 1);
                            }
                            row[k] = str;
                        }
                        strs[j] = row;
                    }
                    result.addElement(strs);
                    break;
                }

                case 0: {
                    byte[][] bytes = new byte[rows][];
                    for (int j = 0; j < rows; j++) {
                        // GameBoard.readBytes supplies each row of cols bytes.
                        byte[] row = GameBoard.readBytes(in, cols);
                        bytes[j] = row;
                    }
                    result.addElement(bytes);
                    break;
                }
                case 3: {
                    short[][] shorts = new short[rows][];
                    for (int j = 0; j < rows; j++) {
                        short[] row = new short[cols];
                        for (int k = 0; k < cols; k++) {
                            row[k] = in.readShort();
                        }
                        shorts[j] = row;
                    }
                    result.addElement(shorts);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the element at index and advances past it. Reading the first element clears topLine,
     * so a list starts without the previous block's saved lines; every later read marks the script
     * as running.
     */
    private Object next() {
        if (index > 0) {
            Game.scriptRunning = true;
        } else {
            topLine = null;
        }
        Object obj = script.elementAt(index);
        index++;
        return obj;
    }

    /**
     * Tests a condition list against the board and returns true only if no condition fails. It
     * reuses script and index, so after a call the reader points at the condition list and no
     * longer at the action list. Each condition reads its own payload through next(); opcode 2's
     * payload is read and skipped, and an unknown opcode reads nothing.
     */
    public final boolean checkConditions(Vector conditions) {
        if (board == null) {
            board = Game.gameMap;
        }

        byte[][] unitDatas;
        Unit unit = null;
        script = conditions;

        // index moves forward only through next(): one call for the opcode and one for each
        // payload.
        for (index = 0; index < script.size();) {
            byte op = Byte.parseByte((String) next());
            switch (op) {
                // Fails when more unfinished camp 0 units remain than the limit in the payload.
                // With a limit of 2 and three such units, 3 > 2 and the list fails.
                case 6: {
                    unitDatas = (byte[][]) next();
                    int alive = 0;
                    for (int i = GameBoard.unitList.head; i != -1; i = GameBoard.unitList.nextIndex[i]) {
                        unit = (Unit) GameBoard.unitList.get(i);
                        if (unit.camp == 0 && !unit.finished) {
                            alive++;
                        }
                    }
                    if (alive > unitDatas[0][0]) {
                        return false;
                    }
                    continue;
                }

                default:
                    break;
                // Uses no payload data. It holds only when Game.cheatFlag is set and then clears
                // the flag, so one flag satisfies one check.
                case 7:
                    next();
                    if (!Game.cheatFlag) {
                        return false;
                    } else {
                        Game.cheatFlag = false;
                    }
                    continue;
                // Ends the check at once: false if the unit in the first row is on the board, true
                // if it is not, and later conditions are not read. An empty payload is passed
                // over.
                case 3:
                    unitDatas = (byte[][]) next();
                    if (unitDatas.length > 0) {
                        if ((unit = board.getUnit(unitDatas[0][0])) != null) {
                            return false;
                        }
                        return true;
                    }
                    continue;
                // Each row names a unit and a grid cell; the list fails if any of those units is
                // gone or stands on another cell.
                case 4:
                    unitDatas = (byte[][]) next();
                    for (int i2 = 0; i2 < unitDatas.length; i2++) {
                        unit = board.getUnit(unitDatas[i2][0]);
                        if (unit == null) {
                            return false;
                        } else if (unit.gridX != unitDatas[i2][1] || unit.gridY != unitDatas[i2][2]) {
                            return false;
                        }
                    }
                    continue;
                // Fails if more camp 1 units are still active (not finished and not spinning) than
                // the limit, or if any camp 0 unit is in state 6 and has not started.
                case 5: {
                    unitDatas = (byte[][]) next();
                    int active = 0;
                    int blocked = 0;
                    for (int i = GameBoard.unitList.head; i != -1; i = GameBoard.unitList.nextIndex[i]) {
                        unit = (Unit) GameBoard.unitList.get(i);
                        if (unit.camp == 1 && !unit.finished && !unit.spinning) {
                            active++;
                        }
                        if ((unit.camp == 0) && (unit.state == 6) && (!unit.hasStarted)) {
                            blocked = 1;
                        }
                    }
                    if (active <= unitDatas[0][0] && blocked == 0) {
                        continue;
                    } else {
                        return false;
                    }
                }

                // Each row pairs a unit with a required state; a missing unit or a different state
                // fails the list.
                case 8:
                    unitDatas = (byte[][]) next();
                    for (int i2 = 0; i2 < unitDatas.length; i2++) {
                        unit = board.getUnit(unitDatas[i2][0]);
                        if (unit == null) {
                            return false;
                        } else if (unit.state != unitDatas[i2][1]) {
                            return false;
                        }
                    }
                    continue;
                case 2:
                    next();
                    continue;
            }
            continue;
        }
        return true;
    }

    /**
     * True when there is no script or every element has been read.
     */
    public final boolean isFinished() {
        if (script == null) {
            return true;
        }
        if (index >= script.size()) {
            return true;
        }
        return false;
    }

    /**
     * Starts the next opcode. It reads the opcode and its payload, applies the immediate effect
     * and stores the opcode for update, draw and onKey, which finish it and call step again. It
     * returns true only when the list is exhausted (after resetting turn flags) or on opcode 26;
     * otherwise it zeroes ticks and returns false. Several opcodes call step again from inside, so
     * the following opcode starts in the same call.
     */
    public final boolean step() throws Exception {
        if (board == null) {
            board = Game.gameMap;
        }
        if (isFinished()) {
            game.resetTurnFlags();
            return true;
        }
        // The wait list belongs to one opcode, so units queued by the previous opcode are no
        // longer waited on.
        waitUnits.removeAllElements();
        // The local opcode hides the field; the assignment below is what update, draw and onKey
        // switch on.
        byte opcode = Byte.parseByte((String) next());
        this.opcode = opcode;
        Unit unit1;
        byte[][] uniData = null;
        byte[] row = null;
        switch (opcode) {

            // Cells 0 and 1 of the first row name the two resources passed to AnimatedSprite, and
            // cell 2 gives the effect type. Type 2 loads no sprite; draw uses Game.titleImage for
            // it.
            case 40: {
                String[][] effectData = (String[][]) next();

                if (effect != null) {
                    effect.release();
                    effect = null;
                }
                effectType = Integer.parseInt(effectData[0][2]);
                slideA = slideB = slideC = rise = 0;

                if (effectType < 2) {
                    effect = new AnimatedSprite("/res/" + effectData[0][1], "/res/" + effectData[0][0]);
                    effect.setLoops(-1);

                    if (effectType == 0) {
                        AnimatedSprite.altImage0 = Game.loadImage("/res/e.png");
                    }
                }

                break;
            }

            // While skipping, this opcode starts the next one at once, without its exit or menu
            // effect. Payload 0 requests the exit with the ending scroll at 0, 1 opens the menu,
            // and any other value only resets ticks.
            case 41:
                uniData = (byte[][]) next();
                if (Game.skipping) {
                    step();
                    break;
                }
                switch (uniData[0][0]) {

                    case 0:
                        Game.exitPending = true;
                        Game.endingScroll = 0;
                        ticks = 0;
                        return false;

                    case 1:
                        Game.inMenu = true;
                        game.gameOverTicks = 0;
                        ticks = 0;
                        return false;
                }
                ticks = 0;
                return false;

            // Moves units. Each row holds a unit id, x and y, and the id must name a unit on the
            // board. The unit is removed from its old place before setPosition puts it down.
            case 4:
                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    unit1 = board.getUnit(uniData[i2][0]);
                    unit1.remove();
                    unit1.setPosition(uniData[i2][1], uniData[i2][2]);
                }
                break;
            // Adds map objects, one per row, from a resource type, x and y. The slot number is the
            // list size before adding. The cell records the type, hp comes from resourceKind, and
            // camp -1 keeps the object out of the camp 0 and camp 1 counts in checkConditions.
            case 10: {
                String actPath = "/res/test.act";
                uniData = (byte[][]) next();
                for (int i = 0; i < uniData.length; i++) {
                    byte type = uniData[i][0];
                    byte slot = (byte) GameBoard.unitList.size;
                    byte x = uniData[i][1];
                    byte y = uniData[i][2];
                    Unit obj = new Unit(board, slot, type);
                    obj.sprite = new AnimatedSprite(actPath, (Image) GameBoard.imageCache.get(GameBoard.resourceNames[type]));
                    obj.gridX = x;
                    obj.gridY = y;
                    board.cellUnitIds[obj.gridY][obj.gridX] = type;
                    obj.hp = board.resourceKind[type];
                    // gridX and gridY must be set before placeOnMap, which takes no coordinates.
                    obj.placeOnMap(true);
                    obj.camp = -1;
                    obj.eventScripts = new Hashtable();
                    obj.eventConditions = new Hashtable();
                    GameBoard.unitList.add(obj);
                }
            }
            break;
            // Starts a flash; draw steps on once Game.drawFlashRect reports it done.
            case 20:
                Game.setFlashEffect(false, 0);
                break;
            case 21:
                Game.setFlashEffect(true, 0);
                break;

            // Stores scrollText and raises showingDialog, then starts the next opcode in the same
            // call.
            case 47:
                scrollText = ((String[][]) next())[0][0];
                showingDialog = true;
                step();
                break;
            // Scrolling text, ended by draw. lineCount 100 sets the end point: with a lineHeight
            // of 12 and a screenHeight of 320, for example, scrollPos must pass (1200 + 80) / 2 =
            // 640 frames. While skipping, the next opcode is started at once.
            case 43:
                scrollText = ((String[][]) next())[0][0];
                if (Game.skipping) {
                    step();
                }
                Game.setFlashEffect(false, 0);
                Game.canvasInstance.lineCount = 100;
                break;
            // Switches to another stage with the campaign and enemy ids from the payload, setting
            // mode 3 and menuMode 2, then starts the next opcode.
            case 44: {
                String[][] strs = (String[][]) next();
                Game.campaignId = strs[0][0];
                Game.enemyId = strs[0][1];
                Game.animFrame = 0;
                Game.stageLoaded = false;
                Game.mode = 3;
                Game.menuMode = 2;
                Game.scriptRunning = false;
                step();
            }
            break;
            // Stores two bytes in Game.vipData and loads the VIP logo.
            case 46:
                uniData = (byte[][]) next();
                Game.vipData[0] = uniData[0][0];
                Game.vipData[1] = uniData[0][1];
                Game.vipLogo = Game.loadImage("/res/VIPLOGO.png");
                break;
            // In training it resets the menu and screen state, destroys the game and plays ui.mid;
            // otherwise Game.completeMission runs and connectState becomes 6. Either way the next
            // opcode starts at once.
            case 45:
                if (Game.inTraining) {
                    Game.mode = 0;
                    Game.subState = 1;
                    Game.screenState = 0;
                    Game.pauseSubmenu = -1;
                    Game.inGame = false;
                    Game.stageLoaded = false;
                    Game.destroyGame((byte) 0);
                    Game.playSound("ui.mid");
                } else {
                    Game.completeMission();
                    Game.connectState = 6;
                    pendingEnd = false;
                }
                step();
                break;
            // Plays the sound named in the payload, then starts the next opcode.
            case 48:
                Game.playSound(((String[][]) next())[0][0]);
                step();
                break;
            // Opcode 29 queues the listed units so update and draw wait for them. Opcode 11
            // instead stops a unit in phase 1 from looping, or calls clearIfIdle on a unit in any
            // other phase. Ids without a unit are skipped.
            case 11:

            case 29:
                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    if ((unit1 = board.getUnit(uniData[i2][0])) != null) {
                        if (opcode == 29) {
                            addWaitUnit(unit1);
                        } else {
                            if (unit1.phase == 1) {
                                unit1.loopable = false;
                            } else {
                                unit1.clearIfIdle();
                            }
                        }
                    }
                }
                break;
            // Walks units. Each row is id, target x, target y and visibility (0 shows the unit,
            // any other value hides it). The path comes from board.findPath with a limit of 10000,
            // and update and draw step on only when every queued unit has pathActive false. Opcode
            // 2 also sets rerouted.
            case 1:
            case 2:
                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    row = uniData[i2];
                    if ((unit1 = board.getUnit(row[0])) != null) {
                        if (row[3] == 0) {
                            unit1.showUnit();
                        } else {
                            unit1.hideUnit();
                        }
                        unit1.pathActive=true;
                        waitUnits.addElement(unit1);
                        unit1.setPath(board.findPath(
                                unit1.gridX, unit1.gridY, row[1],
                                row[2], 10000));
                        if (opcode == 2) {
                            unit1.rerouted = true;
                        }
                    }
                }
                break;
            // Sets the facing from column 1, skipping units marked unfilledTeammate and ids
            // without a unit.
            case 3:

                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    if ((unit1 = board.getUnit(uniData[i2][0])) != null) {
                        if (!unit1.unfilledTeammate) {
                            unit1.facing = uniData[i2][1];
                        }
                    }
                }
                break;
            // Starts the animation given in column 1 and waits for the units; every id must name a
            // unit.
            case 5:
                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    unit1 = board.getUnit(uniData[i2][0]);
                    unit1.startAnim(uniData[i2][1]);
                    addWaitUnit(unit1);
                }
                break;
            // Each row is x, y and a base-layer value. The scroll target follows each changed
            // cell, so the last row decides where the view ends.
            case 6:
                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    board.setCellBase(uniData[i2][0], uniData[i2][1], uniData[i2][2]);
                    board.setScrollTarget(uniData[i2][0], uniData[i2][1]);
                }
                break;
            // Same row layout, written to the overlay layer without moving the view.
            case 7:
                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    board.setCellOverlay(uniData[i2][0], uniData[i2][1], uniData[i2][2]);
                }
                break;
            // The row holds start x, y and end x, y. The cursor goes to the start tile, and draw
            // moves scrollX and scrollY 4 pixels a frame until both remaining distances are 0.
            // Example: a start screen x of 100 and an end of 60 give remainX 40 and stepX +4, so
            // the move takes ten frames. A distance that is not a multiple of 4 still takes a full
            // last step.
            case 8: { // scroll map from one tile to another
                row = ((byte[][]) next())[0];
                board.setCursor(row[0], row[1]);
                int fromX = board.toScreenX(row[0], row[1]);
                int fromY = board.toScreenY(row[0], row[1]);
                int toX = board.toScreenX(row[2], row[3]);
                int toY = board.toScreenY(row[2], row[3]);
                remainX = fromX - toX;
                remainY = fromY - toY;
                savedScrollX = fromX - toX;
                savedScrollY = fromY - toY;
                stepX = (byte) (remainX > 0 ? 4 : -4);
                stepY = (byte) (remainY > 0 ? 4 : -4);
                // The sign is now held by stepX and stepY, so the remaining counters can count
                // down to zero.
                remainX = Math.abs(remainX);
                remainY = Math.abs(remainY);
                break;
            }
            // 12 marks the listed units inactive and 13 marks them active; both clear pathActive.
            // Every id must name a unit.
            case 12:
            case 13:
                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    unit1 = board.getUnit(uniData[i2][0]);
                    unit1.inactive = opcode == 12;
                    unit1.pathActive = false;
                }
                break;
            // The payload is read and ignored; opcodes 17 and 31 below do the same.
            case 14:
                next();
                break;
            // Removes each listed unit that exists.
            case 15:
                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    if ((unit1 = board.getUnit(uniData[i2][0])) != null) {
                        unit1.remove();
                    }
                }
                break;
            // 19 waits for the listed units; 30 reads the same payload but queues nothing.
            case 19:
            case 30:
                uniData = (byte[][]) next();

                for (int i2 = 0; i2 < uniData.length; i2++) {
                    unit1 = board.getUnit(uniData[i2][0]);
                    if (opcode != 30) {
                        addWaitUnit(unit1);
                    }
                }
                break;
            // Puts each unit back on its own cell with jumpTo, then sets the state from column 1.
            // Units marked unfilledTeammate are skipped.
            case 18:

                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    if ((unit1 = board.getUnit(uniData[i2][0])) != null) {
                        if (!unit1.unfilledTeammate) {
                            unit1.jumpTo(unit1.gridX, unit1.gridY);
                            unit1.setState(uniData[i2][1]);
                        }
                    }
                }
                break;
            // Jumps units to x, y and queues them. Camp 0 units first get their cached sprite
            // image back. draw steps on at the next frame.
            case 16:
                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    if ((unit1 = board.getUnit(uniData[i2][0])) != null) {
                        if (!unit1.unfilledTeammate) {
                            if (unit1.camp == 0) {
                                unit1.sprite.image = ((Image) GameBoard.imageCache.get(GameBoard.resourceNames[unit1.unitType]));
                            }
                            unit1.jumpTo(uniData[i2][1], uniData[i2][2]);
                            addWaitUnit(unit1);
                        }
                    }
                }
                break;
            // Closes the round for every unit except type 4 units and those already finished. Camp
            // 1 units are marked finished and cleared if idle; camp 0 units go to state 0 with
            // their cached image.
            case 42:

                next();
                for (int i3 = GameBoard.unitList.head ; i3 != -1; i3 = GameBoard.unitList.nextIndex[i3]) {
                    if (!((unit1 = (Unit) GameBoard.unitList.get(i3)).finished)
                            && unit1.unitType != 4) {
                        if (unit1.camp == 1) {
                            unit1.finished = true;
                            unit1.clearIfIdle();
                        } else if (unit1.camp == 0) {
                            unit1.state = 0;
                            unit1.sprite.image = (Image) GameBoard.imageCache.get(GameBoard.resourceNames[unit1.unitType]);

                        }
                    }

                }
                break;

            // Pulses each listed unit; every id must name a unit.
            case 22: {
                uniData = (byte[][]) next();

                for (int i2 = 0; i2 < uniData.length; i2++) {
                    board.getUnit(uniData[i2][0]).pulse();
                }
                break;
            }
            case 17:
            case 31:
                next();

                break;
            // 24 and 25 only set flags for Game. 26 resets turn flags and returns true, like an
            // exhausted list, without moving index.
            case 24:
                Game.battleBlink = true;
                break;
            case 25:
                Game.nextMapPending = true;
                break;
            case 26:

                game.resetTurnFlags();
                return true;
            // Removes an event. Each row is an element index, an owner unit id and an event key.
            // The same index is removed from both of the owner's Vectors under that key, so its
            // scripts and conditions must stay parallel. Camera flags and pendingEnd are cleared
            // as well.
            case 27: {
                uniData = (byte[][]) next();
                for (int i2 = 0; i2 < uniData.length; i2++) {
                    byte[] entry = uniData[i2];
                    Unit owner = board.getUnit(entry[1]);
                    Vector frames = (Vector) owner.eventScripts.get(entry[2] + "");
                    frames.removeElementAt(entry[0]);

                    Vector altFrames = (Vector) owner.eventConditions.get(entry[2] + "");
                    altFrames.removeElementAt(entry[0]);
                    cameraFlagsActive = false;
                    pendingEnd = false;
                }
                break;
            }
            // Shows the message in the item frame. onKey waits for FIRE or key code -6 before
            // stepping on.
            case 28:
                message = ((String[][]) next())[0][0];
                game.initItemFrame((Game.screenWidth >> 1) - 10, (Game.screenHeight >> 1)
                        - 25);
                break;
            // Ends the player's turn, then starts the next opcode.
            case 49:
                Game.endPlayerTurn();
                step();
                break;
            // Switches to a sub-script by index. load replaces the list and resets index, so the
            // current list is not resumed. The opcode stays 32, which update and draw handle by
            // default, so the next frame steps into the new list.
            case 32:
                uniData = (byte[][]) next();

                load((Vector) subScripts.elementAt(uniData[0][0]));
                break;
            // Saves the scroll position; draw waits on Game.updateShake, then restores it.
            case 34:
                panX = board.scrollX;
                panY = board.scrollY;
                panMode = 6;
                break;
            // Keeps one flag per row. A flag of 2 saves the scroll position the way opcode 34
            // does.
            case 35:
                cameraFlagsActive = true;
                uniData = (byte[][]) next();

                cameraFlags = new byte[uniData.length];

                for (int i2 = 0; i2 < uniData.length; i2++) {
                    cameraFlags[i2] = uniData[i2][0];
                    if (uniData[i2][0] == 2) {
                        panX = board.scrollX;
                        panY = board.scrollY;
                        panMode = 6;
                    }
                }
                break;
            // Moves the board cursor to the x, y in the first row.
            case 38:
                uniData = (byte[][]) next();
                row = uniData[0];
                board.setCursor(row[0], row[1]);
                break;
            // Clears the saved dialog lines and the camera flags.
            case 37:
                topLine = null;
                cameraFlagsActive = false;
                break;
            // Starts a dialog block; draw and onAdvance run the rest of it.
            case 0:
                showLines((String[][]) next());
                break;

            // draw counts waitFrames down from the payload value.
            case 9:
                uniData = (byte[][]) next();
                waitFrames = uniData[0][0];
                break;
        }
        ticks = 0;
        return false;
    }

    /**
     * Queues a unit for allUnitsIdle. While instant is set, the unit is shown and marked moving
     * first, so the wait lasts until pathActive is cleared again.
     */
    private void addWaitUnit(Unit unit) {
        if (instant) {
            unit.showUnit();
            unit.pathActive = true;
        }
        waitUnits.addElement(unit);
    }

    /**
     * Key input matters only for the item message (28) and the dialog (0); every other opcode
     * ignores keys.
     */
    public final void onKey(int keyCode, int ga) throws Exception {
        switch (opcode) {
        case 28:
            if( (ga != Canvas.FIRE && keyCode != -6) )
                return;
            step();
            Game.screenState = 0;
            break;
        case 0:
            // Dialog keys are accepted only after levelTicks exceeds 4, which debounces repeated
            // presses.
            if (typing && levelTicks > 4) {
                levelTicks = 0;
                onAdvance(ga);
            }
        }
    }

    /**
     * Makes d the current list and runs its first opcode at once.
     */
    public final void start(Vector d) throws Exception {
        load(d);
        step();
    }

    /**
     * Per-frame logic. Only opcodes 1, 2 and 29 wait here, for their queued units; every other
     * opcode is stepped past at once.
     */
    public final void update() throws Exception {
        if (opcode < 0) {
            return;
        }

        // Reaching the end of the list ends skip mode.
        if (index == script.size()) {
            Game.skipping = false;
        }
        switch (opcode) {
        case 8:
            board.scrollY = savedScrollX;
            board.scrollX = savedScrollY;
            step();
            break;
        case 9:
            step();
            break;
        case 1:
        case 2:
        case 29:
            if (allUnitsIdle()) {
                step();
            }
            break;
        case 16:
            step();
            break;
        case 5:
            step();
            break;
        case 19:
            step();
            break;
        case 20:
        case 21:
            step();
            break;
        case 41:
            step();
            break;
        default:
            step();
            break;
        }

    }

    /**
     * Per-frame drawing. For animated opcodes, the end of the animation calls step. Opcodes 41, 44
     * and 47 draw nothing and wait, and opcodes without a case step at once. ticks counts the
     * frames drawn.
     */
    public final void draw(Graphics g) throws Exception {
        if (opcode < 0) {
            return;
        }
        switch (opcode) {
        case 20:
        case 21:
            if (Game.drawFlashRect(g, 0, 25, Game.screenWidth, Game.screenHeight - 50)) {
                step();
            }
            break;

        case 41:
        case 44:
        case 47:
            break;
        // The block ends here once lineIndex has passed the last row.
        case 0:
            busy = true;
            if (lineIndex >= lineCount) {
                busy = false;
                Game.screenState = 0;
                step();
                break;
            }
            // The frame overlay is loaded on first use; a failure is printed and leaves it null.
            if (Game.frameOverlay == null) {
                try {
                    Game.frameOverlay = Game.loadImage("/res/fframe.png");
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }


                // Mode 0 draws one box at the top with the portrait sliding in from the left. Text
                // and the continue arrow appear only after the box has finished growing.
                if (mode == 0) {
                    drawBox(g, 0, 0, Game.screenWidth - 1, 56, 0, 0x666666, false);

                    drawPortrait(g, 0, -Game.frameOverlay.getWidth(), 0,
                                 Game.frameOverlay, 4, null);

                    if (typeTicks > typeSpeed) {
                        drawText(g, Game.frameOverlay.getWidth() + 5, 10, 0,
                                 0xFFFFFF);
                        // The old value is compared and then raised, so blink runs 0, 1, 2, 3, 4,
                        // 0; at 4, 4 > 3 sets it to 0. The arrow bobs by that many pixels.
                        blink = (blink++ > 3) ? (blink = 0) : blink;
                        if (!pageDone) {
                            g.drawImage(Game.triangleImage, Game.screenWidth >> 1, 44 - blink,
                                        Graphics.TOP | Graphics.HCENTER);
                        }
                    }


                } else if ( mode == 1) {
                    // Mode 1 blacks out the screen. The current speaker's box is at the top when
                    // sideLeft is set and at the bottom otherwise, and the previous block's saved
                    // lines go in the other box.
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, Game.screenWidth, Game.screenHeight - 25);
                    if (sideLeft) {
                        drawBox(g, 0, 0, Game.screenWidth - 1, 50, 0, 0x666666, false);

                        drawPortrait(g, 0, -Game.frameOverlay.getWidth(), 0,
                                     Game.frameOverlay, 4, null);

                        // The previous block is drawn in the bottom box at full size (instant),
                        // with the head saved in bottomIcon.
                        if (topLine != null) {

                            drawBoxRight(g, Game.screenWidth - 2, Game.screenHeight - 30,
                                         Game.screenWidth - 1,
                                         56, 0, 0x666666, true);
                            g.drawImage(Game.frameOverlay, Game.screenWidth, Game.screenHeight - 30,
                                        Graphics.RIGHT | Graphics.BOTTOM);

                            drawSlice(g, Game.portraitImages[bottomIcon],
                                      Game.screenWidth - Game.frameOverlay.getWidth()
                                      + 10,
                                      Game.screenHeight - Game.frameOverlay.getHeight() + 5
                                      - 30, 28, Game.portraitImages[bottomIcon].getHeight(), 0);

                            drawTextRight(g, 5,
                                          Game.screenHeight - Game.rowHeight * 7, 0,
                                          0xFFFFFF);

                        }
                        if (typeTicks > typeSpeed) {
                            drawText(g, Game.frameOverlay.getWidth() + 5, 10, 0,
                                     0xFFFFFF);
                            blink = (blink++ > 3) ? (blink = 0) : blink;
                            if (!pageDone) {
                                g.drawImage(Game.triangleImage, Game.screenWidth >> 1, 40 - blink,
                                            Graphics.TOP | Graphics.HCENTER);
                            }
                        }

                    } else {


                        // The current speaker is at the bottom right, and the portrait slides in
                        // from the right edge.
                        drawBoxRight(g, Game.screenWidth - 2, Game.screenHeight - 30, Game.screenWidth - 1,
                                     56, 0, 0x666666, false);

                        drawPortrait(g, 1, Game.screenWidth,
                                     Game.screenHeight - Game.frameOverlay.getHeight() - 30,
                                     Game.frameOverlay, 4, null);


                        if (typeTicks > typeSpeed) {
                            drawText(g, 5,
                                     Game.screenHeight - Game.rowHeight * 7, 0, 0xFFFFFF);
                            blink = (blink++ > 3) ? (blink = 0) : blink;
                            if (!pageDone) {
                                g.drawImage(Game.triangleImage, Game.screenWidth >> 1, Game.screenHeight - 14 + blink - 30,
                                            Graphics.TOP | Graphics.HCENTER);
                            }
                        }


                        // The previous block is drawn in the top box with the head saved in
                        // topIcon.
                        if (topLine != null) {
                            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                            drawBox(g, 0, 0, Game.screenWidth - 1, 50, 0, 0x666666, true);
                            g.drawImage(Game.frameOverlay, 0, 0,
                                        Graphics.TOP | Graphics.LEFT);
                            drawSlice(g, Game.portraitImages[topIcon], 10, 5,
                                      28, Game.portraitImages[topIcon].getHeight(), 0);
                            drawTextRight(g, Game.frameOverlay.getWidth() + 5, 10, 0, 0xFFFFFF);
                        }
                    }
                }
                // The bottom bar shows bottomBarText, the speaker name that drawPortrait sets.
                Game.canvasInstance.drawBottomBar(g, true, Game.bottomBarText, true, false);
                break;

// The item frame is animated until onKey accepts a key.
case 28:
                game.animateItemFrame(g, 30, (Game.screenHeight >> 1) - 25
                                                   - (Game.lineHeight >> 1), 4);
                break;

            case 1:
            case 2:
            case 29:
                if (allUnitsIdle()) {
                    step();
                }
                break;

            case 5:
                if (allUnitsIdle()) {
                    step();
                }
                break;
            // scrollPos rises each frame, and the text is drawn from three quarters of the screen
            // height minus twice scrollPos. Past the end point a flash plays; when it is done,
            // step runs and scrollPos and screenState go back to 0. screenState is 13 while the
            // text scrolls.
            case 43:
                scrollPos++;

                if ((scrollPos << 1) > ((Game.canvasInstance.lineCount * Game.lineHeight)
                                  + (Game.screenHeight >> 2))) {
                    if (Game.drawFlashRect(g, 0, 25, Game.screenWidth, Game.screenHeight - 50)) {
                        step();
                        scrollPos = 0;
                        Game.screenState = 0;
                    }
                } else {
                    Game.screenState = 13;
                    g.setColor(0);
                    g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.setClip(10, 20, Game.screenWidth - 20, Game.screenHeight - 40);

                    game.drawWrappedText(g, scrollText, 10, ((Game.screenHeight >> 2) * 3 - (scrollPos << 1)), 0, Game.screenWidth - 20, 20, Game.screenHeight - 20);
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

                }

                break;

            case 19:
                if (allUnitsIdle()) {
                    step();
                }
                break;
            // Each axis moves one signed step per frame until its remaining distance is clamped at
            // 0, and step runs once both are 0.
            case 8: // scroll map
                if (remainX != 0) {
                    board.scrollX += stepX;
                    remainX -= Math.abs(stepX);
                    if (remainX <= 0) {
                        remainX = 0;
                    }
                }
                if (remainY != 0) {
                    board.scrollY += stepY;
                    remainY -= Math.abs(stepY);
                    if (remainY <= 0) {
                        remainY = 0;
                    }
                }
                if (remainX == 0 && remainY == 0) {
                    step();
                }
                break;
            // waitFrames is decremented after the test, so a value of 3 ends the wait on the
            // fourth frame (3, 2, 1, 0).
            case 9:
                if (waitFrames-- <= 0) {
                    showingDialog = false;
                    step();
                }
                break;
            case 16:

                step();

                break;
            // A bomb animation plays on black until Game.drawBomb reports it done.
            case 33: {
                g.setColor(0);
                g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                if (Game.drawBomb(g, Game.screenWidth >> 1, Game.screenHeight >> 1)) {
                    step();
                }
                break;
            }
            case 34:

                if (Game.updateShake()) {
                    board.scrollX = panX;
                    board.scrollY = panY;
                    panStep = 0;
                    step();
                }
                break;
            // White fade over the whole screen, drawn through Game.activeGraphics.
            case 36: {
                Game.drawFadeBlock(Game.activeGraphics, 0, 0, Game.screenWidth, Game.screenHeight, 0xFFFFFF);
                if (fadeFrames > 4) {
                    step();
                    fadeFrames = 0;
                }
                fadeFrames++;
                break;
            }
            case 40: {

                switch (effectType) {
                // Type 0 draws the sprite just left of and above the centre until its update
                // returns true; then the sprite is released and the script steps on.
                case 0:
                    if (effect.update(Game.activeGraphics, (Game.screenWidth >> 1) - 6, (Game.screenHeight >> 1) - 3)) {
                        effect.release();
                        effect = null;
                        step();
                    }
                    break;
                // Type 1: slideA and slideC rise one pixel a frame to 30, and slideB rises two a
                // frame to 50 and then five a frame. Layer 1's drawn offset is capped at 50. When
                // slideB reaches 150 the sprite is released and the script steps on, and the null
                // check below then skips drawing.
                case 1:
                    if (slideA < 30) {
                        slideA++;
                    } else {
                        slideA = 30;
                    }
                    if (slideB < 50) {
                        slideB += 2;
                    } else if (slideB < 55) {
                        slideB = 50;
                    }
                    if (slideC < 30) {
                        slideC++;
                    } else {
                        slideC = 30;
                    }
                    if (slideB >= 50) {
                        slideB += 5;
                        if (slideB >= 150) {
                            effect.release();
                            effect = null;
                            step();
                        }
                    }

                    if (effect != null) {
                        g.setClip(0, (Game.screenHeight >> 2), Game.screenWidth, (Game.screenHeight / 2));

                        // Gradient of 24 bands: the first is 31 px high and band i is i px high,
                        // 307 px in all, clipped to the middle half of the screen. Red falls by 2,
                        // green by 5 and blue rises by 1 per band.
                        for (int i = 0, starty = 0; i < 24; i++) {
                            g.setColor(
                                    0xf8 - (0x02 * (i + 1)),
                                    0xa0 - (0x05 * (i + 1)),
                                    i + 0x00);
                            if (i == 0) {
                                g.fillRect(0, 0, Game.screenWidth, 31);
                                starty += 31;
                            } else {
                                g.fillRect(0, starty, Game.screenWidth, i);
                                starty += i;
                            }
                        }
                        // Frames 0, 1 and 2 of the sprite are drawn at the centre, lowered by
                        // slideA, by slideB capped at 50, and by slideC.
                        effect.drawInRect(g,
                                Game.screenWidth >> 1, (Game.screenHeight >> 1) - 20 + slideA, 0, 0,
                                (Game.screenHeight >> 2), Game.screenWidth, (Game.screenHeight / 2)
                        );
                        effect.drawInRect(g, Game.screenWidth >> 1, (Game.screenHeight >> 1) - 40 + (slideB > 50 ? 50 : slideB), 1, 0, (Game.screenHeight >> 2),
                                Game.screenWidth, (Game.screenHeight / 2));
                        effect.drawInRect(g, Game.screenWidth >> 1, (Game.screenHeight >> 1) - 20 + slideC, 2, 0, (Game.screenHeight >> 2),
                                Game.screenWidth, (Game.screenHeight / 2));
                    }
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    break;
                // Type 2: rise grows by 2 a frame, and step runs once it has reached 46.
                case 2: {
                    if (rise < 46) {
                        rise += 2;
                    } else {

                        step();
                    }

                    // bars first narrow down to 4 pixels, then widen again
                    int width = 12;
                    int offset = 0;
                    boolean growing = false;
                    int prevWidth = 0;
                    // Tracing the loop, the widths run 11, 10, 9, 8, 7, 6, 5, 4, 6, 8, 10, 12, 14.
                    // Each band is drawn on both sides of the centre, width on the right and
                    // prevWidth on the left, and green falls by 10 per band.
                    for (int i = 0; i < 13; i++) {
                        g.setColor(0xCA, 150 - i * 10, 0);
                        if (width > 4 && !growing) {
                            prevWidth = width;
                            width--;
                        } else {
                            growing = true;
                        }

                        if (growing) {
                            prevWidth = width;
                            width += 2;
                        }
                        offset += prevWidth;
                        g.fillRect((Game.screenWidth >> 1) - 12 + offset, (Game.screenHeight >> 2), width, (Game.screenHeight >> 1));
                        g.fillRect((Game.screenWidth >> 1) + 12 - offset, (Game.screenHeight >> 2), prevWidth, (Game.screenHeight >> 1));
                    }
                    g.setClip(0, (Game.screenHeight >> 2), Game.screenWidth, (Game.screenHeight >> 1));
                    // The title is clipped to the middle band and climbs by rise, capped at 42
                    // pixels.
                    g.drawImage(Game.titleImage, (Game.screenWidth - Game.titleImage.getWidth() >> 1), (Game.screenHeight >> 2) - (rise > 42 ? 42 : rise), 0);
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                }
                break;
                }

                break;
            }

            default:
                step();
                break;
        }
        ticks++;
    }

    /**
     * Makes d the current list from its start and sets instant. opcode is left unchanged, so the
     * next update or draw still acts on the opcode that was active.
     */
    private void load(Vector d) {

       instant = true;

        index = 0;
        this.script = d;
    }

    /**
     * Slides the portrait in from its frame edge over num steps (slideStep from 0 to num). It
     * then draws the portrait fixed and overlays the speaker's small head. A head image that is
     * not yet cached is loaded from /res/<name>.png and stored in the next free portrait slot.
     */
    public final void drawPortrait(Graphics g, int position, int framex, int framey, 
        Image portrait, int num, Image icon) {

        int i = 0;
        // The bottom-bar name comes from column 2. Two reserved names are swapped for display
        // names; the first becomes the player's name.
        if (lines != null) {
            Game.bottomBarText = lines[lineIndex][2];
        }
        if (Game.bottomBarText.equals("van")) {

            Game.bottomBarText = Game.playerName;

        }
        if (Game.bottomBarText.equals("bob")) {

            Game.bottomBarText = "Samansha";

        }


        
        // The slide offset is slideStep × width / num. With a width of 60 and num 4 the offsets
        // are 0, 15, 30 and 45; at slideStep 4 the offset equals the width, and the fixed branch
        // draws instead. Position 1 moves left from framex, and any other position moves right.
        if ((slideStep * portrait.getWidth() / num)
            < portrait.getWidth()) {
            if (position == 1) {
                g.drawImage(portrait,
                        framex - (slideStep * portrait.getWidth() / num),
                        framey, Graphics.TOP | Graphics.LEFT);
            } else {            
                g.drawImage(portrait,
                        framex + (slideStep * portrait.getWidth() / num),
                        framey, Graphics.TOP | Graphics.LEFT);
            }

            slideStep++;
        } else {
            if (position == 0) {
                g.drawImage(portrait, 0, 0,
                        Graphics.TOP | Graphics.LEFT); // show head portrait
            } else {
                g.drawImage(portrait, Game.screenWidth,
                            Game.screenHeight - 30,
                            Graphics.RIGHT | Graphics.BOTTOM); // show head portrait
            }
            // Reuses the slot whose stored name matches column 2; otherwise the image is loaded
            // and appended at portraitCount.
            int portraitSlot = -1;
            if (lines != null) {
                for (i = 0; i < Game.portraitNames.length; i++) {
                    if (lines[lineIndex][2].equals(Game.portraitNames[i])) {
                        portraitSlot = i;
                        break;
                    }
                }
            }
            if (lines != null) {
                // If loading fails, portraitSlot still points at the new slot. The drawSlice call below
                // then uses that slot without a loaded image.
                if ((portraitSlot < 0)) {

                    try {
                        portraitSlot = Game.portraitCount;
                        Game.portraitImages[Game.portraitCount]
                            = Game.loadImage("/res/"
                                        + lines[lineIndex][2]
                                        + ".png");
                        Game.portraitNames[Game.portraitCount]
                            = lines[lineIndex][2];
                        Game.portraitCount++;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Game.bottomBarText = lines[lineIndex][2];
            }

        if (Game.bottomBarText.equals("van")) {

            Game.bottomBarText = Game.playerName;

        }
        if (Game.bottomBarText.equals("bob")) {

            Game.bottomBarText = "Samansha";

        }


// draw little head from here;

            if (icon == null) {

                // Draws the head frame from column 3, 28 px wide, and records the slot in topIcon
                // or bottomIcon so the other box can show it in mode 1.
                if (position != 1) {

                    drawSlice(g, Game.portraitImages[portraitSlot], 10, 5,
                              28, Game.portraitImages[portraitSlot].getHeight(),
                              Integer.parseInt(lines[lineIndex][3]));
                    topIcon = portraitSlot;
                } else {
                    drawSlice(g, Game.portraitImages[portraitSlot], Game.screenWidth - Game.frameOverlay.getWidth() + 10,
                              Game.screenHeight - Game.frameOverlay.getHeight() + 5 - 30,
                              28, Game.portraitImages[portraitSlot].getHeight(),
                              Integer.parseInt(lines[lineIndex][3]));
                    bottomIcon = portraitSlot;
                }

            } else {

                // A given icon replaces the head image, but the height still comes from the
                // portrait slot.
                drawSlice(g, icon, 10, 5,
                          28, Game.portraitImages[portraitSlot].getHeight(),
                          Integer.parseInt(lines[lineIndex][3]));

            }
        }

    }


    /**
     * Draws frame num of a strip of width-wide frames by clipping to one frame and shifting the
     * image left. Example: an 84 px image with a width of 28 holds three frames, and num 2 is
     * drawn at x − 56. A num at or past the frame count draws nothing. The clip is then reset to
     * the full screen.
     */
    public static void drawSlice(Graphics g, Image image, int x,
                                            int y, int width, int height, int num) {
        if (num < image.getWidth() / width) {
            g.setClip(x, y, width, height);
            g.drawImage(image, x - (num * width), y,
                        Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        }
    }

    /**
     * Grows the box from (x, y) over typeSpeed frames, then draws it at full size. typeTicks is
     * shared and rises on every call, full-size and instant ones included, so a frame that draws
     * two boxes advances it twice. With typeSpeed 3 the growing sizes are 0, 1/3 and 2/3 of the
     * full size.
     */
    private void drawBox(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor, boolean instant) {
        if ( typeTicks < typeSpeed && !instant) {
            g.setColor(fillColor);
            g.fillRect(x, y, x + (typeTicks * width / typeSpeed), y + (typeTicks * height / typeSpeed));
            g.setColor(borderColor);
            g.drawRect(x, y, x + (typeTicks * width / typeSpeed), y + (typeTicks * height / typeSpeed));
            typeTicks++;
        } else {
            typeTicks++;
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
            g.setColor(borderColor);

            g.drawRect(x, y, width, height);
        }
    }

    /**
     * Same as drawBox but anchored at the bottom-right corner (x, y), growing up and to the left;
     * at full size it spans x − width to x.
     */
    private void drawBoxRight(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor, boolean instant) {
        if ( typeTicks < typeSpeed && !instant) {
            g.setColor(fillColor);
            g.fillRect(x - (typeTicks * width / typeSpeed), y - (typeTicks * height / typeSpeed), typeTicks * width / typeSpeed, typeTicks * height / typeSpeed);
            g.setColor(borderColor);
            g.drawRect(x - (typeTicks * width / typeSpeed), y - (typeTicks * height / typeSpeed), typeTicks * width / typeSpeed, typeTicks * height / typeSpeed);
            typeTicks++;
        } else {
            typeTicks++;
            g.setColor(fillColor);
            g.fillRect(x - width, y - height, width, height);
            g.setColor(borderColor);
            g.drawRect(x - width, y - height, width, height);
        }
    }

    /**
     * True when no queued unit still has pathActive set. The scan stops at the first moving unit,
     * and idle units met before it are hidden. An empty list gives true.
     */
    private boolean allUnitsIdle() {
        int j = waitUnits.size();
        for (int i = 0; i < j; i++) {
            Unit unit = (Unit) waitUnits.elementAt(i);
            if (unit.pathActive) {
                return false;
            } else {
                unit.hideUnit();
            }
        }
        return true;
    }

    private void onAdvance(int gameAction) throws Exception {
        // Input only advances after the box animation has finished (typeTicks > typeSpeed) and
        // slideStep has reached 4, the end of the portrait slide. Otherwise the key press only
        // resets the slide below.
        if (gameAction == Canvas.FIRE && typeTicks > typeSpeed && slideStep == 4) {
            // When a page is done on the block's last line, the dialog opcode finishes and the
            // script steps on. When the page is done on an earlier line, the next speaker line
            // starts. When the page is not done, more of the same line is laid out.
            if (pageDone) {
                if (lineIndex + 1 >= lineCount) {
                    slideStep = 0;
                    typing = false;
                    // In mode 1 the finished page's two lines are kept, line1 in topLine and line2
                    // in bottomLine, for the opposite box of the next block.
                    if (mode == 1) {
                        if (line2 != null) {
                            bottomLine = line2.trim();
                        }
                        if (line1 != null) {
                            topLine = line1.trim();
                        }

                    }
                    Game.screenState = 0;
                    step();

                } else {
                    lineIndex++;
                    needsNextLine = true;
                    layoutLine();
                }
            } else {
                layoutLine();
            }
        }
        // Every FIRE restarts the portrait slide, accepted or not, so a press during the slide
        // delays the next accepted one.
        if (gameAction == Canvas.FIRE) {
            slideStep = 0;
        }
    }

    /**
     * Lays out the next page of the current row: up to two lines of wrapWidth characters, broken
     * at the last space before the limit, or hyphenated when a word has no space. Text past the
     * page is written back into lines[lineIndex][1], which is the script's own table, so the row's
     * text shrinks as it is shown. Any exception, for example a speaker id with no unit, is
     * printed and leaves the page partly laid out.
     */
    private void layoutLine() {
        String s = "";
        String line2 = "";
        char c;

        int i = -1;
        int k = 0;
        try {
            // needsNextLine is set by showLines and when onAdvance moves to the next speaker line.
            // The reset here and the speaker lookup therefore run once per line, not once per wrap.
            if (needsNextLine) {
                needsNextLine = false;
                textEnded = false;
                typeTicks = 0;
                slideStep = 0;
                byte speakerId = Byte.parseByte(lines[lineIndex][0]);
                Unit speaker = board.getUnit(speakerId);

                speaker.showUnit();

            }
            String text = lines[lineIndex][1];
            char cX[] = text.toCharArray();

            wrapWidth = 26;
            if (!textEnded) {
                // i keeps the index of the last space. With a later space at 20 and a non-space at
                // 26, line1 becomes the first 20 characters and i is 20. With a space at 26, line1
                // keeps 26 characters. With no space at all, line1 is 26 characters plus "-" and i
                // is 26.
                for (int j = 0; j < cX.length; j++) {
                    c = cX[j];
                    if (c == ' ') {
                        i = j;
                    }
                    if (j >= wrapWidth) {
                        if (i == j) {
                            break;
                        } else if (i > 0) {
                            s = s.substring(0, i);
                            break;
                        } else {
                            s = s.substring(0, wrapWidth);
                            s += "-";
                            i = wrapWidth;
                            break;
                        }
                    }

                    s += c;
                    if (cX.length == j + 1) {

                        textEnded = true;
                        break;
                    }
                }
            }

            // The second line starts at k = i, often on the space itself, which drawText trims
            // away.
            line1 = s;
            k = i;
            if (!textEnded) {
                // Same rules as the first line, offset by k; anything past the second line is left
                // for the next page.
                for (int j = k; j < cX.length; j++) {
                    c = cX[j];
                    if (c == ' ') {
                        i = j;
                    }
                    if (j >= wrapWidth + k) {
                        if (i == j) {
                            break;
                        } else if (i > k) {
                            line2 = line2.substring(0, (i - k));
                            break;
                        } else {
                            line2 = line2.substring(0, wrapWidth);
                            line2 += "-";
                            i += wrapWidth;
                            break;
                        }
                    }

                    line2 += c;
                    if (cX.length == j + 1) {

                        textEnded = true;
                        break;
                    }
                }
            }

            this.line2 = line2;
            // The row is fully shown: the head for this box side is cleared and pageDone is set.
            if (textEnded ) {

                if (sideLeft) {
                    topIcon = -1;
                } else {
                    bottomIcon = -1;
                }

                pageDone = true;
                pageDone = true;
                // For this one portrait name, the two laid-out lines are also copied into
                // speakerParts.
                if (lines[lineIndex][2].equals("zhengfu")) {
                    speakerParts[0] = s + "";
                    speakerParts[1] = line2 + "";
                }
            } else {

                pageDone = false;

                // keep the rest of the text for the next page
                lines[lineIndex][1] = lines[lineIndex][1].substring(i);

            }
            needsNextLine = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits text into up to two lines of 20 characters, broken at spaces, and returns {rest,
     * line1, line2}; rest is the whole text when it fits, otherwise the text from the break index.
     * It shares textEnded and pageDone with the dialog, and its loops do nothing while textEnded
     * is already true, so that flag must be cleared before a call. It returns null on an
     * exception.
     */
    public final String[] splitText(String text) {
        int i = 0;
        int k = 0;
        try {
            char cX[] = text.toCharArray();
            String parts[] = new String[]{
                "", "", ""
            };
            parts[0] = text;
            wrapWidth = 20;
            if (!textEnded) {
                for (int j = 0; j < cX.length; j++) {
                    char c = cX[j];
                    if (c == ' ') {
                        i = j;
                    }
                    if (j >= wrapWidth) {
                        if (i == j) {
                            break;
                        } else {
                            parts[1]
                                = parts[1].substring(0, i);

                            break;
                        }
                    }
                    parts[1] += c;
                    if (cX.length == j + 1) {
                        textEnded = true;
                        break;
                    }
                }
            }
            k = i;
            if (!textEnded) {
                for (int j = k; j < cX.length; j++) {
                    char c = cX[j];
                    if (c == ' ') {
                        i = j;
                    }
                    if (j >= wrapWidth + k) {
                        if (i == j) {
                            break;
                        } else {
                            parts[2]
                                = parts[2].substring(0, (i - k));
                            break;
                        }
                    }
                    parts[2] += c;
                    if (cX.length == j + 1) {
                        textEnded = true;
                        break;
                    }
                }
            }

            if (textEnded) {
                pageDone = true;
                pageDone = true;
            } else {

                pageDone = false;
                parts[0]
                    = parts[0].substring(i);
            }
            return parts;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws line1 5 px below y and line2 one rowHeight below y, both trimmed, then resets the
     * clip.
     */
    private void drawText(Graphics g, int x, int y, int align, int color) {
        g.setColor(color);
        if (line1 != null) {
            Game.font.drawString(g, line1.trim(), x, y + 5,
                       align);
        }
        if (line2 != null) {
            Game.font.drawString(g, line2.trim(), x, (y + Game.rowHeight),
                       align);
        }

        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Draws the previous block's saved lines in the same layout as drawText.
     */
    private static void drawTextRight(Graphics g, int x, int y, int align, int color) {
        g.setColor(color);
        if (topLine != null) {
            Game.font.drawString(g, topLine.trim(), x,
                       y + 5, align);
        }
        if (bottomLine != null) {
            Game.font.drawString(g, bottomLine.trim(), x, y + Game.rowHeight,
                       align);
        }
    }

    /**
     * Starts a block at its first row, takes the mode from column 4 of row 0, flips sideLeft, sets
     * screenState to 11 and lays out the first page. needsNextLine makes layoutLine reset the
     * timers and show the first speaker.
     */
    private void showLines(String[][] strs) {
        lineIndex = 0;
        this.lines = strs;
        pageDone = false;
        lineCount = (byte) this.lines.length;
        typing = true;
        needsNextLine = true;
        mode = Integer.parseInt(strs[0][4]);
        sideLeft =  (!sideLeft);
        Game.screenState = 11;
        layoutLine();
    }
}
