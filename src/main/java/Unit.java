/*
 * Models one piece on the battle grid: its cell, stats, facing, sprite and a numeric state that
 * picks what it does and draws each frame. A unit is built, fed by readUnitData, readWaypoints and
 * readEvents, then placed on the shared GameBoard; after that the game loop calls update for
 * movement and draw for animation. Range searches fill reachCells and the shared areaMarks and
 * attackCells, which the area attack in draw later reads. Hits go through takeHit, which sets
 * hpChange; setState queues the hit unit, and draw and drawDamage play the effect and bar and then
 * dequeue it. Scripted events are keyed by kind and run through runEvent.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most static fields are shared by every unit: the board, the hit queue, the effect animations and
 * attackCells. A call on one unit therefore changes what all others see.
 */
public final class Unit {
   /**
    * Set false when a unit enters state 8 and set true again by clearIfIdle once the unit is taken
    * off the board.
    */
   public static boolean deathHandled;
   public boolean moving = false;
   /**
    * Loaded once by the first constructor. It is handed to AnimatedSprite.altImage1 when a phase 1
    * unit draws. A load failure leaves it null.
    */
   public static Image smokeImage;
   public String typeName = "";
   /**
    * Pixel multipliers for one movement frame. shiftScreen moves x by a direction delta times
    * moveSpeed and y by a delta times moveStep, so the defaults of 8 and 4 give 8 by 4 pixels a
    * frame.
    */
   public byte moveSpeed;
   public byte moveStep;
   /**
    * Constructor index plus one. It is the value written into cellUnitIds, stored negated in
    * cellOverlay, pushed onto hitQueue and used to drop the unit from unitList.
    */
   public byte id;
   public byte unitType;
   /**
    * Assigned by every constructor, so all units use the board passed to the most recent one.
    */
   public static GameBoard map;
   /**
    * Pixel centre of the current cell as set by centerPos. shiftScreen and applyShake then move it
    * while the unit walks.
    */
   public int screenX;
   public int screenY;
   public AnimatedSprite sprite;
   /**
    * Effect animations created by the first constructor and shared by all units. baozhouAnim is
    * created on the first state 12 draw.
    */
   public static AnimatedSprite smokeAnim;
   public static AnimatedSprite roleAnim;
   public static AnimatedSprite hpAnim;
   public static AnimatedSprite baozhouAnim;
   /**
    * State held before the last setState call. drawDamage returns a surviving unit to it and state
    * 13 restores it.
    */
   public byte prevState;
   /**
    * jumpTo passes it to occupy as the blocked flag. When a walk ends, a set flag reverses facing
    * and is cleared.
    */
   public boolean rerouted;
   /**
    * Direction index 0 to 3. It indexes the screen and scroll tables and dirEffect, and selects
    * the sprite sequence (4 plus facing while walking).
    */
   public byte facing;
   public boolean inactive;
   /**
    * Frames spent in the current cell step. With stepsPerMove 1, the first frame picks the cell
    * and shifts, and the second shifts again and arrives. That makes two shifts per cell, or 16 by
    * 8 pixels at default speed.
    */
   public byte stepCount;
   public byte stepsPerMove;
   /**
    * Cells as two-byte arrays [x, y]. The walk starts at the last element and moves towards index
    * 0.
    */
   public Vector path;
   /**
    * Camp 0 units gain progress, are spared by the area attack and take no damage in training.
    * Camp 1 units do not drag the cursor while walking.
    */
   public byte camp = 4;
   /**
    * After a range call, one row per reached cell with the unit's own cell first. Each row starts
    * with x and y.
    */
   public byte[][] reachCells;
   /**
    * Cells a single move may cover. stepAlongPath stops the walk when stepsTaken reaches it.
    * moveCost is kept at ten times this value.
    */
   public int stepLimit = 4;
   public int moveCost = 40;
   public int attackRange = 4;
   public int attackPower = 10;
   public int hp;
   public int defense;
   public int dodgeRate;
   public Unit target;
   public int maxHp = 100;
   /**
    * Signed change from the last takeHit, negative for damage. drawHpBar drains it towards zero by
    * 4 a frame to animate the bar.
    */
   public int hpChange;
   /**
    * The damage value before it is capped to maxHp and to the remaining hp.
    */
   public int lastDamage;
   public int frameCount;
   public boolean loopAnim;
   public byte[] rawData;
   public Unit linked;
   public int attackCount;
   public boolean loopable;
   /**
    * Frame counter for the phase 1 drift. It runs up to frameLimit and wraps to 0 only when
    * loopable is set.
    */
   public byte frameLimit;
   public byte frame;
   /**
    * Counter for the floating damage text. It restarts at 0 when the hit effect ends and attacking
    * turns on.
    */
   public int hitFrame;
   /**
    * Turned on when the hit effect finishes. From then on draw hands the unit to Game.damageUnit
    * so the damage popup is drawn.
    */
   public boolean attacking;
   public boolean idle = true;
   public boolean spinning = false;
   public boolean paused = false;
   /**
    * Up to four ring cells found by the last range search of any unit. Further matches are
    * dropped.
    */
   public static int[][] attackCells;
   /**
    * Cell being entered during the current step. It is copied to gridX and gridY on arrival.
    */
   public byte[] nextCell = new byte[2];
   /**
    * Indexed by facing. mapShift is the negation of screenDelta, so a visible unit's on-screen
    * position stays fixed while the map scrolls under it.
    */
   public static final byte[] screenDeltaX;
   public static final byte[] screenDeltaY;
   public static final byte[] mapShiftX;
   public static final byte[] mapShiftY;
   /**
    * Chooses the draw and update behaviour. It becomes -128 after clearIfIdle, which matches no
    * draw case.
    */
   public byte state;
   public boolean moveDone = false;
   /**
    * Frame counter of the state 5 approach. It is shared by all units and reset to 0 when the
    * approach ends.
    */
   public static int moveCounter;
   public boolean hasStarted;
   /**
    * Values 11 and 12 switch takeHit to other damage or heal formulas. The area attack sets it to
    * -1 when it finishes.
    */
   public byte skillIndex = 0;
   public byte skillType = 0;
   /**
    * Lets the menu switch to state 3 only once per hit sequence. drawDamage resets it.
    */
   public static boolean warned;
   public byte hopDir;
   /**
    * Cell coordinates on the board, used as column then row.
    */
   public byte gridX;
   public byte gridY;
   public boolean blocksCell;
   /**
    * Chooses the grid layer. Unplaced units live in cellUnitIds under their id, and placed units
    * live in cellOverlay under the negated id.
    */
   public boolean placed = false;
   /**
    * While true, each movement frame also scrolls the map with this unit.
    */
   public boolean visible = true;
   /**
    * Phase 0 units run the state machine in draw. Phase 1 units only draw a drifting sprite. The
    * phase also selects the record layout in readUnitData.
    */
   public byte phase;
   public boolean pathActive;
   public boolean unfilledTeammate = false;
   public int rank = 1;
   public byte[][] tiles;
   public Vector waypoints;
   /**
    * Event kind codes 0, 1 and 2. Their string forms are the keys of eventScripts and
    * eventConditions.
    */
   public static byte pulseEvent;
   public static byte updateEvent;
   public static byte removeEvent;
   public Hashtable eventScripts;
   public Hashtable eventConditions;
   private static byte[] eventKinds;
   public boolean finished = false;
   public boolean smokeDone = false;
   public int effectX = 0;
   public int effectY = 0;
   public int shakeFrame = 0;
   /**
    * Ids of units waiting for their hit effect. Only the last entry is drawn as active.
    */
   public static byte[] hitQueue;
   public static byte hitQueueSize;
   /**
    * Approach position in thousandths of a pixel, computed in state 5.
    */
   public int moveTargetX = 0;
   public int moveTargetY = 0;
   /**
    * Progress towards the next star. Each time progress reaches progressMax, one star is added.
    */
   public int progress = 0;
   public int progressMax = 50;
   public int stars = 0;
   public boolean actedThisTurn = false;
   /**
    * Index of the next path element to enter. Values below 0 mean the path is used up.
    */
   private short pathIndex;
   /**
    * Shake type per facing after a turning step. Facings 0 and 3 use type 2 (lift), and facings 1
    * and 2 use type 1 (drop).
    */
   private static final byte[] dirEffect;
   private boolean turned;
   public int stepsTaken = 0;
   /**
    * Last on-screen position computed by draw. The state 5 approach measures distances from it.
    */
   public int drawX;
   public int drawY;
   /**
    * One-shot vertical nudge that applyShake applies on the next cell arrival and then clears.
    */
   public byte shakeAmount;
   public byte shakeType;
   // Read and written by AiPlanner while it plans and runs the enemy turn.
   public byte[] attackTiles;
   public int aiFlags;
   public Unit nearestFoe;
   public boolean targetBlocked;
   public boolean retreated;
   public boolean autoActed;
   public boolean dimmed;
   public boolean invincible;
   public int effectRange;
   public int actionDelay;

