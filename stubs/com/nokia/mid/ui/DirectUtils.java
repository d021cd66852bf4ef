/*
 * Stand-in for the handset maker's com.nokia.mid.ui.DirectUtils, which no registry serves.
 * getDirectGraphics wraps a MIDP Graphics; the polygon is filled pixel by pixel (even-odd rule)
 * into an ARGB buffer drawn with Graphics.drawRGB, so its alpha is kept.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Unlike Nokia's DirectUtils, a class of static helpers that hands out a separate DirectGraphics,
 * this stub is itself the DirectGraphics wrapper and lacks the real class's createImage methods.
 */
public final class DirectUtils implements DirectGraphics {
    private final Graphics graphics;

    private DirectUtils(Graphics graphics) {
        this.graphics = graphics;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectUtils(g);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int width = right - left, height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            double py = top + y + 0.5;
            for (int x = 0; x < width; x++) {
                double px = left + x + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[y * width + x] = argbColor;
                }
            }
        }
        graphics.drawRGB(pixels, 0, width, left, top, width, height, true);
    }
}
