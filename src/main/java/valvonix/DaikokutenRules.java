/*
 * Per-rank formulas for Daikokuten, valid for ranks 1 to 10; every rank-based method throws
 * outside that range. Rank 10 gives level 54, 3800 mana, a 5200 ms cooldown, 145% damage, 500
 * accuracy and 200 stun.
 */
package valvonix;

public final class DaikokutenRules {

    public static final int MAX_RANK = 10;

    public static final int MAX_TARGETS = 3;

    private DaikokutenRules() {
    }

    private static void check(int rank) {
        if (rank < 1 || rank > MAX_RANK) {
            throw new IllegalArgumentException("Daikokuten rank must be 1..10");
        }
    }

    public static int requiredLevel(int rank) {
        check(rank);
        return 44 + rank;
    }

    public static int manaCost(int rank) {
        check(rank);
        return 2000 + 200 * (rank - 1);
    }

    public static int cooldownMillis(int rank) {
        check(rank);
        return 7000 - 200 * (rank - 1);
    }

    public static int damagePercent(int rank) {
        check(rank);
        return 100 + 5 * (rank - 1);
    }

    public static int accuracy(int rank) {
        check(rank);
        return 50 * rank;
    }

    public static int stun(int rank) {
        check(rank);
        // Integer division spreads 50 to 200 over nine steps; rank 4 gives 50 + 450 / 9 = 100.
        return 50 + 150 * (rank - 1) / 9;
    }

    public static int rootMillis(int rank) {
        check(rank);
        /* Three seconds on the first rank; five seconds on the last rank. */
        return 3000 + 2000 * (rank - 1) / 9;
    }

    /**
     * Negative attack counts as 0, and the product is taken in long. So 1000 attack at rank 3
     * gives 1100, and very large attacks cap at Integer.MAX_VALUE.
     */
    public static int damage(int baseAttack, int rank) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0, baseAttack) * (long) damagePercent(rank) / 100L);
    }

    /**
     * Rank 1 gives "65,50;72,50".
     */
    public static String options(int rank) {
        return "65," + accuracy(rank)
                + ";72," + stun(rank);
    }

    /**
     * Returns -1 at max rank or for a negative rank; rank 0 gives 45.
     */
    public static int nextRequiredLevel(int currentRank) {
        return currentRank >= 0 && currentRank < MAX_RANK
                ? requiredLevel(currentRank + 1) : -1;
    }
}
