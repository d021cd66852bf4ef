/*
 * Checks BitmapFont against fonts built in memory: glyph tables, a character table and a PNG atlas
 * are written to one stream and read by the constructor. readFont builds a red 8x7 atlas and keeps
 * the font and the PNG bytes in static fields that every test shares. The tests measure glyph
 * widths, draw into emulator images and compare a pixel row and the returned widths, and check
 * where drawWrapped breaks a line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
    /**
     * Opaque red as getRGB reports it; untouched image pixels read as -1.
     */
    private static final int RED = 0xffff0000;
    private static BitmapFont font;
    private static byte[] atlasPng;

    /** Two glyphs, 'A' (5 px wide) and 'B' (3 px), cut from one red 8x7 atlas. */
    @BeforeClass
    public static void readFont() throws Exception {
        // Sets up the emulated device before any Image is created.
        Emulator.device();
        BufferedImage atlas = new BufferedImage(8, 7, BufferedImage.TYPE_INT_RGB);
        // Every atlas pixel is red, so drawn glyphs show as red runs in the row checked below.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 7; y++) atlas.setRGB(x, y, 0xff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(atlas, "png", png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 2, 0, 0, 5, 7, 0, 7, 5, 0, 3, 7, 0, 7, 7, 1, 2, 4, 2});
        out.writeChar('A');
        out.write(new byte[] {1, 0});
        out.writeChar('B');
        out.write(new byte[] {1, 1});
        atlasPng = png.toByteArray();
        // The PNG comes last in the stream, after the tables.
        out.write(atlasPng);
        font = new BitmapFont(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** A font may hold up to 255 symbols; here glyph 'A' is symbol 128, 5 px wide. */
    @Test
    public void readsGlyphsOfSymbolsPast127() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // (byte) 129 is negative as a Java byte, so this count and the symbol 128 below read back
        // correctly only if the reader takes the bytes as unsigned.
        out.write(new byte[] {0, (byte) 129});
        for (int i = 0; i < 129; i++) {
            out.write(new byte[] {0, 0, (byte) (i == 128 ? 5 : 1), 7, 0, 7});
        }
        out.write(new byte[] {7, 1, 2, 4, 1});
        out.writeChar('A');
        out.write(new byte[] {1, (byte) 128});
        out.write(atlasPng);
        BitmapFont wide = new BitmapFont(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(5, wide.charWidth('A'));
        // Drawing 'A' returns 6, one more than its 5 px width.
        assertEquals(6, wide.drawString(Image.createImage(10, 10).getGraphics(), "A", 0, 0, 20));
    }

    @Test
    public void looksUpGlyphWidths() {
        assertEquals(5, font.charWidth('A'));
        assertEquals(3, font.charWidth('B'));
        // A space measures 4, and 'Z', which has no glyph, measures 0.
        assertEquals(4, font.charWidth(' '));
        assertEquals(0, font.charWidth('Z'));
    }

    @Test
    public void drawsAndMeasuresStrings() {
        Image image = Image.createImage(40, 20);
        // Anchor 20 is TOP|LEFT in MIDP Graphics, and 24 is TOP|RIGHT.
        assertEquals(10, font.drawString(image.getGraphics(), "AB", 2, 2, 20));
        assertEquals(9, font.drawString(image.getGraphics(), "AB", 30, 2, 24));
        int[] row = new int[12];
        // Reads 12 pixels of row 4: 'A' drawn from x 2 fills x 2 to 6, x 7 stays blank, and 'B'
        // fills 8 to 10.
        image.getRGB(row, 0, 12, 0, 4, 12, 1);
        assertArrayEquals(new int[] {-1, -1, RED, RED, RED, RED, RED, -1, RED, RED, RED, -1}, row);
    }

    @Test
    public void wrapsAtSpaces() {
        // A 12 px width fits one "AB", which draws 10 px, but not both, so the text wraps into two
        // lines.
        short[][] lines = font.drawWrapped(Image.createImage(40, 40).getGraphics(), "AB AB", 0, 0, 12, 40, 20);
        assertEquals(2, lines.length);
        assertArrayEquals(new short[] {0, 1, 9}, lines[0]);
        assertEquals(3, lines[1][0]);
        assertEquals(4, lines[1][1]);
    }
}
