/*
 * Plays map 0 frame by frame through the Play helper and GameView, checking enemy behaviour, hits
 * and kills, pickups, blocks, traps, projectiles, and the zones that move the camera, warp, reset
 * or end the map. Each test starts from Play.start(), which gives the player, finds actors by id
 * through GameView.getSprite, and then reads GameView's and Actor's static state after a number of
 * frames. rolls pins GameView.random so that chance-driven choices come out the same on every run.
 * count and find scan GameView.activeSprites, and move shifts an actor together with its spawn
 * point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Enemies, pickups, blocks and zones, met on map 0 through GameView's frames. */
public class WorldTest {
    /**
     * The player actor returned by Play.start, fresh for each test.
     */
    Actor player;

    @Before
    public void start() throws Exception {
        player = Play.start();
    }

    /** Every roll gives its lowest value when low, its highest otherwise. */
    static void rolls(final boolean low) {
        // Only nextInt(int) is replaced: 0 is the lowest value a roll can give, and bound - 1 the
        // highest.
        GameView.random = new Random() {
            public int nextInt(int bound) {
                return low ? 0 : bound - 1;
            }
        };
    }

    static int count(int type, int action) {
        int n = 0;
        // Empty slots are skipped, and a negative action matches any action.
        for (int i = 0; i < GameView.activeSprites.length; i++) {
            Actor a = GameView.activeSprites[i];
            if (a != null && a.type == type && (action < 0 || a.actionId == action)) {
                n++;
            }
        }
        return n;
    }

    /** The first registered actor of type and action (any action when negative). */
    static Actor find(int type, int action) {
        for (int i = 0; i < GameView.activeSprites.length; i++) {
            Actor a = GameView.activeSprites[i];
            if (a != null && a.type == type && (action < 0 || a.actionId == action)) {
                return a;
            }
        }
        return null;
    }

    /** One frame of the burst on a 16th frame, when it hits every enemy on screen. */
    static void burst() throws Exception {
        // forcedMove with one unit of time left, together with frameCounter 15, puts the burst on
        // the single frame run below.
        Actor.forcedMove = true;
        Actor.forcedMoveTime = 1;
        GameView.frameCounter = 15;
        Play.frames(1);
    }

    /** Moves an actor to (x, y) and its spawn point with it. */
    static Actor move(int uid, int x, int y) {
        Actor a = GameView.getSprite(uid);
        // The spawn moves with the actor so that patrol limits measured from spawn follow it, and
        // updateBounds runs after the position changes.
        a.posX = a.spawnX = x;
        a.posY = a.spawnY = y;
        a.updateBounds();
        return a;
    }

    @Test
    public void hitsHurtEnemiesWithCriticalsAndSparks() throws Exception {
        Actor walker = GameView.getSprite(20);
        // With the highest rolls there is no critical, so one hit deals exactly the weapon's power
        // plus the level's.
        rolls(false);
        Play.strike(walker);
        int damage = GameData.weaponStats[0][6] + GameData.levelStats[0][3];
        assertEquals(damage, walker.damageDealt);
        assertTrue(walker.health < walker.maxHealth);
        // Health drops by a whole number of hits.
        assertEquals(0, (walker.maxHealth - walker.health) % damage);
        assertEquals(3, walker.actionId);
        int sparks = 0;
        for (int i = 0; i < GameView.sparkLife.length; i++) {
            // Only live sparks from the hit effect's set, effectParams[11][2], are counted.
            if (GameView.sparkLife[i] > 0 && GameView.sparkSet[i] == GameView.effectParams[11][2]) {
                sparks++;
            }
        }
        assertTrue(sparks >= 9);

        // With the lowest rolls the hit is a critical, doubling the damage.
        rolls(true);
        walker.health = walker.maxHealth;
        Play.strike(walker);
        assertEquals(2 * damage, walker.damageDealt);
    }

