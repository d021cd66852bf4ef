/*
 * Routes key presses for a tile-based unit game. handleKey acts only in mode 1, and there branches
 * on gameMode: 0 moves a map cursor and picks units, 2 waits on endTimer, 4 is a three-entry pause
 * menu, and 5 is the command screen for currentUnit. Nearly all state is static and shared with
 * the rest of the canvas, so a key press mostly moves map's cursor, swaps currentUnit or
 * activeUnit, calls Unit.setState, and resets counters such as menuSpread, barOffset and slideStep for
 * the next frame. Ending any aiming overlay replaces GameMap.fog with a fresh zeroed grid of
 * GameMap.rowCount by GameMap.colCount. Map-mode keys and keys on gameMode 11 or 13 also reach
 * gameLevel.handleKey, whose exceptions are printed and swallowed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The static fields carry game, menu and unit-selection state that every method reads and writes.
 * Only errorShown and messageText belong to the instance; they hold a one-off notice set when a
 * command is refused.
 */
public final class GameCanvas extends Canvas implements StringTable, Runnable {
   /**
    * Unit standing on the tile being aimed at during actions 10 and 11; set to null whenever
    * aiming ends or is cancelled, and may be null while aiming over an empty tile.
    */
   public static Unit activeUnit;
   public static GameInfo gameInfo;
   public static int tickCount = 0;
   public static boolean paused = false;
   public static boolean soundEnabled = false;
   public static boolean vibrationEnabled = false;
   private static boolean exitConfirmed = false;
   private static SaveStore saveStore;
   /**
    * Page of cooldowns chosen on the kind-7 screen; LEFT/UP and RIGHT/DOWN wrap it so it stays
    * within 0..3.
    */
   private static int pageIndex;
   /**
    * Four counters, one per page; on the kind-7 screen LEFT adds one and RIGHT subtracts one from
    * cooldowns[pageIndex].
    */
   private static int[] cooldowns = new int[4];
   public static byte[] cursorPos = new byte[2];
   static GameCanvas instance;
   public static boolean gameActive;
   static byte screenState;
   private static int loadStep;
   private static byte subState;
   private static int fadeColor;
   private static boolean introPageOpen;
   /**
    * Top-level input mode; handleKey reacts only to mode 1 and ignores every other value.
    */
   private static byte mode;
   public static boolean enemyTurn;
   public static boolean inputLocked;
   /**
    * Screen inside mode 1: 0 map cursor, 2 timed end screen, 4 pause menu, 5 command screen for
    * currentUnit. Keys on 11 and 13 are passed to gameLevel.
    */
   static byte gameMode;
   /**
    * Slot index where the NUM3 unit cycle resumes; it steps by one index per read and goes back to
    * 0 after the slot whose nextSlot is -1.
    */
   private static int cycleSlot;
   /**
    * Pause-menu entry that is open, or -1 when the entry list (or no menu) has focus.
    */
   private static int menuChoice;
   /**
    * Highlighted pause-menu entry; direction keys wrap it within 0..2.
    */
   private static int dialogChoice;
   /**
    * Holds a unit kind: copied from currentUnit.kind when FIRE is pressed on a unit in map mode,
    * and set to 0 or 1 by command-screen actions.
    */
   private static int selectedCell;
   /**
    * Command chosen by direction keys on a kind-0 command screen (0..3), or -1 just after the
    * screen opens, when FIRE does nothing.
    */
   private static int actionIndex;
   /**
    * Set by action -21 on a kind-0 command screen; while it is true FIRE there does not run
    * actionIndex, and a kind-3 cancel clears it.
    */
   private static boolean isAiming;
   /**
    * Choice 0..3 on a kind-3 unit's combat menu, run on FIRE; direction keys pick 0, 1 and 3 only
    * while the unit has ammo above zero.
    */
   private static int combatAction;
   public static Unit currentUnit;
   public static Unit hoveredUnit;
   /**
    * Facing before a key is tried as a direction in action 12, put back when the key gives -1.
    */
   private static byte savedDirection;
   private static int menuSpread;
   /**
    * returnX and returnY keep the tile the unit stood on when its command screen opened, so a
    * kind-3 cancel can move it back.
    */
   private static int returnX;
   private static int returnY;
   private static int statPanelSlide;
   private static int panelOffsetY;
   /**
    * Guards entry into unit state 7: set when state 7 starts, cleared by action -21, and FIRE in
    * the generic path enters state 7 only while it is false.
    */
   private static boolean statPanelOpen;
   /**
    * gameMode saved when the pause menu opens and restored when it closes without leaving the
    * game.
    */
   private static int pausedGameMode;
   public static int imageIndex;
   public static String[] actorNames;
   public static Image backgroundImage2;
   public static int loadedCount;
   public static boolean mapLoaded;
   private static byte menuMode;
   private static int cursorIndex;
   private static boolean gameOver;
   public static GameMap map;
   public static GameLevel gameLevel;
   public static int screenWidth;
   public static int screenHeight;
   public static byte fontHeight;
   public static String statusText;
   public static int introStep;
   public static boolean isReady;
   /**
    * Set when a command is refused; messageText then holds the text of the reason.
    */
   private boolean errorShown = false;
   private String messageText = "";
   /**
    * gameMode 2 ignores keys until this value is above 20.
    */
   private static int endTimer;
   private static int barOffset;
   private static Image bottomPanelImage;
   public static boolean actionActive;
   private static boolean hasRecords;
   private static int slideStep;
   private static int openSlideStep;
   public static byte levelReturnMode;

