/*
 * Plays the training battle reached from the main menu, closing the trainer's dialog boxes with
 * FIRE and painting frames between moves. Each test starts a fresh training run, because all tests
 * share one Game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** TRAINING from the main menu: the tutorial battle on campaign "0" with enemy "train". */
public class TrainingTest {
    /**
     * Opening words of the trainer's texts, indexed by trainerSays; only prefixes are compared.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    static final String[] TEXTS = {
        "Hello", "Let's begin", "Well done", "Use the Directional Pad", "Now you see four new monitors",
        "You can't hit", "Excellent", "If you choose the correct direction"};

    @Before
    public void startTraining() throws Exception {
        Emulator.game();
        // A board left by an earlier test is destroyed and stageLoaded cleared, so menu item 2
        // loads the training stage again; up to 400 frames are allowed for it.
        if (BattleTest.board() != null) {
            Emulator.call("destroyGame", (byte) 0);
        }
        Emulator.set("Game", "stageLoaded", false);
        Emulator.set("Game", "mode", (byte) 0);
        Emulator.set("Game", "subState", (byte) 1);
        MenuTest.select(2);
        BattleTest.paintUntil(() -> Emulator.get("mode").equals((byte) 1), 400);
        assertEquals("train", Emulator.get("enemyId"));
    }

    /** The trainer's box shows the given text; FIRE scrolls it down and then closes it. */
    static void trainerSays(int text) throws Exception {
        // Two painted frames let the box open; FIRE is pressed at most 20 times, which must be
        // enough to scroll and close it.
        Emulator.paint(2);
        assertEquals(true, Emulator.get("dialogOpen"));
        assertTrue(((String) Emulator.get("tutorialText")).startsWith(TEXTS[text]));
        for (int i = 0; i < 20 && (Boolean) Emulator.get("dialogOpen"); i++) {
            BattleTest.keys(FIRE);
        }
        assertEquals(false, Emulator.get("dialogOpen"));
    }

    /** From the attack ring, the normal attack: the trainer explains the red zone. */
    static void chooseTheNormalAttack() throws Exception {
        BattleTest.keys(LEFT, FIRE);
        trainerSays(5);
    }

    @Test
    public void tutorialGoesThroughEveryTextAndBackToTheMenu() throws Exception {
        trainerSays(0);
        BattleTest.finishScript();
        BattleTest.select(2, 4);
        trainerSays(2);
        BattleTest.keys(UP, FIRE);
        trainerSays(3);
        // Each wait gives the game up to the stated number of frames to reach the next state
        // before more keys go in.
        BattleTest.paintUntil(() -> BattleTest.f(1, "state").equals((byte) 1), 50);
        BattleTest.keys(RIGHT, RIGHT, FIRE);
        BattleTest.paintUntil(() -> BattleTest.f(1, "state").equals((byte) 3), 100);
        trainerSays(4);
        chooseTheNormalAttack();
        BattleTest.keys(RIGHT, FIRE);
        trainerSays(7);
        // FIRE goes in only after busy clears; the battle then becomes active again and its script
        // is finished, which returns to the menu with inTraining off.
        BattleTest.paintUntil(() -> !(Boolean) Emulator.get("busy"), 100);
        BattleTest.keys(FIRE);
        BattleTest.paintUntil(() -> (Boolean) Emulator.get("battleActive"), 50);
        BattleTest.finishScript();
        BattleTest.paintUntil(() -> Emulator.get("mode").equals((byte) 0), 50);
        assertEquals((byte) 1, Emulator.get("subState"));
        assertEquals(false, Emulator.get("inTraining"));
    }

    @Test
    public void attackingOutsideTheRedZoneShowsTheMessage() throws Exception {
        trainerSays(0);
        BattleTest.finishScript();
        BattleTest.place(1, 4, 4);
        BattleTest.select(4, 4);
        trainerSays(2);
        BattleTest.keys(LEFT, FIRE);
        trainerSays(4);
        chooseTheNormalAttack();
        // DOWN then FIRE attacks in a direction with no enemy: the message appears and the hp read
        // for index 2 stays at 20, so no damage was dealt.
        BattleTest.keys(DOWN, FIRE);
        assertEquals(true, Emulator.get("messageShown"));
        assertEquals("NO ENEMY IN SIGHT", Emulator.get("messageText"));
        assertEquals(20, BattleTest.f(2, "hp"));
    }
}
