import javax.microedition.lcdui.Graphics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Random;

/**
 * The game screen. It owns the world of the current map (tiles, actors, camera), runs the game
 * one frame at a time for the handset and keeps the player's stats. Everything is static, as
 * Actor reads it.
 */
final class GameView {
    static final int SCREEN_WIDTH = 320;
    static final int SCREEN_HEIGHT = 240;
    static final int TILE = 24;
    /** Frames of each half of a transition. */
    static final int TRANSITION_FRAMES = 8;

    // The world: the current map and its actors.
    static int selectedMapIndex;
    static int mapWidth;
    static int mapHeight;
    /**
     * Empty until a map loads; mapWidth and mapHeight are then 0, so getTile returns 0 for every
     * cell.
     */
    static byte[] tiles = new byte[0];
    static Sprite[] sprites = new Sprite[18];
    /**
     * A null slot is free. The slots keep their actors across frames, and sortedSprites is the
     * draw order rebuilt from them each frame.
     */
    static Actor[] activeSprites = new Actor[128];
    static Actor[] sortedSprites = new Actor[128];
    static int spriteCount;
    static Actor player;
    static Actor leftHud;
    static Actor rightHud;
    static Actor dropHud;
    static Actor lastSprite;
    static Actor focusSprite;
    static int frameCounter;

    // The camera and its limits; a limit or target of 0 is not set.
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraMinX;
    static int cameraMaxX;
    static int cameraMinY;
    static int cameraMaxY;
    static short[] viewRect = new short[4];

    // Keys, a bit per handset key: down now, went down and went up since the last frame.
    static int keysDown;
    static int keysPressed;
    static int keysReleased;

    // The player's stats.
    static int gold;
    static int[] killCounts = new int[2];
    static int[] ammoCounts = new int[GameData.itemTable.length];
    static boolean canPush;
    static boolean hasAirControl;
    static boolean canSlide;
    static boolean canDash;
    static int score;
    static int levelIndex;
    static int equippedItem;

    // The state of the map: goals, zones, transitions and the countdown to the next load.
    static boolean goalMet;
    static boolean introDone;
    static boolean spawnersActive;
    static boolean cutsceneActive;
    static boolean levelComplete;
    static boolean transitionRunning;
    static boolean transitionReversed;
    static boolean transitionPending;
    static boolean transitionActive;
    static boolean transitionWin;
    static boolean transitionReady;
    static int transitionFrames;
    static int warpX;
    static int warpY;
    static int countdownSeconds;
    static long countdownStartMs;
    static int gameState;
    static int alertState;
    /**
     * Stays -1 until markScriptDone records an id; loadMap does not reset it.
     */
    static int scriptDone = -1;

    /** Row 11 is the hit spark: min speed and max speed (px a frame), sprite set, module, life in frames, spread in degrees. */
    static short[][] effectParams = new short[12][];
    /**
     * Positions and speeds are in 1/256 px, as drawSparks shifts them right by 8. A slot whose
     * life is 0 or less is free.
     */
    static int[] sparkX = new int[32];
    static int[] sparkY = new int[32];
    static int[] sparkVelX = new int[32];
    static int[] sparkVelY = new int[32];
    static int[] sparkLife = new int[32];
    static int[] sparkSet = new int[32];
    static int[] sparkModule = new int[32];

    /**
     * Replaceable, so a seeded generator makes spark spreads repeat.
     */
    static Random random = new Random();
    // Surface heights at the left and right edge of slope tiles 2..5, as Actor's slope snap puts them.
    private static final int[] slopeLeft = {0, 0, 0, 12, 24, 12};
    private static final int[] slopeRight = {0, 0, 12, 24, 12, 0};

    static {
        effectParams[11] = new short[]{2, 5, 11, 0, 6, 120};
    }

    private GameView() {
    }

