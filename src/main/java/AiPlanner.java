/*
 * Plans and runs the computer side's turn on a grid board. planTurn reads the zero-terminated
 * ObjectTable.selectedIds list and builds one attackLists row per planned unit: the unit id, then
 * target id and score pairs sorted by score. It then chooses a target and path for each row, and
 * gives one unit without a target a route towards its nearestFoe. runTurnStep moves the unit in
 * row currentIndex through its states using the path, target and aiFlags set here. The helpers
 * share each unit's reachCells, which every markMoveRangeOnGrid or markPaths call refills, so each
 * helper reads reachCells right after the call that filled them.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AiPlanner {

	/**
	 * Row count of attackLists and attackCounts.
	 */
	private static final int MAXIMUN_UNIT = 20;
	/**
	 * Slots per attackLists row: slot 0 holds the unit id, and up to nine id/score pairs follow,
	 * because planTurn adds a pair only while rowLength is below 19.
	 */
	private static final int MAXIMUN_ATTACK_PLAYER = 20;
	/**
	 * Row layout after planning is [unitId, targetId, score, targetId, score, ...]; planTurn fills
	 * every unused slot with 100.
	 */
	public static int[][] attackLists = new int[MAXIMUN_UNIT][MAXIMUN_ATTACK_PLAYER];
	/**
	 * attackCounts[row][0] is the number of used slots in that attackLists row, or -1 when the row
	 * was never completed.
	 */
	public static int[][] attackCounts = new int[MAXIMUN_UNIT][1];
	/**
	 * True only while the findPath call inside findRouteTo runs.
	 */
	public static boolean inRouteSearch = false;
	 
	public static Random random;
	
	/**
	 * Set when planTurn finds an eligible unit; runTurnStep clears it once that unit is in state 6
	 * with no hits queued.
	 */
	public static boolean hasActiveUnit;
	/**
	 * Row of attackLists that runTurnStep works on; it moves on when that row's unit is finished.
	 */
	public static int currentIndex;
	/**
	 * Closest candidate by Manhattan distance, found while planning the first row; later rows copy
	 * it into nearestFoe.
	 */
	public static Unit nearestUnit;

	static {
		random = new Random();
	}
	
	/**
	 * Tells whether attacker can hit target after moving, and may set attacker.targetBlocked as a
	 * side effect.
	 */
	private static boolean canReach(Unit target, Unit attacker) {
		if (attacker.unitType != 2) {
			// Types other than 2 take one combined area of stepLimit plus attackRange and check
			// whether the target's tile lies inside it.
			attacker.markMoveRangeOnGrid(attacker.attackRange + attacker.stepLimit, false,
					attacker.attackRange > 0 ? 1 : 0);
			for (int i = 0; i < attacker.reachCells.length; i++) {
				if (attacker.reachCells[i][0] == target.gridX
						&& attacker.reachCells[i][1] == target.gridY) {
					boolean canReach = true;
					// For type 1, a target standing on any tile of Unit.attackCells counts as out
					// of reach even when its tile is inside the area.
					if (attacker.unitType == 1) {
						for (int i2 = 0; i2 < Unit.attackCells.length; i2++) {
							if (target.gridX == Unit.attackCells[i2][0]
									&& target.gridY == Unit.attackCells[i2][1]) {
								canReach = false;
							}
						}
					}
					// targetBlocked changes only on this branch, so for type 2 or when no tile
					// matches it keeps its earlier value.
					attacker.targetBlocked = !canReach;
					return canReach;
				}
			}
		} else {
			// Type 2 instead needs a shared tile between its own move area and the target's tiles
			// within attackRange, meaning some tile exists from which it can attack.
			attacker.markMoveRangeOnGrid(attacker.stepLimit, true, attacker.attackRange > 0 ? 1 : 0);
			target.markPaths(attacker.attackRange, false);
			for (int i = 0; i < attacker.reachCells.length; i++) {
				for (int i2 = 0; i2 < target.reachCells.length; i2++) {
					if (attacker.reachCells[i][0] == target.reachCells[i2][0]
							&& attacker.reachCells[i][1] == target.reachCells[i2][1]) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void planTurn() {

		// row counts planned units, rowLength counts used slots in the current row, and minDist
		// starts at 100 for the nearest-foe search.
		int row = 0;
		int rowLength = 0;
		int minDist = 100;
		nearestUnit = null;
		hasActiveUnit = false;
		currentIndex = 0;
		// Every slot becomes 100 and every count -1, so nothing from an earlier turn is read back.
		for (int i = 0; i < MAXIMUN_UNIT; i++) {
			for (int j = 0; j < MAXIMUN_ATTACK_PLAYER; j++) {
				attackLists[i][j] = 100;
				attackCounts[i][0] = -1;
			}
		}
		long l = System.currentTimeMillis();
		// the id list is terminated by 0
		int queueIndex = 0;
		while (ObjectTable.selectedIds[queueIndex] != 0) {
			Unit unit = (Unit) GameBoard.unitList.find(ObjectTable.selectedIds[queueIndex]);
			queueIndex++;
			// A zero in the next slot means this is the last listed unit, which switches autoMode
			// on.
			if (ObjectTable.selectedIds[queueIndex] == 0) {
				Game.autoMode = true;
			}
			// A unit qualifies when it is spinning, or is side 1 and not finished, and also is not
			// in state 6 and has not already acted automatically.
			if (unit != null
					&& (unit.spinning == true || (unit.camp == 1 && unit.finished == false))
					&& (unit.state != 6 && unit.autoActed != true)) {
				hasActiveUnit = true;
				// Moves the scan to slot 50; the while loop goes on only if selectedIds[50] is
				// nonzero.
				queueIndex = 50;
				unit.path = null;
				unit.setState((byte) 0x00);
				// At 4 hp or less, a unit that has not retreated yet heads for tile (10,10). If
				// findRoute gives a path, flag 4 marks the retreat and the row keeps only the unit
				// id, with its count left at -1.
				if (unit.hp <= 4 && !unit.retreated) {
					attackLists[row++][0] = unit.id;
					unit.path = findRoute(unit, 10, 10);
					if (unit.path != null) {
						unit.aiFlags |= 4;
						continue;
					}
				}
				// Walks the unit list from head through nextIndex until -1.
				int nextId = GameBoard.unitList.head;
				while (nextId != -1) {
					Unit other = (Unit) GameBoard.unitList.get(nextId);
					nextId = GameBoard.unitList.nextIndex[nextId];
					if (other != unit) {
						// other is kept when the unit is a side 1 type 3 and other is also side 1,
						// or other is side 0 and the unit is not type 3, or either of them is
						// spinning.
						if (!((unit.camp == 1 && unit.unitType == 3 && other.camp == 1)
								|| (other.camp == 0 && unit.unitType != 3) || unit.spinning
								|| other.spinning)) {
							continue;
						}
						// Units in state 8 or already finished are never listed.
						if (other.state == 8 || other.finished == true) {

						} else {
							// The first listed candidate also writes the planning unit's id into
							// slot 0.
							if (rowLength == 0) {
								attackLists[row][rowLength++] = unit.id;
							}
							// A type 3 unit lists only others whose hp differs from maxHp. Each
							// listed target takes two slots, its id and then scoreAttack's value.
							if (canReach(other, unit)
									&& (unit.unitType != 3 || other.maxHp != other.hp)) {
								if (rowLength < MAXIMUN_ATTACK_PLAYER - 1) {
									attackLists[row][rowLength++] = other.id;
									attackLists[row][rowLength++] = scoreAttack(
											unit, other);
								}
							} else if (Game.campaignId.equals("2") && Game.enemyId.equals("10d")
									&& rowLength < MAXIMUN_ATTACK_PLAYER - 1) {
								attackLists[row][rowLength++] = other.id;
								attackLists[row][rowLength++] = scoreAttack(
										unit, other);
							}
							// nearestUnit is only set while planning the first unit or while none
							// is set yet, using Manhattan distance. Later units reuse that target
							// as nearestFoe.
							if (row == 0 || nearestUnit == null) {
								int d = Math.abs(other.gridX - unit.gridX)
										+ Math.abs(other.gridY - unit.gridY);
								if (minDist > d) {
									unit.nearestFoe = other;
									minDist = d;
									nearestUnit = other;
								}
							} else {
								unit.nearestFoe = nearestUnit;
							}
						}
					}
				}
				// Exchange sort over the score slots 2, 4, ..., moving each id in the slot before
				// its score along with it, so the lowest score comes first. Example: [7, 3, 12, 5,
				// -4] becomes [7, 5, -4, 3, 12].
				for (int i1 = 2; i1 < rowLength; i1 += 2) {
					for (int i2 = i1 + 2; i2 < rowLength; i2 += 2) {
						if (attackLists[row][i1] > attackLists[row][i2]) {
							int tmpVal = attackLists[row][i1];
							attackLists[row][i1] = attackLists[row][i2];
							attackLists[row][i2] = tmpVal;
							tmpVal = attackLists[row][i1 - 1];
							attackLists[row][i1 - 1] = attackLists[row][i2 - 1];
							attackLists[row][i2 - 1] = tmpVal;
						}
					}
				}
				// A row with two targets stores 5 here.
				attackCounts[row][0] = rowLength;
				row++;
				rowLength = 0;
				minDist = 100;
			} 
		}
		System.out.println("getAtkList : "
						+ (System.currentTimeMillis() - l));
		long l2 = System.currentTimeMillis();
		// Second pass: for each row, tries targets in score order (odd slots) until one gives an
		// attack tile the unit stands on or can reach.
		for (int i2 = 0; i2 < row; i2++) {
			if (attackCounts[i2][0] > 0) {
				for (int j = 1; j < attackCounts[i2][0]; j += 2) {
					if (attackLists[i2][0] != -1) {
						Unit unit = (Unit) GameBoard.unitList.find(attackLists[i2][0]);
						Unit other = (Unit) GameBoard.unitList.find(attackLists[i2][j]);
						// A unit that already has a path, such as a retreating one, keeps it, and
						// its row is skipped.
						if (unit.path != null) {
							break;
						} else {
							if (other.state == 8) {
								break;
							}
							// A target of unitType -11 uses the tiles from buildMoveCells instead
							// of the tiles around the target.
							if (other.unitType == -11) {
								unit.attackTiles = buildMoveCells(unit);
							} else {
								unit.attackTiles = collectAttackCells(unit, other);
							}
							if (unit.attackTiles == null) {
							} else {
								loop1: for (int j2 = 0; j2 < unit.attackTiles.length; j2 += 2) {
									// cellUnitIds is indexed [y][x]. A match means the unit already
									// stands on an attack tile, so flag 1 makes it attack without
									// moving.
									if (Game.gameMap.cellUnitIds[unit.attackTiles[j2 + 1]][unit.attackTiles[j2]] == unit.id) {
										unit.aiFlags |= 1;
										unit.target = other;
										// Setting j to 100 ends the target loop once a target is
										// chosen.
										j = 100;
										break loop1;
									}
									// Until flag 1 is set, each tile gets its own findPath call
									// with a limit of 10, replacing the path from the previous
									// tile.
									if ((unit.aiFlags & 1) == 0) {
										unit.path = Game.gameMap.findPath(unit.gridX,
												unit.gridY, unit.attackTiles[j2],
												unit.attackTiles[j2 + 1], 10);
										// The unit is already on this tile, so it attacks in
										// place.
										if (unit.gridX == unit.attackTiles[j2]
												&& unit.gridY == unit.attackTiles[j2 + 1]) {
											unit.aiFlags |= 1;
											unit.target = other;
											j = 100;
											break loop1;
										}
									}
									// The first tile with a path fixes the target; later tiles are
									// not tried.
									if (unit.path != null) {
										unit.target = other;
										j = 100;
										break loop1;
									}
								}
							}
						}
					}
				}
			}
		}
		System.out.println("decide which player to atk : "
						+ (System.currentTimeMillis() - l2));
		// Third pass: the first listed unit still without target, path or flag 1, and with a
		// nearestFoe, gets a route towards that foe.
		long l3 = System.currentTimeMillis();
		int i = 0;
		// Each listed id must resolve to a unit here, because unit is used without a null check.
		while (ObjectTable.selectedIds[i] != 0) {
			Unit unit = (Unit) GameBoard.unitList.find(ObjectTable.selectedIds[i]);
			i++;
			if (unit.target == null && unit.finished != true && unit.camp == 1
 && unit.path == null
					&& (unit.aiFlags & 1) == 0 && unit.state != 6 && unit.nearestFoe != null) {
				if (unit.path == null) {
					// A type 1 unit that canReach rejected moves with findMoveTowards; every other
					// unit uses findRouteTo.
					if (unit.unitType == 1 && unit.targetBlocked) {
						unit.path = findMoveTowards(unit, unit.nearestFoe);
					} else {
						unit.path = findRouteTo(unit, unit.nearestFoe);
					}
				}
				if (unit.path != null) {
					// Flag 2 marks an approach move. The break means at most one unit gets such a
					// route per call.
					unit.aiFlags |= 2;
					break;
				}
			}
		}
		System.out.println("move to near player : "
						+ (System.currentTimeMillis() - l3));
		System.out.println();
	}

	/**
	 * Uses the first side 3 unit whose effect area holds a unit of another side than unit. Returns
	 * that unit's area for unit's attack range, minus the tiles of the effect area, as flat x,y
	 * pairs. Returns null when no such side 3 unit exists.
	 */
	private static byte[] buildMoveCells(Unit unit) {
		Unit other = null;
		byte[][] effectCells = null;
		for (int nextId = GameBoard.unitList.head; nextId != -1;) {
			effectCells = null;
			other = (Unit) GameBoard.unitList.get(nextId);
			nextId = GameBoard.unitList.nextIndex[nextId];
			if (other.camp != 3) {
				continue;
			}
			// First pass: the side 3 unit's tiles within effectRange; -128 in cellUnitIds marks an
			// empty tile.
			other.markMoveRangeOnGrid(other.effectRange, false, 0);
			for (int i2 = 0; i2 < other.reachCells.length; i2++) {
				byte unitId = Game.gameMap.cellUnitIds[other.reachCells[i2][1]][other.reachCells[i2][0]];
				if (unitId != -128) {
					Unit occupant = (Unit) GameBoard.unitList.find(unitId);
					if (occupant.camp != unit.camp) {
						effectCells = other.reachCells;
						break;
					}
				}
			}
			if (effectCells == null) {
				continue;
			}
			
			// Second pass refills reachCells with the side 3 unit's tiles for the planning unit's
			// attack range.
			other.markMoveRangeOnGrid(unit.attackRange, true, 0);
			
			for (int i2 = 0; i2 < other.reachCells.length; i2++) {
				for (int k = 0; k < effectCells.length; k++) {
					if (effectCells[k][0] == other.reachCells[i2][0]
							&& effectCells[k][1] == other.reachCells[i2][1]) {
						// Tiles that are also in the effect area are marked with -1 for removal.
						other.reachCells[i2][0] = -1;
						other.reachCells[i2][1] = -1;
					}
				}
			}
			byte[][] oldMoveCells = null;
			int free = 0;
			oldMoveCells = other.reachCells;
			// Compacts in place: free counts kept tiles and moves them to the front. Example: A,
			// (-1,-1), B becomes A, B with free at 2.
			for (int i2 = 0; i2 < other.reachCells.length; i2++) {
				if (other.reachCells[i2][0] != -1) {
					other.reachCells[free][0] = oldMoveCells[i2][0];
					other.reachCells[free][1] = oldMoveCells[i2][1];
					free++;
				}
			}
			// Flattens the kept tiles to x,y pairs, the layout the planTurn loop reads.
			byte[] result = new byte[free * 2];
			for (int i2 = 0; i2 < free; i2++) {
				result[(2 * i2)] = other.reachCells[i2][0];
				result[(2 * i2 + 1)] = other.reachCells[i2][1];
			}
			return result;
		}
		return null;
	}

	/**
	 * Picks a new target after the old one reached state 8: the first side 0, unfinished,
	 * reachable unit whose attack tiles the unit stands on or can path to within stepLimit.
	 * Failing that, it moves towards nearestFoe, which must not be null. Returns true when it set
	 * a target or a path.
	 */
	private static boolean tryAttackOrMove(Unit unit) {
		int nextId = GameBoard.unitList.head;
		while (nextId != -1) {
			Unit other = (Unit) GameBoard.unitList.get(nextId);
			nextId = GameBoard.unitList.nextIndex[nextId];
			if (other.camp == 0 && other.finished != true && 
					canReach(other, unit)
					&& other.state != 8) {
				// break loop1 leaves this block, so the search moves on to the next unit.
				loop1: if (unit.path == null) {
					unit.attackTiles = collectAttackCells(unit, other);
					for (int j = 0; j < unit.attackTiles.length; j += 2) {
						if (Game.gameMap.cellUnitIds[unit.attackTiles[j + 1]][unit.attackTiles[j]] == unit.id) {
							unit.aiFlags |= 1;
							unit.target = other;
							return true;
						}
						if ((unit.aiFlags & 1) != 0) {
							break loop1;
						}
						unit.path = Game.gameMap.findPath(unit.gridX, unit.gridY,
								unit.attackTiles[j], unit.attackTiles[j + 1],
								unit.stepLimit);
						// Any candidate closer than 100 tiles becomes nearestFoe, so the last one
						// checked wins.
						if (100 > Math.abs(other.gridX
								- unit.gridX)
								+ Math.abs(other.gridY - unit.gridY)) {
							unit.nearestFoe = other;
						}
						if (unit.path != null) {
							unit.target = other;
							return true;
						}
					}
				}
			}
		}
		if (unit.nearestFoe.state != 8) {
			unit.path = findMoveTowards(unit, unit.nearestFoe);
		}
		if (unit.path != null) {
			return true;
		}
		return false;
	}

	/**
	 * Moves towards (targetX,targetY) by at most stepLimit along a randomly chosen axis first. The
	 * goal then shrinks one step per axis towards the unit until findPath succeeds. Returns null
	 * if the goal reaches the unit's own tile.
	 */
	private static Vector findRoute(Unit unit, int targetX, int targetY) {
		Vector path = null;
		int goalX = 0, goalY = 0;
		// Picks the axis at random. Example: unit at (2,3), stepLimit 4, target (10,10) on the x
		// branch gives 8 > 4, so the goal is (6,3). From (8,3) the offset is 2, so the goal is
		// (10,5).
		if (randomInRange(0, 1) == 0) {
			if (Math.abs(unit.gridX - targetX) > unit.stepLimit) {
				int sign = unit.gridX > targetX ? -1 : 1;
				goalX = unit.gridX + sign * unit.stepLimit;
				goalY = unit.gridY;
			} else {
				goalX = targetX;
				int offset = Math.abs(targetX - unit.gridX);
				int sign = unit.gridY > targetY ? -1 : 1; //bottom->upper ; upper -> bottom
				goalY = unit.gridY + sign * (unit.stepLimit - offset);
			}
		} else {
			if (Math.abs(unit.gridY - targetY) > unit.stepLimit) {
				int sign = unit.gridY > targetY ? -1 : 1;
				goalX = unit.gridX;
				goalY = unit.gridY + sign * unit.stepLimit;
			} else {
				goalY = targetY;
				int offset = Math.abs(targetY - unit.gridY);
				int sign = unit.gridX > targetX ? -1 : 1;
				goalX = unit.gridX + sign * (unit.stepLimit - offset);
			}
		}

		// step the goal back towards the unit until a path is found
		while (path == null) {
			path = Game.gameMap.findPath(unit.gridX, unit.gridY, goalX, goalY, unit.stepLimit);
			if (goalX > unit.gridX) {
				goalX--;
			} else if (goalX < unit.gridX) {
				goalX++;
			}
			if (goalY > unit.gridY) {
				goalY--;
			} else if (goalY < unit.gridY) {
				goalY++;
			}
			// The unit's own tile is never passed to findPath; reaching it ends the loop with path
			// still null.
			if (goalX == unit.gridX && goalY == unit.gridY) {
				break;
			}
		}
		if (path == null) {
			return null;
		}
		return path;
	}

	/**
	 * Marks the cells within 4 of the foe, then searches the whole way to the foe's own tile with
	 * a step limit of 100, with inRouteSearch raised only during that search.
	 */
	private static Vector findRouteTo(Unit unit, Unit foe) {

		Vector path = null;
		foe.markMoveRangeCells(4, true, 0);
		inRouteSearch = true;
		path = Game.gameMap.findPath(unit.gridX, unit.gridY, foe.gridX, foe.gridY, 100);
		inRouteSearch = false;
		return path;
	}

	/**
	 * Searches the move area ring by ring, with distance dist from 0 to stepLimit held in the third
	 * field of each cell. Tiles lying away from foe on either axis are skipped. The first tile that
	 * findPath can reach is returned, or null when none can.
	 */
	private static Vector findMoveTowards(Unit unit, Unit foe) {

		Vector path = null;
		unit.markMoveRangeOnGrid(unit.stepLimit, true, 0);
		int dist = 0;
		int index = -1;

		// index walks all cells; each wrap raises dist, and the loop ends once dist passes
		// stepLimit.
		while (path == null) {
			index++;
			if (index >= unit.reachCells.length) {
				dist++;
				index = 0;
				if (dist <= unit.stepLimit) {
				} else {
					break;
				}
			}
			// Example: unit at (5,5) and foe at (2,5): cells with x above 5 are skipped, and
			// because the y values are equal, any cell with y other than 5 is skipped as well.
			if ((unit.gridX > foe.gridX ? unit.reachCells[index][0] > unit.gridX
							: (unit.gridX < foe.gridX ? unit.reachCells[index][0] < unit.gridX
									: unit.reachCells[index][0] != unit.gridX))
					|| (unit.gridY > foe.gridY ? unit.reachCells[index][1] > unit.gridY
							: (unit.gridY < foe.gridY ? unit.reachCells[index][1] < unit.gridY
									: unit.reachCells[index][1] != unit.gridY))) {
				continue;
			}
			// Only cells whose third field equals the current dist are searched, so rings are
			// tried from dist 0 outward.
			if (unit.reachCells[index][2] == dist) {
				path = Game.gameMap.findPath(unit.gridX, unit.gridY, unit.reachCells[index][0],
						unit.reachCells[index][1], unit.stepLimit);
			}
			if (path != null) {
				break;
			}
		}
		if (path == null) {
			return null;
		}
		return path;
	}

	/**
	 * Returns the tiles, as flat x,y pairs, that lie both in the defender's area for the
	 * attacker's attack range and in the attacker's move area. The side chosen by the defender's
	 * facing comes first: 0 larger y, 1 smaller y, 2 larger x, 3 smaller x. Callers try tiles in
	 * this order.
	 */
	private static byte[] collectAttackCells(Unit attacker, Unit defender) {

		int count = 0;
		// Room for 50 tiles.
		byte[] cells = new byte[100];
		if (attacker.unitType != 2) {
			// Type 2 attackers use markPaths for the defender's area; the others use
			// markMoveRangeCells.
			defender.markMoveRangeCells(attacker.attackRange, false, attacker.attackRange > 1 ? 1 : 0);
			attacker.markMoveRangeOnGrid(attacker.stepLimit, true, -1);
		} else {
			attacker.markMoveRangeOnGrid(attacker.stepLimit, true,
					attacker.attackRange > 0 ? 1 : 0);
			defender.markPaths(attacker.attackRange, false);
		}

		for (int k1 = 0; k1 < defender.reachCells.length; k1++) {
			switch (defender.facing) {
			case 0 :
				for (int i2 = 0; i2 < attacker.reachCells.length; i2++) {
					if (defender.reachCells[k1][0] != attacker.reachCells[i2][0]
							|| defender.reachCells[k1][1] != attacker.reachCells[i2][1]) {
						continue;
					}
					if (defender.reachCells[k1][0] == defender.gridX
							&& defender.reachCells[k1][1] > defender.gridY
							&& (attacker.unitType != 1 || (attacker.unitType == 1 && defender.reachCells[k1][2] < 3))) {
						cells[count++] = defender.reachCells[k1][0];
						cells[count++] = defender.reachCells[k1][1];
						// Tiles taken in the first pass are set to -1, so the second pass skips
						// them.
						defender.reachCells[k1][0] = -1;
						defender.reachCells[k1][1] = -1;
					}
				}
				break;
			case 1 :
				for (int i2 = 0; i2 < attacker.reachCells.length; i2++) {
					if (defender.reachCells[k1][0] != attacker.reachCells[i2][0]
							|| defender.reachCells[k1][1] != attacker.reachCells[i2][1]) {
						continue;
					}
					if (defender.reachCells[k1][0] == defender.gridX
							&& defender.reachCells[k1][1] < defender.gridY
							&& (attacker.unitType != 1 || (attacker.unitType == 1 && defender.reachCells[k1][2] < 3))) {
						cells[count++] = defender.reachCells[k1][0];
						cells[count++] = defender.reachCells[k1][1];
						defender.reachCells[k1][0] = -1;
						defender.reachCells[k1][1] = -1;
					}
				}
				break;
			case 2 :
				for (int i2 = 0; i2 < attacker.reachCells.length; i2++) {
					if (defender.reachCells[k1][0] != attacker.reachCells[i2][0]
							|| defender.reachCells[k1][1] != attacker.reachCells[i2][1]) {
						continue;
					}
					if (defender.reachCells[k1][1] == defender.gridY
							&& defender.reachCells[k1][0] > defender.gridX
							&& (attacker.unitType != 1 || (attacker.unitType == 1 && defender.reachCells[k1][2] < 3))) {
						cells[count++] = defender.reachCells[k1][0];
						cells[count++] = defender.reachCells[k1][1];
						defender.reachCells[k1][0] = -1;
						defender.reachCells[k1][1] = -1;
					}
				}
				break;
			case 3 :
				for (int i2 = 0; i2 < attacker.reachCells.length; i2++) {
					if (defender.reachCells[k1][0] != attacker.reachCells[i2][0]
							|| defender.reachCells[k1][1] != attacker.reachCells[i2][1]) {
						continue;
					}
					if (defender.reachCells[k1][1] == defender.gridY
							&& defender.reachCells[k1][0] < defender.gridX
							&& (attacker.unitType != 1 || (attacker.unitType == 1 && defender.reachCells[k1][2] < 3))) {
						cells[count++] = defender.reachCells[k1][0];
						cells[count++] = defender.reachCells[k1][1];
						defender.reachCells[k1][0] = -1;
						defender.reachCells[k1][1] = -1;
					}
				}
				break;
			}
		}
		// Second pass adds the rest of the shared tiles, with the same type 1 limit.
		for (int k1 = 0; k1 < defender.reachCells.length; k1++) {
			for (int k2 = 0; k2 < attacker.reachCells.length; k2++) {
				if (defender.reachCells[k1][0] != attacker.reachCells[k2][0]
						|| defender.reachCells[k1][1] != attacker.reachCells[k2][1]
						|| defender.reachCells[k1][0] == -1) {
					continue;
				}
				if (attacker.unitType != 1 || 
						(attacker.unitType == 1 && defender.reachCells[k1][2] < 3)) {
					cells[count++] = defender.reachCells[k1][0];
					cells[count++] = defender.reachCells[k1][1];
				}
			}
		}
		byte[] result = new byte[count];
		System.arraycopy(cells, 0, result, 0, count);
		return result;
	}

	public static int randomInRange(int min, int max) {
		// max must be at least min, or the modulus is zero or negative. Example: randomInRange(0,
		// 1) gives 0 or 1.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Returns the first unit of another side in attack range and stores it in target. -128
	 * in cellUnitIds marks an empty tile.
	 */
	private static Unit findNearbyEnemy(Unit unit) {
		// Attack range above 1 passes 1 as the third argument, otherwise 0.
		unit.markMoveRangeOnGrid(unit.attackRange, false, unit.attackRange > 1 
				? 1 : 0);
		for (int i = 0; i < unit.reachCells.length; i++) {
			// An exception on any tile, such as an index outside cellUnitIds, is printed and the
			// scan goes on to the next tile.
			try {
				byte foeId = Game.gameMap.cellUnitIds[unit.reachCells[i][1]][unit.reachCells[i][0]];
				if (foeId == -128) {
					continue;
				}
				unit.target = (Unit) GameBoard.unitList.find(foeId);
				// A unit of the same side is dropped from target and the scan continues.
				if (unit.camp == unit.target.camp) {
					unit.target = null;
					continue;
				}
				return unit.target;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Ends the computer phase: saving is allowed, screenState becomes 6 and autoMode is off. Every
	 * unit gets state 0 and autoActed false, and side 0 units get their image for their unitType
	 * back and are no longer dimmed.
	 */
	public static void resetAllUnits() {
		Game.canSave = true;
		Game.screenState = 6;
		Game.isAIPhase = false;
		Game.autoMode = false;
		int nextId = GameBoard.unitList.head;
		while (nextId != -1) {
			Unit unit = (Unit) GameBoard.unitList.get(nextId);
			nextId = GameBoard.unitList.nextIndex[nextId];
			unit.autoActed = false;
			unit.setState((byte) 0x00);
			try {
				if (unit.camp == 0) {
					unit.sprite.image = (Image) GameBoard.imageCache
							.get(GameBoard.resourceNames[unit.unitType]);
					unit.dimmed = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * Advances the unit in row currentIndex by one step; it does nothing while Unit.hitQueueSize
	 * is nonzero.
	 */
	public static void runTurnStep() {
		Unit unit = (Unit) GameBoard.unitList
		.find(attackLists[currentIndex][0]);
if (Unit.hitQueueSize == 0) {
	// Waits while the current target is not idle.
	if (unit != null && unit.target != null
			&& !unit.target.idle) {
		return;
	}
	// With no unit for this row, the phase ends once deathHandled is set and no turn change is
	// pending.
	if (unit == null && Unit.deathHandled && !Game.turnChangePending) {
		AiPlanner.resetAllUnits();
	}
	if (unit != null) {
		if (unit.finished == true) {
			currentIndex++;
			return;
		}
		Game.activeUnit = unit;
		// The target reached state 8 while the unit was idle: the plan is cleared and
		// tryAttackOrMove looks for another; if it finds none the unit goes to state 6.
		if (unit.state == 0 && unit.target != null
				&& unit.target.state == 8) {
			unit.path = null;
			unit.target = null;
			unit.aiFlags = 0;
			if (tryAttackOrMove(unit)) {
				return;
			}
			unit.setState((byte) 0x06);
		}
		if (unit.state == 0 && (unit.aiFlags & 1) != 0) { //start to atk
			unit.setState((byte) 0x03);
		} else {
			// State 3 clears the board marks before the unit decides whether to strike.
			if (unit.state == 3) {
				unit.path = null;
				GameBoard.areaMarks = null;
				GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];
				// After a retreat (flag 4), the unit strikes a nearby enemy of another side if
				// findNearbyEnemy finds one, otherwise it ends in state 6.
				if ((unit.aiFlags & 4) != 0) {
					unit.retreated = true;
					Unit en = findNearbyEnemy(unit);
					if (en != null) {
						// State 5 is set only once frameCounter is above 5; until then the unit
						// stays in state 3 and this check runs again on the next call.
						if (Game.frameCounter > 5) {
							unit.setState((byte) 0x05);
						}
					} else {
						unit.setState((byte) 0x06);
					}
				}
				if (unit.target == null) { //have no aimed foes
					unit.setState((byte) 0x06);
				} else if (unit.target.state != 4) {
					if (Game.frameCounter > 5) {
						unit.setState((byte) 0x05);
					}
				}
				// On entering state 5 the unit waits 10 for actionDelay and shows its attack
				// range, using markPathsOnGrid for type 2.
				if (unit.state != 5) {

				} else {
					unit.actionDelay = 10;
					if (unit.unitType == 2) {
						unit.markPathsOnGrid(unit.attackRange, false);
					} else {
						unit.markMoveRangeOnGrid(unit.attackRange, false,
								unit.attackRange > 1 ? 1 : 0);
					}
				}
			} else {
				if (unit.state == 0) {
					// With a path the unit starts moving in state 1 and shows its move range;
					// without one it ends in state 6.
					if (unit.path != null) {
						unit.setState((byte) 0x01);
						Game.gameMap.setCursor(unit.gridX,
								unit.gridY);
						unit.setPath(unit.path);
						unit.markMoveRangeOnGrid(unit.stepLimit, true, 0);
					} else {
						unit.setState((byte) 0x06);
					}
				} else if (unit.state == 5 && unit.moveDone) {
					if (unit.target != null
							&& unit.target.state != 4
							&& unit.target.state != 8
							&& unit.target.invincible != true
							&& 
							unit.target.finished != true) {
						// A false result from takeHit leaves the target alive, and it shows a
						// hit state. A true result puts it in state 8.
						if (!unit.target
								.takeHit(unit.attackPower)) {
							// A type 3 unit puts the target in state 10 and adds no progress; the
							// others use state 4 and add 10 progress.
							if (unit.unitType == 3) {
								if (unit.spinning) {
									unit.autoActed = true;
								}
								unit.target
										.setState((byte) 0x0A);
							} else {
								if (unit.spinning) {
									unit.autoActed = true;
								}
								unit.target
										.setState((byte) 0x04);
								unit.target
										.addProgress(10);
							}
						} else {
							unit.target
									.setState((byte) 0x08);
						}
						// Clearing target means the next call takes the else branch and moves the
						// unit to state 6.
						unit.target = null;
					} else {
						unit.setState((byte) 0x06);
						unit.moveDone = false;
					}
				} else if (unit.state == 6) {
					// Cleanup waits until no hits are queued, then clears the marks, hoverUnit,
					// target and aiFlags.
					if (Unit.hitQueueSize == 0) {
						hasActiveUnit = false;
						GameBoard.areaMarks = null;
						GameBoard.areaMarks = new byte[GameBoard.mapRows][GameBoard.mapColumns];

						unit.actionDelay = 0;
						Game.hoverUnit = null;
						unit.target = null;
						unit.aiFlags = 0;
					}
				}
			}
		}
	}
}
	}

	/**
	 * Scores one attack for the planner from facing, power and defense. The result is defender hp
	 * minus a bonus. Example: power 12 and defense 8 give offset 34; with facingFactor 2 the bonus is
	 * 34 + (34 >> 2) * 2 = 50, so a defender with 20 hp scores -30.
	 */
	private static int scoreAttack(Unit attacker, Unit defender) {
		// 2, 1 or 0 depending on where the attacker stands relative to the defender's facing; a
		// facing outside 0 to 3 leaves -1.
		int facingFactor = -1;
		switch (defender.facing) {
		case 0 :
			if (defender.gridY < attacker.gridY) {
				facingFactor = 2;
			} else if (defender.gridY == attacker.gridY) {
				facingFactor = 1;
			} else {
				facingFactor = 0;
			}
			break;
		case 1 :
			if (defender.gridY > attacker.gridY) {
				facingFactor = 2;
			} else if (defender.gridY == attacker.gridY) {
				facingFactor = 1;
			} else {
				facingFactor = 0;
			}
			break;
		case 2 :
			if (defender.gridX < attacker.gridX) {
				facingFactor = 2;
			} else if (defender.gridX == attacker.gridX) {
				facingFactor = 1;
			} else {
				facingFactor = 0;
			}
			break;
		case 3 :
			if (defender.gridX > attacker.gridX) {
				facingFactor = 2;
			} else if (defender.gridX == attacker.gridX) {
				facingFactor = 1;
			} else {
				facingFactor = 0;
			}
			break;
		}
		int offset = attacker.attackPower - defender.defense + 30;
		// offset is at least 10, so the bonus is at least 10 for any facingFactor of 0 or more.
		if (offset <= 10) {
			offset = 10;
		}
		int extra = offset + (offset >> 2) * facingFactor;
		if (-extra > 10) {
			extra = -10;
		} else {
			extra = -extra;
		}
		return defender.hp + extra;
	}
}
