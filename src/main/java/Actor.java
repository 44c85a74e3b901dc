/*
 * The player, its enemies, projectiles, pickups, effects, area triggers, camera zones and blocks
 * the player can push are all instances of this one class, and each branches on type. The
 * constructor builds an actor from a level record. createActor builds one at run time from an
 * existing actor's position. Each frame update runs moveAndCollide physics against a 24-pixel tile
 * grid and then a per-type state machine keyed on actionId. updateAndDraw then draws the current
 * animation frame and advances it. Actors share state through GameView's sprite lists and through
 * the static fields here, such as forcedMove, so every actor sees the same level state.
 */
import javax.microedition.lcdui.Graphics;

import java.io.IOException;

/**
 * The switches on type choose how each kind behaves, and the switches on actionId track its
 * progress; actionId is also the animation group that is drawn. Positions, velocities and
 * accelerations in the physics use 8.8 fixed point, so 256 is one pixel and 4608 is 18 pixels per
 * frame. The tile grid is 24 pixels square, so a pixel coordinate divided by 24 gives the tile
 * column or row.
 */
public final class Actor implements GameData {

    /**
     * Holds the charged action 20 open. It is set to 10 on entry and post-decremented there, so
     * action 20 lasts at most 11 frames and ends sooner if the attack key is released.
     */
    private static int shootCooldown;
    /**
     * Set once an end-of-level trigger fires, so the trigger cannot end the level a second time.
     * Nothing in this class clears it.
     */
    public static boolean levelDone;
    /**
     * The uid of the last area trigger (action 2) that ran its setup. The same trigger cannot run
     * the setup again until a different trigger has fired.
     */
    public static int lastTriggerId;
    /**
     * updateBossAi and updateFlyerAi point this at the actor whose AI is running.
     */
    public static Actor currentActor;
    /**
     * The target of every draw call. It must be set before updateAndDraw runs.
     */
    public static Graphics graphics;
    /**
     * The player's update counts this down by one per frame while it is positive, and resetStatics
     * sets it to zero.
     */
    public static int globalCooldown;
    /**
     * Reset when walking starts from another action, then raised once per frame during action 7,
     * so it counts the frames of the current walk.
     */
    private static int walkFrames;
    /**
     * When this and inputLocked are both true, the player's branch moves it 20 pixels per frame by
     * key, with velocity and links cleared.
     */
    public static boolean actorsFrozen = false;
    /**
     * Indexed by type. Types mapped to -1 get no animation, so animation stays null: draw returns
     * at once, and setAction only rejects negative action numbers for them.
     */
    public static final int[] typeIndexMap = {
            0,   // type 0 -> index 0
            1,   // type 1 -> index 1
            2,   // type 2 -> index 2
            3,   // type 3 -> index 3
            4,   // type 4 -> index 4
            5,   // type 5 -> index 5
            -1,  // type 6 -> unused
            6,   // type 7 -> index 6
            -1,  // type 8 -> unused
            -1,  // type 9 -> unused
            -1,  // type 10 -> unused
            -1,  // type 11 -> unused
            8,   // type 12 -> index 8
            9,   // type 13 -> index 9
            -1,  // type 14 -> unused
            -1,  // type 15 -> unused
            -1,  // type 16 -> unused
            10,  // type 17 -> index 10
            -1,  // type 18 -> unused
            11,  // type 19 -> index 11
            -1,  // type 20 -> unused
            14,  // type 21 -> index 14
            13,  // type 22 -> index 13
            16,  // type 23 -> index 16
            17   // type 24 -> index 17
    };
    /**
     * True while the special attack runs. During that time non-player actors skip moveAndCollide
     * and fallToGround, the player is held in action 5, and checkHit damages every on-screen enemy
     * on each 16th frame. It is cleared when a clone in action 4 finishes its animation.
     */
    public static boolean forcedMove = false;
    public static int forcedMoveTime = 0;
    /**
     * When true, update skips physics for every actor and skips the type switch for every actor
     * except type 0.
     */
    public static boolean inputLocked = false;
    /**
     * When true, isOnScreen tests the body box of types 10 and 3 against the view instead of their
     * extended box.
     */
    public static boolean useAltCheck = false;
    public static Actor pendingActor = null;
    /**
     * Has 32 slots; resetStatics nulls every one.
     */
    static Actor[] actorPool = new Actor[32];
    /**
     * A static field, so all type 17 actors share it. Teleports (action 8) spend it; choosing
     * action 7 resets it to 3.
     */
    private static int teleportsLeft = 3;
    /**
     * Shared by every type 24 actor. It drops by one in each frame spent in actions 0 or 1, and a
     * new volley needs it below zero.
     */
    public static int volleyCooldown = 0;
    /**
     * Non-zero while a type 24 actor is steering. Its sign picks the direction of a 0x800 (8
     * px/frame) move. It is static, so all flyers share it.
     */
    public static int turnOffset = 0;
    public static boolean turning = false;
    /**
     * Player actions whose past poses are drawn as a trail when forcedMove is off.
     */
    public static int[] trailActions;
    /**
     * updateAndDraw uses only index 0 here, as the tint for the trail.
     */
    public static final int[] tintLevels;

    /**
     * The damage from the most recent hit. On an enemy it is the damage the enemy took; on the
     * player it is the damage the player's update applied from an enemy.
     */
    public int damageDealt;
    /**
     * Set to 20 on every hit and cleared when an arena trigger resets an enemy.
     */
    public int hurtTimer;
    /**
     * Only bit 0x20 is read, on the player: updateCameraZone then tests GameView.dropHud's box
     * instead of the player's.
     */
    public int stateFlags;
    /**
     * Closeness to the player from getRelativePosition: 3 when touching, then 2 and 1 for the near
     * and far margins, 0 otherwise.
     */
    public int relation;
    /**
     * The player's spendable resource. It regains 1 every third frame up to maxEnergy, and each
     * special move deducts its energyCost entry, which is checked first.
     */
    public int energy;
    public int maxEnergy;
    /**
     * Frames the type 17 actor waits in actions 5 or 6 before it picks its next move.
     */
    public int attackCooldown;
    /**
     * Ticks spent on the current frame, counted by advanceFrame. A negative value stops advancing
     * and selects the other draw and bounds modes.
     */
    public int subFrame;
    public int frameTotal;
    public int animFrameCount;
    /**
     * Set by setAction and cleared by updateBounds. update recomputes the boxes at its end while
     * this is set.
     */
    public boolean needsRefresh;
    /**
     * An effect actor that attachEffect keeps creating or moving alongside this one until the
     * field is set to null.
     */
    public Actor linkedEffect;
    public Actor pairedActor;
    /**
     * These four links are set by updateLinks between overlapping actors and type 13 blocks, and
     * always in pairs: when A.leftWall is B, B.rightWall is A.
     */
    public Actor stackedOnTop;
    public Actor blockingBelow;
    public Actor leftWall;
    public Actor rightWall;
    /**
     * In 8.8 pixels per frame. moveAndCollide clamps each axis to ±4608, and a positive velY moves
     * down.
     */
    public int velX;
    public int velY;
    /**
     * The player's last four poses as {x, y, action, frame}, newest at index 0. It is shifted on
     * each update and read to draw the trail.
     */
    public int[][] poseHistory;
    /**
     * The centre of the final body box after each physics step. startFall uses centerY.
     */
    private int centerX;
    private int centerY;
    /**
     * These tile values, cached by updateTiles, are sampled around the body box: above, at the
     * mid-height edges, and at the bottom centre, corners and one row lower.
     */
    private int tileAbove;
    private int tileLeft;
    private int tileRight;
    private int tileBelow;
    private int tileBelowLeft;
    private int tileBelowRight;
    private int tileMidBelow;
    private int tileFarBelow;
    /**
     * Whether a solid tile lies along each edge of the body box. The bottom edge counts tiles 6
     * and up; the other edges count 7 and up.
     */
    private boolean touchesTop;
    private boolean touchesBottom;
    private boolean touchesLeft;
    private boolean touchesRight;
    /**
     * Set by updateTiles when the feet rest on solid tiles or on tiles 2 to 5.
     */
    public boolean onGround;
    public int frameIndex;
    /**
     * Added to velX on each physics step. It is kept opposite to velX so that it brakes; once both
     * share a sign, moveAndCollide zeroes them.
     */
    public int accelX;
    public int accelY;
    /**
     * Starts at -1, so the first setAction always counts as a change and resets the frame
     * counters.
     */
    public int prevAction = -1;
    public int actionId = -1;
    /**
     * How many screen-widths and screen-heights away the actor is, as recomputed by isOnScreen.
     * distanceScale is the largest band still tested against the view.
     */
    public int distanceBand = 10;
    public int distanceScale = 1;
    /**
     * Comes from the level record; actors made by createActor get -1. Triggers and zones find
     * other actors by these ids through GameView.getSprite.
     */
    public int uid;
    public int posX;
    /**
     * The spawn point. Patrols measure their range from it, and an arena trigger puts enemies back
     * on it.
     */
    public int spawnX;
    public int posY;
    public int spawnY;
    /**
     * The 8.8 fixed-point position. After each step posX is subPosX >> 8; moveAndCollide first
     * folds in any direct change to posX.
     */
    public int subPosX;
    public int subPosY;
    /**
     * Selects behaviour by type: a trigger's firing rule, the phase of type 13's cycle, projectile
     * homing, and whether a pickup survives an arena reset.
     */
    public int side;
    public int type;
    public boolean facingLeft;
    /**
     * Bit 1 is the horizontal mirror, copied from facingLeft at the end of update. 0x10 makes
     * updateAndDraw draw only on screen, 0x40 pauses advanceFrame and 0x80 hides the actor.
     * Trigger and zone records also use the low bits as mode bits.
     */
    public int flags;
    public Sprite animation;
    /**
     * The record's starting action. Arena resets restore types 13, 17 and 24 to it.
     */
    public int spawnAction;
    public int priority;
    /**
     * Its meaning depends on type: the mode of a camera zone, the speed of a spawner, whether the
     * player has entered a type 7 area, and a player scratch value.
     */
    public int param1;
    public int param2;
    private boolean primaryFlag;
    /**
     * Per type: the resting x of the type 17 actor, the left patrol range in tiles for types 4 and
     * 23, and the map index a type 7 area or a goal trigger answers to.
     */
    public int targetX;
    /**
     * The uid of the actor a trigger acts on: the warp target, the script to mark, or the sprite
     * whose flags it toggles.
     */
    private int spawnParam;
    public int param4;
    public int param5;
    public int maxHealth;
    public int health;
    public int power;
    public int dropAction;
    /**
     * The right patrol range in tiles for types 4 and 23. For type 17 it is a base y: the actor is
     * placed 143 pixels above it.
     */
    public int rangeX;
    public int count;
    /**
     * The world box as {left, top, right, bottom}. Types 3, 7 and 10 keep the fixed box from their
     * record; other types rebuild it from the animation in updateBounds.
     */
    public short[] bounds;
    /**
     * The box that deals damage: for an enemy it hurts the player, and for the player it hits
     * enemies. Camera zones reuse it as a second area.
     */
    public short[] attackBounds;
    /**
     * A larger box that isOnScreen tests against the view for most types.
     */
    public short[] extendedBounds;

    static {
        trailActions = new int[]{2, 11, 1, 3, 10, 13, 14, 17, 16, 18, 19, 4};
        tintLevels = new int[]{188, 156, 124, 120, 116, 112, 108, 104, 100, 96, 51};
    }

    public Actor() {
    }

    /**
     * The record is read as {type, uid, x, y, side, starting action, flags, then per-type values
     * from index 7}. Enemy health is scaled by the current map's percentage at levelData[map][9]:
     * a base of 40 with 25 percent gives 40 + 25 * 40 / 100 = 50, and maxHealth starts equal to
     * it.
     */
    public Actor(short[] record) {
        uid = record[1];
        spawnX = posX = record[2];
        spawnY = posY = record[3];
        subPosX = posX << 8;
        subPosY = posY << 8;
        side = record[4];
        type = record[0];
        // Bit 0 of the record's flags sets the starting facing. The whole value is also kept as
        // flags.
        facingLeft = (record[6] & 1) != 0;
        flags = record[6];

        // Types mapped to -1 get no animation and stay null.
        if (typeIndexMap[type] != -1) {
            animation = GameView.loadAnimation(typeIndexMap[type]);
        }
        switch (type) {
            default:
                System.out.println("Unknown Actor Type: " + type);
                break;
            case 0:
                priority = 101;
                break;
            case 1:
                priority = 100;
                break;
            case 2:
                priority = 99;
                break;
            case 21:
                priority = 0;
                targetX = record[7];
                break;
            case 17:
                priority = 102;
                count = record[7];
                param1 = record[8];

                health = record[9] + (levelData[GameView.selectedMapIndex][9] * record[9]) / 100;
                maxHealth = health;
                power = record[10];
                targetX = record[11];
                rangeX = record[12];
                dropAction = record[13];
                break;
            case 23:
                priority = 100;
                param1 = record[2];

                health = record[7] + (levelData[GameView.selectedMapIndex][9] * record[7]) / 100;
                maxHealth = health;
                power = record[8];
                targetX = record[9];
                rangeX = record[10];
                dropAction = record[11];
                break;
            case 24:
                priority = 102;
                count = record[7];
                param1 = record[8];

                health = record[9] + (levelData[GameView.selectedMapIndex][9] * record[9]) / 100;
                maxHealth = health;

                power = record[10];
                targetX = record[11];
                rangeX = record[12];
                dropAction = record[13];
                break;
            case 4:
                priority = 100;
                param1 = record[2];

                health = record[7] + (levelData[GameView.selectedMapIndex][9] * record[7]) / 100;
                maxHealth = health;
                power = record[8];
                targetX = record[9];
                rangeX = record[10];
                dropAction = record[11];
                break;
            case 3:
                priority = 0;
                param1 = record[11];
                spawnParam = record[12];

                targetX = record[13];
                param4 = record[14];
                param5 = record[15];
                if (record[5] == 2) {
                    flags |= 0x10;
                }
                // For types 3 and 10, primaryFlag is true only for side 0.
                primaryFlag = side == 0;
                break;
            case 5:
                priority = 100;
                health = record[7] + (levelData[GameView.selectedMapIndex][9] * record[7]) / 100;
                maxHealth = health;
                power = record[8];
                dropAction = record[9];
                break;
            case 10:
                priority = 0;
                param1 = record[13];
                param2 = record[14];
                flags |= 0x10;
                primaryFlag = side == 0;
                break;
            case 11:
                priority = 100;
                param1 = record[7];
                param2 = record[8];
                health = record[9] + (levelData[GameView.selectedMapIndex][9] * record[9]) / 100;
                power = record[10];
                break;
            case 7:
                priority = 302;
                targetX = record[11];
                param1 = 0;
                break;
            case 20:
                priority = 101;
                break;
            case 13:
                priority = 1;
                targetX = record[7];
                count = record[8];
                // A type 13 block starting in action 0 gets priority 50 and one starting above
                // action 12 gets 0; the rest stay at 1. Starting in action 9 sets 0x20.
                if (record[5] == 0) {
                    priority = 50;
                }
                if (record[5] == 9) {
                    flags |= 0x20;
                }
                if (record[5] > 12) {
                    priority = 0;
                }
                // Type 13 is still checked against the view up to distance band 2, where other
                // actors stop at band 1.
                distanceScale = 2;
                param1 = record[9];
                spawnParam = record[10];
                break;
        }

        // Type 10 camera zones call no setAction, so their actionId stays -1.
        if (type != 10) {
            spawnAction = record[5];
            setAction(spawnAction);
        }
        // Enemies, and blocks starting at rest, are dropped onto the floor below their spawn
        // point. fallToGround runs moveAndCollide, which already rebuilds the boxes, so the return
        // skips the box setup.
        if (type == 4 || type == 23 || type == 17 || type == 24
                || type == 5 || (type == 13 && actionId == 0)) {
            fallToGround();
            return;
        }
        // Triggers, areas and zones use a fixed box: record[7..8] is an offset from the spawn
        // point and record[9..10] a width and height. With posX 100, an offset of -10 and a width
        // of 40, the box spans x 90 to 130. Zones also get a second box of size record[11..12]
        // starting at the spawn point.
        if (type == 7 || type == 10 || type == 3) {
            bounds = new short[4];
            attackBounds = new short[4];
            extendedBounds = new short[4];
            bounds[0] = (short) (posX + record[7]);
            bounds[1] = (short) (posY + record[8]);
            bounds[2] = (short) (bounds[0] + record[9]);
            bounds[3] = (short) (bounds[1] + record[10]);
            if (type == 10) {
                attackBounds[0] = (short) posX;
                attackBounds[1] = (short) posY;
                attackBounds[2] = (short) (attackBounds[0] + record[11]);
                attackBounds[3] = (short) (attackBounds[1] + record[12]);
            }
        } else {
            updateBounds();
        }
    }

