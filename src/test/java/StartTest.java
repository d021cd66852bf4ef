/*
 * Starts the MIDlet and checks its first frames: the dialog font is loaded, the first frame is
 * white at (5, 5) with colour 0x2850a0 at (88, 90), and 25 frames later (88, 170) is black.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstScreenShowsLogoThenSoundQuestion() throws Exception {
        Emulator.game();
        assertNotNull(Emulator.get("dialogFont"));
        Image first = Emulator.paint(1);
        assertEquals(0xffffff, Emulator.pixel(first, 5, 5));
        assertEquals(0x2850a0, Emulator.pixel(first, 88, 90));
        Image asked = Emulator.paint(25);
        assertEquals(0x000000, Emulator.pixel(asked, 88, 170));
    }
}
