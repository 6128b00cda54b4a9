/**
 * A group of customers: queued first, then seated at a table (Defender), where it orders, eats,
 * pays and leaves. kind is its BattleScreen.groupTypes row.
 */
public final class Soldier {

    /**
     * Image variants by member value for each look (0..5), as BattleScreen.loadLooks loads them.
     */
    private static final int[][] lookVariants = {{0, 0, 0, 0, 0, 0}, {0, 0, 29, 27, 26, 28}, {0, 0, 37, 35, 34, 36},
            {0, 0, 33, 31, 30, 32}, {0, 0, 45, 43, 42, 44}, {0, 0, 41, 39, 38, 40}};
    public byte kind;
    public byte look;
    public byte[] members;
    public byte size;
    /**
     * 1 for the tutorial's groups (kind 3, the only kind with no timings), 0 for all others.
     */
    public byte hint;
    public int[] variants;
    /**
     * 0..10; the group leaves at 0.
     */
    public int patience;
    public int phaseStart;
    public int timer;

    public Soldier(byte kind, byte look, byte[] members) {
        this.kind = kind;
        this.look = look;
        this.members = members;
        size = (byte) members.length;
        hint = (byte) (kind == 3 ? 1 : 0);
        variants = lookVariants[look];
        patience = BattleScreen.groupTypes[kind][4];
    }

    public void losePatience(int amount) {
        changePatience(-amount);
    }

    public void changePatience(int amount) {
        patience += amount;
        if (patience > 10) {
            patience = 10;
        } else if (patience < 0) {
            patience = 0;
        }
    }
}
