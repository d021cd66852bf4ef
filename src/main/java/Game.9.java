/*
 * Draws the on-screen overlays for a tile-based game: a sliding bottom name panel with left and
 * right icons, word-wrapped and scrollable text boxes, letterbox bars, screen flashes and shakes,
 * cursors on map cells, and digit strings from an image strip. Almost all state is static and
 * shared, so screenWidth, screenHeight, font and lineHeight must be set before any text or panel
 * is drawn. The shake and transition routines change gameMap's shift offsets and battle's counters
 * on every call, so they must be called once per frame. drawWrappedText stores lineCount, which
 * the scroll boxes read straight afterwards to size their scrollbar thumb. Most drawing methods
 * reset the clip to the full screen before returning.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * menuItems, read in drawSideScrollBox, is not declared in this class, so it is inherited.
 */
public final class Game extends Canvas implements Runnable, Strings
{
    public static int tileHeight;
    public static Unit hoverUnit;
    public static BitmapFont battleMap;
    public static BitmapFont font;
    public static AnimatedSprite sprite;
    public static Image mainImage;
    public boolean started = false;
    public static boolean inMenu = false;
    public static boolean debugSkip = false;
    public static byte[] keyBuffer = new byte[2];
    public static boolean battleActive;
    public static String playerName = "Van";
    /**
     * The bottom bars use this to pick the left icon's frame: 2 selects frame 0, any other value
     * selects frame 2, but only while their other conditions hold.
     */
    public static byte mode = (byte)0;
    public static boolean animating = false;
    public static byte state = (byte)0;
    public static byte screenState = (byte)0;
    public static Unit activeUnit;
    public static GameBoard gameMap;
    public static DataReader battle;
    public SpriteGrid gridView;
    public static int screenWidth;
    public static int screenHeight;
    public static byte lineHeight;
    public static Graphics activeGraphics;
    public static AnimatedSprite hero;
    /**
     * Vertical slide of the bottom panel, measured up from the screen's bottom edge. Below 30 it
     * grows by actionMode on each bar draw, and it is pinned at 30 once it reaches or passes 30.
     */
    public static int bottomOffset;
    private static Image bottomPanelImage;
    private static Image arrowDown;
    public static Image cursorArrow;
    private static int[] moveRgb;
    /**
     * Written by drawWrappedText with the number of line breaks it made, whether or not those
     * lines were visible.
     */
    public int lineCount = 0;
    /**
     * lastOffsetX, messageY and messageIndex are scroll offsets for the text boxes. messageY moves
     * the text vertically, and messageIndex moves the scrollbar thumb down 2 pixels per step.
     */
    private int lastOffsetX = 0;
    private int messageY = 0;
    private int messageIndex = 0;
    /**
     * Set to 13 or 4 by resetScroll, and set to the number of visible lines each time a scroll box
     * is drawn.
     */
    private int highlightSize = 7;
    /**
     * Screen position of the last cursor drawn by drawCellSprite, already raised by the cell's
     * height.
     */
    public static int cursorScreenX;
    public static int cursorScreenY;
    /**
     * A screen-sized ARGB buffer, built on first use by transition mode 1 and kept afterwards.
     */
    public static int[] fadePixels;
    public static int actionMode;
    
    /**
     * Refills activeUnit.tiles with up to length cells that step from the start cell in direction
     * dir, and marks each cell it reaches as -1 in a newly allocated lockedCells grid. Slot 0 of
     * tiles is never written here, so it keeps the {0,0} of a new array. For example, length 3
     * sets tiles[1] to the cell after the start and tiles[2] to the cell after that.
     */
    private static void initRoute(byte startX, byte startY, byte dir, int length)
    {
        byte[] cell = new byte[2];
        cell[0] = startX;
        cell[1] = startY;
        activeUnit.tiles = (byte[][])null;
        activeUnit.tiles = new byte[length][2];
        GameBoard.lockedCells = (byte[][])null;
        // lockedCells is indexed [row][column], so the cell's y comes first when it is marked
        // below.
        GameBoard.lockedCells = new byte[GameBoard.mapRows][GameBoard.mapColumns];
        
        for(int i = 1; i < length; ++i)
        {
            if(cell != null)
            {
                // If nextCell returns null, the route ends early: the later tiles entries stay
                // {0,0} and only the cells already reached are locked.
                if((cell = gameMap.nextCell(cell[0], cell[1], dir, (byte)-1)) == null)
                {
                    return;
                }
                
                activeUnit.tiles[i][0] = cell[0];
                activeUnit.tiles[i][1] = cell[1];
                GameBoard.lockedCells[cell[1]][cell[0]] = -1;
            }
        }
    }
    
