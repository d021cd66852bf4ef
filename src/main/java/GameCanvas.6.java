/*
 * Draws each frame's picture and drives the turn flow that depends on it. The global mode picks
 * the background, and only mode 1 draws anything: the map, then an overlay chosen by gameMode. The
 * overlays are the turn view that hands control to Controller, the help and exit pages, the
 * selected unit's command menu and target-cell setup, a stat panel, and the turn or mission
 * banner. No animation state is passed between calls; it lives in static fields (menuSpread, slideStep,
 * openSlideStep, statPanelSlide, panelOffsetY, comboTimer, transitionTick) that advance once per call. So
 * drawBackground must run exactly once per frame for the timings below to hold.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose static fields hold nearly all game and screen state, so the drawing code and the
 * rest of the class read and write the same globals.
 */
public final class GameCanvas extends Canvas
        implements StringTable, Runnable {

    /**
     * Vertical shift added to the stat panel's layout; offsetX also enlarges the panel's slide
     * target and step.
     */
    private static int offsetX;
    private static int offsetY;
    public static int frameCounter = 0;
    public static boolean pendingFlag = false;
    private static boolean started = false;
    private static GameApp app;
    private static int tickCount;
    private static int[] keyBuffer = new int[4];
    static GameCanvas instance;
    public static String playerName = "Van";
    /**
     * Set to 3 when the mission banner finishes with loadStep equal to 1.
     */
    static byte screenState;
    private static Image bufferImage;
    /**
     * In gameMode 0 a true value hands the turn to Controller; in the banner it selects the
     * enemy-turn caption unless inputLocked or missionWon override it.
     */
    public static boolean enemyTurn;
    /**
     * When set, the command-menu closing slide returns gameMode to 0 and clears this flag once the
     * slide ends.
     */
    private static boolean isAiming;
    /**
     * Step size of the command-menu slides, not a count of anything shown: it doubles every frame
     * (1, 2, 4, ...) and is reset to 1 when a new slide starts.
     */
    private static int slideStep;
    /**
     * Doubling step for the opening slide of the state-0 menu, reset to 1 once menuSpread reaches
     * 36.
     */
    private static int openSlideStep;
    public static int levelIndex;
    private static byte subMode;
    /**
     * Forces the mission-complete caption and, when the banner ends, switches loadStep to 1 so the
     * game leaves this screen.
     */
    private static boolean missionWon;
    private static Image panelImage;

    /**
     * Index into shakeOffsets, incremented on every map-mode frame; once it passes the table's
     * length the map is drawn at its real scroll position.
     */
    public static int shakeFrame;

    /**
     * While true, a stopped Controller is not finished in debug mode.
     */
    public static boolean confirmingExit = false;

    /**
     * When true, map mode draws only messageText and skips the whole gameMode overlay; the group
     * action sets it when no enemy is in sight.
     */
    private boolean errorShown = false;

    private String messageText = "";

    public static GameMap map;

    /**
     * Per-frame offsets added to the map scroll position, indexed by shakeFrame.
     */
    private static final int[] shakeOffsets;

    /**
     * While true, Controller.update is not called, although Controller stays running.
     */
    public static boolean commandQueued = false;

    /**
     * Selects the overlay drawn over the map: 0 turn view, 2 game over, 3 nothing, 4 help and exit
     * pages, 5 selected-unit interaction, 6 turn banner; other values draw nothing.
     */
    static byte gameMode;


    /**
     * Reset to 0 only on the first frame the state-0 menu finishes opening.
     */
    private static int actionIndex;
    /**
     * Used as the stat panel's current slide distance in pixels: the panel's left edge is
     * screenWidth - statPanelSlide + 2.
     */
    private static int statPanelSlide;
    /**
     * Second slide value of the stat panel; it is not used for drawing here, but reaching 0 while
     * sliding out is what ends the panel and returns the unit to state 0.
     */
    private static int panelOffsetY;


    /**
     * Background selector; only the value 1 (map) draws anything.
     */
    private static byte mode;


    public static int screenWidth;
    public static int screenHeight;


    public static String[] actorNames;


    /**
     * Target unit whose info is shown during single and special actions (action types 10 and 11).
     */
    public static Unit activeUnit;

    /**
     * In state 0 a nonzero value is the state the unit gets once the closing slide ends; the
     * command menu sets it to 3 when it opens.
     */
    private static int selectedCell;
    /**
     * True slides the stat panel in, false slides it out.
     */
    private static boolean statPanelOpen;
    /**
     * Spread of the command menu in pixels: item offsets grow from 0 and are capped at 36.
     */
    private static int menuSpread;
    /**
     * Highlighted command: 0 special, 1 attack or repair, 2 hold, 3 group; units with role 5 are
     * forced to 2 every frame.
     */
    private static int combatAction;
    /**
     * Unit the overlays describe; it must be non-null while gameMode is 5, because that branch
     * dereferences it without a check.
     */
    public static Unit currentUnit;
    public static Unit hoveredUnit;

    /**
     * In the banner it selects the player-turn caption, overriding enemyTurn but not missionWon.
     */
    public static boolean inputLocked;


    private static byte menuMode;
    private static int menuChoice; // selected page of the help screen

    /**
     * Highlighted row (0 to 2) on the default help page.
     */
    private static int dialogChoice;

    /**
     * Cleared when the banner ends and play returns to gameMode 0.
     */
    public static boolean battleOver;

    public static boolean isReady;

    public static int bonus = 0;

    public static String statusText;


    /**
     * Visible line count, passed to drawScrollBar for the intro text.
     */
    private int visibleLines = 7;
    public static byte levelReturnMode;


    public static BitmapFont textRenderer;


    /**
     * Prevents Controller.start in gameMode 0; with Controller stopped it lets Controller.finish
     * run instead.
     */
    public static boolean isDebug;

    /**
     * Frame delay for the group action of role-0 units: the enemy check runs on the fourth frame,
     * and the value then sits at 5 so it does not repeat until reset to 0.
     */
    public static int counter;
    public static int introStep;

    /**
     * Row spacing of the command menu and height basis of the help-page highlight boxes.
     */
    public static byte fontHeight;

    public static int loadedCount;

    public static boolean mapLoaded;

    /**
     * Decides what follows the banner: 0 returns to turn play, 1 releases resources and moves to
     * screen state 3.
     */
    private static int loadStep;

    /**
     * Banner phase counter: set to 2 when a banner starts, then counted down once the caption
     * phase ends; a value below 2 together with bannerFinished ends the banner.
     */
    private static int comboTimer;
    private static boolean captionDone;
    /**
     * Banner frame count: 0 draws a line, 1 to 9 a growing band, 10 to 14 the caption, and 15
     * marks the caption phase done.
     */
    private static int transitionTick;
    private static boolean bannerFinished;
    /**
     * While true, drawUnitInfo is skipped for the current unit.
     */
    public static boolean gameActive;
    private static Image choiceImage;
    private static int barOffset;

    /**
     * Runs once per frame and both draws and advances state, so calling it twice in one frame
     * would double every slide and timer step.
     */
    private void drawBackground(Graphics g) {
        switch (mode) {
            case 1: // MAP
                // The offset applies only while shakeFrame indexes the table.
                if (shakeFrame < shakeOffsets.length) {
                    // The same offset is added to both axes, which moves the map diagonally for
                    // this paint only.
                    map.scrollX += shakeOffsets[shakeFrame];
                    map.scrollY += shakeOffsets[shakeFrame];
                }
                map.paint(g);
                // Undoes the offset so the scroll position kept in map stays unchanged between
                // frames.
                if (shakeFrame < shakeOffsets.length) {
                    map.scrollX -= shakeOffsets[shakeFrame];
                    map.scrollY -= shakeOffsets[shakeFrame];
                }
                // For example, with a four-entry table, frames 0 to 3 are offset and frame 4
                // onward are not.
                shakeFrame++;
                // The message replaces the overlay for as long as errorShown stays true.
                if (errorShown) {
                    drawMessage(g, messageText);
                    break;
                }
                switch (gameMode) {
                    case 0:
                        // Trace: Controller stopped and not debug leads to start; Controller
                        // running leads to update unless commandQueued; Controller stopped in
                        // debug leads to finish unless confirmingExit.
                        if (enemyTurn) {
                            if (!Controller.isRunning && !isDebug) {
                                Controller.start();
                            } else {
                                if (Controller.isRunning) {
                                    if (!commandQueued) {
                                        Controller.update();
                                    }
                                } else if (!confirmingExit) {
                                    Controller.finish();
                                }
                            }
                        }
                        if (currentUnit != null) {
                            if (!gameActive) {
                                drawUnitInfo(g, currentUnit);
                            }
                            // The names below select the caption for the bottom panel; any other
                            // unit shows its raw name.
                            if (currentUnit != null
                                    && currentUnit.name.equals("zhujiao")) {
                                // This unit draws two panels, first the uppercase name with the
                                // last flag false, then the mixed-case name with it true.
                                drawBottomPanel(g, true, playerName.toUpperCase(), true,
                                        false);
                                drawBottomPanel(g, true, playerName, true, true);
                            } else if (currentUnit.name.equals("van")) {
                                drawBottomPanel(g, true, playerName.toUpperCase(), true,
                                        false);
                            } else if (currentUnit.name.equals("bob")) {
                                drawBottomPanel(g, true, "Samansha".toUpperCase(), true,
                                        false);
                            } else if (currentUnit.name.equals("zhengfu")) {
                                drawBottomPanel(g, true, "Правительство".toUpperCase(), true,
                                        false);
                            } else {
                                drawBottomPanel(g, true,
                                        currentUnit.name, true, false);
                            }
                        } else {
                            // With no unit selected the slide step is reset so the next menu slide
                            // starts from 1.
                            slideStep = 1;
                        }
                        drawSprite(g, choiceImage, 0,
                                screenHeight - barOffset, 2);
                        break;
                    case 2:
                        drawGameOver(g);
                        break;
                    case 3:
                        break;
                    case 4: // HELP
                        // Both help pages and the exit page repaint the whole screen black over
                        // the map.
                        g.setColor(0x0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        switch (menuChoice) {
                            case 0:
                                break;
                            case 1: // Intro
                                drawFadeColor();
                                // Draws the intro text in a box 10 px from the left, 20 px
                                // narrower than the screen and 50 px shorter, scrolled by visibleLines.
                                drawScrollBar(10, screenWidth - 20,
                                        screenHeight - 50, 0x333333, 0x666699,
                                        visibleLines,
                                        "Введение: = ROBOT BATTLE TACTICS - это  стратегическая игра, основанная на биохимической футуристской войне. Ты можешь наслаждаться сражением и участвовать в войне, контролируя различных роботов. == Контроль: = 1. Используй пад направления или клавиши 2,4,6,8, чтобы двигать курсор. =2. Нажимай клавишу Действия, левый курсор или клавишу 5, чтобы подтверждать. =3. Нажимай правый курсор, чтобы возвращаться. == Инструкции: = 1. Роботы могут накапливать энергию, когда они атакуют или когда их атакуют. Как только энергия наполняется, они могут реализовать СПЕЦИАЛЬНУЮ атаку, которая причиняет больше вреда. = 2. Атаки бываютт различные, согласно стороне, с которой они осуществляются. Постарайся атаковать сзади, чтобы причинять больше вреда.");
                                statusText = menuItems[4];
                                drawBottomPanel(g, true, statusText, true,
                                        true);
                                break;
                            case 2: // Exit
                                g.setColor(0x0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.setColor(0xffffff);
                                // The question is centred horizontally and starts at mid-height,
                                // wrapped to screenWidth - 20.
                                drawWrappedText(g, "Выйти из игры?",
                                        screenWidth >> 1, screenHeight >> 1,
                                        Graphics.HCENTER | Graphics.TOP,
                                        screenWidth - 20, 0, screenHeight);
                                drawBottomPanel(g, true, menuItems[7], true,
                                        true);
                                break;
                            // Three rows sit at about h/6, h/3 and h/2, since each y subtracts
                            // h/6; the third uses (h/6 << 2) because / binds tighter than <<. For
                            // h = 208, h/6 = 34, so the rows fall at 69 - 34 = 35, 104 - 34 = 70
                            // and 136 - 34 = 102.
                            default:
                                g.setColor(0x0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                drawPanelBox(g, 5, 6, screenWidth - 8,
                                        screenHeight - 38);
                                textRenderer.drawString(g, "Вернуться",
                                        screenWidth >> 1, (screenHeight / 3)
                                        - (screenHeight / 6), Graphics.HCENTER
                                        | Graphics.TOP);
                                textRenderer.drawString(g, menuItems[4],
                                        screenWidth >> 1, (screenHeight / 2)
                                        - (screenHeight / 6), Graphics.HCENTER
                                        | Graphics.TOP);
                                textRenderer.drawString(g, menuItems[7],
                                        screenWidth >> 1, (screenHeight / 6 << 2)
                                        - (screenHeight / 6), Graphics.HCENTER
                                        | Graphics.TOP);
                                // Sets the clip to the whole screen so the highlight box is not
                                // cut by whatever clip the calls above left.
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.setColor(0xffffff);
                                // The highlight box starts 4 px above the chosen row, spans x 9 to
                                // screenWidth - 9, and is fontHeight + 6 tall.
                                switch (dialogChoice) {
                                    case 0:
                                        g.drawRect(9, (screenHeight / 3)
                                                - (screenHeight / 6) - 4,
                                                screenWidth - 18, fontHeight + 6);
                                        drawBottomPanel(g, true, "null",
                                                true, true);
                                        break;
                                    case 1:
                                        g.drawRect(9, (screenHeight / 2)
                                                - (screenHeight / 6) - 4,
                                                screenWidth - 18, fontHeight + 6);
                                        drawBottomPanel(g, true, "null",
                                                true, true);
                                        break;
                                    case 2:
                                        g.drawRect(9, (screenHeight / 6 << 2)
                                                - (screenHeight / 6) - 4,
                                                screenWidth - 18, fontHeight + 6);
                                        drawBottomPanel(g, true, "null",
                                                true, true);
                                }
                        }
                        break;
                    case 5:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawSprite(g, choiceImage, screenWidth - 35,
                                screenHeight - 30, 1);
                        // Menu anchor: the unit's screen position (pixel plus scroll), moved 12 px
                        // left and 24 px up.
                        int pX;
                        pX = currentUnit.pixelX + map.scrollX - 12;
                        int pY;
                        pY = currentUnit.pixelY + map.scrollY - 24;
                        switch (currentUnit.state) {
                            case 0:
                                // Closing slide: while menuSpread is above 10 it shrinks by a
                                // doubling step. From 36 with slideStep at 1 it goes 35, 33, 29, 21,
                                // 5; on the next frame it is at most 10, so selectedCell is
                                // applied as the unit's new state.
                                if (selectedCell != 0 || isAiming) {
                                    if (!gameActive) {
                                        drawUnitInfo(g, currentUnit);
                                    }
                                    if (menuSpread > 10) {
                                        menuSpread -= slideStep;
                                        slideStep <<= 1;
                                    } else {
                                        // After an aiming menu closes, play goes back to the turn
                                        // view.
                                        currentUnit.setState((byte) selectedCell);
                                        if (isAiming) {
                                            gameMode = 0;
                                            isAiming = false;
                                        }
                                    }
                                    if (drawActionButtons(g, pX, pY)) {
                                        break;
                                    }
                                    break;
                                } else {
                                    if (!gameActive) {
                                        drawUnitInfo(g, currentUnit);
                                    }
                                    if (menuSpread < 30) {
                                        openSlideStep <<= 1;
                                        menuSpread += openSlideStep;
                                    } else {
                                        // Only on the first completed frame, so later frames keep
                                        // the player's chosen action.
                                        if (menuSpread != 36) {
                                            actionIndex = 0;
                                        }
                                        menuSpread = 36;
                                        openSlideStep = 1;
                                    }
                                    drawBottomPanel(g, true, currentUnit.name,
                                            true, true);
                                    if (drawActionButtons(g, pX, pY)) {
                                        break;
                                    }
                                    break;
                                }
                            case 1:
                                drawBottomPanel(g, true, currentUnit.name,
                                        true, true);
                                break;
                            case 3:
                                switch (currentUnit.actionType) {
                                    default:
                                        if (currentUnit.canAct) {
                                            // The first frame in this state restarts the slide
                                            // from 0 with step 1, and marks the menu as open by
                                            // setting selectedCell to 3.
                                            if (selectedCell != 3) {
                                                menuSpread = 0;
                                                selectedCell = 3;
                                                slideStep = 1;
                                            }
                                            if (!gameActive) {
                                                drawUnitInfo(g, currentUnit);
                                            }
                                            // From 0 the spread goes 1, 3, 7, 15, 31 and then
                                            // snaps to 36, so the menu opens in six frames.
                                            if (menuSpread < 30) {
                                                menuSpread += slideStep;
                                                slideStep <<= 1;
                                            } else {
                                                menuSpread = 36;
                                            }
                                            // A unit with special points gets three more items:
                                            // special above the anchor, attack or repair to the
                                            // left, group to the right; all move outward as
                                            // menuSpread grows. Hold below is always shown. The
                                            // highlighted item uses the other colour value and a
                                            // true last flag.
                                            if (currentUnit.special > 0) {
                                                drawClippedText(g, pX
                                                                - (screenWidth >> 4), pY + fontHeight
                                                                - menuSpread, screenWidth >> 2, 20,
                                                        currentUnit.role == 3 ? "Спец. Ремонт"
                                                                : "Спец. нападение",
                                                        combatAction == 0 ? -65280 : -1,
                                                        combatAction == 0);
                                                drawClippedText(g, pX
                                                                - (screenWidth >> 4) - menuSpread, pY
                                                                + fontHeight, (screenWidth >> 2) + 6, 20,
                                                        currentUnit.role == 3 ? "Ремонт"
                                                                : "Нападать",
                                                        combatAction == 1 ? -65280 : -1,
                                                        combatAction == 1);
                                                drawClippedText(g, pX
                                                        - (screenWidth >> 4) + menuSpread, pY
                                                        + fontHeight, screenWidth >> 2, 20,
                                                        currentUnit.role == 3 ? "Групп. Ремонт"
                                                                : "Групп. нападение",
                                                        combatAction == 3 ? -65280 : -1,
                                                        combatAction == 3);
                                            }
                                            drawClippedText(g, pX
                                                            - (screenWidth >> 4), pY + fontHeight
                                                            + menuSpread, screenWidth >> 2, 20, "Держать",
                                                    combatAction == 2 ? -65280 : -1,
                                                    combatAction == 2);

                                            // Role-5 units can only hold, so their highlight is
                                            // pinned to that item.
                                            if (currentUnit.role == 5) {
                                                combatAction = 2;
                                            }
                                        }
                                        break;
                                    // Single action: shows the target's info if one is set, with a
                                    // repair caption for role 3.
                                    case 10: // single attack or repair
                                        if (activeUnit != null) {
                                            drawUnitInfo(g, activeUnit);
                                        }
                                        if (currentUnit.role == 3) {
                                            drawBottomPanel(g, true, "Ремонт",
                                                    true, true);
                                        } else {
                                            drawBottomPanel(g, true, "Нападать",
                                                    true, true);
                                        }
                                        break;
                                    case 11: // special attack or repair
                                        if (activeUnit != null) {
                                            drawUnitInfo(g, activeUnit);
                                        }
                                        if (currentUnit.role == 3) {
                                            drawBottomPanel(g, true,
                                                    "Спец. Ремонт", true, true);
                                        } else {
                                            drawBottomPanel(g, true,
                                                    "Спец. нападение", true, true);
                                        }
                                        break;
                                    // Group action: role 0 checks for enemies in sight after a
                                    // short delay, and other roles build the list of affected
                                    // cells each frame.
                                    case 12: // group attack or repair
                                        byte cellY;
                                        if (currentUnit.role == 3) {
                                            drawBottomPanel(g, true, "Групп. Ремонт",
                                                    true, true);
                                        } else {
                                            drawBottomPanel(g, true,
                                                    "Групп. нападение", true,
                                                    true);
                                        }
                                        if (currentUnit.role == 0) {
                                            // Counter runs 1, 2, 3, 4 across frames; on the frame
                                            // it reaches 4 it moves to 5 and the check runs once.
                                            if (counter < 4) {
                                                counter++;
                                            }
                                            if (counter == 4) {
                                                counter++;
                                                // With an enemy in sight the unit switches to the
                                                // special-action state; otherwise the message below
                                                // ("No enemies in sight") is shown and the action is
                                                // cleared.
                                                if (hasEnemyInSight(currentUnit.sightRange)) {
                                                    currentUnit
                                                            .setState((byte) 11);
                                                    break;
                                                }
                                                errorShown = true;
                                                messageText = "Нет врагов в поле зрения.";
                                                currentUnit.actionType = 0;
                                                activeUnit = null;
                                                currentUnit.targetCells = null;
                                                GameMap.marks = null;
                                                // A fresh zero-filled mark grid, indexed
                                                // [row][column], drops any marks left from earlier
                                                // targeting.
                                                GameMap.marks = new byte[GameMap.rows][GameMap.columns];
                                                counter = 0;
                                            }
                                            break;
                                        } else {
                                            // Area type 0 covers the cursor cell and its
                                            // neighbours in directions 0 to 3. A role-3 unit
                                            // leaves out its own cell, so cellCount counts only the rows
                                            // filled; rows left unfilled stay {0, 0}.
                                            if (currentUnit.areaType == 0) {
                                                // the cursor cell and its four neighbours
                                                byte cellX = map.cursorX;
                                                cellY = map.cursorY;
                                                // Rebuilt every frame from the current cursor, so
                                                // the cells follow the cursor as it moves.
                                                currentUnit.targetCells = null;
                                                currentUnit.targetCells = new byte[5][2];
                                                int cellCount = 0;
                                                if (currentUnit.role != 3
                                                        || currentUnit.tileX != cellX
                                                        || currentUnit.tileY != cellY) {
                                                    currentUnit.targetCells[0][0] = cellX;
                                                    currentUnit.targetCells[0][1] = cellY;
                                                    cellCount++;
                                                }
                                                byte[] adjacent = null;
                                                if ((adjacent = map.neighbor(
                                                        cellX, cellY,
                                                        (byte) 0, (byte) -1)) != null) {
                                                    if (currentUnit.role != 3
                                                            || currentUnit.tileX != adjacent[0]
                                                            || currentUnit.tileY != adjacent[1]) {
                                                        currentUnit.targetCells[cellCount][0] = adjacent[0];
                                                        currentUnit.targetCells[cellCount][1] = adjacent[1];
                                                        cellCount++;
                                                    }
                                                }
                                                if ((adjacent = map.neighbor(
                                                        cellX, cellY,
                                                        (byte) 1, (byte) -1)) != null) {
                                                    if (currentUnit.role != 3
                                                            || currentUnit.tileX != adjacent[0]
                                                            || currentUnit.tileY != adjacent[1]) {
                                                        currentUnit.targetCells[cellCount][0] = adjacent[0];
                                                        currentUnit.targetCells[cellCount][1] = adjacent[1];
                                                        cellCount++;
                                                    }
                                                }
                                                if ((adjacent = map.neighbor(
                                                        cellX, cellY,
                                                        (byte) 2, (byte) -1)) != null) {
                                                    if (currentUnit.role != 3
                                                            || currentUnit.tileX != adjacent[0]
                                                            || currentUnit.tileY != adjacent[1]) {
                                                        currentUnit.targetCells[cellCount][0] = adjacent[0];
                                                        currentUnit.targetCells[cellCount][1] = adjacent[1];
                                                        cellCount++;
                                                    }
                                                }
                                                if ((adjacent = map.neighbor(
                                                        cellX, cellY,
                                                        (byte) 3, (byte) -1)) != null) {
                                                    if (currentUnit.role != 3
                                                            || currentUnit.tileX != adjacent[0]
                                                            || currentUnit.tileY != adjacent[1]) {
                                                        currentUnit.targetCells[cellCount][0] = adjacent[0];
                                                        // The last neighbour does not advance cellCount because
                                                        // nothing reads it afterwards.
                                                        currentUnit.targetCells[cellCount][1] = adjacent[1];
                                                    }
                                                }
                                            } else {
                                                // up to three cells in a line along the unit's direction
                                                byte cellX = currentUnit.tileX;
                                                cellY = currentUnit.tileY;
                                                byte[] cell = null;
                                                byte dir = currentUnit.direction;
                                                cell = new byte[2];
                                                cell[0] = cellX;
                                                cell[1] = cellY;
                                                currentUnit.targetCells = null;
                                                currentUnit.targetCells = new byte[4][2];
                                                GameMap.marks = null;
                                                GameMap.marks = new byte[GameMap.rows][GameMap.columns];
                                                for (int i = 1; i < 4; ++i) {
                                                    if (cell != null) {
                                                        if ((cell = map
                                                                .neighbor(cell[0],
                                                                        cell[1], dir, (byte) -1)) != null) {
                                                            currentUnit.targetCells[i][0] = cell[0];
                                                            currentUnit.targetCells[i][1] = cell[1];
                                                            GameMap.marks[cell[1]][cell[0]] = -1;
                                                        } else {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                }
                                break;
                            // Stat panel: slides in or out, then lists health, special (only when
                            // above 0), attack and defense 20 px apart.
                            case 7: // UNIT_INFO
                                if (!gameActive) {
                                    drawUnitInfo(g, currentUnit);
                                }
                                drawBottomPanel(g, false, "Проверить", true, true);
                                if (statPanelOpen) {
                                    // The target 102 + (w - 102)/2 roughly centres the 102-px
                                    // panel; the step parses as (102 + offsetX/2) >> 1. With w =
                                    // 176 and offsetX = 0, the target is 139 and the step 51, so
                                    // the slide goes 51, 102, 153 and then clamps to 139.
                                    if (statPanelSlide < 102 + (screenWidth - 102 >> 1)) {
                                        statPanelSlide += 102 + (offsetX >> 1) >> 1;
                                    } else {
                                        statPanelSlide = 102 + (screenWidth - 102 >> 1);
                                    }
                                    // With offsetX = 0 the target is 70 and the step 35, so
                                    // panelOffsetY reaches its target in two frames and needs two
                                    // frames of -35 to return to 0.
                                    if (panelOffsetY < 70 + (offsetX >> 1)) {
                                        panelOffsetY += 70 + (offsetX >> 1) >> 1;
                                    } else {
                                        panelOffsetY = 70 + (offsetX >> 1);
                                    }
                                } else {
                                    if (statPanelSlide > 0) {
                                        statPanelSlide -= 51;
                                    } else {
                                        statPanelSlide = 0;
                                    }
                                    if (panelOffsetY > 0) {
                                        panelOffsetY -= 35;
                                    } else {
                                        panelOffsetY = 0;
                                        // Sliding out ends the panel by returning the unit to its
                                        // idle state once panelOffsetY reaches 0.
                                        currentUnit.setState((byte) 0);
                                    }
                                }
                                drawPanelBox(g, screenWidth - statPanelSlide + 2,
                                        45 + offsetY, 102, 100);
                                textRenderer.drawString(g, actionItems[0] + ": "
                                                + currentUnit.health, screenWidth - statPanelSlide + 5,
                                        35 + offsetY + 20 + 10, 0);
                                if (currentUnit.special > 0) {
                                    // Role-3 units label their special points with the uppercased
                                    // repair word instead of actionItems[2].
                                    textRenderer.drawString(g, (currentUnit.role == 3 ? "Ремонт"
                                                    .toUpperCase() : actionItems[2])
                                                    + ": " + currentUnit.special, screenWidth - statPanelSlide
                                                    + 5, 35 + offsetY + 40 + 10, 0);
                                }
                                textRenderer.drawString(g, actionItems[1] + ": "
                                                + currentUnit.attack, screenWidth - statPanelSlide + 5,
                                        35 + offsetY + 60 + 10, 0);
                                textRenderer.drawString(g, actionItems[3] + ": "
                                                + currentUnit.defense, screenWidth - statPanelSlide + 5,
                                        35 + offsetY + 80 + 10, 0);
                        }
                        break;
                    case 6: // turn and mission banner
                        // The banner runs when gameActive is false, when leaving the level (loadStep
                        // is 1), or when missionWon is set; otherwise nothing is drawn.
                        if (!gameActive || loadStep == 1 || missionWon) {
                            // Caption index: 2 by default, 1 if enemyTurn, 0 if inputLocked, and
                            // 2 again if missionWon; each later check overrides the earlier ones.
                            int j = 2;
                            if (enemyTurn) {
                                j = 1;
                            }
                            if (inputLocked) {
                                j = 0;
                            }
                            if (missionWon) {
                                j = 2;
                            }
                            // A comboTimer of 0 marks a fresh banner, so the phase counters are
                            // restarted.
                            if (comboTimer == 0) {
                                comboTimer = 2;
                                captionDone = false;
                                transitionTick = 0;
                            }
                            String caption = "";
                            // Captions: 0 player's turn, 1 enemy's turn, 2 mission complete.
                            if (j == 0) {
                                caption = "Очередь игрока";
                            } else if (j == 1) {
                                caption = "Очередь врага";
                            } else if (j == 2) {
                                caption = "Миссия завершена";
                            }
                            if (captionDone) {
                                // Counts down by screenWidth/8 - 1 per frame. With w = 176 that is
                                // 21, so 2 becomes -19, and on the next frame bannerFinished is set
                                // and comboTimer is 0.
                                if (comboTimer > 0) {
                                    comboTimer -= (screenWidth >> 3) - 1;
                                } else {
                                    bannerFinished = true;
                                    comboTimer = 0;
                                }
                            } else {
                                // Band phases: the white line at tick 0, a black band 4*t tall
                                // centred on mid-height for ticks 1 to 9, then a 40-px band with
                                // the caption for ticks 10 to 14.
                                if (transitionTick == 0) {
                                    g.setColor(0xffffff);
                                    g.drawLine(0, screenHeight >> 1,
                                            screenWidth, screenHeight >> 1);
                                } else if (transitionTick < 10) {
                                    g.setColor(0x0);
                                    g.fillRect(0, (screenHeight >> 1)
                                            - (transitionTick << 1), screenWidth, transitionTick << 2);
                                } else if (transitionTick < 15) {
                                    g.setColor(0x0);
                                    g.fillRect(0, (screenHeight >> 1) - 20, screenWidth, 40);
                                    textRenderer.drawString(g, caption, screenWidth >> 1,
                                            screenHeight >> 1, Graphics.HCENTER
                                                    | Graphics.VCENTER);
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                } else {
                                    captionDone = true;
                                }
                                // Also advances on the frame that sets captionDone, so
                                // transitionTick ends at 16.
                                ++transitionTick;
                            }
                            if (comboTimer < 2 && bannerFinished) {
                                // Returning to play: clears the banner state and selects the first
                                // team-0 unit that has not acted, walking the unit slots until
                                // nextSlot gives -1.
                                if (loadStep == 0) {
                                    comboTimer = 0;
                                    captionDone = false;
                                    transitionTick = 0;
                                    battleOver = false;

                                    gameMode = 0;
                                    bannerFinished = false;
                                    for (int slot = GameMap.units.firstSlot; slot != -1; slot = GameMap.units.nextSlot[slot]) {
                                        Unit c = (Unit) GameMap.units.get(slot);
                                        if (c.team == 0 && !c.hasActed) {
                                            currentUnit = c;
                                            // Centres the map on that unit so the new turn starts
                                            // with it in view.
                                            map.centerOn(c.tileX, c.tileY);
                                            break;
                                        }
                                    }
                                }
                                // Converting missionWon into loadStep = 1 lets the same frame reach
                                // the exit step just below.
                                if (missionWon) {
                                    missionWon = false;
                                    loadStep = 1;
                                    introStep = 2;
                                }
                                if (loadStep == 1) {
                                    // Leaving the level releases resources with argument 0,
                                    // switches to screen state 3, and clears the loading flags and
                                    // counters.
                                    releaseResources((byte) 0);
                                    screenState = 3;

                                    mapLoaded = false;
                                    comboTimer = 0;
                                    isReady = false;
                                    loadedCount = 0;
                                    break;
                                }
                            }
                            break;
                        }
                    // Reached both for unlisted gameMode values and when the banner condition
                    // fails, so those frames draw only the map.
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
