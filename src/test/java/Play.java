import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.IOException;
import java.util.Random;

/** Plays the game as the handset does: keys in, frames run on a screen image. */
final class Play {
    static final Image screen = Image.createImage(GameView.SCREEN_WIDTH, GameView.SCREEN_HEIGHT);
    static final Graphics graphics = screen.getGraphics();

    /** Map 0 with the stats of a new game. */
    static Actor start() throws IOException {
        // A seeded generator, so spark spreads repeat from run to run.
        GameView.random = new Random(1);
        // The stats are static and loadMap keeps them, so each start clears them for a new game.
        GameView.gold = GameView.score = 0;
        GameView.killCounts = new int[2];
        GameView.ammoCounts = new int[GameData.itemTable.length];
        GameView.canPush = GameView.hasAirControl = GameView.canSlide = GameView.canDash = false;
        Actor.forcedMove = false;
        Actor.forcedMoveTime = 0;
        GameView.resetInputState();
        GameView.loadMap(0);
        return GameView.player;
    }

    static void frames(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            GameView.frame(graphics);
        }
    }

    /** Runs frames until a takes action, at most max of them. */
    static void until(Actor a, int action, int max) throws IOException {
        for (int i = 0; i < max && a.actionId != action; i++) {
            frames(1);
        }
        org.junit.Assert.assertEquals(action, a.actionId);
    }

    /** The player swings where a stands still, then a steps into the swing. */
    static void strike(Actor a) throws IOException {
        standAt(600);
        a.posX = 700;
        a.posY = 240;
        // -5 is fire.
        tap(-5);
        // Moved only after the swing began, so a steps into it.
        a.posX = 625;
        a.updateBounds();
        frames(1);
    }

    static void press(int keyCode) {
        GameView.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        GameView.keyReleased(keyCode);
    }

    /** Press, one frame, release. */
    static void tap(int keyCode) throws IOException {
        press(keyCode);
        frames(1);
        release(keyCode);
    }

    /** Puts the player standing at x on the floor of row 10, with the camera on it. */
    static Actor standAt(int x) throws IOException {
        Actor p = GameView.player;
        p.posX = x;
        // 240 is 10 * 24, the top of row 10.
        p.posY = 240;
        p.velX = p.velY = p.accelX = p.accelY = 0;
        p.setAction(5);
        // Two frames let the player settle on the floor and the camera follow.
        frames(2);
        return p;
    }

    static int pixel(int x, int y) {
        int[] argb = new int[1];
        screen.getRGB(argb, 0, 1, x, y, 1, 1);
        // The top byte is alpha and is dropped.
        return argb[0] & 0xffffff;
    }
}
