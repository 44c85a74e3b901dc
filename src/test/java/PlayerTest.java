/*
 * Drives the player through Play on map 0, which is reloaded before each test: keys go in by their
 * handset codes, GameView.frame runs, and the test reads back actor and GameView state. Each test
 * sets up a pose with Play.standAt or by writing an actor's fields, then checks actionId,
 * position, energy or health after a counted number of frames. A press or release only counts
 * during a frame, since GameView.frame clears keysPressed and keysReleased at its end. Play.start
 * turns every ability off, so several tests first check that a move is refused and then set the
 * ability's flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The player's moves, played through GameView's keys and frames on map 0. */
public class PlayerTest {
    /**
     * GameView.keyBit maps -1 to up, -2 to down, -3 to left, -4 to right and -5 to fire.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    Actor player;

    @Before
    public void start() throws Exception {
        // Play.start reseeds GameView.random with 1 and clears gold, kills, ammo and abilities, so
        // every test begins from the same state.
        player = Play.start();
    }

    @Test
    public void walkTurnsFirstThenWalksWhileTheKeyIsDown() throws Exception {
        Play.standAt(620);
        Play.press(LEFT);
        // The first frame with LEFT held turns the player without moving it.
        Play.frames(1);
        assertTrue(player.facingLeft);
        assertEquals(620, player.posX);
        Play.frames(7);
        assertEquals(7, player.actionId);
        assertTrue(player.posX < 580);
        Play.release(LEFT);
        // Two frames after the release let the walk end; three more frames must not move the
        // player.
        Play.frames(2);
        int stopped = player.posX;
        Play.frames(3);
        assertEquals(stopped, player.posX);
        assertEquals(5, player.actionId);
    }

    @Test
    public void jumpRisesFallsAndLands() throws Exception {
        Play.standAt(720);
        // Play.tap runs a single frame with the key down, so the action has to change within that
        // frame.
        Play.tap(UP);
        assertEquals(10, player.actionId);
        Play.frames(8);
        // Eight frames in, the feet are more than 60 px above the floor at y 240; the rise and
        // fall fit within 34 frames in all.
        assertTrue(player.posY < 180);
        Play.frames(25);
        assertEquals(240, player.posY);
        assertEquals(5, player.actionId);
    }

    @Test
    public void doubleJumpNeedsAirControlAndEnergy() throws Exception {
        Play.standAt(720);
        Play.tap(UP);
        Play.frames(10);
        assertEquals(11, player.actionId);
        Play.tap(UP);
        assertEquals(11, player.actionId);

        Play.standAt(720);
        GameView.hasAirControl = true;
        int energy = player.energy;
        Play.tap(UP);
        Play.frames(10);
        Play.tap(UP);
        assertEquals(13, player.actionId);
        assertTrue(player.velY < 0);
        // From the first tap to the second, 12 frames pass; at one energy point every third frame,
        // up to 4 points come back, hence the +4 allowance after the cost of 6.
        assertTrue(player.energy <= energy - GameData.energyCost[1] + 4);

        Play.standAt(720);
        Play.tap(UP);
        Play.frames(10);
        // Short of energy, up does nothing in the air.
        player.energy = GameData.energyCost[1] - 2;
        Play.tap(UP);
        assertEquals(11, player.actionId);
        // A positive velY shows the fall went on instead of a second rise.
        assertTrue(player.velY > 0);
    }

    @Test
    public void airControlSteersAJump() throws Exception {
        GameView.hasAirControl = true;
        Play.standAt(720);
        Play.tap(UP);
        Play.frames(10);
        Play.tap(RIGHT);
        int x = player.posX;
        Play.frames(2);
        // RIGHT is already up during these two frames, yet posX gains 14, so the jump keeps 7 px a
        // frame of sideways speed.
        assertEquals(x + 14, player.posX);
    }

    @Test
    public void landingOnABlockPutsTheFeetOnItsTop() throws Exception {
        Actor block = GameView.getSprite(14);
        player.posX = block.posX;
        player.posY = 150;
        // The player starts above the block with uid 14 and falls onto it; posY is the feet, so it
        // must end on the block's top edge, bounds[1].
        player.setAction(11);
        Play.frames(12);
        assertSame(block, player.blockingBelow);
        assertEquals(block.bounds[1], player.posY);
        // Depending on when the landing falls within the 12 frames, the player may still be in
        // action 12 or already back in 5.
        assertTrue(player.actionId == 12 || player.actionId == 5);
    }

    @Test
    public void dashNeedsTheAbilityAndStopsAtWallsAndBlocks() throws Exception {
        Play.standAt(720);
        Play.tap('7');
        assertEquals(720, player.posX);
        assertEquals(5, player.actionId);

        GameView.canDash = true;
        int energy = player.energy;
        Play.tap('7');
        assertEquals(17, player.actionId);
        Play.frames(1);
        // One frame of dash moves 18 px, from 720 to 702; the +1 below allows one energy point
        // regained over the two frames.
        assertEquals(702, player.posX);
        assertTrue(player.energy <= energy - GameData.energyCost[2] + 1);
        Play.frames(10);
        assertEquals(5, player.actionId);

        // The map's left wall stops a dash.
        Play.standAt(40);
        Play.tap('7');
        Play.frames(1);
        assertEquals(0, player.velX);
        // 24 is one TILE, so the box's left edge has to stay right of column 0.
        assertTrue(player.bounds[0] > 24);

        // A dash toward a neighbour block stops flush with it.
        Actor block = GameView.getSprite(14);
        // Starting 9 px short of the block's left edge, an unstopped dash at 18 px a frame would
        // pass that edge within two frames.
        Play.standAt(block.bounds[0] - 9);
        player.facingLeft = false;
        Play.tap('9');
        Play.frames(2);
        assertEquals(0, player.velX);
        assertTrue(player.posX <= block.bounds[0] - 9);
    }

    @Test
    public void crouchDropsThroughAThinFloorAndSlides() throws Exception {
        player.posX = 648;
        // posY 168 puts the feet on the top edge of tile row 7 (7 × 24); two frames settle the
        // player there.
        player.posY = 168;
        player.setAction(5);
        Play.frames(2);
        assertTrue(player.onGround);
        Play.tap(DOWN);
        assertEquals(9, player.actionId);
        // A second DOWN tap while in action 9 drops the player through into action 11, and 20
        // frames bring it down to the floor at y 240.
        Play.tap(DOWN);
        assertEquals(11, player.actionId);
        Play.frames(20);
        assertEquals(240, player.posY);

        Play.standAt(620);
        Play.tap(DOWN);
        Play.tap(DOWN);
        assertEquals(9, player.actionId);
        GameView.canSlide = true;
        Play.tap(DOWN);
        // Without canSlide a second DOWN tap keeps action 9; with it, the third tap starts action
        // 18, whose first frame moves 15 px, from 620 to 635.
        assertEquals(18, player.actionId);
        Play.frames(1);
        assertEquals(635, player.posX);
        Play.frames(10);
        assertEquals(9, player.actionId);
    }

    @Test
    public void aLowCeilingForcesACrouchAfterASlide() throws Exception {
        GameView.canSlide = true;
        Play.standAt(200);
        Play.tap(DOWN);
        Play.tap(DOWN);
        Play.frames(8);
        // The slide ends under the low block, where the player can only crouch.
        assertTrue(player.posX > 288 && player.posX < 360);
        assertEquals(9, player.actionId);
        Play.press(RIGHT);
        // Holding RIGHT for three frames must not lift the player out of action 9 while the
        // ceiling is low.
        Play.frames(3);
        assertEquals(9, player.actionId);
        Play.release(RIGHT);
    }

    @Test
    public void attacksStandingInTheAirAndSliding() throws Exception {
        Play.standAt(720);
        int energy = player.energy;
        Play.tap(FIRE);
        assertEquals(2, player.actionId);
        // The swing costs exactly energyCost[0], 2, and attackBounds[0] past posX puts its hit box
        // ahead of the player.
        assertEquals(energy - GameData.energyCost[0], player.energy);
        assertTrue(player.attackBounds[0] > player.posX);
        Play.frames(6);
        assertEquals(5, player.actionId);

        // posY -200 puts the player above the map, where getTile returns 0 for every row below 0.
        player.posY = -200;
        player.setAction(11);
        Play.frames(1);
        Play.tap(FIRE);
        assertEquals(1, player.actionId);
        Play.frames(6);
        assertEquals(11, player.actionId);
        Play.tap(DOWN);
        // DOWN in the air gives action 14, whose attackBounds[3] reaches below the feet.
        assertEquals(14, player.actionId);
        assertTrue(player.attackBounds[3] > player.posY);
        Play.frames(6);
        assertEquals(13, player.actionId);

        GameView.canSlide = true;
        Play.standAt(720);
        player.facingLeft = true;
        Play.tap(DOWN);
        Play.tap(DOWN);
        Play.tap(FIRE);
        assertEquals(19, player.actionId);
        Play.frames(6);
        assertEquals(9, player.actionId);
    }

    @Test
    public void theChargedShotHoldsUntilTheKeyGoesUpOrTheCooldownEnds() throws Exception {
        Play.standAt(620);
        Play.press(FIRE);
        Play.frames(7);
        // Holding FIRE for seven frames turns the swing into action 20, which lasts while the key
        // is down; the release frame gives action 3.
        assertEquals(20, player.actionId);
        Play.frames(3);
        assertEquals(20, player.actionId);
        Play.release(FIRE);
        Play.frames(1);
        assertEquals(3, player.actionId);
        Play.frames(6);
        assertEquals(5, player.actionId);

        Play.press(FIRE);
        Play.frames(7);
        assertEquals(20, player.actionId);
        Play.frames(12);
        // Held on, action 20 gives way to action 3 within 12 frames without any release.
        assertEquals(3, player.actionId);
        Play.release(FIRE);

        // Without the energy for the shot the swing just ends.
        Play.standAt(620);
        // The swing spends these 2 points, and the seven frames give back at most 2, short of the
        // 10 that energyCost[4] asks.
        player.energy = GameData.energyCost[0];
        Play.press(FIRE);
        Play.frames(7);
        assertEquals(5, player.actionId);
        Play.release(FIRE);
    }

    @Test
    public void theBurstFreezesOthersAndHitsEnemiesOnScreen() throws Exception {
        Actor walker = GameView.getSprite(20);
        // x 700 is 100 px right of the player at 600, inside the 320 px view the camera centres on
        // it.
        walker.posX = 700;
        Play.standAt(600);
        int health = walker.health;
        int walkerX = walker.posX;
        // Key '0' starts the burst: during the tap frame forcedMove is set and two other actors of
        // type 0 appear, both in action 4.
        Play.tap('0');
        assertTrue(Actor.forcedMove);
        int copies = 0;
        for (int i = 0; i < GameView.activeSprites.length; i++) {
            Actor a = GameView.activeSprites[i];
            if (a != null && a.type == 0 && a != player) {
                copies++;
                assertEquals(4, a.actionId);
            }
        }
        assertEquals(2, copies);
        Play.frames(20);
        // The walker's x stays fixed through 20 frames of the freeze while its health falls.
        assertEquals(walkerX, walker.posX);
        assertTrue(walker.health < health);
        Play.frames(25);
        assertFalse(Actor.forcedMove);
        // After 46 frames the freeze is over and the walker has taken at least two hits of 12.
        assertTrue(walker.health <= health - 2 * 12);

        // With the copies gone early, the freeze ends when forcedMoveTime runs out.
        player.energy = player.maxEnergy;
        Play.tap('0');
        for (int i = 0; i < GameView.activeSprites.length; i++) {
            Actor a = GameView.activeSprites[i];
            if (a != null && a.type == 0 && a != player) {
                GameView.removeSprite(a);
            }
        }
        Play.frames(46);
        // GameView.frame clears forcedMove on the frame that counts forcedMoveTime down to 0, here
        // the 47th after the tap frame.
        assertTrue(Actor.forcedMove);
        Play.frames(1);
        assertFalse(Actor.forcedMove);
    }

    @Test
    public void pushingABlockAndItsRefusals() throws Exception {
        Actor block = GameView.getSprite(14);
        int blockX = block.posX;
        Play.standAt(blockX - 30);
        Play.press(RIGHT);
        Play.frames(8);
        // Without canPush, eight frames against the block give action 24 but leave its x
        // unchanged; two frames after the release end the push before canPush is set.
        assertEquals(24, player.actionId);
        assertEquals(blockX, block.posX);
        Play.release(RIGHT);
        Play.frames(2);

        GameView.canPush = true;
        Play.press(RIGHT);
        Play.frames(10);
        assertEquals(24, player.actionId);
        assertTrue(block.posX > blockX + 10);
        Play.release(RIGHT);
        Play.frames(2);
        assertEquals(5, player.actionId);

        // A block with another on top does not move.
        Actor stacked = GameView.getSprite(12);
        Play.standAt(stacked.posX - 30);
        Play.press(RIGHT);
        Play.frames(10);
        assertEquals(24, player.actionId);
        // 924 is the stacked block's x as loaded, which must not change.
        assertEquals(924, stacked.posX);
        Play.release(RIGHT);
    }

    @Test
    public void slopesWallsAndCeilings() throws Exception {
        // Up the hill and down its other side.
        Play.standAt(380);
        Play.press(RIGHT);
        Play.frames(8);
        // Eight frames right from x 380 already lift the feet above y 240 on the rise; after 34
        // frames in all they are back on the floor beyond x 552.
        assertTrue(player.posY < 240);
        Play.frames(24);
        Play.release(RIGHT);
        Play.frames(2);
        assertEquals(240, player.posY);
        assertTrue(player.posX > 552);

        // The map's left wall stops a walk.
        Play.standAt(60);
        player.facingLeft = true;
        Play.press(LEFT);
        Play.frames(10);
        Play.release(LEFT);
        // 24 is one TILE, so the box stays right of column 0.
        assertTrue(player.bounds[0] > 24);

        // The low block stops a jump from below.
        Play.standAt(324);
        // velY and accelY are set by hand with action 10, so the jump starts at once from under
        // the low block.
        player.velY = -4608;
        player.accelY = 486;
        player.setAction(10);
        Play.frames(2);
        // 192 is the bottom edge of tile row 7 (8 × 24); the top of the box, bounds[1], must not
        // rise above it.
        assertTrue(player.bounds[1] >= 192);
    }

    @Test
    public void deadlyTilesKillAndTheMapStartsAgain() throws Exception {
        Play.standAt(700);
        GameView.canPush = true;
        // Moving to x 780 after standAt sets the player on a deadly tile, which gives action 22
        // within two frames.
        player.posX = 780;
        Play.frames(2);
        assertEquals(22, player.actionId);
        Play.frames(9);
        assertTrue(GameView.transitionActive);
        assertFalse(GameView.transitionWin);
        // A loss sets a 5 second countdown, where endLevel sets 3 for a win.
        assertEquals(5, GameView.countdownSeconds);
        Play.frames(5);
        assertSame(player, GameView.player);
        // GameView.frame reloads once the elapsed time reaches countdownSeconds × 1000 ms, so
        // moving the start back 5000 ms makes the next frame reload map 0.
        GameView.countdownStartMs -= 5000;
        Play.frames(1);
        // loadMap builds new Actor objects and resets health to the 100 of levelStats row 0, while
        // canPush carries over because loadMap leaves it alone.
        assertNotSame(player);
        assertEquals(100, GameView.player.health);
        assertEquals(72, GameView.player.posX);
        assertTrue(GameView.canPush);
        assertFalse(GameView.transitionActive);
    }

    private void assertNotSame(Actor old) {
        assertTrue(GameView.player != old);
    }

    @Test
    public void contactDamageIsScaledByTheMapsDifficulty() throws Exception {
        Actor walker = GameView.getSprite(20);
        Play.standAt(620);
        walker.posX = 640;
        walker.posY = 240;
        walker.power = 10;
        // The walker goes into action 4 at x 640, and updateBounds refreshes its box before the
        // frame runs.
        walker.setAction(4);
        walker.updateBounds();
        Play.frames(1);
        assertEquals(21, player.actionId);
        // levelData[0][9] is 20, so 10 × (20 + 100) / 100 = 12, taking health from 100 to 88.
        int damage = walker.power * (GameData.levelData[0][9] + 100) / 100;
        assertEquals(100 - damage, player.health);
    }

    @Test
    public void healthRunningOutStartsTheDeath() throws Exception {
        Play.standAt(620);
        // Health set to 0 directly, with no hit, starts action 22 on the next frame.
        player.health = 0;
        Play.frames(1);
        assertEquals(22, player.actionId);
    }

    @Test
    public void energyRegeneratesEveryThirdFrameUpToTheMaximum() throws Exception {
        Play.standAt(620);
        player.energy = 0;
        Play.frames(30);
        // 30 frames from 0 give 10 points, one every third frame; at maxEnergy, six frames add
        // nothing.
        assertEquals(10, player.energy);
        player.energy = player.maxEnergy;
        Play.frames(6);
        assertEquals(player.maxEnergy, player.energy);

        player.energy = 0;
        Play.tap(FIRE);
        // With energy 0, below energyCost[0], FIRE does not start action 2.
        assertNotEquals(2, player.actionId);
    }

    @Test
    public void theTrailOfPastPosesIsDrawnTinted() throws Exception {
        GameView.canDash = true;
        Play.standAt(620);
        int background = Play.pixel(20, 20);
        Play.tap('9');
        Play.frames(2);
        // Two poses back, the dash was 36 px behind: only the tinted trail is drawn there.
        int x = player.posX - 36 - GameView.cameraX;
        int y = player.posY - 20 - GameView.cameraY;
        // 36 px is two dash frames of 18 px; y sits 20 px above the feet, where the player's body
        // is drawn.
        int trail = Play.pixel(x, y);
        assertNotEquals(background, trail);
        // Masking with 0xf8f8f8 drops the low bits of each channel, so the trail must differ from
        // the player's colour 0x3060d0 by more than rounding.
        assertNotEquals(0x3060d0, trail & 0xf8f8f8);
        // The trail's red exceeds the background's 0x50, from the 0x5078b4 fill.
        assertTrue((trail >> 16 & 255) > (background >> 16 & 255));
        assertNotNull(GameView.sprites[0].tintedImages[0]);
    }
}
