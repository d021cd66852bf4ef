/*
 * Loads a bitmap font from a stream and draws text with it on a MIDP Graphics. Characters are
 * found by binary search over glyphChars, and each of their symbols is drawn by clipping to its
 * rectangle and drawing the whole atlas shifted so that rectangle lands at the pen. drawString
 * handles one line with anchors, while drawWrapped has wrapText split the text into [first index,
 * last index, width] entries and drawLines places them in a box. drawString resets the clip when
 * done; drawChar and drawWrapped leave it on the last symbol drawn.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public int ascent;
    /**
     * Read as a signed byte, so it may be negative and pull characters closer together.
     */
    public int spacing;
    public int descent;
    public int spaceWidth;
    public int symbolCount;
    public int glyphCount;
    /**
     * Six values per symbol: atlas x and y, width and height, and two signed offsets that
     * drawSymbol subtracts from the pen position.
     */
    public short[][] symbolMetrics;
    /**
     * Must be sorted in ascending order, since searchGlyph finds characters by binary search.
     */
    public char[] glyphChars;
    /**
     * Parallel to glyphChars: the symbol indices drawn, all at the same pen position, for that
     * character. They are stored as bytes and masked with 0xFF on use, so indices 128 to 255 keep
     * their value.
     */
    public byte[][] glyphSymbols;
    public Image atlas;
    
    /**
     * Reads, in order, one ignored byte, the symbol count and six bytes per symbol, the five font
     * values, the glyphs, and then the rest of the stream as the image. Any exception is printed
     * and swallowed, leaving the fields read so far and the rest at their defaults.
     */
    public BitmapFont(DataInputStream stream) {
        try {
            stream.readByte(); // skipped header byte
            symbolCount = stream.readUnsignedByte();
            System.out.println(new StringBuffer().append("numSymbols=").append(symbolCount).toString());
            
            symbolMetrics = new short[symbolCount][6];
            for (int i = 0; i < symbolCount; i++) {
                symbolMetrics[i][0] = (short) stream.readUnsignedByte();
                symbolMetrics[i][1] = (short) stream.readUnsignedByte();
                symbolMetrics[i][2] = (short) stream.readUnsignedByte();
                symbolMetrics[i][3] = (short) stream.readUnsignedByte();
                symbolMetrics[i][4] = (short) stream.readByte();
                symbolMetrics[i][5] = (short) stream.readByte();
            }
            ascent = stream.readUnsignedByte();
            spacing = stream.readByte();
            descent = stream.readUnsignedByte();
            spaceWidth = stream.readUnsignedByte();
            glyphCount = stream.readUnsignedByte();
            glyphChars = new char[glyphCount];
            glyphSymbols = new byte[glyphCount][];
            
            for (int i = 0; i < glyphCount; i++) {
                glyphChars[i] = stream.readChar();
                int symCount = stream.readUnsignedByte();
                glyphSymbols[i] = new byte[symCount];
                for (int j = 0; j < symCount; j++) {
                    glyphSymbols[i][j] = (byte) stream.readUnsignedByte();
                }
            }
            
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            // Reads until the end of the stream, so the whole remaining image reaches createImage.
            byte[] imageData = new byte[1024];
            for (int n; (n = stream.read(imageData)) > 0;) {
                imageStream.write(imageData, 0, n);
            }
            byte[] imageBytes = imageStream.toByteArray();
            atlas = Image.createImage(imageBytes, 0, imageBytes.length);
            imageStream.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Leaves every field at its default, so glyphChars and symbolMetrics must be assigned before
     * any lookup or drawing method runs.
     */
    public BitmapFont() {
    }
    
    // Each entry: index of first char, index of last char, pixel width of the line.
    private short[][] wrapText(String text, int maxWidth) {
        // Sums each character's width plus spacing into lineWidth. state becomes 67 after a
        // visible character, 83 after a space and 78 on a newline or the last character; at the
        // first space after a word, the line end and its width without the trailing spacing are
        // recorded. A line is emitted when lineWidth reaches maxWidth or state is 78, so the last
        // line may be wider than maxWidth.
        char[] chars = text.toCharArray();
        Vector lines = new Vector();
        boolean noLineStart = true;
        int lineEnd = 0;
        int lineStart = 0;
        int lineEndWidth = 0;
        int wordStart = 0;
        int state = 48;
        int lineWidth = 0;
        
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch (c) {
                case 32:
                    if (state == 67) {
                        lineEnd = i - 1;
                        lineEndWidth = lineWidth - spacing;
                    }
                    lineWidth += spaceWidth + spacing;
                    state = 83;
                    break;
                case 10:
                    lineEnd = i - 1;
                    lineEndWidth = lineWidth - spacing;
                    state = 78;
                    break;
                default:
                    if (noLineStart) {
                        lineStart = i;
                        noLineStart = false;
                    }
                    if (state == 83) {
                        wordStart = i;
                    } else if (state == 78) {
                        wordStart = i;
                    }
                    lineWidth += charWidth(c) + spacing;
                    state = 67;
                    break;
            }
            if (i == chars.length - 1) {
                lineEnd = i;
                lineEndWidth = lineWidth - spacing;
                state = 78;
            }
            // With character width 4, spacing 1, spaceWidth 3 and maxWidth 20, "ab cd ef" reaches
            // 24 at 'd': [0, 1, 9] is emitted, and as "cd" began at 3, past lineEnd 1, it carries
            // over, leaving 24 - 4 - (9 + 1) = 10, its width so far. The text ends with [3, 7,
            // 23].
            if (lineWidth >= maxWidth || state == 78) {
                short[] lineInfo = new short[3];
                // With no line open, as after two newlines in a row, the entry stays all zero and
                // drawLines skips it.
                if (!noLineStart) {
                    lineInfo[0] = (short) lineStart;
                    lineInfo[1] = (short) lineEnd;
                    lineInfo[2] = (short) lineEndWidth;
                }
                lines.addElement(lineInfo);
                if (wordStart <= lineEnd) {
                    noLineStart = true;
                } else {
                    lineStart = wordStart;
                    lineWidth -= (wordStart - lineEnd - 1) * (spaceWidth + spacing);
                }
                lineWidth -= lineEndWidth + spacing;
            }
        }
        
        short[][] lineInfoArray = new short[lines.size()][];
        Enumeration enumElement = lines.elements();
        for (int i = 0; i < lineInfoArray.length; i++) {
            lineInfoArray[i] = (short[]) enumElement.nextElement();
        }
        return lineInfoArray;
    }
    
    /**
     * Gives the width of the first symbol of c's glyph. A space with no glyph gives spaceWidth;
     * any other missing character is logged and gives 0.
     */
    public final int charWidth(char c) {
        short[] metrics = findSymbol(c, 0);
        if (metrics == null) {
            if (c == ' ') {
                return spaceWidth;
            } else {
                System.out.println(new StringBuffer().append("Character ").append(c).append(" not found").toString());
                return 0;
            }
        } else {
            return metrics[2];
        }
    }
    
    private short[] findSymbol(char c, int index) {
        int glyphIndex = searchGlyph(c, 0, glyphChars.length - 1);
        if (glyphIndex == -1) {
            return null;
        }
        return symbolMetrics[glyphSymbols[glyphIndex][index] & 0xFF];
    }
    
    /**
     * Recursive binary search between start and end inclusive; returns -1 when not found, also for
     * an empty table, where end starts at -1.
     */
    private int searchGlyph(char c, int start, int end) {
        if (end < start) {
            return -1;
        }
        int mid = (start + end) / 2;
        if (glyphChars[mid] == c) {
            return mid;
        } else if (c < glyphChars[mid]) {
            return searchGlyph(c, start, mid - 1);
        } else {
            return searchGlyph(c, mid + 1, end);
        }
    }
    
    /**
     * Returns the widest of the glyph's symbols as the advance. A space returns spaceWidth and
     * draws nothing even if it has a glyph; a missing character draws nothing and returns 0.
     */
    public final int drawChar(Graphics g, char c, int x, int y) {
        if (c == ' ') {
            return spaceWidth;
        }
        int glyphIndex = searchGlyph(c, 0, glyphChars.length - 1);
        if (glyphIndex == -1) {
            return 0;
        }
        
        byte[] symbols = glyphSymbols[glyphIndex];
        int width = drawSymbol(g, symbolMetrics[symbols[0] & 0xFF], x, y);
        for (int i = 1; i < symbols.length; i++) {
            width = Math.max(width, drawSymbol(g, symbolMetrics[symbols[i] & 0xFF], x, y));
        }
        return width;
    }
    
    /**
     * Adds spacing between characters but not after the last: widths 4, 5 and 3 with spacing 1
     * give 14.
     */
    private int measureChars(char[] chars) {
        if (chars.length < 1) {
            return 0;
        } else {
            int width = 0 + charWidth(chars[0]);
            for (int i = 1; i < chars.length; i++) {
                width = width + charWidth(chars[i]) + spacing;
            }
            return width;
        }
    }
    
    /**
     * With metrics {10, 20, 6, 8, 0, 7} and pen (50, 100), the clip is 6 by 8 at (50, 93) and the
     * atlas is drawn at (40, 73), so atlas pixel (10, 20) lands on the clip corner. A null
     * Graphics only returns the width.
     */
    private int drawSymbol(Graphics g, short[] metrics, int x, int y) {
        if (g != null) {
            int startX = x - metrics[4];
            int startY = y - metrics[5];
            g.setClip(startX, startY, metrics[2], metrics[3]);
            g.drawImage(atlas, startX - metrics[0], startY - metrics[1], Graphics.TOP | Graphics.LEFT);
        }
        return metrics[2];
    }
    
    public final int drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        if ((anchor & Graphics.TOP) != 0) {
            y += ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= descent;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += ascent / 2;
        }
        
        int width = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            width = measureChars(chars);
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            width = measureChars(chars);
            x -= width / 2;
        }
        
        // Without a measured width, as for LEFT, the width is summed while drawing and includes
        // the spacing after the last character: widths 4 and 5 with spacing 1 return 11, where
        // RIGHT returns the measured 10.
        if (width == 0) {
            for (int i = 0; i < chars.length; i++) {
                width = width + drawChar(g, chars[i], x + width, y) + spacing;
            }
        } else {
            for (int i = 0; i < chars.length; i++) {
                int charWidth = drawChar(g, chars[i], x, y);
                x = x + charWidth + spacing;
            }
        }
        // Restores a 240 by 320 clip after drawSymbol narrowed it; g must not be null here, unlike
        // in drawSymbol.
        g.setClip(0, 0, 240, 320);
        return width;
    }
    
    public final short[][] drawWrapped(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        short[][] lineBreaks = wrapText(text, width);
        drawLines(g, text, lineBreaks, x, y, width, height, anchor);
        return lineBreaks;
    }
    
    private short[][] drawLines(Graphics g, String text, short[][] lineBreaks, int x, int y, int width, int height, int anchor) {
        int lineCount;
        // Fits as many line pitches of ascent plus descent as height allows, at least one and no
        // more than there are lines; ascent plus descent must not be zero. With ascent 10, descent
        // 4 and height 50, three lines fit, totalHeight is 42, and VCENTER moves y down 10 + 4 =
        // 14 to the first baseline.
        if ((lineCount = height / (ascent + descent)) < 1) {
            lineCount = 1;
        }
        
        if (lineBreaks.length < lineCount) {
            lineCount = lineBreaks.length;
        }
        
        int totalHeight;
        if (lineCount == 1) {
            totalHeight = lineCount * ascent;
        } else {
            totalHeight = lineCount * (descent + ascent);
        }
        
        // For BOTTOM with several lines the last baseline ends descent above y, while a single
        // line sits on y. Otherwise y is the top edge and the first baseline lies ascent below it.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= totalHeight - ascent;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += ascent + ((height - totalHeight) >> 1);
        } else {
            y += ascent;
        }
        
        if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        }
        
        for (int i = 0; i < lineCount; i++) {
            // Blank entries are skipped but still take a line pitch.
            if (lineBreaks[i][2] != 0) {
                drawLine(g, text.toCharArray(), x, y, anchor, lineBreaks[i]);
            }
            y = y + descent + ascent;
        }
        return lineBreaks;
    }
    
    private void drawLine(Graphics g, char[] chars, int x, int y, int anchor, short[] lineBreak) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= lineBreak[2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= lineBreak[2] / 2;
        }
        
        for (int i = lineBreak[0]; i < lineBreak[1] + 1; i++) {
            int charWidth = drawChar(g, chars[i], x, y);
            x = x + charWidth + spacing;
        }
    }
}
