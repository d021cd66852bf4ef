/*
 * Routes every key press through a state machine kept in static fields: screenState picks the
 * screen, and subState, menuMode and selectedItem pick the page within it. keyPressed first
 * matches the cheat sequence on the raw code, then takes the code's absolute value and maps it
 * through the overriding getGameAction to small action numbers, so the menus test both the action
 * and the raw codes 21 and 22. The menu pages edit shared arrays such as playerProps,
 * missionLocks and battleOrder, and scrollTextPage scrolls the text pages. A pending yes/no
 * question is held in confirmPending with messageText, while errorShown blocks all keys once an
 * error message is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;


public final class GameCanvas extends Canvas implements StringTable, Runnable {

	public static int frameCounter = 0;
        public static boolean paused2 = false;
        public static boolean confirmingExit = false;
        /**
         * Toggled each time the whole cheatSequence is typed; while it is on, the 0 key on screen
         * 1 calls completeMission.
         */
        private static boolean cheatEnabled = false;
        // key codes of the cheat sequence, entered on the number pad
        private static int[] cheatSequence = new int[] {49, 57, 55, 55, 49, 49, 48, 54};
        /**
         * Number of cheatSequence keys matched in a row; a mismatch resets it to 0, and a full
         * match toggles cheatEnabled and resets it.
         */
        private static int cheatIndex = 0;
	public static boolean gameOverShown = false;
	private static boolean exitConfirmed = false;
	/**
	 * Set by the first confirm on main menu item 7 and cleared by key 22; a second confirm while
	 * it is set turns on exitConfirmed.
	 */
	private static boolean exitQuestionShown = false;
	private static SaveData saveStore;
	public static int bonus = 0;
	/**
	 * Main menu cursor, an index into StringTable.menuItems.
	 */
	private int menuCursor = 0;
	private static int comboCount;
	public static boolean gameActive;
	public static boolean inputLocked;
	public static int loadedCount;
	private int marqueeOffset = 0;
	/**
	 * While true, keyPressed drops every key before doing anything else; it is set together with
	 * an error in messageText (locked mission, not enough balance, empty slot), and nothing in
	 * this class clears it.
	 */
	private boolean errorShown = false;
	/**
	 * One row per unit: column 0 goes into battleOrder, columns 2 to 5 are the four stats raised
	 * on the upgrade page, column 6 is 1 once the unit is bought and 0 while it is for sale, and
	 * column 9 times 10 is its price.
	 */
	public static byte[][] playerProps;
	private String messageText = "";
	public static int currentMission;
	/**
	 * Open shop page: -1 is the top list, 0 the upgrade page, 1 mission select and 2 purchase; it
	 * is copied from shopCursor on confirm.
	 */
	private static int selectedItem;
	private static int cursorIndex;
	/**
	 * True while the question in messageText waits for an answer; the next confirm key acts on it,
	 * and key 22 cancels it.
	 */
	private boolean confirmPending = false;
	private int animStep;
	private static boolean gameOver;
	/**
	 * One entry per mission: -1 means locked, and 0 or more means unlocked and counts launches;
	 * launching a mission unlocks the next one if it is still -1.
	 */
	public static byte[] missionLocks;
	private boolean movingDown = false;
	private boolean entrySelected = false;
	/**
	 * Unit ids taken from playerProps column 0 for the next mission, with -1 for empty places; it
	 * is rebuilt from the bought units on every launch.
	 */
	private static byte[] battleOrder;
	public int lastLineIndex = 0;
	public static String mapName;
	/**
	 * Mission key for the next load: "0" for a new campaign, the mission index as text, or
	 * "train".
	 */
	public static String binName;
	private static int lastResult;
	private static boolean hasRecords;
	private static int barWidth;
	/**
	 * Row cursor on the upgrade page: 0 to 3 pick a stat, and 4 is the unit chooser row, which can
	 * be reached only while no points are pending.
	 */
	private static int statRow;
	/**
	 * Pending stat increases per slot on the upgrade page, costing 60 each; they are applied and
	 * zeroed on confirm, and zeroed on leaving.
	 */
	private static int[] adjustments;
	/**
	 * Mission cursor on the mission page, kept within 0 to 4.
	 */
	private static int missionCursor;
	private static int colorPalette[];
	public static String playerName = "Van";
	static byte screenState;
	private static int loadStep;
	private static byte subState;
	private static int fadeColor;
	private static Image cachedIntroScreen;
	private static int frameLimit;
	private static boolean confirmSelected;
	private static boolean introPageOpen;
	private static Image cursorImage;
	private static int scrollOffset2;
	private static byte mode;
	static byte gameMode;
	private static int menuChoice;
	public static boolean mapLoaded;
	private static byte menuMode;
	/**
	 * Balance spent on upgrades and purchases; it gains bonus when menuMode 0 is left and is
	 * capped at 99999.
	 */
	private static int teamMoney;
	public static byte fontHeight;
	public static String statusText;
	public static int introStep;
	public static boolean isReady;
	private static boolean missionWon;
	private static int endTimer;
	/**
	 * Pixel offset of the text page; it always moves by fontHeight per line counted in
	 * scrolledLines.
	 */
	private int scrollOffset = 0;
	private int scrolledLines = 0;
	private int visibleLines = 7;
	/**
	 * Cursor on the shop's top list, wrapping over 0 to 3; entry 3 asks for confirmation instead
	 * of opening a page.
	 */
	private int shopCursor = 0;
	/**
	 * Index into playerProps of the unit being upgraded or offered for purchase.
	 */
	private static int unitRow;
	private static int backColor;
	/**
	 * Stepped by the purchase page; its remainder by the colorPalette length picks backColor.
	 */
	private static int paletteCounter;
	private static int bgOffset;
	
	/**
	 * Reached from screen 1 when cheatEnabled is set and the 0 key is pressed; it changes only
	 * gameMode and missionWon.
	 */
	public static void completeMission() {
		GameCanvas.gameMode = 6;
		missionWon = true;
	}

	/**
	 * Scrolls a text page by whole lines. Down stops once scrolledLines reaches lastLineIndex - visibleLines +
	 * 1: with lastLineIndex 10 and visibleLines 7 the limit is 4, so scrollOffset bottoms out at -4 *
	 * fontHeight. Up stops at 0. Actions 2 and 5 are ignored. The -21 action, which raw key 22
	 * maps to, leaves for the main menu.
	 */
	private void scrollTextPage(int action) {
		switch (action) {
		case -22:
		case 6:
			if (this.scrolledLines < this.lastLineIndex - this.visibleLines + 1) {
				this.scrolledLines++;
				this.scrollOffset -= fontHeight;
			}
			break;
		case 2:
			return;
		case 5:
			return;
		case -21:
			introPageOpen = false;
			subState = 1;
			saveStore = new SaveData();
			// The SaveData object is kept only long enough to read hasRecords, which the main menu
			// uses to skip item 1.
			hasRecords = saveStore.load("PlayerSave",false);
			saveStore = null;
			resetScroll();
			break;
		case 1:
			if (this.scrolledLines > 0) {
				this.scrolledLines--;
				this.scrollOffset += fontHeight;
			}
			break;
		}
	}

	/**
	 * The order of tests matters: errorShown blocks everything, the gameOverShown screen consumes every
	 * key, a pending exit accepts only 21, and only then is the key dispatched by screenState.
	 */
	protected final void keyPressed(int keyCode) {
            // A key that breaks the run is not tested again against the first entry, so it never
            // starts a new match itself.
            if (cheatSequence[cheatIndex] == keyCode) {
                cheatIndex++;
            } else {
                cheatIndex = 0;
            }

            if (cheatIndex == cheatSequence.length) {
                cheatEnabled = !cheatEnabled;
                cheatIndex = 0;
            }
		// Taking the absolute value makes a negative code and its positive counterpart behave the
		// same in every test below.
		keyCode = Math.abs(keyCode);
		int action = getGameAction(keyCode);
		if (errorShown) {
			return;
		} else if (gameOverShown) {
			// Every key is swallowed here until endTimer exceeds 20; after that, 22 returns to the
			// main menu and 21 reloads the mission named by binName.
			if (endTimer > 20) {
				if (keyCode == 22) {
					screenState = 0;
					subState = 1;
					gameMode = 0;
					menuChoice = -1;
					introPageOpen = false;
					mapLoaded = false;
					switchState((byte) 0);
					gameOverShown = false;
				}
				if (keyCode == 21) {
					// A new campaign and a launch of mission 0 both leave binName as "0", so 21
					// does nothing in those cases.
					if (!binName.equals("0")) {
						switchState((byte) 0);
						loadStep = 0;
						introStep = 2;
						screenState = 3;
						isReady = false;
						loadedCount = 0;
						mapLoaded = false;
						gameOver = true;
						gameOverShown = false;
					}
				}
			}
			return;
		}
          // A pending exit is accepted only with 21; any other key falls through to the normal
          // screen handling.
          if (confirmingExit && keyCode == 21) {
            screenState = 0;
            subState = 1;
            gameMode = 0;
            introPageOpen = false;
            mapLoaded = false;
            switchState((byte) 0);
            confirmingExit = false;
            return;
          }

          switch (screenState) {
             case 2:
                
         // In menuMode 0 any confirm moves on to the shop in menuMode 2, whose page is chosen by
         // selectedItem.
         switch(menuMode) {
            case 0:
               switch(action) {
               case -22:
               case 8:
                  menuMode = 2;
                  backColor = 0;
                  // Example: a balance of 99950 with a bonus of 100 gives 100050, which is capped
                  // to 99999.
                  teamMoney += bonus;
                  if(teamMoney > 99999) {
                     teamMoney = 99999;
                  }
                  break;
               default:
                  return;
               }
            case 1:
            default:
               break;
            case 2:
               switch(selectedItem) {
               case 0:
                  // Key 22 leaves the page, or only cancels a pending question, and drops all
                  // uncommitted points so they are never charged.
                  if(keyCode == 22) {
                     if(confirmPending || errorShown) {
                        confirmPending = false;
                        break;
                     }

                     selectedItem = -1;
                     barWidth = 10;
                     shopCursor = 0;

                     for(int slot = 0; slot < adjustments.length; ++slot) {
                        adjustments[slot] = 0;
                     }
                  }

                  switch(action) {
                  case -22:
                  case 8:
                     if(confirmPending && handleSoftKey(keyCode)) {
                        // Points are applied only while the cursor is on a stat row. Each slot
                        // adds its pending count to stat column slot + 2 and costs 60: pending
                        // {2,1,0,0} raises columns 2 and 3 and takes 180.
                        if(statRow < 4) {
                           int cost = 0;

                           for(int slot = 0; slot < adjustments.length; ++slot) {
                              cost += adjustments[slot] * 60;
                              // The byte compound assignment narrows silently; the total stays in
                              // range because increments stop once stat plus pending reaches 99.
                              playerProps[unitRow][slot + 2] += adjustments[slot];
                              adjustments[slot] = 0;
                           }

                           teamMoney -= cost;
                        }
                     } else if(!confirmPending && adjustments != null && adjustments[0] + adjustments[1] + adjustments[2] + adjustments[3] > 0) {
                        confirmPending = true;
                        messageText = "\u0422\u044b \u0443\u0432\u0435\u0440\u0435\u043d?";
                        marqueeOffset = 0;
                     }
                     break;
                  case 1:
                     if(!confirmPending && !errorShown) {
                        int cost = 0;

                        for(int slot = 0; slot < adjustments.length; ++slot) {
                           cost += adjustments[slot] *  60;
                        }

                        // Moving up wraps to row 3 while points are pending and to the unit row 4
                        // otherwise, so the unit cannot be switched while points are uncommitted.
                        --statRow;
                        if(statRow < 0) {
                           statRow = cost > 0?3:4;
                        }
                     }
                     break;
                  case 2:
                     if(!confirmPending && !errorShown) {
                        if(statRow < 4) {
                           if(adjustments[statRow] > 0) {
                              --adjustments[statRow];
                           }
                        } else{
                           // On the unit row, left walks backwards with wraparound to the previous
                           // bought unit; the loop goes once around the array at most, so with no
                           // bought unit it ends back where it started.
                           for(int n = 0; n < playerProps.length; ++n) {
                              --unitRow;
                              if(unitRow < 0) {
                                 unitRow = playerProps.length - 1;
                              }

                              if(playerProps[unitRow][6] ==  1) {
                                 break;
                              }
                           }
                        }
                     }
                     break;
                  case 5:
                     if(!confirmPending && !errorShown) {
                        if(statRow < 4) {
                           int cost = 0;

                           for(int slot = 0; slot < adjustments.length; ++slot) {
                              cost += adjustments[slot] *  60;
                           }

                           // One more point is allowed only if the balance covers it after the
                           // pending cost and the stat stays below 99. With teamMoney 200 and 120
                           // pending, 200 - 120 = 80 >= 60, so it is allowed; with 150 pending it
                           // is not.
                           if(teamMoney - cost >=  60 && adjustments[statRow] + playerProps[unitRow][statRow + 2] < 99) {
                              ++adjustments[statRow];
                           }
                        } else{
                           for(int n = 0; n < playerProps.length; ++n) {
                              ++unitRow;
                              if(unitRow >= playerProps.length) {
                                 unitRow = 0;
                              }

                              if(playerProps[unitRow][6] == 1) {
                                 break;
                              }
                           }
                        }
                     }
                     break;
                  case 6:
                     if(!confirmPending && !errorShown) {
                        int cost = 0;
                        for(int slot = 0; slot < adjustments.length; ++slot) {
                           cost += adjustments[slot] * 60;
                        }

                        ++statRow;
                        // Moving down wraps to 0 past row 3 while points are pending, and past row
                        // 4 otherwise.
                        if(statRow > (cost > 0?3:4)) {
                           statRow = 0;
                        }
                     }
                  }
                  break;
               case 1:
                  if(keyCode == 22) {
                     if(confirmPending || errorShown) {
                        confirmPending = false;
                        break;
                     }

                     selectedItem = -1;
                     barWidth = 10;
                     shopCursor = 0;
                     animStep = 0;
                  }

                  switch(action) {
                     case -22:
                     case 8:
                        // A confirmed launch raises the mission's count, opens the next locked
                        // mission, copies the bought units into battleOrder in playerProps order,
                        // and switches to screen 3 with the loaders reset.
                        if(confirmPending && handleSoftKey(keyCode)) {
                           if(missionLocks[missionCursor] > -1) {
                              binName = missionCursor + "";
                              missionLocks[missionCursor]++;
                              // Unlocking requires the next entry to be exactly -1, so a count
                              // already at 0 or above is never reset.
                              if(missionCursor < missionLocks.length - 1 && missionLocks[missionCursor + 1] == -1) {
                                 missionLocks[missionCursor + 1] = 0;
                              }
                           }

                           screenState = 3;
                           int orderIndex = 0;

                           for(int unit = 0; unit < playerProps.length; ++unit) {
                              if(playerProps[unit][6] ==  1) {
                                 battleOrder[orderIndex] = playerProps[unit][0];
                                 ++orderIndex;
                              }
                           }

                           currentMission = missionCursor;
                           loadedCount = 0;
                           mapLoaded = false;
                           loadStep = 0;
                           return;
                        }

                        // A locked mission sets the blocking error through errorShown instead of
                        // asking.
                        if(!confirmPending && missionCursor < missionLocks.length) {
                           if(missionLocks[missionCursor] >  -1) {
                              confirmPending = true;
                              messageText = "\u0422\u044b \u0443\u0432\u0435\u0440\u0435\u043d?";
                              marqueeOffset = 0;
                           } else{
                              errorShown = true;
                              messageText = "\u041c\u0438\u0441\u0441\u0438\u044f \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u0430.";
                           }
                        }
                        break;
                     case 1:
                        if(!confirmPending && !errorShown) {
                           if(missionCursor > 0) {
                              --missionCursor;
                           }

                           barWidth = 0;
                        }
                        break;
                     case 6:
                        if(!confirmPending && !errorShown) {
                           if(missionCursor < 4) {
                              ++missionCursor;
                           }

                           barWidth = 0;
                        }
                  }
                  break;
               case 2:
                  switch(action) {
                     case -22:
                     case 8:
                        if(confirmPending && handleSoftKey(keyCode)) {
                           // The price is column 9 times 10. If the balance covers it, the unit is
                           // marked bought, the cost is taken, and the cursor steps to the
                           // previous unit still for sale, so the bought unit is not offered
                           // again.
                           if(teamMoney - playerProps[unitRow][9] *  10 >= 0) {
                              playerProps[unitRow][6] = 1;
                              teamMoney -= playerProps[unitRow][9] *  10;

                              for(int n = 0; n < playerProps.length; ++n) {
                                 --unitRow;
                                 if(unitRow < 0) {
                                    unitRow = playerProps.length - 1;
                                 }

                                 if(playerProps[unitRow][6] ==  0) {
                                    break;
                                 }
                              }

                              ++paletteCounter;
                              // Math.abs is applied after %, because Java's remainder keeps the
                              // sign of paletteCounter: with paletteCounter -5 and 4 colours, -5 % 4 = -1,
                              // which gives index 1.
                              backColor = colorPalette[Math.abs(paletteCounter % colorPalette.length)];
                           } else{
                              errorShown = true;
                              messageText = "\u0423 \u0442\u0435\u0431\u044f \u043d\u0435\u0442 \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u0435\u043d\u0435\u0433.";
                           }
                        } else if(!confirmPending && playerProps[unitRow][6] != 1) {
                           confirmPending = true;
                           messageText = "\u0422\u044b \u0443\u0432\u0435\u0440\u0435\u043d?";
                           marqueeOffset = 0;
                        }
                        break;
                     case 1:
                     default:
                        break;
                     case 2:
                        if(!confirmPending && !errorShown) {
                           for(int n = 0; n < playerProps.length; ++n) {
                              --unitRow;
                              if(unitRow < 0) {
                                 unitRow = playerProps.length - 1;
                              }

                              if(playerProps[unitRow][6] ==  0) {
                                 break;
                              }
                           }

                           ++paletteCounter;
                           backColor = colorPalette[Math.abs(paletteCounter % colorPalette.length)];
                        }
                        break;
                     case 5:
                        if(!confirmPending && !errorShown) {
                           for(int n = 0; n < playerProps.length; ++n) {
                              ++unitRow;
                              if(unitRow >= playerProps.length) {
                                 unitRow = 0;
                              }

                              if(playerProps[unitRow][6] ==  0) {
                                 break;
                              }
                           }

                           --paletteCounter;
                           backColor = colorPalette[Math.abs(paletteCounter % colorPalette.length)];
                        }
                  }

                  // Key 22 returns to the top list and resets unitRow and statRow, unless a
                  // question is pending, in which case it only cancels it.
                  if(keyCode == 22) {
                     if(!confirmPending && !errorShown) {
                        selectedItem = -1;
                        barWidth = 10;
                        shopCursor = 0;
                        unitRow = 0;
                        statRow = 0;
                     } else{
                        confirmPending = false;
                     }
                  }
                  break;
               case 3:
                  break;
               default:
                  switch(action) {
                     case -22:
                     case 8:
                        if(confirmPending) {
                           // The exit question is recognised by comparing messageText with the
                           // literal set by key 22 below, so both literals must stay identical.
                           if(messageText.equals("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?")) {
                              confirmPending = false;
                              screenState = 0;
                              subState = 1;
                              gameMode = 0;
                              menuChoice = -1;
                              introPageOpen = false;
                              mapLoaded = false;
                              // Refreshes hasRecords from the PlayerSave record and then calls
                              // save on the same SaveData object before the main menu is shown.
                              saveStore = new SaveData();
                              hasRecords = saveStore.load("PlayerSave",false);
                              saveStore.save();
                              saveStore = null;
                              break;
                           }
                        } else if(shopCursor != 3) {
                           // Opening a page starts the cursor on the unit row (statRow 4); the
                           // purchase page also steps unitRow to a unit still for sale, while
                           // the others start at unit 0.
                           selectedItem = shopCursor;
                           statRow = 4;
                           backColor = 65280;
                           bgOffset = 0;
                           if(selectedItem ==  2) {
                              for(int n = 0; n < playerProps.length; ++n) {
                                 --unitRow;
                                 if(unitRow < 0) {
                                    unitRow = playerProps.length - 1;
                                 }

                                 if(playerProps[unitRow][6] == 0) {
                                    break;
                                 }
                              }
                           } else{
                              unitRow = 0;
                           }
                        }

                        // Entry 3 needs two confirms: the first asks the question, and the second
                        // sets lastResult to 1 when handleSoftKey accepts the key.
                        if(shopCursor ==  3) {
                           if(confirmPending && handleSoftKey(keyCode)) {
                              lastResult = 1;
                              break;
                           }

                           if(!confirmPending) {
                              confirmPending = true;
                              messageText = "\u0422\u044b \u0443\u0432\u0435\u0440\u0435\u043d?";
                              marqueeOffset = 0;
                           }
                        }
                        break;
                     case 1:
                        if(!confirmPending) {
                           --shopCursor;
                           if(shopCursor < 0) {
                              shopCursor = 3;
                           }

                           barWidth = 10;
                        }
                        break;
                     case 5:
                     default:
                        break;
                     case 6:
                        if(!confirmPending) {
                           ++shopCursor;
                           if(shopCursor > 3) {
                              shopCursor = 0;
                           }

                           barWidth = 10;
                        }
                  }

                  // This runs after the action switch, so key 22 on the top list opens the exit
                  // question or closes whichever one is pending.
                  if(keyCode == 22) {
                     confirmPending = !confirmPending;
                     messageText = "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?";
                     marqueeOffset = 0;
               }
            }
         }
      
         break;
      case 0:
         switch(subState) {
         case 0:
            // The splash ignores keys until comboCount exceeds frameLimit. After that, action 8 or
            // raw 21 (which maps to -22, not 8) sets confirmSelected and 22 clears it, and both
            // move on to the main menu.
            if(comboCount <= frameLimit) {
               break;
            }

            if(action == 8 || keyCode == 21) {
               confirmSelected = true;
               subState = 1;
            }

            if(keyCode == 22) {
               confirmSelected = false;
               subState = 1;
            }
            break;
         case 1:
            // introPageOpen is set by menu item 0 and marks the intro text page: keys scroll it, and a
            // confirm action goes on below.
            if(introPageOpen) {
               scrollTextPage(action);
               if(action != 8 && action != -22) {
                  break;
               }

               // confirming on the intro text starts a new campaign
               mapName = "0";
               binName = "0";
               inputLocked = true;

               // Every mission is locked except the first two, the starting order holds units 1
               // and 2, and screen 3 is entered with loadedCount and loadStep reset.
               for(int slot = 0; slot < missionLocks.length; ++slot) {
                  missionLocks[slot] = -1;
               }

               missionLocks[1] = 0;
               missionLocks[0] = 0;
               currentMission = 0;
               battleOrder = new byte[]{1, 2, -1, -1, -1, -1};
               screenState = 3;
               loadedCount = 0;
               loadStep = 0;
               initUnitStats();
               // The cached intro image and the cursor image are released before the menus are
               // left.
               cachedIntroScreen = null;
               cursorImage = null;
               return;
            }

            // Up and down move the cursor with wraparound, skipping item 1 when there is no
            // PlayerSave record and skipping null menu entries; the inner loop applies both rules
            // once per entry.
            switch(action) {
            case 1:
            case 2:
               if(menuCursor > 0) {
                  --menuCursor;
                  for(int n = 0; n < StringTable.menuItems.length; ++n) {
                     if(menuCursor < 0) {
                        menuCursor = StringTable.menuItems.length;
                     }
                     if(!hasRecords) {
                         if(menuCursor ==  1) {
                             --menuCursor;
                        }
                     }
                        if(StringTable.menuItems[menuCursor] == null) {
                             --menuCursor;
                        }
                  }
               } else{
                  menuCursor = StringTable.menuItems.length - 1;
               }
               scrollOffset2 = 0;
               marqueeOffset = 0;
               break;
            case 5:
            case 6:
               if(menuCursor < StringTable.menuItems.length - 1) {
                  ++menuCursor;

                  for(int n = 0; n < StringTable.menuItems.length; ++n) {
                     if(menuCursor >= StringTable.menuItems.length) {
                        menuCursor = 0;
                     }

                     if(!hasRecords) {
                         if(menuCursor ==  1) {
                             ++menuCursor;
                        }
                     }

                     if(StringTable.menuItems[menuCursor] == null) {
                          ++menuCursor;
                     }
                  }
               } else{
                  menuCursor = 0;
               }
               scrollOffset2 = 0;
               marqueeOffset = 0;
            }

            // Confirm runs the highlighted item: 0 opens the intro text, 1 continues from
            // PlayerSave, 2 starts training with binName "train", 3, 4 and 6 open text pages
            // titled from menuItems, and 7 handles the exitQuestionShown entry.
            if(action ==  8 || action == -22) {
               switch(menuCursor) {
               case 0:
                  introPageOpen = true;
                  playerName = "Van";

                  statusText = "\u0412\u0432\u0435\u0434\u0435\u043D\u0438\u0435: = ROBOT BATTLE TACTICS - \u044D\u0442\u043E " +
                          " \u0441\u0442\u0440\u0430\u0442\u0435\u0433\u0438\u0447\u0435\u0441\u043A\u0430\u044F \u0438\u0433\u0440\u0430, \u043E\u0441\u043D\u043E\u0432\u0430\u043D\u043D\u0430\u044F" +
                          " \u043D\u0430 \u0431\u0438\u043E\u0445\u0438\u043C\u0438\u0447\u0435\u0441\u043A\u043E\u0439 \u0444\u0443\u0442\u0443\u0440\u0438\u0441\u0442\u0441\u043A\u043E\u0439 \u0432\u043E\u0439\u043D\u0435. " +
                          "\u0422\u044B \u043C\u043E\u0436\u0435\u0448\u044C \u043D\u0430\u0441\u043B\u0430\u0436\u0434\u0430\u0442\u044C\u0441\u044F " +
                          "\u0441\u0440\u0430\u0436\u0435\u043D\u0438\u0435\u043C \u0438 \u0443\u0447\u0430\u0441\u0442\u0432\u043E\u0432\u0430\u0442\u044C" +
                          " \u0432 \u0432\u043E\u0439\u043D\u0435, \u043A\u043E\u043D\u0442\u0440\u043E\u043B\u0438\u0440\u0443\u044F \u0440\u0430\u0437\u043B\u0438\u0447\u043D\u044B\u0445 " +
                          "\u0440\u043E\u0431\u043E\u0442\u043E\u0432. == " +
                          "\u041A\u043E\u043D\u0442\u0440\u043E\u043B\u044C: = 1. \u0418\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439 " +
                          "\u043F\u0430\u0434 \u043D\u0430\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u0438\u044F \u0438\u043B\u0438 " +
                          "\u043A\u043B\u0430\u0432\u0438\u0448\u0438 2,4,6,8, \u0447\u0442\u043E\u0431\u044B \u0434\u0432\u0438\u0433\u0430\u0442\u044C \u043A\u0443\u0440\u0441\u043E\u0440. " +
                          "=2. \u041D\u0430\u0436\u0438\u043C\u0430\u0439 \u043A\u043B\u0430\u0432\u0438\u0448\u0443 \u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044F, " +
                          "\u043B\u0435\u0432\u044B\u0439 \u043A\u0443\u0440\u0441\u043E\u0440 \u0438\u043B\u0438 " +
                          "\u043A\u043B\u0430\u0432\u0438\u0448\u0443 5, \u0447\u0442\u043E\u0431\u044B \u043F\u043E\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0442\u044C. " +
                          "=3. \u041D\u0430\u0436\u0438\u043C\u0430\u0439 \u043F\u0440\u0430\u0432\u044B\u0439 \u043A\u0443\u0440\u0441\u043E\u0440, " +
                          "\u0447\u0442\u043E\u0431\u044B \u0432\u043E\u0437\u0432\u0440\u0430\u0449\u0430\u0442\u044C\u0441\u044F. == " +
                          "\u0418\u043D\u0441\u0442\u0440\u0443\u043A\u0446\u0438\u0438: = 1. " +
                          "\u0420\u043E\u0431\u043E\u0442\u044B \u043C\u043E\u0433\u0443\u0442 " +
                          "\u043D\u0430\u043A\u0430\u043F\u043B\u0438\u0432\u0430\u0442\u044C \u044D\u043D\u0435\u0440\u0433\u0438\u044E, \u043A\u043E\u0433\u0434\u0430 \u043E\u043D\u0438 \u0430\u0442\u0430\u043A\u0443\u044E\u0442 " +
                          "\u0438\u043B\u0438 \u043A\u043E\u0433\u0434\u0430 \u0438\u0445 \u0430\u0442\u0430\u043A\u0443\u044E\u0442. \u041A\u0430\u043A " +
                          "\u0442\u043E\u043B\u044C\u043A\u043E \u044D\u043D\u0435\u0440\u0433\u0438\u044F \u043D\u0430\u043F\u043E\u043B\u043D\u044F\u0435\u0442\u0441\u044F, \u043E\u043D\u0438 \u043C\u043E\u0433\u0443\u0442 " +
                          "\u0440\u0435\u0430\u043B\u0438\u0437\u043E\u0432\u0430\u0442\u044C \u0421\u041F\u0415\u0426\u0418\u0410\u041B\u042C\u041D\u0423\u042E " +
                          "\u0430\u0442\u0430\u043A\u0443, \u043A\u043E\u0442\u043E\u0440\u0430\u044F \u043F\u0440\u0438\u0447\u0438\u043D\u044F\u0435\u0442 " +
                          "\u0431\u043E\u043B\u044C\u0448\u0435 \u0432\u0440\u0435\u0434\u0430. = 2. " +
                          "\u0410\u0442\u0430\u043A\u0438 \u0431\u044B\u0432\u0430\u044E\u0442\u0442 \u0440\u0430\u0437\u043B\u0438\u0447\u043D\u044B\u0435, \u0441\u043E\u0433\u043B\u0430\u0441\u043D\u043E \u0441\u0442\u043E\u0440\u043E\u043D\u0435, " +
                          "\u0441 \u043A\u043E\u0442\u043E\u0440\u043E\u0439 \u043E\u043D\u0438 \u043E\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u043B\u044F\u044E\u0442\u0441\u044F. \u041F\u043E\u0441\u0442\u0430\u0440\u0430\u0439\u0441\u044F " +
                          "\u0430\u0442\u0430\u043A\u043E\u0432\u0430\u0442\u044C \u0441\u0437\u0430\u0434\u0438, \u0447\u0442\u043E\u0431\u044B \u043F\u0440\u0438\u0447\u0438\u043D\u044F\u0442\u044C " +
                          "\u0431\u043E\u043B\u044C\u0448\u0435 \u0432\u0440\u0435\u0434\u0430.";

                  // Only the part before the first colon is kept, upper-cased, as statusText.
                  int titleEnd = statusText.indexOf(":");
                  statusText = statusText.substring(0, titleEnd).toUpperCase();
                  break;
               case 1:
                  loadGame("PlayerSave");
                  loadStep = 1;
                  introStep = 2;
                  screenState = 3;
                  menuMode = 2;
                  isReady = false;
                  loadedCount = 0;
                  mapLoaded = false;
                  gameOver = true;
                  break;
               case 2:
                  mapName = "0";
                  binName = "train";
                  screenState = 3;
                  loadedCount = 0;
                  loadStep = 0;
                  initUnitStats();
                  break;
               case 3:
                  subState = 4;
                  statusText = StringTable.menuItems[3];
                  break;
               case 4:
                  subState = 5;
                  fadeColor = 255;
                  statusText = StringTable.menuItems[4];
                  break;
               case 5:
               default:
                  break;
               case 6:
                  subState = 6;
                  fadeColor = 16711680;
                  statusText = StringTable.menuItems[6];
                  break;
               case 7:
                  if(exitQuestionShown) {
                     exitConfirmed = true;
                  }

                  exitQuestionShown = true;
               }
            }

            // While exitQuestionShown is set, the cursor is pinned to item 7, and only key 22 releases it.
            if(exitQuestionShown) {
               menuCursor = 7;
            }

            if(keyCode ==  22 && exitQuestionShown) {
               exitQuestionShown = false;
               return;
            }
            break;
         case 3:
            switch(action) {
            case -22:
            case 8:
               // Confirm loads slot cursorIndex only while entrySelected is set, which up and down
               // both clear; a slot named EMPTY raises the blocking error instead.
               if(entrySelected) {
                  if(StringTable.slotNames[cursorIndex].equals("EMPTY")) {
                     errorShown = true;
                     messageText = "\u041f\u0443\u0441\u0442\u043e";
                     break;
                  }

                  // Slots are read under their index as the record name, unlike the PlayerSave
                  // record used by item 1.
                  loadGame("" + cursorIndex);
                  loadStep = 1;
                  introStep = 2;
                  screenState = 3;
                  menuMode = 2;
                  isReady = false;
                  loadedCount = 0;
                  mapLoaded = false;
                  gameOver = true;
               }
               break;
            case 1:
               movingDown = false;
               entrySelected = false;
               if(cursorIndex > 0) {
                  --cursorIndex;
                  marqueeOffset = 0;
               }
               break;
            case 6:
               movingDown = true;
               entrySelected = false;
               if(cursorIndex < 3) {
                  ++cursorIndex;
                  marqueeOffset = 0;
               }
               break;
            default:
               break;
            }

            if(keyCode == 22) {
               subState = 1;
            }
            break;
         case 2:
         default:
            break;
         // Text pages 4, 5 and 6 only scroll, and they leave through scrollTextPage.
         case 4:
         case 5:
            scrollTextPage(action);
            return;
         case 6:
            scrollTextPage(action);
            return;
         }
      
         break;
      case 1:
         // After the absolute value is taken, the character literal '0' is compared as its code;
         // this key acts only while cheatEnabled is set.
         if(cheatEnabled && keyCode ==  '0') {
                 completeMission();
             }

         switch(mode) {
         case 0:
         default:
            break;
         case 1:
            // Keys reach handleKey in mode 1 unless paused2 is set while gameActive is false.
            if(paused2 && !gameActive) {
               break;
            }

            handleKey(action, keyCode);
         }
      }

   }

   /**
    * Overrides Canvas.getGameAction with a fixed table in place of the device mapping. Raw 1, 2,
    * 5, 6 and KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8 give 1, 2, 5, 6, the values of Canvas.UP,
    * LEFT, RIGHT and DOWN. Raw 20 or 53 give 8, the value of Canvas.FIRE; 11 or 21 give -22; and
    * 22 gives -21. Any other key returns 10000, which matches no case in the menus.
    */
   public final int getGameAction(int nKeyCode) {
      int action = 10000;
      switch(nKeyCode) {
      case 1:
      case KEY_NUM2:
         action = 1;
         break;
      case 2:
      case KEY_NUM4:
         action = 2;
         break;
      case 5:
      case KEY_NUM6:
         action = 5;
         break;
      case 6:
      case KEY_NUM8:
         action = 6;
         break;
      case 20:
      case 53:
         action = 8;
         break;
      case 11:
      case 21:
         action = -22;
         break;
      case 22:
         action = -21;
         break;
      default:
         break;
      }

      return action;
   }

   protected final void keyReleased(int keyCode) {
      getGameAction(Math.abs(keyCode));
   }

}