    /**
     * Reads the player's keys while standing, walking or holding action 9, and picks the next
     * action. The if-else chain sets priority: the special attack, then attack, dash, jump, the
     * down action, and last held left or right, so a frame starts at most one of them. It returns
     * false when the idle branch starts a fall, and otherwise true or the result of startWalk.
     */
    private boolean handlePlayerInput() {
        boolean result = true;
        param1 = 0;

        // The special attack spawns two type 0 copies of the player in action 4, facing opposite
        // ways, each flagged 0x10 and given the player's health. It sets forcedMove, and a copy
        // clears it again when its action 4 animation ends.
        if (GameView.wasKeyPressed(1) && energy >= energyCost[5]) {
            energy -= energyCost[5];
            Actor actor = createActor(0, 0, 4, 100, true);
            actor.facingLeft = false;
            actor.health = health;
            actor.flags |= 0x10;
            Actor actor2 = createActor(0, 0, 4, 100, true);
            actor2.facingLeft = true;
            actor2.health = health;
            actor2.flags |= 0x10;
            forcedMove = true;
            forcedMoveTime = 48;
            GameView.vibrate(3);
        } else if (GameView.wasKeyPressed(65568) && energy >= energyCost[0]) {
            energy -= energyCost[0];
            // An attack from action 9 plays action 0, which returns to 9. From any other state it
            // plays action 2, which can chain into the charged action 20.
            if (actionId == 9) {
                setAction(0);
            } else {
                setAction(2);
            }
        } else if (GameView.wasKeyPressed(640) && GameView.canDash && energy >= energyCost[2]) {
            energy -= energyCost[2];
            // Right after standing, jumping or sliding under a tile of 7 or higher, the dash
            // becomes action 9 with all motion stopped.
            if (tileAbove >= 7 && (prevAction == 5 || prevAction == 10 || prevAction == 18)) {
                setAction(9);
                accelY = accelX = velY = velX = 0;
            } else {
                // With mask 128 also pressed, the dash runs toward negative x, otherwise toward
                // positive x; the action, 16 or 17, records whether that matches the facing.
                // isFacingWall checks the edge in the current velocity's direction, or the facing
                // when the velocity is zero, and a block linked on that side also stops the dash.
                if (GameView.wasKeyPressed(128)) {
                    setAction(facingLeft ? 16 : 17);

                    velX = isFacingWall() ? 0 : -4608;

                    if ((velX < 0 && leftWall != null || velX > 0 && rightWall != null)) {
                        accelX = velX = 0;
                    }
                } else {
                    setAction(!facingLeft ? 16 : 17);
                    velX = isFacingWall() ? 0 : 4608;
                    if ((velX < 0 && leftWall != null || velX > 0 && rightWall != null)) {
                        accelX = velX = 0;
                    }
                }
                GameView.resetInputState();
            }
        } else if (GameView.wasKeyPressed(16398)) {
            handleJumpInput();
        } else if (GameView.wasKeyPressed(33024)) {
            // In action 9 over tile 6, which blocks only from below, the player drops 25 pixels,
            // more than a whole tile, and falls in action 11. Otherwise a second down press in
            // action 9 starts a slide at 15 px/frame if canSlide is set.
            if (actionId == 9 && tileFarBelow == 6) {
                setAction(11);
                posY += 25;
            } else if (actionId == 9 && GameView.canSlide) {
                setAction(18);
                velX = facingLeft ? -3840 : 3840;
            } else {
                setAction(9);
            }
            GameView.resetInputState();
        } else {
            // A held direction first only turns the player when it faces the other way; walking
            // starts on the next frame that finds the facing already matching. A block linked on
            // that side starts pushing (action 24) instead.
            if (GameView.isKeyDown(4112)) {
                if (facingLeft) {
                    if (leftWall != null) {
                        setAction(24);
                        return result;
                    }
                    if (tileAbove >= 7 && (prevAction == 5 || prevAction == 10 || prevAction == 18)) {
                        setAction(9);
                        accelY = accelX = velY = velX = 0;
                        return result;
                    }
                    return startWalk();
                }
                facingLeft = true;
            } else if (GameView.isKeyDown(8256)) {
                if (!facingLeft) {
                    if (rightWall != null) {
                        setAction(24);
                        return result;
                    }
                    if (tileAbove >= 7 && (prevAction == 5 || prevAction == 10 || prevAction == 18)) {
                        setAction(9);
                        accelY = accelX = velY = velX = 0;
                        return result;
                    }
                    return startWalk();
                }
                facingLeft = false;
            }
            // Idle stops all motion unless the previous action was walking or airborne (7, 10, 11,
            // 13 or 14), so that momentum carries into one idle frame.
            if (prevAction != 7 && prevAction != 10 && prevAction != 11 && prevAction != 13 && prevAction != 14) {
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
            }
            // Coming back from the hurt action 21 into 5 slightly above the floor, the player is
            // nudged down one pixel and counted as grounded instead of falling.
            if (actionId == 5 && prevAction == 21 && !onGround && blockingBelow == null) {
                posY++;
                onGround = true;
            }
            // A walk whose velocity has reached zero settles into standing. Otherwise, with
            // neither ground nor a block underneath, the player starts falling.
            if (velX == 0 && actionId == 7 && (onGround || blockingBelow != null)) {
                setAction(5);
            } else if (!onGround && blockingBelow == null) {
                startFall(0, 15);
                result = false;
            }
        }
        return result;
    }

    /**
     * Sets 2048 (8 px/frame) in the facing direction with an opposing acceleration of 256. This
     * runs on each frame the key is held, and moveAndCollide adds the acceleration before moving,
     * so the step is -2048 + 256 = -1792, which is 7 pixels per frame, when facing left. It
     * returns false and falls instead when there is no support.
     */
    private boolean startWalk() {
        boolean result = false;
        velY = 0;
        if (!onGround && blockingBelow == null) {
            startFall(0, 15);
        } else {
            if (actionId != 7) {
                walkFrames = 0;
            }
            setAction(7);
            velX = facingLeft ? -2048 : 2048;
            accelX = facingLeft ? 256 : -256;
            result = true;
        }
        return result;
    }

    /**
     * The type 17 state machine. Actions 0 and 1 wait and face the player until it comes within
     * range; 3 walks to targetX; 4 moves to a raised post; 5 and 6 wait and then choose a teleport
     * (8), a shot (9) or a dive (7); 10 and 11 fall to land in 12, which walks back. With
     * maxHealth 300, health below 200 selects the 6 and 11 variants and allows teleports, and
     * below 100 selects 9. Action 14 is death. checkHit runs last.
     */
    private void updateBossAi() {
        updateBounds();
        currentActor = this;
        relation = getRelativePosition(GameView.player, this);
        switch (actionId) {
            case 0:
            case 1:
                if (!isFacing(GameView.player)) {
                    facingLeft = !facingLeft;
                }
                if (relation > 0) {
                    setAction(3);
                }
                break;

            case 2:
                if (isAnimDone()) {
                    setAction(3);
                }
                break;

            case 3:
                // Walks at 4 px/frame toward targetX. It snaps to targetX once within 20 pixels or
                // past it, so it cannot overshoot.
                velX = facingLeft ? -1024 : 1024;
                if (Math.abs(posX - targetX) < 20 || (facingLeft && posX < targetX) || (!facingLeft && posX > targetX)) {
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                    posX = targetX;

                    if (!isFacing(GameView.player)) {
                        facingLeft = !facingLeft;
                    }
                    setAction(4);
                }
                break;

            case 4:
                if (isAnimDone()) {
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                    // The post is 95 pixels from targetX on the facing side and 143 pixels above
                    // rangeX.
                    posX = targetX + (!facingLeft ? 95 : -95);
                    posY = rangeX - 143;
                    setAction(health < maxHealth * 2 / 3 ? 6 : 5);
                    attackCooldown = 30;
                }
                break;

            case 5:
            case 6:
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                // A post-decrement, so a cooldown of 30 passes 30 frames here (30 down to 1 all
                // test above 0) and acts on the 31st.
                if (attackCooldown-- > 0) {
                    break;
                }
                linkedEffect = null;

                // A teleport needs health under two-thirds, the player more than 160 pixels away
                // and a teleport left. Below one-third without a teleport it shoots; otherwise it
                // turns and dives, and the teleport count refills.
                if (health < maxHealth * 2 / 3 && Math.abs(posX - GameView.player.posX) > 160 && teleportsLeft > 0) {
                    teleportsLeft--;
                    posX = targetX;
                    posY = rangeX - 143;
                    attackCooldown = 30;
                    setAction(8);
                } else if (health < maxHealth / 3) {
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                    posX = targetX + (!facingLeft ? 95 : -95);
                    posY = rangeX - 143;
                    setAction(9);
                } else {
                    facingLeft = !facingLeft;
                    setAction(7);
                    teleportsLeft = 3;
                }
                break;

            case 7:
                // The dive launches once, at tick 0 of frame 1: 15 px/frame forward and 18
                // px/frame downward, since positive y is down.
                if (frameIndex == 1 && subFrame == 0) {
                    velX = facingLeft ? -3840 : 3840;
                    velY = 4608;
                }
                // Forward motion stops within 20 pixels of the player's x, so the dive comes down
                // onto the player.
                if (Math.abs(posX - GameView.player.posX) < 20) {
                    velX = 0;
                    accelX = 0;
                }
                if (isAnimDone()) {
                    setAction(health < (maxHealth * 2) / 3 ? 11 : 10);
                    if (actionId == 11) {
                        attachEffect(5, facingLeft, posX, posY);
                    }
                }
                break;

            case 8:
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                if (isAnimDone()) {
                    facingLeft = !facingLeft;
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                    posX = targetX + (!facingLeft ? 95 : -95);
                    posY = rangeX - 143;
                    setAction(health < (maxHealth * 2) / 3 ? 6 : 5);
                    if (actionId == 6) {
                        attachEffect(4, facingLeft, posX, posY);
                    }
                }
                break;

            case 9:
                if (frameIndex == 2 && subFrame == 0) {
                    // At tick 0 of frame 2 it fires one type 22 projectile from the top-left of
                    // its attack box toward the player at 4 px/frame, with a downward acceleration
                    // of 512.
                    Actor a = createActor(22, 13, 1, 300, true);
                    a.power = power;
                    a.posX = attackBounds[0];
                    a.posY = attackBounds[1];
                    a.side = 1;
                    a.velX = GameView.player.posX < posX ? -1024 : 1024;
                    a.velY = 0;
                    a.accelY = 512;
                }
                if (isAnimDone()) {
                    // With an inclusive randomRange, values 5 to 9 (half of the ten) turn and
                    // dive; the rest go back to waiting in 5.
                    if (GameView.randomRange(0, 9) > 4) {
                        facingLeft = !facingLeft;
                        setAction(7);
                    } else {
                        setAction(5);
                    }
                }
                break;

            case 11:
                // Action 11 keeps effect 5 attached on each frame, then continues with action 10's
                // falling code.
                attachEffect(5, facingLeft, posX, posY);
            case 10:
                // Gravity of 1536, which is 6 px/frame squared, until moveAndCollide reports
                // ground.
                accelY = 1536;
                if (Math.abs(posX - GameView.player.posX) < 20) {
                    velX = 0;
                    accelX = 0;
                }
                if (onGround) {
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;

                    if (actionId == 11) {
                        linkedEffect = null;
                        // Landing from action 11 spawns a type 19 actor in action 3 that carries
                        // this actor's power. The player's update treats that combination as a
                        // damage source.
                        spawnEffectAt(3, facingLeft, posX, posY, priority - 1).power = power;
                    }
                    setAction(12);
                }
                break;

            case 14:
                // During the death animation health is pinned at 0 and the position at targetX,
                // rangeX. When it ends, two effects and the drops spawn and the actor is removed.
                health = 0;
                posX = targetX;
                posY = rangeX;
                if (isAnimDone()) {
                    spawnEffectAt(2, false, posX, posY, priority - 1);
                    spawnEffectAt(1, false, posX, posY, priority - 2);
                    dropPickups(dropAction);
                    GameView.removeSprite(this);
                }
                break;

            case 12:
                if (isAnimDone()) {
                    // Turns toward targetX and walks back to it in action 3, which restarts the
                    // cycle.
                    facingLeft = targetX < posX;
                    setAction(3);
                }
                break;
        }
        checkHit();
    }

