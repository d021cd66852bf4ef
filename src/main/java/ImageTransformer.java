import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTransformer {
    public static Graphics graphics;
    
    public static void drawTransformed(Image img, int x, int y, int transform) {
        graphics = Game.activeGraphics;
        int imgTransform = 0;
        // Maps angles and mirror codes to Sprite transform constants: 6 ROT90, 3 ROT180, 5 ROT270,
        // 2 MIRROR, 1 MIRROR_ROT180. Any other value draws the image untransformed.
        switch (transform) {
            case 90:
                imgTransform = 6;
                break;
            case 180:
                imgTransform = 3;
                break;
            case 270:
                imgTransform = 5;
                break;
            case 8192:
                imgTransform = 2;
                break;
            case 16384:
                imgTransform = 1;
                break;
            default:
                break;
        }
        
        // Anchor 0 is treated by the platform as TOP|LEFT.
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), imgTransform, x, y, 0);
    }
}
