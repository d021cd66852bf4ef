/*
 * Draws the game's whole screen on each repaint from static state. When confirmingExit is set, an
 * upward-scrolling text screen replaces everything and paint returns early. Otherwise a switch on
 * screenState picks the layer: 0 for logo and menu pages chosen by menuPage, 1 for the map chosen by
 * mapSubState, 2 for the HUD panel and 3 for a progress bar. Overlays follow in a fixed order: game-over,
 * yes/no dialog, message box, then a save notice. Paint itself advances the animation counters and
 * caches lazily loaded images in fields, so animation speed follows the repaint rate.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas whose paint output depends entirely on the static and instance fields below; other code
 * changes them, and the next repaint shows the change.
 */
public final class GameCanvas
    extends Canvas
    implements StringTable, Runnable {

    /**
     * Added to the option box's x position in menu substate 4.
     */
    private static int offsetX;
    /**
     * Subtracted from the scrolling text's start y, and added to the option box's y position.
     */
    private static int offsetY;
    public static BitmapFont textRenderer;
    /**
     * Scroll distance of the confirmingExit text. It grows by 2 each frame until the end check in
     * paint holds it steady.
     */
    private static int endingScroll = 0;
    /**
     * When true, paint draws only the scrolling text screen and returns, so no screen state or
     * overlay is drawn.
     */
    public static boolean confirmingExit = false;
    /**
     * When true, the game-over overlay is drawn over whatever screen state produced.
     */
    public static boolean gameOverShown = false;
    /**
     * In menu substate 1, when true, the menu is blacked out and replaced by a question with a
     * bottom panel.
     */
    private static boolean exitQuestionShown = false;
    public static Image backgroundImage;
    public static boolean gameActive;
    /**
     * Top-level selector used by paint: 0 to 3 draw a layer. Any other value draws no layer, but
     * the overlays are still drawn.
     */
    static byte screenState;
    /**
     * Substate for screenState 0. 0 is the logo, 1 the menu, and 3 to 6 other pages. Any other
     * value draws nothing.
     */
    private static byte menuPage;
    private static boolean toggleFlag;
    private static Image logoImage;
    /**
     * Counts logo frames. Once the count reaches logoDuration, menuPage moves to 1.
     */
    private static int logoFrames;
    private static int logoDuration;
    private static boolean soundOff;
    private static boolean introTextShown;
    private static Image mainMenuImage;
    /**
     * Half-width growth of the menu frame. It steps by 4 up to 40, so the frame opens over ten
     * frames.
     */
    private static int menuFrameGrowth;
    /**
     * Index into StringTable.menuItems for the label shown inside the menu frame.
     */
    private int pageIndex = 0;
    private static byte mapSubState;
    static byte gameMode;
    /**
     * Cycles 0,1,2,3,0 on each frame of substate 4 and shifts the two triangle arrows by that many
     * pixels.
     */
    private static int arrowPulse;
    private static Image directionImage;
    public static Unit attacker;
    public static Unit defender;
    public static int loadingProgress;
    private static Image triangleImage;
    public static GameLevel gameLevel;
    public static int screenWidth;
    public static int screenHeight;
    public static byte lineHeight;
    public static byte textHeight;
    public static String statusText;
    /**
     * Graphics of the paint call in progress. It is set first thing, so code drawing through this
     * field targets the current frame.
     */
    public static Graphics paintGraphics;
    /**
     * Amount added to loadingProgress on each screenState 3 frame.
     */
    public static int progressStep;
    /**
     * When false, the map drawn by gamePaint is covered with black right after it is drawn.
     */
    public static boolean mapVisible;
    private boolean messageShown = false;
    private String message = "";
    /**
     * When true, the yes/no dialog box is drawn with message as its text.
     */
    private boolean confirmDialogShown = false;
    /**
     * Distance from the bottom edge at which the softkey sprite is drawn.
     */
    private static int softkeyInset;
    private static Image softkeyImage;
    /**
     * Multiplied by lineHeight to decide where the scrolling text stops.
     */
    public int lastLineIndex = 0;
    private int visibleLines = 7;
    private Image frameCornerImage;
    /**
     * While this equals 1, every paint shows a save notice and calls saveGame.
     */
    private static int lastResult;
    public static byte pendingState;

    public final void paint(Graphics g) {
        // Must be assigned before any drawing, because the direction arrow further down draws
        // through this field rather than through g.
        GameCanvas.paintGraphics = g;
        if (confirmingExit) {
            // story text scrolling upwards
            String text = "\u0421\u0442\u043e\u043b\u0438\u0446\u0430 \u043f\u0440\u0435\u0432\u0440\u0430\u0442\u0438\u043b\u0430\u0441\u044c \u0432 \u043c\u0435\u0440\u0442\u0432\u044b\u0439 \u0433\u043e\u0440\u043e\u0434, \u043a\u043e\u0433\u0434\u0430 \u0432\u0441\u0435 \u0433\u0440\u0430\u0436\u0434\u0430\u043d\u0435 \u043f\u0435\u0440\u0435\u0435\u0445\u0430\u043b\u0438 \u043d\u0430 \u044e\u0433, \u0442.\u043a. \u043d\u0435 \u0438\u043c\u0435\u043b\u0438 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u044f. \u041f\u043e\u0441\u043b\u0435 \u043f\u043e\u0440\u0430\u0436\u0435\u043d\u0438\u044f \u043e\u0442\u0440\u044f\u0434\u0430 \u0427\u0435\u0440\u043d\u043e\u0433\u043e \u0421\u043a\u043e\u0440\u043f\u0438\u043e\u043d\u0430 \u0432 \u0431\u043e\u043b\u044c\u0448\u043e\u043c \u0441\u0440\u0430\u0436\u0435\u043d\u0438\u0438, \u0414\u0440. \u0417 \u0438\u0441\u0447\u0435\u0437. \u041e\u0442\u043d\u043e\u0441\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u043d\u0430\u0448\u0435\u0433\u043e \u0433\u0435\u0440\u043e\u044f, \u041a\u0430\u043f\u0438\u0442\u0430\u043d\u0430, \u043d\u0438\u043a\u0442\u043e \u043d\u0435 \u0437\u043d\u0430\u0435\u0442 \u0435\u0433\u043e \u043c\u0435\u0441\u0442\u043e\u043d\u0430\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435, \u043d\u043e \u043a\u0442\u043e-\u0442\u043e \u0432\u0438\u0434\u0435\u043b \u043e\u0434\u043d\u043e\u0433\u043e \u043e\u0434\u043d\u043e\u0440\u0443\u043a\u043e\u0433\u043e \u0447\u0435\u043b\u043e\u0432\u0435\u043a\u0430, \u0441\u0438\u0434\u044f\u0449\u0435\u0433\u043e \u0432 \u0440\u0443\u0438\u043d\u0430\u0445 \u0441\u0442\u043e\u043b\u0438\u0446\u044b \u0432 \u0441\u043d\u0435\u0436\u043d\u044b\u0439 \u0434\u0435\u043d\u044c, \u043a\u0443\u0440\u044f \u043e\u0434\u0438\u043d\u043e\u043a\u043e.";
            // Cleared on every frame because the text moves and would otherwise leave trails.
            g.setColor(0x00000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Advanced before drawing, so even the first frame shows the text 2 pixels up.
            endingScroll += 2;
            g.setColor(0x00FFFFFF);
            // Start y is ((screenHeight-20)>>1) - offsetY - endingScroll. For example,
            // screenHeight 220, offsetY 0 and endingScroll 2 give 98, and each frame moves the
            // text up another 2 pixels.
            inGameText_drawWrappedPages(g, text, 10, ( (screenHeight - 20) >> 1) - GameCanvas.offsetY - endingScroll, Graphics.TOP | Graphics.HCENTER, screenWidth - 20, 24, screenHeight - 20);
            // Simplifies to endingScroll > lastLineIndex*lineHeight. For example, with lastLineIndex 10
            // and lineHeight 12 this first holds at 122. The value is then pulled back to 120, and
            // the next frame's +2 brings it to 122 again, so the text stays put and the bottom
            // panel and softkey appear.
            if (20 - endingScroll + lastLineIndex * lineHeight < 20) {
                endingScroll -= 2;
                drawBottomPanel(g, true, null, true, false);
                drawSprite(g, softkeyImage, 0, screenHeight - softkeyInset, 0);
            }
            // Returning here is what makes the scrolling screen exclusive: the screen states and
            // all later overlays are skipped.
            return;
        }

        switch (screenState) {
            case 0:
                switch (menuPage) {
                    case 0:
                        // The pre-increment means the logo is drawn on logoDuration-1 frames. On
                        // the frame the count reaches logoDuration, only the switch to substate 1
                        // happens and nothing is drawn.
                        if (++logoFrames < logoDuration) {
                            g.setColor(0x00FFFFFF);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            // If loading throws, the stack trace is printed and the field stays
                            // null, so the load is attempted again on the next frame.
                            if (logoImage == null) {
                                try {
                                    logoImage = loadImage("/res/logo.png");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Shifting by 1 halves the screen size, and VCENTER|HCENTER anchors
                            // the image's centre on that point.
                            g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                            break;
                        }
                        menuPage = 1;
                        break;
                    case 1:
                        // When introTextShown is set, a gradient and scrolling text panel are shown instead
                        // of the menu.
                        if (introTextShown) {
                            drawGradient(g, 0, 0, 0, 0x44, 0x44, 0, 0x00444400, 0, 0, screenWidth, screenHeight);
                            // Integer division comes first. For example, screenHeight 220 gives
                            // 220/25=8, and 8*3=24, so the panel starts at y 24 and is
                            // 220-30-24=166 pixels tall.
                            int start = screenHeight / 25 * 3;
                            drawScrollBar(start, screenWidth - 20, screenHeight - 30 - start, 0x00333333, 0x00666699, visibleLines,
                                    "\u041f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0432\u043e\u0439 \u0431\u0438\u043e\u0445\u0438\u043c\u0438\u0447\u0435\u0441\u043a\u043e\u0439 \u0432\u043e\u0439\u043d\u044b, \u0432 \u0442\u0435\u0447\u0435\u043d\u0438\u0435 \u043a\u043e\u0440\u043e\u0442\u043a\u043e\u0433\u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0432\u043e\u0441\u0442\u043e\u0440\u0436. \u043c\u0438\u0440. \u0412\u043e\u0435\u043d\u043d\u044b\u0435 \u0420\u043e\u0431\u043e\u0442\u044b \u0432\u043e\u0448\u043b\u0438 \u0432 \u0435\u0436\u0435\u0434\u043d\u0435\u0432\u043d\u0443\u044e \u0436\u0438\u0437\u043d\u044c \u0438 \u0441\u0442\u0430\u043b\u0438 \u0435\u0435 \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e\u0439 \u0447\u0430\u0441\u0442\u044c\u044e. \u041e\u0434\u043d\u0430\u043a\u043e \u0432\u0441\u043f\u044b\u0445\u043d\u0443\u043b \u043d\u043e\u0432\u044b\u0439 \u0432\u0438\u0440\u0443\u0441 \u043f\u043e \u0438\u043c\u0435\u043d\u0438 \u0423\u0430\u043b\u0442\u043e\u043d \u0438 \u0441\u043d\u043e\u0432\u0430 \u0432\u043e\u0432\u043b\u0435\u043a \u043c\u0438\u0440 \u0432 \u0432\u043e\u0439\u043d\u0443. \u0412\u0438\u0440\u0443\u0441, \u0440\u0430\u0437\u0440\u0430\u0431\u043e\u0442. \u0414\u043e\u043a\u0442\u043e\u0440\u043e\u043c \u0417, \u0437\u0430\u0440\u0430\u0437\u0438\u043b \u043e\u0441\u043d\u043e\u0432\u043d\u0443\u044e \u0441\u0438\u0441\u0442\u0435\u043c\u0443 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430 \u0438 \u0440\u0430\u0441\u043f\u0440\u043e\u0441\u0442\u0440\u0430\u043d\u0438\u043b\u0441\u044f \u043f\u043e \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443. 25 \u0434\u0435\u043a\u0430\u0431\u0440\u044f \u044d\u0442\u043e\u0433\u043e \u0436\u0435 \u0441\u0430\u043c\u043e\u0433\u043e \u0433\u043e\u0434\u0430, \u0414\u0440. \u0417 \u043e\u0431\u044a\u044f\u0432\u0438\u043b \u0432\u043e\u0439\u043d\u0443 \u043f\u0440\u043e\u0442\u0438\u0432 \u043f\u0440\u0430\u0432\u0438\u0442\u0435\u043b\u044c\u0441\u0442\u0432\u0430 \u0441 \u0435\u0433\u043e \u043c\u0435\u0445\u0430\u043d\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u043c\u0438 \u043e\u0440\u0443\u0436\u0438\u044f\u043c\u0438 - \u043a\u043e\u043d\u0444\u043b\u0438\u043a\u0442, \u043a\u043e\u0442\u043e\u0440\u044b\u0439 \u043f\u043e\u0437\u0436\u0435 \u0431\u044b\u043b \u043d\u0430\u0437\u0432\u0430\u043d \u0425\u0430\u043e\u0441\u043e\u043c.");
                            drawBottomPanel(g, true, statusText, true, true);
                            break;
                        }
                        if (mainMenuImage == null) {
                            try {
                                mainMenuImage = loadImage("/res/MainMenu.png");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        g.drawImage(mainMenuImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        // menu frame opens step by step
                        if (menuFrameGrowth < 40) {
                            menuFrameGrowth += 4;
                        } else {
                            menuFrameGrowth = 40;
                        }
                        // The box x is centre-4-menuFrameGrowth and its width is 11+2*menuFrameGrowth. For example, at
                        // width 176 and menuFrameGrowth 40 the box spans x 44 to 135 at y screenHeight-46.
                        drawFramedBox( (screenWidth >> 1) - 4 - menuFrameGrowth, screenHeight - 40 - 6, 11 + (menuFrameGrowth << 1), 25, false, false);
                        if (menuFrameGrowth == 40) {
                            // The label is drawn only once the frame is fully open. It is clipped
                            // to a 74-pixel-wide strip centred on the screen.
                            drawClippedText(g, (screenWidth >> 1) - 37, screenHeight - 40 + 7, 74, lineHeight, StringTable.menuItems[pageIndex], 0x00FFFFFF, true);
                        }
                        // Drawn after the menu, so the black fill hides the menu completely while
                        // exitQuestionShown is set.
                        if (exitQuestionShown) {
                            g.setColor(0x00000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0x00FFFFFF);
                            inGameText_drawWrappedPages(g, "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", screenWidth >> 1, screenHeight >> 2, Graphics.TOP | Graphics.HCENTER, screenWidth - 20, 0, screenHeight);

                            drawBottomPanel(g, true, null, true, true);
                        }
                        break;
                    case 3:
                        // Uses fixed 176 by 220 dimensions rather than screenWidth and
                        // screenHeight.
                        drawSlotPanel(g, 176, 220);
                        statusText = StringTable.menuItems[1];
                        drawBottomPanel(g, true, statusText, true, true);
                        break;

                    case 4:
                        g.setColor(0x00000000);
                        // The option box has fixed coordinates and a fixed 172 by 110 size,
                        // shifted only by offsetX and offsetY.
                        g.fillRect(2 + offsetX, 55 + GameCanvas.offsetY, 172, 110);
                        g.setColor(0x00666699);
                        g.drawRect(GameCanvas.offsetX + 2, GameCanvas.offsetY + 55, 172, 110);
                        try {
                            // Loaded once and kept, since this case repaints on every frame.
                            if (triangleImage == null) {
                                triangleImage = Image.createImage("/res/triangle.png");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Makes the arrows pulse. The left arrow sits at 88-arrowPulse and the right one
                        // at 128+arrowPulse, so they move apart by up to 3 pixels each and then snap back.
                        if (arrowPulse < 3) {
                            arrowPulse++;
                        } else {
                            arrowPulse = 0;
                        }
                        textRenderer.drawString(g, "\u0417\u0432\u0443\u043a", 44, 110, 0);
                        // Shows one of two labels depending on soundOff. The label is centred at x 108
                        // and raised by half of textHeight.
                        textRenderer.drawString(g, soundOff ? "\u041d\u0435\u0442" : "\u0414\u0430", 108, 110 - textHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        // The clip is reset to the full 176 by 220 area before the arrows are
                        // drawn, so they are not cut off.
                        g.setClip(0, 0, 176, 220);
                        g.drawImage(triangleImage, 88 - arrowPulse, 110 - textHeight / 4, Graphics.VCENTER | Graphics.HCENTER);
                        // The same triangle is mirrored with TRANS_MIRROR, so one image serves as
                        // both the left and the right arrow.
                        g.drawRegion(triangleImage, 0, 0, triangleImage.getWidth(), triangleImage.getHeight(), Sprite.TRANS_MIRROR, arrowPulse + 88 + 40, 110 - textHeight / 4, Graphics.VCENTER | Graphics.HCENTER);
                        drawBottomPanel(g, true, statusText, true, true);
                        break;

                    case 5:
                        // statusText is set before the bottom panel is drawn, so the panel shows
                        // this page's menu label.
                        statusText = StringTable.menuItems[4];
                        drawFadeColor();
                        // Scroll area is 10 pixels from the top, screenWidth-20 wide and
                        // screenHeight-50 tall, with visibleLines passed through as the scroll step.
                        drawScrollBar(10, screenWidth - 20, screenHeight - 50, 0x00333333, 0x00666699, visibleLines,
                                "\u0412\u0432\u0435\u0434\u0435\u043d\u0438\u0435: = ROBOT BATTLE TACTICS - \u044d\u0442\u043e  \u0441\u0442\u0440\u0430\u0442\u0435\u0433\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0438\u0433\u0440\u0430, \u043e\u0441\u043d\u043e\u0432\u0430\u043d\u043d\u0430\u044f \u043d\u0430 \u0431\u0438\u043e\u0445\u0438\u043c\u0438\u0447\u0435\u0441\u043a\u043e\u0439 \u0444\u0443\u0442\u0443\u0440\u0438\u0441\u0442\u0441\u043a\u043e\u0439 \u0432\u043e\u0439\u043d\u0435. \u0422\u044b \u043c\u043e\u0436\u0435\u0448\u044c \u043d\u0430\u0441\u043b\u0430\u0436\u0434\u0430\u0442\u044c\u0441\u044f \u0441\u0440\u0430\u0436\u0435\u043d\u0438\u0435\u043c \u0438 \u0443\u0447\u0430\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u0432 \u0432\u043e\u0439\u043d\u0435, \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0440\u0443\u044f \u0440\u0430\u0437\u043b\u0438\u0447\u043d\u044b\u0445 \u0440\u043e\u0431\u043e\u0442\u043e\u0432. == \u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c: = 1. \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439 \u043f\u0430\u0434 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u0438\u043b\u0438 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 2,4,6,8, \u0447\u0442\u043e\u0431\u044b \u0434\u0432\u0438\u0433\u0430\u0442\u044c \u043a\u0443\u0440\u0441\u043e\u0440. =2. \u041d\u0430\u0436\u0438\u043c\u0430\u0439 \u043a\u043b\u0430\u0432\u0438\u0448\u0443 \u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f, \u043b\u0435\u0432\u044b\u0439 \u043a\u0443\u0440\u0441\u043e\u0440 \u0438\u043b\u0438 \u043a\u043b\u0430\u0432\u0438\u0448\u0443 5, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0442\u044c. =3. \u041d\u0430\u0436\u0438\u043c\u0430\u0439 \u043f\u0440\u0430\u0432\u044b\u0439 \u043a\u0443\u0440\u0441\u043e\u0440, \u0447\u0442\u043e\u0431\u044b \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0442\u044c\u0441\u044f. == \u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u0438: = 1. \u0420\u043e\u0431\u043e\u0442\u044b \u043c\u043e\u0433\u0443\u0442 \u043d\u0430\u043a\u0430\u043f\u043b\u0438\u0432\u0430\u0442\u044c \u044d\u043d\u0435\u0440\u0433\u0438\u044e, \u043a\u043e\u0433\u0434\u0430 \u043e\u043d\u0438 \u0430\u0442\u0430\u043a\u0443\u044e\u0442 \u0438\u043b\u0438 \u043a\u043e\u0433\u0434\u0430 \u0438\u0445 \u0430\u0442\u0430\u043a\u0443\u044e\u0442. \u041a\u0430\u043a \u0442\u043e\u043b\u044c\u043a\u043e \u044d\u043d\u0435\u0440\u0433\u0438\u044f \u043d\u0430\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f, \u043e\u043d\u0438 \u043c\u043e\u0433\u0443\u0442 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u0442\u044c \u0421\u041f\u0415\u0426\u0418\u0410\u041b\u042c\u041d\u0423\u042e \u0430\u0442\u0430\u043a\u0443, \u043a\u043e\u0442\u043e\u0440\u0430\u044f \u043f\u0440\u0438\u0447\u0438\u043d\u044f\u0435\u0442 \u0431\u043e\u043b\u044c\u0448\u0435 \u0432\u0440\u0435\u0434\u0430. = 2. \u0410\u0442\u0430\u043a\u0438 \u0431\u044b\u0432\u0430\u044e\u0442\u0442 \u0440\u0430\u0437\u043b\u0438\u0447\u043d\u044b\u0435, \u0441\u043e\u0433\u043b\u0430\u0441\u043d\u043e \u0441\u0442\u043e\u0440\u043e\u043d\u0435, \u0441 \u043a\u043e\u0442\u043e\u0440\u043e\u0439 \u043e\u043d\u0438 \u043e\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u043b\u044f\u044e\u0442\u0441\u044f. \u041f\u043e\u0441\u0442\u0430\u0440\u0430\u0439\u0441\u044f \u0430\u0442\u0430\u043a\u043e\u0432\u0430\u0442\u044c \u0441\u0437\u0430\u0434\u0438, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0438\u0447\u0438\u043d\u044f\u0442\u044c \u0431\u043e\u043b\u044c\u0448\u0435 \u0432\u0440\u0435\u0434\u0430.");
                        drawBottomPanel(g, true, statusText, true, true);
                        break;

                    case 6:
                        statusText = StringTable.menuItems[6];
                        drawFadeColor();
                        // Same layout as case 5, only with different text and a different label.
                        drawScrollBar(10, screenWidth - 20, screenHeight - 50, 0x00333333, 0x00666699, visibleLines,
                                "Robot Battle Tactics=Version:= 1.0.0 =Developed and Published by Brightfield - 100% Game Juice =  =WEBSITE=www.brightfield.example= =E-MAIL=support@brightfield.example= =CREDITS= =PRODUCER:=  Alex= =DESIGN:=  Alex= =GRAPHIC DESIGN:=  Robin,Sam= =PROGRAMMER:=  Jordan,Casey= =ORIGINAL MUSIC:= Morgan  = =QUALITY ASSURANCE:=   Avery, Blake, Carter, Dana, Ellis, Finley, Gray, Harper, Indy, Jules, Quinn= =(c) 2007 Brightfield. All Rights Reserved. ");
                        drawBottomPanel(g, true, statusText, true, true);
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                switch (mapSubState) {
                    case 1:
                        // The map is drawn first so that the fills and prompts below can cover it.
                        gamePaint(g);
                        if (!mapVisible) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0x00000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        // In gameMode 4 the direction prompt, bars and level drawing are all
                        // skipped.
                        if (gameMode == 4) {
                            break;
                        }

                        if (attacker != null && gameMode != 4 && attacker.colorMode == 6) {
                            Unit unit;
                            // direction arrow of the active unit
                            if (!(unit = attacker).holding && unit.actionState == 0 && unit.colorMode == 6) {
                                // An 11 by 6 clip at the unit, with the image shifted left by
                                // direction*11, shows a single frame of a horizontal strip. For
                                // example, direction 2 draws the image at x-22, so pixels 22 to 32
                                // of the strip are visible.
                                paintGraphics.setClip(unit.x, unit.y, 11, 6);
                                paintGraphics.drawImage(directionImage, unit.x - unit.direction * 11, unit.y, 0);
                                // The full-screen clip is restored so later drawing is not
                                // confined to the arrow cell.
                                paintGraphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                            // Which prompt the bottom panel shows depends on whether the unit is
                            // holding.
                            if (attacker.holding) {
                                drawBottomPanel(g, true, "\u0414\u0435\u0440\u0436\u0430\u0442\u044c", true, false);
                            } else {
                                drawBottomPanel(g, true,
                                        "\u0412\u044b\u0431\u0435\u0440\u0438 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435",
                                        true, false);
                            }
                        }
                        // Black 25-pixel bands at the top and bottom, separated from the map by
                        // grey lines, give the level's drawing a fixed frame.
                        if (gameActive) {
                            int bottom = screenHeight - 25;
                            g.setColor(0x00000000);
                            g.fillRect(0, 0, screenWidth, 25);
                            g.fillRect(0, bottom, screenWidth, 25);
                            g.setColor(0x00666666);
                            g.drawLine(0, 25, screenWidth, 25);
                            g.drawLine(0, bottom, screenWidth, bottom);
                            // The softkey sprite, frame 2, appears only in gameMode 0.
                            if (gameMode == 0) {
                                drawSprite(g, softkeyImage, 0, screenHeight - softkeyInset, 2);
                            }
                            // Any exception from the level's drawing is caught so that the
                            // overlays below are still painted this frame.
                            try {
                                gameLevel.draw(g);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                drawHudPanel(g);
                break;
            case 3:
                g.setColor(0x00000000);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // The progress value grows by progressStep per frame and is held at screenWidth once it
                // gets there.
                if (loadingProgress < screenWidth) {
                    loadingProgress += progressStep;
                } else {
                    loadingProgress = screenWidth;
                }
                g.setColor(0x00FFFFFF);
                // The percentage is the value mod 200, capped at 100. For example, 60 shows 60%
                // and 150 shows 100%. At width 176 the final value 176 also shows 100%.
                textRenderer.drawString(g, (loadingProgress % 200 > 100 ? 100 : loadingProgress % 200) + "%", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, screenWidth, screenHeight);
                // The line length follows the same rule: the full width once the value mod 200
                // exceeds 100, otherwise the value itself.
                g.drawLine(0, screenHeight - 8, (loadingProgress % 200 > 100 ? screenWidth : loadingProgress % 200), screenHeight - 8);
                break;
            default:
                break;
        }
        // Overlays come after the screen-state layer so they appear on top of any screen.
        if (GameCanvas.gameOverShown) {
            drawGameOver(g);
        }

        if (confirmDialogShown) {
            // yes/no dialog
            // frameCornerImage is an instance field, so it is loaded once per canvas and then reused for
            // every corner.
            if (frameCornerImage == null) {
                try {
                    frameCornerImage = loadImage("/res/frame_item.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int x = 2;
            // The box is 60 pixels tall and ends 40 pixels above the bottom. For example,
            // screenHeight 220 puts it at y 120 to 180.
            int y = screenHeight - 60 - 40;
            int width = screenWidth - x - 2;
            g.setColor(0x00000000);
            g.fillRect(x, y, screenWidth - 4, 60);
            g.setColor(0x00666699);
            g.drawRect(x, y, screenWidth - 4, 60);
            // The message is clipped to the middle half of the box, from x+width/4 across width/2,
            // and placed 2*textHeight below the top of the box.
            drawClippedText(g, x + (width >> 2), y + (textHeight << 1), width >> 1, textHeight, message, 0x00000000, true);
            // The corner image is drawn at three corners in transformed forms through
            // ImageTransform. The top-left corner below uses it untransformed.
            ImageTransform.drawTransformed(frameCornerImage, x, y + 60 - frameCornerImage.getHeight(), 16384);
            ImageTransform.drawTransformed(frameCornerImage, width + 2 -
                                           frameCornerImage.getWidth(), y, 8192);
            ImageTransform.drawTransformed(frameCornerImage, width + 2 -
                                           frameCornerImage.getWidth(),
                                           y + 60 - frameCornerImage.getHeight(),
                                           180);
            g.drawImage(frameCornerImage, x, y, 0);
            // The two option labels sit just above the box's bottom edge, one anchored left and
            // the other anchored right.
            textRenderer.drawString(g, "\u0414\u0430", 16,
                     y + 60 - 3,
                     Graphics.BOTTOM | Graphics.LEFT);
            textRenderer.drawString(g, "\u041d\u0435\u0442", width + 2 - 14,
                     y + 60 - 3,
                     Graphics.BOTTOM | Graphics.RIGHT);
        }

        // The message box is drawn after the dialog, so it ends up on top of it.
        if (messageShown) {
            drawMessage(g, this.message);
        }
        g.setColor(0x00ffffff);
        // saveGame runs from inside paint on every repaint for as long as lastResult stays 1. Each
        // of those frames also shows the notice built from optionItems[3].
        if (lastResult == 1) {
            textRenderer.drawString(g, StringTable.optionItems[3] + "...", screenWidth >> 1,
                     screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            saveGame("PlayerOne");
        }

    }

}
