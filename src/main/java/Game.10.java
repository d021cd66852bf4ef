/*
 * Paints one frame of the game on a MIDP Canvas and, while doing so, advances most per-frame
 * animations and some game logic, so painting changes state. drawScreen first chooses by the
 * static field state and then by screenState, which other code sets, and it reads and writes
 * static fields that the input and game-loop code also touch. Each call steps the map shake, opens
 * or closes the radial command rings with doubling steps, and drives the AI planner during the AI
 * phase. It also plays attack animations with screen effects, resolves the hit once an animation
 * ends, and runs the turn-change wipe.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state lives in static fields shared with the rest of the program; only paused,
 * currentStage, messageShown, messageText, lastOffsetX and highlightSize belong to the instance.
 */
public final class Game extends Canvas implements Runnable, Strings {
    /**
     * Added to the x of the main-menu highlight images and, halved, to the target slide widths of
     * the check panels.
     */
    public static int offsetX;
    /**
     * Vertical shift applied to the check panels and to the enemy sprite in the attack animation.
     */
    public static int offsetY;
    /**
     * Unit whose panel is shown while an attack or repair target is being chosen; cleared when a
     * group attack finds no one.
     */
    public static Unit hoverUnit;
    public static int phase = 0;
    /**
     * While true, the AI planner is not stepped even when it has an active unit.
     */
    public static boolean mulitsele = false;
    public static AnimatedSprite activeRobot;
    public boolean paused = false;
    public static boolean inMenu = false;
    public static boolean locked = false;
    public static int menuIndex2;
    public static boolean debugSkip = false;
    public static byte[] sourcePos = new byte[2];
    public static boolean battleActive;
    /**
     * Grid position of the unit hit when an attack animation ends; the two bytes are passed in
     * order to gameMap.unitAt.
     */
    public static byte[] targetPos = new byte[2];
    /**
     * Set by the group-attack scan to record whether any qualifying unit stood on a reachable
     * cell.
     */
    public static boolean buttonHeld = false;
    public static String playerName = "Van";
    public static byte mode = 0;
    /**
     * Read by the turn-change wipe: 0 continues into the player's turn, 1 tears the game down
     * through destroyGame.
     */
    public static int confirmChoice = 0;
    public static boolean animating = false;
    /**
     * Top-level screen selector; drawScreen draws nothing unless it is 1.
     */
    public static byte state = 0;
    public static boolean autoMode = false;
    public static boolean isAIPhase = false;
    public static boolean canSave = true;
    /**
     * Sub-screen selector inside state 1: 0 map, 2 game over, 4 menus, 5 unit commands, 6 turn
     * wipe, 12 attack animation.
     */
    public static byte screenState = 0;
    private static boolean isMapView = false;
    /**
     * Highlighted entry of the map-view ring and, once hintShown is set, which panel is drawn: 0
     * grid, 1 text box, 3 confirm dialog.
     */
    private static int hintTimer = 0;
    private static boolean hintShown = false;
    /**
     * When true, the map-view ring shrinks each frame instead of growing.
     */
    private static boolean closing = false;
    private static Image iconAttack;
    private static Image iconMove;
    private static boolean bgmStarted = false;
    public static int exitMenuIndex = -1;
    public static Image menuBackground;
    public static Image energyIcon;
    public static Image attackIcon2;
    public static Image defenseIcon;
    public static Image menuIconCheck;
    public static int focusIndex;
    public static boolean gameOver3 = false;
    private static AnimatedSprite unitSprite;
    public static String iconPath = "/res/2";
    /**
     * Index of the attack-animation sequence being played; also selects the stageLayouts row
     * together with the unit type.
     */
    private static byte animStep2 = 0;
    private static AnimatedSprite enemyUnit;
    /**
     * Base resource name used to build the enemy sprite paths under /res/.
     */
    public static String statusText = "";
    public static int offsetX2 = 0;
    public static int baseY = 60;
    /**
     * Height of the band, starting at baseY, that the dotted screen effects cover.
     */
    public static int effectHeight = 100;
    /**
     * Horizontal adjustment of the enemy sprite, accumulated from stageEvents while the second
     * sequence plays.
     */
    public static int cellSize = 30;
    /**
     * Vertical adjustment of the enemy sprite, accumulated from stageEvents alongside cellSize.
     */
    public static int cellPadding = 20;
    public static int centerX = 0;
    public static int centerY = 0;
    /**
     * Screen effect picked from stageLayouts for the attack animation: 1 white flash, 2 shake, 3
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
    public static int alivePlayers = 0;
    /**
     * Vertical partner of alivePlayers, also reset at the end of each frame.
     */
    public static int effectOffsetY = 0;
    /**
     * Number of stageEvents triples already applied.
     */
    public static int animIndex = 0;
    /**
     * Number of (tick, effect) pairs already read from the current stageLayouts row; reset when a
     * new sequence starts.
     */
    public static int cameraY = 0;
    /**
     * Unit state the command ring hands back to when it finishes closing; the value 3 also marks
     * the state-3 ring as already opened.
     */
    private static int lastState = -1;
    /**
     * Selected command in the state-0 ring: 0 move, 1 attack or repair, 2 hold, 3 check.
     */
    public static int actionType = 0;
    /**
     * Set when a command was carried out, so the closing ring also returns screenState to 0.
     */
    private static boolean actionDone;
    private static Image attackIcon;
    private static Image moveIcon;
    private static Image repairIcon;
    private static Image healthBar;
    private static Image checkIcon;
    private static Image holdIcon;
    private static Image attackOverlay;
    private static Image attackAreaIcon;
    private static Image buttonSheet;
    /**
     * Selected entry in the state-3 ring: 0 special, 1 normal, 2 hold, 3 group.
     */
    public static int attackMode = 0;
    private static Image skillIcon;
    private static Image attackIconAlt;
    private static Image groupAttackIcon;
    public static Unit activeUnit;
    /**
     * Current ring radius in pixels; 36 means fully open, and the icons sit this far above, left,
     * right and below the centre.
     */
    private static int animFrame2 = 0;
    /**
     * Width the right-hand check panel has slid onto the screen.
     */
    private static int idleTimer = 0;
    /**
     * Width the left-hand check panel has slid onto the screen; when it returns to 0 while hidden,
     * the unit goes back to state 0.
     */
    private static int flashTimer = 0;
    /**
     * True slides the check panels in, false slides them out.
     */
    private static boolean helpVisible;
    public static int animFrame;
    public static boolean animating2 = false;
    public static int lastSlot;
    public static GameBoard gameMap;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Frame counter for a type-0 group attack: the target scan runs once, on the frame the count
     * reaches 4.
     */
    public static int attackCount;
    public static String statusText2;
    public static int loadProgress;
    public static boolean allowRepair;
    public static boolean imagesLoaded;
    public int currentStage;
    public static int cursorX;
    public static int bonusPoints;
    public static int goldEarned;
    private boolean messageShown = false;
    private String messageText = "";
    /**
     * Turn-wipe counter: 0 starts a wipe by setting it to 2, and once it falls below 2 the wipe's
     * follow-up runs.
     */
    public static int phaseTimer;
    private static boolean bouncing;
    private static int bounceCount;
    public static boolean autoPlay;
    private static Image medicFrame;
    public static int bottomOffset;
    private static Image arrowDown;
    private int lastOffsetX = 0;
    private int highlightSize = 7;
    /**
     * Per-frame shake offsets for the map, one entry per frame, applied to both axes at once.
     */
    private static final int[] dirOffsets;
    /**
     * Frame index into dirOffsets; the shake ends once it passes the array length.
     */
    public static int directionCount;
    /**
     * x of the map-view ring centre before the 4-pixel icon shift.
     */
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static String campaignId;
    private static int hoverIndex2;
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
                if (directionCount < dirOffsets.length) {
                    // The offset is added only for the draw below and subtracted again afterwards,
                    // so gameMap keeps its own scroll position; equal x and y values make the
                    // shake diagonal.
                    gameMap.offsetX += dirOffsets[directionCount];
                    gameMap.offsetY += dirOffsets[directionCount];
                }
                // The map and the campaign overlays are drawn only while bgmStarted is false;
                // campaignId must be non-null here because equals is called on it.
                if (!bgmStarted) {
                    gameMap.draw(graphics);
                    // Campaign "1" with repair allowed sets stage 2 and a white overlay
                    // (16777215); campaign "2" sets stage 6 and a different overlay colour.
                    if (campaignId.equals("1") && allowRepair) {
                        currentStage = 2;
                        drawOverlay(graphics, 16777215);
                    } else if (campaignId.equals("2") && allowRepair) {
                        currentStage = 6;
                        drawOverlay(graphics, 7035716);
                    }
                }
                if (directionCount < dirOffsets.length) {
                    gameMap.offsetX -= dirOffsets[directionCount];
                    gameMap.offsetY -= dirOffsets[directionCount];
                }
                // Advances every frame, so a shake started by setting directionCount to 0 plays
                // one entry per frame and then stops.
                ++directionCount;
                // A pending message replaces everything else on top of the map until messageShown
                // is cleared elsewhere.
                if (messageShown) {
                    drawMessage(graphics, messageText);
                    return;
                }
                // The label lets the nested attack cases leave the whole sub-screen switch at
                // once; nothing is drawn after the switch, so breaking to it ends the frame.
                screen:
                switch (screenState) {

                    case 0:
                        if (isMapView) {
                            if (hintShown) {
                                switch (hintTimer) {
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
                                        if (animating)
                                            drawScrollBox(screenWidth - 160 >> 1, screenHeight - 160 >> 1, 160, 160, 3355443, 6710937, highlightSize, trainingTexts[0]);
                                        else
                                            drawScrollBox(screenWidth - 160 >> 1, screenHeight - 160 >> 1, 160, 160, 3355443, 6710937, highlightSize, missionBriefings[lastSlot]);

                                        drawBottomBar(graphics, true, statusText2, true, true);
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
                                    if (animFrame2 < 30) {
                                        animSpeed <<= 1;
                                        animFrame2 += animSpeed;
                                    } else {
                                        animFrame2 = 36;
                                        animSpeed = 1;
                                    }
                                } else {
                                    // Closing trace with actionMode 1 from 36: 35, 33, 29, 21, 5;
                                    // at 10 or less the map view is dropped and its flags cleared.
                                    if (animFrame2 > 10) {
                                        animFrame2 -= actionMode;
                                        actionMode <<= 1;
                                    } else {
                                        closing = false;
                                        isMapView = false;
                                        hintShown = false;
                                    }
                                }
                                // Icons sit above, left and right of the cursor at the ring
                                // radius; the ninth argument is 1 only for the entry that
                                // hintTimer selects.
                                drawClippedSprite(graphics, iconAttack, cursorScreenX + 4, cursorScreenY - animFrame2, 0, 0, 21, 21, hintTimer == 0 ? 1 : 0, buttonSheet, 6, 4);
                                drawClippedSprite(graphics, iconMove, cursorScreenX + 4 - animFrame2, cursorScreenY, 0, 0, 21, 21, hintTimer == 1 ? 1 : 0, buttonSheet, 6, 4);
                                drawClippedSprite(graphics, holdIcon, cursorScreenX + 4 + animFrame2, cursorScreenY, 0, 0, 21, 21, hintTimer == 3 ? 1 : 0, buttonSheet, 6, 4);
                                drawBottomBar(graphics, true, statusText2, true, true);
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
                                hoverIndex2 = 0;
                                actionMode = 1;
                            }
                        }

                        // Draws the arrow sprite at the bottom-left corner, raised by
                        // bottomOffset, on every map frame; the ninth argument picks the variant.
                        drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, 2, (Image) null, 0, 0);