    @Test
    public void aKilledEnemyDiesThenLeavesSparksAndPickups() throws Exception {
        Actor walker = GameView.getSprite(20);
        // One health point left, so the strike kills.
        walker.health = 1;
        int pickups = count(21, -1);
        Play.strike(walker);
        assertEquals(7, walker.actionId);
        assertEquals(1, GameView.killCounts[1]);
        // The kill adds the walker's max health to the score.
        assertEquals(walker.maxHealth, GameView.score);
        // The burst hits it again while it dies: the kill is not counted twice.
        burst();
        assertEquals(1, GameView.killCounts[1]);
        assertEquals(walker.maxHealth, GameView.score);
        // Ten frames later the walker is in action 6, with type 19 sparks and type 21 pickups left
        // behind.
        Play.frames(10);
        assertEquals(6, walker.actionId);
        assertTrue(count(19, -1) >= 1);
        // Gold always, and the walker's own drop (dropAction).
        assertTrue(count(21, -1) >= pickups + 2);
        assertNotNull(find(21, walker.dropAction));
        Play.frames(10);
        assertEquals(1, GameView.killCounts[1]);
    }

    @Test
    public void theWalkerPatrolsNearItsSpawnAndChargesThePlayer() throws Exception {
        Actor walker = GameView.getSprite(20);
        int least = walker.posX;
        int most = walker.posX;
        for (int i = 0; i < 300; i++) {
            Play.frames(1);
            least = Math.min(least, walker.posX);
            most = Math.max(most, walker.posX);
        }
        assertTrue(most > least);
        // The patrol stays within (targetX + 1) * 24 px left of spawn and (rangeX + 1) * 24 px
        // right of it.
        assertTrue(least >= walker.spawnX - (walker.targetX + 1) * 24);
        assertTrue(most <= walker.spawnX + (walker.rangeX + 1) * 24);

        // In the outer band it charges.
        player.posX = walker.posX - 60;
        player.posY = 240;
        walker.facingLeft = false;
        Play.frames(2);
        assertEquals(2, walker.actionId);
        assertTrue(walker.facingLeft);
        assertEquals(-1024, walker.velX);
    }

    @Test
    public void aWalkerTurnsAtAWallAndAtABlock() throws Exception {
        // At x 40, facing left, the walker meets the wall within three frames and turns.
        Actor walker = move(20, 40, 240);
        walker.facingLeft = true;
        walker.setAction(1);
        Play.frames(3);
        assertFalse(walker.facingLeft);

        Actor block = GameView.getSprite(14);
        // Placed 25 px left of block 14 and facing right, it turns at the block.
        move(20, block.posX - 25, 240);
        walker.facingLeft = false;
        Play.frames(2);
        assertTrue(walker.facingLeft);
    }

    @Test
    public void theLeaperLeapsFromTheInnerBand() throws Exception {
        Actor leaper = GameView.getSprite(21);
        // Lowest rolls, and the player 50 px away, inside the inner band.
        rolls(true);
        player.posX = leaper.posX - 50;
        player.posY = 240;
        Play.frames(1);
        assertEquals(4, leaper.actionId);
        Play.frames(2);
        assertTrue(leaper.velY < 0);
        Play.until(leaper, 3, 10);
        assertTrue(leaper.posY < 200);
        Play.until(leaper, 1, 10);
        // The leaper lands back on the ground at y 240.
        assertEquals(240, leaper.posY);
    }

    @Test
    public void theThrowerThrowsAnArcOnMemberSeven() throws Exception {
        Actor thrower = GameView.getSprite(22);
        rolls(true);
        // The player is 150 px to the left.
        player.posX = thrower.posX - 150;
        player.posY = 240;
        Play.frames(1);
        assertEquals(2, thrower.actionId);
        assertTrue(thrower.facingLeft);
        // There is no shot after six frames, and the seventh frame creates it.
        Play.frames(6);
        assertEquals(0, count(22, -1));
        Play.frames(1);
        Actor shot = find(22, 1);
        assertNotNull(shot);
        // -768 is -3 << 8, thrown left toward the player.
        assertEquals(-768, shot.velX);
        assertTrue(shot.velY < 0);
        Play.frames(2);
        assertEquals(4, thrower.actionId);
        assertEquals(1, count(22, -1));
    }

