/*
 * Draws the game's screens on a MIDP Canvas and holds the shared static game state: a drifting
 * particle backdrop, a zoomed-out map grid with unit markers and edge arrows, framed message,
 * confirm and yes/no boxes, a panel with a sweeping bar, a sound toggle menu and a save-slot menu.
 * Input helpers turn key codes into board cursor moves and drive a team list whose scroll position
 * lives in briefingTick and briefingY. Most painters keep a counter in a field (blinkTick,
 * languageId, highScore, saveCursor, triangleFrame, bottomPanelAnim). Each call advances its
 * animation by one step, so they expect exactly one call per frame. Images are loaded on first
 * paint and reused after that.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, Strings
{
    public static boolean cheatActive;
    public static int[] cheatCode = {49, 57, 55, 55, 49, 49, 48, 54};
    public static int cheatIndex = 0;
    public static int offsetX;
    public static int offsetY;
    public static BitmapFont font;
    public static BitmapFont battleMap;
    public static int phase = 0;
    public static AnimatedSprite activeRobot;
    public boolean started = false;
    public static boolean soundEnabled = false;
    /**
     * Holds a RecordStoreManager only while paintSaveMenu reads one slot; it is closed and set
     * back to null after each slot.
     */
    private static RecordStoreManager dialogBox;
    public static byte[] keyBuffer = new byte[2];
    public static byte mode = 0;
    public static int confirmChoice = 0;
    private static boolean flipSound;
    public static Image[] soundIcons = new Image[2];
    /**
     * Cycles 0..3, one step per paint of the sound menu, and offsets the two triangles in opposite
     * directions.
     */
    public static int triangleFrame = 0;
    public static Image arrowImage2;
    public static Image backgroundImage2;
    public static int animFrame;
    public static boolean animating2 = false;
    private static int activeUnits;
    public static byte[][] unitTable;
    public static int currentMission;
    /**
     * Its height is the row pitch of the team list, used both for scrolling and for the
     * visible-window bounds.
     */
    private static Image rowImage;
    private static Image triangleImage;
    private static int saveSlot;
    public static int lastSlot;
    private static boolean briefingOpen;
    public static GameBoard gameMap;
    public static DataReader battle;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean fontLoaded;
    public static byte rowHeight;
    public static byte lineHeight;
    public static Graphics activeGraphics;
    public int gameMode;
    /**
     * Twenty particles. particleType indexes particleSizes, so it must stay within 0..3.
     */
    public int[] particleX = new int[20];
    public int[] particleY = new int[20];
    public int[] particleType = new int[20];
    public int[] particleSizes = {2, 2, 3, 3};
    /**
     * Target drift that gameMode eases toward in updateParticles.
     */
    public int currentStage;
    public static int frameCounter;
    public static int highScore;
    /**
     * Flags that suppress the map arrows in paintMapGrid: index 3 the top arrow, 2 the left, 1 the
     * right and 0 the bottom.
     */
    public static boolean[] hiddenArrows;
    /**
     * Horizontal scroll offset for the marquee mode of paintWrappedText. Positive values move the
     * text left.
     */
    private int blinkTick = 0;
    public static int goldEarned;
    private boolean messageShown = false;
    /**
     * Counts paintDialog calls so a shown message hides itself after a fixed number of frames.
     */
    private byte languageId = 0;
    private String messageText = "";
    public static int bottomPanelAnim;
    private boolean backPressed = false;
    /**
     * Growth step of the save panel. The panel is saveCursor quarters of its full size.
     */
    private int saveCursor;
    /**
     * Current y of the save-slot highlight. It slides 8 pixels per frame toward the selected row.
     */
    private int menuIndex = 0;
    private boolean isBusy = false;
    private boolean isPaused = false;
    private static int animTicks;
    private static int briefingTick;
    /**
     * Per-row membership flags for the team list; handleTeamInput lets at most five be set.
     */
    private static boolean[] enemyAlive;
    private static int briefingY;
    private static Image bottomPanelImage;
    private Image frameImage;

    /**
     * Asks the board for the neighbour of the cursor in direction dir. A null result means the
     * move is blocked, and the cursor and selection stay unchanged.
     */
    private void advanceCursor(byte dir)
    {
        byte[] next;

        if((next = gameMap.step(gameMap.cursorX, gameMap.cursorY, dir, (byte)-1)) == null)
        {
            return;
        }

        gameMap.cursorX = next[0];
        gameMap.cursorY = next[1];
        gameMap.selectCell(gameMap.cursorX, gameMap.cursorY);
    }

    /**
     * Maps key codes 1, 6, 2 and 5 to directions 0, 1, 2 and 3. Every other code gives -1.
     */
    private static byte mapKeyToDirection(int key)
    {
        switch(key)
        {
            case 1: // '\001'
                return 0;

            case 2: // '\002'
                return 2;

            case 5: // '\005'
                return 3;

            case 6: // '\006'
                return 1;
        }

        return -1;
    }

    /**
     * While fontLoaded is true, keys pass through unchanged. Otherwise the four direction codes
     * rotate (1 to 5, 5 to 6, 6 to 2, 2 to 1) and all other codes pass through.
     */
    private int remapKey(int key)
    {
        if(fontLoaded)
        {
            return key;
        }

        switch(key)
        {
            case 1: // '\001'
                return 5;

            case 2: // '\002'
                return 1;

            case 5: // '\005'
                return 6;

            case 6: // '\006'
                return 2;
        }

        return key;
    }

    private void handleTeamInput(int key, int action)
    {
        // Input is ignored until animTicks reaches 10, so the list's opening animation finishes
        // first.
        if(animTicks < 10)
        {
            return;
        }

        switch(key)
        {
            // Moves the selection up, stopping at row 0. If the selected row would sit above y=5,
            // the list shifts down by one row height to keep it in view.
            case 1: // '\001'
                briefingTick--;
                if(briefingTick < 0)
                {
                    briefingTick = 0;
                    break;
                }

                if(briefingY + briefingTick * rowImage.getHeight() < 5)
                {
                    briefingY += rowImage.getHeight();
                }

                break;

            case 2: // '\002'
            {
                // Counts current members. A row may join only while fewer than five are flagged.
                // Re-adding an already flagged row changes nothing.
                int count = 0;

                for(int i = 0; i < enemyAlive.length; i++)
                {
                    if(enemyAlive[i])
                    {
                        count++;
                    }
                }

                if(count < 5)
                {
                    enemyAlive[briefingTick] = true;
                    break;
                }

                messageShown = true;
                messageText = "TEAM IS FULL";
                break;
            }

            case 5: // '\005'
                // Rows 0 and 1 can never be removed; trying shows a message instead.
                if(briefingTick == 0 || briefingTick == 1)
                {
                    messageShown = true;
                    messageText = "HE/SHE MUST BE INVOLVED";
                    break;
                }

                enemyAlive[briefingTick] = false;
                break;

            case 6: // '\006'
                // Moves the selection down, capped at unitTable.length - activeUnits. Example with
                // a row height of 20 and briefingY 5: selecting row 3 gives 5+60=65, which exceeds
                // 5+40=45, so briefingY becomes -15.
                briefingTick++;
                if(briefingTick > unitTable.length - activeUnits)
                {
                    briefingTick = unitTable.length - activeUnits;
                    break;
                }

                if(briefingY + briefingTick * rowImage.getHeight() > 5 + 2 * rowImage.getHeight())
                {
                    briefingY -= rowImage.getHeight();
                }

                break;
        }

        // Action 7 closes the list and resets the opening timer and scroll origin, so reopening
        // starts fresh.
        if(action == 7)
        {
            briefingOpen = false;
            animTicks = 0;
            briefingY = 5;
        }

        // Action 6 advances currentMission only when lastSlot equals it. Replaying an earlier
        // mission leaves progress unchanged. Then the game is torn down and mode 3 starts with its
        // animation and choice reset.
        if(action == 6)
        {
            if(lastSlot == currentMission)
            {
                currentMission++;
            }

            destroyGame((byte)1);
            mode = 3;
            animFrame = 0;
            animating2 = false;
            confirmChoice = 0;
        }
    }

    /**
     * Clears the screen and draws battle.message wrapped to the screen width minus 20. It is
     * placed one row above the centre, with anchor 17 (HCENTER|TOP).
     */
    private void paintMessageBackground(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawWrappedText(graphics, battle.message, screenWidth >> 1, (screenHeight >> 1) - rowHeight, 17, screenWidth - 20, 0, screenHeight);
    }

    /**
     * gameMode moves one step toward currentStage on every fourth frame (frameCounter & 3 == 0),
     * so the wind changes gradually.
     */
    public final void updateParticles()
    {
        if(gameMode < currentStage && (frameCounter & 3) == 0)
        {
            gameMode++;
        }

        if(gameMode > currentStage && (frameCounter & 3) == 0)
        {
            gameMode--;
        }

        for(int i = 0; i < 20; i++)
        {
            // Horizontal drift is random, around gameMode. Each particle also falls one pixel per
            // frame.
            int drift = AiPlanner.randomInRange(gameMode - 1, gameMode + 2);
            particleX[i] += drift;
            particleY[i]++;

            // respawn particles that left the screen
            if(particleX[i] < -10)
            {
                // A particle past the left edge re-enters just beyond the right edge, in the upper
                // three quarters of the screen, with a new size.
                particleX[i] = AiPlanner.randomInRange(screenWidth, screenWidth + 10);
                particleY[i] = AiPlanner.randomInRange(0, (screenHeight * 3) >> 2);
                particleType[i] = AiPlanner.randomInRange(0, 3);
            }
            else if(particleX[i] > screenWidth + 10)
            {
                // A particle past the right edge re-enters just left of the screen.
                particleX[i] = AiPlanner.randomInRange(-10, 0);
                particleY[i] = AiPlanner.randomInRange(0, (screenHeight * 3) >> 2);
                particleType[i] = AiPlanner.randomInRange(0, 3);
            }
            else if(particleY[i] > screenHeight + 5 && currentStage == 0)
            {
                // Particles fall back to the top only when currentStage is 0. Otherwise they leave
                // through the bottom and stay off screen until drift carries them past a side.
                particleX[i] = AiPlanner.randomInRange(0, screenWidth);
                particleY[i] = AiPlanner.randomInRange(-10, 0);
                particleType[i] = AiPlanner.randomInRange(0, 3);
            }
        }
    }

    /**
     * Scatters the particles over the whole screen using the smaller sizes only. It sets
     * currentStage to 6, so gameMode then climbs and the particles drift right.
     */
    private void initParticles()
    {
        for(int i = 0; i < 20; i++)
        {
            particleX[i] = AiPlanner.randomInRange(0, screenWidth);
            particleY[i] = AiPlanner.randomInRange(0, screenHeight);
            particleType[i] = AiPlanner.randomInRange(0, 2);
            currentStage = 6;
        }
    }

    /**
     * Draws each particle as a filled square whose side comes from particleSizes.
     */
    private void paintParticles(Graphics graphics, int color)
    {
        graphics.setColor(color);

        for(int i = 0; i < 20; i++)
        {
            graphics.fillRect(particleX[i], particleY[i], particleSizes[particleType[i]], particleSizes[particleType[i]]);
        }
    }

    /**
     * Draws the map overview. The viewport is capped at 8 pixels per cell, so a 20-column map gets
     * at most 160 pixels of width, and the viewport is centred on screen. originX and originY pan
     * the grid inside it.
     */
    private void paintMapGrid(Graphics graphics, int originX, int originY, int spare3, int spare4, int maxWidth, int maxHeight)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if(8 * GameBoard.mapRows < maxHeight)
        {
            maxHeight = 8 * GameBoard.mapRows;
        }

        if(8 * GameBoard.mapColumns < maxWidth)
        {
            maxWidth = 8 * GameBoard.mapColumns;
        }

        int left = screenWidth - maxWidth >> 1;
        int top = screenHeight - maxHeight >> 1;
        // Its parity alternates every call, which makes each arrow bob by one pixel.
        highScore++;

        if(!hiddenArrows[3])
        {
            ImageTransformer.drawTransformed(backgroundImage2, screenWidth - backgroundImage2.getWidth() >> 1, top - 10 - highScore % 2 - backgroundImage2.getHeight(), 16384);
        }

        if(!hiddenArrows[2])
        {
            ImageTransformer.drawTransformed(backgroundImage2, left - 10 + highScore % 2 - backgroundImage2.getWidth(), (screenHeight - backgroundImage2.getWidth() >> 1) - 10, 270);
        }

        if(!hiddenArrows[1])
        {
            ImageTransformer.drawTransformed(backgroundImage2, left + maxWidth + 10 - highScore % 2, (screenHeight - backgroundImage2.getWidth() >> 1) - 10, 90);
        }

        if(!hiddenArrows[0])
        {
            graphics.drawImage(backgroundImage2, screenWidth - backgroundImage2.getWidth() >> 1, top + maxHeight + 10 + highScore % 2, 0);
        }

        // Clipping to the viewport keeps grid lines and unit markers from spilling onto the arrows
        // and background.
        graphics.setClip(left, top, maxWidth, maxHeight);
        graphics.setColor(1391739);
        graphics.fillRect(left, top, maxWidth, maxHeight);
        graphics.setColor(6325985);
        graphics.drawRect(left, top, maxWidth, maxHeight);
        graphics.setColor(2843578);
        int px = 0;
        int py = 0;

        // Lines start 10 cells before the map and run 10 cells past it, so the grid still fills
        // the viewport when panned. py accumulates across rows, and px restarts for each row.
        for(int row = -10; row < GameBoard.mapRows + 10; row++)
        {
            py += 8;
            graphics.drawLine(0, originY + py, originX + ((GameBoard.mapColumns + 10) << 3), originY + py);

            for(int col = -10; col < GameBoard.mapColumns + 10; col++)
            {
                px += 8;
                graphics.drawLine(originX + px, 0, originX + px, originY + ((GameBoard.mapRows + 10) << 3));
            }

            px = 0;
        }

        // Walks the unit list through its next links until -1. Units not removed get a 6x6 square
        // in their team's colour, with their column shifted by one cell.
        for(int index = GameBoard.units.first; index != -1; index = GameBoard.units.next[index])
        {
            Unit unit;

            if((unit = (Unit)GameBoard.units.get(index)).team == 0 && !unit.removed)
            {
                graphics.setColor(16711680);
                graphics.fillRect(originX + ((unit.column + 1) << 3) + 1, originY + (unit.row << 3) + 1, 6, 6);
            }

            if(unit.team == 1 && !unit.removed)
            {
                graphics.setColor(3616255);
                graphics.fillRect(originX + ((unit.column + 1) << 3) + 1, originY + (unit.row << 3) + 1, 6, 6);
            }
        }

        // Restores the full-screen clip before the bottom bar, which draws outside the viewport.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBottomBar(graphics, true, null, false, true);
    }

    private void paintWrappedText(Graphics graphics, int x, int y, int width, int height, String text)
    {
        if(text == null)
        {
            return;
        }

        int totalWidth;
        char[] chars = text.toCharArray();
        int spare = 0;
        int page = 0;
        totalWidth = 0;
        char[] textChars;
        // Measures the text: each character's width plus font spacing, using spaceWidth for
        // spaces.
        for(int i = 0, count = (textChars = text.toCharArray()).length; i < count; i++)
        {
            if(textChars[i] == ' ')
            {
                totalWidth += font.spaceWidth + font.spacing;
            }
            else
            {
                totalWidth += font.charWidth(textChars[i]) + font.spacing;
            }
        }

        // Text that fits is drawn normally. Otherwise it scrolls as a marquee that advances once
        // per call.
        if(totalWidth <= width)
        {
            font.drawWrapped(graphics, text, x + 2, y - (lineHeight >> 1) - 2, width, height, 17);
        }
        else
        {
            // text is too wide: scroll it horizontally, drawing only the visible characters
            int drawn = 0;

            for(int idx = 0; idx < chars.length; idx++)
            {
                int startX;

                // Every character is measured, but only those whose position falls strictly inside
                // (x, x+width) are drawn. Passing null graphics to drawChar just advances the pen.
                if(((startX = x + (width >> 1) - blinkTick) + page > x) && (startX + page < x + width))
                {
                    page += font.drawChar(graphics, chars[idx], startX + page, y + 2) + font.spacing;
                    drawn++;
                }
                else
                {
                    page += font.drawChar(null, chars[idx], startX + page, y + 2) + font.spacing;
                }
            }

            // When no character was visible, the text has scrolled fully out. Resetting blinkTick
            // to -(width/2)+10 makes startX equal x+width-10, so the text re-enters near the right
            // edge. Otherwise it moves 2 pixels left per frame.
            if(drawn == 0)
            {
                blinkTick = -(width >> 1) + 10;
            }
            else
            {
                blinkTick += 2;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * For a team-0 unit in state 6 that has not acted, shows one 11x6 frame of the arrowImage2
     * strip. The strip is shifted left by frame*11 under a matching clip. Drawing is skipped while
     * goldEarned is 0, and the flag is set to 1 after every call.
     */
    private static void drawHighlight(Unit unit)
    {
        if(goldEarned != 0 && !unit.acted && unit.team == 0 && unit.state == 6)
        {
            activeGraphics.setClip(unit.screenX, unit.screenY, 11, 6);
            activeGraphics.drawImage(arrowImage2, unit.screenX - unit.frame * 11, unit.screenY, 0);
            activeGraphics.setClip(0, 0, screenWidth, screenHeight);
        }

        goldEarned = 1;
    }

    private void paintDialog(Graphics graphics, String text)
    {
        // The box spans from a quarter of the width minus 10 to three quarters plus 10, starting a
        // quarter of the way down, 54 pixels high.
        int boxX = (screenWidth >> 2) - 10;
        int boxY = screenHeight >> 2;
        int boxW = (screenWidth >> 1) + 20;
        languageId++;

        // After eleven calls the message is hidden and the counter restarts.
        if(languageId > 10)
        {
            messageShown = false;
            languageId = 0;
        }

        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, boxW - 1, 54);
        graphics.setColor(6710937);
        graphics.drawRect(boxX, boxY, boxW - 1, 54);
        graphics.setColor(16777215);
        // Corners come from one frame image drawn at the box's four corners, three of them through
        // ImageTransformer.
        ImageTransformer.drawTransformed(frameImage, boxX, boxY + 55 - frameImage.getHeight(), 16384);
        ImageTransformer.drawTransformed(frameImage, boxX + boxW - frameImage.getWidth(), boxY, 8192);
        ImageTransformer.drawTransformed(frameImage, boxX + boxW - frameImage.getWidth(), boxY + 55 - frameImage.getHeight(), 180);
        graphics.drawImage(frameImage, boxX, boxY, 0);
        drawWrappedText(graphics, text, boxX, boxY + (lineHeight << 1), 17, screenWidth >> 1, 0, screenHeight);
    }

    /**
     * Draws a 60-pixel box ending 40 pixels above the screen bottom, with the message centred in
     * the middle half. YES is bottom-left (anchor 36, BOTTOM|LEFT) and NO bottom-right (anchor 40,
     * BOTTOM|RIGHT). Only the top-left corner image is drawn here, and the bottom bar is added.
     */
    private void paintConfirmDialog(Graphics graphics, String text)
    {
        try
        {
            if(frameImage == null)
            {
                frameImage = loadImage("/res/frame_item.png");
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }

        int spare = 0;
        int top = screenHeight - 60 - 40;
        int innerWidth = screenWidth - 4;
        graphics.setColor(0);
        graphics.fillRect(2, top, screenWidth - 4, 60);
        graphics.setColor(6710937);
        graphics.drawRect(2, top, screenWidth - 4, 60);
        paintWrappedText(graphics, 2 + (innerWidth >> 2), top + (lineHeight << 1), innerWidth >> 1, lineHeight, text);
        graphics.drawImage(frameImage, 2, top, 0);
        font.drawString(graphics, "YES", 16, top + 60 - 3, 36);
        font.drawString(graphics, "NO", 2 + innerWidth - 14, top + 60 - 3, 40);
        drawBottomBar(graphics, true, null, true, true);
    }

    /**
     * Does nothing when visible is false. Otherwise it centres the panel image and sweeps a small
     * bar across it.
     */
    private static void paintBottomPanel(Graphics graphics, boolean visible)
    {
        if(visible)
        {
            try
            {
                if(bottomPanelImage == null)
                {
                    bottomPanelImage = loadImage("/res/bottom_panel.png");
                }
            }
            catch(Exception error)
            {
                error.printStackTrace();
            }

            graphics.drawImage(bottomPanelImage, screenWidth - bottomPanelImage.getWidth() >> 1, screenHeight - bottomPanelImage.getHeight() >> 1, 20);
            graphics.setColor(16777215);

            // The bar steps 4 pixels per call through 0, 4, ... 80 and then wraps to 0, which
            // gives 21 positions per cycle.
            if(bottomPanelAnim < 80)
            {
                bottomPanelAnim += 4;
            }
            else
            {
                bottomPanelAnim = 0;
            }

            graphics.fillRect((screenWidth - 25 >> 1) + bottomPanelAnim, (screenHeight - 25 >> 1) + 7, 4, 14);
        }
    }

    /**
     * Same layout as paintConfirmDialog, but all four corners are drawn and there is no bottom
     * bar. If the frame image fails to load, the stack trace is printed.
     */
    private void paintYesNoDialog(Graphics graphics, String text)
    {
        if(frameImage == null)
        {
            try
            {
                frameImage = loadImage("/res/frame_item.png");
            }
            catch(Exception error)
            {
                error.printStackTrace();
            }
        }

        int spare = 0;
        int top = screenHeight - 60 - 40;
        int innerWidth = screenWidth - 4;
        graphics.setColor(0);
        graphics.fillRect(2, top, screenWidth - 4, 60);
        graphics.setColor(6710937);
        graphics.drawRect(2, top, screenWidth - 4, 60);
        paintWrappedText(graphics, 2 + (innerWidth >> 2), top + (lineHeight << 1), innerWidth >> 1, lineHeight, text);
        ImageTransformer.drawTransformed(frameImage, 2, top + 60 - frameImage.getHeight(), 16384);
        ImageTransformer.drawTransformed(frameImage, 2 + innerWidth - frameImage.getWidth(), top, 8192);
        ImageTransformer.drawTransformed(frameImage, 2 + innerWidth - frameImage.getWidth(), top + 60 - frameImage.getHeight(), 180);
        graphics.drawImage(frameImage, 2, top, 0);
        font.drawString(graphics, "YES", 16, top + 60 - 3, 36);
        font.drawString(graphics, "NO", 2 + innerWidth - 14, top + 60 - 3, 40);
    }

    /**
     * Both keys 6 and 7 clear backPressed. Only 6 returns true; every other key returns false.
     */
    private boolean handleSoftKey(int key)
    {
        if(key == 7)
        {
            backPressed = false;
            return false;
        }

        if(key == 6)
        {
            backPressed = false;
            return true;
        }

        return false;
    }

    /**
     * Draws a fixed 172x110 panel shifted by offsetX and offsetY. Icons and triangle are loaded on
     * first use. The two triangles sit either side of the icon and move apart as triangleFrame
     * grows; the right one is mirrored (transform 2).
     */
    private static void paintSoundMenu(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(2 + offsetX, 55 + offsetY, 172, 110);
        graphics.setColor(6710937);
        graphics.drawRect(offsetX + 2, offsetY + 55, 172, 110);

        try
        {
            if(soundIcons[0] == null)
            {
                soundIcons[0] = loadImage("/res/soundIcon0.png");
            }

            if(soundIcons[1] == null)
            {
                soundIcons[1] = loadImage("/res/soundIcon1.png");
            }

            if(triangleImage == null)
            {
                triangleImage = Image.createImage("/res/triangle.png");
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }

        if(triangleFrame < 3)
        {
            triangleFrame++;
        }
        else
        {
            triangleFrame = 0;
        }

        graphics.drawImage(triangleImage, 58 - triangleFrame + offsetX, offsetY + 55 + (110 - soundIcons[0].getHeight() >> 1), 3);
        graphics.drawRegion(triangleImage, 0, 0, triangleImage.getWidth(), triangleImage.getHeight(), 2, triangleFrame + 118 + offsetX, 55 + (110 - soundIcons[0].getHeight() >> 1) + offsetY, 3);

        // flipSound chooses the icon shown. Both are centred vertically using icon 0's height.
        if(flipSound)
        {
            graphics.drawImage(soundIcons[0], offsetX + 88, offsetY + 55 + (110 - soundIcons[0].getHeight() >> 1), 3);
        }
        else
        {
            graphics.drawImage(soundIcons[1], offsetX + 88, offsetY + 55 + (110 - soundIcons[0].getHeight() >> 1), 3);
        }
    }

    /**
     * The panel grows by a quarter of its size per call. With width 176 it goes 0, 44, 88, 132,
     * 176; at 176 it is no longer less than width, so it is drawn 172 wide. Its height is capped
     * at half of height.
     */
    private void paintSaveMenu(Graphics graphics, int width, int height)
    {
        int panelW = saveCursor * (width >> 2);
        int panelH = saveCursor * (height >> 2);

        try
        {
            // on the first frame, read the player names stored in each save slot
            if(panelW == 0)
            {
                for(int slot = 0; slot < 4; slot++)
                {
                    dialogBox = new RecordStoreManager();

                    if(dialogBox.open(new StringBuffer().append("").append(slot).toString(), false))
                    {
                        Strings.emptySlotLabels[slot] = RecordStoreManager.get(new StringBuffer().append("playerName").append(slot).toString());
                    }

                    dialogBox.close();
                    dialogBox = null;
                }
            }
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }

        if(panelW < width)
        {
            saveCursor++;
        }
        else
        {
            panelW = width - 4;
        }

        if(panelH > (height >> 1))
        {
            panelH = height >> 1;
        }

        graphics.setColor(0);
        graphics.fillRect(2 + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1), panelW, panelH);
        graphics.setColor(6710937);
        graphics.drawRect(2 + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1), panelW, panelH);

        for(int row = 1; row < 5; row++)
        {
            // Rows are spaced width/8 apart, starting a quarter of the way down.
            int rowY = (height >> 2) + row * (width >> 3) + lineHeight;
            graphics.setColor(16777215);

            if(saveSlot == row - 1)
            {
                // isBusy sets which way the highlight slides toward the row's target y. Once it
                // reaches the target, isPaused is set and the label switches from plain text to
                // the scrolling marquee.
                if(isBusy)
                {
                    if(menuIndex < rowY - 6 - lineHeight)
                    {
                        menuIndex += 8;
                    }
                    else
                    {
                        menuIndex = rowY - 6 - lineHeight;
                        isPaused = true;
                    }
                }
                else if(menuIndex > rowY - 6 - lineHeight)
                {
                    menuIndex -= 8;
                }
                else
                {
                    menuIndex = rowY - 6 - lineHeight;
                    isPaused = true;
                }

                if(isPaused)
                {
                    // Missing slot names are shown as the literal text "null".
                    paintWrappedText(graphics, (width >> 2) + 10 + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1) + row * (width >> 3) + 2, width >> 1, width >> 3, Strings.emptySlotLabels[row - 1] == null ? "null" : Strings.emptySlotLabels[row - 1]);
                    graphics.setColor(16777215);
                }
                else
                {
                    font.drawString(graphics, Strings.emptySlotLabels[row - 1] == null ? "null" : Strings.emptySlotLabels[row - 1], (width >> 1) + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1) + row * (width >> 3), 0);
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawRect(8 + (screenWidth - 176 >> 1), menuIndex - 1 + (screenHeight - 220 >> 1), width - 18, lineHeight + 2);
            }
            else
            {
                font.drawString(graphics, Strings.emptySlotLabels[row - 1] == null ? "null" : Strings.emptySlotLabels[row - 1], (width >> 1) + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1) + row * (width >> 3), 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            // Each row gets a SAVE label numbered 1 to 4 in the battleMap font, and a separator
            // line under it.
            battleMap.drawString(graphics, new StringBuffer().append("SAVE").append(row).toString(), 10 + (screenWidth - 176 >> 1), (height >> 2) + (screenHeight - 220 >> 1) + row * (width >> 3) + 3, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(6710937);
            graphics.drawLine(8 + (screenWidth - 176 >> 1), rowY - 1 + (screenHeight - 220 >> 1), width - 16 + (screenWidth - 176 >> 1), rowY - 1 + (screenHeight - 220 >> 1));
        }

    }
}