   /**
    * action is matched against values equal to the Canvas game actions UP (1), LEFT (2), RIGHT
    * (5), DOWN (6) and FIRE (8), plus -21 and -22; key is a raw code, where 51 equals
    * Canvas.KEY_NUM3 and 21 and 22 act as confirm and back on the end and pause screens. Returns
    * early only after opening the pause menu or a successful forward to gameLevel.
    */
   private void handleKey(int action, int key) {
      switch(mode) {
      case 1:
         // With a game running outside the pause menu, action -21 with no menu entry open is
         // dropped entirely, so it never reaches the gameLevel forwarding at the end.
         if (gameMode != 4 && gameActive && action == -21 && menuChoice == -1) {
            break;
         }

         // Action -22 opens the pause menu from any screen but the menu itself: the current
         // gameMode goes into pausedGameMode so closing can restore it, and the highlight starts on
         // entry 0. Returning here keeps the key from reaching gameLevel.
         if (action == -22 && menuChoice == -1 && gameMode != 4) {
            pausedGameMode = gameMode;
            gameMode = 4;
            dialogChoice = 0;
            return;
         }

         // While a game is active only the pause menu is handled here; every other screen acts
         // only when gameActive is false.
         if (!gameActive || gameMode == 4) {
            modeSwitch:
            switch(gameMode) {
            case 0:
               if (action == -22 && menuChoice == -1) {
                  pausedGameMode = gameMode;
                  gameMode = 4;
                  dialogChoice = 0;
                  return;
               }

               // enemyTurn blocks all map-mode handling, including unit cycling, unit selection
               // and the call to gameLevel.
               if (!enemyTurn) {
                  // remapKey and then keyToDirection turn the action into a direction 0..3, each
                  // applied with moveCursor; any other result leaves the cursor alone.
                  switch(keyToDirection(remapKey(action))) {
                  case 0:
                     moveCursor((byte)0);
                     break;
                  case 1:
                     moveCursor((byte)1);
                     break;
                  case 2:
                     moveCursor((byte)2);
                     break;
                  case 3:
                     moveCursor((byte)3);
                     break;
                  default:
                     break;
                  }

                  // NUM3 jumps the cursor to the next usable unit. cycleSlot advances one index
                  // per read instead of following nextSlot, and wraps to 0 after the slot whose
                  // nextSlot is -1: with slots 0, 1, 2 and nextSlot[2] == -1, reads go 0, 1, 2, 0.
                  // Dead units and units in state 4 are passed over; after one read per slot of the
                  // table with none found, the cursor stays.
                  if (key == 51) {
                     Unit unit;
                     int tries = 0;
                     // Cycle to the next unit that is alive and not in state 4
                     do {
                        unit = (Unit)GameMap.units.get(cycleSlot);
                        ++cycleSlot;
                        if (GameMap.units.nextSlot[cycleSlot - 1] == -1) {
                           cycleSlot = 0;
                        }
                     } while((unit.dead || unit.state == 4) && ++tries < 100);

                     if (!unit.dead && unit.state != 4) {
                        currentUnit = unit;
                        map.setCursor(unit.tileX, unit.tileY);
                     }
                  }

                  if (!gameActive) {
                     currentUnit = null;
                     // The unit is looked up by the id stored in map.cellIds at the cursor; a null
                     // result is handled below as an empty tile.
                     currentUnit = (Unit)GameMap.units.findById(map.cellIds[map.cursorY][map.cursorX]);
                     if (action == 8) {
                        // A unit marked skipped cannot be reopened unless isReady is set; this
                        // break leaves the gameMode switch, so gameLevel also does not see the
                        // key.
                        if (currentUnit != null && currentUnit.skipped && !isReady) {
                           break;
                        }

                        if (currentUnit == null) {
                           // FIRE on an empty tile only sets the status line.
                           statusText = "Карта";
                        } else {
                           // The assignment records the unit's kind in selectedCell as a side
                           // effect; only a kind-0 unit goes on to open the command screen, any
                           // other kind is dropped to null.
                           if (currentUnit != null && (selectedCell = currentUnit.kind) != 0) {
                              currentUnit = null;
                           }

                           // Opening the command screen starts with no command chosen (actionIndex
                           // -1) and a blank status line, and saves the unit's tile in
                           // returnX/returnY for a later cancel.
                           if (currentUnit != null) {
                              gameMode = 5;
                              actionIndex = -1;
                              statusText = null;
                              menuSpread = 0;
                              openSlideStep = 1;
                              returnX = currentUnit.tileX;
                              returnY = currentUnit.tileY;
                           }
                        }
                     }

                     // The level gets the action as both arguments; a failure inside it is printed
                     // and input handling continues.
                     try {
                        gameLevel.handleKey(action, action);
                     } catch (Exception ex) {
                        ex.printStackTrace();
                     }
                  }
               }
               break;
            case 2:
               // Keys are ignored until endTimer passes 20: at 20 a press does nothing, at 21 it
               // is handled.
               if (endTimer > 20) {
                  // Key 22 goes back to screenState 0 with map mode and no open menu entry, then
                  // releases resources with argument 0.
                  if (key == 22) {
                     screenState = 0;
                     subState = 1;
                     gameMode = 0;
                     menuChoice = -1;
                     introPageOpen = false;
                     mapLoaded = false;
                     releaseResources((byte)0);
                  }

                  // Key 21 releases resources first, then reloads through loadGame with
                  // cursorIndex as a decimal string (cursorIndex 3 gives "3") and sets the screen,
                  // intro and menu fields for that restart with isReady false.
                  if (key == 21) {
                     releaseResources((byte)0);
                     loadGame("" + cursorIndex);
                     loadStep = 1;
                     introStep = 2;
                     isReady = false;
                     screenState = 3;
                     menuMode = 2;
                     loadedCount = 0;
                     mapLoaded = false;
                     gameOver = true;
                  }
               }
               break;
            case 4:
               // menuChoice -1 reaches default, which drives the entry list; entry 0 never stays
               // open because opening it closes the menu at once.
               switch(menuChoice) {
               case 0:
                  break;
               case 1:
                  // Entry 1 closes on key 22 or FIRE, yet every key, the closing one included, is
                  // still passed to scrollTextPage.
                  if (key == 22 || action == 8) {
                     menuChoice = -1;
                  }

                  scrollTextPage(action);
                  break;
               case 2:
                  // Entry 2 waits for confirmation: key 22 backs out to the list, and only key 21
                  // or FIRE continues to the exit below.
                  if (key == 22) {
                     menuChoice = -1;
                  }

                  if (key != 21 && action != 8) {
                     break;
                  }

                  // Leaving resets screen and menu state and releases resources, then re-reads
                  // hasRecords by opening SaveStore with false as its second argument; the store
                  // is closed and the reference dropped straight away.
                  screenState = 0;
                  subState = 1;
                  gameMode = 0;
                  menuChoice = -1;
                  introPageOpen = false;
                  mapLoaded = false;
                  releaseResources((byte)0);
                  saveStore = new SaveStore();
                  hasRecords = saveStore.open("DongLei", false);
                  saveStore.close();
                  saveStore = null;
                  break;
               default:
                  // Key 22 on the list closes the menu and returns to the screen saved in
                  // pausedGameMode.
                  if (key == 22) {
                     menuChoice = -1;
                     gameMode = (byte)pausedGameMode;
                  }

                  switch(action) {
                  // Action -22 or FIRE opens the highlighted entry after setting fadeColor to 255
                  // and resetting scroll. Opening entry 0 closes the menu straight away and
                  // returns to the saved screen.
                  case -22:
                  case 8:
                     menuChoice = dialogChoice;
                     fadeColor = 255;
                     resetScroll();
                     if (menuChoice == 0) {
                        menuChoice = -1;
                        gameMode = (byte)pausedGameMode;
                     }
                     break;
                  // UP/LEFT move the highlight back and RIGHT/DOWN forward, wrapping within 0..2:
                  // from 0, UP goes to 2; from 2, DOWN goes to 0.
                  case 1:
                  case 2:
                     --dialogChoice;
                     if (dialogChoice < 0) {
                        dialogChoice = 2;
                     }
                     break;
                  case 5:
                  case 6:
                     ++dialogChoice;
                     if (dialogChoice > 2) {
                        dialogChoice = 0;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               }
               break;
            case 5:
               // Commands act only while the unit is not in state 1 and not locked; the break
               // after this block leaves the gameMode switch, so the generic handling below runs
               // only for units in state 1 or locked.
               if (currentUnit.state != 1 && !currentUnit.locked) {
                  // The unit's kind decides which command set the keys drive.
                  switch(currentUnit.kind) {
                  case 0:
                     switch(action) {
                     // Action -21 drops the command choice, sets menuSpread 36 and slideStep 1, gives
                     // fog a fresh zeroed grid and sets isAiming, which from then on keeps FIRE
                     // from running commands here.
                     case -21:
                        selectedCell = 0;
                        menuSpread = 36;
                        slideStep = 1;
                        GameMap.fog = null;
                        GameMap.fog = new byte[GameMap.rowCount][GameMap.colCount];
                        isAiming = true;
                        break;
                     // Direction keys pick a command: UP picks 0; LEFT needs ammo and picks 1,
                     // labelled differently for unitType 3; RIGHT needs ammo and a unitType other
                     // than 5 and picks 3; DOWN picks 2 without touching the status line.
                     case 1:
                        actionIndex = 0;
                        statusText = "Двигать";
                        break;
                     case 2:
                        if (currentUnit.ammo > 0) {
                           actionIndex = 1;
                           statusText = "Нападать";
                           if (currentUnit.unitType == 3) {
                              statusText = "Ремонт";
                           }
                        }
                        break;
                     case 5:
                        if (currentUnit.ammo > 0 && currentUnit.unitType != 5) {
                           actionIndex = 3;
                           statusText = "Проверить";
                        }
                        break;
                     case 6:
                        actionIndex = 2;
                        break;
                     // FIRE runs the chosen command unless isAiming is set; with actionIndex still
                     // -1 nothing happens.
                     case 8:
                        if (!isAiming) {
                           switch(actionIndex) {
                           case 0:
                              // Command 0 calls attack with the unit's facing, true and -1 and
                              // hides the action menu. The path is dropped only while selectedCell
                              // is not yet 1, so a second press keeps the path set up after the
                              // first.
                              currentUnit.attack(currentUnit.facing, true, -1);
                              actionActive = false;
                              hideActionMenu();
                              if (selectedCell != 1) {
                                 currentUnit.path = null;
                                 selectedCell = 1;
                                 slideStep = 1;
                              }
                              break;
                           case 1:
                              // Command 1 hides the action menu and moves the unit to state 3 with
                              // its counters reset.
                              actionActive = false;
                              hideActionMenu();
                              currentUnit.setState((byte)3);
                              menuSpread = 0;
                              barOffset = 0;
                              break;
                           case 2:
                              // Command 2 resets the counters and fog before putting the unit in
                              // state 6.
                              menuSpread = 0;
                              barOffset = 0;
                              slideStep = 1;
                              GameMap.fog = null;
                              GameMap.fog = new byte[GameMap.rowCount][GameMap.colCount];
                              currentUnit.setState((byte)6);
                              break;
                           case 3:
                              // Command 3 does the same state-7 setup as the generic FIRE handler
                              // further down, including setting statPanelOpen.
                              currentUnit.setState((byte)7);
                              menuSpread = 0;
                              statPanelOpen = true;
                              panelOffsetY = 0;
                              statPanelSlide = 0;
                              break;
                           default:
                              break;
                           }
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  // Kind 1 moves the cursor along currentUnit.route. Each direction asks
                  // findNeighbor for the adjacent tile and accepts it only if route has an entry
                  // with the same x and y: if findNeighbor returns [4, 4] and route holds {4, 4},
                  // the cursor moves there, otherwise it stays.
                  case 1:
                     switch(action) {
                     // Action -21 cancels the move: path dropped, cursor back on the unit, state
                     // 0, selectedCell back to the unit's kind, slideStep 6 and a fresh fog grid.
                     case -21:
                        currentUnit.path = null;
                        map.setCursor(currentUnit.tileX, currentUnit.tileY);
                        currentUnit.setState((byte)0);
                        selectedCell = currentUnit.kind;
                        menuSpread = 0;
                        barOffset = 0;
                        slideStep = 6;
                        GameMap.fog = null;
                        GameMap.fog = new byte[GameMap.rowCount][GameMap.colCount];
                        break;
                     case 1: {
                        byte[] target = map.findNeighbor(map.cursorX, map.cursorY, (byte)0, (byte)-1);
                        if (target != null) {
                           // The break inside this loop ends only the route scan, once a matching
                           // entry has moved the cursor.
                           for(int i = 0; i < currentUnit.route.length; ++i) {
                              if (currentUnit.route[i][0] == target[0] && currentUnit.route[i][1] == target[1]) {
                                 map.cursorX = target[0];
                                 map.cursorY = target[1];
                                 map.setCursor(target[0], target[1]);
                                 break;
                              }
                           }
                        }
                        break;
                     }
                     case 2: {
                        byte[] target = map.findNeighbor(map.cursorX, map.cursorY, (byte)2, (byte)-1);
                        if (target != null) {
                           for(int i = 0; i < currentUnit.route.length; ++i) {
                              if (currentUnit.route[i][0] == target[0] && currentUnit.route[i][1] == target[1]) {
                                 map.cursorX = target[0];
                                 map.cursorY = target[1];
                                 map.setCursor(target[0], target[1]);
                                 break;
                              }
                           }
                        }
                        break;
                     }
                     case 5: {
                        byte[] target = map.findNeighbor(map.cursorX, map.cursorY, (byte)3, (byte)-1);
                        if (target != null) {
                           for(int i = 0; i < currentUnit.route.length; ++i) {
                              if (currentUnit.route[i][0] == target[0] && currentUnit.route[i][1] == target[1]) {
                                 map.cursorX = target[0];
                                 map.cursorY = target[1];
                                 map.setCursor(target[0], target[1]);
                                 break;
                              }
                           }
                        }
                        break;
                     }
                     case 6: {
                        byte[] target = map.findNeighbor(map.cursorX, map.cursorY, (byte)1, (byte)-1);
                        if (target != null) {
                           for(int i = 0; i < currentUnit.route.length; ++i) {
                              if (currentUnit.route[i][0] == target[0] && currentUnit.route[i][1] == target[1]) {
                                 map.cursorX = target[0];
                                 map.cursorY = target[1];
                                 map.setCursor(target[0], target[1]);
                                 break;
                              }
                           }
                        }
                        break;
                     }
                     case 8:
                        // FIRE hands the move over to Unit.finish and resets the animation
                        // counters.
                        currentUnit.finish();
                        menuSpread = 0;
                        barOffset = 0;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 3:
                     // Cancel before any sub-action starts: the unit's old cell is marked -128
                     // before its tile changes, and its id is written into the cell at
                     // returnX/returnY after refresh, so cellIds and the unit's tile stay in step.
                     // All aiming state is then cleared.
                     if (action == -21 && currentUnit.action == 0) {
                        map.cellIds[currentUnit.tileY][currentUnit.tileX] = -128;
                        currentUnit.tileX = (byte)returnX;
                        currentUnit.tileY = (byte)returnY;
                        currentUnit.refresh();
                        map.cellIds[currentUnit.tileY][currentUnit.tileX] = currentUnit.unitId;
                        map.setCursor(currentUnit.tileX, currentUnit.tileY);
                        currentUnit.setState((byte)0);
                        currentUnit.action = 0;
                        activeUnit = null;
                        currentUnit.path = null;
                        selectedCell = 0;
                        GameMap.fog = null;
                        menuSpread = 0;
                        slideStep = 1;
                        GameMap.fog = new byte[GameMap.rowCount][GameMap.colCount];
                        isAiming = false;
                     }

                     // The unit's action picks the sub-screen: 10 and 11 aim at a target tile, 12
                     // aims in a direction, anything else is the combat menu.
                     switch(currentUnit.action) {
                     case 10:
                     case 11:
                        switch(action) {
                        // Cancelling the aim returns the unit to state 3 with the cursor back on
                        // it and a fresh fog grid.
                        case -21:
                           currentUnit.action = 0;
                           activeUnit = null;
                           currentUnit.setState((byte)3);
                           map.setCursor(currentUnit.tileX, currentUnit.tileY);
                           menuSpread = 0;
                           barOffset = 0;
                           slideStep = 1;
                           GameMap.fog = null;
                           GameMap.fog = new byte[GameMap.rowCount][GameMap.colCount];
                           break;
                        case 1: {
                           // The cursor moves only onto tiles whose fog value is -1 or 1;
                           // activeUnit follows whatever unit stands there, possibly null, and
                           // currentUnit.move gets the same direction.
                           byte[] target = map.findNeighbor(map.cursorX, map.cursorY, (byte)0, (byte)-1);
                           if (target != null && (GameMap.fog[target[1]][target[0]] == -1 || GameMap.fog[target[1]][target[0]] == 1)) {
                              map.cursorX = target[0];
                              map.cursorY = target[1];
                              activeUnit = map.unitAt(target[0], target[1]);
                              map.setCursor(target[0], target[1]);
                              currentUnit.move((byte)0);
                           }
                           break;
                        }
                        case 2: {
                           byte[] target = map.findNeighbor(map.cursorX, map.cursorY, (byte)2, (byte)-1);
                           if (target != null && (GameMap.fog[target[1]][target[0]] == -1 || GameMap.fog[target[1]][target[0]] == 1)) {
                              map.cursorX = target[0];
                              map.cursorY = target[1];
                              activeUnit = map.unitAt(target[0], target[1]);
                              map.setCursor(target[0], target[1]);
                              currentUnit.move((byte)2);
                           }
                           break;
                        }
                        case 5: {
                           byte[] target = map.findNeighbor(map.cursorX, map.cursorY, (byte)3, (byte)-1);
                           if (target != null && (GameMap.fog[target[1]][target[0]] == -1 || GameMap.fog[target[1]][target[0]] == 1)) {
                              map.cursorX = target[0];
                              map.cursorY = target[1];
                              activeUnit = map.unitAt(target[0], target[1]);
                              map.setCursor(target[0], target[1]);
                              currentUnit.move((byte)3);
                           }
                           break;
                        }
                        case 6: {
                           byte[] target = map.findNeighbor(map.cursorX, map.cursorY, (byte)1, (byte)-1);
                           if (target != null && (GameMap.fog[target[1]][target[0]] == -1 || GameMap.fog[target[1]][target[0]] == 1)) {
                              map.cursorX = target[0];
                              map.cursorY = target[1];
                              activeUnit = map.unitAt(target[0], target[1]);
                              map.setCursor(target[0], target[1]);
                              currentUnit.move((byte)1);
                           }
                           break;
                        }
                        case 8:
                           // A fog value of 1 under the cursor, an empty tile, or a dead target is
                           // refused with errorShown and a message; the message text differs for
                           // unitType 3.
                           if (GameMap.fog[map.cursorY][map.cursorX] == 1) {
                              errorShown = true;
                              if (currentUnit.unitType != 3) {
                                 messageText = "Нет врагов в поле зрения.";
                              } else {
                                 messageText = "Нет друзей в поле зрения.";
                              }
                           } else {
                              Unit target;
                              if ((target = map.unitAt(map.cursorX, map.cursorY)) == null) {
                                 errorShown = true;
                                 if (currentUnit.unitType != 3) {
                                    messageText = "Нет врагов в поле зрения.";
                                 } else {
                                    messageText = "Нет друзей в поле зрения.";
                                 }
                              }

                              if (target != null) {
                                 // Units other than unitType 3 also need the target to be in state
                                 // 1.
                                 if (target.dead || target.state != 1 && currentUnit.unitType != 3) {
                                    errorShown = true;
                                    if (currentUnit.unitType != 3) {
                                       messageText = "Нет врагов в поле зрения.";
                                    } else {
                                       messageText = "Нет друзей в поле зрения.";
                                    }
                                 } else if (currentUnit.tileX == target.tileX && currentUnit.tileY == target.tileY && currentUnit.unitType == 3) {
                                    errorShown = true;
                                    messageText = "Нет друзей в поле зрения.";
                                 } else if (target.state == 1 && currentUnit.state == 0 && currentUnit.unitType == 3) {
                                    errorShown = true;
                                    messageText = "Ты не можешь исправить врага.";
                                 } else {
                                    // An accepted target clears the overlay. The target's new
                                    // state depends on canReach with the unit's ammo and on
                                    // unitType: type 3 always gives state 10 and cooldown 13;
                                    // other types give 8 when reachable or 4 when not, each with
                                    // cooldown 20. The unit then goes to state 6 and leaves
                                    // aiming.
                                    menuSpread = 0;
                                    barOffset = 0;
                                    slideStep = 1;
                                    GameMap.fog = null;
                                    GameMap.fog = new byte[GameMap.rowCount][GameMap.colCount];
                                    if (target.canReach(currentUnit.ammo)) {
                                       if (currentUnit.unitType == 3) {
                                          target.setState((byte)10);
                                          currentUnit.setCooldown(13);
                                       } else {
                                          target.setState((byte)8);
                                          currentUnit.setCooldown(20);
                                       }
                                    } else if (currentUnit.unitType == 3) {
                                       target.setState((byte)10);
                                       currentUnit.setCooldown(13);
                                    } else {
                                       target.setState((byte)4);
                                       currentUnit.setCooldown(20);
                                    }

                                    currentUnit.setState((byte)6);
                                    currentUnit.action = 0;
                                    activeUnit = null;
                                 }
                              }
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     case 12:
                        // Every key is first tried as a facing; when it maps to -1 the earlier
                        // direction is put back, so non-direction keys leave the facing as it was.
                        savedDirection = currentUnit.direction;
                        currentUnit.direction = keyToDirection(remapKey(action));
                        if (currentUnit.direction == -1) {
                           currentUnit.direction = savedDirection;
                        }

                        switch(action) {
                        case -21:
                           currentUnit.action = 0;
                           activeUnit = null;
                           currentUnit.setState((byte)3);
                           map.setCursor(currentUnit.tileX, currentUnit.tileY);
                           break;
                        case 1: {
                           byte[] target;
                           // The cursor moves only when waitTurns is 0 and the fog value there is
                           // -1 or 1. The labelled breaks leave the whole gameMode switch, so the
                           // reset after this switch runs only for cancel and an accepted FIRE.
                           if (currentUnit.waitTurns == 0 && (target = map.findNeighbor(map.cursorX, map.cursorY, (byte)0, (byte)-1)) != null && (GameMap.fog[target[1]][target[0]] == -1 || GameMap.fog[target[1]][target[0]] == 1)) {
                              map.cursorX = target[0];
                              map.cursorY = target[1];
                              map.setCursor(target[0], target[1]);
                           }
                           break modeSwitch;
                        }
                        case 2: {
                           byte[] target;
                           if (currentUnit.waitTurns == 0 && (target = map.findNeighbor(map.cursorX, map.cursorY, (byte)2, (byte)-1)) != null && (GameMap.fog[target[1]][target[0]] == -1 || GameMap.fog[target[1]][target[0]] == 1)) {
                              map.cursorX = target[0];
                              map.cursorY = target[1];
                              map.setCursor(target[0], target[1]);
                           }
                           break modeSwitch;
                        }
                        case 5: {
                           byte[] target;
                           if (currentUnit.waitTurns == 0 && (target = map.findNeighbor(map.cursorX, map.cursorY, (byte)3, (byte)-1)) != null && (GameMap.fog[target[1]][target[0]] == -1 || GameMap.fog[target[1]][target[0]] == 1)) {
                              map.cursorX = target[0];
                              map.cursorY = target[1];
                              map.setCursor(target[0], target[1]);
                           }
                           break modeSwitch;
                        }
                        case 6: {
                           byte[] target;
                           if (currentUnit.waitTurns == 0 && (target = map.findNeighbor(map.cursorX, map.cursorY, (byte)1, (byte)-1)) != null && (GameMap.fog[target[1]][target[0]] == -1 || GameMap.fog[target[1]][target[0]] == 1)) {
                              map.cursorX = target[0];
                              map.cursorY = target[1];
                              map.setCursor(target[0], target[1]);
                           }
                           break modeSwitch;
                        }
                        case 8:
                           // FIRE needs hasTargets to accept the unit's targets; otherwise a
                           // message is set and the labelled break skips the reset below.
                           if (!hasTargets(currentUnit.targets)) {
                              errorShown = true;
                              if (currentUnit.unitType != 3) {
                                 messageText = "Нет врагов в поле зрения.";
                              } else {
                                 messageText = "Нет друзей в поле зрения.";
                              }
                              break modeSwitch;
                           }

                           // An accepted FIRE ends aiming and puts the unit in state 6.
                           currentUnit.action = 0;
                           activeUnit = null;
                           map.setCursor(map.cursorX, map.cursorY);
                           currentUnit.setState((byte)6);
                           if (currentUnit.direction == -1) {
                              currentUnit.direction = savedDirection;
                           }
                           break;
                        default:
                           break modeSwitch;
                        }

                        // Reached only from cancel and an accepted FIRE in action 12: counters
                        // reset and fog replaced.
                        menuSpread = 0;
                        barOffset = 0;
                        slideStep = 1;
                        GameMap.fog = null;
                        GameMap.fog = new byte[GameMap.rowCount][GameMap.colCount];
                        break;
                     default:
                        // Direction keys choose combatAction: UP, LEFT and RIGHT only while ammo
                        // is above zero, DOWN always. FIRE then runs the choice.
                        switch(action) {
                        case 1:
                           if (currentUnit.ammo > 0) {
                              combatAction = 0;
                           }
                           break;
                        case 2:
                           if (currentUnit.ammo > 0) {
                              combatAction = 1;
                           }
                           break;
                        case 5:
                           if (currentUnit.ammo > 0) {
                              combatAction = 3;
                           }
                           break;
                        case 6:
                           combatAction = 2;
                           break;
                        case 8:
                           switch(combatAction) {
                           // Choice 0 needs energy above zero. unitType 2 and 3 call the
                           // two-argument attack; other types pass a third argument of 1 when
                           // weapon is above 1 and 0 otherwise (weapon 2 gives 1, weapon 1 gives
                           // 0). The unit then waits in action 11 with actionActive set.
                           case 0:
                              if (currentUnit.energy > 0) {
                                 if (currentUnit.unitType != 2 && currentUnit.unitType != 3) {
                                    currentUnit.attack(currentUnit.weapon, false, currentUnit.weapon > 1 ? 1 : 0);
                                 } else {
                                    currentUnit.attack(currentUnit.weapon, false);
                                 }

                                 currentUnit.action = 11;
                                 currentUnit.nextAction = 11;
                                 actionActive = true;
                              } else {
                                 errorShown = true;
                                 messageText = "У тебя нет достаточно энергии.";
                              }
                              break;
                           case 1:
                              // Choice 1 fires the same way without an energy check and sets
                              // action 10.
                              if (currentUnit.unitType != 2 && currentUnit.unitType != 3) {
                                 currentUnit.attack(currentUnit.weapon, false, currentUnit.weapon > 1 ? 1 : 0);
                              } else {
                                 currentUnit.attack(currentUnit.weapon, false);
                              }

                              actionActive = true;
                              currentUnit.action = 10;
                              currentUnit.nextAction = 10;
                              break;
                           case 2:
                              // Choice 2 puts the unit in state 6 after replacing fog.
                              currentUnit.setState((byte)6);
                              GameMap.fog = null;
                              GameMap.fog = new byte[GameMap.rowCount][GameMap.colCount];
                              break;
                           case 3:
                              // Choice 3: types other than 2 and 3 attack as above, type 3 attacks
                              // with weapon + 1, and type 2 makes no attack call; all then set
                              // action 12.
                              if (currentUnit.unitType != 2 && currentUnit.unitType != 3) {
                                 currentUnit.attack(currentUnit.weapon, false, currentUnit.weapon > 1 ? 1 : 0);
                              }

                              if (currentUnit.unitType == 3) {
                                 currentUnit.attack(currentUnit.weapon + 1, false);
                              }

                              actionActive = true;
                              currentUnit.action = 12;
                              currentUnit.nextAction = 12;
                              break;
                           default:
                              break;
                           }
                           break;
                        default:
                           break;
                        }
                        break;
                     }
                     break;
                  case 6:
                     // Kind 6 steers with direction keys through move, using the same
                     // key-to-direction mapping as the aiming screens.
                     switch(action) {
                     case 1:
                        currentUnit.move((byte)0);
                        break;
                     case 2:
                        currentUnit.move((byte)2);
                        break;
                     case 5:
                        currentUnit.move((byte)3);
                        break;
                     case 6:
                        currentUnit.move((byte)1);
                        break;
                     case 8:
                        // FIRE marks the unit skipped and returns to map mode. The loop follows
                        // nextSlot from firstSlot and selects the first unit in state 0 that is
                        // alive and not kind 6; if none qualifies, currentUnit stays the skipped
                        // unit.
                        gameMode = 0;
                        currentUnit.skipped = true;
                        int slot = GameMap.units.firstSlot;

                        // Select the next idle, living unit that is not of kind 6
                        while(slot != -1) {
                           Unit unit;
                           if ((unit = (Unit)GameMap.units.get(slot)).state == 0 && !unit.dead && unit.kind != 6) {
                              map.setCursor(unit.tileX, unit.tileY);
                              currentUnit = unit;
                              break;
                           }

                           slot = GameMap.units.nextSlot[slot];
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 7:
                     // Action -21 here only clears statPanelOpen; it does not leave the screen.
                     if (action == -21) {
                        statPanelOpen = false;
                     }

                     // UP and DOWN wrap pageIndex within 0..3 (from 0, UP goes to 3); LEFT and
                     // RIGHT change the selected cooldown by one.
                     switch(action) {
                     case 1:
                        --pageIndex;
                        if (pageIndex < 0) {
                           pageIndex = 3;
                        }
                        break;
                     case 2:
                        ++cooldowns[pageIndex];
                        break;
                     case 5:
                        --cooldowns[pageIndex];
                        break;
                     case 6:
                        ++pageIndex;
                        if (pageIndex > 3) {
                           pageIndex = 0;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               }

               // Reached only when currentUnit is in state 1 or locked. UP and DOWN set
               // actionIndex to 0 or 1; FIRE enters state 7 only while statPanelOpen is false.
               switch(action) {
               case 1:
                  actionIndex = 0;
                  break;
               case 6:
                  actionIndex = 1;
                  break;
               case 8:
                  if (!statPanelOpen) {
                     currentUnit.setState((byte)7);
                     menuSpread = 0;
                     statPanelOpen = true;
                     panelOffsetY = 0;
                     statPanelSlide = 0;
                  }
                  break;
               default:
                  break;
               }

               // Action -21 on a kind-7 unit only clears statPanelOpen; for any other kind it returns
               // to map mode.
               if (action == -21 && currentUnit.kind == 7) {
                  statPanelOpen = false;
                  break;
               }

               if (action == -21) {
                  gameMode = 0;
               }
               break;
            default:
               break;
            }
         }

         // Screens 11 and 13 also pass the key on to the level
         if (gameMode != 11 && gameMode != 13) {
            break;
         }

         // The return after a successful call and the break after a failure both end the method;
         // the break only keeps control from falling into default.
         try {
            gameLevel.handleKey(action, action);
            return;
         } catch (Exception ex) {
            ex.printStackTrace();
            break;
         }
      default:
         break;
      }
   }
}
