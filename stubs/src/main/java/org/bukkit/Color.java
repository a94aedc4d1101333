// Stand-in: Bukkit Color (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

/** An ARGB colour. */
public final class Color {
    public static final Color LIME = fromRGB(0x00, 0xFF, 0x00);
    public static final Color RED = fromRGB(0xFF, 0x00, 0x00);

    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromRGB(int r, int g, int b) { return fromARGB(255, r, g, b); }

    public static Color fromARGB(int a, int r, int g, int b) {
        // Out-of-range parts are masked to eight bits here; Bukkit throws IllegalArgumentException
        // instead.
        return new Color((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255));
    }

    public int asARGB() { return argb; }
    public int getRed() { return argb >> 16 & 255; }
    public int getGreen() { return argb >> 8 & 255; }
    public int getBlue() { return argb & 255; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }
    @Override public int hashCode() { return argb; }
}
