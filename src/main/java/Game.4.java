/*
 * Handles every key press for a MIDP Canvas game and routes it by the static `mode` field. Mode 0
 * is the title screen and main menu, stepped by `subState`. Mode 1 is the battle, where keys go to
 * `handleKey` in battle phase 1. Mode 2 is the base menus, picked by `menuMode` and `stageIndex`:
 * factory upgrades, mission list, trade and shop, and save. Starting, training or loading a game
 * sets mode 3. Changes use a two-press confirm: the first press sets `backPressed` and a question
 * in `messageText`, and a second press accepted by `confirmDialogKey` commits. Money is taken when
 * a point or unit is picked, and pending points are refunded on cancel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's state lives mostly in static fields, so other classes can read and change it between
 * key presses. The key handler below only changes those fields and the cursors.
 */
public final class Game extends Canvas implements Runnable, Strings {
    // cheat/debug mode
    public static boolean cheatActive;
    public static int cheatIndex = 0;
    public static int phase = 0;
    public static boolean extraLevelsUnlocked = false;
    public static boolean busy = false;
    public static AnimatedSprite activeRobot;
    public static boolean exitPending = false;
    public boolean started = false;
    public static boolean inMenu = false;
    public static boolean debugSkip = false;
    public static boolean soundEnabled = false;
    public static boolean cheatFlag = false;
    public static byte[] keyBuffer = new byte[2];
    public static boolean battleActive;
    public static String playerName = "Van";
    /**
     * Top-level screen selector read by `keyPressed`: 0 title and menu, 1 battle, 2 base menus.
     * Starting a new game, a training run or a loaded game sets it to 3.
     */
    public static byte mode = 0;
    public static int confirmChoice = 0;
    /**
     * Title-screen step within mode 0. 0 waits for the sound choice, 1 is the main menu, 3 the
     * load-slot list and 4 the sound option. 5 and 6 pass keys to `handleRepeatKey`.
     */
    public static byte subState = 0;
    public static boolean animating = false;
    public static boolean dialogOpen = true;
    private static Image bonusItems;
    private static int fadeLevel;
    /**
     * Title input is ignored until `fadeLevel` is greater than this limit, so key presses during
     * the first 20 counts of `fadeLevel` do nothing.
     */
    private static int idleLimit = 20;
    private static boolean flipSound;
    private static Image backgroundImage3;
    public static boolean gameOver2 = false;
    private static Image bgImage;
    private AnimatedSprite cachedRobot;
    private byte menuIndex3 = 0;
    /**
     * Set to 6 after an upward step of the main-menu cursor and to 1 after a downward step.
     */
    private byte cursorDir = -1;
    public static byte battlePhase = 0;
    public static boolean newGame = true;
    public static Image[] soundIcons = new Image[2];
    private static AnimatedSprite unitSprite;
    private static Image loadingImage;
    private static Image explosionImage;
    public static int animFrame;
    public static boolean animating2 = false;
    public static byte menuMode = 0;
    private static int ownedUnitCount;
    /**
     * Rows are indexed by unit id minus one. Column 1 is the number used in the unit's resource
     * file names, columns 2 to 5 are the four upgradeable stats, column 6 is 1 when owned and 0
     * when not, and column 9 times 100 is the shop price.
     */
    public static byte[][] unitTable;
    /**
     * Pending upgrade points and shop purchases subtract from this at once. Cancelling the upgrade
     * panel or pressing LEFT gives the points back.
     */
    public static int money;
    public static int upgradeCost;
    public static int campaignLevel;
    private static int listScrollY;
    private static int unitCursor;
    /**
     * Holds unit ids that start at 1, so each lookup into `unitTable` subtracts one.
     */
    private static byte[] ownedUnitIds;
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
     * value goes to `handleSubMenuKey`, and -1 is set when a screen is left with the back key.
     */
    public static byte stageIndex;
    private static Image rowImage;
    private static int saveSlot;
    private static boolean awaitingInput;
    /**
     * Trade screen step. -1 (the default branch) chooses between 0, a mission list, and 1, the
     * unit shop, using `tradeChoice`.
     */
    public static byte tradeMode;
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
    public static int lastSlot;
    private static int listOffset;
    private static int activeMission;
    private static boolean briefingOpen;
    public static String pendingMessage;
    public static int panelStartX;
    /**
     * Row pitch of the mission lists. Scrolling moves `listOffset` by this amount so the cursor
     * row stays inside the visible band.
     */
    public static byte rowHeight;
    public static String statusText2;
    public static Graphics activeGraphics;
    public static int loadProgress;
    public static boolean allowRepair;
    public static int panelTick;
    public static byte[] missionStates;
    public static int introScroll;
    private int blinkTick = 0;
    private boolean messageShown = false;
    private String messageText = "";
    // a confirmation dialog is open
    private boolean backPressed = false;
    private int saveCursor;
    private boolean isBusy = false;
    private boolean isPaused = false;
    private static int shopCursor;
    private static int shopX0;
    private static int shopX1;
    private static int shopX2;
    private static int shopX3;
    private static int marketPanelX;
    private static int shopItemCount;
    private static int shopItemIndex;
    private static int briefingTick;
    public static byte[] damageMultipliers;
    private static int briefingY;
    private static Image bannerImage;
    public static String campaignId;
    public static String enemyId;
    public static boolean detailSlideIn;
    public static boolean detailShown;
    public static int detailTick;
    /**
     * Set to 1 just before `saveGame` is called from the save screen.
     */
    public static int saveFlag;
    public static String defaultStageName;

