/*
 * Plays mission 1 through the emulator with key presses and painted frames. It also calls game
 * methods directly to test damage, movement range, enemy planning and event scripts. Shared static
 * helpers start a mission by setting game fields and painting until mode 1, look units up by id in
 * the board's unit list, and drive the cursor and keys; BaseTest and CampaignTest reuse them. Each
 * test starts from the @Before state: mission "0"/"0" loaded and its opening script pressed
 * through. startMission destroys any board an earlier test left before it sets up the next one.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Mission 1 (campaign "0", enemy "0") as loaded from its files and played by keys. */
public class BattleTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Unit ids in mission 1. Ids 1 to 3 are the player's robots, which the loops from VAN to
     * MATTHEW rely on; KELLER has camp 1, and JACOB is the foe van attacks.
     */
    static final int VAN = 1, BOB = 2, MATTHEW = 3, KELLER = 4, JACOB = 5;

    static Object unit(int id) throws Exception {
        // Asks the board's unit list for the id; once a unit is removed the tests expect null
        // here.
        return Emulator.invoke(Emulator.get("GameBoard", "unitList"), "find", id);
    }

    static Object f(int id, String field) throws Exception {
        // Reads a unit field by name, so the unit must still be on the list.
        return Emulator.field(unit(id), field);
    }

    static Object board() throws Exception {
        return Emulator.get("gameMap");
    }

    /** Starts a battle the way START GAME and the mission list do, and paints until it shows. */
    static void startMission(String campaign, String enemy) throws Exception {
        Emulator.game();
        // A board left by an earlier test is destroyed first, so the new mission is loaded on its
        // own.
        if (board() != null) {
            Emulator.call("destroyGame", (byte) 0);
        }
        Emulator.set("Game", "campaignId", campaign);
        Emulator.set("Game", "enemyId", enemy);
        Emulator.set("Game", "nameLetters", new byte[] {1, -1, -1, -1, -1});
        // Name and team are fixed so every run loads the same units; the team holds ids 1, 2, 5
        // and 5, and -1 in the last two slots.
        Emulator.set("Game", "teamUnitIds", new byte[] {1, 2, 5, 5, -1, -1});
        Emulator.set("Game", "stageToLoad", 0);
        Emulator.set("Game", "animFrame", 0);
        Emulator.set("Game", "stageLoaded", false);
        Emulator.set("Game", "inMenu", false);
        // Mode is set last so the load starts with these fields in place; stageToLoad 0 selects
        // the battle load, and up to 400 frames are allowed for mode 1.
        Emulator.set("Game", "mode", (byte) 3);
        paintUntil(() -> Emulator.get("mode").equals((byte) 1), 400);
    }

    /**
     * Lets the lambdas call Emulator.get, which throws checked exceptions.
     */
    interface Check { boolean holds() throws Exception; }

    /** Paints frames, as the display would, until the check holds; the run loop keeps its own pace. */
    static void paintUntil(Check check, int frames) throws Exception {
        // The check runs before each frame, so a check that already holds paints nothing. The 10
        // ms sleep leaves time to the game's own run loop between frames.
        for (int i = 0; i < frames && !check.holds(); i++) {
            Emulator.paint(1);
            Thread.sleep(10);
        }
        // After the frames run out the check is tested once more; on failure the message shows
        // mode, screen, script, game-over and busy state.
        assertTrue("mode " + Emulator.get("mode") + ", screen " + Emulator.get("screenState") + ", script " + Emulator.get("battleActive")
                + ", game over " + Emulator.get("inMenu") + ", busy " + Emulator.get("busy"), check.holds());
    }

    /** Presses FIRE through a running script's dialogs until the script has ended. */
    static void finishScript() throws Exception {
        pressFireWhile(() -> (Boolean) Emulator.get("battleActive"));
        // Fails if the script is still running after the 40 presses pressFireWhile allows.
        assertEquals(false, Emulator.get("battleActive"));
    }

    /** Presses FIRE, each dialog line typed out, while the check holds (at most 40 times). */
    static void pressFireWhile(Check check) throws Exception {
        // Two frames first let a script that has just begun draw before any press.
        Emulator.paint(2);
        for (int i = 0; i < 40 && check.holds(); i++) {
            Emulator.paint(8);
            // levelTicks is set to 5 each round and 8 frames are painted, so each line is fully
            // typed out before FIRE is pressed.
            Emulator.set("DataReader", "levelTicks", 5);
            Emulator.key(FIRE);
        }
        Emulator.paint(2);
    }

    static void place(int id, int x, int y) throws Exception {
        Emulator.invoke(unit(id), "jumpTo", (byte) x, (byte) y);
    }

    /** Puts the cursor on a cell and presses FIRE, then lets the command ring open. */
    static void select(int x, int y) throws Exception {
        // Sets the cursor directly instead of walking it there; the 8 frames let the command ring
        // open.
        Emulator.invoke(board(), "setCursor", (byte) x, (byte) y);
        Emulator.key(FIRE);
        Emulator.paint(8);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Emulator.key(code);
            // Two frames after each key let the game act on it before the next key.
            Emulator.paint(2);
        }
    }

    @Before
    public void mission1() throws Exception {
        startMission("0", "0");
        // The opening script is pressed through, so no script is running when a test begins.
        finishScript();
    }

    @Test
    public void missionOneLoadsItsUnits() throws Exception {
        assertEquals((byte) 1, Emulator.get("state"));
        assertEquals((byte) 0, Emulator.get("screenState"));
        assertEquals("van", f(VAN, "typeName"));
        assertEquals(60, f(VAN, "maxHp"));
        assertEquals((byte) 3, f(MATTHEW, "unitType"));
        assertEquals((byte) 1, f(KELLER, "camp"));
    }

    @Test
    public void cursorMovesOverTheMapButNotIntoWalls() throws Exception {
        // From (2,2), the first UP and RIGHT each move one cell and end at (3,3); the second UP
        // runs into a wall and the cursor stays at (3,3).
        Emulator.invoke(board(), "setCursor", (byte) 2, (byte) 2);
        keys(UP);
        assertEquals((byte) 3, Emulator.field(board(), "cursorX"));
        keys(RIGHT);
        assertEquals((byte) 3, Emulator.field(board(), "cursorY"));
        keys(UP);
        assertEquals((byte) 3, Emulator.field(board(), "cursorX"));
        assertEquals((byte) 3, Emulator.field(board(), "cursorY"));
    }

    @Test
    public void selectingARobotOpensItsCommandRing() throws Exception {
        // (2,6) is van's starting cell, so selecting it opens his ring (screenState 5), where UP
        // highlights MOVE.
        select(2, 6);
        assertEquals((byte) 5, Emulator.get("screenState"));
        assertSame(unit(VAN), Emulator.get("activeUnit"));
        keys(UP);
        assertEquals("MOVE", Emulator.get("bottomBarText"));
    }

    @Test
    public void robotMovesInsideTheGreenZoneAndTakesAFacing() throws Exception {
        select(2, 6);
        keys(UP, FIRE);
        // The cursor is steered only after van's state turns 1 following the MOVE confirm.
        paintUntil(() -> f(VAN, "state").equals((byte) 1), 50);
        // Five RIGHT presses take the cursor to x 6, a target inside the zone.
        keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals((byte) 6, Emulator.field(board(), "cursorX"));
        keys(FIRE);
        // After FIRE van walks; state 3 is awaited for up to 100 frames before his grid x is
        // checked.
        paintUntil(() -> f(VAN, "state").equals((byte) 3), 100);
        assertEquals((byte) 6, f(VAN, "gridX"));
        // DOWN, FIRE, UP, FIRE finish the move and choose facing 0. The board is then back at
        // screenState 0 and van is marked as started.
        keys(DOWN, FIRE, UP, FIRE);
        assertEquals((byte) 0, Emulator.get("screenState"));
        assertEquals((byte) 0, f(VAN, "facing"));
        assertEquals(true, f(VAN, "hasStarted"));
    }

    @Test
    public void attackInTheRedZoneDamagesAndKillsAFoe() throws Exception {
        // Van at (6,6) has JACOB in his red zone.
        place(VAN, 6, 6);
        select(6, 6);
        keys(LEFT, FIRE, LEFT, FIRE, RIGHT, FIRE);
        // The first hit leaves JACOB with 7 hp.
        assertEquals(7, f(JACOB, "hp"));
        paintUntil(() -> f(VAN, "state").equals((byte) 6) && !(Boolean) Emulator.get("busy"), 100);
        keys(FIRE);
        // JACOB's hp is cut to 5. Van's started flag and state are reset so he can be selected and
        // attack again, and this second hit must remove JACOB.
        Emulator.setField(unit(JACOB), "hp", 5);
        Emulator.setField(unit(VAN), "hasStarted", false);
        Emulator.invoke(unit(VAN), "setState", (byte) 0);
        select(6, 6);
        keys(LEFT, FIRE, LEFT, FIRE, RIGHT, FIRE);
        // unit returns null once JACOB has left the unit list.
        paintUntil(() -> unit(JACOB) == null, 200);
    }

    @Test
    public void specialAttackNeedsAFullEnergyBar() throws Exception {
        place(VAN, 6, 6);
        select(6, 6);
        // UP in the attack submenu chooses the special attack, refused while van has no stars.
        keys(LEFT, FIRE, UP, FIRE);
        assertEquals("NOT ENOUGH ENERGY", Emulator.get("messageText"));
        // One star is enough here, and the special spends it, since stars must be back to 0
        // afterwards.
        Emulator.setField(unit(VAN), "stars", 1);
        Emulator.setField(unit(VAN), "dodgeRate", 90);
        keys(FIRE, RIGHT, FIRE);
        // screenState is 12 while the special plays and returns to 5 when it ends, with JACOB at 0
        // hp.
        assertEquals((byte) 12, Emulator.get("screenState"));
        paintUntil(() -> Emulator.get("screenState").equals((byte) 5), 300);
        assertEquals(0, f(VAN, "stars"));
        assertEquals(0, f(JACOB, "hp"));
    }

    @Test
    public void groupAttackHitsTheUnitsAroundTheCursor() throws Exception {
        place(BOB, 5, 2);
        select(5, 2);
        // The group attack is aimed with RIGHT and DOWN before FIRE. KELLER must end below 40 hp,
        // and bob's state 6 shows his action is used.
        keys(LEFT, FIRE, RIGHT, FIRE, RIGHT, DOWN);
        keys(FIRE);
        assertTrue((Integer) f(KELLER, "hp") < 40);
        assertEquals((byte) 6, f(BOB, "state"));
    }

    @Test
    public void repairmanRestoresAFriendsHp() throws Exception {
        // Van starts at 30 of 60 hp, and one repair adds 20, giving 50.
        Emulator.setField(unit(VAN), "hp", 30);
        place(MATTHEW, 2, 5);
        select(2, 5);
        keys(LEFT);
        assertEquals("REPAIR", Emulator.get("bottomBarText"));
        keys(FIRE, LEFT, FIRE, DOWN, FIRE);
        assertEquals(50, f(VAN, "hp"));
    }

    @Test
    public void holdEndsTheRobotsActionWhereItStands() throws Exception {
        select(2, 4);
        keys(DOWN, FIRE);
        // State 6 comes right after HOLD. The extra FIRE marks bob as started, leaves him at x 2
        // and hands control to van.
        assertEquals((byte) 6, f(BOB, "state"));
        keys(FIRE);
        assertEquals(true, f(BOB, "hasStarted"));
        assertEquals((byte) 2, f(BOB, "gridX"));
        assertSame(unit(VAN), Emulator.get("activeUnit"));
    }

    @Test
    public void mapViewAndMissionInfoOpenFromAnEmptyCell() throws Exception {
        // (5,8) is an empty cell, so FIRE there opens the map view instead of a unit's ring.
        select(5, 8);
        assertEquals(true, Emulator.get("isMapView"));
        keys(FIRE);
        assertEquals(true, Emulator.get("mapEntryOpen"));
        keys(SOFT_RIGHT, LEFT);
        assertEquals("Mission info", Emulator.get("bottomBarText"));
        keys(FIRE);
        // Map menu entry 1 is the mission info panel selected above.
        assertEquals(1, Emulator.get("mapMenuEntry"));
        assertEquals(true, Emulator.get("mapEntryOpen"));
        keys(FIRE, SOFT_RIGHT);
        paintUntil(() -> !(Boolean) Emulator.get("isMapView"), 30);
    }

    @Test
    public void eachRobotActsInTheFirstTurnThenTheEnemyPlays() throws Exception {
        select(2, 6);
        // Robots are handed over one after another. Each HOLD (DOWN, FIRE, FIRE) ends one, and
        // after MATTHEW the AI phase must begin within 20 frames.
        for (int id = VAN; id <= MATTHEW; id++) {
            assertEquals((byte) 5, Emulator.get("screenState"));
            assertSame(unit(id), Emulator.get("activeUnit"));
            keys(DOWN, FIRE, FIRE);
            assertEquals(true, f(id, "hasStarted"));
            if (id < MATTHEW) {
                // One more FIRE and 8 frames open the next robot's ring; after MATTHEW no robot is
                // left.
                keys(FIRE);
                Emulator.paint(8);
            }
        }
        paintUntil(() -> (Boolean) Emulator.get("isAIPhase"), 20);
    }

    @Test
    public void endingTheTurnHandsItToTheEnemy() throws Exception {
        select(5, 8);
        // From the map ring, RIGHT then FIRE twice ends the turn and marks every robot as done.
        keys(RIGHT, FIRE, FIRE);
        assertEquals((byte) 6, f(VAN, "state"));
        assertEquals(true, f(MATTHEW, "hasStarted"));
        paintUntil(() -> (Boolean) Emulator.get("isAIPhase"), 20);
    }

    @Test
    public void enemyTurnMovesAttacksAndHandsTheTurnBack() throws Exception {
        int kellerX = (Byte) f(KELLER, "gridX");
        select(5, 8);
        keys(RIGHT, FIRE, FIRE);
        paintUntil(() -> (Boolean) Emulator.get("isAIPhase"), 20);
        // The enemy turn may take up to 600 frames; it counts as over when the AI phase clears and
        // screenState is back to 0.
        paintUntil(() -> !(Boolean) Emulator.get("isAIPhase") && Emulator.get("screenState").equals((byte) 0), 600);
        assertNotEquals(kellerX, (byte) f(KELLER, "gridX"));
        assertEquals((byte) 0, f(KELLER, "state"));
        // Bob's started flag is cleared again, so the player's robots can act in the new turn.
        assertEquals(false, f(BOB, "hasStarted"));
    }

    @Test
    public void pauseMenuResumesTogglesSoundAndQuits() throws Exception {
        keys(SOFT_LEFT);
        assertEquals((byte) 4, Emulator.get("screenState"));
        keys(FIRE);
        assertEquals((byte) 0, Emulator.get("screenState"));
        // Music is switched off first, so the RIGHT toggle is seen to turn it on.
        Emulator.set("Game", "musicOn", false);
        keys(SOFT_LEFT, DOWN, FIRE, RIGHT);
        assertEquals(true, Emulator.get("musicOn"));
        // SOFT_RIGHT, RIGHT, FIRE, FIRE quits from the pause menu to mode 0, subState 1.
        keys(SOFT_RIGHT, RIGHT, FIRE, FIRE);
        assertEquals((byte) 0, Emulator.get("mode"));
        assertEquals((byte) 1, Emulator.get("subState"));
    }

    @Test
    public void winningLeadsOnToPartOneAThenToTheBase() throws Exception {
        // Removing both foes wins; the win script runs, then part "0a" loads and its own script
        // runs before the base.
        Emulator.invoke(unit(KELLER), "remove");
        Emulator.invoke(unit(JACOB), "remove");
        paintUntil(() -> (Boolean) Emulator.get("battleActive"), 20);
        finishScript();
        paintUntil(() -> Emulator.get("mode").equals((byte) 1) && "0a".equals(Emulator.get("enemyId")), 400);
        // Waits for bob to reach gridY 5 in part "0a" before pressing through its script.
        paintUntil(() -> f(BOB, "gridY").equals((byte) 5), 40);
        finishScript();
        paintUntil(() -> Emulator.get("mode").equals((byte) 2), 600);
    }

    @Test
    public void losingEveryRobotShowsGameOverThenTheMenu() throws Exception {
        for (int id = VAN; id <= MATTHEW; id++) {
            Emulator.invoke(unit(id), "remove");
        }
        // Removing all three robots loses. inMenu is set on game over, and in campaign 0 the game
        // goes back to the main menu by itself.
        paintUntil(() -> (Boolean) Emulator.get("inMenu"), 20);
        paintUntil(() -> Emulator.get("mode").equals((byte) 0), 200);
        assertEquals((byte) 1, Emulator.get("subState"));
    }

    /**
     * In campaign 1 the same loss keeps mode 1 on the game-over screen; the tests press a key only
     * after gameOverTicks passes 21.
     */
    static void loseOutsideCampaignZero() throws Exception {
        Emulator.set("Game", "campaignId", "1");
        for (int id = VAN; id <= MATTHEW; id++) {
            Emulator.invoke(unit(id), "remove");
        }
        paintUntil(() -> (Boolean) Emulator.get("inMenu"), 20);
        paintUntil(() -> (Integer) Emulator.get("gameOverTicks") > 21, 200);
        assertEquals((byte) 1, Emulator.get("mode"));
    }

    @Test
    public void gameOverBackKeyReturnsToTheMenu() throws Exception {
        loseOutsideCampaignZero();
        Emulator.key(SOFT_RIGHT);
        assertEquals((byte) 0, Emulator.get("mode"));
        assertEquals(false, Emulator.get("inMenu"));
    }

    @Test
    public void gameOverRetryKeyReloadsTheSave() throws Exception {
        loseOutsideCampaignZero();
        // Retry loads like the base does, mode 3 with stageToLoad 1, and must reach mode 2.
        Emulator.key(SOFT_LEFT);
        assertEquals((byte) 3, Emulator.get("mode"));
        assertEquals(1, Emulator.get("stageToLoad"));
        paintUntil(() -> Emulator.get("mode").equals((byte) 2), 400);
    }

    @Test
    public void damageGrowsFromTheFrontToTheSideToTheBack() throws Exception {
        place(VAN, 6, 6);
        // The hit depends on activeUnit, as repairStopsAtFullHp shows, so van is set there as the
        // attacker.
        Emulator.set("Game", "activeUnit", unit(VAN));
        int[] hits = new int[3];
        // Facings 2, 0 and 3 are taken as front, side and back; a hit of 40 then removes 35, 43
        // and 51 hp.
        byte[] facings = {2, 0, 3};
        for (int i = 0; i < 3; i++) {
            // HP is reset to 100 of 100 before each hit, so every loss is measured from the same
            // start.
            Emulator.setField(unit(JACOB), "maxHp", 100);
            Emulator.setField(unit(JACOB), "hp", 100);
            Emulator.setField(unit(JACOB), "facing", facings[i]);
            Emulator.invoke(unit(JACOB), "takeHit", 40);
            hits[i] = 100 - (Integer) f(JACOB, "hp");
        }
        assertArrayEquals(new int[] {35, 43, 51}, hits);
    }

    @Test
    public void moveRangeGoesAroundWalls() throws Exception {
        place(VAN, 3, 4);
        // With range 2 from (3,4), marks[2][3] stays -1 while the three cells checked are 0, so
        // the walls shape the reachable area.
        Emulator.invoke(unit(VAN), "markMoveRangeOnGrid", 2, true, -1);
        byte[][] marks = (byte[][]) Emulator.get("GameBoard", "areaMarks");
        assertEquals(-1, marks[2][3]);
        assertEquals(0, marks[4][4]);
        assertEquals(0, marks[4][5]);
        assertEquals(0, marks[3][4]);
    }

    static void planEnemyTurn() throws Exception {
        // Both static methods are called through reflection, collectSelected before planTurn.
        Emulator.type("ObjectTable").getMethod("collectSelected").invoke(null);
        Emulator.type("AiPlanner").getMethod("planTurn").invoke(null);
    }

    @Test
    public void enemyTargetsTheRobotItCanReach() throws Exception {
        // Van and bob are sent to a far corner, leaving MATTHEW at (7,3) as the robot KELLER can
        // reach.
        place(VAN, 0, 9);
        place(BOB, 1, 9);
        place(MATTHEW, 7, 3);
        planEnemyTurn();
        assertSame(unit(MATTHEW), f(KELLER, "target"));
    }

    /** The score is the hp a hit would leave, so the lowest score comes first. */
    @Test
    public void enemyTargetsTheReachableRobotWithTheBestScore() throws Exception {
        // Van and bob are both in reach; van at 10 hp would be left with the least, so he scores
        // lowest and is chosen.
        place(VAN, 7, 3);
        place(BOB, 5, 3);
        place(MATTHEW, 0, 9);
        Emulator.setField(unit(VAN), "hp", 10);
        planEnemyTurn();
        assertSame(unit(VAN), f(KELLER, "target"));
    }

    @Test
    public void enemyListsEachRobotOnceUpToItsRowSize() throws Exception {
        // With campaign "2" and enemy "10d", the count in attackCounts[0][0] is 7, and it must be
        // 19 after eight more camp-0 units join.
        Emulator.set("Game", "campaignId", "2");
        Emulator.set("Game", "enemyId", "10d");
        planEnemyTurn();
        int[][] counts = (int[][]) Emulator.get("AiPlanner", "attackCounts");
        assertEquals(7, counts[0][0]);
        for (int i = 0; i < 8; i++) {
            // Adds units 10 to 17 of camp 0 along y 1, at x 2 to 9.
            addUnit(10 + i, 0, 2 + i, 1);
        }
        planEnemyTurn();
        assertEquals(19, counts[0][0]);
    }

    /** Adds a unit of type 0 with 60 hp to the battle's unit list, on a free cell. */
    static void addUnit(int index, int camp, int x, int y) throws Exception {
        // Builds the unit through its (GameBoard, byte, byte) constructor with type 0. hp, camp
        // and cell are set before it joins the list, and jumpTo then places it on the board.
        Object unit = Emulator.type("Unit").getConstructor(Emulator.type("GameBoard"), byte.class, byte.class)
                .newInstance(board(), (byte) index, (byte) 0);
        Emulator.setField(unit, "hp", 60);
        Emulator.setField(unit, "camp", (byte) camp);
        Emulator.setField(unit, "gridX", (byte) x);
        Emulator.setField(unit, "gridY", (byte) y);
        Emulator.invoke(Emulator.get("GameBoard", "unitList"), "add", unit);
        Emulator.invoke(unit, "jumpTo", (byte) x, (byte) y);
    }

    @Test
    public void enemyTurnListsMoreThanTwentyEnemiesOfAKind() throws Exception {
        for (int i = 0; i < 21; i++) {
            // 21 camp-1 units fill rows 7 to 9, seven per row; for example i 20 goes to (6, 9).
            addUnit(10 + i, 1, i % 7, 7 + i / 7);
        }
        Emulator.type("ObjectTable").getMethod("collectSelected").invoke(null);
        int[] ids = (int[]) Emulator.get("ObjectTable", "selectedIds");
        // The 21st entry holds 31 and KELLER comes 22nd, so the list holds more than 20 entries.
        assertEquals(31, ids[20]);
        assertEquals(KELLER, ids[21]);
    }

    @Test
    public void repairStopsAtFullHp() throws Exception {
        Emulator.setField(unit(VAN), "hp", 55);
        // With MATTHEW as the active unit the hit becomes a repair; 55 plus 20 stops at the 60
        // maximum.
        Emulator.set("Game", "activeUnit", unit(MATTHEW));
        Emulator.invoke(unit(VAN), "takeHit", 20);
        assertEquals(60, f(VAN, "hp"));
    }

    @Test
    public void enemyWithLowHpRetreatsTowardsTheFarCorner() throws Exception {
        Emulator.setField(unit(KELLER), "hp", 4);
        // nextInt always returns 1, so the plan is the same on every run.
        Emulator.set("AiPlanner", "random", new java.util.Random() {
            public int nextInt() { return 1; }
        });
        planEnemyTurn();
        // The path's first element is taken as the goal, and a y above 3 counts as the far corner.
        byte[] goal = (byte[]) ((java.util.Vector<?>) f(KELLER, "path")).firstElement();
        assertTrue("goal y " + goal[1], goal[1] > 3);
    }

    /** Runs a script of one opcode and its string rows, as a unit's event script starts. */
    static Object runScript(String opcode, String[][] rows) throws Exception {
        // The script vector holds the opcode followed by its rows; beginLevel runs it, and two
        // frames let it start.
        java.util.Vector<Object> script = new java.util.Vector<>();
        script.addElement(opcode);
        script.addElement(rows);
        Emulator.call("beginLevel", script);
        Emulator.paint(2);
        return Emulator.get("battle");
    }

    @Test
    public void scriptMessageShowsItsText() throws Exception {
        Object battle = runScript("28", new String[][] {{"Well done."}});
        assertEquals("Well done.", Emulator.field(battle, "message"));
    }

    @Test
    public void dialogBlockShowsEachSpeakerLineInTurn() throws Exception {
        Object battle = runScript("0", new String[][] {{"1", "Move out.", "van", "0", "0"}, {"2", "Right behind you.", "bob", "0", "0"}});
        pressFireWhile(() -> Emulator.field(battle, "lineIndex").equals((byte) 0));
        assertEquals((byte) 1, Emulator.field(battle, "lineIndex"));
        assertEquals(true, Emulator.get("battleActive"));
        finishScript();
    }

    @Test
    public void skipKeyEndsTheScriptAndPlaysTheNextPart() throws Exception {
        startMission("0", "0");
        // screenState 11 shows the opening script is on screen; only then is the skip key pressed.
        paintUntil(() -> Emulator.get("screenState").equals((byte) 11), 20);
        Emulator.key(SOFT_RIGHT);
        paintUntil(() -> Emulator.get("mode").equals((byte) 1) && "0a".equals(Emulator.get("enemyId")) && (Boolean) Emulator.get("battleActive"), 400);
        finishScript();
        paintUntil(() -> Emulator.get("mode").equals((byte) 2), 600);
    }

    @Test
    public void pauseExitFromANewGameShowsTheMainMenu() throws Exception {
        // The loaded battle is dropped, and a new game is started from main menu entry 0.
        Emulator.call("destroyGame", (byte) 0);
        Emulator.set("Game", "stageLoaded", false);
        Emulator.set("Game", "mode", (byte) 0);
        Emulator.set("Game", "subState", (byte) 1);
        MenuTest.select(0);
        keys(FIRE);
        // The name is fixed after the new game is confirmed, so the battle loads with a known
        // name.
        Emulator.set("Game", "nameLetters", new byte[] {1, -1, -1, -1, -1});
        paintUntil(() -> Emulator.get("mode").equals((byte) 1) && (Boolean) Emulator.get("battleActive"), 400);
        finishScript();
        // Pause, RIGHT and DOWN reach the exit, and two SOFT_LEFT presses confirm it; the intro
        // must not be left open on the main menu.
        keys(SOFT_LEFT, RIGHT, DOWN, SOFT_LEFT, SOFT_LEFT);
        assertEquals((byte) 0, Emulator.get("mode"));
        assertEquals(false, Emulator.get("introOpen"));
    }

    @Test
    public void pauseExitFromTheMapOverviewLetsTheNextGameLoad() throws Exception {
        select(5, 8);
        keys(FIRE);
        assertEquals(true, Emulator.get("mapEntryOpen"));
        // The exit is taken with the map overview open, and a new game started right after must
        // still reach a running battle.
        keys(SOFT_LEFT, RIGHT, DOWN, FIRE, FIRE);
        assertEquals((byte) 0, Emulator.get("mode"));
        MenuTest.select(0);
        keys(FIRE);
        paintUntil(() -> Emulator.get("mode").equals((byte) 1) && (Boolean) Emulator.get("battleActive"), 400);
    }
}