    @Test
    public void theThrowerBacksOffWhenTouched() throws Exception {
        Actor thrower = GameView.getSprite(22);
        rolls(false);
        // With the player 10 px to the left and the highest rolls, the thrower backs off right at
        // 512, which is 2 << 8.
        player.posX = thrower.posX - 10;
        player.posY = 240;
        Play.frames(2);
        assertEquals(4, thrower.actionId);
        assertEquals(512, thrower.velX);
    }

    @Test
    public void theBossWalksToItsAnchorThenTeleportsAndLeaps() throws Exception {
        Actor boss = GameView.getSprite(40);
        // The player at 2560 sets the boss walking toward its anchor, targetX.
        player.posX = 2560;
        player.posY = 240;
        Play.frames(2);
        assertEquals(3, boss.actionId);
        Play.until(boss, 4, 30);
        assertEquals(boss.targetX, boss.posX);
        Play.until(boss, 5, 10);
        // The teleport puts the boss 95 px left of targetX and 143 px above rangeX, which serves
        // as its ground y.
        assertEquals(boss.targetX - 95, boss.posX);
        assertEquals(boss.rangeX - 143, boss.posY);
        Play.until(boss, 7, 40);
        Play.until(boss, 10, 15);
        Play.until(boss, 12, 10);
        assertEquals(boss.rangeX, boss.posY);
        // At full health the landing sends no shockwave, which would be type 19, action 3.
        assertEquals(0, count(19, 3));
    }

    @Test
    public void belowTwoThirdsTheBossLandingSendsAHurtingShockwave() throws Exception {
        Actor boss = GameView.getSprite(40);
        // Half health is below two thirds, starting the boss in action 11 at (2542, 150).
        boss.health = boss.maxHealth / 2;
        boss.posX = 2542;
        boss.posY = 150;
        boss.setAction(11);
        // Clear of the boss's own attack box, inside the wave's.
        player.posX = 2578;
        player.posY = 240;
        Play.until(boss, 12, 10);
        Actor wave = find(19, 3);
        assertNotNull(wave);
        // The wave carries the boss's power and hurts the player on the next frame.
        assertEquals(boss.power, wave.power);
        assertEquals(12, boss.actionId);
        Play.frames(1);
        assertEquals(21, player.actionId);
        assertTrue(player.health < 100);
    }

    @Test
    public void belowOneThirdTheBossShootsThenDies() throws Exception {
        Actor boss = GameView.getSprite(40);
        // A quarter of its health is below one third. The boss is placed where the teleport leaves
        // it, in action 5 with no cooldown.
        boss.health = boss.maxHealth / 4;
        boss.posX = boss.targetX - 95;
        boss.posY = boss.rangeX - 143;
        boss.setAction(5);
        boss.attackCooldown = 0;
        player.posX = 2540;
        player.posY = 240;
        Play.frames(2);
        assertEquals(9, boss.actionId);
        Play.frames(6);
        Actor shot = find(22, 1);
        assertNotNull(shot);
        assertEquals(1, shot.side);
        // The boss's shot is on side 1 and falls under accelY 512.
        assertEquals(512, shot.accelY);

        boss.health = 1;
        boss.setAction(3);
        player.posX = 2560;
        Play.strike(boss);
        assertEquals(14, boss.actionId);
        assertEquals(boss.maxHealth, GameView.score);
        burst();
        // The burst hits the dying boss again, but the kill and the score stay as they were.
        assertEquals(1, GameView.killCounts[1]);
        assertEquals(boss.maxHealth, GameView.score);
        Play.frames(20);
        assertNull(GameView.getSprite(40));
        // After 20 frames the boss is removed, leaving pickup type 21, action 18.
        assertNotNull(find(21, 18));
    }

    @Test
    public void theFlyerFacesThePlayerAndFiresVolleys() throws Exception {
        Actor flyer = GameView.getSprite(26);
        player.posX = flyer.posX + 150;
        player.posY = 240;
        // A cooldown of -1 lets a volley start at once.
        Actor.volleyCooldown = -1;
        rolls(true);
        Play.frames(1);
        assertFalse(flyer.facingLeft);
        assertEquals(4, flyer.actionId);
        Play.frames(4);
        // At full health one shot is fired, and the shared cooldown then stands at 18.
        assertEquals(1, count(22, 2));
        assertEquals(18, Actor.volleyCooldown);

        // At or below two thirds of its health each volley has three shots.
        flyer.health = flyer.maxHealth / 2;
        flyer.setAction(0);
        Actor.volleyCooldown = -1;
        Play.frames(5);
        // A volley of three more shots brings the total to four.
        assertEquals(4, count(22, 2));
    }

