/*
 * Plans and plays out the AI side's turn on the battle grid. planAttacks scans TurnQueue for an
 * eligible unit and gives it a row in actionList holding its id and candidate targets, sorted by
 * scoreAttack. It then gives that unit an attack target with an attack cell and path, or else an
 * approach path toward its nearest target. updateCurrentUnit then drives the unit in row
 * currentIndex through its states, using aiFlags bit 1 for attacking from where it stands, bit 2
 * for an approach path and bit 4 for the hp-4-or-less move; resetUnits hands the turn back to the
 * player side. Most helpers rebuild a Unit's shared cells array, so each result must be read
 * before the next findCells call on the same unit.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BattleAi {
	/**
	 * Set by planAttacks once an eligible unit is found, and cleared by updateCurrentUnit when the
	 * unit reaches state 6 with no animation running.
	 */
	static boolean aiActive;
	/**
	 * Nearest enemy found while building row 0; later rows in the same planAttacks call copy it
	 * into nearestTarget instead of measuring their own distances.
	 */
	private static Unit nearestUnit;
	/**
	 * Each row is a unit id followed by up to nine enemy id/score pairs; planAttacks refills every
	 * slot with 100 before planning.
	 */
	private static int[][] actionList = new int[20][20];
	/**
	 * One-element rows holding the used length of the matching actionList row; -1 means the row
	 * was never filled by an enemy scan.
	 */
	private static int[][] actionCount = new int[20][1];
	/**
	 * Raised only around the long-range findPath call in planAttacks and lowered right after it.
	 */
	public static boolean longRangeSearch = false;
	private static Random random;
	/**
	 * Row of actionList whose unit updateCurrentUnit is driving; planAttacks resets it to 0 and a
	 * dead unit advances it.
	 */
	private static int currentIndex;

	static {
		random = new Random();
	}

	/**
	 * Non-type-2 units test whether the target lies within move plus attackRange. Type 2 units
	 * test whether a reachable cell overlaps the cells around the target. Rebuilds attacker.cells,
	 * and for type 2 target.cells too.
	 */
	private static boolean canAttack(Unit target, Unit attacker){
		if (attacker.unitType != 2)
		{
			attacker.findCells(
					attacker.attackRange + attacker.move, false,
					attacker.attackRange > 0 ? 1 : 0);
			for (int i = 0; i < attacker.cells.length; i++) {
				if (attacker.cells[i][0] == target.x
						&& attacker.cells[i][1] == target.y) {
					boolean canReach = true; // 中斷或投石是否要經過樹叢或石頭
					if (attacker.unitType == 1){
						// A type 1 attacker cannot reach a target standing on any obstacle cell;
						// the first matching cell decides the result either way.
						for (int j = 0; j < Unit.obstacles.length; j++) {
							if (target.x == Unit.obstacles[j][0]
									&& target.y == Unit.obstacles[j][1]) {
								canReach = false;
							}
						}
					}
					// rangedBlocked is read in the third phase of planAttacks to send a blocked
					// type 1 unit through findPathToNearPlayer.
					attacker.rangedBlocked = !canReach ;
					return canReach;
				}
			}
		} else
		{
			attacker.findCells(attacker.move, true,
					attacker.attackRange > 0 ? 1 : 0);

			// Both cell lists are compared afterwards, so target.cells is rebuilt after
			// attacker.cells and is left overwritten.
			target.findCellsAroundSimple(attacker.attackRange, false);

			for (int i = 0; i < attacker.cells.length; i++) {
				for (int j = 0; j < target.cells.length; j++) {
					if (attacker.cells[i][0] == target.cells[j][0]
							&& attacker.cells[i][1] == target.cells[j][1]) {
						return true;
					}
				}
			}
		}

		return false;

	}

	/**
	 * Looks for a path to a reachable cell that does not move away from player on either axis,
	 * trying cells in passes by their third entry k from 0 up to move. Returns the first path
	 * findPath accepts, or null when every pass fails.
	 */
	private static Vector findPathToNearPlayer(Unit ai_unit, Unit player) {
		Vector path = null;
		ai_unit.findCells(ai_unit.move, true, 0);
		int index = -1, k = 0;
		while (path == null) {
			index++;
			// Wrapping the index starts the next pass with a higher k; passing move ends the
			// search.
			if (index >= ai_unit.cells.length) {
				index = 0;
				k++;
				if (k > ai_unit.move)
					break;
			}
			// 選取區域
			if (ai_unit.x > player.x) {
				if (!(ai_unit.cells[index][0] <= ai_unit.x))
					continue;
			} else if (ai_unit.x < player.x) {
				if (!(ai_unit.cells[index][0] >= ai_unit.x))
					continue;
			} else if (ai_unit.cells[index][0] != ai_unit.x)
				continue;

			if (ai_unit.y > player.y) {
				if (!(ai_unit.cells[index][1] <= ai_unit.y))
					continue;
			} else if (ai_unit.y < player.y) {
				if (!(ai_unit.cells[index][1] >= ai_unit.y))
					continue;
			} else if (ai_unit.cells[index][1] != ai_unit.y)
				continue;
			if (ai_unit.cells[index][2] == k) {
				path = GameState.map.findPath(ai_unit.x,
						ai_unit.y, ai_unit.cells[index][0], ai_unit.cells[index][1],
						ai_unit.move);
			}
			if (path != null)
				return path;
		}

		if (path == null)
			return null;
		return path;
	}

	/**
	 * Builds one actionList row per planned unit: [0] unit id, then pairs of enemy id and
	 * scoreAttack score. actionCount holds the row length, or -1 for unused rows.
	 */
	public static void planAttacks() {
		// Index of the row being filled, and the next free slot in it.
		int actionListIndex = 0;
		int listLen = 0;
		int minDist = 100;
		BattleAi.nearestUnit = null;
		BattleAi.aiActive = false;
		BattleAi.currentIndex = 0;
		for (int i = 0; i < actionList.length; i++)
			for (int i1 = 0; i1 < actionList[0].length; i1++) {
				actionList[i][i1] = 100;
				actionCount[i][0] = -1;
			}

		long t_0 = System.currentTimeMillis();
		int i = 0;
		// The queue is terminated by id 0.
		while (TurnQueue.unitIds[i] != 0) {

			Unit unit = (Unit) Game.units
					.getById(TurnQueue.unitIds[i]);
			i++;
			// Flags the turn as reaching the last queued unit when the entry after this one is the
			// terminator.
			if(TurnQueue.unitIds[i] == 0)GameState.lastUnitReached = true;
			// Planned units are AI-controlled or living side-1 units that are neither in state 6
			// nor done.
			if (unit != null
					&& (unit.aiControlled || (unit.side == 1 && !unit.dead))
					&& (unit.state != 6 && !unit.done)) // 狀態不為待機
			{
				BattleAi.aiActive = true;
				// i jumps to 50, so the next loop test reads unitIds[50] instead of the following
				// entry; queue units in between are not planned in this call.
				i = 50;
				unit.path = null;

				unit.setState( (byte)0);

				// approachDone, set in updateCurrentUnit after the move finishes, keeps a unit
				// from taking this low-hp branch twice.
				if (unit.hp <= 4 && !unit.approachDone)
				{
					// The id is written and the row index advanced at once; if no path is found
					// below, the enemy scan writes the id again into the next row.
					actionList[actionListIndex++][listLen] = unit.id;
					Vector path = null;
					int targetX;
					int targetY;
					int sign;

					// A coin flip picks the axis to move along first, toward coordinate 10.
					// Example: unit at (8,3) with move 3 on the x branch: |8-10| = 2 ≤ 3, so
					// targetX = 10 and the remaining 1 step goes along y toward 10, giving (10,4).
					if (rangeRandom(0, 1) == 0) {
						// More than one move away from 10 on x: step the full move along x only.
						if (Math.abs(unit.x - 10) > unit.move) {
							sign = unit.x > 10 ? -1 : 1;
							targetY = unit.y;
							targetX = unit.x
									+ sign * unit.move;
						} else {
							targetX = 10;

							int dist = Math.abs(10 - unit.x);
							sign = unit.y > 10 ? -1 : 1;
							targetY = unit.y + sign
									* (unit.move - dist);
						}
					} else if (Math.abs(unit.y - 10) > unit.move) {
						sign = unit.y > 10 ? -1 : 1;

						targetX = unit.x;
						targetY = unit.y + sign
								* unit.move;
					} else {
						targetY = 10;

						int dist = Math.abs(10 - unit.y);
						sign = unit.x > 10 ? -1 : 1;
						targetX = unit.x + sign
								* (unit.move - dist);
					}

					// 逐步向角色位置靠近直到找到路徑
					while (path == null) {
						path = GameState.map
								.findPath(unit.x, unit.y, targetX, targetY,
										unit.move);

						// Each failed search pulls the target one cell back toward the unit on
						// each axis; reaching the unit's own cell gives up with a null path.
						if (targetX > unit.x)
							targetX--;
						else if (targetX < unit.x)
							targetX++;

						if (targetY > unit.y)
							targetY--;
						else if (targetY < unit.y)
							targetY++;

						if (targetX == unit.x && targetY == unit.y)
							break;
					}
					unit.path = path;

					// With a path the unit is marked with bit 4 and skips the enemy scan, leaving
					// its row's actionCount at -1.
					if (unit.path!=null) {
						unit.aiFlags |= 4;
						continue;
					}
				}
				// Walks the whole unit list by its next links; -1 ends the list.
				int cursor = Game.units.head;
				while (cursor != -1) {
					Unit enemyUnit = (Unit) Game.units.getAt(cursor);
					cursor = Game.units.next[cursor];
					if (enemyUnit == unit)
						continue;
					// Candidates are other side-1 units for a type 3 side-1 unit, side-0 units for
					// other types, and any pair where either unit is AI-controlled.
					if (!((unit.side == 1 && unit.unitType == 3 && enemyUnit.side == 1)
							|| (enemyUnit.side == 0 && unit.unitType != 3)
							|| unit.aiControlled
							|| enemyUnit.aiControlled))
						continue;
					// Units in state 8 or dead are never listed.
					if (enemyUnit.state == 8 || enemyUnit.dead)
						continue;
					// The id goes in slot 0 only when some candidate passes the filters, so a unit
					// with no candidates leaves actionCount 0.
					if (listLen == 0)
						actionList[actionListIndex][listLen++] = unit.id;

					// Type 3 units list only candidates below max hp. canAttack overwrites
					// unit.cells and rangedBlocked on each call.
					if (canAttack(enemyUnit, unit)
							&& (unit.unitType != 3
								|| enemyUnit.maxHp != enemyUnit.hp)) {
						// Adding a pair only while listLen is at most 18 keeps writes within slot
						// 19 of the 20-wide row.
						if (listLen < 19) {
							actionList[actionListIndex][listLen++] = enemyUnit.id;
							actionList[actionListIndex][listLen++] = scoreAttack(unit, enemyUnit);
						}
					}
					// In stage 2-10d every scanned enemy is listed once, attackable or not.
					else if (GameState.chapter.equals("2")
							&& GameState.stageId.equals("10d") && listLen < 19) // 2-10D
					{
						actionList[actionListIndex][listLen++] = enemyUnit.id;
						actionList[actionListIndex][listLen++] = scoreAttack(unit, enemyUnit);
					}

					// 記錄目標(最近者)
					if (actionListIndex != 0 && nearestUnit != null) {
						unit.nearestTarget = nearestUnit;
					} else {

						int dist = Math.abs((enemyUnit.x - unit.x))
								+ Math.abs((enemyUnit.y - unit.y));
						if (minDist > dist) {
							minDist = dist;
							unit.nearestTarget = enemyUnit;
							BattleAi.nearestUnit = enemyUnit;
						}
					}
				}
				// Sorts the pairs by score ascending, moving each id at the odd slot before its
				// score along with it. Example: [7, 3, 12, 5, 4] becomes [7, 5, 4, 3, 12].
				int tmp;
				for (int i1 = 2; i1 < listLen; i1 += 2)
					for (int i2 = i1 + 2; i2 < listLen; i2 += 2)
						if (actionList[actionListIndex][i1] > actionList[actionListIndex][i2]) {
							tmp = actionList[actionListIndex][i1];
							actionList[actionListIndex][i1] = actionList[actionListIndex][i2];
							actionList[actionListIndex][i2] = tmp;
							tmp = actionList[actionListIndex][i1 - 1];
							actionList[actionListIndex][i1 - 1] = actionList[actionListIndex][i2 - 1];
							actionList[actionListIndex][i2 - 1] = tmp;
						}
				actionCount[actionListIndex][0] = listLen;

				actionListIndex++;
				listLen = 0;
				// Reset per unit so the next row measures distances afresh.
				minDist = 100;
			}
		}
		System.out.println("getAtkList : " + (System.currentTimeMillis() - t_0));

		////////////////////////////////
		// 判斷攻擊目標
		// //////////////////////////////
		t_0 = System.currentTimeMillis();
		// Second phase: tries targets in score order and takes the first that yields an attack
		// cell the unit stands on or a path.
		for (int i3 = 0; i3 < actionListIndex; i3++) {
			if (actionCount[i3][0] > 0) {
				for (int i1 = 1; i1 < actionCount[i3][0]; i1 += 2) {
					if (actionList[i3][0] == -1)
						continue;
					Unit unit = (Unit) Game.units
							.getById(actionList[i3][0]);

					Unit enemyUnit = (Unit) Game.units
							.getById(actionList[i3][i1]);

					// A unit already holding a path, such as from the low-hp branch, keeps it; a
					// candidate in state 8 also stops the rest of its list.
					if (unit.path != null || enemyUnit.state == 8)
						break;
					// For a candidate of unitType -11, cells come from collectMovableCells instead
					// of the attack-cell search.
					if (enemyUnit.unitType == -11) {
						unit.attackCells = collectMovableCells(unit);
					} else
						unit.attackCells = collectAttackCells(unit, enemyUnit);


					if (unit.attackCells != null) {
						for (int i4 = 0; i4 < unit.attackCells.length; i4 += 2) {
							// unitGrid is indexed [y][x]; finding the unit's own id means it
							// already stands on an attack cell.
							byte unitId = GameState.map.unitGrid[unit
									.attackCells[i4 + 1]][unit.attackCells[i4]];
							if (unitId == unit.id) // 未移動即可攻擊者
							{
								unit.aiFlags |= 1;
								unit.target = enemyUnit;
								// Setting i1 past the row length ends the candidate loop once a
								// target is fixed.
								i1 = 100;
								break;
							} else if ((unit.aiFlags & 1) == 0) {
								// Once bit 1 is set no more paths are searched; paths here allow
								// up to 10 steps.
								unit.path = GameState.map.findPath(
										unit.x, unit.y,
										unit.attackCells[i4],
										unit.attackCells[i4 + 1],
										10);

								if (unit.x == unit.attackCells[i4]
										&& unit.y == unit.attackCells[i4 + 1]) {
									unit.aiFlags |= 1;
									unit.target = enemyUnit;
									i1 = 100;
									break;
								}
							}
							if (unit.path != null) {
								unit.target = enemyUnit;
								i1 = 100;
								break;
							}
						}
					}
				}
			}
		}
		System.out.println("decide which player to atk : "
				+ (System.currentTimeMillis() - t_0));
		// ///////////////////////////////
		// 行動至攻擊位置
		// ///////////////////////////////
		t_0 = System.currentTimeMillis();
		// Third phase: a side-1 unit with no target, path or bit 1, but with a nearestTarget, gets
		// an approach path.
		i = 0;
		while (TurnQueue.unitIds[i] != 0) {
			Unit unit = (Unit) Game.units.getById(TurnQueue.unitIds[i]);
			i++;
			if (unit.target != null
				|| unit.dead || unit.side != 1
				|| unit.path!= null || (unit.aiFlags & 1) != 0
				|| unit.state == 6 // 狀態為待機
				|| unit.nearestTarget == null) {
				continue;
			}

			if (unit.path == null) {
				if (unit.unitType == 1
						&& unit.rangedBlocked) {
					// A type 1 unit whose last canAttack was blocked by an obstacle approaches by
					// findPathToNearPlayer.
					unit.path = findPathToNearPlayer(unit,
							unit.nearestTarget);
				} else {
					Unit foe = unit.nearestTarget;
					// Rebuilds the foe's cells within 4 before the search, which runs with a
					// 100-step limit.
					foe.findCellsAround(4, true, 0);
					BattleAi.longRangeSearch = true;
					Vector path = GameState.map.findPath(unit.x,
							unit.y, foe.x, foe.y, 100);
					BattleAi.longRangeSearch = false;

					unit.path = path;
				}
			}
			if (unit.path!=null) {
				unit.aiFlags |= 2;
				// Only the first unit to get an approach path here is flagged with bit 2; the loop
				// stops there.
				break;
			}
		}
		System.out.println("move to near player : "
				+ (System.currentTimeMillis() - t_0));
		t_0 = System.currentTimeMillis();
		System.out.println();
	}

	/**
	 * Takes the first side-3 unit in the list and builds its cells within supportRange. If any of
	 * them holds a unit from a side other than unit's, it rebuilds those cells with
	 * unit.attackRange and blanks the ones also in the first list. The rest are compacted and
	 * returned as flat x,y pairs; null when no side-3 unit exists.
	 */
	private static byte[] collectMovableCells(Unit unit) {
		int cursor = Game.units.head;
		while (cursor != -1) {
			byte[][] enemyCells = null;
			Unit friend = (Unit) Game.units.getAt(cursor);
			cursor = Game.units.next[cursor];
			if (friend.side == 3) {
				friend.findCells( friend.supportRange, false,
						0);

				for (int j = 0; j < friend.cells.length; j++) {
					byte unitId = GameState.map.unitGrid[friend.cells[j][1]][friend.cells[j][0]];
					// Byte.MIN_VALUE marks an empty grid cell.
					if (unitId != Byte.MIN_VALUE) {
						Unit occupant = (Unit) Game.units
								.getById(unitId);
						if (occupant.side != unit.side) {
							enemyCells = friend.cells;
							break;
						}
					}
				}
				if (enemyCells != null) {
					friend.findCells(unit.attackRange, true, 0);
					for (int j = 0; j < friend.cells.length; j++) {
						for (int k = 0; k < enemyCells.length; k++) {
							if (enemyCells[k][0] == friend.cells[j][0]
									&& enemyCells[k][1] == friend.cells[j][1]) {
								friend.cells[j][0] = -1;
								friend.cells[j][1] = -1;
							}
						}
					}
				}
				// Moves kept cells to the front in order; k ends as the count kept.
				int k = 0;
				byte[][] tmp = friend.cells;
				for (int i1 = 0; i1 < tmp.length; i1++) {
					if (friend.cells[i1][0] != -1) {
						friend.cells[k][0] = tmp[i1][0];
						friend.cells[k][1] = tmp[i1][1];
						k++;
					}
				}
				// Two bytes per cell. Example: kept cells (3,5) and (4,5) give {3,5,4,5}.
				byte[] result = new byte[k << 1];
				for (int i1 = 0; i1 < k; i1++) {
					result[i1 << 1] = friend.cells[i1][0];
					result[(i1 << 1) + 1] = friend.cells[i1][1];
				}

				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the cells attacker can reach from which it can hit defender, as flat x,y pairs. It
	 * overwrites defender.cells and attacker.cells.
	 */
	private static byte[] collectAttackCells(Unit attacker, Unit defender)
	{
		int count = 0;
		// Holds at most 50 cells as x,y pairs; the result is trimmed to count at the end.
		byte[] attack = new byte[100];

		// Non-type-2 attackers compare cells around the defender within attackRange with cells
		// they can reach in move steps; type 2 builds the attacker's cells first.
		if (attacker.unitType != 2)
		{
			defender.findCellsAround(attacker.attackRange,
					false, attacker.attackRange > 1 ? 1 : 0);
			// get move cells
			attacker.findCells(attacker.move, true,
					-1);

		} else
		{
			attacker.findCells(attacker.move, true,
					attacker.attackRange > 0 ? 1 : 0);

			defender.findCellsAroundSimple(attacker.attackRange,
					false);
		}

		// 依目標面向優先挑選其後方或側面的同一直線格子
		for (int j = 0; j < defender.cells.length; j++) {
			// Direction 0 prefers cells in its column with larger y, 1 smaller y, 2 cells in its
			// row with larger x, 3 smaller x, the side scoreAttack scores as behind. Picked cells
			// are set to -1 so the second pass does not add them again.
			switch (defender.direction) {
				case 0:
					for (int k = 0; k < attacker.cells.length; k++) {
						if (defender.cells[j][0] == attacker.cells[k][0]
								&& defender.cells[j][1] == attacker.cells[k][1]
								&& defender.cells[j][0] == defender.x
								&& defender.cells[j][1] > defender.y)
							if (attacker.unitType != 1
									|| (attacker.unitType == 1 && defender.cells[j][2] < 3)) {
								attack[count++] = defender.cells[j][0];
								attack[count++] = defender.cells[j][1];
								defender.cells[j][0] = -1;
								defender.cells[j][1] = -1;
							}
					}
					break;
				case 1:
					for (int k = 0; k < attacker.cells.length; k++) {
						if (defender.cells[j][0] == attacker.cells[k][0]
								&& defender.cells[j][1] == attacker.cells[k][1]
								&& defender.cells[j][0] == defender.x
								&& defender.cells[j][1] < defender.y)
							if (attacker.unitType != 1
									|| (attacker.unitType == 1 && defender.cells[j][2] < 3)) {
								attack[count++] = defender.cells[j][0];
								attack[count++] = defender.cells[j][1];
								defender.cells[j][0] = -1;
								defender.cells[j][1] = -1;
							}
					}
					break;
				case 2:
					for (int k = 0; k < attacker.cells.length; k++) {
						if (defender.cells[j][0] == attacker.cells[k][0]
								&& defender.cells[j][1] == attacker.cells[k][1]
								&& defender.cells[j][1] == defender.y
								&& defender.cells[j][0] > defender.x)
							if (attacker.unitType != 1
									|| (attacker.unitType == 1 && defender.cells[j][2] < 3)) {
								attack[count++] = defender.cells[j][0];
								attack[count++] = defender.cells[j][1];
								defender.cells[j][0] = -1;
								defender.cells[j][1] = -1;
							}
					}
					break;
				case 3:
					for (int k = 0; k < attacker.cells.length; k++) {
						if (defender.cells[j][0] == attacker.cells[k][0]
								&& defender.cells[j][1] == attacker.cells[k][1]
								&& defender.cells[j][1] == defender.y
								&& defender.cells[j][0] < defender.x)
							if (attacker.unitType != 1
									|| (attacker.unitType == 1 && defender.cells[j][2] < 3)) {
								attack[count++] = defender.cells[j][0];
								attack[count++] = defender.cells[j][1];
								defender.cells[j][0] = -1;
								defender.cells[j][1] = -1;
							}
					}
					break;
				default:
					break;
			}
		}
		// The second pass adds every remaining overlap, so the preferred cells come first in the
		// result.
		for (int j = 0; j < defender.cells.length; j++) {
			for (int k = 0; k < attacker.cells.length; k++) {
				if (defender.cells[j][0] == attacker.cells[k][0]
						&& defender.cells[j][1] == attacker.cells[k][1]
						&& defender.cells[j][0] != -1) // 挑選重疊區域
				{
					if (attacker.unitType != 1
							|| (attacker.unitType == 1 && defender.cells[j][2] < 3)) {
						attack[count++] = defender.cells[j][0];
						attack[count++] = defender.cells[j][1];
					}
				}
			}
		}

		byte[] newAttack = new byte[count];
		System.arraycopy(attack, 0, newAttack, 0, count);
		return newAttack;
	}

	/**
	 * Returns a value from min to max inclusive. Example: rangeRandom(0, 1) takes the random int's
	 * absolute value modulo 2, giving 0 or 1.
	 */
	static int rangeRandom(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Scans the unit's cells within attackRange and returns the first occupant from another side,
	 * leaving it in unit.target; a same-side occupant clears target again. Returns null when none
	 * is found.
	 */
	private static Unit findAdjacentEnemy(Unit unit) {
		unit.findCells( unit.attackRange, false,
				unit.attackRange > 1 ? 1 : 0);
		for (int j = 0; j < unit.cells.length; j++) {
			// An exception from one cell is printed and the scan goes on with the next cell.
			try {
				byte unitId = GameState.map.unitGrid[unit.cells[j][1]][unit.cells[j][0]];
				if (unitId == Byte.MIN_VALUE)
					continue;

				unit.target = (Unit) Game.units.getById(unitId);
				if (unit.side == unit.target.side) {
					unit.target = null;
				} else {
					return unit.target;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Hands control to the player: sets phase 6, clears the pending-action and last-unit flags,
	 * and puts every unit back to state 0 and not done.
	 */
	static void resetUnits() {
		GameState.playerPhase = true;

		GameState.phase = 6;
		GameState.actionPending = false;
		GameState.lastUnitReached = false;

		for (int i = Game.units.head; i != -1; i = Game.units.next[i]) {
			Unit unit = (Unit) Game.units.getAt(i);
			unit.done = false;

			unit.setState( (byte) 0);
			try {
				// Side-0 units get their sprite image from Game.images by unitType and lose the
				// grey flag.
				if (unit.side == 0) {

					unit.sprite.image = (Image) Game.images
							.get(Game.imageKeys[unit.unitType]);
					unit.greyed = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/*///////////////////////
	 * 判斷行動單位 並觸發動作分支
	 */// /////////////////////
	static void updateCurrentUnit() {
		// With no unit for the row's id, the method only checks whether to reset the turn.
		Unit currentUnit = (Unit) Game.units
				.getById(actionList[currentIndex][0]);

		if (Unit.animationCount != 0) { // 動畫播放中
			return;
		}
		// 目標仍在播放中則等待
		if (currentUnit != null && currentUnit.target != null
				&& currentUnit.target.dying) {
			return;
		}

		// //////////////////////////
		// 判斷單位是否都行動過
		// //////////////////////////
		if (currentUnit == null && Unit.allActed && !GameState.battleEnded) {
			// Runs only when every unit has acted and the battle is still on.
			resetUnits();
		}
		// /////////////////////////
		// 觸發所需AI演出
		// /////////////////////////
		if (currentUnit != null) {
			if (currentUnit.dead) // 判斷單位是否死亡
			{
				// Dead units are skipped by moving to the next row.
				currentIndex++;
				return;
			}
			GameState.currentUnit = currentUnit;
			if (currentUnit.state == 0
					&& currentUnit.target != null
					&& currentUnit.target.state == 8) // 目標已死亡 重新尋找目標
			{
				// Clears the old plan, then looks for a side-0 enemy it can attack now, taking the
				// first attack cell it stands on or the first with a path within move steps.
				currentUnit.path = null;
				currentUnit.target = null;
				currentUnit.aiFlags = 0;

				boolean moveSuccess = false;
				int cursor = Game.units.head;
				while (cursor != -1) {
					Unit enemy = (Unit) Game.units
							.getAt(cursor);
					cursor = Game.units.next[cursor];
					if (enemy.side == 0 && !enemy.dead
							&& canAttack(enemy, currentUnit)) {
						if (enemy.state == 8)
							continue;
						if (currentUnit.path == null) {
							currentUnit.attackCells = collectAttackCells(currentUnit, enemy);

							for (int j = 0; j < currentUnit.attackCells.length; j += 2) {
								byte unitId = GameState.map.unitGrid[currentUnit
										.attackCells[j + 1]][currentUnit.attackCells[j]];
								if (unitId == currentUnit.id) // 未移動即可攻擊者
								{
									currentUnit.aiFlags |= 1;
									currentUnit.target = enemy;
									moveSuccess = true;
									break;
								}
								if ((currentUnit.aiFlags & 1) != 0)
									break;
								currentUnit.path = GameState.map.findPath(currentUnit.x, currentUnit.y, currentUnit.attackCells[j], currentUnit.attackCells[j + 1], currentUnit.move);
								int dist = Math.abs((enemy.x - currentUnit.x)) + Math.abs((enemy.y - currentUnit.y));
								// Any enemy less than 100 cells away becomes nearestTarget here.
								if (100 > dist) {
									currentUnit.nearestTarget = enemy;
								}
								if (currentUnit.path != null) {
									currentUnit.target = enemy;
									moveSuccess = true;
									break;
								}
							}
						}
					}
					if (moveSuccess)
						break;
				}
				// With no attack possible it heads for nearestTarget unless that unit is in state
				// 8; no path at all puts the unit in state 6.
				if (!moveSuccess) { // 無法攻擊
					if (currentUnit.nearestTarget.state != 8) {
						currentUnit.path = findPathToNearPlayer(currentUnit, currentUnit.nearestTarget);
					}
					moveSuccess = currentUnit.path != null;
				}
				if (moveSuccess)
					return;
				currentUnit.setState( (byte) 6);
			}
			// Bit 1 means the unit can strike from where it stands, so it goes straight to state
			// 3.
			if (currentUnit.state == 0 && (currentUnit.aiFlags & 1) != 0) {
				currentUnit.setState( (byte) 3); // 移動單位攻擊AI
				return;
			}
			if (currentUnit.state == 3) // 行動單位進行攻擊 且可追擊
			{
				// Discards the path and gives Game.marks a fresh zeroed grid of markRows by
				// markCols.
				currentUnit.path = null;
				Game.marks = null;
				Game.marks = new byte[Game.markRows][Game.markCols];
				// Bit 4 marks the low-hp move; approachDone stops planAttacks from choosing that
				// move again for this unit.
				if ((currentUnit.aiFlags & 4) != 0)
				{

					currentUnit.approachDone = true;
					if (findAdjacentEnemy(currentUnit) != null) {
						// State 5 is entered only after frame 5; before that the unit stays in
						// state 3 unless its target is null.
						if (GameState.frameCount > 5) {
							currentUnit.setState( (byte) 5); // 附近敵軍追擊AI
						}
					} else {
						currentUnit.setState( (byte) 6);
					}
				}

				// No target puts the unit in state 6; a target not in state 4 starts the strike in
				// state 5 once past frame 5.
				if (currentUnit.target == null) {
					currentUnit.setState( (byte) 6);
				} else if (currentUnit.target.state != 4
						&& GameState.frameCount > 5) {

					currentUnit.setState( (byte) 5); // 追擊AI
				}

				// Entering state 5 sets timer 10 and rebuilds the unit's cells within attackRange,
				// the simple form for type 2.
				if (currentUnit.state == 5) {
					currentUnit.timer = 10;
					if (currentUnit.unitType == 2) {
						currentUnit.findCellsSimple(
								currentUnit.attackRange, false);
						return;
					} else {
						currentUnit.findCells(
								currentUnit.attackRange, false,
								currentUnit.attackRange > 1 ? 1 : 0);
						return;
					}
				}
			} else if (currentUnit.state == 0) // 若為行動單位
			{
				// A path starts the move in state 1: the old grid cell is vacated before setPath,
				// and cells are rebuilt for move steps.
				if (currentUnit.path != null) {
					currentUnit.setState( (byte) 1); // 移動單位AI
					GameState.map.vacate(
							currentUnit.x, currentUnit.y); // 更新行動單位所在位置陣列
					currentUnit.setPath(currentUnit.path);
					currentUnit.findCells( currentUnit.move, true, 0);
					return;
				}
				currentUnit.setState( (byte) 6); // 進入待機AI分支
				return;
			} else if (currentUnit.state == 5 && currentUnit.readyToStrike) {
				if (currentUnit.target == null
						|| currentUnit.target.state == 4
						|| currentUnit.target.state == 8
						|| currentUnit.target.guarding
						|| currentUnit.target.dead) {
					currentUnit.setState( (byte) 6);
					currentUnit.readyToStrike = false;
				} else {
					// applyDamage returning true puts the target in state 8; otherwise type 3
					// units set it to state 10 and others to state 4 with a delay of 10. An
					// AI-controlled attacker is marked done only when the target survives.
					if (!currentUnit.target.applyDamage(currentUnit.attack)) {
						if (currentUnit.unitType == 3) {
							if(currentUnit.aiControlled)currentUnit.done = true;

							currentUnit.target.setState( (byte) 10);

						} else {
							if(currentUnit.aiControlled)currentUnit.done = true;
							currentUnit.target.setState( (byte) 4); // 受傷AI

							currentUnit.target.setDelay(10);
						}
					} else {
						currentUnit.target.setState( (byte) 8);
					}
					// Clearing the target means the next call cancels the strike to state 6
					// instead of applying it again.
					currentUnit.target = null; // 清空攻擊目標

				}

			} else {
				// State 6 clean-up waits for animations to finish, then clears aiActive, the marks
				// grid, timer, selection, target and flags.
				if (currentUnit.state == 6) {
					if (Unit.animationCount == 0) {
						aiActive = false;
						Game.marks = null;
						Game.marks = new byte[Game.markRows][Game.markCols];

						currentUnit.timer = 0;
						GameState.selection = null;
						currentUnit.target = null;
						currentUnit.aiFlags = 0;
					}
				}
			}
		}
	}

	/**
	 * Scores attacking defender from attacker as the target's hp left after the hit; lower is better.
	 * The facing multiplier f is 2 from behind, 1 from the side and 0 from the front.
	 */
	private static int scoreAttack(Unit attacker, Unit defender) {
		// The initial -1 stays only for a direction outside 0 to 3.
		int f = -1;
		switch (defender.direction) {
			case 0:
				if (defender.y < attacker.y)
					f = 2;
				else if (defender.y == attacker.y)
					f = 1;
				else
					f = 0;
				break;
			case 1:
				if (defender.y > attacker.y)
					f = 2;
				else if (defender.y == attacker.y)
					f = 1;
				else
					f = 0;
				break;
			case 2:
				if (defender.x < attacker.x)
					f = 2;
				else if (defender.x == attacker.x)
					f = 1;
				else
					f = 0;
				break;
			case 3:
				if (defender.x > attacker.x)
					f = 2;
				else if (defender.x == attacker.x)
					f = 1;
				else
					f = 0;
				break;
			default:
				break;
		}
		// Base damage is attack - defense + 30, at least 10; f adds a quarter of it per step, so
		// the total is about 1.5 times damage from behind. Example: attack 20, defense 25 gives
		// 25; from behind 25 + 6*2 = 37, so a defender with 30 hp scores -7, from the side 30 - 31
		// = -1, from the front 5.
		int damage = (((attacker.attack - defender.defense + 30) <= 10) ? 10 : (attacker.attack
				- defender.defense + 30));
		// f is reused to hold the negated total, which is added to hp below.
		if (-(damage + ((damage) >> 2) * f) > 10)
			f = -10;
		else {
			f = -(damage + ((damage) >> 2) * f);
		}
		return defender.hp + f;
	}
}
