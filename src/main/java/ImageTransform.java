import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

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
                manipulation = Sprite.TRANS_ROT270;
                break;
            case 180:
                manipulation = Sprite.TRANS_ROT180;
                break;
            case 270:
                manipulation = Sprite.TRANS_ROT90;
                break;
            case 8192:
                manipulation = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                manipulation = Sprite.TRANS_MIRROR_ROT180;
                break;
            default:
                manipulation = Sprite.TRANS_NONE;
                break;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), manipulation, x, y, 0);
    }
}