    /**
     * The type 24 state machine. The actor always turns to face the player. It hovers in 0, drifts
     * in 1, fires volleys in 4 and 5, recovers in 2 and dies in 3. checkHit runs last.
     */
    private void updateFlyerAi() {
        updateBounds();
        currentActor = this;
        if (!isFacing(GameView.player)) {
            facingLeft = !facingLeft;
        }
        switch (actionId) {
            case 0:
            case 1:
                if (actionId == 0) {
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                }
                // More than 250 pixels from its spawn point, it sets turnOffset to steer back
                // toward the player's side.
                if (Math.abs(spawnX - posX) >= 250) {
                    turnOffset = posX > GameView.player.posX ? -100 : 100;
                }
                if (turnOffset != 0) {
                    velX = turnOffset > 0 ? 0x800 : -0x800;
                    // Steering ends when either the recoil that follows action 2 is more than 150
                    // pixels from the player, or the actor is back within 250 pixels of its spawn
                    // and more than 100 from the player.
                    if (turning && Math.abs(GameView.player.posX - posX) > 150
                            || !turning && Math.abs(spawnX - posX) < 250 && Math.abs(GameView.player.posX - posX) > 100) {
                        turnOffset = 0;
                        turning = false;
                    }
                } else if (Math.abs(GameView.player.posX - posX) <= 100 &&
                        GameView.randomRange(0, 9) < 4) {
                    setAction(1);
                    velX = facingLeft ? 0x800 : -0x800;
                } else if (volleyCooldown < 0 && Math.abs(GameView.player.posX - posX) < 200 &&
                        Math.abs(GameView.player.posX - posX) > 100) {
                    setAction(GameView.randomRange(0, 9) < 5 ? 4 : 5);
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                } else if (actionId != 0 && Math.abs(GameView.player.posX - posX) > 100) {
                    setAction(0);
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                }
                // volleyCooldown counts down every frame. It is reset to 18 after a volley, so the
                // next attack needs it to fall below 0 again.
                volleyCooldown--;
                break;

            case 2:
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                if (isAnimDone()) {
                    setAction(1);
                    // Leaving the recovery action 2, it recoils, steering with turnOffset 50 and
                    // turning set.
                    turnOffset = 50;
                    turning = true;
                }
                break;

            case 3:
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                if (isAnimDone()) {
                    spawnEffectAt(2, false, posX, posY, priority - 1);
                    spawnEffectAt(1, false, posX, posY, priority - 2);
                    dropPickups(dropAction);
                    GameView.removeSprite(this);
                }
                break;

            case 4:
            case 5:
                // Shots leave at tick 0 of frame 1, or of each of frames 0 to 2 once health is at
                // most one-third. At most two-thirds, each shot becomes three, the extra two 20
                // pixels above and below. With maxHealth 90: at 60 or less one shot becomes three,
                // and at 30 or less three shots become nine. All travel at 6 px/frame toward the
                // facing side.
                if ((frameIndex == 1 || (frameIndex < 3 && health <= maxHealth / 3)) && subFrame == 0) {
                    Actor a = createActor(22, 13, 2, 300, true);
                    a.power = power;
                    a.velX = facingLeft ? -0x600 : 0x600;
                    a.posX = attackBounds[0];
                    a.posY = attackBounds[1];
                    if (health <= (maxHealth * 2) / 3) {
                        Actor a1 = createActor(22, 13, 2, 300, true);
                        a1.power = power;
                        a1.velX = facingLeft ? -0x600 : 0x600;
                        a1.posX = attackBounds[0];
                        a1.posY = attackBounds[1] - 20;
                        Actor a2 = createActor(22, 13, 2, 300, true);
                        a2.power = power;
                        a2.velX = !facingLeft ? 0x600 : -0x600;
                        a2.posX = attackBounds[0];
                        a2.posY = attackBounds[1] + 20;
                    }
                    // Eighteen decrements take the cooldown to 0 and a nineteenth to -1, so the
                    // next volley waits at least 19 frames in actions 0 or 1.
                    volleyCooldown = 18;
                }
                if (isAnimDone()) {
                    setAction(0);
                }
                break;
        }
        checkHit();
    }

    /**
     * The type 10 camera zone. param1 picks the mode: 0 and 2 focus while the player is inside the
     * box; 1 focuses on entering the second box; 3 moves the camera target once; 10 to 13 set one
     * camera limit each.
     */
    private void updateCameraZone() {
        // A limit this zone set, recognised by its value matching the zone's edge, is cleared
        // first and applied again below only while the zone overlaps the view. A limit therefore
        // lasts only while its zone is in view.
        if (param1 == 10 && bounds[0] == GameView.cameraMinX) {
            GameView.cameraMinX = 0;
        }
        if (param1 == 11 && bounds[2] == GameView.cameraMaxX) {
            GameView.cameraMaxX = 0;
        }
        if (param1 == 12 && bounds[1] == GameView.cameraMinY) {
            GameView.cameraMinY = 0;
        }
        if (param1 == 13 && bounds[3] == GameView.cameraMaxY) {
            GameView.cameraMaxY = 0;
        }
        if (overlaps(bounds, GameView.viewRect)) {
            Actor target = GameView.player;
            if ((GameView.player.stateFlags & 0x20) != 0) {
                target = GameView.dropHud;
            }

            // Mode 1 does nothing until the target reaches the second box from record[11..12].
            if (param1 == 1 && !overlaps(target.bounds, attackBounds)) {
                return;
            }

            switch (param1) {
                case 0:
                case 2:
                    if (overlaps(target.bounds, bounds)) {
                        GameView.setFocus(this);
                    } else if (GameView.focusSprite != null && !overlaps(target.bounds, GameView.focusSprite.bounds)) {
                        GameView.clearFocus();
                    }
                    // Standing in the zone while the actor named by the focus's param2 is missing
                    // or is one of isNonSolid's types clears the focus and removes the zone.
                    if (overlaps(target.bounds, bounds) && GameView.focusSprite != null &&
                            GameView.getSprite(GameView.focusSprite.param2) != null && isNonSolid(GameView.getSprite(GameView.focusSprite.param2))) {
                        GameView.clearFocus();
                        GameView.removeSprite(this);
                    }
                    break;
                case 1:
                    if (GameView.focusSprite == null && overlaps(target.bounds, attackBounds)) {
                        GameView.setFocus(this);
                    }
                    if (GameView.focusSprite != null && isNonSolid(GameView.getSprite(GameView.focusSprite.param2))) {
                        GameView.clearFocus();
                        GameView.removeSprite(this);
                    }
                    break;
                case 3:
                    if (overlaps(target.bounds, bounds)) {
                        // attackBounds[2] - posX is record[11], the second box's width, so the
                        // camera target becomes lastSprite's x minus that width; 40 gives
                        // lastSprite.posX - 40. A zero width or height leaves that axis alone, and
                        // the zone is removed after one use.
                        if (attackBounds[2] - posX != 0) {
                            GameView.cameraTargetX = GameView.lastSprite.posX - (attackBounds[2] - posX);
                        }
                        if (attackBounds[3] - posY != 0) {
                            GameView.cameraTargetY = GameView.lastSprite.posY - (attackBounds[3] - posY);
                        }
                        GameView.removeSprite(this);
                    }
                    break;
                case 10:
                    if (overlaps(bounds, GameView.viewRect)) {
                        GameView.cameraMinX = bounds[0];
                    }
                    break;
                case 11:
                    if (overlaps(bounds, GameView.viewRect)) {
                        GameView.cameraMaxX = bounds[2];
                    }
                    break;
                case 12:
                    if (overlaps(bounds, GameView.viewRect)) {
                        GameView.cameraMinY = bounds[1];
                    }
                    break;
                case 13:
                    if (overlaps(bounds, GameView.viewRect)) {
                        GameView.cameraMaxY = bounds[3];
                    }
                    break;
            }
        }
    }

