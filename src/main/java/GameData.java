/**
 * The game's constant tables. Actor reads them as its own (it implements this interface) and
 * Sprite reads frameRemaps. The values are the plainest that let every rule of the code run.
 */
interface GameData {
    /**
     * One row per map: [5] the row of itemTable that is the map's goal item, [6] and [7] the
     * kind and number of the map's goal (see GameView.checkGoal), [9] the difficulty percent
     * that scales enemy health and contact damage.
     */
    int[][] levelData = {
            {0, 0, 0, 0, 0, 7, 1, 3, 0, 20},
    };

    /** One row per item: [0] the pickup action it stands for. Rows 0..6 are ammo, row 7 the goal. */
    int[][] itemTable = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {17}};

    /**
     * One row per weapon: [0] the remap index of the left weapon layer (-1 none), [1] the first
     * action of the right weapon layer, [2] the palette of the right layer, [6] the damage.
     */
    int[][] weaponStats = {
            {0, 0, 0, 0, 0, 0, 10},
    };

    /**
     * One row per level: [0] the player's maximum health, [1] maximum energy, [3] the damage
     * bonus and [4] the critical chance in percent.
     */
    int[][] levelStats = {
            {100, 60, 0, 2, 10},
    };

    /** Energy for attack, double jump, dash, slide attack, charged shot and burst. */
    int[] energyCost = {2, 6, 6, 4, 10, 30};

    /** Per remap index, the {from, to} module pairs drawn in place of each other. */
    int[][][] frameRemaps = {
            {{0, 1}},
    };
}
