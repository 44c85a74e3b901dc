// Stand-in for the handset that hosts the game: a 320x240 AWT window, a frame clock of about 15
// frames a second, the PC keyboard as the key pad, and vibration printed as one line.

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
    // The keyboard's auto-repeat, which a handset's key pad does not have, is dropped: a press of
    // a key that is down, and a release that a press of the same key follows before the next frame.
    private static final boolean[] held = new boolean[133];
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
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent e) {
                int code = handsetCode(e);
                if (code < -5 || code >= 128) {
                    return false;
                }
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    for (int i = 0; i < pendingCount; i++) {
                        if (pendingReleases[i] == code) {
                            pendingReleases[i] = pendingReleases[--pendingCount];
                            return true;
                        }
                    }
                    if (!held[code + 5]) {
                        held[code + 5] = true;
                        GameView.keyPressed(code);
                    }
                } else if (e.getID() == KeyEvent.KEY_RELEASED && pendingCount < pendingReleases.length) {
                    pendingReleases[pendingCount++] = code;
                }
                return true;
            }
        });
        new Timer(66, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int i = 0; i < pendingCount; i++) {
                    held[pendingReleases[i] + 5] = false;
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