    /**
     * The raw key code goes to `advanceCheatCode` before its sign is dropped. The absolute value
     * is then used both as `k` and to look up the game action `l`, where 1, 2, 5, 6 and 8 are the
     * MIDP UP, LEFT, RIGHT, DOWN and FIRE actions. While `inMenu` is set, every key goes to
     * `handleSoftKey2` and nothing else runs.
     */
    public final void keyPressed(int k) {
        advanceCheatCode(k);
        k = Math.abs(k);
        int l = getGameAction(k);
        if (inMenu) {
            handleSoftKey2(k);
            return;
        }
        // A pending exit wins over every mode: key 6 resets the game, and other keys fall through
        // to the normal handling.
        if (exitPending && k == 6) {
            resetGame();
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
                                // off but keeps the track name in `pendingMessage`, so turning
                                // sound on later in the options step plays it. Both go to the main
                                // menu with the cursor on the first item.
                                flipSound = true;
                                playSound("ui.mid");
                                subState = 1;
                                menuIndex3 = 0;
                            }
                            if (k == 7) {
                                flipSound = false;
                                subState = 1;
                                menuIndex3 = 0;
                                pendingMessage = "ui.mid";
                            }
                        }
                        break;
                    case 1:
                        // `gameOver2` is set by the first menu item and marks the introduction
                        // page. On that page, FIRE starts a fresh campaign and other keys go to
                        // `handleRepeatKey`. The return keeps the menu cursor code below from
                        // running.
                        if (gameOver2) {
                            handleRepeatKey(l);
                            if (l == Canvas.FIRE || l == -7) {
                                campaignId = "0";
                                enemyId = "0";
                                lastSlot = 0;
                                newGame = true;
                                // Locks every mission, then opens index 1. Index 0 stays locked
                                // because the list treats only values of 0 or more as open.
                                for (int j1 = 0; j1 < missionLocks.length; j1++) {
                                    missionLocks[j1] = -1;
                                }
                                missionLocks[1] = 0;
                                campaignLevel = 1;
                                // Restores this table to its starting values for a new campaign.
                                damageMultipliers = new byte[]{1, 2, 5, 5, -1, -1};
                                mode = 3;
                                animFrame = 0;
                                confirmChoice = 0;
                                // Resets the item table and loads the loading and explosion images
                                // needed once mode 3 begins. A failed image load is printed and
                                // the switch to mode 3 still happens.
                                initItemTable();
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
                                if (menuIndex3 > 0) {
                                    menuIndex3--;
                                    if (!extraLevelsUnlocked && menuIndex3 == 5) {
                                        menuIndex3--;
                                    }
                                } else { // wrap around to the last item
                                    menuIndex3 = (byte) (menuItems.length - 1);
                                }
                                cursorDir = 6;
                                break;

                            case 5:
                            case 6:
                                // Moving down skips index 5 the same way: from 4, DOWN gives 5 and
                                // then 6 while extra levels are locked. Past the last item the
                                // cursor wraps to 0.
                                if (menuIndex3 < menuItems.length - 1) {
                                    menuIndex3++;
                                    if (!extraLevelsUnlocked && menuIndex3 == 5) {
                                        menuIndex3++;
                                    }
                                } else {
                                    menuIndex3 = 0;
                                }
                                cursorDir = 1;
                                break;
                        }
                        // The selected index decides the action on FIRE. Items 1, 3, 4 and 6
                        // change `subState` and copy the item's text into `statusText2` as a
                        // heading.
                        if (l == Canvas.FIRE || l == -7) {
                            switch (menuIndex3) {
                                default:
                                    break;

                                case 0:
                                    // Opens the introduction page. The heading is the text before
                                    // the first colon, in upper case: "Introduction:..." gives
                                    // "INTRODUCTION". The next FIRE on that page starts the
                                    // campaign.
                                    gameOver2 = true;
                                    playerName = "Van";
                                    missionStates = new byte[]{-1, -1, -1, -1, -1};
                                    introScroll = 0;
                                    statusText2 = "Introduction:=This is a SRPG game set in a futuristic biochemical war. You can live the  emotion of the war by controlling various robots.= =Controls:=1.Use the Directional Pad or number keys 2,4,6,8 to move the cursor. =2.Press the OK key, left soft key or 5 key to confirm. =3.Press right soft key to go back. = =Instructions:=1.Robots can accumulate energy when attacking or being attacked. Once energy is full, a SPECIAL attack can be used and deals much more damage.=2.Attacks from different sides are different. Try to attack from the back and cause extra damage.".substring(0, "Introduction:=This is a SRPG game set in a futuristic biochemical war. You can live the  emotion of the war by controlling various robots.= =Controls:=1.Use the Directional Pad or number keys 2,4,6,8 to move the cursor. =2.Press the OK key, left soft key or 5 key to confirm. =3.Press right soft key to go back. = =Instructions:=1.Robots can accumulate energy when attacking or being attacked. Once energy is full, a SPECIAL attack can be used and deals much more damage.=2.Attacks from different sides are different. Try to attack from the back and cause extra damage.".indexOf(":")).toUpperCase();
                                    break;

                                case 1:
                                    subState = 3;
                                    statusText2 = menuItems[1];
                                    break;

                                case 2:
                                    // Starts a training battle directly. It reuses campaign "0"
                                    // with enemy id "train" and the first training text as the
                                    // stage name, then loads the same two images as a new
                                    // campaign.
                                    animating = true;
                                    campaignId = "0";
                                    enemyId = "train";
                                    defaultStageName = trainingTexts[0];
                                    animating = true;
                                    dialogOpen = true;
                                    mode = 3;
                                    animFrame = 0;
                                    confirmChoice = 0;
                                    initItemTable();
                                    try {
                                        loadingImage = loadImage("/res/loading.png");
                                        explosionImage = loadImage("/res/baozha.png");
                                    } catch (Exception ex3) {
                                        ex3.printStackTrace();
                                    }
                                    break;

                                case 3:
                                    subState = 4;
                                    statusText2 = menuItems[3];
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
                                    statusText2 = menuItems[4];
                                    break;

                                case 6:
                                    subState = 6;
                                    statusText2 = menuItems[6];
                                    break;

                                case 5:
                                    Main.main.gotoURL(Main.main.url);
                                    break;

                                // The first FIRE on item 7 sets `soundEnabled`. A second FIRE
                                // while it is set also sets `debugSkip`.
                                case 7:
                                    if (soundEnabled) {
                                        debugSkip = true;
                                    }
                                    soundEnabled = true;
                                    break;
                            }
                        }
                        // While `soundEnabled` is set, the cursor is pinned to item 7 after every
                        // key. Key 7 clears the flag and frees the cursor on the next press.
                        if (soundEnabled) {
                            menuIndex3 = 7;
                        }
                        if (k == 7 && soundEnabled) {
                            soundEnabled = false;
                        }
                        break;

                    case 3:
                        switch (l) {
                            case -7:
                            case 8:
                                // Loading runs only while `isPaused` is set, and the up and down
                                // keys clear it. A slot whose label equals label 4 is taken as
                                // empty and shows a message instead of loading.
                                if (isPaused) {
                                    if (emptySlotLabels[saveSlot].equals(emptySlotLabels[4])) {
                                        messageShown = true;
                                        messageText = "IT'S EMPTY.";
                                    } else {
                                        // The slot number is passed as text, so slot 2 loads save
                                        // "2". The game then enters mode 3 in menu mode 2 with
                                        // `awaitingInput` set.
                                        loadGame(saveSlot + "");
                                        confirmChoice = 1;
                                        loadProgress = 2;
                                        mode = 3;
                                        menuMode = 2;
                                        allowRepair = false;
                                        animFrame = 0;
                                        animating2 = false;
                                        awaitingInput = true;
                                    }
                                }
                                break;

                            case 1:
                                isBusy = false;
                                isPaused = false;
                                // Slots run from 0 to 3 and stop at the ends without wrapping.
                                // Each move restarts the blink counter so the new slot is drawn at
                                // once.
                                if (saveSlot > 0) {
                                    saveSlot--;
                                    blinkTick = 0;
                                }
                                break;

                            case 6:
                                isBusy = true;
                                isPaused = false;
                                if (saveSlot < 3) {
                                    saveSlot++;
                                    blinkTick = 0;
                                }
                                break;

                            default:
                                break;
                        }
                        // Key 7 leaves both the load and the sound screens and puts the cursor
                        // back on the first menu item.
                        if (k == 7) {
                            subState = 1;
                            menuIndex3 = 0;
                        }
                        break;

                    case 4:
                        switch (l) {
                            case 8:
                                subState = 1;
                                menuIndex3 = 0;
                                break;

                            default:
                                break;

                            // LEFT and RIGHT both toggle music. Turning it on replays the stored
                            // track when there is one, and turning it off stops it.
                            case 5:
                                flipSound = !flipSound;
                                if (flipSound) {
                                    if (pendingMessage != null) {
                                        playSound(pendingMessage);
                                    }
                                } else {
                                    stopSound();
                                }
                                break;

                            case 2:
                                flipSound = !flipSound;
                                if (flipSound) {
                                    if (pendingMessage != null) {
                                        playSound(pendingMessage);
                                    }
                                } else {
                                    stopSound();
                                }
                                break;
                        }
                        if (k == 7) {
                            subState = 1;
                            menuIndex3 = 0;
                        }
                        break;

                    case 5:
                        handleRepeatKey(l);
                        break;

                    case 6:
                        handleRepeatKey(l);
                        break;
                }
                break;

