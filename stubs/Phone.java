// Stand-in for the handset that hosts the game: a 320x240 AWT window, a frame clock of about 15
// frames a second, the PC keyboard as the key pad, and vibration printed as one line.

import com.engine.ui.lcdui.Graphics;
import com.engine.ui.lcdui.Image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

public final class Phone {
    private static final Image screen = Image.createImage(GameView.SCREEN_WIDTH, GameView.SCREEN_HEIGHT);
    private static final Graphics graphics = screen.getGraphics();
    private static final BufferedImage shown = new BufferedImage(GameView.SCREEN_WIDTH, GameView.SCREEN_HEIGHT, BufferedImage.TYPE_INT_RGB);
    private static final int[] pixels = new int[GameView.SCREEN_WIDTH * GameView.SCREEN_HEIGHT];
    // Releases wait for the next frame: a press of the same key before it is the keyboard's
    // auto-repeat, which a handset's key pad does not have.
    private static final int[] pendingReleases = new int[16];
    private static int pendingCount;

    private Phone() {
    }

    public static void main(String[] args) throws IOException {
        GameView.loadMap(0);
        final JLabel view = new JLabel(new ImageIcon(shown));
        JFrame window = new JFrame("Game");
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.add(view);
        window.setResizable(false);
        window.pack();
        window.setVisible(true);
        window.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int code = handsetCode(e);
                for (int i = 0; i < pendingCount; i++) {
                    if (pendingReleases[i] == code) {
                        pendingReleases[i] = pendingReleases[--pendingCount];
                        return;
                    }
                }
                GameView.keyPressed(code);
            }

            public void keyReleased(KeyEvent e) {
                if (pendingCount < pendingReleases.length) {
                    pendingReleases[pendingCount++] = handsetCode(e);
                }
            }
        });
        new Timer(66, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < pendingCount; i++) {
                    GameView.keyReleased(pendingReleases[i]);
                }
                pendingCount = 0;
                try {
                    GameView.frame(graphics);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                screen.getRGB(pixels, 0, GameView.SCREEN_WIDTH, 0, 0, GameView.SCREEN_WIDTH, GameView.SCREEN_HEIGHT);
                shown.setRGB(0, 0, GameView.SCREEN_WIDTH, GameView.SCREEN_HEIGHT, pixels, 0, GameView.SCREEN_WIDTH);
                view.repaint();
            }
        }).start();
    }

    /** The handset's key code: '0'..'9', '*', '#', and -1 up, -2 down, -3 left, -4 right, -5 fire. */
    static int handsetCode(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
                return -1;
            case KeyEvent.VK_DOWN:
                return -2;
            case KeyEvent.VK_LEFT:
                return -3;
            case KeyEvent.VK_RIGHT:
                return -4;
            case KeyEvent.VK_ENTER:
            case KeyEvent.VK_SPACE:
                return -5;
            default:
                return e.getKeyChar();
        }
    }

    static void vibrate(int milliseconds) {
        System.out.println("vibrate " + milliseconds + " ms");
    }
}