    /**
     * Fills the box, outlines it, then draws a 6-pixel grid. There are w/6 vertical lines and h/6
     * horizontal lines, so w=40 gives lines at x, x+6 and so on up to x+30. The corner image is
     * then placed at all four corners, 2 pixels outside the box.
     */
    private static void drawFramedBox(Graphics graphics, int x, int y, int w, int h, Image image)
    {
        graphics.setColor(1391739);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(6325985);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(2843578);
        int cols = w / 6;
        int rows = h / 6;
        
        int row;
        for(row = 0; row < cols; ++row)
        {
            graphics.drawLine(x + row * 6, y, x + row * 6, y + h);
        }
        
        for(row = 0; row < rows; ++row)
        {
            graphics.drawLine(x, y + row * 6, x + w, y + row * 6);
        }
        
        graphics.drawImage(image, x - 2, y - 2, 0);
        // Transform 2 is a horizontal mirror, anchored TOP|RIGHT. Transform 1 (mirror plus 180°)
        // flips the image vertically, anchored BOTTOM|LEFT. Transform 3 rotates it 180°, anchored
        // BOTTOM|RIGHT. Each copy therefore faces its own corner.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + 2 + w, y - 2, 24);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x - 2, y + 2 + h, 36);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x + 2 + w, y + 2 + h, 40);
    }
    
    public static boolean drawMenu(Graphics graphics, int x, int y)
    {
        // Limits hero to a single loop and passes on the result of hero.update unchanged.
        hero.setLoops(1);
        return hero.update(graphics, x, y);
    }
    
    /**
     * Always draws the panel, the name and both icons. The name is never null-checked, so a caller
     * passing null needs an activeUnit whose typeName is set.
     */
    private void drawNameBar(Graphics graphics, boolean resetOffset, String name)
    {
        if(resetOffset)
        {
            bottomOffset = 30;
        }
        
        try
        {
            // The images are loaded once and then cached in static fields. A load failure is only
            // printed, and the image stays null.
            if(bottomPanelImage == null)
            {
                bottomPanelImage = loadImage("/res/bottom_panel.png");
            }
            
            if(arrowDown == null)
            {
                arrowDown = loadImage("/res/choice_items.png");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        if(bottomOffset < 30)
        {
            bottomOffset += actionMode;
        }
        else
        {
            bottomOffset = 30;
        }
        
        // Anchor 17 is HCENTER|TOP, so the panel is centred across the screen and its top sits at
        // screenHeight - bottomOffset + 5. With bottomOffset 30, that is 25 pixels above the
        // bottom.
        graphics.drawImage(bottomPanelImage, screenWidth >> 1, screenHeight - bottomOffset + 5, 17);
        graphics.setColor(16777215);
        if(name == null && activeUnit != null)
        {
            name = activeUnit.typeName;
        }
        
        // Some typeName keys are replaced by display names. One of them is replaced by the
        // editable playerName.
        if(name.equals("van"))
        {
            name = playerName;
        }
        else if(name.equals("bob"))
        {
            name = "Samansha";
        }
        else if(name.equals("zhengfu"))
        {
            name = "Government";
        }
        
        // The shift has lower precedence than + and -, so the whole sum is halved. For example, a
        // screen width of 240 and a panel width of 200 give (240-200+20)>>1 = 30.
        paintWrappedText(graphics, screenWidth - bottomPanelImage.getWidth() + 20 >> 1, screenHeight - bottomOffset + 20 + 0, 80, 25, new StringBuffer().append("").append(name).toString());
        if(screenState != 4 && state == 1)
        {
            // The icon image is a strip of 35-pixel-wide frames. The frame index picks which one
            // shows through the 35×30 clip.
            drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, mode == 2 ? 0 : 2, (Image)null, 0, 0);
        }
        else
        {
            drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, 0, (Image)null, 0, 0);
        }
        
        // Frame 1 is the right icon, drawn flush against the right edge.
        drawClippedSprite(graphics, arrowDown, screenWidth - 35, screenHeight - bottomOffset, 0, 0, 35, 30, 1, (Image)null, 0, 0);
    }
    
