/*
 * Reads every Resource HUD setting from CoreConfig under the hud.resources key prefix, supplying a
 * default when a key is absent and clamping or falling back where a value could be unusable. Each
 * accessor queries CoreConfig on every call rather than holding a value. Bossbar.Entry builds its
 * keys by appending suffixes to a base path, so one class can serve any bar stored under that
 * layout; only the mana entry is defined.
 */
package com.cyvivik.core.hud;

import com.cyvivik.core.config.CoreConfig;

import java.util.Locale;

/** Central config accessors for Resource HUD. */
public final class ResourceHudConfig {
    /**
     * Private constructor keeps this a static-only holder.
     */
    private ResourceHudConfig() {}

    public static boolean isEnabled() {
        return CoreConfig.getBoolean("hud.resources.enabled", true);
    }

    public static boolean perPlayerToggle() {
        return CoreConfig.getBoolean("hud.resources.per_player_toggle", true);
    }

    public static boolean defaultEnabled() {
        return CoreConfig.getBoolean("hud.resources.default_enabled", true);
    }

    /** Update interval in ticks (20 tps). */
    public static int updateIntervalTicks() {
        // Clamped to at least 1 so a zero or negative setting cannot produce a timer period below
        // one tick; for example a configured 0 yields 1.
        return Math.max(1, CoreConfig.getInt("hud.resources.update_interval_ticks", 10));
    }

    public static Mode mode() {
        String s = CoreConfig.getString("hud.resources.mode", "BOSSBAR");
        // Trimming and upper-casing with Locale.ROOT lets values such as " both " match BOTH
        // whatever the server's default locale is; any value that does not name a constant falls
        // back to BOSSBAR.
        try { return Mode.valueOf(s.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception ignored) { return Mode.BOSSBAR; }
    }

    /**
     * BOTH makes the manager update the bossbar and then the actionbar for each player on every
     * tick.
     */
    public enum Mode { BOSSBAR, ACTIONBAR, BOTH }

    // ——— Bossbars ———
    public static class Bossbar {
        public static Entry mana() { return new Entry("hud.resources.bossbar.mana"); }

        public static class Entry {
            private final String base;
            /**
             * base is the key prefix without a trailing dot; each getter appends its own segment,
             * e.g. "hud.resources.bossbar.mana" plus ".color".
             */
            public Entry(String base) { this.base = base; }
            public boolean enabled() { return CoreConfig.getBoolean(base + ".enabled", true); }
            /**
             * The manager replaces <current>, <max> and <pct> in this title, so the empty default
             * gives a bar with no text.
             */
            public String title() { return CoreConfig.getString(base + ".title", ""); }
            /**
             * These names are turned into Adventure enums by the manager, which falls back to
             * WHITE and PROGRESS only when a name cannot be parsed.
             */
            public String color() { return CoreConfig.getString(base + ".color", "BLUE"); }
            public String overlay() { return CoreConfig.getString(base + ".overlay", "PROGRESS"); }
            public boolean showWhenFull() { return CoreConfig.getBoolean(base + ".show_when_full", true); }
            public boolean hideWhenZero() { return CoreConfig.getBoolean(base + ".hide_when_zero", false); }
        }
    }

    // ——— Actionbar ———
    public static class Actionbar {
        public static boolean enabled() { return CoreConfig.getBoolean("hud.resources.actionbar.enabled", true); }
        public static String channel() { return CoreConfig.getString("hud.resources.actionbar.channel", "RESOURCE"); }
        public static String format() { return CoreConfig.getString("hud.resources.actionbar.format", ""); }
        /**
         * Clamped to at least 1 tick so each actionbar message is sent with a positive duration.
         */
        public static int durationTicks() { return Math.max(1, CoreConfig.getInt("hud.resources.actionbar.duration_ticks", 40)); }

        // Optional MC-style bars (purely textual)
        public static boolean barsEnabled() { return CoreConfig.getBoolean("hud.resources.actionbar.bars.enabled", true); }
        /**
         * Width has a floor of 4 cells; a configured 2 becomes 4.
         */
        public static int barsWidth() { return Math.max(4, CoreConfig.getInt("hud.resources.actionbar.bars.width", 14)); }
        public static String barsFilledChar() { return CoreConfig.getString("hud.resources.actionbar.bars.filled_char", "■"); }
        public static String barsEmptyChar() { return CoreConfig.getString("hud.resources.actionbar.bars.empty_char", "·"); }
        public static String manaPrefix() { return CoreConfig.getString("hud.resources.actionbar.bars.mana_prefix", "<aqua>"); }
        public static String manaSuffix() { return CoreConfig.getString("hud.resources.actionbar.bars.mana_suffix", "</aqua>"); }
        public static boolean appendBars() { return CoreConfig.getBoolean("hud.resources.actionbar.bars.append_bars", true); }
        public static String separator() { return CoreConfig.getString("hud.resources.actionbar.bars.separator", " "); }
    }
}
