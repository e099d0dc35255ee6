/**
 * The player's action numbers: TRANS_START[state][k] is the k-th action that state plays. Actions 0
 * and 1 are the flinches that shots and blasts play directly, and 31 and 32 the strikes at no target
 * that states 37 and 38 set directly, so no entry uses them.
 */
public final class AnimTable {
    public static final int[][] TRANS_START = {
        {2, 3},
        {4},
        {5},
        {6},
        {7, 8, 9},
        // [5][4] is [5][2]: the standing jump's fall lands through the [5][4] case of updateJump.
        {10, 11, 12, 13, 12, 14, 15, 16, 17, 18, 19, 20},
        {21},
        {22, 23},
        // The opening attack is [8][0] or [8][0] + 1, and the combo chains [8][2] to [8][4], so the
        // first two entries repeat the chain's first two.
        {24, 25, 24, 25, 26, 27},
        {28},
        {},
        {29, 30},
        {33, 34},
        {35, 36, 37},
        {38},
        {39},
        {},
        {},
        {40, 41},
        {42, 43, 44, 45},
        {46},
        {},
        {},
        {47, 48, 49, 50},
        {},
        {51},
        {52, 53},
        {54},
        {55, 56, 57, 58, 59, 60, 61},
        {},
        {62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72},
        {},
        {},
        {},
        {73},
        {},
        {74},
    };
}
