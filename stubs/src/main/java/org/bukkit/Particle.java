// Stand-in: Bukkit Particle (host API stand-in for RunestoneCore; not the real server).
package org.bukkit;

public enum Particle {
    CRIT, DAMAGE_INDICATOR, DUST, HEART, FLAME, SMOKE, HAPPY_VILLAGER;

    /** Colour and size of a dust particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * A null colour is kept here; Bukkit's DustOptions rejects it with an
         * IllegalArgumentException.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