    /**
     * A configurable form of drawNameBar. The activeUnit name is used only outside menus. A name
     * that is still null skips the panel and the text, but the icons are still drawn if they are
     * requested.
     */
    public final void drawBottomBar(Graphics graphics, boolean resetOffset, String name, boolean showLeft, boolean showRight)
    {
        if(resetOffset)
        {
            bottomOffset = 30;
        }
        
        try
        {
            if(bottomPanelImage == null)
            {
                bottomPanelImage = loadImage("/res/bottom_panel.png");
            }
            
            if(arrowDown == null)
            {
                arrowDown = loadImage("/res/choice_items.png");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        if(bottomOffset < 30)
        {
            bottomOffset += actionMode;
        }
        else
        {
            bottomOffset = 30;
        }
        
        graphics.setColor(16777215);
        if(name == null && activeUnit != null && !inMenu)
        {
            name = activeUnit.typeName;
        }
        
        if(name != null)
        {
            if(name.equals("van"))
            {
                name = playerName;
            }
            else if(name.equals("bob"))
            {
                name = "Samansha";
            }
            else if(name.equals("zhengfu"))
            {
                name = "Government";
            }
            
            // The clip is reset before the panel in case an earlier draw left a narrower clip, and
            // reset again after the text for the draws that follow.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(bottomPanelImage, screenWidth >> 1, screenHeight - bottomOffset + 5, 17);
            paintWrappedText(graphics, screenWidth - bottomPanelImage.getWidth() + 20 >> 1, screenHeight - bottomOffset + 20 + 0, 80, 25, new StringBuffer().append("").append(name).toString());
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        
        if(showLeft)
        {
            // The alternate left icon also needs a nonzero mode, no DataReader pause and no open
            // menu. Otherwise it falls back to frame 0.
            if(screenState != 4 && state == 1 && mode != 0 && !DataReader.paused && !inMenu)
            {
                drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, mode == 2 ? 0 : 2, (Image)null, 0, 0);
            }
            else
            {
                drawClippedSprite(graphics, arrowDown, 0, screenHeight - bottomOffset, 0, 0, 35, 30, 0, (Image)null, 0, 0);
            }
        }
        
        if(showRight)
        {
            drawClippedSprite(graphics, arrowDown, screenWidth - 35, screenHeight - bottomOffset, 0, 0, 35, 30, 1, (Image)null, 0, 0);
        }
    }
    
    /**
     * Does nothing once cursorArrow exists. Otherwise it loads the image, tints its pixels and
     * rebuilds it as an RGB image with alpha, so that pixels set to 0 come out fully transparent.
     * The temporary pixel array is dropped afterwards.
     */
    private void loadMoveImage(int shift)
    {
        if(cursorArrow == null)
        {
            try
            {
                cursorArrow = loadImage("/res/move_image.png");
                int width = cursorArrow.getWidth();
                int height = cursorArrow.getHeight();
                // shift is added to the whole packed ARGB integer. A value below 256 therefore
                // changes the blue byte, and any carry spills into green.
                moveRgb = tintImage(cursorArrow, shift);
                cursorArrow = null;
                cursorArrow = Image.createRGBImage(moveRgb, width, height, true);
                moveRgb = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Paints bars of the given height at the top and bottom, plus a line along each bar's inner
     * edge. For example, screenHeight 320 with height 40 puts the lines at y=40 and y=280. It
     * always returns true.
     */
    private static boolean drawLetterbox(Graphics graphics, int height)
    {
        int barHeight = height;
        int bottomY = screenHeight - barHeight;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, barHeight);
        graphics.fillRect(0, bottomY, screenWidth, barHeight);
        graphics.setColor(6710886);
        graphics.drawLine(0, 0 + barHeight, screenWidth, 0 + barHeight);
        graphics.drawLine(0, bottomY, screenWidth, bottomY);
        return true;
    }
    
    /**
     * Clears all scroll state before a new message. The box is drawn next and then recomputes
     * highlightSize from its own height.
     */
    private void resetScroll()
    {
        lineCount = 0;
        lastOffsetX = 0;
        messageY = 0;
        messageIndex = 0;
        if(animating)
        {
            highlightSize = 13;
        }
        else
        {
            highlightSize = 4;
        }
        
    }
    
    // Wraps text to maxWidth; '=' forces a line break. Only lines between top and bottom are drawn.
    public final void drawWrappedText(Graphics graphics, String text, int x, int y, int align, int maxWidth, int top, int bottom)
    {
        if(text == null)
        {
            return;
        }
        
        graphics.setColor(16777215);
        char[] chars = text.toCharArray();
        int lineWidth = 0;
        int lastSpace = 0;
        int lineStart = 0;
        int lineIndex = 0;
        String line = "";
        // 17 is HCENTER|TOP. In that case the given x is ignored, and every line is centred on the
        // middle of the screen.
        if(align == 17)
        {
            x = screenWidth >> 1;
        }
        
        int charCount = 0;
        
        for(int i = 0; i < chars.length; ++i)
        {
            if(chars[i] == 32)
            {
                lastSpace = i;
            }
            
            // A break is only decided when a character arrives while lineWidth has already reached
            // maxWidth, so a line can run past maxWidth by the character that crossed the limit.
            if(lineWidth < maxWidth)
            {
                lineWidth += font.charWidth(chars[i]) + font.spacing;
                ++charCount;
                // The '=' character is not added to the text. It flushes the current line and
                // starts a new one.
                if(chars[i] == 61)
                {
                    if(y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        font.drawString(graphics, line, x, y + (lineIndex * lineHeight), align);
                    }
                    
                    lineWidth = 0;
                    line = "";
                    ++lineIndex;
                    lineStart = i + 1;
                }
                else
                {
                    line = new StringBuffer().append(line).append(chars[i]).toString();
                    // The last character of the text flushes the pending line, because no later
                    // overflow will draw it.
                    if(i == chars.length - 1 && y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        font.drawString(graphics, line, x, y + (lineIndex * lineHeight), align);
                    }
                }
            }
            else
            {
                if(i == chars.length)
                {
                    if(y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        font.drawString(graphics, line, x, y + (lineIndex * lineHeight), align);
                    }
                    break;
                }
                
                // An overflowing space ends the line at the space itself, and the space is
                // dropped.
                if(chars[i] == 32)
                {
                    if(y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        font.drawString(graphics, line, x, y + (lineIndex * lineHeight), align);
                    }
                    
                    lineStart = i + 1;
                }
                else if(lineStart > lastSpace)
                {
                    // no space on this line: break the word with a hyphen
                    if(y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        font.drawString(graphics, new StringBuffer().append(line.substring(0, charCount > line.length() ? line.length() : charCount)).append("-").toString(), x, y + (lineIndex * lineHeight), align);
                        charCount = 0;
                    }
                    
                    // Stepping i back makes the loop read the current character again as the first
                    // character of the next line.
                    --i;
                    lastSpace = i;
                    lineStart = i + 1;
                }
                else
                {
                    if(y + lineIndex * lineHeight > top && y + lineIndex * lineHeight < bottom)
                    {
                        // Backs up to the last space. Only the characters before the space are
                        // drawn, and the loop restarts just after it. For example, overflowing
                        // inside "hello wor" draws "hello", and "wor" begins the next line.
                        font.drawString(graphics, line.substring(0, lastSpace - lineStart), x, y + (lineIndex * lineHeight), align);
                    }
                    
                    i = lastSpace;
                    lineStart = lastSpace + 1;
                }
                
                lineWidth = 0;
                line = "";
                ++lineIndex;
            }
        }
        
        // The scroll boxes read this straight after the call, so their scrollbar matches the text
        // that was just drawn.
        lineCount = lineIndex;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * The track and thumb are placed at w - 2 + tileHeight. Text is drawn only between y+9 and
     * y+h-10, using the line filter in drawWrappedText.
     */
    private void drawScrollBox(int x, int y, int w, int h, int bgColor, int borderColor, int extra, String text)
    {
        int lines;
        // Number of whole lines that fit. For example, h=100 with lineHeight 11 gives 88/11 = 8.
        highlightSize = lines = (h - 12) / lineHeight;
        activeGraphics.setColor(bgColor);
        activeGraphics.fillRect(x, y, w, h);
        activeGraphics.setColor(borderColor);
        activeGraphics.drawRect(x, y, w, h);
        activeGraphics.setColor(8947882);
        activeGraphics.fillRect(w - 2 + tileHeight, y + 8, 2, h - 24);
        activeGraphics.setColor(65280);
        activeGraphics.drawRect(w - 3 + tileHeight, y + 7, 3, h - 23);
        drawWrappedText(activeGraphics, text, lastOffsetX + 12, messageY + y + 12, 0, w - 20, y + 9, y + h - 10);
        activeGraphics.setColor(16777215);
        // The thumb loses 2 pixels for each line beyond those that fit, plus one, and is clamped
        // to 1..h-20. For example, h=100 with 8 visible lines and 20 text lines gives 80-13*2 =
        // 54, which is drawn as 50 after subtracting 4.
        int visible = h - 20 - (lineCount - lines + 1) * 2 < 0 ? 1 : h - 20 - (lineCount - lines + 1) * 2;
        if(visible > h - 20)
        {
            visible = h - 20;
        }
        
        // The thumb top moves down 2 pixels per messageIndex step. Once that passes h-20, it
        // sticks at the bottom of the track.
        activeGraphics.fillRect(w - 2 + tileHeight, messageIndex * 2 > h - 20 ? y + 8 + h - 20 : y + 8 + messageIndex * 2, 2, visible - 4 <= 0 ? 1 : visible - 4);
        activeGraphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Like drawScrollBox, but the text starts at a fixed x of 62 with width w-80. The thumb top is
     * also limited to y+6+h-22. Each call also redraws the bottom bar with bottomOffset reset to
     * 30.
     */
    private void drawSideScrollBox(int x, int y, int w, int h, int bgColor, int borderColor, int extra, String text)
    {
        int lines;
        highlightSize = lines = (h - 12) / lineHeight;
        activeGraphics.setColor(bgColor);
        activeGraphics.fillRect(x, y, w, h);
        activeGraphics.setColor(borderColor);
        activeGraphics.drawRect(x, y, w, h);
        activeGraphics.setColor(8947882);
        activeGraphics.fillRect(w - 2, y + 6, 2, h - 20);
        activeGraphics.setColor(65280);
        activeGraphics.drawRect(w - 3 + tileHeight, y + 7, 3, h - 23);
        drawWrappedText(activeGraphics, text, 62, messageY + y + 12, 0, w - 80, y + 9, y + h - 10);
        activeGraphics.setColor(16777215);
        int visible = h - 20 - (lineCount - lines + 1) * 2 < 0 ? 1 : h - 20 - (lineCount - lines + 1) * 2;
        if(visible > h - 20)
        {
            visible = h - 20;
        }
        
        int xx = y + 8 + messageIndex * 2 > y + 8 + h - 20 ? y + 8 + h - 20 : y + 8 + messageIndex * 2;
        activeGraphics.fillRect(w - 2, xx > y + 6 + h - 22 ? y + 6 + h - 22 : xx, 2, visible - 4 <= 0 ? 1 : visible - 4);
        drawBottomBar(activeGraphics, true, menuItems[2], true, true);
        activeGraphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Even frames push shiftX by step and shrink step by one. Odd frames put shiftX back to
     * savedShift. It returns true on the call where step reaches 0, and frame advances only until
     * then. For example, step 3 gives the pushes +3, restore, +2, restore, +1, and then true. step
     * must start positive, or the even frames never reach 0.
     */
    public static boolean updateShake()
    {
        if(battle.frame % 2 == 0)
        {
            gameMap.shiftX += battle.step;
            --battle.step;
        }
        else
        {
            gameMap.shiftX = battle.savedShift;
        }
        
        if(battle.step == 0)
        {
            return true;
        }
        else
        {
            ++battle.frame;
            return false;
        }
    }
    
    // Adds amount to every pixel; pure red pixels become transparent.
    private static int[] tintImage(Image image, int amount)
    {
        // getRGB fills the array row by row, with a scan length equal to the image width. That
        // matches the layout createRGBImage expects.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        
        for(int i = 0; i < pixels.length; ++i)
        {
            if(pixels[i] != -65536)
            {
                pixels[i] += amount;
            }
            else
            {
                // 0 has zero alpha, so the pixel becomes fully transparent once the array is
                // rebuilt with processAlpha set.
                pixels[i] = 0;
            }
        }
        
        return pixels;
    }
    
    public final void drawCellSprite(Graphics graphics, Image image, int col, int row, int screenX, int screenY)
    {
        if(screenX == -1 && screenY == -1)
        {
            int shiftX = gameMap.shiftX;
            int shiftY = gameMap.shiftY;
            int halfW = gameMap.cellWidth / 2;
            int halfH = gameMap.cellHeight / 2;
            int originX = GameBoard.mapColumns * halfW - halfW;
            if(screenX == 0 && screenY == 0)
            {
                screenX = originX + shiftX + (row - (GameBoard.mapColumns - col - 1)) * halfW;
                screenY = shiftY + (row + (GameBoard.mapColumns - col - 1)) * halfH;
            }
        }
        
        // A negative cell type means the cell has no height. Otherwise the type indexes
        // cellHeights, and the drawing is lifted by that many pixels.
        byte _check = gameMap.cellTypes[row][col];
        gameMap.highlightSprite.setFrame(-1);
        gameMap.cursorSprite.setFrame(-1);
        // Nothing is drawn during a battle until DataReader reports ready. A unit using skill 12
        // also suppresses all drawing.
        if(!battleActive || DataReader.ready)
        {
            if(activeUnit != null && activeUnit.skillIndex == 12)
            {
                return;
            }
            
            // With no image, this draws the cursor sprite 32 pixels above the highlight and
            // records the position. For example, screenY 100 with cell height 8 puts the highlight
            // at 92 and the cursor at 60, and stores cursorScreenY as 92.
            if(image == null)
            {
                if(_check >= 0)
                {
                    gameMap.cursorSprite.draw(graphics, screenX + 10, screenY - gameMap.cellHeights[_check] - 32);
                    gameMap.highlightSprite.draw(graphics, screenX + 10, screenY - gameMap.cellHeights[_check]);
                    cursorScreenX = screenX;
                    cursorScreenY = screenY - gameMap.cellHeights[_check];
                }
                else
                {
                    gameMap.cursorSprite.draw(graphics, screenX + 10, screenY - 32);
                    gameMap.highlightSprite.draw(graphics, screenX + 10, screenY);
                    cursorScreenX = screenX;
                    cursorScreenY = screenY;
                }
            }
            else if(_check >= 0)
            {
                graphics.drawImage(image, screenX, screenY - gameMap.cellHeights[_check], 0);
            }
            else
            {
                graphics.drawImage(image, screenX, screenY, 0);
            }
        }
    }
    
    /**
     * Applies one frame of the chosen effect and always returns false. Modes outside 0–3 draw
     * nothing.
     */
    private static boolean drawTransition(Graphics graphics, int mode)
    {
        switch(mode)
        {
            case 0 :	// flash white screen
                graphics.setColor(16777215);
                // The frame is not advanced here, so the flash depends on the caller advancing
                // battle.frame.
                if(battle.frame % 2 == 0)
                {
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                
                break;
            case 1 :	// blinking translucent overlay
                if(fadePixels == null)
                {
                    fadePixels = new int[screenWidth * screenHeight];
                    
                    for(int i = 0; i < fadePixels.length; ++i)
                    {
                        fadePixels[i] = 1434518529;
                    }
                }
                
                // The overlay shows when tick%9 is between 1 and 6, which is 6 ticks out of every
                // 9. tick counts up to 40 and then wraps to 1.
                if(battle.tick % 9 > 0 && battle.tick % 9 < 7)
                {
                    graphics.drawRGB(fadePixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                }
                
                if(battle.tick < 40)
                {
                    ++battle.tick;
                }
                else
                {
                    battle.tick = 1;
                }
                
                break;
            case 2 :	// shake screen
                // On frames 1–19 the map jitters. Frames 20–30 are still. After frame 30 the cycle
                // restarts with step 6.
                ++battle.frame;
                if(battle.frame < 20)
                {
                    if(battle.frame % 2 == 0)
                    {
                        gameMap.shiftX -= battle.step;
                        gameMap.shiftY += battle.step;
                    }
                    else
                    {
                        // On odd frames, step shrinks by one toward zero and flips sign. Step 6
                        // becomes -5, then 4, and so on, so each swing is smaller and in the
                        // opposite direction.
                        battle.step = -(battle.step > 0 ? battle.step - 1 : battle.step + 1);
                        gameMap.shiftX += battle.step;
                        gameMap.shiftY -= battle.step;
                    }
                }
                else if(battle.frame > 30)
                {
                    battle.frame = 0;
                    battle.step = 6;
                }
                break;
            case 3 :	// black screen
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            default :
                break;
        }
        return false;
    }
    
    /**
     * Frame -1 draws the image offset by the origin inside the clip box. Any other frame treats
     * the image as a horizontal strip of clipW-wide cells. For example, clipW 35 with frame 2
     * draws the image at x-70, so its pixels 70–104 show.
     */
    private static void drawClippedSprite(Graphics graphics, Image image, int x, int y, int originX, int originY, int clipW, int clipH, int frame, Image overlay, int overlayX, int overlayY) 
    {
    	if(frame == -1) 
    	{
    		// The overlay is drawn before the clip is narrowed, so only the clip that was in
    		// effect on entry applies to it.
    		if(overlay != null) 
    		{
    			graphics.drawImage(overlay, x - originX - overlayX, y + originY - overlayY, 0);
            }
            
            graphics.setClip(x, y, clipW, clipH);
            graphics.drawImage(image, x - originX, y + originY, 0);
        } 
    	else 
    	{
    		if(overlay != null) 
    		{
    			graphics.drawImage(overlay, x - originX - overlayX, y + originY - overlayY, 0);
            }
            
            graphics.setClip(x, y, clipW, clipH);
            graphics.drawImage(image, x - clipW * frame, y, 0);
        }

        // The clip is reset so that later draws are not confined to this sprite's box.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    // Draws digits from a strip image; '/' is the glyph at index 11.
    private static void drawDigitString(Graphics graphics, int x, int y, int digitW, Image digits, String value)
    {
        // Each glyph occupies digitW pixels plus a 1-pixel gap. Digit d shifts the strip left by
        // d*digitW. For example, digitW 6 and "12" show strip cell 1 at x and cell 2 at x+7. Any
        // character other than a digit or '/' makes parseInt throw a NumberFormatException.
        char[] chars = value.toCharArray();
        
        for(int i = 0; i < chars.length; ++i)
        {
            if(chars[i] == 47)
            {
                graphics.setClip(x + i * (digitW + 1), y, digitW, digits.getHeight());
                graphics.drawImage(digits, x - 11 * digitW + i * (digitW + 1), y, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            else
            {
                graphics.setClip(x + i * (digitW + 1), y, digitW, digits.getHeight());
                graphics.drawImage(digits, x - Integer.parseInt(new StringBuffer().append("").append(chars[i]).toString()) * digitW + i * (digitW + 1), y, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }
    
}
