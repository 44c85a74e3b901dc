// Stand-in for the handset's lcdui Graphics (MIDP): the one emulator a registry serves writes
// drawRGB's pixels without blending their alpha, so drawing goes to a java.awt image through
// Graphics2D, with the members the game calls.
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Graphics {
    private final Graphics2D target;

    Graphics(BufferedImage image) {
        target = image.createGraphics();
    }

    public void setColor(int rgb) {
        target.setColor(new Color(rgb));
    }

    public void fillRect(int x, int y, int width, int height) {
        target.fillRect(x, y, width, height);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        target.fillPolygon(new int[]{x1, x2, x3}, new int[]{y1, y2, y3}, 3);
    }

    /** Draws width x height ARGB pixels, row by row scanLength apart; without processAlpha they are opaque. */
    public void drawRGB(int[] argb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        BufferedImage pixels = new BufferedImage(width, height,
                processAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        pixels.setRGB(0, 0, width, height, argb, offset, scanLength);
        target.drawImage(pixels, x, y, null);
    }

    /**
     * Draws a region of an image with its top left corner at (x, y) (the anchor is always top
     * left here). Transform 0 is none, 2 a horizontal mirror, 1 a vertical mirror, 3 both.
     */
    public void drawRegion(Image source, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
        // Transforms 4 to 7 draw unturned here, unlike MIDP, where they turn the region a quarter
        // turn.
        boolean mirrorX = transform == 2 || transform == 3;
        boolean mirrorY = transform == 1 || transform == 3;
        // Swapped destination corners make Graphics2D flip the region.
        target.drawImage(source.image, mirrorX ? x + width : x, mirrorY ? y + height : y,
                mirrorX ? x : x + width, mirrorY ? y : y + height,
                sourceX, sourceY, sourceX + width, sourceY + height, null);
    }
}
