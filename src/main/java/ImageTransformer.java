/*
 * Draws a whole image at a point on the Graphics held in Game.activeGraphics, with an angle or
 * mirror code turned into a Sprite transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageTransformer {
    /**
     * Refreshed from Game.activeGraphics on every call.
     */
    public static Graphics graphics;
    
    public static void drawTransformed(Image img, int x, int y, int transform) {
        graphics = Game.activeGraphics;
        int imgTransform = Sprite.TRANS_NONE;
        // Maps angles and mirror codes to Sprite transforms. The angles turn counter-clockwise, so 90
        // is TRANS_ROT270. Any other value draws the image untransformed.
        switch (transform) {
            case 90:
                imgTransform = Sprite.TRANS_ROT270;
                break;
            case 180:
                imgTransform = Sprite.TRANS_ROT180;
                break;
            case 270:
                imgTransform = Sprite.TRANS_ROT90;
                break;
            case 8192:
                imgTransform = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                imgTransform = Sprite.TRANS_MIRROR_ROT180;
                break;
            default:
                break;
        }
        
        // Anchor 0 is treated as TOP | LEFT, so (x, y) is the top-left corner of the transformed
        // image.
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), imgTransform, x, y, 0);
    }
}
