/*
 * Stand-in for the handset maker's com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * It holds only the member the game calls: a polygon filled with an ARGB colour.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
