/*
 * Drives the main menu's exit item through its confirm question and checks that the emulator then
 * ends the running MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Emulator.game();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Item 7 is the exit item; FIRE on it only raises the question.
        Emulator.set("Game", "subState", (byte) 1);
        Emulator.set("Game", "mainMenuIndex", (byte) 7);
        Emulator.key(MenuTest.FIRE);
        assertEquals(true, Emulator.get("exitAsked"));
        Emulator.key(MenuTest.SOFT_RIGHT);
        assertEquals(false, Emulator.get("exitAsked"));
        // The first FIRE asks again and the second confirms.
        Emulator.key(MenuTest.FIRE);
        Emulator.key(MenuTest.FIRE);
        assertEquals(true, Emulator.get("quitRequested"));
        // Allows up to 30 × 100 ms = 3 s for the emulator to replace the current MIDlet.
        for (int i = 0; i < 30 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
