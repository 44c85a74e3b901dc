/*
 * Starts map 0 as a new game and runs 32 frames, checking through GameView's state and the screen
 * image that the player comes to rest on the floor while the actor with uid 20 moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameViewTest {
    @Test
    public void mapLoadsAndThePlayerLandsWhileEnemiesMove() throws Exception {
        Actor player = Play.start();
        assertEquals(15, player.actionId);
        int walkerX = GameView.getSprite(20).posX;
        Play.standAt(995);
        Play.frames(30);
        assertTrue(player.onGround);
        // 240 is the top edge of tile row 10 (10 × 24).
        assertEquals(240, player.posY);
        assertEquals(5, player.actionId);
        assertEquals(100, player.health);
        assertNotEquals(walkerX, GameView.getSprite(20).posX);
        // The player is drawn at the centre of the screen.
        assertEquals(0x3060d0, Play.pixel(160, 240 - GameView.cameraY - 20) & 0xf8f8f8);
    }
}