    /**
     * Loads map index from its text resource: width and height, a row of tile digits per tile
     * row, then one actor record a line. The player's stats and abilities carry over.
     */
    static void loadMap(int index) throws IOException {
        selectedMapIndex = index;
        // Actor's statics are reset before any record of the new map becomes an Actor.
        Actor.resetStatics();
        Actor.levelDone = false;
        // Slots, sparks, camera limits and map flags are cleared. Gold, kills, ammo, abilities,
        // score and levelIndex carry over.
        for (int i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
            sortedSprites[i] = null;
        }
        for (int i = 0; i < sparkLife.length; i++) {
            sparkLife[i] = 0;
        }
        spriteCount = 0;
        leftHud = rightHud = focusSprite = null;
        cameraTargetX = cameraTargetY = cameraMinX = cameraMaxX = cameraMinY = cameraMaxY = 0;
        spawnersActive = goalMet = levelComplete = false;
        transitionRunning = transitionReversed = transitionPending = transitionActive = transitionWin = false;

        // Map 0 is "/map0.txt" at the classpath root. When the map is missing this throws with the
        // old map already cleared.
        InputStream resource = GameView.class.getResourceAsStream("/map" + index + ".txt");
        if (resource == null) {
            throw new IOException("no map " + index);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(resource, "US-ASCII"));
        try {
            String[] size = in.readLine().trim().split("\\s+");
            mapWidth = Integer.parseInt(size[0]);
            mapHeight = Integer.parseInt(size[1]);
            // Row-major: with mapWidth 40, column 3 of row 2 is index 83.
            tiles = new byte[mapWidth * mapHeight];
            for (int row = 0; row < mapHeight; row++) {
                String line = in.readLine();
                for (int col = 0; col < mapWidth; col++) {
                    // Each character minus '0' is the tile, so '8' gives 8. A row shorter than
                    // mapWidth, or a missing row, throws.
                    tiles[row * mapWidth + col] = (byte) (line.charAt(col) - '0');
                }
            }
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] numbers = line.trim().split("\\s+");
                // A blank or space-only line trims and splits to one empty string and is skipped.
                if (numbers[0].length() == 0) {
                    continue;
                }
                // Actor reads up to index 15 of a record; the rest stay 0.
                short[] record = new short[Math.max(16, numbers.length)];
                for (int i = 0; i < numbers.length; i++) {
                    record[i] = Short.parseShort(numbers[i]);
                }
                Actor a = new Actor(record);
                registerSprite(a);
                // When several records share type 0, 1 or 2, the last one read wins.
                if (a.type == 0) {
                    player = a;
                } else if (a.type == 1) {
                    leftHud = a;
                } else if (a.type == 2) {
                    rightHud = a;
                }
            }
        } finally {
            in.close();
        }
        lastSprite = player;
        // refreshStats needs the new player, and the maxima must be set before health and energy
        // are filled to them.
        refreshStats();
        player.health = player.maxHealth;
        player.energy = player.maxEnergy;
        introDone = true;
        updateCamera();
    }

    /** Loads sprite set index once, from its resource in Sprite's own format. */
    static Sprite loadAnimation(int index) {
        // Cached only after a complete load, so a failed load is tried again on the next call.
        if (sprites[index] == null) {
            try {
                InputStream in = GameView.class.getResourceAsStream("/sprite" + index + ".bin");
                if (in == null) {
                    throw new IOException("no sprite set " + index);
                }
                byte[] data = in.readAllBytes();
                in.close();
                Sprite s = new Sprite();
                // The left weapon layer draws its modules through GameData.frameRemaps.
                s.useRemap = index == 1;
                s.load(data, 0);
                s.buildFrameImages(0, 0, -1, -1, false);
                sprites[index] = s;
            } catch (IOException e) {
                // Unchecked, so callers need no throws clause; the failure reaches the frame that
                // asked for the set.
                throw new UncheckedIOException(e);
            }
        }
        return sprites[index];
    }

    /** The tile at (col, row), 0 outside the map. */
    static int getTile(int col, int row) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
            return 0;
        }
        return tiles[row * mapWidth + col];
    }

    /** Runs one frame: the actors' rules, transitions, the camera, then the drawing. */
    static void frame(Graphics g) throws IOException {
        frameCounter++;
        // Set only while the actors' rules run, and cleared before drawing.
        Actor.useAltCheck = true;
        // Slot order, not priority: an actor registered during this loop into a later slot runs
        // this frame, into an earlier slot next frame.
        for (int i = 0; i < activeSprites.length; i++) {
            Actor a = activeSprites[i];
            // Actors with flag 0x10 run only while on screen.
            if (a != null && ((a.flags & 0x10) == 0 || a.isOnScreen())) {
                a.update();
            }
        }
        Actor.useAltCheck = false;
        // Cleared on the frame the count reaches 0; a count already at 0 never clears forcedMove
        // here.
        if (Actor.forcedMoveTime > 0 && --Actor.forcedMoveTime == 0) {
            Actor.forcedMove = false;
        }

        // Two halves of TRANSITION_FRAMES frames each, with a pending warp at the turn: 8 frames
        // out, warp, 8 frames back.
        if ((transitionRunning || transitionReversed) && --transitionFrames <= 0) {
            if (transitionRunning) {
                transitionRunning = false;
                transitionReversed = true;
                transitionFrames = TRANSITION_FRAMES;
                if (transitionPending) {
                    player.posX = warpX;
                    player.posY = warpY;
                    transitionPending = false;
                }
            } else {
                transitionReversed = false;
            }
        }
        // Wall-clock time, so the wait does not depend on the frame rate; the long product cannot
        // overflow. loadMap clears transitionActive, so this loads once.
        if (transitionActive && System.currentTimeMillis() - countdownStartMs >= countdownSeconds * 1000L) {
            // A won map goes on to the next one, map 0 after the last; a lost one starts again.
            loadMap(transitionWin ? (selectedMapIndex + 1) % GameData.levelData.length : selectedMapIndex);
        }

        // After the rules and any reload, so drawing sees this frame's positions and the new map.
        updateCamera();
        sortSprites();

        g.setColor(0x5078b4);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawTiles(g);
        Actor.graphics = g;
        // Entries are null where removeSprite ran this frame. Flag 0x20 keeps an actor from
        // drawing.
        for (int i = 0; i < spriteCount; i++) {
            Actor a = sortedSprites[i];
            if (a != null && (a.flags & 0x20) == 0) {
                a.updateAndDraw();
            }
        }
        drawSparks(g);
        // Pressed and released bits last one frame, until every actor has seen them; keysDown
        // persists.
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Centres the view on the focus sprite's box, or else on the player. A camera target holds
     * its axis instead, and the limits clamp the view.
     */
    static void updateCamera() {
        if (focusSprite != null) {
            cameraX = (focusSprite.bounds[0] + focusSprite.bounds[2]) / 2 - SCREEN_WIDTH / 2;
            cameraY = (focusSprite.bounds[1] + focusSprite.bounds[3]) / 2 - SCREEN_HEIGHT / 2;
        } else {
            // A player at x 620 gives cameraX 460.
            cameraX = player.posX - SCREEN_WIDTH / 2;
            cameraY = player.posY - SCREEN_HEIGHT / 2;
        }
        // A target overrides the centring on its own axis only; a target of 0 counts as unset.
        if (cameraTargetX != 0) {
            cameraX = cameraTargetX - SCREEN_WIDTH / 2;
        }
        if (cameraTargetY != 0) {
            cameraY = cameraTargetY - SCREEN_HEIGHT / 2;
        }
        // Max is applied before min, so min wins when the limits are closer than a screen: max 300
        // and min 100 give -20, then 100.
        if (cameraMaxX != 0 && cameraX + SCREEN_WIDTH > cameraMaxX) {
            cameraX = cameraMaxX - SCREEN_WIDTH;
        }
        if (cameraMinX != 0 && cameraX < cameraMinX) {
            cameraX = cameraMinX;
        }
        if (cameraMaxY != 0 && cameraY + SCREEN_HEIGHT > cameraMaxY) {
            cameraY = cameraMaxY - SCREEN_HEIGHT;
        }
        if (cameraMinY != 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        }
        // Cast to short, so coordinates beyond 32767 wrap.
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + SCREEN_WIDTH);
        viewRect[3] = (short) (cameraY + SCREEN_HEIGHT);
    }

    /** Rebuilds sortedSprites: the live actors by rising priority, so higher ones draw on top. */
    static void sortSprites() {
        spriteCount = 0;
        for (int i = 0; i < activeSprites.length; i++) {
            Actor a = activeSprites[i];
            if (a == null) {
                continue;
            }
            int j = spriteCount++;
            // The strict comparison keeps equal priorities in slot order. Null slots are skipped,
            // so live actors fill 0..spriteCount-1.
            while (j > 0 && sortedSprites[j - 1].priority > a.priority) {
                sortedSprites[j] = sortedSprites[j - 1];
                j--;
            }
            sortedSprites[j] = a;
        }
    }

    private static void drawTiles(Graphics g) {
        // floorDiv rounds down: cameraX -5 gives column -1, where / gives 0. Cells outside the map
        // read as 0 and draw nothing.
        int firstCol = Math.floorDiv(cameraX, TILE);
        int firstRow = Math.floorDiv(cameraY, TILE);
        // SCREEN_HEIGHT / TILE is 10, so 11 rows are drawn, enough when the view starts up to 23
        // px into a row.
        for (int row = firstRow; row <= firstRow + SCREEN_HEIGHT / TILE; row++) {
            for (int col = firstCol; col <= firstCol + SCREEN_WIDTH / TILE; col++) {
                int tile = getTile(col, row);
                int x = col * TILE - cameraX;
                int y = row * TILE - cameraY;
                // Two triangles fill from the bottom edge up to the surface line. Tile 3 rises
                // from 12 px at its left edge to 24 at its right.
                if (tile >= 2 && tile <= 5) {
                    int bottom = y + TILE;
                    g.setColor(0x6a8c3a);
                    g.fillTriangle(x, bottom, x + TILE, bottom, x + TILE, bottom - slopeRight[tile]);
                    g.fillTriangle(x, bottom, x, bottom - slopeLeft[tile], x + TILE, bottom - slopeRight[tile]);
                } else if (tile == 6) {
                    g.setColor(0xa07040);
                    g.fillRect(x, y, TILE, 6);
                } else if (tile >= 7) {
                    g.setColor(tile == 8 ? 0xc02020 : 0x707070);
                    g.fillRect(x, y, TILE, TILE);
                }
            }
        }
    }

    /** Draws each live spark as one module of its sprite set, then moves it on. */
    private static void drawSparks(Graphics g) throws IOException {
        for (int i = 0; i < sparkLife.length; i++) {
            if (sparkLife[i] > 0) {
                // Drawn before it moves, so its first frame shows the spawn point; life 6 draws it
                // 6 times.
                loadAnimation(sparkSet[i]).draw(g, sparkModule[i], (sparkX[i] >> 8) - cameraX, (sparkY[i] >> 8) - cameraY, 0);
                sparkX[i] += sparkVelX[i];
                sparkY[i] += sparkVelY[i];
                sparkLife[i]--;
            }
        }
    }

    /**
     * The hit spark: count particles from sub-pixel (x, y) flying out within spread degrees
     * around angle, at minSpeed..maxSpeed sub-pixels a frame, each drawn for life frames.
     */
    static void spawnEffect(int x, int y, int count, int angle, int set, int module, int life, int spread, int minSpeed, int maxSpeed) {
        // Free slots are taken from the start; once all 32 are live, the rest of count is dropped.
        for (int i = 0; i < sparkLife.length && count > 0; i++) {
            if (sparkLife[i] <= 0) {
                // Integer halving: spread 120 gives offsets -60..60 around angle. Screen y grows
                // downward, so angle 90 points down.
                double direction = Math.toRadians(angle + randomRange(-spread / 2, spread / 2));
                int speed = randomRange(minSpeed, maxSpeed);
                sparkX[i] = x;
                sparkY[i] = y;
                // Truncated toward zero, so an axis component under 1 sub-pixel becomes 0.
                sparkVelX[i] = (int) (Math.cos(direction) * speed);
                sparkVelY[i] = (int) (Math.sin(direction) * speed);
                sparkLife[i] = life;
                sparkSet[i] = set;
                sparkModule[i] = module;
                count--;
            }
        }
    }

    static void registerSprite(Actor a) {
        // When all 128 slots are taken the actor is only logged, and it never runs or draws.
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i] == null) {
                activeSprites[i] = a;
                return;
            }
        }
        System.out.println("ERROR: no free sprite slot for type " + a.type);
    }

    static void removeSprite(Actor a) {
        // Clears every slot holding a, and also its draw-order entry, so drawing skips it this
        // frame.
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i] == a) {
                activeSprites[i] = null;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sortedSprites[i] == a) {
                sortedSprites[i] = null;
            }
        }
    }

    /**
     * First match in slot order; null when no live actor has uid.
     */
    static Actor getSprite(int uid) {
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i] != null && activeSprites[i].uid == uid) {
                return activeSprites[i];
            }
        }
        return null;
    }

    /** An enemy was killed; it stays registered for its death animation. */
    static void countKill(Actor a) {
        killCounts[1]++;
    }

    static void setFocus(Actor a) {
        focusSprite = a;
        lastSprite = a;
    }

    static void clearFocus() {
        focusSprite = null;
    }

    /** Sets the player's maxima from the current level's stats. */
    static void refreshStats() {
        // Only the maxima change; a levelIndex past the end of levelStats throws.
        player.maxHealth = GameData.levelStats[levelIndex][0];
        player.maxEnergy = GameData.levelStats[levelIndex][1];
    }

    /** True when the map's goal is of kind with a number in first..last. */
    static boolean checkGoal(int kind, int first, int last) {
        // Both ends are included: with kind 1 and number 3, checkGoal(1, 0, 5) is true and
        // checkGoal(1, 4, 5) is false.
        int[] level = GameData.levelData[selectedMapIndex];
        return level[6] == kind && level[7] >= first && level[7] <= last;
    }

    /** Starts the short transition; there is one kind. */
    static void startTransition(int kind) {
        // Called mid-transition, it starts again from a full first half; it does not set
        // transitionPending.
        transitionRunning = true;
        transitionReversed = false;
        transitionFrames = TRANSITION_FRAMES;
    }

    /** The map is won: the victory pose, then after a countdown the next map. */
    static void endLevel() {
        levelComplete = true;
        transitionWin = true;
        transitionActive = true;
        countdownSeconds = 3;
        countdownStartMs = System.currentTimeMillis();
    }

    static void markScriptDone(int id) {
        scriptDone = id;
    }

    /** The game has no scripts; only a cutscene would count. */
    static boolean isScriptRunning() {
        return cutsceneActive;
    }

    static void setAlertState(int state) {
        alertState = state;
    }

    /** a..b, both ends included. */
    static int randomRange(int a, int b) {
        // If b is below a, nextInt throws; randomRange(-60, 60) draws from 121 values.
        return a + random.nextInt(b - a + 1);
    }

    static void vibrate(int level) {
        Phone.vibrate(level * 100);
    }

    /** The key's bit: '0'..'9' bits 0..9, '*' 10, '#' 11, left 12, right 13, up 14, down 15, fire 16. */
    private static int keyBit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (keyCode - '0');
        }
        switch (keyCode) {
            case '*':
                return 1 << 10;
            case '#':
                return 1 << 11;
            case -3:
                return 1 << 12;
            case -4:
                return 1 << 13;
            case -1:
                return 1 << 14;
            case -2:
                return 1 << 15;
            case -5:
                return 1 << 16;
            default:
                // Unmapped codes give 0, so pressing them changes no state.
                return 0;
        }
    }

    static void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysDown |= bit;
        // A press and a release in the same frame both stay set, so wasKeyPressed still sees a tap
        // until frame clears it.
        keysPressed |= bit;
    }

    static void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        keysDown &= ~bit;
        keysReleased |= bit;
    }

    /** A key of mask is down now. */
    static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    /** A key of mask went down since the last frame. */
    static boolean wasKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /** A key of mask went up since the last frame. */
    static boolean wasKeyReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    static void resetInputState() {
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
    }
}
