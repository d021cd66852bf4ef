/*
 * Draws the game's menus and transition screens on an MIDP Canvas and handles the game-over soft
 * keys, keeping nearly all state in static fields that the drawing methods read and advance once
 * per frame. The item list and the selection panel both walk unitTable, pick rows by the flag in
 * column 6, and place each row at briefingY plus one row height per entry, with four stat bars per
 * row. The wipe and game-over screens share phaseTimer to slide the even and odd pixel rows of an
 * image toward the centre from opposite sides. The tick count that drawGameOver builds up also
 * decides when handleSoftKey2 reacts, either returning to the menu or reloading a save.
 * buildNeighborList writes a target tile and its neighbours into activeUnit.tiles.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, Strings {

    public static BitmapFont font;
    public static int phase = 0;
    public static AnimatedSprite activeRobot;
    public boolean started = false;

    public static boolean inMenu = false;
    public static byte mode = 0;
    public static int confirmChoice = 0;
    public static byte subState = 0;
    public static boolean gameOver2 = false;
    private byte menuIndex3 = 0;
    public static byte screenState = 0;
    public static int exitMenuIndex = -1;
    private static AnimatedSprite unitSprite;

    public static Unit activeUnit;

    public static Image[] icons = new Image[20];
    public static Image gameOverImage;
    public static Image fogImage;
    public static Image introImage;
    public static Image flagImage;
    public static int animFrame = 0;
    public static boolean animating2 = false;
    public static byte menuMode = 0;

    private static int activeUnits = 0;
    /**
     * Per-unit rows read by both lists: column 0 indexes icons and characterNames, column 1 names
     * the .act/.png sheet and indexes actorSheets, columns 2 to 5 feed the four stat bars, column
     * 6 picks the list (0 item list, 1 selection panel), and column 9 is printed multiplied by
     * 100.
     */
    public static byte[][] unitTable;
    public static String[] characterNames;
    private static AnimatedSprite[] actorSheets;
    private static Image rowImage;
    private static Image choiceItemIcon;
    private static Image choiceRobotIcon;
    private static Image blackCover;
    private static int saveSlot;

    private static boolean awaitingInput;
    public static int offsetX, offsetY;
    public static GameBoard gameMap;
    public static int screenWidth;
    public static int screenHeight;
    public static byte rowHeight;
    public static String statusText2;
    public static int loadProgress = 0;
    public static boolean allowRepair;
    /**
     * Position of the highlighted row among item-list rows whose column 6 is 0; it also sets how
     * far down the scrollbar thumb sits.
     */
    private static int hitOffset = 0;

    /**
     * Item-list frame x, y, width and height; while shopX0 is negative it slides right by a
     * quarter of the width per frame, then it is pinned at 2.
     */
    private static int shopX0 = 0, shopX1 = 0, shopX2 = 0, shopX3 = 0;

    private static int arrowX = 0;

    /**
     * Number of thumb steps on the item-list scrollbar; zero hides the bar, which also avoids
     * dividing 120 by zero.
     */
    private static int scrollMax;

    private static int hoverIndex;

    private static int animTicks = 0;
    /**
     * Index of the highlighted row among rows whose column 6 is 1, also used as the selection
     * scrollbar's thumb step.
     */
    private static int briefingTick = 0;
    /**
     * Indexed by the same count as briefingTick; true puts the row on the left and includes the
     * unit in the bottom strip, false right-aligns it and leaves it out.
     */
    private static boolean[] enemyAlive;
    public static byte[] damageMultipliers;
    /**
     * Vertical scroll offset shared by both lists; a row is drawn only when its top lies between 5
     * and 5 plus two row heights, so about three rows show at once.
     */
    private static int briefingY = 0;
    /**
     * Growth step for drawAnimatedPanel; only incremented here, so the panel stays full size once
     * grown.
     */
    private int actionsLeft = 0;
    /**
     * Horizontal slide distance shared by drawWipeTransition and drawGameOver, kept between 0 and
     * half the screen width.
     */
    public static int phaseTimer = 0;
    private static boolean bouncing = false;
    private static int bounceCount = 0;
    public static boolean autoPlay = false;
    /**
     * Frames spent with the game-over image centred; above 20 both the final screen and
     * handleSoftKey2 become active.
     */
    public int gameOverTicks = 0;
    private static Image medicFrame;
    /**
     * The value "0" selects the return-to-menu path at game over and leaves damageMultipliers
     * uncleared.
     */
    public static String campaignId;

    private void drawItemList(Graphics gfx) {
        // Slide-in: for example with shopX2 = 120 and shopX0 = -90, it moves 30 per frame and
        // reaches -30, 0 and then is pinned at 2.
        if (shopX0 < 0) {
            shopX0 += shopX2 >> 2;
        } else {
            shopX0 = 2;
        }
        if (arrowX > screenWidth) {
            arrowX -= rowImage.getWidth() >> 2;
        } else {
            arrowX = screenWidth - 2;
        }

        drawFramedBox(gfx, shopX0 + offsetX, shopX1 + offsetY, shopX2, shopX3, medicFrame);

        int selectedUnit = -1;
        int row = -1;
        // Layout is designed for 176x220 and centered on larger screens
        for (int i = 0; i < unitTable.length - 1; i++) {
            if (unitTable[i][6] != 0) {
                continue;
            }
            row++;
            if (briefingY + row * rowImage.getHeight() < 5 || briefingY + row * rowImage.getHeight() > 5 + 2 * rowImage.getHeight()) {
                continue;
            }

            // The highlighted row records its unitTable index in hoverIndex and selectedUnit,
            // shows the character name in the bottom bar, and skips the blackCover overlay that
            // other rows get.
            if (row == hitOffset) {
                hoverIndex = i;
                // The centring term (screenWidth - 176) >> 1 parses as a shift of the difference:
                // a 240-pixel-wide screen gives 32.
                gfx.drawImage(rowImage, screenWidth - rowImage.getWidth() - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + (screenHeight - 220 >> 1), 0);

                gfx.setColor(65280);
                // Stat bar width is about a third of the stat: 100 gives 34800 >> 10 = 33 pixels,
                // and a byte maximum of 127 gives 43.
                gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + 16 + (screenHeight - 220 >> 1), (348 * unitTable[i][2]) >> 10, 3);
                gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + 28 + (screenHeight - 220 >> 1), (348 * unitTable[i][3]) >> 10, 3);
                gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + 22 + (screenHeight - 220 >> 1), (348 * unitTable[i][4]) >> 10, 3);
                gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + 34 + (screenHeight - 220 >> 1), (348 * unitTable[i][5]) >> 10, 3);

                // Clip limits the icon to a 30x30 cell inside the row; it is reset before the next
                // full-screen drawing.
                gfx.setClip(screenWidth - rowImage.getWidth() + 10 - (screenWidth - 176 >> 1), 6 + (screenHeight - 220 >> 1) + briefingY + row * rowImage.getHeight(), 30, 30);
                gfx.drawImage(icons[unitTable[i][0]], screenWidth - rowImage.getWidth() + 10 - (screenWidth - 176 >> 1), 6 + (screenHeight - 220 >> 1) + briefingY + row * rowImage.getHeight(), 0);
                selectedUnit = i;
                drawBottomBar(gfx, true, characterNames[unitTable[i][0]], true, true);
                continue;
            }
            gfx.drawImage(rowImage, screenWidth - (screenWidth - 176 >> 1) - rowImage.getWidth(), briefingY + (screenHeight - 220 >> 1) + row * rowImage.getHeight(), 0);
            gfx.setColor(65280);
            gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + (screenHeight - 220 >> 1) + 16, (348 * unitTable[i][2]) >> 10, 3);
            gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + (screenHeight - 220 >> 1) + 28, (348 * unitTable[i][3]) >> 10, 3);
            gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + (screenHeight - 220 >> 1) + 22, (348 * unitTable[i][4]) >> 10, 3);
            gfx.fillRect(screenWidth - rowImage.getWidth() + 62 - (screenWidth - 176 >> 1), briefingY + row * rowImage.getHeight() + (screenHeight - 220 >> 1) + 34, (348 * unitTable[i][5]) >> 10, 3);
            gfx.setClip(screenWidth - rowImage.getWidth() + 10 - (screenWidth - 176 >> 1), 6 + (screenHeight - 220 >> 1) + briefingY + row * rowImage.getHeight(), 30, 30);
            gfx.drawImage(icons[unitTable[i][0]], screenWidth - rowImage.getWidth() + 10 - (screenWidth - 176 >> 1), 6 + (screenHeight - 220 >> 1) + briefingY + row * rowImage.getHeight(), 0);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(blackCover, screenWidth - (screenWidth - 176 >> 1) - rowImage.getWidth(), briefingY + (screenHeight - 220 >> 1) + row * rowImage.getHeight(), 0);
        }

        if (selectedUnit != -1) {
            gfx.setClip(0, 0, screenWidth, screenHeight);
            // The sheet is loaded only while unitSprite is null, so it keeps the sheet of
            // whichever unit was selected at that moment.
            if (unitSprite == null) {
                unitSprite = new AnimatedSprite("/res/" + unitTable[selectedUnit][1] + ".act", "/res/" + unitTable[selectedUnit][1] + ".png");
            }
            if (unitTable[selectedUnit][1] == 2) {
                // Sheet 2 is drawn 10 pixels further left than the others; every sheet shows its
                // last frame.
                unitSprite.draw(gfx, offsetX - 15 + (screenWidth - 176 >> 1), offsetY + 20 + (screenHeight - 220 >> 1), unitSprite.frames.length - 1);
            } else {
                unitSprite.draw(gfx, offsetX - 5 + (screenWidth - 176 >> 1), offsetY + 20 + (screenHeight - 220 >> 1), unitSprite.frames.length - 1);
            }
            font.drawString(gfx, "" + (unitTable[selectedUnit][9] * 100), offsetX + (screenWidth - 176 >> 1) + (shopX2 >> 1), offsetY + shopX3 - rowHeight + (screenHeight - 220 >> 1), 17);
            gfx.setClip(0, 0, screenWidth, screenHeight);
        }
        if (scrollMax != 0) {
            gfx.setColor(8947882);
            gfx.fillRect(screenWidth - 4 - (screenWidth - 176 >> 1), 5 + (screenHeight - 220 >> 1), 4, 120);
            gfx.setColor(16777215);
            // Thumb height is 120 / scrollMax and it moves by that much per row: scrollMax 4 with
            // hitOffset 2 draws a 30-pixel thumb 60 pixels down.
            gfx.fillRect(screenWidth - 4 - (screenWidth - 176 >> 1), 5 + (screenHeight - 220 >> 1) + (120 / scrollMax) * hitOffset, 4, 120 / scrollMax);
        } else {
            // With no scrollbar, the bottom bar shows shopItems[2] instead of the name; when a row
            // was highlighted this replaces the name drawn earlier in the frame.
            drawBottomBar(gfx, true, shopItems[2], true, true);
        }
    }

    private void drawSelectionPanel(Graphics gfx, int w, int h) {
        // Nothing is drawn for the first ten calls; after that animTicks stays at 10 and the panel
        // draws every frame.
        if (animTicks < 10) {
            animTicks++;
        }
        if (animTicks >= 10) {
            // The top area ends above a strip that holds the unit slots and a 25-pixel margin at
            // the bottom.
            int barY = h - 25 - choiceRobotIcon.getHeight();
            gfx.setColor(0);
            gfx.fillRect(offsetX, offsetY, w, h);
            gfx.setColor(6710937);
            gfx.drawRect(offsetX, offsetY, w, barY);
            int enabledIdx = -1;
            for (int i = 0; i < unitTable.length; i++) {
                if (unitTable[i][6] != 1) {
                    continue;
                }
                enabledIdx++;
                if (briefingY + enabledIdx * rowImage.getHeight() < 5 || briefingY + enabledIdx * rowImage.getHeight() > 5 + 2 * rowImage.getHeight()) {
                    continue;
                }
                if (enabledIdx == briefingTick) {
                    // The pointer icon sits left of a left-hand row, or just left of a
                    // right-aligned row.
                    gfx.drawImage(choiceItemIcon, offsetX + (enemyAlive[enabledIdx] ? 0 : w - rowImage.getWidth() - choiceItemIcon.getWidth()), offsetY + (briefingY + enabledIdx * rowImage.getHeight()), 0);
                    gfx.drawImage(rowImage, (enemyAlive[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + offsetX, briefingY + enabledIdx * rowImage.getHeight() + offsetY, 0);
                    gfx.setClip((enemyAlive[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 10 + offsetX, 6 + briefingY + offsetY + enabledIdx * rowImage.getHeight(), 30, 30);
                    gfx.drawImage(icons[unitTable[i][0]], (enemyAlive[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 10 + offsetX, 6 + offsetY + briefingY + enabledIdx * rowImage.getHeight(), 0);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    gfx.drawImage(rowImage, (enemyAlive[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + offsetX, briefingY + offsetY + enabledIdx * rowImage.getHeight(), 0);
                    gfx.setClip((enemyAlive[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + offsetX + 10, 6 + briefingY + offsetY + enabledIdx * rowImage.getHeight(), 30, 30);
                    gfx.drawImage(icons[unitTable[i][0]], (enemyAlive[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + offsetX + 10, 6 + briefingY + offsetY + enabledIdx * rowImage.getHeight(), 0);
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                }
                gfx.setColor(65280);
                gfx.fillRect((enemyAlive[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 62 + offsetX, briefingY + enabledIdx * rowImage.getHeight() + 16 + offsetY, (348 * unitTable[i][2]) >> 10, 3);
                gfx.fillRect((enemyAlive[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 62 + offsetX, briefingY + enabledIdx * rowImage.getHeight() + 28 + offsetY, (348 * unitTable[i][3]) >> 10, 3);
                gfx.fillRect((enemyAlive[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 62 + offsetX, briefingY + enabledIdx * rowImage.getHeight() + 22 + offsetY, (348 * unitTable[i][4]) >> 10, 3);
                gfx.fillRect((enemyAlive[enabledIdx] ? choiceItemIcon.getWidth() : w - rowImage.getWidth()) + 62 + offsetX, briefingY + enabledIdx * rowImage.getHeight() + 34 + offsetY, (348 * unitTable[i][5]) >> 10, 3);
            }

            gfx.setColor(8947882);
            gfx.fillRect(w - 4 + offsetX, 5 + offsetY, 4, 120);
            gfx.setColor(16777215);
            // Thumb size divides 120 by unitTable.length - activeUnits + 1, so that expression
            // must stay positive.
            gfx.fillRect(w - 4 + offsetX, 5 + offsetY + (120 / (unitTable.length - activeUnits + 1)) * briefingTick, 4, 120 / (unitTable.length - activeUnits + 1));

            // Five slot backgrounds are drawn whatever the number of included units.
            for (int i = 0; i < 5; i++) {
                gfx.drawImage(choiceRobotIcon, i * choiceRobotIcon.getWidth() + offsetX, barY - 14 + offsetY, 0);
            }

            // Outside campaign "0" every slot is cleared to -1 before refilling; in campaign "0"
            // entries beyond the refilled slots keep earlier values.
            if (!campaignId.equals("0")) {
                for (int i = 0; i < damageMultipliers.length; i++) {
                    damageMultipliers[i] = -1;
                }
            }
            enabledIdx = -1;
            int slot = 0;
            // Second pass uses the same counting as the first so enemyAlive lines up; included
            // units fill slots left to right, and damageMultipliers must have room for every
            // included unit.
            for (int i = 0; i < unitTable.length; i++) {
                if (unitTable[i][6] != 1) {
                    continue;
                }
                enabledIdx++;
                if (enemyAlive[enabledIdx] == false) {
                    continue;
                }
                actorSheets[unitTable[i][1]].draw(gfx, slot * choiceRobotIcon.getWidth() + 13 + offsetX, barY + 16 + offsetY, 0);
                damageMultipliers[slot] = unitTable[i][0];
                slot++;
            }
            drawNameBar(gfx, true, "null");
        }
    }

    private boolean drawAnimatedPanel(Graphics gfx, String text, int x, int y, int w, int h, int fillColor, int borderColor) {
        int maxW = 0;
        int maxH = 0;
        // Grow the panel by a quarter per call until it reaches full size
        if (actionsLeft * (w >> 2) < w && actionsLeft * (h >> 2) < h) {
            // With w = 160 and h = 80 the panel is 0x0, 40x20, 80x40 and 120x60 on the first four
            // calls, then full size on the fifth, which returns true.
            maxW = actionsLeft * (w >> 2);
            maxH = actionsLeft * (h >> 2);
            actionsLeft++;
            gfx.setColor(fillColor);
            gfx.fillRect(x, y, maxW, maxH);
            gfx.setColor(borderColor);
            gfx.drawRect(x, y, maxW, maxH);
            return false;
        }
        gfx.setColor(fillColor);
        gfx.fillRect(x, y, w, h);
        gfx.setColor(borderColor);
        gfx.drawRect(x, y, w, h);
        // Text position and wrap area are fixed at x 5 and y 65 to 65 plus four rows, whatever x
        // and y were passed.
        drawWrappedText(gfx, text, 5, 65, 17, screenWidth - 10, 65, 65 + rowHeight * 4);
        return true;
    }

    /**
     * Caller keeps calling each frame until autoPlay becomes true; variants 0, 1 and 2 pick the
     * intro, flag and fog images.
     */
    private static void drawWipeTransition(Graphics gfx, int variant) {
        Image anim = null;
        if (variant == 0) {
            anim = introImage;
        } else if (variant == 1) {
            anim = flagImage;
        } else if (variant == 2) {
            anim = fogImage;
        }
        anim.getWidth();
        int centerY = screenHeight >> 1;

        // Slide-in phase: on a 176-pixel screen phaseTimer steps 22, 44, 66, 88, then holds at 88
        // while bounceCount counts six frames; the slide-out then steps back by 21 until it drops
        // to zero or below.
        if (bouncing) {
            if (phaseTimer > 0) {
                phaseTimer -= (screenWidth >> 3) - 1;
            } else {
                // Signals the end of the transition and returns before drawing, so the final frame
                // is blank here.
                autoPlay = true;
                phaseTimer = 0;
                return;
            }
        } else if (phaseTimer < screenWidth >> 1) {
            phaseTimer += screenWidth >> 3;
        } else {
            phaseTimer = screenWidth >> 1;
            bounceCount++;
            if (bounceCount == 6) {
                bouncing = true;
            }
        }
        // Even lines slide in from one side, odd lines from the other
        for (int row = 0; row < anim.getHeight(); row++) {
            // Variants above 1 also draw a coloured line under every third pixel row.
            if (variant > 1 && row % 3 == 0) {
                gfx.setColor(4094384);
                gfx.drawLine(0, centerY - (anim.getHeight() >> 1) + row, screenWidth, centerY - (anim.getHeight() >> 1) + row);
            }
            if (row % 2 == 0) {
                gfx.setClip(0, centerY - (anim.getHeight() >> 1) + row, screenWidth, 1);
                // Anchor 3 is HCENTER | VCENTER, so phaseTimer is the image centre; while
                // bounceCount is 1 to 3 even rows sit that many pixels right of odd rows, giving a
                // brief shake.
                gfx.drawImage(anim, phaseTimer + (bounceCount > 3 ? 0 : bounceCount), centerY, 3);
                gfx.setClip(0, 0, screenWidth, screenHeight);
            } else {
                gfx.setClip(0, centerY - (anim.getHeight() >> 1) + row, screenWidth, 1);
                gfx.drawImage(anim, screenWidth - phaseTimer, centerY, 3);
                gfx.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawGameOver(Graphics gfx) {
        Image img = gameOverImage;
        int centerY = screenHeight >> 1;
        // Same interleaved slide as drawWipeTransition but without the slide-out, and it requests
        // the flash effect on every slide-in frame.
        statusText2 = "GAME OVER";
        for (int row = 0; row < img.getHeight(); row++) {
            if (row % 3 == 0) {
                gfx.setColor(4094384);
                gfx.drawLine(0, centerY - (img.getHeight() >> 1) + row, screenWidth, centerY - (img.getHeight() >> 1) + row);
            }
            if (row % 2 == 0) {
                gfx.setClip(0, centerY - (img.getHeight() >> 1) + row, screenWidth, 1);
                gfx.drawImage(img, phaseTimer, centerY, 3);
                gfx.setClip(0, 0, screenWidth, screenHeight);
            } else {
                gfx.setClip(0, centerY - (img.getHeight() >> 1) + row, screenWidth, 1);
                gfx.drawImage(img, screenWidth - phaseTimer, centerY, 3);
                gfx.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        gfx.setClip(0, 0, screenWidth, screenHeight);
        if (phaseTimer < screenWidth >> 1) {
            phaseTimer += screenWidth >> 3;
            setFlashEffect(true, 0);
            return;
        }
        phaseTimer = screenWidth >> 1;
        // Short-circuit means drawFlashRect is only called once more than 20 centred frames have
        // passed; its true result clears the screen to black.
        if (++gameOverTicks > 20 && drawFlashRect(gfx, 0, 0, screenWidth, screenHeight)) {
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            // Campaign "0" goes straight back to the menu state with a full game teardown,
            // repeated on each frame this branch runs; other campaigns show a retry prompt for
            // handleSoftKey2.
            if (campaignId.equals("0")) {
                gfx.setColor(16777215);
                mode = 0;
                subState = 1;
                menuIndex3 = 0;
                playSound("ui.mid");
                screenState = 0;
                exitMenuIndex = -1;
                gameOver2 = false;
                animating2 = false;
                destroyGame((byte) 0);
                inMenu = false;
            } else {
                gfx.setColor(16777215);
                drawWrappedText(gfx, "TRY AGAIN?", screenWidth >> 1, screenHeight >> 1, 17, screenWidth >> 1, 0, screenHeight);
                activeUnit = null;
                drawBottomBar(gfx, true, "MISSION FAILED", true, true);
            }
        }
    }

    private void handleSoftKey2(int key) {
        // Keys are ignored until drawGameOver has passed its 20-tick wait, matching when its
        // prompt appears.
        if (gameOverTicks > 20) {
            // Key 7 performs the same return to the menu that campaign "0" gets automatically.
            if (key == 7) {
                mode = 0;
                subState = 1;
                menuIndex3 = 0;
                screenState = 0;
                exitMenuIndex = -1;
                gameOver2 = false;
                animating2 = false;
                destroyGame((byte) 0);
                inMenu = false;
                playSound("ui.mid");
            }
            // Key 6 retries only outside campaign "0": the current game is destroyed before the
            // save in saveSlot is loaded, then the flags prepare the mission-start state with
            // input expected.
            if (key == 6 && !campaignId.equals("0")) {
                destroyGame((byte) 0);
                loadGame(saveSlot + "");
                confirmChoice = 1;
                loadProgress = 2;
                mode = 3;
                allowRepair = false;
                menuMode = 2;
                animFrame = 0;
                animating2 = false;
                awaitingInput = true;
                inMenu = false;
            }
        }
    }

    /**
     * Each call allocates a new 5x2 array, so the previous list is dropped; count is the next free
     * row.
     */
    private static void buildNeighborList(byte tx, byte ty) {
        activeUnit.tiles = null;
        activeUnit.tiles = new byte[5][2];
        int count = 0;
        // A type-3 unit excludes its own square, so the target tile is stored only if the unit is
        // not standing on it.
        if (activeUnit.unitType != 3 || activeUnit.gridX != tx || activeUnit.gridY != ty) {
            activeUnit.tiles[0][0] = tx;
            activeUnit.tiles[0][1] = ty;
            count++;
        }
        byte[] hitInfo = null;
        // Directions 0 to 3 are queried in turn; a null result means no neighbour that way and
        // leaves the row for the next hit.
        if ((hitInfo = gameMap.neighborAt(tx, ty, (byte) 0, (byte) -1)) != null && (activeUnit.unitType != 3 || activeUnit.gridX != hitInfo[0] || activeUnit.gridY != hitInfo[1])) {
            activeUnit.tiles[count][0] = hitInfo[0];
            activeUnit.tiles[count][1] = hitInfo[1];
            count++;
        }
        if ((hitInfo = gameMap.neighborAt(tx, ty, (byte) 1, (byte) -1)) != null && (activeUnit.unitType != 3 || activeUnit.gridX != hitInfo[0] || activeUnit.gridY != hitInfo[1])) {
            activeUnit.tiles[count][0] = hitInfo[0];
            activeUnit.tiles[count][1] = hitInfo[1];
            count++;
        }
        if ((hitInfo = gameMap.neighborAt(tx, ty, (byte) 2, (byte) -1)) != null && (activeUnit.unitType != 3 || activeUnit.gridX != hitInfo[0] || activeUnit.gridY != hitInfo[1])) {
            activeUnit.tiles[count][0] = hitInfo[0];
            activeUnit.tiles[count][1] = hitInfo[1];
            count++;
        }
        if ((hitInfo = gameMap.neighborAt(tx, ty, (byte) 3, (byte) -1)) != null && (activeUnit.unitType != 3 || activeUnit.gridX != hitInfo[0] || activeUnit.gridY != hitInfo[1])) {
            activeUnit.tiles[count][0] = hitInfo[0];
            activeUnit.tiles[count][1] = hitInfo[1];
        }
    }
}