   /**
    * The id is index plus one, so index 0 gives id 1. The hp of 100 is temporary, because
    * readUnitData later sets hp to the loaded maximum.
    */
   public Unit(GameBoard board, byte index, byte type) {
      this.moveSpeed = 8;
      this.moveStep = 4;
      this.stepsPerMove = 1;
      this.id = (byte)(index + 1);
      map = board;
      this.unitType = type;
      // The static animations exist after the first construction, so later units skip loading.
      if(smokeAnim == null) {
         smokeAnim = new AnimatedSprite("/res/smokeEffect.act", "/res/smokeEffect.png");
         roleAnim = new AnimatedSprite("/res/showRole.act", "/res/showRole.png");
         hpAnim = new AnimatedSprite("/res/incomeHp.act", "/res/incomeHp.png");
      }

      // A failed image load is only printed. smokeImage then stays null and the constructor still
      // finishes.
      try {
         if(smokeImage == null) {
            smokeImage = Game.loadImage("/res/smokeEffect.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // setState records the default state 0 as prevState and makes 0 the current state.
      this.setState((byte)0);
      this.finished = false;
      this.hp = 100;
      this.stars = 0;
      this.progress = 0;
   }

   // Flood-fills the cells reachable within moveRange and marks them on the areaMarks grid;
   // cells exactly ringDistance away are also recorded as attack cells.
   public final void markMoveRangeOnGrid(int moveRange, boolean blockFlag, int ringDistance) {
      // attackCells is replaced on every call, so ring cells from an earlier search are lost.
      attackCells = new int[4][2];
      int foundCount = 0;
      int cellCount = 0;
      if(this.reachCells != null) {
         // The grid is rebuilt for this search. Reachable cells hold -1, ring cells hold 1, and
         // the rest hold 0.
         GameBoard.areaMarks = null;
      }

      GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
      // Room for 256 cells. Each row holds x, y and the steps still left from that cell.
      this.reachCells = new byte[256][3];
      this.reachCells[0][0] = this.gridX;
      this.reachCells[0][1] = this.gridY;
      this.reachCells[0][2] = (byte)moveRange;
      GameBoard.areaMarks[this.gridY][this.gridX] = -1;
      ++cellCount;

      // Breadth-first search that uses reachCells itself as the queue. current walks the rows
      // while cellCount grows, so each cell is expanded once in order of distance.
      for(int current = 0; current < cellCount; ++current) {
         for(byte dir = 0; dir < 4; ++dir) {
            int seen = 0;
            byte remaining;
            // A cell with no steps left is not expanded, which limits the area to moveRange steps
            // from the start.
            if((remaining = this.reachCells[current][2]) >= 1) {
               byte[] neighbor;
               // A null neighbour means there is no step in that direction. The board's
               // hasPathBlock flag is cleared in that case.
               if((neighbor = map.findNextStep(this.reachCells[current][0], this.reachCells[current][1], dir, (byte)1)) == null) {
                  if(GameBoard.hasPathBlock) {
                     GameBoard.hasPathBlock = false;
                  }
               } else if(!map.isBlocked(neighbor[0], neighbor[1], blockFlag, true)) {
                  // Linear scan for a cell already in the list. The first discovery wins, and in
                  // breadth-first order it carries the most steps left.
                  for(int j = 0; j < cellCount; ++j) {
                     if(this.reachCells[j][0] == neighbor[0] && this.reachCells[j][1] == neighbor[1]) {
                        seen = 1;
                        break;
                     }
                  }

                  if(seen == 0) {
                     this.reachCells[cellCount][0] = neighbor[0];
                     this.reachCells[cellCount][1] = neighbor[1];
                     this.reachCells[cellCount][2] = (byte)(remaining - 1);
                     GameBoard.areaMarks[neighbor[1]][neighbor[0]] = -1;
                     // Ring cells lie exactly ringDistance steps out. For example, with moveRange
                     // 4 and ringDistance 1, the test matches cells with 3 steps left, which are
                     // the direct neighbours of the start.
                     if(remaining - 1 == moveRange - ringDistance) {
                        GameBoard.areaMarks[neighbor[1]][neighbor[0]] = 1;
                        if(foundCount < attackCells.length) {
                           attackCells[foundCount][0] = neighbor[0];
                           attackCells[foundCount][1] = neighbor[1];
                           ++foundCount;
                        }
                     }

                     ++cellCount;
                  }
               }
            }
         }
      }

      // System.arraycopy copies row references into trimmed. The rows therefore keep their
      // original three entries even though trimmed was allocated with two.
      byte[][] trimmed = new byte[cellCount][2];
      System.arraycopy(this.reachCells, 0, trimmed, 0, cellCount);
      this.reachCells = null;
      this.reachCells = trimmed;
   }

   /**
    * Same search as markMoveRangeOnGrid, but the shared areaMarks grid is left alone.
    */
   public final void markMoveRangeCells(int moveRange, boolean blockFlag, int ringDistance) {
      // Works like the grid-marking search. attackCells is still rebuilt, but areaMarks is neither
      // cleared nor written.
      attackCells = new int[4][2];
      int foundCount = 0;
      int cellCount = 0;
      this.reachCells = new byte[256][3];
      this.reachCells[0][0] = this.gridX;
      this.reachCells[0][1] = this.gridY;
      this.reachCells[0][2] = (byte)moveRange;
      ++cellCount;

      for(int current = 0; current < cellCount; ++current) {
         for(byte dir = 0; dir < 4; ++dir) {
            int seen = 0;
            byte remaining;
            if((remaining = this.reachCells[current][2]) >= 1) {
               byte[] neighbor;
               if((neighbor = map.findNextStep(this.reachCells[current][0], this.reachCells[current][1], dir, (byte)1)) == null) {
                  if(GameBoard.hasPathBlock) {
                     GameBoard.hasPathBlock = false;
                  }
               } else if(!map.isBlocked(neighbor[0], neighbor[1], blockFlag, true)) {
                  for(int j = 0; j < cellCount; ++j) {
                     if(this.reachCells[j][0] == neighbor[0] && this.reachCells[j][1] == neighbor[1]) {
                        seen = 1;
                        break;
                     }
                  }

                  if(seen == 0) {
                     this.reachCells[cellCount][0] = neighbor[0];
                     this.reachCells[cellCount][1] = neighbor[1];
                     this.reachCells[cellCount][2] = (byte)(remaining - 1);
                     // The same ring rule applies here, but a match only fills attackCells and
                     // marks nothing.
                     if(remaining - 1 == moveRange - ringDistance && foundCount < attackCells.length) {
                        attackCells[foundCount][0] = neighbor[0];
                        attackCells[foundCount][1] = neighbor[1];
                        ++foundCount;
                     }

                     ++cellCount;
                  }
               }
            }
         }
      }

      byte[][] trimmed = new byte[cellCount][2];
      System.arraycopy(this.reachCells, 0, trimmed, 0, cellCount);
      this.reachCells = null;
      this.reachCells = trimmed;
   }

   // Collects the straight lines of cells in the four directions, up to the given length.
   public final void markPathsOnGrid(int length, boolean blockFlag) {
      if(this.reachCells != null) {
         GameBoard.areaMarks = null;
      }

      int cellCount = 0;
      GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
      // One origin row plus up to four lines of length cells, so length must stay at 24 or below
      // to fit in 100 rows.
      this.reachCells = new byte[100][3];
      this.reachCells[0][0] = this.gridX;
      this.reachCells[0][1] = this.gridY;
      this.reachCells[0][2] = (byte)length;
      GameBoard.areaMarks[this.gridY][this.gridX] = -1;
      ++cellCount;

      // Each direction starts again from the unit's own cell, giving four straight lines.
      for(int dir = 0; dir < 4; ++dir) {
         byte x = this.reachCells[0][0];
         byte y = this.reachCells[0][1];

         for(int step = 0; step < length; ++step) {
            byte[] neighbor = map.findNextStep(x, y, (byte)dir, (byte)-1);
            if(neighbor == null) {
               break;
            }

            // If a neighbour is blocked, it is not added and x and y stay put, so later iterations
            // query again from the same cell.
            if(!map.isBlocked(neighbor[0], neighbor[1], blockFlag, true)) {
               this.reachCells[cellCount][0] = neighbor[0];
               this.reachCells[cellCount][1] = neighbor[1];
               // The third entry stores the 0-based step number along the line. The flood fill
               // stores the steps remaining instead.
               this.reachCells[cellCount][2] = (byte)step;
               x = neighbor[0];
               y = neighbor[1];
               GameBoard.areaMarks[neighbor[1]][neighbor[0]] = -1;
               ++cellCount;
            }
         }
      }

      byte[][] trimmed = new byte[cellCount][2];
      System.arraycopy(this.reachCells, 0, trimmed, 0, cellCount);
      this.reachCells = null;
      this.reachCells = trimmed;
   }

   /**
    * Same line walk as markPathsOnGrid without touching the areaMarks grid.
    */
   public final void markPaths(int length, boolean blockFlag) {
      int cellCount = 0;
      // Same 100-row capacity and length limit as markPathsOnGrid.
      this.reachCells = new byte[100][3];
      this.reachCells[0][0] = this.gridX;
      this.reachCells[0][1] = this.gridY;
      this.reachCells[0][2] = (byte)length;
      ++cellCount;

      for(int dir = 0; dir < 4; ++dir) {
         byte x = this.reachCells[0][0];
         byte y = this.reachCells[0][1];

         for(int step = 0; step < length; ++step) {
            byte[] neighbor = map.findNextStep(x, y, (byte)dir, (byte)-1);
            if(neighbor == null) {
               break;
            }

            if(!map.isBlocked(neighbor[0], neighbor[1], blockFlag, true)) {
               this.reachCells[cellCount][0] = neighbor[0];
               this.reachCells[cellCount][1] = neighbor[1];
               this.reachCells[cellCount][2] = (byte)step;
               x = neighbor[0];
               y = neighbor[1];
               ++cellCount;
            }
         }
      }

      byte[][] trimmed = new byte[cellCount][2];
      System.arraycopy(this.reachCells, 0, trimmed, 0, cellCount);
      this.reachCells = null;
      this.reachCells = trimmed;
   }

   /**
    * setPosition passes false because it writes the grid itself afterwards. Either way the screen
    * position is recentred.
    */
   public final void placeOnMap(boolean writeId) {
      if(writeId) {
         this.writeGrid(this.id);
      }

      this.centerPos();
   }

   /**
    * Index errors from a cell outside the grid are caught and only printed.
    */
   private void writeGrid(byte id) {
      try {
         if(!this.placed) {
            map.cellUnitIds[this.gridY][this.gridX] = id;
         } else {
            map.cellOverlay[this.gridY][this.gridX] = (byte)(-id);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void centerPos() {
      // Tile origin plus half a tile. For example, with a 32-pixel tile width the centre lies 16
      // pixels right of the tile's corner.
      this.screenX = map.toScreenX(this.gridX, this.gridY) + map.tileWidth / 2;
      this.screenY = map.toScreenY(this.gridX, this.gridY) + map.tileHeight / 2;
   }

   /**
    * Moves the unit from the base layer to the overlay. The base cell is cleared only when it
    * still holds this id; otherwise its value is written back unchanged. After this, placed is
    * true, so writeGrid and remove use cellOverlay.
    */
   public final void occupy(boolean blocked) {
      byte current;
      if((current = map.cellUnitIds[this.gridY][this.gridX]) != this.id) {
         map.cellUnitIds[this.gridY][this.gridX] = current;
      } else {
         map.cellUnitIds[this.gridY][this.gridX] = -128;
      }

      GameBoard.unitList.add(this);
      map.cellOverlay[this.gridY][this.gridX] = (byte)(-this.id);
      this.placed = true;
      map.setCellBlocked(this.gridX, this.gridY, blocked);
   }

   /**
    * The record is a count byte followed by that many [x, y] byte pairs. A negative count makes
    * the Vector constructor throw, which is caught and printed.
    */
   public final void readWaypoints(DataInputStream in) {
      try {
         byte count = in.readByte();
         this.waypoints = new Vector(count);

         for(int i = 0; i < count; ++i) {
            this.waypoints.addElement(new byte[]{in.readByte(), in.readByte()});
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * For each of the three kinds in eventKinds: a short count, then count pairs of entries, the
    * script first and then its conditions. Keys are the kind number as a string.
    */
   public final void readEvents(DataInputStream in) {
      try {
         // The tables are created on the first read only. A later read replaces the lists stored
         // under each kind.
         if(this.eventScripts == null) {
            this.eventScripts = new Hashtable();
            this.eventConditions = new Hashtable();
         }

         for(int i = 0; i < eventKinds.length; ++i) {
            // A failure partway stops the remaining kinds. findEvent then finds no list for them
            // and returns -1.
            short count = in.readShort();
            Vector frames = new Vector(count);
            Vector alt = new Vector(count);

            for(int j = 0; j < count; ++j) {
               frames.addElement(DataReader.readScript(in));
               alt.addElement(DataReader.readScript(in));
            }

            this.eventScripts.put(eventKinds[i] + "", frames);
            this.eventConditions.put(eventKinds[i] + "", alt);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Fills the unit argument, not necessarily this one. phase 0 reads stats and phase 1 reads
    * drift settings.
    */
   public final void readUnitData(Unit unit, DataInputStream in) throws Exception {
      // Loading a unit empties the shared hit queue.
      hitQueueSize = 0;
      switch(unit.phase) {
      case 0:
         unit.typeName = in.readUTF();
         unit.camp = in.readByte();
         unit.maxHp = in.readByte();
         unit.stepLimit = in.readByte();
         // Derived cost, so a step limit of 5 gives a moveCost of 50.
         unit.moveCost = unit.stepLimit * 10;
         unit.attackPower = in.readByte();
         unit.defense = in.readByte();
         // This byte is read only to keep the stream aligned.
         in.readByte();

         int index;
         // A selected team member whose name matches takes over the stats. Its slot is then set to
         // -1 so a second unit with the same name takes the next match.
         for(index = 0; index < Game.battleTeamIds.length; ++index) {
            if(Game.battleTeamIds[index] != -1) {
               if(unit.typeName.equals(Game.unitNames[Game.battleTeamIds[index]])) {
                  // unitTable is indexed by the battleTeamIds value minus one, so a selected index must
                  // be at least 1.
                  unit.moveCost = Game.unitTable[Game.battleTeamIds[index] - 1][2];
                  // Integer division, so a table moveCost of 45 gives a stepLimit of 4.
                  unit.stepLimit = unit.moveCost / 10;
                  unit.maxHp = Game.unitTable[Game.battleTeamIds[index] - 1][3];
                  unit.attackPower = Game.unitTable[Game.battleTeamIds[index] - 1][4];
                  unit.defense = Game.unitTable[Game.battleTeamIds[index] - 1][5];
                  unit.dodgeRate = Game.unitTable[Game.battleTeamIds[index] - 1][10];
                  Game.battleTeamIds[index] = -1;
                  break;
               }

               // A placeholder teammate takes the next selected unit's stats and sprite.
               if(unit.typeName.equals("duiyou") && !Game.unitNames[Game.battleTeamIds[index]].equals("van") && !Game.unitNames[Game.battleTeamIds[index]].equals("bob")) {
                  unit.typeName = Game.unitNames[Game.battleTeamIds[index]];
                  unit.moveCost = Game.unitTable[Game.battleTeamIds[index] - 1][2];
                  unit.stepLimit = unit.moveCost / 10;
                  unit.maxHp = Game.unitTable[Game.battleTeamIds[index] - 1][3];
                  unit.attackPower = Game.unitTable[Game.battleTeamIds[index] - 1][4];
                  unit.defense = Game.unitTable[Game.battleTeamIds[index] - 1][5];
                  unit.unitType = Game.unitTable[Game.battleTeamIds[index] - 1][1];
                  unit.attackRange = Game.unitTable[Game.battleTeamIds[index] - 1][7];
                  unit.rank = Game.unitTable[Game.battleTeamIds[index] - 1][8];
                  unit.dodgeRate = Game.unitTable[Game.battleTeamIds[index] - 1][10];
                  Game.battleTeamIds[index] = -1;
                  unit.sprite = new AnimatedSprite("/res/" + Game.robotNames[unit.unitType] + ".act", "/res/" + Game.robotNames[unit.unitType] + ".png");
                  break;
               }
            }
         }

         // Checks whether this name already has a loaded icon, so each image is loaded into a new
         // slot only once.
         boolean loaded = false;

         for(index = 0; index < Game.unitImageNames.length; ++index) {
            if(Game.unitImageNames[index] != null && Game.unitImageNames[index].equals(unit.typeName)) {
               loaded = true;
               break;
            }
         }

         // A "duiyou" name still here means no team member filled it. The unit is flagged and
         // taken off the board.
         if(unit.typeName.equals("duiyou")) {
            unit.unfilledTeammate = true;
            unit.remove();
            return;
         }

         // Each image name is loaded once; icons has no bounds check here.
         if(!loaded) {
            Game.icons[Game.selectedSlot] = Game.loadImage("/res/" + unit.typeName + ".png");
            Game.unitImageNames[Game.selectedSlot] = unit.typeName;
            ++Game.selectedSlot;
         }

         unit.hp = this.maxHp;
         break;
      case 1:
         // The leading byte and two strings are read and discarded.
         in.readByte();
         in.readUTF();
         in.readUTF();
         unit.loopable = in.readBoolean();
         unit.facing = in.readByte();
         unit.frameLimit = in.readByte();
         Game.holdTimer = 0;
         // The byte is scaled by 60, cut to tenths and then multiplied by 11 minus the level's
         // tierCosts entry. For example, 5 gives 300, then 30, then 30 × 8 = 240 when the cost is
         // 3. The division comes first, so remainders are lost.
         Game.holdTimer = in.readByte();
         Game.holdTimer *= 60;
         Game.holdTimer = Game.holdTimer / 10 * (11 - Game.tierCosts[Game.levelIndex]);
      }

   }

   public final void draw(Graphics g, int offsetX, int offsetY, int lift) {
      // Finished units are not drawn. Scroll and the caller's offset are added, and lift raises
      // the sprite.
      if(!this.finished) {
         this.drawX = this.screenX + map.scrollX + offsetX;
         this.drawY = this.screenY + map.scrollY + offsetY - lift;
         switch(this.phase) {
         case 0:
            int cellIndex;
            switch(this.state) {
            case 0:
               // State 0 clears hasStarted and then falls through to the standing pose shared with
               // states 3 and 7.
               this.hasStarted = false;
            case 3:
            case 7:
               this.sprite.sequenceId = this.facing;
               this.sprite.setLoops(-1);
               this.sprite.update(g, this.drawX, this.drawY);
               // In state 3 the arrival smoke plays on top. smokeDone turns on once
               // smokeAnim.update reports completion.
               if(this.state == 3 && smokeAnim.update(g, this.drawX, this.drawY)) {
                  this.smokeDone = true;
               }
               break;
            case 1:
               // A filled ellipse is drawn under a walking unit as its shadow. The smoke is reset
               // to one loop ready for arrival.
               g.setColor(1187145);
               g.fillArc(this.drawX - 2, this.drawY + 1, 18, 10, 0, 360);
               smokeAnim.setLoops(1);
               this.smokeDone = false;
               this.sprite.sequenceId = 4 + this.facing;
               this.sprite.update(g, this.drawX, this.drawY);
               break;
            case 2:
               // Plays whatever sequence startAnim chose.
               this.sprite.update(g, this.drawX, this.drawY);
               break;
            case 4:
               this.sprite.update(g, this.drawX, this.drawY);
               // Only the last queued unit answers input; hitQueueSize must be at least 1 in this
               // state.
               if(this.id == hitQueue[hitQueueSize - 1]) {
                  if(!warned) {
                     Game.menuState = 3;
                     warned = true;
                  }

                  // First the bomb effect with sequence 0 plays. When drawBomb returns true,
                  // attacking is set, and later frames hand the unit to the damage popup instead.
                  Game.bombSprite.sequenceId = 0;
                  if(this.attacking) {
                     Game.showDamage = true;
                     Game.damageUnit = this;
                  } else if(Game.drawBomb(g, this.drawX, this.drawY)) {
                     this.attacking = true;
                     this.idle = false;
                     this.hitFrame = 0;
                  }
               }
               break;
            case 5:
               this.sprite.sequenceId = this.facing;
               this.sprite.setLoops(-1);
               this.sprite.update(g, this.drawX, this.drawY);
               break;
            case 6:
               // shakeFrame alternates between 0 and 1, which jitters the effect point by a pixel.
               if(this.shakeFrame < 1) {
                  ++this.shakeFrame;
               } else {
                  this.shakeFrame = 0;
               }

               // Only camp 0 units that have not started get an effect point. It is set 16 by 8
               // pixels from the sprite in the facing direction.
               if(!this.hasStarted && this.camp == 0) {
                  switch(this.facing) {
                  case 0:
                     this.effectX = this.drawX - 16 - this.shakeFrame;
                     this.effectY = this.drawY - 8 - this.shakeFrame;
                     break;
                  case 1:
                     this.effectX = this.drawX + 16 + this.shakeFrame;
                     this.effectY = this.drawY + 8 + this.shakeFrame;
                     break;
                  case 2:
                     this.effectX = this.drawX - 16 - this.shakeFrame;
                     this.effectY = this.drawY + 8 + this.shakeFrame;
                     break;
                  case 3:
                     this.effectX = this.drawX + 16 + this.shakeFrame;
                     this.effectY = this.drawY - 8 - this.shakeFrame;
                  }
               }

               this.sprite.sequenceId = this.facing;
               this.sprite.setLoops(-1);
               this.sprite.update(g, this.drawX, this.drawY);
               break;
            case 8:
               this.sprite.update(g, this.drawX, this.drawY);
               if(this.id == hitQueue[hitQueueSize - 1]) {
                  if(!warned) {
                     Game.menuState = 3;
                     warned = true;
                  }

                  Game.bombSprite.sequenceId = 1;
                  // When no unit is active, the finished sequence 1 effect dequeues this unit and
                  // tries to remove it. Otherwise the normal hit effect and popup flow runs.
                  if(Game.activeUnit == null && Game.drawBomb(g, this.drawX, this.drawY)) {
                     --hitQueueSize;
                     this.clearIfIdle();
                  } else if(this.attacking) {
                     Game.showDamage = true;
                     Game.damageUnit = this;
                  } else if(Game.drawBomb(g, this.drawX, this.drawY)) {
                     this.attacking = true;
                     this.idle = false;
                     this.hitFrame = 0;
                  }
               }
               break;
            case 9:
               // States 9 and 15 use the same role animation in opposite ways. State 9 shows the
               // sprite from sequence index 8 on, and state 15 only before it.
               DataReader.pendingInput = false;
               roleAnim.setLoops(-1);
               if(roleAnim.update(g, this.drawX, this.drawY)) {
                  this.setState((byte)0);
               }

               if(roleAnim.sequenceIndex == 8) {
                  this.sprite.sequenceId = this.facing;
                  this.sprite.setLoops(-1);
                  this.sprite.update(g, this.drawX, this.drawY);
               }
               break;
            case 10:
               this.sprite.update(g, this.drawX, this.drawY);
               if(this.attacking) {
                  Game.showDamage = true;
                  Game.damageUnit = this;
               } else {
                  // The heal effect plays first; once it completes, the popup path starts as for
                  // damage.
                  hpAnim.setLoops(-1);
                  if(hpAnim.update(g, this.drawX, this.drawY)) {
                     this.attacking = true;
                     this.idle = false;
                     this.hitFrame = 0;
                  }
               }
               break;
            case 11:
               this.sprite.sequenceId = 11;
               if(this.sprite.update(g, this.drawX, this.drawY)) {
                  // Apply the finished area attack to every other active unit standing on a reached cell.
                  if(this.reachCells != null) {
                     for(cellIndex = 0; cellIndex < this.reachCells.length; ++cellIndex) {
                        for(int node = GameBoard.unitList.head; node != -1; node = GameBoard.unitList.nextIndex[node]) {
                           Unit other;
                           // Units on the attacker's own cell and camp 0 units are skipped.
                           if((other = (Unit)GameBoard.unitList.get(node)).gridX != this.gridX || other.gridY != this.gridY) {
                              if(other.camp != 0 && !other.finished) {
                                 if(other.gridX == this.reachCells[cellIndex][0] && other.gridY == this.reachCells[cellIndex][1]) {
                                    if(other.takeHit(this.attackPower)) {
                                       // A type 3 attacker sends every hit unit to the heal state,
                                       // whether or not takeHit reported it defeated. Other
                                       // attackers send defeated units to state 8 and surviving
                                       // ones to state 4, and only a surviving target earns
                                       // progress. addProgress counts once per turn, so several
                                       // hits award progress only once.
                                       if(this.unitType == 3) {
                                          other.setState((byte)10);
                                          this.addProgress(13);
                                       } else {
                                          other.setState((byte)8);
                                       }
                                    } else if(this.unitType == 3) {
                                       other.setState((byte)10);
                                       this.addProgress(13);
                                    } else {
                                       other.setState((byte)4);
                                       this.addProgress(20);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }

                  this.setState((byte)6);
                  Game.attackMode = 0;
                  // Resets the areaMarks grid so the highlighted area disappears after the
                  // attack.
                  GameBoard.areaMarks = null;
                  GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
                  this.skillIndex = -1;
                  Game.hoverUnit = null;
               }
               break;
            case 12:
               this.spinning = true;
               // Loaded the first time any unit enters state 12.
               if(baozhouAnim == null) {
                  baozhouAnim = new AnimatedSprite("/res/baozhou.act", "/res/baozhou.png");
               }

               this.sprite.update(g, this.drawX, this.drawY);
               baozhouAnim.setLoops(-1);
               if(baozhouAnim.update(g, this.drawX, this.drawY)) {
                  this.setState((byte)0);
               }
               break;
            case 13:
               // An explosion without the sprite. Afterwards the state before 13 is restored and
               // the unit leaves the board.
               Game.bombSprite.sequenceId = 0;
               if(Game.drawBomb(g, this.drawX, this.drawY)) {
                  this.setState(this.prevState);
                  this.remove();
               }
               break;
            case 14:
               this.sprite.update(g, this.drawX, this.drawY);
               Game.bombSprite.sequenceId = 1;
               // The sprite stays visible under the sequence 1 explosion until the unit is
               // removed.
               if(Game.drawBomb(g, this.drawX, this.drawY)) {
                  this.setState((byte)0);
                  this.remove();
               }
               break;
            case 15:
               roleAnim.setLoops(-1);
               // The unit leaves the board once the role animation completes.
               if(roleAnim.update(g, this.drawX, this.drawY)) {
                  this.remove();
               }

               if(roleAnim.sequenceIndex < 8) {
                  this.sprite.sequenceId = this.facing;
                  this.sprite.setLoops(-1);
                  this.sprite.update(g, this.drawX, this.drawY);
               }
            }
            break;
         case 1:
            // Facing 0 drifts left and up by 2 and 1 pixels per frame count. Facing 3 starts 8
            // pixels lower right and drifts right and up. Facings 1 and 2 stay in place.
            switch(this.facing) {
            case 0:
               if(this.frame < this.frameLimit) {
                  ++this.frame;
               } else {
                  if(!this.loopable) {
                     break;
                  }

                  this.frame = 0;
               }

               this.drawX -= 2 * this.frame;
               this.drawY -= 1 * this.frame;
            case 1:
            case 2:
            default:
               break;
            case 3:
               this.sprite.sequenceId = 1;
               if(this.frame < this.frameLimit) {
                  ++this.frame;
               } else {
                  if(!this.loopable) {
                     break;
                  }

                  this.frame = 0;
               }

               this.drawX += 8;
               this.drawY += 8;
               this.drawX += 2 * this.frame;
               this.drawY -= 1 * this.frame;
            }

            if(this.sprite == null) {
               return;
            }

            // Falls back to the smoke image when no alternate image is set.
            if(AnimatedSprite.altImage1 == null) {
               AnimatedSprite.altImage1 = smokeImage;
            }

            this.sprite.setLoops(-1);
            this.sprite.update(g, this.drawX, this.drawY);
         }

      }
   }

   // Floats the damage text upwards; once it has fully shown and the hp bar settled, the hit is resolved.
   public final void drawDamage(Graphics g, String text, int x, int y, Image digits, boolean killed) {
      char[] chars = text.toCharArray();
      ++this.hitFrame;
      boolean done = false;
      // Each character takes two frames. For "-24" (length 3), completion comes at hitFrame 6, and
      // the counter is pinned at 5 so the text stays fully risen.
      if(this.hitFrame >> 1 >= chars.length) {
         this.hitFrame = (chars.length << 1) - 1;
         done = true;
         // The hp bar is drawn 40 pixels above the text origin and must settle before the hit is
         // resolved.
         if(this.drawHpBar(g, x, y - 40)) {
            if(killed) {
               if(this.state != 8) {
                  this.setState((byte)0);
                  // Every unit queued by setState(4 or 8) must lower hitQueueSize here or in draw, or
                  // Game.busy stays true.
                  --hitQueueSize;
               } else {
                  // A unit defeated in state 8 raises the pending popup and is taken off the board
                  // through clearIfIdle.
                  Game.pendingPopup = true;
                  Game.damageUnit = this;
                  this.clearIfIdle();
                  --hitQueueSize;
               }
            } else {
               // A survivor returns to the state it held before the hit.
               this.setState(this.prevState);
            }

            warned = false;
            this.attacking = false;
            this.idle = true;
            if(hitQueueSize == 0) {
               Game.busy = false;
            }

            Game.showDamage = false;
         }
      }

      if(!Game.skipping) {
         // "00" stands for a miss and is drawn as the word MISS on a black box.
         if(text.equals("00")) {
            g.setColor(0);
            g.fillRect(x - 9, y - 26 - this.hitFrame * 5, 28, 11);
            Game.font.drawString(g, "MISS", x - 5, y - 18 - this.hitFrame * 5, 0);
         } else {
            if(this.hp >= this.maxHp) {
               this.hp = this.maxHp;
            }

            // Character i appears once hitFrame passes i plus 1. It then rises 5 pixels a frame
            // for at most three frames, so the digits ripple up one after another and stop 15
            // pixels higher.
            for(int i = 0; i < chars.length && i < this.hitFrame - 1 && !done; ++i) {
               drawDigit(g, digits, x + (i << 3), y - 15 - (this.hitFrame - i > 3?3:this.hitFrame - i) * 5, chars[i]);
            }

         }
      }
   }

   // Draws the hp bar while the pending change drains; returns true once it has settled.
   private boolean drawHpBar(Graphics g, int x, int y) {
      // There is nothing to animate when no change is pending or hp is already full.
      if(this.hpChange == 0) {
         return true;
      } else if(this.hp >= this.maxHp) {
         return true;
      } else {
         if(this.hpChange < 0) {
            // Draining by 4 a frame means the loop only settles once hpChange is within 4 of
            // zero; a value that never reaches that window keeps the bar drawn.
            this.hpChange += 4;
         } else if(this.hpChange > 0) {
            this.hpChange -= 4;
         }

         // 20480 is 20 × 1024, so 20480 / maxHp is the pixels per hp in 10-bit fixed point for a
         // 20-pixel bar. With maxHp 100 that factor is 204, so hp 50 fills 204 × 50 >> 10 = 9
         // pixels.
         int pending = 20480 / this.maxHp * this.hpChange >> 10;
         g.setColor(10904933);
         g.fillRect(x - 1, y + 1, (20480 / this.maxHp * this.maxHp >> 10) + 2, 5);
         g.setColor(7670796);
         g.drawRect(x - 1, y + 1, (20480 / this.maxHp * this.maxHp >> 10) + 2, 5);
         this.hp = this.hp < 0?0:this.hp;
         g.setColor(16711680);
         g.fillRect(x, y + 2, 20480 / this.maxHp * this.hp >> 10, 4);
         g.setColor(15765391);
         // A negative width draws the pending part beside the filled part, starting at its end.
         g.fillRect(x + (20480 / this.maxHp * this.hp >> 10), y + 2, -pending, 4);
         return this.hpChange < 4 && this.hpChange > -4;
      }
   }

   // Digits are 8 pixels wide in the strip; '+' and '-' follow the ten digits.
   private static void drawDigit(Graphics g, Image digits, int x, int y, char ch) {
      if((new StringBuffer()).append("").append(ch).toString().equals("-")) {
         g.setClip(x, y, 8, 10);
         // The strip shifts left so that the clip window shows the wanted glyph. '-' sits at
         // offset 88 and '+' at 80.
         g.drawImage(digits, x - 88, y, 0);
         g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      } else if((new StringBuffer()).append("").append(ch).toString().equals("+")) {
         g.setClip(x, y, 8, 10);
         g.drawImage(digits, x - 80, y, 0);
         g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      } else {
         g.setClip(x, y, 8, 10);
         // Digit d sits at 8 × d pixels, so '3' shifts the strip 24 pixels left. Any character
         // other than a digit, '+' or '-' makes Integer.parseInt throw NumberFormatException.
         g.drawImage(digits, x - (Integer.parseInt((new StringBuffer()).append("").append(ch).toString()) << 3), y, 0);
         g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      }
   }

   public final void showUnit() {
      // The canvas's current unit is hidden first, so only one unit follows the camera.
      if(Game.canvasInstance.getCurrentUnit() != null) {
         Game.canvasInstance.getCurrentUnit().visible = false;
      }

      this.visible = true;
      map.setCursor(this.gridX, this.gridY);
      this.centerPos();
   }

   public final void hideUnit() {
      this.visible = false;
   }

   public final void setState(byte newState) {
      // Entering the role-show state drops any pending script input.
      if(newState == 9) {
         DataReader.pendingInput = false;
      }

      // Entering state 6 moves the cursor to the unit. For camp 0 it also allows one more progress
      // award.
      if(newState == 6) {
         map.setCursor(this.gridX, this.gridY);
         if(this.camp == 0) {
            this.actedThisTurn = false;
         }
      }

      // prevState is overwritten even when newState equals the current state, so calling
      // setState(0) twice leaves prevState at 0.
      this.prevState = this.state;
      this.state = newState;
      if(newState == 8) {
         deathHandled = false;
      }

      if(newState == 13 && Game.menuState == 0) {
         Game.menuState = 3;
      }

      // States 4 and 8 queue this unit in hitQueue; draw only acts for the unit at the top of the
      // queue. The queue holds 10 entries and overflows past that.
      if(newState == 4 || newState == 8) {
         Game.busy = true;
         hitQueue[hitQueueSize] = this.id;
         ++hitQueueSize;
      }

   }

   public final void addProgress(int amount) {
      // Only one award per turn. With progressMax 50, progress 40 plus 20 becomes 10 and adds one
      // star. A single call adds at most one star.
      if(this.camp == 0 && !this.actedThisTurn) {
         this.progress += amount;
         if(this.progress >= this.progressMax) {
            this.progress -= this.progressMax;
            ++this.stars;
         }

         this.actedThisTurn = true;
      }

   }

   public final void findPath() {
      // Does nothing when the cursor is on the unit's own cell or the board finds no path. 10000
      // is passed to the board's search as its last argument.
      if(this.gridX != map.cursorX || this.gridY != map.cursorY) {
         this.path = null;
         this.path = map.findPath(this.gridX, this.gridY, map.cursorX, map.cursorY, 10000);
         if(this.path != null) {
            // Game.busy stays true until stepAlongPath ends the walk.
            Game.busy = true;
            map.setCursor(this.gridX, this.gridY);
            this.setState((byte)1);
            this.hopDir = this.hopDir;
            this.pathIndex = (byte)(this.path.size() - 1);
         }
      }
   }

   /**
    * The path must hold at least one cell. Walking starts from its last element.
    */
   public final void setPath(Vector newPath) {
      this.path = newPath;
      this.setState((byte)1);
      this.hopDir = this.hopDir;
      this.pathIndex = (byte)(this.path.size() - 1);
   }

   // Advances one animation step along the path, moving to the next cell once enough steps have passed.
   private void stepAlongPath() {
      if(this.path != null) {
         if(this.stepCount == 0) {
            // The index is clamped, so the last remaining element is reused rather than read at
            // -1.
            if(this.pathIndex < 0) {
               this.pathIndex = 0;
            }

            byte[] cell = (byte[])this.path.elementAt(this.pathIndex);
            // Facing is chosen for each cell as it is entered. A diagonal-offset step also flags a
            // turn for the arrival shake.
            this.facing = this.dirFrom(this.gridX, this.gridY, cell[0], cell[1]);
            --this.pathIndex;
            this.nextCell[0] = cell[0];
            this.nextCell[1] = cell[1];
            ++this.stepsTaken;
         }

         // The screen shifts every frame of the step, including the arrival frame.
         this.shiftScreen(this.facing, this.moveSpeed, this.moveStep);
         if(this.stepCount >= this.stepsPerMove) {
            // The base layer moves with the unit. The old cell is set empty (-128) and the new one
            // gets the id.
            map.cellUnitIds[this.gridY][this.gridX] = -128;
            this.gridX = this.nextCell[0];
            this.gridY = this.nextCell[1];
            map.cellUnitIds[this.gridY][this.gridX] = this.id;
            if(!Game.skipping && this.camp != 1) {
               map.setCursor(this.gridX, this.gridY);
            }

            this.stepCount = 0;
            if(this.turned) {
               this.setShake(dirEffect[this.facing], (byte)16);
               this.turned = false;
            }

            this.applyShake();
            // The walk ends when the path runs out or, unless skipping, once stepLimit cells are
            // done. For example, with stepLimit 4 a longer path stops after four cells.
            if(this.pathIndex < 0 || this.stepsTaken >= this.stepLimit && !Game.skipping) {
               this.stepsTaken = 0;
               this.pathIndex = -1;
               map.cursorX = this.gridX;
               map.cursorY = this.gridY;
               this.pathActive = false;
               if(Game.skipping) {
                  if(this.camp == 1) {
                     this.setState((byte)0);
                     map.setCursor(this.gridX, this.gridY);
                     Game.busy = false;
                  } else {
                     this.setState((byte)0);
                     Game.busy = false;
                     map.setCursor(this.gridX, this.gridY);
                  }
               } else {
                  Game.busy = false;
                  if(Game.inTraining && this.camp == 0) {
                     Game.tutorialText = Strings.trainingTexts[4];
                     Game.dialogOpen = true;
                  }

                  // Normal play ends in state 3, which shows the arrival smoke.
                  this.setState((byte)3);
               }

               // Unit types above 1 open menu state 1, and the rest open menu state 0.
               if(this.unitType > 1) {
                  Game.menuState = 1;
               } else {
                  Game.menuState = 0;
               }

               smokeAnim.setLoops(1);
               if(this.rerouted) {
                  this.facing = GameBoard.opposite(this.facing);
                  this.rerouted = false;
               }
            }
         } else {
            ++this.stepCount;
         }

      }
   }

   public final void remove() {
      // The unit leaves the grid layer it was written on but stays in unitList. Only clearIfIdle
      // removes it there.
      this.finished = true;
      if(this.placed) {
         map.cellOverlay[this.gridY][this.gridX] = -128;
      } else {
         map.cellUnitIds[this.gridY][this.gridX] = -128;
      }

   }

   public final void setPosition(byte x, byte y) {
      this.finished = false;
      this.gridX = x;
      this.gridY = y;
      // placeOnMap(false) only recentres, and writeGrid then records the id on the correct layer.
      this.placeOnMap(false);
      this.writeGrid(this.id);
   }

   public final void jumpTo(byte x, byte y) {
      this.setState((byte)0);
      this.finished = false;
      // The old base cell is cleared. A placed unit is then moved to the overlay again through
      // occupy.
      map.cellUnitIds[this.gridY][this.gridX] = -128;
      this.gridX = x;
      this.gridY = y;
      this.placeOnMap(true);
      if(this.placed) {
         this.occupy(this.rerouted);
      }

   }

   public final void startAnim(int sequence) {
      this.sprite.sequenceId = sequence;
      // State 2 draw plays the chosen sequence without changing facing.
      this.setState((byte)2);
   }

   // Applies the active unit's attack (or heal, for type 3 attackers); returns true if this unit is defeated.
   public final boolean takeHit(int power) {
      // Camp 0 units in training are never hurt, and hpChange keeps its old value.
      if(Game.inTraining && this.camp == 0) {
         return false;
      } else {
         // Game.activeUnit must be set, because facing and formula all read from it.
         Unit attacker = Game.activeUnit;
         // Stays at -1 for a facing outside 0 to 3, which takes a quarter off the damage instead
         // of adding to it.
         int sideBonus = -1;
         switch(this.facing) {
         case 0:
            if(this.gridY < attacker.gridY) {
               sideBonus = 2;
            } else if(this.gridY == attacker.gridY) {
               sideBonus = 1;
            } else {
               sideBonus = 0;
            }
            break;
         case 1:
            if(this.gridY > attacker.gridY) {
               sideBonus = 2;
            } else if(this.gridY == attacker.gridY) {
               sideBonus = 1;
            } else {
               sideBonus = 0;
            }
            break;
         case 2:
            if(this.gridX < attacker.gridX) {
               sideBonus = 2;
            } else if(this.gridX == attacker.gridX) {
               sideBonus = 1;
            } else {
               sideBonus = 0;
            }
            break;
         case 3:
            if(this.gridX > attacker.gridX) {
               sideBonus = 2;
            } else if(this.gridX == attacker.gridX) {
               sideBonus = 1;
            } else {
               sideBonus = 0;
            }
            break;
         default:
            break;
         }

         // A type 3 attacker heals. Skill 12 gives half the power, skill 11 gives double at the
         // cost of one star, and the result is capped at maxHp.
         if(Game.activeUnit.unitType == 3) {
            if(attacker.skillIndex == 12) {
               this.hpChange = power >> 1;
            } else if(attacker.skillIndex == 11) {
               this.hpChange = power << 1;
               --attacker.stars;
            } else {
               this.hpChange = power;
            }

            this.hp += this.hpChange;
            if(this.hp >= this.maxHp) {
               this.hp = this.maxHp;
            }

            this.skillType = 0;
         } else {
            if(attacker.skillIndex == 12) {
               this.hpChange = power - this.defense + 30;
               if(this.hpChange <= 10) {
                  this.hpChange = 10;
               }

               // Damage scaled to 8/10 in fixed point: hpChange 30 gives (30<<10)/10*8 = 24576,
               // shifted back is 24, stored as -24.
               this.hpChange = -((this.hpChange << 10) / 10 * 8) >> 10;
            } else if(attacker.skillIndex == 11) {
               this.hpChange = power - this.defense + 30;
               if(this.hpChange <= 10) {
                  this.hpChange = 10;
               }

               // Skill 11 deals two and a half times the base damage, so 30 gives 75. When the
               // random roll exceeds the attacker's dodgeRate the hit deals nothing, but the star
               // is spent anyway.
               this.hpChange = -((this.hpChange << 1) + (this.hpChange >> 1));
               if(AiPlanner.randomInRange(0, 90) > attacker.dodgeRate) {
                  this.hpChange = 0;
               }

               --attacker.stars;
            } else {
               this.hpChange = power - this.defense + 30;
               if(this.hpChange <= 10) {
                  this.hpChange = 10;
               }

               // Base damage is power minus defense plus 30, with 10 as the floor. Power 20 and
               // defense 10 give 40, and sideBonus 2 adds 2 quarters for 60, stored as -60.
               this.hpChange += (this.hpChange >> 2) * sideBonus;
               this.hpChange = -this.hpChange > 10?-10:-this.hpChange;
            }

            this.lastDamage = this.hpChange;
            this.hpChange = this.hpChange < -this.maxHp?-this.maxHp:this.hpChange;
            if(this.hpChange > 0) {
               this.hpChange = -this.hpChange;
            }

            // Damage never takes hp below 0. With hp 15, a change of -24 becomes -15 and hp ends
            // at 0, so the method returns true.
            if(this.hp + this.hpChange < 0) {
               this.hpChange = -this.hp;
            }

            this.hp += this.hpChange;
            this.skillType = 0;
         }

         return this.hp <= 0;
      }
   }

   public final void clearIfIdle() {
      // The unit is removed only when no event of kind removeEvent takes over.
      if(!runEvent(this, removeEvent)) {
         // Removal clears the state, sprite, list entry and base cell together.
         this.state = -128;
         this.sprite = null;
         this.finished = true;
         GameBoard.unitList.remove(this.id);
         map.cellUnitIds[this.gridY][this.gridX] = -128;
         deathHandled = true;
      }

   }

   private boolean startEvent(byte kind, byte index) {
      Vector frames;
      // index comes from findEvent, which counts the condition list of the same kind. readEvents
      // fills both lists in pairs, so the index is in range.
      if((frames = (Vector)this.eventScripts.get("" + kind)) != null && frames.size() > 0) {
         Vector set;
         if((set = (Vector)frames.elementAt(index)) != null && set.size() > 0) {
            Game.canvasInstance.beginLevel(set);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   // Moves the unit on screen and, while it is followed, scrolls the map with it.
   private void shiftScreen(byte dir, byte dx, byte dy) {
      if(this.visible) {
         // For facing 0 at speed 8 by 4, screenX drops by 8 while scrollX grows by 8. drawX is
         // unchanged, so a followed unit stays put and the map moves.
         map.scrollY += mapShiftY[dir] * dy;
         map.scrollX += mapShiftX[dir] * dx;
      }

      this.screenY += screenDeltaY[dir] * dy;
      this.screenX += screenDeltaX[dir] * dx;
   }

   public final void pulse() {
      // Pulse events run for their effect only, and the result is ignored.
      runEvent(this, pulseEvent);
   }

   private void setShake(byte type, byte amount) {
      this.shakeType = type;
      this.shakeAmount = amount;
   }

   private void applyShake() {
      // Type 1 drops and type 2 lifts the unit by shakeAmount. Either way the shake is used once
      // and cleared.
      switch(this.shakeType) {
      case 1:
         this.screenY += this.shakeAmount;
         break;
      case 2:
         this.screenY -= this.shakeAmount;
      }

      this.shakeType = 0;
   }

   // Returns the facing for a step between two cells; the diagonal-offset cases also flag a turn.
   private byte dirFrom(byte fromX, byte fromY, byte toX, byte toY) {
      // The first four tests match steps of two cells on one axis and one on the other. For
      // example, going from (5,3) to (3,4) returns 2 and flags a turn.
      if(fromX - toX == 2 && fromY - toY == -1) {
         this.turned = true;
         return 2;
      } else if(fromX - toX == -2 && fromY - toY == 1) {
         this.turned = true;
         return 3;
      } else if(fromX - toX == 1 && fromY - toY == -2) {
         this.turned = true;
         return 1;
      } else if(fromX - toX == -1 && fromY - toY == 2) {
         this.turned = true;
         return 0;
      } else if(toY == fromY) {
         return (byte)(toX > fromX?3:2);
      } else if(toX == fromX) {
         return (byte)(toY > fromY?1:0);
      } else {
         // Steps that change both coordinates by other amounts pick 3 when x grows and 1
         // otherwise.
         return (byte)(toX > fromX?3:1);
      }
   }

   public final void update() {
      // Update events are not checked while skipping.
      if(!Game.skipping) {
         runEvent(this, updateEvent);
      }

      switch(this.state) {
      case 1:
         this.stepAlongPath();
         break;
      case 5:
         if(this.target != null) {
            // The tests run in order, so a vertical difference overrides a horizontal one when
            // both apply.
            if(this.gridX > this.target.gridX) {
               this.facing = 2;
            }

            if(this.gridX < this.target.gridX) {
               this.facing = 3;
            }

            if(this.gridY > this.target.gridY) {
               this.facing = 0;
            }

            if(this.gridY < this.target.gridY) {
               this.facing = 1;
            }
         }

         if(this.target != null) {
            // One eighth of the pixel distance, in thousandths, at 125 per pixel, so a 40-pixel
            // gap gives 5000, or 5 pixels per counter step.
            int stepX = (this.drawX - this.target.drawX) * 1000 >> 3;
            int stepY = (this.drawY - this.target.drawY) * 1000 >> 3;
            if(!this.moveDone) {
               if(moveCounter == 0) {
                  map.setCursor(this.gridX, this.gridY);
               }

               // For counters 0 to 4 the approach point moves towards the target and the map
               // scrolls with it. From 5 on it sits at a fixed offset from the target.
               if(moveCounter >= 5) {
                  this.moveTargetX = (this.target.drawX - 1) * 1000;
                  this.moveTargetY = (this.target.drawY - 19) * 1000;
               } else {
                  this.moveTargetX = this.drawX * 1000 - stepX * moveCounter;
                  this.moveTargetY = (this.drawY - 20) * 1000 - stepY * moveCounter;
                  map.scrollX = (map.scrollX * 1000 + stepX * moveCounter) / 1000;
                  map.scrollY = (map.scrollY * 1000 + stepY * moveCounter) / 1000;
               }

               // The counter runs from 0 to 9, so the approach lasts ten frames before moveDone is
               // set and the shared counter resets.
               if(moveCounter > 8) {
                  this.moveDone = true;
                  moveCounter = 0;
                  this.moveTargetX = 0;
                  this.moveTargetY = 0;
               } else {
                  ++moveCounter;
               }
            }
         }
      case 6:
      default:
         break;
      }

   }

   private static boolean runEvent(Unit unit, byte kind) {
      // No event runs until Game.battle.isFinished() returns true.
      if(!Game.battle.isFinished()) {
         return false;
      } else {
         byte event;
         // Returns false when the unit is inactive, or no event of that kind has its conditions
         // met.
         return unit != null && !unit.inactive && (event = unit.findEvent(kind)) > -1 && unit.startEvent(kind, event);
      }
   }

   private byte findEvent(byte kind) {
      Vector frames;
      // The first entry whose conditions pass wins, so earlier entries take priority.
      if((frames = (Vector)this.eventConditions.get("" + kind)) != null && frames.size() > 0) {
         int count = frames.size();

         for(int i = 0; i < count; ++i) {
            Vector entry = (Vector)frames.elementAt(i);
            if(Game.battle.checkConditions(entry)) {
               return (byte)i;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   static {
      // deathHandled starts true; hitQueue holds at most 10 queued units.
      deathHandled = true;
      // The tables are indexed by facing 0 to 3. The first pair moves the unit on screen, and the
      // second scrolls the map the opposite way.
      screenDeltaX = new byte[]{-1, 1, -1, 1};
      screenDeltaY = new byte[]{-1, 1, 1, -1};
      mapShiftX = new byte[]{1, -1, 1, -1};
      mapShiftY = new byte[]{1, -1, -1, 1};
      moveCounter = 0;
      warned = false;
      pulseEvent = 0;
      updateEvent = 1;
      removeEvent = 2;
      // The order of this array is the order readEvents reads the kinds from the stream.
      eventKinds = new byte[]{pulseEvent, updateEvent, removeEvent};
      hitQueue = new byte[10];
      hitQueueSize = 0;
      dirEffect = new byte[]{2, 1, 1, 2};
   }
}
