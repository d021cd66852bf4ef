import static org.junit.Assert.*;

import org.junit.Test;

/** Missions 2 to X from the mission table, their follow-up parts, and the ending. */
public class CampaignTest {
    static final int LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Each mission's parts in the order they lead on; the last one returns to the base. */
    static final String[][] PARTS = {
        {"2", "2a"}, {"3", "3a"}, {"4", "4b", "4a"}, {"5", "5b"}, {"6", "6b", "6a"}, {"7", "7b", "7a"},
        {"8", "8b", "8a", "8c"}, {"9", "9b", "9a", "9c"}, {"10", "10b", "10a", "10c", "10d", "f1", "f2"}};

    /** Plays the loaded part to its end: through its script, and in a battle van beats the robot next to him. */
    static void playPart() throws Exception {
        throughScript();
        if (Emulator.get("mode").equals((byte) 1) && BattleTest.unit(2) != null && (Byte) BattleTest.f(2, "camp") == 1) {
            BattleTest.select(0, 0);
            BattleTest.keys(LEFT, FIRE, LEFT, FIRE, RIGHT, FIRE);
            BattleTest.paintUntil(() -> BattleTest.f(1, "state").equals((byte) 6) && !(Boolean) Emulator.get("busy"), 100);
            BattleTest.keys(FIRE);
            BattleTest.paintUntil(() -> (Boolean) Emulator.get("battleActive"), 20);
            throughScript();
        }
    }

    /** Presses FIRE through the running script until it ends or the ending starts. */
    static void throughScript() throws Exception {
        BattleTest.pressFireWhile(() -> (Boolean) Emulator.get("battleActive") && !(Boolean) Emulator.get("exitPending"));
        assertTrue(!(Boolean) Emulator.get("battleActive") || (Boolean) Emulator.get("exitPending"));
    }

    /** Starts a part and waits for its script to run. */
    static void startScene(String campaign, String part) throws Exception {
        BattleTest.startMission(campaign, part);
        BattleTest.paintUntil(() -> Emulator.get("screenState").equals((byte) 11), 20);
    }

    @Test
    public void everyMissionLoadsIsWonAndLeadsOnAsTheTablesSay() throws Exception {
        String[][] missions = (String[][]) Emulator.get("missionList");
        for (int m = 0; m < PARTS.length; m++) {
            BattleTest.startMission(missions[m + 1][0], missions[m + 1][1]);
            for (int p = 0; p < PARTS[m].length; p++) {
                String part = PARTS[m][p];
                assertEquals(part, Emulator.get("enemyId"));
                playPart();
                if (p + 1 < PARTS[m].length) {
                    BattleTest.paintUntil(() -> Emulator.get("mode").equals((byte) 1) && !part.equals(Emulator.get("enemyId")), 400);
                }
            }
            if (m + 1 < PARTS.length) {
                BattleTest.paintUntil(() -> Emulator.get("mode").equals((byte) 2), 600);
            }
        }
        assertEquals(true, Emulator.get("exitPending"));
        Emulator.set("Game", "exitPending", false);
    }

    @Test
    public void skipKeyJumpsAsTheScriptTableSays() throws Exception {
        startScene("1", "4");
        Emulator.key(SOFT_RIGHT);
        BattleTest.paintUntil(() -> Emulator.get("mode").equals((byte) 1) && "4b".equals(Emulator.get("enemyId")), 400);
        startScene("1", "4a");
        Emulator.key(SOFT_RIGHT);
        BattleTest.paintUntil(() -> Emulator.get("mode").equals((byte) 2), 600);
    }

    @Test
    public void endingScrollsItsTextAndTheLeftSoftKeyReturnsToTheMenu() throws Exception {
        startScene("2", "f1");
        Emulator.key(SOFT_RIGHT);
        assertEquals(true, Emulator.get("exitPending"));
        Emulator.paint(200);
        assertTrue(((String) Emulator.field(Emulator.get("battle"), "scrollText")).endsWith("THE END"));
        assertNotNull(Emulator.get("endingImage"));
        Emulator.key(SOFT_LEFT);
        assertEquals(false, Emulator.get("exitPending"));
        assertEquals((byte) 0, Emulator.get("mode"));
        assertEquals((byte) 1, Emulator.get("subState"));
    }
}