    /**
     * Looks at the tile column next to posX on the facing side, rows one to three above posY's
     * row. Any tile of 7 or higher counts as a wall. With posX 100 facing right, that is column
     * 100 / 24 + 1 = 5.
     */
    private boolean hasWallAhead() {
        int i = (posX / 24) + (facingLeft ? -1 : 1);
        for (int j = 1; j <= 3; j++) {
            if (GameView.getTile(i, (posY / 24) - j) >= 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Touching the player collects the pickup. Actions 14..17 unlock abilities, and a goal check
     * may mark the map's goal met. The level's item entry adds a count for the matching action.
     * Any other action adds ammo to the first itemTable row with that id. The pickup is always
     * removed afterwards, even if no row matched.
     */
    private void collectItem() {
        if (overlaps(GameView.player.bounds, bounds)) {
            // Action 18 is the pickup that dropPickups and broken blocks spawn. It only adds gold
            // and skips the goal and item checks.
            if (actionId == 18) {
                GameView.gold++;
                GameView.refreshStats();
            } else if (actionId == 17) {
                GameView.hasAirControl = true;
                GameView.refreshStats();
                if (GameView.checkGoal(1, 3, 3)) {
                    GameView.goalMet = true;
                }
                // levelData[map][5] is an itemTable row. When it is in range and that row's id
                // equals this action, killCounts[0] counts the pickup.
                if (levelData[GameView.selectedMapIndex][5] < itemTable.length && actionId == itemTable[levelData[GameView.selectedMapIndex][5]][0]) {
                    GameView.killCounts[0]++;
                }
            } else if (actionId == 15) {
                GameView.canDash = true;
                GameView.refreshStats();
                if (GameView.checkGoal(1, 1, 1)) {
                    GameView.goalMet = true;
                }

                if (levelData[GameView.selectedMapIndex][5] < itemTable.length && actionId == itemTable[levelData[GameView.selectedMapIndex][5]][0]) {
                    GameView.killCounts[0]++;
                }
            } else if (actionId == 16) {
                GameView.canPush = true;
                GameView.refreshStats();
                if (GameView.checkGoal(1, 2, 2)) {
                    GameView.goalMet = true;
                }
                if (levelData[GameView.selectedMapIndex][5] < itemTable.length && actionId == itemTable[levelData[GameView.selectedMapIndex][5]][0]) {
                    GameView.killCounts[0]++;
                }
            } else if (actionId == 14) {
                GameView.canSlide = true;
                GameView.refreshStats();
                if (GameView.canSlide && GameView.checkGoal(1, 0, 0)) {
                    GameView.goalMet = true;
                }
                if (levelData[GameView.selectedMapIndex][5] < itemTable.length && actionId == itemTable[levelData[GameView.selectedMapIndex][5]][0]) {
                    GameView.killCounts[0]++;
                }
            } else {
                for (int i = 0; i < itemTable.length; i++) {
                    if (actionId == itemTable[i][0]) {
                        GameView.ammoCounts[i]++;
                        GameView.refreshStats();
                        break;
                    }
                }
            }
            GameView.removeSprite(this);
        }
    }

    /**
     * The type 3 trigger. Side 0 fires while the player's box overlaps the trigger's; side 1 fires
     * on every frame only when primaryFlag is set; other sides never fire. actionId picks the
     * effect: 2 resets an arena, 3 warps, 1 ends the level, 4 checks a goal and 5 toggles flags on
     * another actor.
     */
    private void handleTrigger() {
        boolean fired;
        if (side == 0) {
            fired = overlaps(GameView.player.bounds, bounds);
        } else if (side == 1) {
            if (!primaryFlag) {
                return;
            }
            fired = true;
        } else {
            fired = false;
        }
        switch (actionId) {
            case 0:
                if (GameView.player.actionId != 22 && GameView.player.health > 0 && fired) {
                }
                break;
            case 2:
                // The arena setup runs once each time the player moves from another trigger to
                // this one. Firing again while this trigger is the latest falls to the else branch
                // below.
                if (fired && lastTriggerId != uid) {
                    // With bit 1 set, and only after introDone, every enemy whose position lies in
                    // the box goes back to its starting action, full health and spawn point.
                    // Pickups of type 21 inside the box are removed unless their side is 1.
                    if (((flags & 1) == 1 || (flags & 3) == 3) && GameView.introDone) {
                        for (int i = 0; i < GameView.activeSprites.length; i++) {
                            if (GameView.activeSprites[i] != null && (GameView.activeSprites[i].type == 4 ||
                                    GameView.activeSprites[i].type == 23 || GameView.activeSprites[i].type == 5 ||
                                    GameView.activeSprites[i].type == 13 || GameView.activeSprites[i].type == 17 ||
                                    GameView.activeSprites[i].type == 24) &&
                                    containsPoint(GameView.activeSprites[i].posX, GameView.activeSprites[i].posY, bounds)) {
                                if (GameView.activeSprites[i].type == 4) {
                                    GameView.activeSprites[i].setAction(1);
                                } else if (GameView.activeSprites[i].type == 23) {
                                    GameView.activeSprites[i].setAction(0);
                                } else if (GameView.activeSprites[i].type == 5) {
                                    GameView.activeSprites[i].setAction(0);
                                } else if (GameView.activeSprites[i].type == 13 || GameView.activeSprites[i].type == 17 ||
                                        GameView.activeSprites[i].type == 24) {
                                    GameView.activeSprites[i].setAction(GameView.activeSprites[i].spawnAction);
                                }
                                GameView.activeSprites[i].damageDealt = GameView.activeSprites[i].hurtTimer = 0;
                                GameView.activeSprites[i].health = GameView.activeSprites[i].maxHealth;
                                GameView.activeSprites[i].posX = GameView.activeSprites[i].spawnX;
                                GameView.activeSprites[i].posY = GameView.activeSprites[i].spawnY;
                            } else if (GameView.activeSprites[i] != null && GameView.activeSprites[i].type == 21 && GameView.activeSprites[i].side != 1) {
                                GameView.removeSprite(GameView.activeSprites[i]);
                            }
                        }
                        GameView.introDone = false;
                    }
                    // With bit 2 set, spawners (type 11) inside the box are flagged 0x10 and
                    // spawning is turned on globally.
                    if ((flags & 2) == 2 || (flags & 3) == 3) {
                        GameView.spawnersActive = true;
                        for (int j = 0; j < GameView.activeSprites.length; j++) {
                            if (GameView.activeSprites[j] != null && GameView.activeSprites[j].type == 11 && containsPoint(GameView.activeSprites[j].posX, GameView.activeSprites[j].posY, bounds)) {
                                GameView.activeSprites[j].flags |= 0x10;
                            }
                        }
                    }
                    lastTriggerId = uid;
                } else if (fired && ((flags & 2) == 2 || (flags & 3) == 3)) {
                    GameView.spawnersActive = false;
                    for (int k = 0; k < GameView.activeSprites.length; k++) {
                        if (GameView.activeSprites[k] != null && GameView.activeSprites[k].type == 11 && (GameView.activeSprites[k].flags & 0x10) != 0 && containsPoint(GameView.activeSprites[k].posX, GameView.activeSprites[k].posY, bounds)) {
                            GameView.activeSprites[k].flags ^= 0x10;
                        }
                    }
                }
                break;
            case 3:
                if (fired && !GameView.transitionWin) {
                    // The warp fires only when the player moves the way the trigger's flag bits
                    // ask, for example bit 1 with velX > 0. It then stops the player, records the
                    // target actor's position and starts the transition.
                    if ((flags & 1) == 1 && GameView.player.velX > 0 || (flags & 2) == 2 && GameView.player.velX < 0 || (flags & 3) == 3 && GameView.player.velY < 0 || (flags & 4) == 4 && GameView.player.velX > 0) {
                        GameView.warpX = GameView.getSprite(spawnParam).posX;
                        GameView.warpY = GameView.getSprite(spawnParam).posY;
                        GameView.player.velY = GameView.player.velX = GameView.player.accelY = GameView.player.accelX = 0;
                        GameView.startTransition(0);
                        GameView.transitionPending = true;
                        GameView.resetInputState();
                    }
                    // Any firing of a warp trigger sets introDone, which lets the next arena
                    // trigger run its reset.
                    GameView.introDone = true;
                }
                break;
            case 1:
                // Ends the level, marks script spawnParam as done and removes the trigger.
                // levelDone stops a second firing.
                if (fired && !levelDone) {
                    GameView.endLevel();
                    GameView.markScriptDone(spawnParam);
                    GameView.removeSprite(this);
                    levelDone = true;
                }
                break;
            case 4:
                // Only counts on the map whose index equals targetX; goal (param4, param5) is
                // checked and the trigger is removed.
                if (fired && targetX == GameView.selectedMapIndex) {
                    if (GameView.checkGoal(1, param4, param5)) {
                        GameView.goalMet = true;
                    }
                    GameView.removeSprite(this);
                }
                break;
            case 5:
                // Flips 0x20 and sets 0x10 on the actor named by spawnParam, then removes the
                // trigger.
                if (fired) {
                    GameView.getSprite(spawnParam).flags ^= 0x20;
                    GameView.getSprite(spawnParam).flags |= 0x10;
                    GameView.removeSprite(this);
                }
                break;
        }
    }

    /**
     * The arguments may come in either order. They are swapped so that a is the non-player actor,
     * and a's type picks the pads. Types without a case keep zero pads, so the two outer boxes
     * equal a's box and the result is only 3 or 0.
     */
    private static int getRelativePosition(Actor a, Actor b) {
        int margin = 0;
        int offset = 0;
        int yPad = 0;
        if (b != GameView.player) {
            Actor tmp = b;
            b = a;
            a = tmp;
        }
        switch (a.type) {
            case 17:
                yPad = 96;
                margin = 140;
                offset = 60;
                break;

            case 4:
                yPad = 2;
                margin = 70;
                offset = 30;
                break;

            case 23:
                yPad = 48;
                margin = 70;
                offset = 65;
                break;

            case 5:
                yPad = 72;
                margin = 170;
                offset = 170;
                break;
        }
        int result = 0;
        // For type 4 with box x 100 to 130, the near box spans 70 to 160 and the far box 30 to
        // 200, each 2 pixels taller. A player box reaching x 75 gives 2, one reaching 40 gives 1,
        // and provided the vertical ranges meet, a farther one gives 0.
        if (overlaps(b.bounds, a.bounds)) {
            result = 3;
        } else if (overlapsRect(b.bounds, a.bounds[0] - offset, a.bounds[1] - yPad, a.bounds[2] + offset, a.bounds[3] + yPad)) {
            result = 2;
        } else if (overlapsRect(b.bounds, a.bounds[0] - margin, a.bounds[1] - yPad, a.bounds[2] + margin, a.bounds[3] + yPad)) {
            result = 1;
        }
        return result;
    }

    /**
     * Spawns a type 19 actor from image set 11. The type argument becomes its action, and it is
     * placed at (x, y) with the given facing and priority.
     */
    private Actor spawnEffectAt(int type, boolean flip, int x, int y, int pri) {
        Actor s = createActor(19, 11, type, pri, true);
        s.facingLeft = flip;
        s.posX = x;
        s.posY = y;
        return s;
    }

    /**
     * Reuses linkedEffect when there is one, so repeated calls move a single effect. Otherwise it
     * creates one at priority - 1.
     */
    private void attachEffect(int type, boolean flip, int x, int y) {
        if (linkedEffect == null) {
            int pri = priority - 1;
            if (linkedEffect != null) {
                linkedEffect = null;
            }
            linkedEffect = createActor(19, 11, type, pri, true);
        }
        linkedEffect.facingLeft = flip;
        linkedEffect.posX = x;
        linkedEffect.posY = y;
    }

    /**
     * The corners may come in either order. Every tile in the inclusive range is tested, and the
     * first with a value of at least t returns true. From (30, 10) to (70, 10) that is columns 1
     * to 2 of row 0.
     */
    private static boolean isAreaSolid(int x1, int y1, int x2, int y2, int t) {
        int left = x1 <= x2 ? x1 : x2;
        int startX = left / 24;
        left = x1 <= x2 ? x2 : x1;
        int endX = left / 24;
        left = y1 <= y2 ? y1 : y2;
        int startY = left / 24;
        left = y1 <= y2 ? y2 : y1;
        int endY = left / 24;
        for (int col = startX; col <= endX; col++) {
            for (int row = startY; row <= endY; row++) {
                if (GameView.getTile(col, row) >= t) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Edges count as inside.
     */
    private static boolean containsPoint(int x, int y, short[] box) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /**
     * True when the actor is missing, is of type 4, 23, 5 or 17, or is a type 24 with count 0 in
     * action 14.
     */
    private static boolean isNonSolid(Actor a) {
        return a == null || a.type == 4 || a.type == 23 || a.type == 5
                || a.type == 17
                || a.type == 24 && a.count == 0 && a.actionId == 14
                || a.type == 17 && a.count == 1 && a.actionId == 3;
    }

    /**
     * Edges are inclusive, so boxes that only touch overlap. A point-sized box on either side
     * never overlaps. A null or short array is caught, its trace printed, and false returned.
     */
    private static boolean overlapsRect(short[] box, int x1, int y1, int x2, int y2) {
        try {
            return box[0] <= x2 && box[2] >= x1 && box[1] <= y2 && box[3] >= y1
                    // Zero-size boxes never overlap.
                    && !(box[0] == box[2] && box[1] == box[3])
                    && !(x1 == x2 && y1 == y2);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The same test for two boxes. [0,0,10,10] and [10,5,20,15] overlap because they share x = 10;
     * [5,5,5,5] overlaps nothing.
     */
    static final boolean overlaps(short[] a, short[] b) {
        try {
            return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1]
                    && !(a[0] == a[2] && a[1] == a[3])
                    && !(b[0] == b[2] && b[1] == b[3]);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * The drops are type 21 pickups from image set 14. One action-18 pickup always drops, a second
     * with chance 5/11 and a third with chance 3/11, assuming randomRange includes both ends. An
     * extra pickup with action 0..6 drops only when the roll is 0. A negative 'action' skips the
     * guaranteed drop of that kind.
     */
    private void dropPickups(int action) {
        // createActor copies this actor's position, so every drop starts on it. Most are shifted
        // up to 30 pixels left; the random extra is shifted right.
        Actor a1 = createActor(21, 14, 18, 0, true);
        a1.posX -= GameView.randomRange(0, 30);
        if (GameView.randomRange(0, 10) < 5) {
            Actor a2 = createActor(21, 14, 18, 0, true);
            a2.posX -= GameView.randomRange(0, 30);
        }
        if (GameView.randomRange(0, 10) < 3) {
            Actor a3 = createActor(21, 14, 18, 0, true);
            a3.posX -= GameView.randomRange(0, 30);
        }
        if (GameView.randomRange(0, 10) <= 0) {
            Actor a4 = createActor(21, 14, GameView.randomRange(0, 6), 0, true);
            a4.posX += GameView.randomRange(0, 30);
        }
        if (action >= 0) {
            Actor a5 = createActor(21, 14, action, 0, true);
            a5.posX -= GameView.randomRange(0, 30);
        }
    }

    /**
     * Switches to the falling action 15 with gravity 1536. The new animation's box may have a
     * different centre, so posY shifts by the gap between the centre cached in the last step and
     * the new one. With a cached centre of 200 and a new box centred at 190, posY rises by 10,
     * which keeps the body in place.
     */
    private void startFall(int force, int dur) {
        setAction(15);
        updateBounds();
        int h = bounds[1] + bounds[3] >> 1;
        posY = centerY - h + posY;
        velY = 0;
        accelY = 1536;
    }

    /**
     * Facing left matches an actor whose x is smaller. One at the same x counts as facing only
     * when this actor faces right.
     */
    private boolean isFacing(Actor a) {
        return (a.posX < posX) == facingLeft;
    }

    /**
     * Checks the tile under the chosen bottom corner, 2 pixels above and 2 pixels below the bottom
     * edge, for tiles 2 to 5. Pushing is refused when the block would move onto one of them.
     */
    private boolean hasSlopeBelow(boolean left) {
        int t1 = GameView.getTile(bounds[left ? 0 : 2] / 24, (bounds[3] - 2) / 24);
        int t2 = GameView.getTile(bounds[left ? 0 : 2] / 24, (bounds[3] + 2) / 24);
        return t1 >= 2 && t1 <= 5 || t2 >= 2 && t2 <= 5;
    }

    /**
     * Tests the chosen side edge over the box's height, counting tiles of 6 or higher.
     */
    private boolean hasWallAt(boolean left) {
        return left ? isAreaSolid(bounds[0], bounds[1], bounds[0], bounds[3] - 1, 6) : isAreaSolid(bounds[2], bounds[1], bounds[2], bounds[3] - 1, 6);
    }

    /**
     * Links this actor with overlapping type 13 blocks that are resting or falling (actions 0 and
     * 1). Links found in the scan are also set on the block, and links that no longer hold are
     * undone on both sides. The player uses them to push, and blocks use them to stack.
     */
    private void updateLinks() {
        blockingBelow = null;
        stackedOnTop = null;
        rightWall = null;
        leftWall = null;

        for (int i = 0; i < GameView.activeSprites.length; i++) {
            if (GameView.activeSprites[i] == null ||
                    GameView.activeSprites[i].type != 13 ||
                    GameView.activeSprites[i] == this ||
                    (GameView.activeSprites[i].actionId != 0 && GameView.activeSprites[i].actionId != 1) ||
                    !overlaps(GameView.activeSprites[i].bounds, bounds)) {
                continue;
            }

            // A block counts as a side neighbour when the vertical distance between the two
            // positions is under half the block's height. Side neighbours then share the lower of
            // their two priorities.
            if (posX > GameView.activeSprites[i].posX && Math.abs(posY - GameView.activeSprites[i].posY) < (GameView.activeSprites[i].bounds[3] - GameView.activeSprites[i].bounds[1]) / 2) {
                leftWall = GameView.activeSprites[i];
                GameView.activeSprites[i].rightWall = this;
                if (GameView.activeSprites[i].type == 13 && priority != GameView.activeSprites[i].priority) {
                    if (priority < GameView.activeSprites[i].priority) {
                        GameView.activeSprites[i].priority = priority;
                    } else {
                        priority = GameView.activeSprites[i].priority;
                    }
                }
                continue;
            }
            if (posX < GameView.activeSprites[i].posX && Math.abs(posY - GameView.activeSprites[i].posY) < (GameView.activeSprites[i].bounds[3] - GameView.activeSprites[i].bounds[1]) / 2) {
                rightWall = GameView.activeSprites[i];
                GameView.activeSprites[i].leftWall = this;
                if (GameView.activeSprites[i].type == 13 && priority != GameView.activeSprites[i].priority) {
                    if (priority < GameView.activeSprites[i].priority) {
                        GameView.activeSprites[i].priority = priority;
                    } else {
                        priority = GameView.activeSprites[i].priority;
                    }
                }
                continue;
            }
            // Otherwise the actor whose top plus bottom sum is smaller is the upper one. The upper
            // block takes the lower block's priority plus one.
            if (bounds[1] + bounds[3] < GameView.activeSprites[i].bounds[3] + GameView.activeSprites[i].bounds[1]) {
                blockingBelow = GameView.activeSprites[i];
                GameView.activeSprites[i].stackedOnTop = this;
                if (GameView.activeSprites[i].type == 13) {
                    priority = GameView.activeSprites[i].priority + 1;
                }
                continue;
            }
            if (bounds[1] + bounds[3] > GameView.activeSprites[i].bounds[3] + GameView.activeSprites[i].bounds[1]) {
                stackedOnTop = GameView.activeSprites[i];
                GameView.activeSprites[i].blockingBelow = this;
                if (GameView.activeSprites[i].type == 13) {
                    GameView.activeSprites[i].priority = priority + 1;
                }
            }
        }

        // Drops each side link once the boxes separate, the neighbour is no longer on that side,
        // or the heights drift apart by half the neighbour's height.
        if (leftWall != null && (!overlaps(bounds, leftWall.bounds) || posX <= leftWall.posX || Math.abs(posY - leftWall.posY) >= (leftWall.bounds[3] - leftWall.bounds[1]) / 2)) {
            leftWall.rightWall = null;
            leftWall = null;
        }

        if (rightWall != null && (!overlaps(bounds, rightWall.bounds) || posX >= rightWall.posX || Math.abs(posY - rightWall.posY) >= (rightWall.bounds[3] - rightWall.bounds[1]) / 2)) {
            rightWall.leftWall = null;
            rightWall = null;
        }

        if (stackedOnTop != null && (!overlaps(bounds, stackedOnTop.bounds) || posY <= (stackedOnTop.bounds[3] + stackedOnTop.bounds[1]) / 2)) {
            stackedOnTop.blockingBelow = null;
            stackedOnTop = null;
        }

        // A supporting block is released once the boxes part or the actor stands on tiles.
        if (blockingBelow != null && (!overlaps(bounds, blockingBelow.bounds) || onGround)) {
            blockingBelow.stackedOnTop = null;
            blockingBelow = null;
        }
    }

    /**
     * Rebuilds the body box, then samples tiles around it. The touch flags use different
     * thresholds, so tile 6 stops a fall but not a head or a side.
     */
    private void updateTiles() {
        updateBounds();
        tileAbove = GameView.getTile(((bounds[0] + bounds[2]) / 2) / 24, bounds[1] / 24 - 1);
        tileLeft = GameView.getTile(bounds[0] / 24, (bounds[1] + bounds[3]) / 2 / 24);
        tileRight = GameView.getTile(bounds[2] / 24, (bounds[1] + bounds[3]) / 2 / 24);
        tileMidBelow = GameView.getTile(((bounds[0] + bounds[2]) / 2) / 24, (bounds[3] - 1) / 24);
        tileBelow = GameView.getTile(((bounds[0] + bounds[2]) / 2) / 24, bounds[3] / 24);
        tileBelowLeft = GameView.getTile(bounds[0] / 24, bounds[3] / 24);
        tileBelowRight = GameView.getTile(bounds[2] / 24, bounds[3] / 24);
        tileFarBelow = GameView.getTile(((bounds[0] + bounds[2]) / 2) / 24, (bounds[3] - 1) / 24 + 1);
        touchesBottom = isAreaSolid(bounds[0], bounds[3], bounds[2], bounds[3], 6);
        touchesTop = isAreaSolid(bounds[0], bounds[1], bounds[2], bounds[1], 7);
        touchesLeft = isAreaSolid(bounds[0], bounds[1], bounds[0], bounds[3] - 1, 7);
        touchesRight = isAreaSolid(bounds[2], bounds[1], bounds[2], bounds[3] - 1, 7);

        // Grounded when the bottom edge touches solid tiles with an empty centre tile but a solid
        // corner, or when a tile at or near the feet is 2 to 5. The second rule is skipped while
        // the player rises in jump actions 10 or 11, so a jump can pass up through those tiles.
        if ((touchesBottom && tileMidBelow == 0 && (tileBelowLeft >= 6 || tileBelowRight >= 6)) ||
                ((velY >= 0 || type != 0 || (actionId != 10 && actionId != 11)) &&
                        ((tileBelow >= 2 && tileBelow <= 5) ||
                                (tileMidBelow >= 2 && tileMidBelow <= 5 && velY >= 0) ||
                                (tileFarBelow >= 2 && tileFarBelow <= 5 && velY >= 0)))) {
            onGround = true;
        } else {
            onGround = false;
        }
    }

    /**
     * A single physics step: slopes adjust the velocity, acceleration is added and the velocity
     * clamped, the 8.8 position moves, and then the actor is pushed out of tiles. Some types skip
     * the collision part. Vertical push-out runs first, then horizontal, and a blocked axis has
     * its velocity and acceleration zeroed. It ends with fresh tiles, boxes and a cached centre.
     */
    private void moveAndCollide() {
        // During forcedMove only the player moves.
        if (forcedMove && this != GameView.player) {
            return;
        }

        // Drop acceleration that points the same way as the current velocity.
        if (velX > 0 && accelX > 0 || velX < 0 && accelX < 0) {
            // Example: velX 256 with accelX 256 stops, while velX -1792 with accelX 256 keeps
            // slowing down.
            accelX = 0;
            velX = 0;
        }

        // Slope tiles redirect the velocity.
        if ((type != 0 || (actionId != 10 && actionId != 11)) && type != 13) {
            // On tiles 4 or 5 velY becomes half of velX, and on 2 or 3 the negated half; velX 2048
            // on tile 4 gives velY 1024, 4 pixels down per frame. Type 13 and the rising player
            // skip this. A supporting block is released.
            if (tileBelow == 4 || tileBelow == 5 || tileMidBelow == 4 || tileMidBelow == 5 || tileFarBelow == 4 || tileFarBelow == 5) {
                velY = velX >> 1;
                accelY = 0;
                accelX = 0;
                blockingBelow = null;
            } else if (tileBelow == 3 || tileBelow == 2 || tileMidBelow == 3 || tileMidBelow == 2 || tileFarBelow == 3 || tileFarBelow == 2) {
                velY = -velX >> 1;
                accelY = 0;
                accelX = 0;
                blockingBelow = null;
            }
            // Touching the floor cancels that vertical speed, except for type 23's hop in action
            // 4.
            if (velY != 0 && touchesBottom && (type != 23 || actionId != 4)) {
                velY = 0;
            }
        }
        // Resync the sub-pixel positions with the integer positions.
        subPosX += posX - (subPosX >> 8) << 8;
        // Only the whole-pixel difference is added, so a direct change to posX or posY takes
        // effect and the fraction survives. With subPosX 0x1280 (pixel 18) and posX set to 20,
        // subPosX becomes 0x1480.
        subPosY += posY - (subPosY >> 8) << 8;
        // Integrate velocity and acceleration
        velX += accelX;
        velY += accelY;
        // Taken before the clamp, these decide below whether collision runs for each axis.
        boolean moveX = velX != 0;
        boolean moveY = velY != 0;
        // Clamp velocity to +-18 pixels (18 << 8)
        if (velX >= 4608) {
            velX = 4608;
        } else if (velX <= -4608) {
            velX = -4608;
        }
        if (velY >= 4608) {
            velY = 4608;
        } else if (velY <= -4608) {
            velY = -4608;
        }
        // Update sub-pixel and pixel positions
        subPosY += velY;
        subPosX += velX;
        posY = subPosY >> 8;
        posX = subPosX >> 8;
        // Type 12 and some type 17 actions skip tile collision
        if (type == 12
                || (type == 17 && (actionId == 8 || actionId == 5 || actionId == 6))) {
            // Type 12 and type 17 in actions 5, 6 and 8 move freely through tiles.
            return;
        }
        // A type 13 block outside resting, falling and action 11 does not move here.
        if (type == 13 && actionId != 0 && actionId != 1
                && actionId != 11) {
            return;
        }
        updateTiles();
        // Type 22 and a type 13 block in action 11 refresh their tile flags, which their own
        // update reads to detect hits, but are not pushed out.
        if (type == 22 || (type == 13 && actionId == 11)) {
            return;
        }
        // STEP-DOWN: if no solid ground directly under, drop by one tile
        if (!(velY < 0 && type == 0 && (actionId == 10 || actionId == 11))
                && (tileFarBelow >= 2 && tileFarBelow <= 5)
                && (tileBelow < 2 || tileBelow > 5)) {
            // Moving the feet down one 24-pixel tile keeps contact when the ground under the feet
            // is not 2 to 5 but the row below is. The slope code that follows then sets the exact
            // height.
            posY += 24;
            updateTiles();
        }
        // SLOPE SNAP: if we are in a slope tile, compute sub-pixel offset placement
        if (!(velY < 0 && type == 0 && (actionId == 10 || actionId == 11))
                && ((tileBelow >= 2 && tileBelow <= 5) || (tileMidBelow >= 2 && tileMidBelow <= 5))) {
            // The offset of the box centre within its tile, halved, gives 0 to 11; tile types 3, 4
            // and 5 transform it. With a centre x of 30 the offset is 6 and bits is 3. On tile 3
            // bits becomes 15, and with a bottom of 100, posY = (100 / 24 + 1) * 24 - 15 - 1 =
            // 104.
            int bits = ((bounds[0] + bounds[2]) / 2 % 24) / 2;
            if (tileBelow != 2 && tileMidBelow != 2) {
                if (tileBelow == 3 || tileMidBelow == 3) {
                    bits += 12;
                } else if (tileBelow == 4 || tileMidBelow == 4) {
                    bits = 24 - bits;
                } else if (tileBelow == 5 || tileMidBelow == 5) {
                    bits = 12 - bits;
                }
            }
            if (tileBelow >= 7) {
                posY = bounds[3] / 24 * 24 - bits - 1;
            } else {
                posY = (bounds[3] / 24 + 1) * 24 - bits - 1;
            }
            updateTiles();
        }
        // Vertical tile collision
        boolean skipX = false;
        boolean skipY = false;
        if (moveY || touchesTop || touchesBottom) {
            // How far the bottom edge sits past a tile line; with a bottom at 100, dy is 4.
            int dy = bounds[3] % 24;
            // Blocked above and below, the step is undone on both axes.
            if (touchesTop && touchesBottom) {
                posX -= velX >> 8;
                posY -= velY >> 8;
                updateTiles();
                skipX = true;
                skipY = true;
            } else if (touchesTop) {
                posX -= velX >> 8;
                posY = 24 - dy + posY;
                updateTiles();
                skipX = true;
                skipY = true;
            } else {
                if (touchesBottom) {
                    // A floor lifts the bottom back onto the tile line: 100 becomes 96.
                    posY -= dy;
                    updateTiles();
                }
                skipX = false;
                skipY = false;
            }
        }
        // Wall: clamp to tile edge
        if (moveX || tileLeft >= 7 || tileRight >= 7) {
            if (touchesLeft && touchesRight) {
                posX -= velX >> 8;
                skipY = true;
            } else if (touchesLeft) {
                posX += 24 - bounds[0] % 24 + 1;
                skipY = true;
            } else if (touchesRight) {
                posX -= bounds[2] % 24 + 1;
                skipY = true;
            }
        }
        // Zero velocities when we blocked that axis
        if (skipX) {
            velY = 0;
            accelY = 0;
        }
        if (skipY) {
            velX = 0;
            accelX = 0;
        }
        updateTiles();
        updateBounds();
        // centerX and centerY are cached from the final bounds. startFall reads centerY to keep
        // the actor's vertical centre when the animation changes.
        centerX = bounds[0] + bounds[2] >> 1;
        centerY = bounds[1] + bounds[3] >> 1;
    }

    /**
     * Checks the edge in the direction of the current velocity, or of the facing when the velocity
     * is zero.
     */
    private boolean isFacingWall() {
        return velX < 0 ? touchesLeft : velX > 0 ? touchesRight : facingLeft ? touchesLeft : touchesRight;
    }

    /**
     * Applies damage when the player's attack box hits this actor and
     * switches to the hurt or death animation for its type.
     */
    private void checkHit() {
        // During forcedMove, any on-screen actor that calls this is also hit on every 16th frame.
        if (overlaps(bounds, GameView.player.attackBounds) || (isOnScreen() && forcedMove && GameView.frameCounter % 16 == 0)) {
            // Damage is the equipped weapon's column 6 plus the level's column 3. It doubles when
            // randomRange(0, 99) is at most levelStats column 4; with an inclusive range, 9 gives
            // a 10 percent chance.
            damageDealt = weaponStats[GameView.equippedItem][6] + levelStats[GameView.levelIndex][3];
            if (GameView.randomRange(0, 99) <= levelStats[GameView.levelIndex][4]) {
                damageDealt *= 2;
            }
            health -= damageDealt;
            hurtTimer = 20;

            if (health > 0) {
                // Types 4, 23 and 5 drop their attached effect. A surviving hit switches each type
                // to its hurt action; type 17 only flinches when in actions 0, 1, 3, 12 or 13.
                if (type == 4 || type == 23 || type == 5) {
                    linkedEffect = null;
                }
                if (type == 4) {
                    setAction(3);
                } else if (type == 23) {
                    setAction(5);
                } else if (type == 5) {
                    setAction(1);
                } else if (type == 17 && (actionId == 1 || actionId == 0 || actionId == 3
                        || actionId == 13 || actionId == 12)) {
                    setAction(2);
                } else if (type == 24) {
                    setAction(2);
                }

                // The hit spray starts 30 pixels (7680 in 8.8) below the position and uses row 11
                // of effectParams. Its angle is 270 when the actor is right of the player and 180
                // otherwise.
                int angle = subPosX > GameView.player.subPosX ? 270 : 180;
                int minSpeed = GameView.effectParams[11][0] << 8;
                int maxSpeed = GameView.effectParams[11][1] << 8;
                short set = GameView.effectParams[11][2];
                short module = GameView.effectParams[11][3];
                short life = GameView.effectParams[11][4];
                short spread = GameView.effectParams[11][5];
                GameView.spawnEffect(subPosX, subPosY + 7680, 9, angle, set, module, life, spread, minSpeed, maxSpeed);
            }
            // Out of health: start the death sequence for the type, once. A dying or dead actor
            // is not counted or rewarded again.
            else if (type == 17 && actionId != 14) {
                // The kill is counted and maxHealth added to the score. The death action stops
                // this branch from firing again.
                GameView.countKill(this);
                setAction(14);
                GameView.score += maxHealth;
            } else if (type == 24 && actionId != 3) {
                GameView.countKill(this);
                GameView.score += maxHealth;
                setAction(3);
            } else if (type == 5 && actionId != 6 && actionId != 7) {
                GameView.countKill(this);
                health = -1;
                GameView.score += maxHealth;
                setAction(7);
            } else if (type == 4 && actionId != 6 && actionId != 7) {
                GameView.countKill(this);
                health = -1;
                GameView.score += maxHealth;
                setAction(7);
            } else if (type == 23 && actionId != 7 && actionId != 8) {
                health = -1;
                GameView.countKill(this);
                GameView.score += maxHealth;
                setAction(8);
            }
        }
    }

    /**
     * Clears the statics that hold actors, including GameView.player and GameView.dropHud, and
     * empties the pool.
     */
    public static final void resetStatics() {
        currentActor = null;
        pendingActor = null;
        globalCooldown = 0;
        GameView.player = null;
        GameView.dropHud = null;
        for (int i = 0; i < 32; i++) {
            actorPool[i] = null;
        }
    }

    /**
     * A projectile not in actions 0 or 1 is removed as soon as it leaves the screen or touches a
     * tile or either of the player's boxes. One in action 1 instead stops and switches to action
     * 0, which removes it when its animation ends.
     */
    private void updateProjectile() {
        if (actionId != 1 && actionId != 0 && (!isOnScreen() || tileFarBelow > 0 || touchesTop || touchesBottom
                || touchesLeft || touchesRight || overlaps(bounds, GameView.player.bounds)
                || overlaps(bounds, GameView.player.attackBounds))) {
            GameView.removeSprite(this);
        }

        switch (actionId) {
            case 1:
                // A side 1 projectile within 20 pixels of the player's x stops moving sideways. It
                // stops entirely once it is level with the player's top, bottom or body.
                if (side == 1 && Math.abs(posX - GameView.player.posX) < 20) {
                    velX = 0;
                    accelX = 0;
                    if (Math.abs(posY - GameView.player.bounds[1]) < 20 ||
                            Math.abs(posY - GameView.player.bounds[3]) < 20 ||
                            posY > GameView.player.bounds[1] && posY < GameView.player.bounds[3]) {
                        velY = 0;
                        accelY = 0;
                        setAction(0);
                    }
                }
                if (tileFarBelow <= 0 && !touchesTop && !touchesBottom && !touchesLeft && !touchesRight && !overlaps(bounds, GameView.player.bounds) && !overlaps(bounds, GameView.player.attackBounds)) {
                    break;
                }
                velY = velX = accelY = accelX = 0;
                setAction(0);
                break;

            case 0:
                if (isAnimDone()) {
                    GameView.removeSprite(this);
                }
                break;
        }
    }

    /**
     * Steers the player with the direction keys and starts a jump;
     * from action 11 a second jump costs energy.
     */
    private void handleJumpInput() {
        // A side press alone steers at 1792, which is 7 px/frame. Only a jump press starts a jump.
        if (GameView.wasKeyPressed(4112)) {
            velX = -14 << 7;
        } else if (GameView.wasKeyPressed(8256)) {
            velX = 14 << 7;
        } else if (GameView.wasKeyPressed(16398)
                && (GameView.player.actionId != 13 && GameView.player.actionId != 11 || GameView.player.actionId == 11 && energy >= energyCost[1])) {
            // The second jump from action 11 costs energyCost[1] and launches at 14 px/frame,
            // where the first jump launches at 18. Both rise against gravity 486: 4608 / 486 gives
            // about 10 frames of rise, after which actions 11 and 13 raise gravity to 1536.
            if (GameView.player.actionId == 11 && energy >= energyCost[1]) {
                energy -= energyCost[1];
                setAction(13);
                if (GameView.wasKeyPressed(4114)) {
                    velX = -14 << 7;
                } else if (GameView.wasKeyPressed(8264)) {
                    velX = 14 << 7;
                }
                velY = -14 << 8;
                accelX = 0;
                accelY = 486;
            } else {
                if (GameView.wasKeyPressed(4114)) {
                    velX = -14 << 7;
                } else if (GameView.wasKeyPressed(8264)) {
                    velX = 14 << 7;
                }
                velY = -4608;
                accelX = 0;
                accelY = 486;
                setAction(10);
            }
            // A side press opposite to the facing turns the player.
            if ((!facingLeft && GameView.wasKeyPressed(4114))
                    || (facingLeft && GameView.wasKeyPressed(8264))) {
                facingLeft = !facingLeft;
            }
        }
    }

    /**
     * The new actor copies this actor's position and facing. It gets uid -1 and distance band 0,
     * loads image set imgIndex directly rather than through typeIndexMap, and is registered as a
     * sprite only when register is true.
     */
    public final Actor createActor(int type, int imgIndex, int action, int priority, boolean register) {
        Actor a = new Actor();
        a.uid = -1;
        a.distanceBand = 0;
        a.type = type;
        a.animation = GameView.loadAnimation(imgIndex);
        a.setAction(action);
        a.priority = priority;
        a.posX = posX;
        a.posY = posY;
        a.facingLeft = facingLeft;
        a.updateBounds();
        if (register) {
            GameView.registerSprite(a);
        }
        return a;
    }

    final void setAction(int num) {
        // Numbers outside the animation's groups are rejected with a log line. Without an
        // animation only negative numbers are rejected.
        if (num < 0 || animation != null && num >= animation.groupSizes.length) {
            System.out.println("ERROR: Anim out of range ! at UID:" + uid + ",AType:" + type);
            return;
        }
        if (type == 0 && GameView.player != null && this == GameView.player &&
                GameView.leftHud != null && GameView.rightHud != null) {
            // For the player, actions 0 to 3 drive both HUD actors; the right one is offset by the
            // weapon's column 1. Every other action shows HUD actions 4 and 16.
            if (num == 0 || num == 1 || num == 2 || num == 3) {
                GameView.leftHud.setAction(num);
                GameView.rightHud.setAction(weaponStats[GameView.equippedItem][1] + num);
            } else {
                GameView.leftHud.setAction(4);
                GameView.rightHud.setAction(16);
            }
        }
        // In game state 6, any action call on types 4, 23 or 5 resets the alert state, even when
        // the action does not change.
        if (GameView.gameState == 6 && (type == 4 || type == 23 || type == 5)) {
            GameView.setAlertState(0);
        }
        // Only a real change resets the frame counters, clears the pause bit 0x40 and marks the
        // boxes for refresh. Repeating the same action keeps the animation running.
        if (num != actionId) {
            prevAction = actionId;
            actionId = num;
            frameIndex = 0;
            subFrame = 0;
            frameTotal = 0;
            flags &= ~0x40;
            needsRefresh = true;
            if (animation != null) {
                animFrameCount = animation.getGroupSize(actionId);
            }
        }
    }

    /**
     * A non-negative subFrame draws the current frame of group actionId with the camera offset.
     * Negative values fall back to drawing by actionId or by frameIndex.
     */
    final void draw(int offX, int offY)
            throws IOException {
        if (animation == null) {
            return;
        }
        if (subFrame >= 0) {
            animation.draw(graphics, actionId, frameIndex, posX, posY, flags, offX, offY);
        } else if (actionId >= 0) {
            animation.draw(graphics, actionId, posX, posY, flags);
        } else if (frameIndex >= 0) {
            animation.draw(graphics, frameIndex, posX, posY, flags, offX, offY);
        }
    }

    /**
     * True on the last frame of the group at its final tick. With a delay of 3 that is subFrame 2,
     * the tick before advanceFrame would wrap. With a delay of 0 it is true as soon as the last
     * frame is reached. It needs a non-null animation.
     */
    final boolean isAnimDone() {
        boolean done = false;
        if (frameIndex == animation.getGroupSize(actionId) - 1) {
            int delay = animation.getAnimDelay(actionId, frameIndex);
            if (delay == 0) {
                done = true;
            } else if (subFrame == --delay) {
                done = true;
            }
        }
        return done;
    }

    /**
     * Kind 0 shifts the priority by val. Kind 1 clears 0x20 for val 1, sets it for 0 and sets 0x10
     * for 2. Kind 2 removes the actor.
     */
    final void applyEffect(int type, int val) {
        switch (type) {
            case 0:
                if (val != 0) {
                    priority += val;
                }
                break;

            case 1:
                if (val == 1) {
                    flags &= -33;
                } else if (val == 0) {
                    flags |= 0x20;
                } else if (val == 2) {
                    flags |= 0x10;
                }
                break;

            case 2:
                GameView.removeSprite(this);
                break;
        }
    }

    /**
     * Returns without advancing while paused by 0x40, without an animation, with a negative
     * subFrame, or on a frame whose delay is 0, which therefore holds. With a delay of 3, subFrame
     * counts 1, 2, 3, and then the next frame starts at 0, wrapping to frame 0 after the last.
     */
    final void advanceFrame() {
        if ((flags & 0x40) != 0 || animation == null || subFrame < 0) {
            return;
        }
        int delay = animation.getAnimDelay(actionId, frameIndex);
        if (delay == 0) {
            return;
        }
        subFrame++;
        frameTotal++;
        if (delay <= subFrame) {
            subFrame = 0;
            frameIndex++;
            if (frameIndex >= animation.getGroupSize(actionId)) {
                frameIndex = 0;
            }
        }
    }

    public final short[] updateBounds() {
        // Triggers, areas and zones keep the fixed box made in the constructor.
        if (type == 10 || type == 3 || type == 7) {
            return bounds;
        }
        needsRefresh = false;
        if (bounds == null) {
            bounds = new short[4];
            attackBounds = new short[4];
            extendedBounds = new short[4];
        }
        if (animation != null) {
            if (subFrame >= 0) {
                // The animation fills three boxes relative to the position: layer 0 is the body, 1
                // the attack box and -1 the extended box. They are then shifted to world
                // coordinates.
                animation.getGroupBounds(bounds, actionId, frameIndex, 0, flags, 0, 0);
            } else if (actionId >= 0) {
                animation.getFrameBounds(bounds, actionId);
            } else if (frameIndex >= 0) {
                animation.getBoundsInRange(bounds, frameIndex, 0, flags, 0, 0);
            }
            if (subFrame >= 0) {
                animation.getGroupBounds(attackBounds, actionId, frameIndex, 1, flags, 0, 0);
            } else {
                animation.getBoundsInRange(attackBounds, actionId, 1, flags, 0, 0);
            }
            if (subFrame >= 0) {
                animation.getGroupBounds(extendedBounds, actionId, frameIndex, -1,
                        flags, 0, 0);
            } else {
                animation.getBoundsInRange(extendedBounds, actionId, -1, flags, 0, 0);
            }
        }
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;
        attackBounds[0] += posX;
        attackBounds[1] += posY;
        attackBounds[2] += posX;
        attackBounds[3] += posY;
        extendedBounds[0] += posX;
        extendedBounds[1] += posY;
        extendedBounds[2] += posX;
        extendedBounds[3] += posY;
        return bounds;
    }

    /**
     * Type 12 counts as on-screen. Others first get a band, the vertical offset from the view
     * centre divided by 120 plus the horizontal offset divided by 160; offsets of 330 and 50 give
     * 2 + 0 = 2. Only within distanceScale is the box tested. Type 7 tests overlap with the player
     * instead of the view.
     */
    public final boolean isOnScreen() {
        boolean onScreen = false;
        if (type == 12) {
            onScreen = true;
        } else {
            int i = posX - (GameView.cameraX + 160);
            int j = posY - (GameView.cameraY + 120);
            int k = j >= 0 ? j : -j;
            j = i >= 0 ? i : -i;
            distanceBand = k / 120 + j / 160;
            if (distanceBand <= distanceScale) {
                updateBounds();
                if (type == 7) {
                    if (bounds == null) {
                        onScreen = true;
                    } else {
                        onScreen = overlaps(GameView.player.bounds, bounds);
                    }
                } else if (useAltCheck && (type == 10 || type == 3)) {
                    onScreen = overlaps(GameView.viewRect, bounds);
                } else {
                    onScreen = overlaps(GameView.viewRect, extendedBounds);
                }
            }
        }
        return onScreen;
    }

    /**
     * Starts at the 18 px/frame cap and runs full physics steps until the actor lands or stops
     * moving, so it reaches the floor within one call. Each step also applies velX.
     */
    public final void fallToGround() {
        if (forcedMove && this != GameView.player) {
            return;
        }
        velY = 0x1200;
        for (int tmpY = 0; ; ) {
            moveAndCollide();
            if (tmpY == posY || onGround) {
                break;
            }
            tmpY = posY;
        }
    }

    public final boolean updateAndDraw()
            throws IOException {
        // An actor flagged 0x10 is drawn only while on screen; frames still advance below either
        // way.
        if ((flags & 0x10) == 0 || isOnScreen()) {

            // Enemy types draw with palette 0 on each frame.
            if (type == 4) {
                animation.paletteIndex = 0;
            }

            if (type == 23) {
                animation.paletteIndex = 0;
            }

            if (type == 5) {
                animation.paletteIndex = 0;
            }

            if (type == 17) {
                animation.paletteIndex = 0;
            }

            if (type == 24) {
                animation.paletteIndex = 0;
            }

            // Type 1 recolours by the weapon's column 0 and type 2 takes its palette from column
            // 2, as long as column 0 is not negative.
            if (type == 1) {
                int remapIndex = weaponStats[GameView.equippedItem][0];
                if (remapIndex >= 0) {
                    animation.setRemapIndex(remapIndex);
                    animation.useRemap = true;
                } else {
                    animation.useRemap = false;
                }
            }

            if (type == 2) {
                if (weaponStats[GameView.equippedItem][0] >= 0) {
                    animation.paletteIndex = weaponStats[GameView.equippedItem][2];
                }
            }

            if (type == 0) {
                // Trail poses are drawn inverted with tint 188 before the player and reset
                // afterwards. A pose with x = 0 counts as empty and is skipped.
                for (int k = 0; k < 4; k++) {
                    // Up to four past poses are drawn as a trail. Outside forced moves, only poses
                    // whose action is in trailActions are shown.
                    if (!GameView.isScriptRunning() && poseHistory != null && poseHistory[k][0] != 0 && poseHistory[k][0] != 0) {
                        if (!forcedMove) {
                            boolean found = false;
                            for (int l = 0; l < trailActions.length; l++) {
                                if (trailActions[l] == this.poseHistory[k][2]) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                animation.inverted = true;
                            } else {
                                continue;
                            }
                        } else {
                            animation.inverted = true;
                        }

                        animation.tintValue = tintLevels[0]; // 188.
                        animation.draw(graphics, poseHistory[k][2], poseHistory[k][3], poseHistory[k][0], poseHistory[k][1], flags, GameView.cameraX, GameView.cameraY);
                        animation.inverted = false;
                        animation.shadowed = false;
                    }
                }

            }
            // Bit 0x80 hides the actor, but its animation still advances.
            if ((flags & 0x80) == 0) {
                draw(GameView.cameraX, GameView.cameraY);
            }
        }

        // During a cutscene only actors using sprites[3] keep animating.
        if (!GameView.cutsceneActive || animation == GameView.sprites[3]) {
            advanceFrame();
        }
        return true;
    }

    /**
     * Detaches the effect and nulls its boxes; overlaps then treats those boxes as never
     * overlapping.
     */
    public final void releaseLinked() {
        if (linkedEffect != null) {
            linkedEffect.bounds = null;
            linkedEffect.attackBounds = null;
            linkedEffect.extendedBounds = null;
            linkedEffect.linkedEffect = null;
            linkedEffect = null;
        }
    }

    /**
     * The per-frame update. Moving types take a physics step first, then the type switch runs its
     * state machine against the fresh tile flags. At the end the boxes are rebuilt if the action
     * changed, and the facing is copied into flags bit 1 for drawing.
     */
    public final void update() {
        if (!inputLocked && (type == 0 || type == 4 || type == 23 || type == 17
                || type == 24 || type == 12 || type == 22 || type == 5
                || type == 13 && (actionId == 0 || actionId == 1 || actionId == 11))) {
            moveAndCollide();
        }
        if (inputLocked && type != 0) {
            return;
        }
        dispatch:
        switch (type) {
            case 0:
                if (GameView.transitionReversed) {
                    break;
                }

                // Unlike other actors, the player is held in action 5 throughout the special
                // attack.
                if (forcedMove && GameView.player.actionId != 5) {
                    GameView.player.setAction(5);
                }
                if (actorsFrozen && inputLocked) {
                    velY = velX = 0;
                    if (GameView.wasKeyPressed(4112) || GameView.isKeyDown(4112)) {
                        posX -= 20;
                    } else if (GameView.wasKeyPressed(8256) || GameView.isKeyDown(8256)) {
                        posX += 20;
                    } else if (GameView.wasKeyPressed(16388) || GameView.isKeyDown(16388)) {
                        posY -= 20;
                    } else if (GameView.wasKeyPressed(33024) || GameView.isKeyDown(33024)) {
                        posY += 20;
                    }
                    blockingBelow = null;
                    leftWall = null;
                    rightWall = null;
                    break;
                }
                if (GameView.transitionRunning) {
                    GameView.player.accelY = GameView.player.velY = GameView.player.accelX = GameView.player.velX = 0;
                    GameView.player.setAction(5);
                }
                if (globalCooldown > 0) {
                    globalCooldown--;
                }
                // Health at or below zero starts the dying action 22 once; 22 and 23 are excluded
                // so it does not restart.
                if (health <= 0 && actionId != 22 && actionId != 23) {
                    setAction(22);
                }

                // A supporting block that slid away stops the player's sideways motion.
                if (blockingBelow != null && !overlaps(bounds, blockingBelow.bounds)) {
                    blockingBelow = null;
                    accelX = velX = 0;
                }

                // When the level completes, action 26 plays with effect 7 drawn one priority above
                // the player. The flag is consumed here.
                if (GameView.levelComplete && !forcedMove) {
                    setAction(26);
                    attachEffect(7, true, posX, posY);
                    linkedEffect.priority = priority + 1;
                    GameView.levelComplete = false;
                }

                // Regains 1 energy every third frame, 10 per 30 frames, while alive and below the
                // maximum.
                if (health > 0 && energy < maxEnergy && GameView.frameCounter % 3 == 0) {
                    energy++;
                }

                updateLinks();

                switch (actionId) {
                    case 0:
                        accelY = accelX = velY = velX = 0;
                        if (isAnimDone()) {
                            setAction(9);
                        }
                        break;
                    // Air attacks return to the air: 1 goes to 11 and 14 to 13.
                    case 1:
                    case 14:
                        if (isAnimDone()) {
                            if (actionId == 1) {
                                setAction(11);
                            } else {
                                setAction(13);
                            }
                        }
                        break;

                    case 2:
                        accelY = accelX = velY = velX = 0;
                        if (isAnimDone()) {
                            // Holding attack with energyCost[4] turns the finished attack into the
                            // charged action 20; otherwise it settles into 5.
                            if (GameView.isKeyDown(65568) && energy >= energyCost[4]) {
                                energy -= energyCost[4];
                                setAction(20);
                                GameView.resetInputState();
                                shootCooldown = 10;
                            } else {
                                setAction(5);
                            }
                        }
                        break;

                    case 3:
                        if (isAnimDone()) {
                            setAction(5);
                        }
                        break;

                    // Only the clones from the special attack use action 4. Finishing it ends
                    // forcedMove and removes the clone.
                    case 4:
                        if (isAnimDone()) {
                            forcedMove = false;
                            GameView.removeSprite(this);
                        }
                        break;

                    case 7:
                        // Action 7 falls through into the ground states and takes their input.
                        walkFrames++;

                    case 5:
                    case 6:
                    case 9:
                        if (actionId == 9) {
                            accelY = accelX = velY = velX = 0;
                        }
                        if (forcedMove) {
                            velX = 0;
                        } else {
                            handlePlayerInput();
                        }
                        break;

                    case 10:
                        // A jump started from 9 under a ceiling tile is cancelled back into 9.
                        if (tileAbove >= 7 && prevAction == 9) {
                            setAction(9);
                            accelY = accelX = velY = velX = 0;
                        }
                        if (isAnimDone()) {
                            setAction(11);
                            blockingBelow = null;
                        }
                        break;

                    case 11:
                    case 13:
                        // Once the rise is over, gravity rises to 1536, which makes the fall
                        // quicker than the rise.
                        if (velY >= 0) {
                            accelY = 1536;
                        }
                        if (GameView.hasAirControl) {
                            handleJumpInput();
                        }
                        if (GameView.wasKeyPressed(65568) && energy >= energyCost[0]) {
                            energy -= energyCost[0];
                            setAction(1);
                        } else if (GameView.wasKeyPressed(33024) && energy >= energyCost[0]) {
                            energy -= energyCost[0];
                            setAction(14);
                        }
                        if (!onGround && blockingBelow == null) {
                            break;
                        }
                        // On a block, the feet snap to its top, and all motion stops in the
                        // landing action 12.
                        if (blockingBelow != null) {
                            posY = blockingBelow.bounds[1];
                            accelY = velY = 0;
                        }
                        accelY = accelX = velY = velX = 0;

                        setAction(12);
                        break;

                    case 12:
                        velX = velY = accelY = 0;
                        // Any key in mask 94324 cuts the landing short into normal input.
                        if (GameView.isKeyDown(94324)) {
                            linkedEffect = null;
                            handlePlayerInput();
                            break;
                        }
                        if (GameView.wasKeyPressed(16398)) {
                            handleJumpInput();
                        } else if (isAnimDone()) {
                            linkedEffect = null;
                            setAction(touchesTop ? 9 : 5);
                        }
                        break;

                    case 15:
                        // While falling with no support the speed is forced to the 18 px/frame cap
                        // each frame.
                        if (!onGround && blockingBelow == null) {
                            velY = 0x1200;
                            accelY = 1536;
                            break;
                        }
                        if (blockingBelow != null) {
                            posY = blockingBelow.bounds[1];
                            accelY = velY = 0;
                        }
                        setAction(12);
                        break;

                    case 16:
                    case 17:
                        // A dash that meets a linked block stops and snaps beside it: half the
                        // player's width out from the block's edge, with a one-pixel overlap so
                        // the link holds.
                        if (velX < 0 && leftWall != null || velX > 0 && rightWall != null) {
                            accelX = velX = 0;
                            if (leftWall != null) {
                                posX = leftWall.bounds[2] + (bounds[2] - bounds[0]) / 2 - 1;
                            }
                            if (rightWall != null) {
                                posX = rightWall.bounds[0] - (bounds[2] - bounds[0]) / 2 + 1;
                            }
                        }
                        if (!onGround && blockingBelow == null) {
                            startFall(0, 15);
                        }
                        if (isAnimDone()) {
                            setAction(5);
                        }
                        break;

                    case 18:
                        // A slide can turn into attack 19 for energyCost[3]; 18 then falls into
                        // 19's check.
                        if (GameView.wasKeyPressed(65568) && energy >= energyCost[3]) {
                            energy -= energyCost[3];
                            setAction(19);
                        }

                    case 19:
                        if (isAnimDone()) {
                            setAction(9);
                        }
                        break;

                    case 20:
                        accelY = accelX = velY = velX = 0;
                        // Stays while the countdown lasts and attack is held; ends sooner when
                        // attack is released, then plays 3.
                        if (shootCooldown-- >= 0 && !GameView.wasKeyReleased(65568)) {
                            break;
                        }
                        GameView.vibrate(2);
                        setAction(3);
                        break;

                    case 21:
                        velY = velX = accelY = accelX = 0;
                        if (!isAnimDone()) {
                            break;
                        }
                        if (onGround) {
                            setAction(5);
                        } else {
                            setAction(15);
                        }
                        break;

                    case 22:
                        velX >>= 2;
                        velY = accelY = 0;

                        if (isAnimDone()) {
                            setAction(23);
                        }
                        // Leaves the whole type switch, so a dying player skips the hazard check,
                        // the damage scan and the trail update.
                        break dispatch;

                    case 23:
                        // When death ends, a five-second countdown and the losing transition
                        // start; transitionActive keeps them from restarting.
                        if (isAnimDone() && !GameView.transitionActive) {
                            GameView.transitionWin = false;
                            GameView.transitionReady = true;
                            GameView.transitionActive = true;
                            GameView.countdownSeconds = 5;
                            GameView.countdownStartMs = System.currentTimeMillis();
                            GameView.transitionRunning = false;
                        }
                        break;

                    case 24:
                        // Pushing ends when no block is linked or the boxes part.
                        if (leftWall == null && rightWall == null || leftWall != null && !overlaps(bounds, leftWall.bounds)
                                || rightWall != null && !overlaps(bounds, rightWall.bounds)) {
                            if (leftWall != null) {
                                leftWall = null;
                            }
                            if (rightWall != null) {
                                rightWall = null;
                            }
                            setAction(5);
                            GameView.resetInputState();
                            break;
                        }
                        if (leftWall != null && rightWall == null && facingLeft) {
                            boolean slope = leftWall.hasSlopeBelow(true);
                            boolean blocked = leftWall.hasWallAt(true);
                            // A left push needs the left key, support, a block with nothing beyond
                            // it and nothing on top, no ramp or wall at its far edge, and canPush.
                            // Releasing the key stands the player beside the block. A blocked push
                            // just holds the player against it.
                            if (!GameView.wasKeyPressed(4112) && !GameView.isKeyDown(4112) || !onGround && blockingBelow == null
                                    || leftWall.leftWall != null || leftWall.stackedOnTop != null || slope || blocked || !GameView.canPush) {
                                if (!GameView.wasKeyPressed(4112) && !GameView.isKeyDown(4112)) {
                                    velY = velX = 0;
                                    posX = leftWall.bounds[2] + (bounds[2] - bounds[0]) / 2 - 1;
                                    setAction(5);
                                    break;
                                }
                                if (!slope && !blocked && leftWall.leftWall == null && leftWall.stackedOnTop == null && GameView.canPush) {
                                    break;
                                }
                                velY = velX = 0;
                                posX = leftWall.bounds[2] + (bounds[2] - bounds[0]) / 2 - 1;
                                break;
                            }
                            // The block is placed so the two boxes just meet: with a player 20
                            // wide and a block 24 wide, its centre is 22 pixels left. The player
                            // moves at 3 px/frame.
                            leftWall.posX = posX - (bounds[2] - bounds[0] + leftWall.bounds[2] - leftWall.bounds[0]) / 2;
                            velX = -0x300;
                            break;
                        }
                        if (leftWall == null && rightWall != null && !facingLeft) {
                            boolean slope = rightWall.hasSlopeBelow(false);
                            boolean blocked = rightWall.hasWallAt(false);
                            if (!GameView.wasKeyPressed(8256) && !GameView.isKeyDown(8256) || !onGround && blockingBelow == null
                                    || rightWall.rightWall != null || rightWall.stackedOnTop != null || slope || blocked || !GameView.canPush) {
                                if (!GameView.wasKeyPressed(8256) && !GameView.isKeyDown(8256)) {
                                    velY = velX = 0;
                                    posX = rightWall.bounds[0] - (bounds[2] - bounds[0]) / 2 + 1;
                                    setAction(5);
                                    break;
                                }
                                if (!slope && !blocked && rightWall.rightWall == null && rightWall.stackedOnTop == null && GameView.canPush) {
                                    break;
                                }
                                velY = velX = 0;
                                posX = rightWall.bounds[0] - (bounds[2] - bounds[0]) / 2 + 1;
                                break;
                            }
                            rightWall.posX = posX + (bounds[2] - bounds[0] + rightWall.bounds[2] - rightWall.bounds[0]) / 2;
                            velX = 768;
                        }
                        break;

                    case 26:
                        velY = velX = accelY = accelX = 0;
                        if (isAnimDone()) {
                            GameView.levelComplete = false;
                            setAction(5);
                        }
                        break;

                    default:
                        if (isAnimDone()) {
                            handlePlayerInput();
                        }
                        break;
                }

                // Tile 8 under or at the player kills at once.
                if (tileBelow == 8 || GameView.getTile(posX / 24, posY / 24) == 8) {
                    velY = 0;
                    accelY = 0;
                    setAction(22);
                    break;
                }

                // Each frame, every listed enemy whose attack box overlaps the player's body deals
                // damage again, and sets the player's hurt action 21.
                for (int j = 0; j < GameView.spriteCount; j++) {
                    if (GameView.sortedSprites[j] == null || GameView.player.health <= 0) {
                        continue;
                    }
                    // Health and energy are clamped to their maximums while scanning.
                    if (GameView.player.health > GameView.player.maxHealth) {
                        GameView.player.health = GameView.player.maxHealth;
                    }
                    if (GameView.player.energy > GameView.player.maxEnergy) {
                        GameView.player.energy = GameView.player.maxEnergy;
                    }
                    if (GameView.sortedSprites[j].type != 4 && GameView.sortedSprites[j].type != 23 && GameView.sortedSprites[j].type != 5
                            && GameView.sortedSprites[j].type != 17 && GameView.sortedSprites[j].type != 24
                            && GameView.sortedSprites[j].type != 12 && GameView.sortedSprites[j].type != 22
                            && (GameView.sortedSprites[j].type != 19 || GameView.sortedSprites[j].actionId != 3)
                            || GameView.sortedSprites[j].attackBounds == null
                            || !overlaps(GameView.player.bounds, GameView.sortedSprites[j].attackBounds)) {

                        if (GameView.sortedSprites[j].type == 19 && GameView.sortedSprites[j].actionId == 3 && GameView.sortedSprites[j].attackBounds != null && overlaps(GameView.player.bounds, GameView.sortedSprites[j].attackBounds)) {

                            // Damage is power raised by the map's percentage: power 10 at 20
                            // percent gives 10 * 120 / 100 = 12.
                            damageDealt = GameView.sortedSprites[j].power
                                    * (levelData[GameView.selectedMapIndex][9] + 100) / 100;
                            GameView.player.health -= damageDealt;
                            hurtTimer = 20;
                            GameView.player.setAction(21);
                            GameView.vibrate(1);
                        } else if (GameView.sortedSprites[j].type == 13 && (GameView.sortedSprites[j].actionId == 8 || GameView.sortedSprites[j].actionId == 7 || GameView.sortedSprites[j].actionId == 5 || GameView.sortedSprites[j].actionId == 6) && GameView.sortedSprites[j].attackBounds != null && overlaps(GameView.player.bounds, GameView.sortedSprites[j].attackBounds)) {

                            // A type 13 in actions 5 to 8 whose attack box touches the player
                            // deals a flat 1.
                            damageDealt = 1;
                            GameView.player.health -= damageDealt;
                            hurtTimer = 20;
                            GameView.player.setAction(21);
                            GameView.vibrate(1);
                        }
                    } else {
                        damageDealt = GameView.sortedSprites[j].power
                                * (levelData[GameView.selectedMapIndex][9] + 100) / 100;
                        GameView.player.health -= damageDealt;
                        hurtTimer = 20;
                        GameView.player.setAction(21);
                        GameView.vibrate(1);
                    }
                }

                if (GameView.player.health < 0) {
                    GameView.player.health = 0;
                }

                if (poseHistory == null) {
                    poseHistory = new int[4][4];
                }
                // This test is true on every frame, so each update stores the newest pose and
                // pushes the oldest out.
                if (GameView.frameCounter % 1 == 0) {
                    for (int l = 3; l > 0; l--) {
                        poseHistory[l][0] = poseHistory[l - 1][0];
                        poseHistory[l][1] = poseHistory[l - 1][1];
                        poseHistory[l][2] = poseHistory[l - 1][2];
                        poseHistory[l][3] = poseHistory[l - 1][3];
                    }

                    poseHistory[0][0] = posX;
                    poseHistory[0][1] = posY;
                    poseHistory[0][2] = actionId;
                    poseHistory[0][3] = frameIndex;
                }

                break;
            case 7:
                // A type 7 area marks param1 when the player enters on a matching map, or on any
                // map when targetX is -1. Only on the matching map is it removed once the player
                // has left.
                if (bounds != null) {
                    if ((targetX == GameView.selectedMapIndex || targetX == -1) && overlaps(GameView.player.bounds, bounds)) {
                        param1 = 1;
                    }
                    if (param1 == 1 && targetX == GameView.selectedMapIndex && !overlaps(GameView.player.bounds, bounds)) {
                        GameView.removeSprite(this);
                    }
                }
                break;

            case 10:
                updateCameraZone();
                break;

            case 12:
                updateBounds();

                // Type 12 bobs: a velY that hits the ±4608 cap gets a reversing acceleration of
                // 768. From 4608 it takes 12 frames to reach -4608.
                if (velY > 0 && velY >= 4608) {
                    accelY = -768;
                } else if (velY < 0 && velY <= -4608) {
                    accelY = 768;
                }
                if (velY == 0 && accelY == 0) {
                    velY = 4608;
                    accelY = -768;
                }
                // Removed once more than 320 pixels past the player in its direction of travel, or
                // when the player's attack box touches it.
                if (this.posX > GameView.player.posX + 320 && velX > 0 || this.posX < GameView.player.posX - 320 && velX < 0 || overlaps(bounds, GameView.player.attackBounds)) {
                    GameView.removeSprite(this);
                }
                break;

            case 11:
                // param2 is the spawn interval in frames and is used as a divisor, so it must not
                // be zero. Each spawn moves at param1 px/frame and copies the spawner's health and
                // power.
                if (GameView.frameCounter % param2 == 0 && GameView.spawnersActive) {
                    Actor s = createActor(12, 8, 0, 100, true);
                    s.velX = param1 << 8;
                    s.flags = 16;
                    s.health = health;
                    s.power = power;
                }
                break;

            case 13:
                // Blocks link only while resting (0) or falling (1).
                if (actionId == 0 || actionId == 1) {
                    updateLinks();
                }
                switch (actionId) {
                    case 0:
                        if (!onGround && blockingBelow == null) {
                            setAction(1);
                        }
                        break;

                    // A falling block drops straight down under gravity 1536, with no side links,
                    // until tiles or another block hold it.
                    case 1:
                        if (blockingBelow != null) {
                            setAction(0);
                            accelY = accelX = velY = velX = 0;
                            break;
                        }
                        if (onGround) {
                            setAction(0);
                            accelY = accelX = velY = velX = 0;
                            break;
                        }
                        velX = 0;
                        accelY = 1536;
                        rightWall = null;
                        leftWall = null;
                        break;

                    case 3:
                        // The player's attack breaks a block in action 3. With an inclusive range,
                        // half of the breaks leave a gold pickup.
                        if (overlaps(GameView.player.attackBounds, bounds)) {
                            setAction(4);
                        }
                        break;

                    case 4:
                        if (isAnimDone()) {
                            if (GameView.randomRange(0, 9) < 5) {
                                Actor p = createActor(21, 14, 18, 0, true);
                                p.posX += GameView.randomRange(0, 30);
                            }
                            setAction(23);
                        }
                        break;

                    case 5:
                        // Actions 5 and 6 cycle every 44 frames; side 0 switches at tick 0 and
                        // side 1 at tick 22, so the two sides alternate half a cycle apart.
                        // Actions 7 and 8 repeat the same pattern.
                        if ((side == 1 && GameView.frameCounter % 44 == 22)
                                || (side == 0 && GameView.frameCounter % 44 == 0)) {
                            setAction(6);
                        }
                        break;

                    case 6:
                        if ((side == 1 && GameView.frameCounter % 44 < 22)
                                || (side == 0 && GameView.frameCounter % 44 > 22)) {
                            setAction(5);
                        } else if (isAnimDone()) {
                            setAction(5);
                        }
                        break;

                    case 7:
                        if ((side == 1 && GameView.frameCounter % 44 == 22)
                                || (side == 0 && GameView.frameCounter % 44 == 0)) {
                            setAction(8);
                        }
                        break;

                    case 8:
                        if ((side == 1 && GameView.frameCounter % 44 < 22)
                                || (side == 0 && GameView.frameCounter % 44 > 22)) {
                            setAction(7);
                        } else if (isAnimDone()) {
                            setAction(7);
                        }
                        break;

                    case 9:
                        velY = 0;
                        // Waits in 9 until something sets 0x10, for example a flag-toggling
                        // trigger.
                        if (isAnimDone() && (flags & 0x10) == 16) {
                            setAction(10);
                        }
                        break;

                    case 10:
                        velY = 0;
                        if (isAnimDone()) {
                            setAction(11);
                        }
                        break;

                    case 11:
                        // Falls at 15 px/frame while on screen and clear of tiles and the player,
                        // then stops in 12.
                        if (isOnScreen() && tileFarBelow <= 0 && !touchesBottom && !overlaps(bounds, GameView.player.bounds) && !overlaps(bounds, GameView.player.attackBounds)) {
                            velY = 3840;
                        } else {
                            setAction(12);
                            velY = 0;
                        }
                        break;

                    case 12:
                        velY = 0;
                        if (isAnimDone()) {
                            setAction(23);
                        }
                        break;
                }
                break;

            case 19:
                if (isAnimDone()) {
                    GameView.removeSprite(this);
                }
                break;

            case 21:
                collectItem();
                break;

            case 22:
                updateProjectile();
                break;

            case 5:
                updateBounds();
                // Type 5 turns to face the player only while the player is within range.
                relation = getRelativePosition(GameView.player, this);

                if (!isFacing(GameView.player) && relation > 0) {
                    facingLeft = !facingLeft;
                }

                updateLinks();

                switch (actionId) {
                    case 0:
                        velX = 0;
                        if (!onGround) {
                            fallToGround();
                        }

                        if (isFacing(GameView.player)) {
                            // Touching the player while grounded makes it back away (4), unless
                            // the tile under its back corner is empty while it stands on solid
                            // ground, which would be a ledge. Within the near margin a 3-in-10
                            // roll throws (2); otherwise within range it approaches (3) with the
                            // matching ledge check ahead.
                            if (relation >= 3 && onGround && (!facingLeft || tileBelowRight != 0 || tileBelow < 6)
                                    && (facingLeft || tileBelowLeft != 0 || tileBelow < 6)) {
                                setAction(4);
                                break;
                            }
                            if (relation >= 2 && GameView.randomRange(0, 9) < 3) {
                                setAction(2);
                                break;
                            }
                            if (relation > 0 && onGround && (!facingLeft || tileBelowLeft != 0 || tileBelow < 6)
                                    && (facingLeft || tileBelowRight != 0 || tileBelow < 6)) {
                                setAction(3);
                            }
                        }
                        break;

                    case 3:
                        velX = facingLeft ? -512 : 512;
                        // The approach stops at a ledge ahead: the front corner tile is empty
                        // while the tile under it is solid.
                        if (onGround && (facingLeft && tileBelowLeft == 0 && tileBelow >= 6 || !facingLeft
                                && tileBelowRight == 0 && tileBelow >= 6)) {
                            velX = 0;
                            setAction(0);
                        }
                        if (leftWall != null && velX < 0 || rightWall != null && velX > 0) {
                            accelX = velX = 0;
                        }
                        if (!onGround || blockingBelow == null) {
                            fallToGround();
                        }

                        if (isAnimDone()) {
                            if (relation >= 2 && GameView.randomRange(0, 9) < 3) {
                                setAction(2);
                            } else if (relation == 0 || velX == 0) {
                                setAction(0);
                            }
                        }
                        break;

                    case 4:
                        velX = facingLeft ? 512 : -512;
                        if (onGround && (facingLeft && tileBelowRight == 0 && tileBelow >= 6 || !facingLeft
                                && tileBelowLeft == 0 && tileBelow >= 6)) {
                            velX = 0;
                            setAction(0);
                        }
                        if (relation == 1) {
                            setAction(3);
                        }
                        if (leftWall != null && velX < 0 || rightWall != null && velX > 0) {
                            accelX = 0;
                            velX = 0;
                        }
                        if (!onGround || blockingBelow == null) {
                            fallToGround();
                        }

                        if (isAnimDone()) {
                            if (relation >= 2 && GameView.randomRange(0, 9) < 3) {
                                setAction(2);
                            } else if (relation == 0 || velX == 0) {
                                setAction(0);
                            }
                        }
                        break;

                    case 1:
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;

                    case 2:
                        velX = 0;
                        if (frameIndex == 7) {
                            // While on frame 7 it throws in an arc: 3 px/frame forward, 20
                            // px/frame up, gravity 588.
                            Actor particle = createActor(22, 13, 1, 99, true);

                            particle.posX = attackBounds[0];
                            particle.posY = attackBounds[1];
                            particle.velX = facingLeft ? -768 : 768;
                            particle.velY = -5120;
                            particle.accelY = 588;
                            particle.power = power;
                        }

                        if (isAnimDone()) {
                            setAction(4);
                        }
                        break;

                    case 7:
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                        if (isAnimDone()) {
                            spawnEffectAt(2, false, posX, posY, priority - 1);
                            spawnEffectAt(1, false, posX, posY, priority - 2);
                            dropPickups(dropAction);
                            setAction(6);
                        }
                        break;
                }

                checkHit();
                break;

            // Types 1 and 2 copy the player's position and facing on each frame.
            case 1:
                // Follows the player's position and facing.
                facingLeft = GameView.player.facingLeft;
                posX = GameView.player.posX;
                posY = GameView.player.posY;
                break;

            case 2:
                // Same positional follow as type 1.
                facingLeft = GameView.player.facingLeft;
                posX = GameView.player.posX;
                posY = GameView.player.posY;
                break;

            case 17:
                updateBossAi();
                break;

            case 24:
                updateFlyerAi();
                break;

            case 4:
                updateBounds();
                relation = getRelativePosition(GameView.player, this);

                // Type 4 turns to face the player only within range and not while touching.
                if (!isFacing(GameView.player) && relation > 0 && relation != 3) {
                    facingLeft = !facingLeft;
                }

                updateLinks();

                switch (actionId) {
                    case 0:
                    case 1:
                    case 2:
                        if (!onGround && blockingBelow == null) {
                            fallToGround();
                        }

                        // Grounded walkers turn at a ledge, at a wall, or at a block on the facing
                        // side.
                        if (onGround && (facingLeft && tileBelowLeft == 0 && tileBelow >= 6 || !facingLeft
                                && tileBelowRight == 0 && tileBelow >= 6 || leftWall != null && facingLeft
                                || rightWall != null && !facingLeft || facingLeft && touchesLeft || !facingLeft
                                && touchesRight)) {
                            facingLeft = !facingLeft;
                        }

                        if (actionId == 1) {
                            velX = facingLeft ? -512 : 512;
                        } else if (actionId == 2) {
                            velX = facingLeft ? -1024 : 1024;
                        } else if (actionId == 0) {
                            velX = 0;
                        }

                        if (relation == 3) {
                            if (actionId != 2) {
                                setAction(2);
                            }
                        } else if (relation == 2) {
                            if (GameView.randomRange(0, 10) < 3) {
                                setAction(4);
                            }
                        } else if (relation == 1) {
                            if (actionId != 2) {
                                setAction(2);
                            }
                        } else if (relation == 0) {
                            // The patrol range is counted in whole tiles from spawn. With targetX
                            // 3 and rangeX 5, offsets -3 to 5 are allowed, so 6 tiles right (144
                            // pixels) turns it back left, because facingLeft is set when the
                            // offset is not negative.
                            int offset = (posX - spawnX) / 24;
                            if (hasWallAhead() || offset < -targetX || offset > rangeX) {
                                facingLeft = offset >= 0;
                                velX = facingLeft ? -512 : 512;
                            }
                            if (actionId != 1 && GameView.randomRange(0, 10) > 3) {
                                setAction(1);
                            }
                        }
                        break;

                    case 3:
                        velX = 0;

                        if (isAnimDone()) {
                            setAction(0);
                            facingLeft = !facingLeft;
                        }
                        break;

                    case 4:
                        velX = 0;

                        if (isAnimDone()) {
                            setAction(1);
                        }
                        break;

                    case 7:
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        accelX = 0;
                        if (isAnimDone()) {
                            spawnEffectAt(2, false, posX, posY, priority - 1);
                            spawnEffectAt(1, false, posX, posY, priority - 2);
                            dropPickups(dropAction);
                            setAction(6);
                        }
                        break;
                }

                checkHit();
                break;

            case 23:
                updateBounds();
                relation = getRelativePosition(GameView.player, this);
                // Type 23 keeps its facing during actions 3 and 4.
                if (!isFacing(GameView.player) && relation > 0 && relation != 3
                        && actionId != 4 && actionId != 3) {
                    facingLeft = !facingLeft;
                }
                updateLinks();

                switch (actionId) {
                    case 8:
                        accelY = 0;
                        accelX = 0;
                        velY = 0;
                        velX = 0;
                        if (isAnimDone()) {
                            spawnEffectAt(2, false, posX, posY, priority - 1);
                            spawnEffectAt(1, false, posX, posY, priority - 2);
                            dropPickups(dropAction);
                            setAction(7);
                        }
                        break;

                    case 2:
                        velX = 0;
                        if (isAnimDone()) {
                            setAction(1);
                        }
                        break;

                    case 3:
                        if (!onGround && blockingBelow == null) {
                            break;
                        }
                        accelY = 0;
                        setAction(1);
                        break;

                    case 4:
                        // The hop launches at tick 1 of frame 0 at 5 px/frame forward and 9 up,
                        // with no gravity. When the animation ends, gravity 486 takes over in
                        // action 3, which lands into 1.
                        if (frameIndex == 0 && subFrame == 1) {
                            velX = facingLeft ? -1280 : 1280;
                            velY = -2304;
                            accelY = 0;
                            accelX = 0;
                        }
                        if (isAnimDone()) {
                            velY = 0;
                            accelX = 0;
                            velX = 0;
                            accelY = 486;
                            setAction(3);
                        }
                        break;

                    case 5:
                        velX = 0;
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;

                    case 0:
                    case 1:
                        if (!onGround && blockingBelow == null) {
                            fallToGround();
                        }

                        if (onGround && (facingLeft && tileBelowLeft == 0 && tileBelow >= 6 || !facingLeft
                                && tileBelowRight == 0 && tileBelow >= 6 || leftWall != null && facingLeft
                                || rightWall != null && !facingLeft || facingLeft && touchesLeft || !facingLeft
                                && touchesRight)) {
                            facingLeft = !facingLeft;
                        }

                        if (actionId == 1) {
                            velX = facingLeft ? -1024 : 1024;
                        } else if (actionId == 0) {
                            velX = 0;
                        }

                        if (relation == 3) {
                            if (actionId != 1) {
                                setAction(1);
                            }
                        } else if (relation == 2) {
                            // Two separate rolls: with inclusive ranges, 2 in 10 hop, then 4 in 10
                            // of the rest pause in 2, and the remainder walk.
                            if (GameView.randomRange(0, 9) < 2) {
                                setAction(4);
                            } else if (GameView.randomRange(0, 9) < 4) {
                                setAction(2);
                            } else if (actionId != 1) {
                                setAction(1);
                            }
                        } else if (relation == 1) {
                            if (actionId != 1) {
                                setAction(1);
                            }
                        } else if (relation == 0) {
                            int offset = (posX - spawnX) / 24;
                            if (hasWallAhead() || offset < -targetX || offset > rangeX) {
                                facingLeft = offset >= 0;
                                velX = facingLeft ? -512 : 512;
                            }
                            if (actionId != 1 && GameView.randomRange(0, 10) > 4) {
                                setAction(1);
                            }
                        }
                        break;
                }
                checkHit();
                break;

            case 3:
                handleTrigger();
                break;
        }

        // An action change during this update rebuilds the boxes now, so collision checks in the
        // same frame see the new animation's boxes.
        if (needsRefresh) {
            updateBounds();
        }

        // Bit 1 mirrors drawing and boxes; -2 clears only that bit.
        if (facingLeft) {
            flags |= 1;
        } else {
            flags &= -2;
        }
    }
}