    @Test
    public void theFlyerKeepsNearItsSpawn() throws Exception {
        Actor flyer = GameView.getSprite(26);
        // Placed 260 px left of its spawn.
        flyer.posX = flyer.spawnX - 260;
        player.posX = flyer.spawnX - 100;
        player.posY = 240;
        Play.frames(1);
        // turnOffset is set while the flyer heads back, and it is cleared once the flyer is inside
        // 250 px.
        assertTrue(Actor.turnOffset > 0);
        Play.frames(3);
        assertTrue(flyer.posX > flyer.spawnX - 250);
        Play.frames(1);
        assertEquals(0, Actor.turnOffset);
    }

    @Test
    public void projectilesEndOnTilesAndPopNearThePlayer() throws Exception {
        Actor flyer = GameView.getSprite(26);
        Play.standAt(flyer.posX - 200);
        // A flyer shot, type 22 action 2, at y 230 moving left at 6 px a frame, is gone within two
        // frames.
        Actor shot = flyer.createActor(22, 13, 2, 300, true);
        shot.posY = 230;
        shot.velX = -0x600;
        Play.frames(2);
        assertNull(find(22, 2));

        // An arc shot placed 15 px ahead of and 20 px above the player stops in action 0 with no
        // speed, and is gone 8 frames later.
        Actor arc = player.createActor(22, 13, 1, 300, true);
        arc.side = 1;
        arc.posX = player.posX + 15;
        arc.posY = player.posY - 20;
        Play.frames(1);
        assertEquals(0, arc.actionId);
        assertEquals(0, arc.velX);
        Play.frames(8);
        assertNull(find(22, -1));
    }

    @Test
    public void spawnersFireWhileActiveAndTheirFlyersLeave() throws Exception {
        Actor spawner = GameView.getSprite(27);
        Play.standAt(1700);
        // 80 frames with the spawners off produce no type 12 flyers.
        Play.frames(80);
        assertEquals(0, count(12, -1));
        GameView.spawnersActive = true;
        Play.frames(40);
        Actor flyer = find(12, 0);
        assertNotNull(flyer);
        // Spawned flyers leave leftward at 4 px a frame and carry flag 16.
        assertEquals(-4 << 8, flyer.velX);
        assertEquals(16, flyer.flags & 16);
        Play.frames(40);
        assertEquals(2, count(12, -1));
        // Struck by the player, it is gone.
        flyer.posX = player.posX + 30;
        flyer.posY = player.posY - 20;
        flyer.velY = 1;
        flyer.accelY = 0;
        Play.tap(PlayerTest.FIRE);
        Play.frames(1);
        assertEquals(1, count(12, -1));
        // 320 px past the player it is gone too.
        GameView.spawnersActive = false;
        // 330 px behind the player is past the 320 px limit.
        find(12, 0).posX = player.posX - 330;
        Play.frames(1);
        assertEquals(0, count(12, -1));
    }

    @Test
    public void pickupsGiveGoldAbilitiesAmmoAndTheGoal() throws Exception {
        Play.standAt(140);
        // The gold pickup at 140 is removed once taken.
        assertEquals(1, GameView.gold);
        assertNull(GameView.getSprite(6));
        Play.standAt(170);
        assertTrue(GameView.canSlide);
        Play.standAt(200);
        assertTrue(GameView.canDash);
        Play.standAt(230);
        assertTrue(GameView.canPush);
        assertFalse(GameView.goalMet);
        assertEquals(0, GameView.killCounts[0]);
        // The pickup at 324 adds one to ammo slot 2.
        Play.standAt(324);
        assertEquals(1, GameView.ammoCounts[2]);
        // The goal pickup at (648, 168) grants air control and also counts in killCounts[0].
        player.posX = 648;
        player.posY = 168;
        Play.frames(2);
        assertTrue(GameView.hasAirControl);
        assertTrue(GameView.goalMet);
        assertEquals(1, GameView.killCounts[0]);
    }

