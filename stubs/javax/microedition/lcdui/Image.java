// Stand-in for the handset's lcdui Image (MIDP), beside the Graphics stand-in: an image is a
// java.awt BufferedImage with the members the game and its host call.
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Image {
    final BufferedImage image;

    private Image(BufferedImage image) {
        this.image = image;
    }

    /** A mutable opaque image to draw on, such as the screen. */
    public static Image createImage(int width, int height) {
        return new Image(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
    }

    /** An immutable image from ARGB pixels; without processAlpha every pixel is opaque. */
    public static Image createRGBImage(int[] argb, int width, int height, boolean processAlpha) {
        BufferedImage image = new BufferedImage(width, height,
                processAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return new Image(image);
    }

    /** An immutable image decoded from PNG bytes. */
    public static Image createImage(byte[] data, int offset, int length) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
        // Undecodable bytes throw IOException here, where MIDP throws IllegalArgumentException;
        // ImageIO also reads formats besides PNG.
        if (image == null) {
            throw new IOException("not a PNG image");
        }
        return new Image(image);
    }

    public Graphics getGraphics() {
        return new Graphics(image);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** Copies ARGB pixels of a region out of the image. */
    public void getRGB(int[] argb, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(x, y, width, height, argb, offset, scanLength);
    }
}