            case 1:
                // In cheat mode, key '0' calls `applyCheat` and key '1' sets `cheatFlag`. Both run
                // before the battle phase check, so they work in any phase.
                if (cheatActive) {
                    if (k == 48) {
                        applyCheat();
                    }
                    if (k == 49) {
                        cheatFlag = true;
                    }
                }
                switch (battlePhase) {
                    case 1:
                        // Battle keys are handled only in phase 1 and are dropped while `busy` is
                        // set, unless a battle is active.
                        if (busy && !battleActive) {
                            break;
                        }
                        handleKey(l, k);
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
                        switch (stageIndex) {
                            case 0:
                                // The factory ignores keys while `busy` is set. Opening or closing
                                // the upgrade panel sets it.
                                if (busy) {
                                    return;
                                }
                                statusText2 = "FACTORY AREA";
                                drawHeader(activeGraphics, true, statusText2, true, true);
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
                                                // at a cost of 50 returns 150.
                                                money += pendingUpgrades[j1] * upgradeCost;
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
                                            money += upgradeCost;
                                        }
                                        break;
                                    case 5:
                                        if (upgradeOpen) {
                                            if (money >= upgradeCost) {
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
                                                    money -= upgradeCost;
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
                                        // `ownedUnitCount` must match the owned rows. After a shop
                                        // purchase it is recounted when the shop is closed.
                                        if (unitCursor > ownedUnitCount - 1) {
                                            unitCursor = ownedUnitCount - 1;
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
                                            // and `confirmDialogKey` accepting the key. Pending
                                            // points are added to the unit's stats and the
                                            // counters restart at zero, with no refund since they
                                            // were already paid.
                                            if (backPressed && confirmDialogKey(k)) {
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
                                                blinkTick = 0;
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
                                // While a briefing is shown, all keys go to `handleBriefingKey`.
                                if (briefingOpen) {
                                    handleBriefingKey(l, k);
                                    return;
                                }
                                // Back closes the mission detail when one is open. Otherwise it
                                // leaves the mission screen.
                                if (k == 7) {
                                    if (activeMission == -1) {
                                        dirty = false;
                                        stageIndex = -1;
                                    } else {
                                        activeMission = -1;
                                        dirty = false;
                                    }
                                }
                                switch (l) {
                                    case 1:
                                        blinkTick = 0;
                                        if (activeMission == -1) {
                                            lastSlot--;
                                            if (lastSlot < 0) {
                                                lastSlot = 0;
                                            }
                                        }
                                        // The scroll check runs even when the cursor did not move,
                                        // for example with a detail open. The window is 65 pixels
                                        // at the top and three rows plus 75 pixels at the bottom.
                                        if (listOffset + lastSlot * rowHeight < 65) {
                                            listOffset += rowHeight;
                                        }
                                        break;
                                    case 6:
                                        blinkTick = 0;
                                        if (activeMission == -1) {
                                            lastSlot++;
                                            if (lastSlot > missionTitles.length - 1) {
                                                lastSlot = missionTitles.length - 1;
                                            }
                                        }
                                        if (listOffset + lastSlot * rowHeight > rowHeight * 3 + 55 + 20) {
                                            listOffset -= rowHeight;
                                        }
                                        break;
                                    case 8:
                                        // The first FIRE opens the detail for an unlocked mission.
                                        // A second FIRE opens the briefing and copies that
                                        // mission's campaign and enemy ids for the battle that
                                        // follows.
                                        if (activeMission == -1) {
                                            if (missionLocks[lastSlot] >= 0) {
                                                activeMission = lastSlot;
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
                                        briefingTick = 0;
                                        briefingY = 5;
                                        campaignId = missionList[lastSlot][0];
                                        enemyId = missionList[lastSlot][1];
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
                                            handleBriefingKey(l, k);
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
                                                blinkTick = 0;
                                                if (activeMission == -1) {
                                                    lastSlot--;
                                                    if (lastSlot < 0) {
                                                        lastSlot = 0;
                                                    }
                                                }
                                                if (listOffset + lastSlot * rowHeight < 65) {
                                                    listOffset += rowHeight;
                                                }
                                                return;
                                            case 6:
                                                blinkTick = 0;
                                                if (activeMission == -1) {
                                                    lastSlot++;
                                                    // This list stops one entry earlier than the mission
                                                    // screen, at the length of `missionTitles` minus 2.
                                                    // Opening a detail here needs no lock check.
                                                    if (lastSlot > missionTitles.length - 2) {
                                                        lastSlot = missionTitles.length - 2;
                                                    }
                                                }
                                                if (listOffset + lastSlot * rowHeight > 65 + rowHeight * 3) {
                                                    listOffset -= rowHeight;
                                                }
                                                return;
                                            case 8:
                                                if (activeMission == -1) {
                                                    activeMission = lastSlot;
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
                                            if (backPressed && confirmDialogKey(k)) {
                                                // buy the selected unit
                                                money -= unitTable[shopItemIndex][9] * 100;
                                                unitTable[shopItemIndex][6] = 1;
                                                if (unitSprite != null) {
                                                    unitSprite.release();
                                                }
                                                unitSprite = null;
                                                shopItemCount = 0;
                                                for (int j1 = 0; j1 < unitTable.length; j1++) {
                                                    if (unitTable[j1][6] == 0) {
                                                        shopItemCount++;
                                                    }
                                                }
                                                shopItemCount--;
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
                                                if (money >= unitTable[shopItemIndex][9] * 100 && unitTable[shopItemIndex][6] != 1) {
                                                    backPressed = true;
                                                    messageShown = false;
                                                    messageText = "ARE YOU SURE?";
                                                    blinkTick = 0;
                                                } else if (money < unitTable[shopItemIndex][9] * 100) {
                                                    messageShown = true;
                                                    messageText = "YOU DON'T HAVE ENOUGH MONEY.";
                                                } else if (unitTable[shopItemIndex][6] == 1) {
                                                    messageShown = true;
                                                    messageText = "INVALID OPERATION";
                                                }
                                            }
                                        }
                                        // Back with the dialog open only passes the key to
                                        // `confirmDialogKey`. Otherwise it resets the shop layout
                                        // and leaves to the base menu. It also recounts owned
                                        // units so the factory list includes what was bought.
                                        if (k == 7) {
                                            if (backPressed) {
                                                confirmDialogKey(k);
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
                                            stageIndex = -1;
                                            ownedUnitCount = 0;
                                            for (int j1 = 0; j1 < unitTable.length; j1++) {
                                                if (unitTable[j1][6] == 1) {
                                                    ownedUnitCount++;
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
                                            stageIndex = -1;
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
                                        stageIndex = -1;
                                        saveCursor = 0;
                                    }
                                }
                                // Save slots run from 0 to 3 and stop at the ends.
                                switch (l) {
                                    case 1:
                                        if (saveSlot > 0) {
                                            saveSlot--;
                                            blinkTick = 0;
                                        }
                                        break;
                                    case 6:
                                        if (saveSlot < 3) {
                                            saveSlot++;
                                            blinkTick = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Key 6 first asks for confirmation. A second key 6 that
                                // `confirmDialogKey` accepts sets `saveFlag` and saves to the
                                // chosen slot, named by its number as text.
                                if (k == 6) {
                                    if (backPressed && confirmDialogKey(k)) {
                                        saveFlag = 1;
                                        saveGame(saveSlot + "");
                                        return;
                                    }
                                    if (!backPressed) {
                                        backPressed = true;
                                        messageShown = false;
                                        messageText = "ARE YOU SURE TO SAVE THE GAME?";
                                        blinkTick = 0;
                                        return;
                                    }
                                }
                                return;
                            default:
                                // Any other stage value passes both the raw key and the game
                                // action to `handleSubMenuKey`.
                                handleSubMenuKey(k, l);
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
}
