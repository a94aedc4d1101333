/*
 * Reads request settings under the teleport.tpa. prefix of the core config, falling back to
 * built-in defaults and clamping numbers to usable ranges. These getters keep no values of their
 * own, so each call reads CoreConfig again and TpaManager sees the current setting at every use.
 */
package com.cyvivik.core.teleport.request;

import com.cyvivik.core.config.CoreConfig;

public final class TpaConfig {
    private TpaConfig() {}

    /**
     * Builds the full key, e.g. "enabled" becomes "teleport.tpa.enabled".
     */
    private static String base(String key) {
        return "teleport.tpa." + key;
    }

    public static boolean isEnabled() {
        return CoreConfig.getBoolean(base("enabled"), true);
    }

    /**
     * Clamped to at least 1 so a request always has a real lifetime: a configured 0 or -5 becomes
     * 1 second; default 60.
     */
    public static int requestTimeoutSeconds() {
        return Math.max(1, CoreConfig.getInt(base("request_timeout_seconds"), 60));
    }

    /**
     * Negative values become 0, which TpaManager treats as no cooldown at all.
     */
    public static int cooldownSeconds() {
        return Math.max(0, CoreConfig.getInt(base("cooldown_seconds"), 10));
    }

    /**
     * 0 means no limit in TpaManager.send; the default 1 lets a sender hold one live request.
     */
    public static int maxPendingPerSender() {
        return Math.max(0, CoreConfig.getInt(base("max_pending_per_sender"), 1));
    }

    public static boolean allowCrossWorld() {
        return CoreConfig.getBoolean(base("allow_cross_world"), true);
    }

    /**
     * 0 makes TpaManager run the teleport as the next scheduled task instead of after a delay.
     */
    public static int warmupSeconds() {
        return Math.max(0, CoreConfig.getInt(base("warmup_seconds"), 3));
    }

    public static String costKeyTpa() {
        return CoreConfig.getString(base("cost_key_tpa"), "tpa");
    }

    /**
     * Defaults to the same key as plain requests, so both kinds share one cost rule unless
     * configured apart.
     */
    public static String costKeyTpahere() {
        return CoreConfig.getString(base("cost_key_tpahere"), "tpa");
    }

    /**
     * Permission nodes checked in TpaManager: use to send at all, bypass_toggle to reach players
     * who turned requests off.
     */
    public static final String PERM_USE = "runestonecore.tpa.use";
    public static final String PERM_BYPASS_TOGGLE = "runestonecore.tpa.bypass_toggle";
    public static final String PERM_ADMIN = "runestonecore.tpa.admin";

    /**
     * Templates are MiniMessage strings; <target> and <sender> are replaced by plain string
     * substitution in TpaManager before parsing.
     */
    public static String msgSent() {
        return CoreConfig.getString(base("messages.sent"),
                "<gray>Request sent to <white><target></white>.</gray>");
    }

    public static String msgReceived() {
        return CoreConfig.getString(base("messages.received"),
                "<gray><white><sender></white> wants to teleport to you. Type <green>/tpaccept</green> or <red>/tpdeny</red>.</gray>");
    }

    public static String msgReceivedHere() {
        return CoreConfig.getString(base("messages.received_here"),
                "<gray><white><sender></white> wants you to teleport to them. Type <green>/tpaccept</green> or <red>/tpdeny</red>.</gray>");
    }

    public static String msgAccepted() {
        return CoreConfig.getString(base("messages.accepted"),
                "<green>Request accepted.</green>");
    }

    public static String msgDenied() {
        return CoreConfig.getString(base("messages.denied"),
                "<red>Request denied.</red>");
    }

    public static String msgExpired() {
        return CoreConfig.getString(base("messages.expired"),
                "<red>Request expired.</red>");
    }

    public static String msgToggledOn() {
        return CoreConfig.getString(base("messages.toggled_on"),
                "<green>Teleport requests enabled.</green>");
    }

    public static String msgToggledOff() {
        return CoreConfig.getString(base("messages.toggled_off"),
                "<yellow>Teleport requests disabled.</yellow>");
    }

    public static String msgBlocked() {
        return CoreConfig.getString(base("messages.blocked"),
                "<red>That player is not accepting teleport requests.</red>");
    }
}
