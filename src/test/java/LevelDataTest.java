/*
 * Feeds LevelData a hand-built byte payload and checks the parsed groups, frames, grid width and
 * sequences.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelDataTest {
    @Test
    public void readsAnimationPayload() {
        LevelData data = new LevelData(new byte[] {
            1, 0, 1, 0, 3, 0, 4, 8, 7,                   // one group: rect (3,4) 8x7
            0, 2,                                        // two frames
            1, 0, 0, 0, 0, 5, -2, 1, 1, 2, 3, 4, 5, 6, 7, 8, // one layer, with a box
            0, 0, 9, 9, 9, 9,                            // no layer, no box
            3, 2,                                        // grid
            0, 2, 1, 0, 1, 0, 0, 2, 0, 0, 0, 1, 0, 1}); // sequences [1] and [0,1]
        assertEquals(1, data.groupCount);
        // The group rectangle comes out as x, y, width, height: 3, 4, 8, 7.
        assertArrayEquals(new short[] {3, 4, 8, 7}, data.groups[0][0]);
        assertEquals(2, data.frameCount);
        // The -2 byte comes back as -2, so values are read signed.
        assertArrayEquals(new short[] {1, 0, 0, 0, 5, -2, 1, 1, 2, 3, 4, 5, 6, 7, 8}, data.frames[0]);
        // A frame without a box still yields ten values: its six read values followed by four
        // zeros.
        assertArrayEquals(new short[] {0, 0, 9, 9, 9, 9, 0, 0, 0, 0}, data.frames[1]);
        assertEquals(3, data.gridWidth);
        assertEquals(2, data.sequenceCount);
        assertArrayEquals(new short[] {1}, data.sequences[0]);
        assertArrayEquals(new short[] {0, 1}, data.sequences[1]);
    }
}
