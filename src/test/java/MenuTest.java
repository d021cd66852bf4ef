/*
 * Tests the title screen and each main-menu item by setting Game fields through reflection and
 * pressing keys as the device reports them. All tests share one running Game, so the @Before step
 * returns it to the main menu with no intro or exit question open before each test. Frames are
 * painted only where the game needs time to pass or pixels are checked.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The title and main menu, driven through Game.keyPressed as the device reports keys. */
public class MenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Before
    public void mainMenu() throws Exception {
        Emulator.game();
        Emulator.set("Game", "mode", (byte) 0);
        Emulator.set("Game", "subState", (byte) 1);
        Emulator.set("Game", "introOpen", false);
        Emulator.set("Game", "exitAsked", false);
        Emulator.set("Game", "extraLevelsUnlocked", true);
    }

    /**
     * Puts the cursor straight on the item and presses FIRE, skipping cursor movement.
     */
    static void select(int item) throws Exception {
        Emulator.set("Game", "mainMenuIndex", (byte) item);
        Emulator.key(FIRE);
    }

    static Object menuIndex() throws Exception {
        return Emulator.get("mainMenuIndex");
    }

    @Test
    public void firstScreenTakesKeysOnlyAfterItsWait() throws Exception {
        // With fadeLevel at 0 the first screen ignores FIRE; after 25 painted frames the same key
        // answers the sound question with yes, turning music on and playing ui.mid.
        Emulator.set("Game", "subState", (byte) 0);
        Emulator.set("Game", "fadeLevel", 0);
        Emulator.key(FIRE);
        assertEquals((byte) 0, Emulator.get("subState"));
        Emulator.paint(25);
        Emulator.key(FIRE);
        assertEquals((byte) 1, Emulator.get("subState"));
        assertEquals(true, Emulator.get("musicOn"));
        assertEquals("ui.mid", Emulator.get("lastSoundName"));
    }

    @Test
    public void soundOffKeyOpensTheMenuSilently() throws Exception {
        Emulator.set("Game", "subState", (byte) 0);
        // With fadeLevel at 21 the key is taken at once, and SOFT_RIGHT answers no.
        Emulator.set("Game", "fadeLevel", 21);
        Emulator.key(SOFT_RIGHT);
        assertEquals((byte) 1, Emulator.get("subState"));
        assertEquals(false, Emulator.get("musicOn"));
    }

    @Test
    public void cursorWrapsAndSkipsGetMoreGamesWithoutItsUrl() throws Exception {
        // Trace: from 0, UP wraps to 7 and DOWN wraps back to 0; from 4, DOWN gives 5 while
        // extraLevelsUnlocked is true.
        Emulator.set("Game", "mainMenuIndex", (byte) 0);
        Emulator.key(UP);
        assertEquals((byte) 7, menuIndex());
        Emulator.key(DOWN);
        assertEquals((byte) 0, menuIndex());
        Emulator.set("Game", "mainMenuIndex", (byte) 4);
        Emulator.key(DOWN);
        assertEquals((byte) 5, menuIndex());
        // With extraLevelsUnlocked false, item 5, the one select(5) below uses to open the
        // address, is skipped: DOWN from 4 gives 6.
        Emulator.set("Game", "extraLevelsUnlocked", false);
        Emulator.key(UP);
        assertEquals((byte) 4, menuIndex());
        Emulator.key(DOWN);
        assertEquals((byte) 6, menuIndex());
    }

    @Test
    public void startGameShowsTheIntroductionThenLoads() throws Exception {
        select(0);
        assertEquals(true, Emulator.get("introOpen"));
        assertEquals("INTRODUCTION", Emulator.get("bottomBarText"));
        Emulator.paint(1);
        Emulator.key(FIRE);
        assertEquals((byte) 3, Emulator.get("mode"));
        assertEquals("0", Emulator.get("campaignId"));
        assertEquals("0", Emulator.get("enemyId"));
        Emulator.set("Game", "mode", (byte) 0);
    }

    /** The top rows of the first two white text lines in the top dialog box (-99 when missing). */
    static int[] textLineTops(javax.microedition.lcdui.Image frame) {
        // Both tops start at -99 so a missing line fails the caller's gap check; e.g. a lone top
        // at 12 gives -99 − 12 = -111.
        int[] tops = {-99, -99};
        boolean before = false;
        // Rows 5 to 49 are scanned over columns 45 to 175; a top is a row with a pure white pixel
        // whose row above had none, and since before starts false, white on row 5 counts. E.g.
        // white rows 10–17 and 22–29 give {10, 22}.
        for (int y = 5, found = 0; y < 50 && found < 2; y++) {
            boolean white = false;
            for (int x = 45; x < 176; x++) {
                white |= Emulator.pixel(frame, x, y) == 0xffffff;
            }
            if (white && !before) {
                tops[found++] = y;
            }
            before = white;
        }
        return tops;
    }

    static int[] bottomBar(javax.microedition.lcdui.Image frame) {
        // Rows 195 to 219, the last 25 of the 220-row frame, read with stride 176 so each array
        // row is one screen row.
        int[] pixels = new int[176 * 25];
        frame.getRGB(pixels, 0, 176, 0, 195, 176, 25);
        return pixels;
    }

    @Test
    public void newGameAsksForTheNameAfterMissionOnesOpening() throws Exception {
        Emulator.set("Game", "nameLength", 3);
        select(0);
        Emulator.key(FIRE);
        // Up to 400 frames are allowed for the mission to load and the battle to start;
        // screenState 11 is then awaited before the two dialog lines are measured.
        BattleTest.paintUntil(() -> Emulator.get("mode").equals((byte) 1) && (Boolean) Emulator.get("battleActive"), 400);
        BattleTest.paintUntil(() -> Emulator.get("screenState").equals((byte) 11), 20);
        int[] lines = textLineTops(Emulator.paint(10));
        assertTrue("line tops " + lines[0] + ", " + lines[1], lines[1] - lines[0] >= 10);
        BattleTest.finishScript();
        BattleTest.paintUntil(() -> !(Boolean) Emulator.get("DataReader", "namePromptScrolling"), 40);
        assertEquals(true, Emulator.get("DataReader", "nameEntryActive"));
        BattleTest.keys(SOFT_LEFT);
        assertEquals(true, Emulator.get("DataReader", "nameEntryActive"));
        BattleTest.keys(RIGHT, FIRE, DOWN, RIGHT, RIGHT, RIGHT, FIRE, UP, LEFT, LEFT, LEFT, FIRE, SOFT_LEFT);
        assertEquals("Bob", Emulator.get("playerName"));
        assertEquals(false, Emulator.get("DataReader", "nameEntryActive"));
        Emulator.invoke(BattleTest.board(), "setCursor", (byte) 3, (byte) 6);
        BattleTest.keys(DOWN);
        // Left to right, bob is painted after 10 frames and again after one more, both with the
        // same name, so equal bars followed by a changed bar once the name becomes Van show that
        // the bar draws the player name.
        int[] bob = bottomBar(Emulator.paint(10)), again = bottomBar(Emulator.paint(1));
        Emulator.set("Game", "playerName", "Van");
        assertArrayEquals(bob, again);
        assertFalse(java.util.Arrays.equals(bob, bottomBar(Emulator.paint(1))));
        Emulator.call("destroyGame", (byte) 0);
        Emulator.set("Game", "mode", (byte) 0);
    }

    @Test
    public void loadGameListsTheSlots() throws Exception {
        select(1);
        assertEquals((byte) 3, Emulator.get("subState"));
        Emulator.paint(8);
        // Strings is not Game, so Emulator.get reads emptySlotLabels as a static field.
        assertEquals("EMPTY", ((String[]) Emulator.get("Strings", "emptySlotLabels"))[0]);
        Emulator.key(SOFT_RIGHT);
        assertEquals((byte) 1, Emulator.get("subState"));
    }

    @Test
    public void optionsTurnTheMusicOnAndOff() throws Exception {
        Emulator.set("Game", "musicOn", false);
        select(3);
        assertEquals((byte) 4, Emulator.get("subState"));
        Emulator.paint(2);
        Emulator.key(RIGHT);
        assertEquals(true, Emulator.get("musicOn"));
        assertEquals("ui.mid", Emulator.get("lastSoundName"));
        Emulator.key(RIGHT);
        assertEquals(false, Emulator.get("musicOn"));
        Emulator.key(FIRE);
        assertEquals((byte) 1, Emulator.get("subState"));
    }

    @Test
    public void helpScrollsAndAboutOpensTheirPages() throws Exception {
        select(4);
        assertEquals((byte) 5, Emulator.get("subState"));
        Emulator.paint(1);
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        assertEquals(2, Emulator.get("messageIndex"));
        Emulator.key(UP);
        assertEquals(1, Emulator.get("messageIndex"));
        Emulator.key(SOFT_RIGHT);
        assertEquals((byte) 1, Emulator.get("subState"));
        assertEquals(0, Emulator.get("messageIndex"));
        select(6);
        assertEquals((byte) 6, Emulator.get("subState"));
        Emulator.paint(1);
        Emulator.key(SOFT_RIGHT);
        assertEquals((byte) 1, Emulator.get("subState"));
    }

    @Test
    public void getMoreGamesOpensThePropertysAddress() throws Exception {
        select(5);
        // The address comes from Main.jad, which Emulator loads with --propertiesjad, and reaches
        // requestedUrl through the context's platformRequest, which records it and returns false.
        assertEquals("http://localhost:8080/games", Emulator.requestedUrl);
    }

    @Test
    public void hidingPausesAndShowingResumesTheMusic() throws Exception {
        // hideNotify keeps the current screenState, here 0, in prevState and switches to 4;
        // lastSoundName and musicOn are then set so showNotify has music to resume.
        Emulator.set("Game", "screenState", (byte) 0);
        Emulator.call("hideNotify");
        assertEquals((byte) 4, Emulator.get("screenState"));
        assertEquals(0, Emulator.get("prevState"));
        Emulator.set("Game", "lastSoundName", "ui.mid");
        Emulator.set("Game", "musicOn", true);
        Emulator.call("showNotify");
        assertTrue(java.util.Arrays.asList((String[]) Emulator.get("sfxFiles")).contains("ui.mid"));
    }

    @Test
    public void cheatSequenceTogglesCheatMode() throws Exception {
        boolean before = (Boolean) Emulator.get("cheatActive");
        // Digit keys arrive as their character codes ('1' is 49); the eight digits in order flip
        // cheatActive, and a wrong digit ('2' after '1') sets cheatProgress back to 0.
        for (int code : new int[] {'1', '9', '7', '7', '1', '1', '0', '6'}) {
            Emulator.key(code);
        }
        assertEquals(!before, Emulator.get("cheatActive"));
        Emulator.key('1');
        Emulator.key('2');
        assertEquals(0, Emulator.get("cheatProgress"));
    }
}