    @Test
    public void theEndZoneWinsTheMapAndTheNextOneLoads() throws Exception {
        // The end zone at 2724 ends the map, removes sprite 41 and starts the win transition.
        player.posX = 2724;
        player.posY = 240;
        Play.frames(2);
        assertTrue(Actor.levelDone);
        assertEquals(1, GameView.scriptDone);
        assertNull(GameView.getSprite(41));
        assertEquals(26, player.actionId);
        assertNotNull(player.linkedEffect);
        assertTrue(GameView.transitionWin);
        Play.frames(20);
        assertEquals(5, player.actionId);
        // Moving the start back by the whole countdown makes the next frame see it run out.
        GameView.countdownStartMs -= GameView.countdownSeconds * 1000L;
        Play.frames(1);
        // Map 0 is the last map, so map 0 comes again.
        assertEquals(0, GameView.selectedMapIndex);
        // The map reloads with the player back at x 72.
        assertEquals(72, GameView.player.posX);
        assertFalse(Actor.levelDone);
    }

    @Test
    public void theResetZoneRestoresEnemiesOnceAndSwitchesSpawners() throws Exception {
        Actor walker = GameView.getSprite(20);
        // The walker is displaced and hurt, and a drop at 1200 waits for the reset zone reached
        // from 1150.
        walker.posX += 30;
        walker.health = 5;
        Actor drop = player.createActor(21, 14, 18, 0, true);
        drop.posX = 1200;
        drop.posY = 240;
        player.posX = 1150;
        Play.frames(2);
        // The walker is back within 8 px of its spawn, at full health, and the drop is cleared.
        assertTrue(Math.abs(walker.spawnX - walker.posX) <= 8);
        assertEquals(walker.maxHealth, walker.health);
        assertNull(find(21, 18));
        assertFalse(GameView.introDone);
        assertTrue(GameView.spawnersActive);
        // A second pass through the zone doesn't restore the walker again.
        walker.health = 5;
        Play.frames(2);
        assertEquals(5, walker.health);
        assertTrue(GameView.spawnersActive);

        // The lone zone further on switches them off.
        player.posX = 1810;
        Play.frames(3);
        assertFalse(GameView.spawnersActive);
    }

    @Test
    public void theWarpZoneMovesThePlayerThroughTheTransition() throws Exception {
        Play.standAt(1860);
        assertFalse(GameView.transitionRunning);
        // Holding right for three frames enters the warp.
        Play.press(PlayerTest.RIGHT);
        Play.frames(3);
        Play.release(PlayerTest.RIGHT);
        assertTrue(GameView.transitionRunning);
        Play.frames(GameView.TRANSITION_FRAMES);
        assertTrue(GameView.transitionReversed);
        // Halfway through, with the transition reversed, the player has been moved to 2496.
        assertEquals(2496, player.posX);
        Play.frames(GameView.TRANSITION_FRAMES);
        assertFalse(GameView.transitionReversed);
        // The arena's camera zones hold the view inside it.
        Play.frames(2);
        // The arena's zones set a camera floor of 2424 and hold y at 48.
        assertEquals(2424, GameView.cameraMinX);
        assertEquals(2424, GameView.cameraX);
        assertEquals(48, GameView.cameraY);
    }

    @Test
    public void theGoalZoneChecksTheMapsGoal() throws Exception {
        Play.standAt(1830);
        assertTrue(GameView.goalMet);
        assertNull(GameView.getSprite(29));
    }

    @Test
    public void aZoneRevealsTheHiddenBlockWhichFalls() throws Exception {
        Actor block = GameView.getSprite(24);
        // Block 24 starts hidden, with flag 0x20.
        assertEquals(0x20, block.flags & 0x20);
        Play.standAt(1450);
        Play.frames(5);
        assertEquals(9, block.actionId);
        Play.standAt(1495);
        // Once revealed, 0x20 is cleared and 0x10 set, and the block then passes through actions
        // 11 and 23, ending below y 200.
        assertEquals(0, block.flags & 0x20);
        assertEquals(0x10, block.flags & 0x10);
        Play.frames(12);
        assertEquals(11, block.actionId);
        Play.frames(12);
        assertEquals(23, block.actionId);
        assertTrue(block.posY > 200);
    }

