import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTransform {
    private static Graphics graphics;

    /**
     * Draws the whole image with anchor 0, which MIDP treats as top-left, on Game.activeGraphics
     * rather than a caller's Graphics. Unlisted transform values draw it untransformed.
     */
    public static void drawTransformed(Image image, int x, int y, int transform) {
        graphics = Game.activeGraphics;
        int manipulation;
        switch (transform) {
            case 90:
                manipulation = 6;
                break;
            case 180:
                manipulation = 3;
                break;
            case 270:
                manipulation = 5;
                break;
            case 8192:
                manipulation = 2;
                break;
            case 16384:
                manipulation = 1;
                break;
            default:
                manipulation = 0;
                break;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), manipulation, x, y, 0);
    }
}