                        // While the confirm dialog of the map view is open, a second variant is
                        // drawn over the arrow and the frame ends.
                        if (isMapView && hintShown && hintTimer == 3) {
                            drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, 0, (Image) null, 0, 0);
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

                    // Menu screens clear to black and then draw by exitMenuIndex: 1 help text, 2
                    // sound menu, 3 exit question, 0 nothing, any other value the main menu.
                    case 4:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        switch (exitMenuIndex) {
                            case 1:
                                // Remembers offsetX while the help text is shown.
                                lastOffsetX = offsetX;
                                drawScrollBox(screenWidth - 160 >> 1, screenHeight - 160 >> 1, 160, 160, 3355443, 6710937, highlightSize, "Introduction:=This is a SRPG game set in a futuristic biochemical war. You can live the  emotion of the war by controlling various robots.= =Controls:=1.Use the Directional Pad or number keys 2,4,6,8 to move the cursor. =2.Press the OK key, left soft key or 5 key to confirm. =3.Press right soft key to go back. = =Instructions:=1.Robots can accumulate energy when attacking or being attacked. Once energy is full, a SPECIAL attack can be used and deals much more damage.=2.Attacks from different sides are different. Try to attack from the back and cause extra damage.");
                                statusText2 = menuItems[4];
                                drawBottomBar(graphics, true, statusText2, true, true);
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
                                        graphics.drawImage(attackIcon2, 50 + offsetX, 47, 0);
                                        statusText2 = "RETURN";
                                        drawBottomBar(graphics, true, statusText2, true, true);
                                        break;
                                    case 1:
                                        graphics.drawImage(energyIcon, 93 + offsetX, 41, 0);
                                        statusText2 = menuItems[4];
                                        drawBottomBar(graphics, true, statusText2, true, true);
                                        break;
                                    case 2:
                                        graphics.drawImage(defenseIcon, 47 + offsetX, 98, 0);
                                        statusText2 = menuItems[3];
                                        drawBottomBar(graphics, true, statusText2, true, true);
                                        break;
                                    case 3:
                                        graphics.drawImage(menuIconCheck, 98 + offsetX, 88, 0);
                                        statusText2 = menuItems[7];
                                        drawBottomBar(graphics, true, statusText2, true, true);
                                        break;
                                    default:
                                        break;
                                }
                                return;
                        }
                    case 5:
                        // Debug stat sheet: each label is followed by a field of the active unit,
                        // and the rectangle frames one 20-pixel row chosen by menuIndex2 (for
                        // example 2 puts it at y 80).
                        if (debugSkip) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.setColor(16777215);

                            graphics.drawString(activeUnit.typeName + "  =  " + activeUnit.unitType, screenWidth >> 1, 20, 17);
                            graphics.drawString("MOVE: ", 20, 40, 0);
                            graphics.drawString("" + activeUnit.stepLimit, 60, 40, 0);
                            graphics.drawString("ATTACK: ", 20, 60, 0);
                            graphics.drawString("" + activeUnit.range, 60, 60, 0);
                            graphics.drawString("HP: ", 20, 80, 0);
                            graphics.drawString("" + activeUnit.hp, 60, 80, 0);
                            graphics.drawString("DEF: ", 20, 100, 0);
                            graphics.drawString("" + activeUnit.attack, 60, 100, 0);
                            graphics.drawString("ATTACK TYPE: ", 20, 120, 0);
                            graphics.drawString("=" + activeUnit.armor, 90, 120, 0);
                            graphics.drawString("SUPPER ATTACK COUNT: ", 20, 140, 0);
                            graphics.drawString("=" + activeUnit.stars, 90, 140, 0);
                            graphics.drawString("HPlINE:", 20, 160, 0);
                            graphics.drawString("=" + activeUnit.maxHp, 90, 160, 0);
                            graphics.drawString("SHOOT: ", 20, 180, 0);
                            graphics.drawString("=" + activeUnit.dodgeRate, 90, 180, 0);
                            graphics.drawRect(5, 40 + Game.menuIndex2 * 20, screenWidth - 10, 20);
                            return;
                        }

                        // Ring centre is the unit's screen position plus the map scroll, moved 12
                        // pixels left and 24 up.
                        menuX = activeUnit.screenX + gameMap.offsetX - 12;
                        menuY = activeUnit.screenY + gameMap.offsetY - 24;

                        // Chooses the sub-screen content by the active unit's state: 0 command
                        // ring, 1 name bar, 3 attack ring or attack handling, 7 check panels.
                        switch (activeUnit.state) {
                            case 0:
                                // The ring opens while lastState is 0 and no command is done; any
                                // other case falls through to the closing code below.
                                if (lastState == 0 && !actionDone) {
                                    if (!battleActive) drawUnitPanel(graphics, activeUnit, true);
                                    drawNameBar(graphics, false, activeUnit.camp == 1 ? "CHECK" : statusText2);
                                    if (animFrame2 < 30) {
                                        animSpeed <<= 1;
                                        animFrame2 += animSpeed;
                                    } else {
                                        // The first frame that reaches full size resets the
                                        // selection to MOVE, so every opening starts on the same
                                        // entry; later frames leave it alone because the radius is
                                        // already 36.
                                        if (animFrame2 != 36) {
                                            actionType = 0;
                                        }

                                        animFrame2 = 36;
                                        animSpeed = 1;
                                    }

                                    // Camp 1 units and spinning units get only the check icon,
                                    // above the centre and always highlighted, except type 5,
                                    // which gets no icon.
                                    if (activeUnit.camp == 1 || activeUnit.spinning) {
                                        if (activeUnit.unitType != 5) {
                                            drawClippedSprite(graphics, checkIcon, menuX, menuY - animFrame2, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                        }
                                    } else {
                                        // Layout: move above, attack left, hold below, check
                                        // right; attack needs range above 0, and check also needs
                                        // a type other than 5.
                                        drawClippedSprite(graphics, moveIcon, menuX, menuY - animFrame2, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        if (activeUnit.range > 0) {
                                            drawClippedSprite(graphics, attackIcon, menuX - animFrame2, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        }

                                        drawClippedSprite(graphics, holdIcon, menuX, menuY + animFrame2, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        if (activeUnit.range > 0 && activeUnit.unitType != 5) {
                                            drawClippedSprite(graphics, checkIcon, menuX + animFrame2, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        }

                                        // Redraws the chosen icon highlighted on top of its plain
                                        // copy and sets the caption; a type 3 unit shows REPAIR
                                        // instead of ATTACK.
                                        switch (actionType) {
                                            case 0:
                                                drawClippedSprite(graphics, moveIcon, menuX, menuY - animFrame2, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                statusText2 = "MOVE";
                                                break;
                                            case 1:
                                                if (activeUnit.range > 0) {
                                                    drawClippedSprite(graphics, attackIcon, menuX - animFrame2, menuY, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                    statusText2 = "ATTACK";
                                                    if (activeUnit.unitType == 3) {
                                                        statusText2 = "REPAIR";
                                                    }
                                                }
                                                break;
                                            case 2:
                                                drawClippedSprite(graphics, holdIcon, menuX, menuY + animFrame2, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                statusText2 = "HOLD";
                                                break;
                                            case 3:
                                                if (activeUnit.range > 0) {
                                                    if (activeUnit.unitType != 5) {
                                                        drawClippedSprite(graphics, checkIcon, menuX + animFrame2, menuY, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                    }

                                                    statusText2 = "CHECK";
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }

                                if (!battleActive) drawUnitPanel(graphics, activeUnit, true);
                                drawNameBar(graphics, false, statusText2);
                                // When the radius reaches 10 or less, the unit takes back
                                // lastState, and a finished command also returns the screen to the
                                // map.
                                if (animFrame2 > 10) {
                                    animFrame2 -= actionMode;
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
                                        drawClippedSprite(graphics, checkIcon, menuX, menuY - animFrame2, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                    }
                                    break;
                                }
                                drawClippedSprite(graphics, moveIcon, menuX, menuY - animFrame2, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                if (activeUnit.range > 0) {
                                    drawClippedSprite(graphics, attackIcon, menuX - animFrame2, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                }

                                drawClippedSprite(graphics, holdIcon, menuX, menuY + animFrame2, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                if (activeUnit.range > 0 && activeUnit.unitType != 5) {
                                    drawClippedSprite(graphics, checkIcon, menuX + animFrame2, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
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
                                                buttonHeld = false;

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
                                                            buttonHeld = true;
                                                            if (activeUnit.unitType == 0) {
                                                                break;
                                                            }

                                                            // Type 3 always gives state 10 and 13 progress;
                                                            // other types give state 8 when takeHit returns
                                                            // true, state 4 otherwise, and 20 progress.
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
                                                if (buttonHeld) {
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
                                                activeUnit.targetPos = (byte[][]) null;
                                                GameBoard.lockedCells = (byte[][]) null;
                                                // A fresh zeroed grid sized mapRows by mapColumns
                                                // replaces the old locked-cell marks.
                                                GameBoard.lockedCells = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                                                attackCount = 0;
                                            }
                                            break screen;
                                        } else {
                                            // Other unit types do not scan: rank 0 scrolls the map
                                            // to its stored scroll position, and any other rank
                                            // starts a route from the unit's cell and facing.
                                            if (activeUnit.rank == 0) {
                                                scrollTo(gameMap.scrollX, gameMap.scrollY);
                                            } else {
                                                initRoute(activeUnit.gridX, activeUnit.gridY, activeUnit.facing, 4);
                                            }
                                            break screen;
                                        }
                                    default:
                                        // The attack-choice ring shows only after hitFlag is set;
                                        // its first frame resets the radius to 0, the step to 1
                                        // and lastState to 3.
                                        if (!activeUnit.hitFlag) break screen;
                                        if (lastState != 3) {
                                            animFrame2 = 0;
                                            actionMode = 1;
                                            lastState = 3;
                                        }

                                        if (!battleActive) drawUnitPanel(graphics, activeUnit, true);
                                        drawNameBar(graphics, false, statusText2);
                                        // Opening trace from 0 with step 1: 1, 3, 7, 15, 31, then
                                        // a snap to 36; the step keeps doubling after that.
                                        if (animFrame2 < 30) {
                                            animFrame2 += actionMode;
                                            actionMode <<= 1;
                                        } else {
                                            animFrame2 = 36;
                                        }

                                        // Special above, normal left, group right and hold below;
                                        // the first three need range above 0, and type 3 uses the
                                        // repair icons.
                                        if (activeUnit.range > 0) {
                                            drawClippedSprite(graphics, activeUnit.unitType == 3 ? healthBar : skillIcon, menuX, menuY - animFrame2, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                            drawClippedSprite(graphics, activeUnit.unitType == 3 ? repairIcon : attackIconAlt, menuX - animFrame2, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                            drawClippedSprite(graphics, groupAttackIcon, menuX + animFrame2, menuY, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        }

                                        drawClippedSprite(graphics, holdIcon, menuX, menuY + animFrame2, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                        // Type 5 is always held on HOLD, whatever attackMode input
                                        // set.
                                        if (activeUnit.unitType == 5) {
                                            attackMode = 2;
                                        }

                                        switch (attackMode) {
                                            case 0:
                                                if (activeUnit.range > 0) {
                                                    drawClippedSprite(graphics, activeUnit.unitType == 3 ? healthBar : skillIcon, menuX, menuY - animFrame2, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                    statusText2 = "SPECIAL ATTACK";
                                                    if (activeUnit.unitType == 3) {
                                                        statusText2 = "SPECIAL REPAIR";
                                                    }
                                                }
                                                break;
                                            case 1:
                                                if (activeUnit.range > 0) {
                                                    drawClippedSprite(graphics, activeUnit.unitType == 3 ? repairIcon : attackIconAlt, menuX - animFrame2, menuY, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                    statusText2 = "ATTACK";
                                                    if (activeUnit.unitType == 3) {
                                                        statusText2 = "REPAIR";
                                                    }
                                                }
                                                break;
                                            case 2:
                                                drawClippedSprite(graphics, holdIcon, menuX, menuY + animFrame2, 0, 0, 21, 21, 1, buttonSheet, 6, 4);
                                                statusText2 = "HOLD";
                                                break;
                                            case 3:
                                                if (activeUnit.range > 0) {
                                                    drawClippedSprite(graphics, groupAttackIcon, menuX + animFrame2, menuY, 0, 0, 21, 21, 1, buttonSheet, 6, 4);

                                                    if (activeUnit.unitType == 3) {
                                                        statusText2 = "GROUP REPAIR";
                                                    }
                                                    else statusText2 = "GROUP ATTACK";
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
                                    if (idleTimer < 102 + (offsetX >> 1)) {
                                        // The shift binds after the addition, so the step is half
                                        // the target; with offsetX 0 the right panel goes 51, 102
                                        // and then holds at 102, and the left goes 35, 70 and
                                        // holds at 70.
                                        idleTimer += 102 + (offsetX >> 1) >> 1;
                                    } else {
                                        idleTimer = 102 + (offsetX >> 1);
                                    }

                                    if (flashTimer < 70 + (offsetX >> 1)) {
                                        flashTimer += 70 + (offsetX >> 1) >> 1;
                                    } else {
                                        flashTimer = 70 + (offsetX >> 1);
                                    }
                                } else {
                                    // Sliding out subtracts the same halves; once the left panel
                                    // is back at 0, the unit returns to state 0 and the screen
                                    // closes.
                                    if (idleTimer > 0) {
                                        idleTimer -= 51;
                                    } else {
                                        idleTimer = 0;
                                    }

                                    if (flashTimer > 0) {
                                        flashTimer -= 35;
                                    } else {
                                        flashTimer = 0;
                                        activeUnit.setState((byte) 0);
                                    }
                                }

                                // The left panel is 70 wide, so at flashTimer 70 it sits at x -2;
                                // the right panel is 102 wide and fully in when idleTimer is 102.
                                drawFramedBox(graphics, -70 + flashTimer - 2, 45 + offsetY, 70, 122, medicFrame);
                                drawFramedBox(graphics, screenWidth - idleTimer + 2, 45 + offsetY, 102, 150, medicFrame);
                                drawClippedSprite(graphics, moveIcon, screenWidth - idleTimer + 20, 25 + offsetY + 30 + 10, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                graphics.setColor(16777215);
                                // Rows are 30 pixels apart: moveCost, range, maxHp and attack,
                                // each beside its icon at the same height.
                                graphics.drawString("" + activeUnit.moveCost, screenWidth - idleTimer + 60, 25 + offsetY + 30 + 10, 0);
                                graphics.drawString("" + activeUnit.maxHp, screenWidth - idleTimer + 60, 25 + offsetY + 90 + 10, 0);
                                graphics.drawString("" + activeUnit.range, screenWidth - idleTimer + 60, 25 + offsetY + 60 + 10, 0);
                                graphics.drawString("" + activeUnit.attack, screenWidth - idleTimer + 60, 25 + offsetY + 120 + 10, 0);

                                if (activeUnit.range > 0) {
                                    drawClippedSprite(graphics, attackIcon, screenWidth - idleTimer + 20, 25 + offsetY + 60 + 10, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                }

                                drawClippedSprite(graphics, attackOverlay, screenWidth - idleTimer + 20, 25 + offsetY + 90 + 10, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                drawClippedSprite(graphics, attackAreaIcon, screenWidth - idleTimer + 20, 25 + offsetY + 120 + 10, 0, 0, 21, 21, 0, buttonSheet, 6, 4);
                                // The unit sprite is drawn in the left panel using its last frame
                                // index.
                                if (unitSprite != null) {
                                    unitSprite.draw(graphics, -70 + flashTimer, 68 + offsetY, unitSprite.frames.length - 1);
                                }
                                break;
                            default:
                                break;
                        }
                        return;

                    // Attack animation: sprites are built lazily, screen effects are read from
                    // stageLayouts by animation tick, the attacker sequences play in order, and
                    // the hit is resolved after the last one.
                    case 12:
                        goldEarned = 0;
                        // Both sprites stay cached across frames and are nulled when the animation
                        // ends, so the next attack loads fresh ones.
                        if (unitSprite == null) {
                            unitSprite = new AnimatedSprite(iconPath + ".act", iconPath + ".png");
                        }

                        if (enemyUnit == null) {
                            // A type 3 attacker loads the enemy image as a plain png; other types
                            // build it through GameBoard.loadPixelSprite from a d-prefixed .pxl
                            // file and the png.
                            if (activeUnit.unitType == 3) {
                                enemyUnit = new AnimatedSprite("/res/" + statusText + ".act", "/res/" + statusText + ".png");
                            } else {
                                enemyUnit = new AnimatedSprite("/res/" + statusText + ".act", GameBoard.loadPixelSprite("/res/d" + statusText + ".pxl", "/res/" + statusText + ".png"));
                            }
                        }

                        // stageLayouts rows hold (tick, effect) pairs, and the row is animStep2
                        // plus twice the unit type; for example type 3 in sequence 1 reads row 7,
                        // and with cameraY 2 it compares entry 4 with the tick and takes entry 5
                        // on a match.
                        int tick = unitSprite.ticks;
                        // pick up the screen effect scheduled for this frame of the attack animation
                        if (animStep2 < 2 && cameraY << 1 < stageLayouts[animStep2 + (activeUnit.unitType << 1)].length && tick == stageLayouts[animStep2 + (activeUnit.unitType << 1)][cameraY << 1]) {
                            effectType = stageLayouts[animStep2 + (activeUnit.unitType << 1)][(cameraY << 1) + 1];
                            ++cameraY;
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
                            alivePlayers = -1;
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
                                alivePlayers = 0;
                                effectOffsetY = 0;
                            }

                            switch (effectTimer) {
                                case 0:
                                    alivePlayers = 2;
                                    effectOffsetY = -2;
                                    break;
                                case 1:
                                    alivePlayers = 1;
                                    effectOffsetY = -1;
                                    break;
                                case 2:
                                    alivePlayers = 1;
                                    effectOffsetY = 1;
                                    break;
                                case 3:
                                    alivePlayers = -4;
                                    effectOffsetY = 4;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The background fill is 10 pixels larger than the screen on each axis, so
                        // shake offsets of up to 5 pixels still leave no gap at the edges.
                        graphics.fillRect(-5 + alivePlayers, -5 + effectOffsetY, screenWidth + 10, screenHeight + 10);
                        int column;
                        // The enemy is drawn only in the second sequence, and each stageEvents
                        // triple (tick, dx, dy) shifts it when its tick is reached.
                        if (animStep2 == 1) {
                            if (animIndex * 3 < stageEvents[activeUnit.unitType].length) {
                                if (stageEvents[activeUnit.unitType][animIndex * 3] == tick) {
                                    cellSize += stageEvents[activeUnit.unitType][animIndex * 3 + 1];
                                    cellPadding += stageEvents[activeUnit.unitType][animIndex * 3 + 2];
                                    ++animIndex;
                                }
                            }

                            enemyUnit.draw(graphics, offsetX + offsetX2 + cellSize + alivePlayers, baseY + cellPadding + effectOffsetY + offsetY, enemyUnit.frames.length - 1);
                        }

                        // One loop per sequence, so update can report when a sequence is finished.
                        unitSprite.setLoops(1);
                        if (animStep2 < unitSprite.sequences.length) {
                            // When update returns true, the next sequence starts from tick 0 and
                            // its stageLayouts row is read from the start.
                            if (unitSprite.update(graphics, centerX + alivePlayers, centerY + effectOffsetY)) {
                                ++animStep2;
                                cameraY = 0;
                                unitSprite.ticks = 0;
                                unitSprite.sequenceId = animStep2;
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
                            if ((target = gameMap.unitAt(targetPos[0], targetPos[1])) != null) {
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
                        }

                        // Effect 1 paints a white frame over the sprites for one frame.
                        if (effectType == 1) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0 + alivePlayers, 0 + effectOffsetY, screenWidth, screenHeight);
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
                                graphics.fillRect(0 + alivePlayers, 0 + effectOffsetY, screenWidth, screenHeight);
                            } else {
                                for (column = 0; column < screenWidth / effectTimer; ++column) {
                                    for (int row = 0; row < effectHeight / effectTimer; ++row) {
                                        graphics.fillRect(column * effectTimer + alivePlayers, baseY + row * effectTimer + effectOffsetY, 1, 1);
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
                                graphics.fillRect(0 + alivePlayers, 0 + effectOffsetY, screenWidth, screenHeight);
                            } else {
                                for (column = 0; column < screenWidth / (4 - effectTimer); ++column) {
                                    for (int row = 0; row < effectHeight / (4 - effectTimer); ++row) {
                                        graphics.fillRect(column * (4 - effectTimer) + alivePlayers, baseY + row * (4 - effectTimer) + effectOffsetY, 1, 1);
                                    }
                                }
                            }
                        }

                        // Offsets last only for the frame they were computed in; effect 2 sets
                        // them again each frame.
                        alivePlayers = 0;
                        effectOffsetY = 0;
                        if (!battleActive) drawUnitPanel(graphics, activeUnit, false);
                        drawBottomBar(graphics, true, statusText2, true, false);
                        break;

                    // Turn-change wipe, drawn when no battle is on, when teardown was chosen or
                    // when imagesLoaded is set.
                    case 6:
                        if (!battleActive || confirmChoice == 1 || imagesLoaded) {
                            // Style priority: imagesLoaded gives 2, otherwise canSave gives 0,
                            // otherwise the AI phase gives 1, and otherwise 2.
                            byte wipeStyle = 2;
                            if (isAIPhase) {
                                wipeStyle = 1;
                            }

                            if (canSave) {
                                wipeStyle = 0;
                            }

                            if (imagesLoaded) {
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
                                if (Game.confirmChoice == 0) {
                                    phaseTimer = 0;
                                    bouncing = false;
                                    bounceCount = 0;
                                    gameOver3 = false;
                                    screenState = 0;
                                    autoPlay = false;
                                    // Makes the first unfinished camp-0 unit in the unit list
                                    // active and focuses the map on it; if there is none, the
                                    // active unit stays as it was.
                                    for (int node = GameBoard.unitList.head; node != -1; node = GameBoard.unitList.nextIndex[node]) {
                                        Unit unit;
                                        if ((unit = (Unit) GameBoard.unitList.get(node)).camp == 0 && !unit.finished) {
                                            activeUnit = unit;
                                            gameMap.focusOn(unit.gridX, unit.gridY);
                                            break;
                                        }
                                    }
                                }

                                // Sets the teardown choice before the check below, so teardown
                                // happens in this same frame.
                                if (imagesLoaded) {
                                    imagesLoaded = false;
                                    confirmChoice = 1;
                                    loadProgress = 2;
                                }

                                // Teardown calls destroyGame(0), switches mode to 3 and clears the
                                // repair, wipe and animation flags.
                                if (confirmChoice == 1) {
                                    destroyGame((byte) 0);
                                    mode = 3;
                                    allowRepair = false;
                                    phaseTimer = 0;
                                    animating2 = false;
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
}
