/**
 * The game's tables. Every upgrade table is indexed by its level, and its length caps the level.
 */
public final class GameData {

    /**
     * [difficulty][endless level 0..8]: target step, spawn interval (ms), then the weights of group
     * kinds 10 to 15.
     */
    public static final int[][][] levelConfig = {
            {{4000, 14000, 2, 6, 2, 0, 0, 0}, {5000, 13000, 2, 5, 2, 1, 0, 1}, {6000, 12500, 2, 4, 2, 2, 0, 1},
                    {7000, 12000, 1, 4, 2, 2, 1, 2}, {8000, 11500, 1, 3, 3, 2, 1, 2}, {9000, 11000, 1, 3, 3, 2, 2, 2},
                    {10000, 10500, 1, 3, 3, 3, 2, 2}, {11000, 10000, 1, 2, 3, 3, 2, 3}, {12000, 9500, 1, 2, 3, 3, 3, 3}},
            {{5000, 12000, 2, 5, 2, 1, 0, 1}, {6000, 11500, 2, 4, 2, 2, 1, 1}, {7000, 11000, 1, 4, 2, 2, 1, 2},
                    {8000, 10500, 1, 3, 3, 2, 1, 2}, {9000, 10000, 1, 3, 3, 2, 2, 2}, {10000, 9500, 1, 3, 3, 3, 2, 2},
                    {11000, 9000, 1, 2, 3, 3, 2, 3}, {12000, 8500, 1, 2, 3, 3, 3, 3}, {13000, 8000, 1, 2, 3, 3, 3, 4}},
            {{6000, 10000, 1, 4, 2, 2, 1, 2}, {7000, 9500, 1, 3, 3, 2, 1, 2}, {8000, 9000, 1, 3, 3, 2, 2, 2},
                    {9000, 8500, 1, 3, 3, 3, 2, 2}, {10000, 8000, 1, 2, 3, 3, 2, 3}, {11000, 7500, 1, 2, 3, 3, 3, 3},
                    {12000, 7000, 1, 2, 3, 3, 3, 4}, {13000, 6500, 1, 2, 3, 4, 3, 4}, {14000, 6000, 1, 2, 4, 4, 3, 4}}};
    /**
     * [layout][difficulty]: seats of tables 0..5 (0: none), the count of tables an upgrade may
     * add, those tables (-1 ends the list) and their seats.
     */
    public static final int[][][] tableSeats = {
            {{2, 4, 0, 4, 0, 0, 3, 2, 4, 5, -1, -1, 2, 4, 6, 0, 0}, {2, 4, 0, 0, 4, 0, 3, 2, 3, 5, -1, -1, 4, 2, 6, 0, 0},
                    {2, 0, 0, 4, 0, 0, 4, 1, 2, 4, 5, -1, 4, 2, 4, 6, 0}},
            {{4, 4, 2, 0, 0, 0, 3, 3, 4, 5, -1, -1, 4, 6, 2, 0, 0}, {4, 2, 0, 4, 0, 0, 3, 2, 4, 5, -1, -1, 4, 6, 2, 0, 0},
                    {2, 4, 0, 0, 0, 0, 4, 2, 3, 4, 5, -1, 4, 2, 6, 4, 0}},
            {{4, 4, 4, 2, 0, 0, 2, 4, 5, -1, -1, -1, 6, 4, 0, 0, 0}, {4, 2, 4, 0, 2, 0, 2, 3, 5, -1, -1, -1, 6, 4, 0, 0, 0},
                    {4, 4, 0, 2, 0, 0, 3, 2, 4, 5, -1, -1, 6, 4, 2, 0, 0}},
            {{6, 4, 4, 2, 2, 0, 1, 5, -1, -1, -1, -1, 6, 0, 0, 0, 0}, {4, 4, 6, 2, 0, 0, 2, 4, 5, -1, -1, -1, 4, 6, 0, 0, 0},
                    {4, 6, 2, 0, 2, 0, 2, 3, 5, -1, -1, -1, 4, 6, 0, 0, 0}}};
    /**
     * Walking speed per speed level, in tenths of a pixel per 10 ms.
     */
    public static final int[] speeds = {100, 120, 140, 165};
    /**
     * The kitchen's time for a meal (ms) per meal level.
     */
    public static final int[] waitTimes = {5000, 4000, 3000, 2000};
    /**
     * How fast patience runs out (%) per patience level.
     */
    public static final int[] patienceRates = {100, 85, 70, 55};
    /**
     * Points per served kind: 0 an order taken, 1 a drink, 2 a meal, 3 a bill, 4 a table cleared,
     * 5 money at the till.
     */
    public static final int[] points = {50, 50, 100, 100, 50, 20};
    /**
     * Three per extra station level: the ms the waiter needs there before it works, the patience it
     * then gives every group in the queue, and the ms between two gifts.
     */
    public static final int[] effectTable = {0, 0, 0, 2500, 1, 3000, 2000, 1, 2500, 1500, 2, 2500, 1000, 2, 2000, 1000, 3, 2000};
    /**
     * Decor: the bonus (%) on what the groups pay, per decor level.
     */
    public static final int[] decorBonuses = {0, 10, 20, 35};
    /**
     * Two per tray level: the meals the tray holds, and the ms the kitchen needs to put one on it.
     */
    public static final int[] trayValues = {0, 0, 1, 3000, 2, 2500, 3, 2000};
    /**
     * The intro text of each level (strings 131..170) and the text after a pass (171..210).
     */
    public static final String[] levelTexts = new String[40];
    public static final String[] levelNames = new String[40];

    static {
        for (int i = 0; i < 40; i++) {
            levelTexts[i] = Strings.get(131 + i);
            levelNames[i] = Strings.get(171 + i);
        }
    }
}