    @Test
    public void cameraZonesSetLimitsAndTheFocus() throws Exception {
        Play.frames(1);
        // From the start, the camera zones give a y limit of 288 and a view y of 48.
        assertEquals(288, GameView.cameraMaxY);
        assertEquals(48, GameView.cameraY);

        Play.standAt(1700);
        assertSame(GameView.getSprite(25), GameView.focusSprite);
        // While focused on sprite 25, camera x is 1620 + 84 - 160.
        assertEquals(1620 + 84 - 160, GameView.cameraX);
        Play.standAt(1550);
        Play.frames(1);
        assertNull(GameView.focusSprite);
        // Without a focus, the camera follows the player, 160 px to their left.
        assertEquals(1550 - 160, GameView.cameraX);

    }

    @Test
    public void modeThreeHoldsTheCameraOnAPointOffsetFromTheLastSprite() throws Exception {
        // A mode 3 zone whose record holds 40. Standing at 1520 sets the target 40 px left of the
        // player, at 1480, and getSprite(50) finds nothing afterwards.
        Actor zone = new Actor(new short[]{10, 50, 1500, 144, 0, 0, 0, 0, 0, 100, 96, 40, 0, 3, 0, 0});
        GameView.registerSprite(zone);
        Play.standAt(1520);
        assertEquals(1520 - 40, GameView.cameraTargetX);
        assertNull(GameView.getSprite(50));
        Play.standAt(1300);
        // Back at 1300, the camera stays on the held point: 1480 - 160.
        assertEquals(1520 - 40 - 160, GameView.cameraX);
    }

    @Test
    public void theSignZoneIsArmedByATouchAndGoesWhenLeft() throws Exception {
        Actor sign = GameView.getSprite(5);
        Play.frames(1);
        // One frame of touch arms the sign, setting param1 to 1. Standing at 400, away from it,
        // removes it.
        assertEquals(1, sign.param1);
        Play.standAt(400);
        assertNull(GameView.getSprite(5));
    }

    @Test
    public void theBreakableBlockBreaksAndMayDrop() throws Exception {
        Actor block = GameView.getSprite(15);
        // With the lowest rolls the broken block leaves a drop.
        rolls(true);
        // Standing 25 px left of the block puts it within the strike's reach.
        Play.standAt(block.posX - 25);
        Play.tap(PlayerTest.FIRE);
        Play.frames(1);
        assertEquals(4, block.actionId);
        Play.frames(8);
        assertEquals(23, block.actionId);
        assertNotNull(find(21, 18));
    }

    @Test
    public void trapsCycleHalfACycleApartAndHurtByOne() throws Exception {
        Actor trap = GameView.getSprite(16);
        Actor late = GameView.getSprite(17);
        // Runs to the frame before a multiple of 44, where trap 16 is in action 5.
        while (GameView.frameCounter % 44 != 43) {
            Play.frames(1);
        }
        assertEquals(5, trap.actionId);
        Play.frames(1);
        assertEquals(6, trap.actionId);
        // Trap 17 runs half of the 44 frames behind, so 22 frames later it moves to action 8.
        assertEquals(7, late.actionId);
        Play.frames(22);
        assertEquals(8, late.actionId);

        player.posX = trap.posX;
        player.posY = 240;
        // Waits for action 6, then one frame of contact takes one point from the player's health
        // of 100.
        while (trap.actionId != 6) {
            Play.frames(1);
        }
        Play.frames(1);
        assertEquals(21, player.actionId);
        assertEquals(99, player.health);
    }

    @Test
    public void aFallingBlockStacksOnAnotherAndSortsAboveIt() throws Exception {
        Actor lower = GameView.getSprite(12);
        Actor upper = GameView.getSprite(13);
        Play.frames(2);
        // The upper block rests on the lower one, which records it as stacked on top, and it sorts
        // one priority above.
        assertSame(lower, upper.blockingBelow);
        assertSame(upper, lower.stackedOnTop);
        assertEquals(0, upper.actionId);
        assertEquals(lower.priority + 1, upper.priority);
    }
}
