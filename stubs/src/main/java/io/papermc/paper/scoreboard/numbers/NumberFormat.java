// Stand-in: Paper NumberFormat (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.scoreboard.numbers;

/** How scoreboard numbers show; the project only hides them. */
public final class NumberFormat {
    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {
    }

    public static NumberFormat blank() { return BLANK; }
}
