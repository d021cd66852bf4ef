/*
 * Drives the base screen between missions through simulated key presses and checks game fields
 * after each step. The @Before method seeds the mission locks, money and menu fields, then sets
 * mode 3 to start the stage load. It paints until mode reaches 2 and presses the left soft key, so
 * each test begins on the base menu with no shop screen open. Tests reach a shop item through
 * open, which steps the cursor down and waits for the slide to settle, and they read unit stats
 * through row. The save test also goes back to the main menu through MenuTest.select and reloads
 * the slot it wrote earlier in the same test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The base between missions, reached as a won mission reaches it, and the save slots. */
public class BaseTest {
    /**
     * Key codes as the emulator takes them; these tests feed them through BattleTest's keys
     * helper, which paints two frames after each press.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Loads the base the way a mission's end does, then leaves the mission result for the menu. */
    @Before
    public void base() throws Exception {
        Emulator.game();
        // Only index 1 holds 0, so in the mission list cursor 1 opens while cursor 2 reports the
        // mission as locked.
        Emulator.set("Game", "missionLocks", new byte[] {-1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        Emulator.set("Game", "menuMode", (byte) 0);
        Emulator.set("Game", "buttonIndex", 0);
        // 100 covers one factory point at 60 and a refund back to 100, the amounts the upgrade
        // tests compare against.
        Emulator.set("Game", "teamMoney", 100);
        Emulator.set("Game", "upgradeOpen", false);
        Emulator.set("Game", "tradeMode", (byte) -1);
        Emulator.set("Game", "activeMission", -1);
        Emulator.set("Game", "briefingOpen", false);
        Emulator.set("Game", "stageToLoad", 1);
        Emulator.set("Game", "loadProgress", 2);
        Emulator.set("Game", "animFrame", 0);
        Emulator.set("Game", "stageLoaded", false);
        // Mode is set last, so the load starts with every field above already in place;
        // stageToLoad 1 is the base's load, while BattleTest uses 0 for battles.
        Emulator.set("Game", "mode", (byte) 3);
        // Allows up to 400 frames; paintUntil fails with a dump of the game state if mode never
        // reaches 2.
        BattleTest.paintUntil(() -> Emulator.get("mode").equals((byte) 2), 400);
        // Leaving the mission result must give menuMode 2 and baseScreen -1, meaning no shop item
        // is open yet.
        BattleTest.keys(SOFT_LEFT);
        assertEquals((byte) 2, Emulator.get("menuMode"));
        assertEquals((byte) -1, Emulator.get("baseScreen"));
    }

    /** Moves the base menu to a shop item and opens it once its slide has finished. */
    static void open(int item) throws Exception {
        // buttonIndex starts at 0 from the @Before method, so open(2), for example, presses DOWN
        // twice and expects buttonIndex 2.
        for (int i = 0; i < item; i++) {
            BattleTest.keys(DOWN);
        }
        assertEquals(item, Emulator.get("buttonIndex"));
        BattleTest.keys(FIRE);
        // Waits until baseScreen equals the item and busy clears, so the next key reaches a
        // settled screen rather than one still sliding in.
        BattleTest.paintUntil(() -> Emulator.get("baseScreen").equals((byte) item) && !(Boolean) Emulator.get("busy"), 60);
    }

    static byte[] row(int id) throws Exception {
        // Unit ids start at 1, so id 1 reads unitTable[0]; the factory tests read column 2 of that
        // row as the move stat.
        return ((byte[][]) Emulator.get("unitTable"))[id - 1];
    }

    @Test
    public void factoryBuysAPointAfterTheSecondPress() throws Exception {
        // Stat and money are captured before opening, so the later checks are relative to whatever
        // the load left.
        int move = row(1)[2];
        int money = (Integer) Emulator.get("teamMoney");
        open(0);
        BattleTest.keys(FIRE);
        BattleTest.paintUntil(() -> !(Boolean) Emulator.get("busy"), 20);
        // RIGHT books one pending point and charges 60 at once, and FIRE sets backPressed; the
        // stat itself rises only on the SOFT_LEFT confirm that follows.
        BattleTest.keys(RIGHT, FIRE);
        assertEquals(true, Emulator.get("backPressed"));
        assertEquals(money - 60, Emulator.get("teamMoney"));
        assertEquals(move, row(1)[2]);
        BattleTest.keys(SOFT_LEFT);
        assertEquals(move + 1, row(1)[2]);
    }

    @Test
    public void leavingTheUpgradePanelRefundsPendingPoints() throws Exception {
        int move = row(1)[2];
        int money = (Integer) Emulator.get("teamMoney");
        open(0);
        BattleTest.keys(FIRE);
        BattleTest.paintUntil(() -> !(Boolean) Emulator.get("busy"), 20);
        BattleTest.keys(RIGHT);
        assertEquals(money - 60, Emulator.get("teamMoney"));
        // Backing out with SOFT_RIGHT closes the panel, clears slot 0 of pendingUpgrades and
        // refunds the 60, so money returns to its start and the stat stays unchanged.
        BattleTest.keys(SOFT_RIGHT);
        assertEquals(false, Emulator.get("upgradeOpen"));
        assertEquals(0, ((int[]) Emulator.get("pendingUpgrades"))[0]);
        assertEquals(money, Emulator.get("teamMoney"));
        assertEquals(move, row(1)[2]);
    }

    @Test
    public void missionListOpensTheBriefingAndStartsTheMission() throws Exception {
        open(1);
        // The cursor is set straight to entry 2, which is locked, to check the message before UP
        // moves to mission 1.
        Emulator.set("Game", "missionCursor", 2);
        BattleTest.keys(FIRE);
        assertEquals("MISSION IS LOCKED", Emulator.get("messageText"));
        BattleTest.keys(UP, FIRE);
        assertEquals(1, Emulator.get("activeMission"));
        BattleTest.keys(FIRE);
        assertEquals(true, Emulator.get("briefingOpen"));
        // List entry 1 loads enemy "2", so the list position and the enemy id differ by one.
        assertEquals("2", Emulator.get("enemyId"));
        Emulator.paint(10);
        // LEFT then SOFT_LEFT starts the mission. The checks below expect mode 3 with stageToLoad
        // 0, unit 1 in the team's first slot, lock index 2 cleared to 0 and the briefing closed.
        BattleTest.keys(LEFT, SOFT_LEFT);
        assertEquals((byte) 3, Emulator.get("mode"));
        assertEquals(0, Emulator.get("stageToLoad"));
        assertEquals((byte) 1, ((byte[]) Emulator.get("teamUnitIds"))[0]);
        assertEquals((byte) 0, ((byte[]) Emulator.get("missionLocks"))[2]);
        assertEquals(false, Emulator.get("briefingOpen"));
        // Mode is put back to 0 so the mission load begun here does not go on painting.
        Emulator.set("Game", "mode", (byte) 0);
    }

    @Test
    public void blackMarketListsItsTasks() throws Exception {
        open(2);
        // LEFT, FIRE selects tradeMode 0, the task list; the mercenary test uses RIGHT, FIRE for
        // tradeMode 1.
        BattleTest.keys(LEFT, FIRE);
        assertEquals((byte) 0, Emulator.get("tradeMode"));
        BattleTest.keys(DOWN, FIRE);
        assertEquals(1, Emulator.get("activeMission"));
        BattleTest.keys(FIRE);
        assertEquals(true, Emulator.get("briefingOpen"));
    }

    @Test
    public void mercenariesHireForMoneyOnlyWhenItSuffices() throws Exception {
        open(2);
        BattleTest.keys(RIGHT, FIRE);
        assertEquals((byte) 1, Emulator.get("tradeMode"));
        // With 50 money the hire is refused. The price, 100, follows from money falling from 150
        // to 50 at the end.
        Emulator.set("Game", "teamMoney", 50);
        BattleTest.keys(SOFT_LEFT);
        assertEquals("YOU DON'T HAVE ENOUGH MONEY.", Emulator.get("messageText"));
        // Waits for the message to close before the hire is retried.
        BattleTest.paintUntil(() -> !(Boolean) Emulator.get("messageShown"), 20);
        Emulator.set("Game", "teamMoney", 150);
        // shopUnitRow is used directly as the unitTable row index, unlike row(id), which subtracts
        // one.
        int hired = (Integer) Emulator.get("shopUnitRow");
        BattleTest.keys(SOFT_LEFT);
        // Only after the second press does column 6 of the hired row read 1 and the 100 leave the
        // money.
        BattleTest.keys(SOFT_LEFT);
        assertEquals(1, ((byte[][]) Emulator.get("unitTable"))[hired][6]);
        assertEquals(50, Emulator.get("teamMoney"));
    }

    @Test
    public void savedGameLoadsBackFromTheMainMenu() throws Exception {
        // Money and name are set before saving and money is overwritten with 5 afterwards, so only
        // a real reload brings back 777.
        Emulator.set("Game", "teamMoney", 777);
        Emulator.set("Game", "playerName", "Ana");
        open(3);
        BattleTest.keys(SOFT_LEFT);
        assertEquals("ARE YOU SURE TO SAVE THE GAME?", Emulator.get("messageText"));
        BattleTest.keys(SOFT_LEFT);
        assertEquals(3, Emulator.get("saveFlag"));
        Emulator.set("Game", "teamMoney", 5);
        Emulator.set("Game", "mode", (byte) 0);
        // Mode 0 with subState 1 puts the game on the main menu, where entry 1 opens the load
        // slots.
        Emulator.set("Game", "subState", (byte) 1);
        MenuTest.select(1);
        // Waits for the slot highlight to settle so FIRE lands on the first slot, whose label in
        // Strings must show the saved name.
        BattleTest.paintUntil(() -> (Boolean) Emulator.get("slotHighlightSettled"), 20);
        assertEquals("Ana", ((String[]) Emulator.get("Strings", "emptySlotLabels"))[0]);
        BattleTest.keys(FIRE);
        BattleTest.paintUntil(() -> Emulator.get("mode").equals((byte) 2), 400);
        assertEquals(777, Emulator.get("teamMoney"));
        assertEquals("Ana", Emulator.get("playerName"));
    }

    @Test
    public void loadingAnEmptySlotSaysSo() throws Exception {
        Emulator.set("Game", "mode", (byte) 0);
        Emulator.set("Game", "subState", (byte) 1);
        MenuTest.select(1);
        // Three DOWN presses move to the fourth slot, which holds no save in this run.
        BattleTest.keys(DOWN, DOWN, DOWN);
        BattleTest.paintUntil(() -> (Boolean) Emulator.get("slotHighlightSettled"), 20);
        BattleTest.keys(FIRE);
        assertEquals("IT'S EMPTY.", Emulator.get("messageText"));
        // Mode stays 0, because an empty slot starts no load.
        assertEquals((byte) 0, Emulator.get("mode"));
    }
}
