/*
 * Holds the settings for action-bar and boss-bar display in static fields, filled from CoreConfig
 * keys under "ui_bars" by load(), which reload() simply calls again. load() reads each key with a
 * built-in default, clamps some values through the put helpers, and logs a one-line summary.
 * Getters return the last loaded values. Per-channel getters fall back to fixed defaults for a
 * channel missing from the maps, and before the first load() every channel is missing.
 */
package com.cyvivik.core.ui;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.util.EnumMap;
import java.util.Map;

public final class UiBarsConfig {

	/**
	 * Master switch. Like the other flags it stays false until load() runs, since Java initialises
	 * static booleans to false.
	 */
	private static volatile boolean enabled;

	private static volatile boolean actionbarEnabled;
	private static volatile long actionbarThrottleMs;
	/**
	 * The per-channel maps are EnumMaps keyed by channel and overwritten in place by each load(),
	 * so entries are replaced but never removed.
	 */
	private static final Map<ActionBarChannel, Integer> actionbarPriorities = new EnumMap<>(
			ActionBarChannel.class);
	private static final Map<ActionBarChannel, Integer> actionbarDefaultDurations = new EnumMap<>(
			ActionBarChannel.class);

	private static volatile boolean bossbarEnabled;
	private static volatile int bossbarMaxVisible;
	private static final Map<BossBarChannel, Integer> bossbarOrders = new EnumMap<>(
			BossBarChannel.class);
	private static final Map<BossBarChannel, Boolean> bossbarChannelVisible = new EnumMap<>(
			BossBarChannel.class);
	private static volatile boolean allowHidingResources;

	private UiBarsConfig() {}

	public static void load() {
		enabled = CoreConfig.getBoolean("ui_bars.enabled", true);
		
		actionbarEnabled = CoreConfig.getBoolean("ui_bars.actionbar.enabled", true);
		actionbarThrottleMs = CoreConfig.getLong("ui_bars.actionbar.throttle_ms", 200L);
		
		putPriority(ActionBarChannel.RESOURCE, CoreConfig.getInt("ui_bars.actionbar.channels.RESOURCE.priority", 80));
		putPriority(ActionBarChannel.XP_GAIN, CoreConfig.getInt("ui_bars.actionbar.channels.XP_GAIN.priority", 30));
		putPriority(ActionBarChannel.INFO, CoreConfig.getInt("ui_bars.actionbar.channels.INFO.priority", 20));
		putPriority(ActionBarChannel.ERROR, CoreConfig.getInt("ui_bars.actionbar.channels.ERROR.priority", 100));
		
		putDefaultDuration(ActionBarChannel.RESOURCE, CoreConfig.getInt("ui_bars.actionbar.channels.RESOURCE.default_duration_ticks", 40));
		putDefaultDuration(ActionBarChannel.XP_GAIN, CoreConfig.getInt("ui_bars.actionbar.channels.XP_GAIN.default_duration_ticks", 30));
		putDefaultDuration(ActionBarChannel.INFO, CoreConfig.getInt("ui_bars.actionbar.channels.INFO.default_duration_ticks", 30));
		putDefaultDuration(ActionBarChannel.ERROR, CoreConfig.getInt("ui_bars.actionbar.channels.ERROR.default_duration_ticks", 60));
		
		bossbarEnabled = CoreConfig.getBoolean("ui_bars.bossbar.enabled", true);
		// Clamped so at least one boss bar can be shown; a configured 0 or -3 becomes 1.
		bossbarMaxVisible = Math.max(1, CoreConfig.getInt("ui_bars.bossbar.max_visible", 4));
		
		// Each boss-bar channel gets an order and a visibility flag. The defaults 1, 2 and 3 put
		// the mana bar first and the two mob-health bars after it.
		putBossBarChannel(BossBarChannel.RESOURCE_MANA, CoreConfig.getInt("ui_bars.bossbar.channels.RESOURCE_MANA.order", 1), CoreConfig.getBoolean("ui_bars.bossbar.channels.RESOURCE_MANA.visible", true));
		putBossBarChannel(BossBarChannel.MOBHEALTH_1, CoreConfig.getInt("ui_bars.bossbar.channels.MOBHEALTH_1.order", 2), CoreConfig.getBoolean("ui_bars.bossbar.channels.MOBHEALTH_1.visible", true));
		putBossBarChannel(BossBarChannel.MOBHEALTH_2, CoreConfig.getInt("ui_bars.bossbar.channels.MOBHEALTH_2.order", 3), CoreConfig.getBoolean("ui_bars.bossbar.channels.MOBHEALTH_2.visible", true));
		
		allowHidingResources = CoreConfig.getBoolean("ui_bars.bossbar.allow_hiding_resources", false);
		
		LogUtil.info("[UIBars] Config loaded: enabled=" + enabled + ", actionbar=" + actionbarEnabled + ", bossbar=" + bossbarEnabled);
	}

	/**
	 * Priorities are floored at 0 and durations at 1 tick, so a configured priority of -5 is
	 * stored as 0 and a 0-tick duration as 1. Boss-bar orders are stored unclamped.
	 */
	private static void putPriority(ActionBarChannel ch, int prio) { actionbarPriorities.put(ch, Math.max(0, prio)); }
	private static void putDefaultDuration(ActionBarChannel ch, int ticks) { actionbarDefaultDurations.put(ch, Math.max(1, ticks)); }
	private static void putBossBarChannel(BossBarChannel ch, int order, boolean visible) {
		bossbarOrders.put(ch, order);
		bossbarChannelVisible.put(ch, visible);
	}

	public static void reload() { load(); }

	public static boolean isEnabled() { return enabled; }
	public static boolean isActionbarEnabled() { return actionbarEnabled; }
	public static long getActionbarThrottleMs() { return actionbarThrottleMs; }
	/**
	 * Fallbacks for a channel without an entry are priority 0 and a duration of 20 ticks.
	 */
	public static int getActionbarPriority(ActionBarChannel ch) { return actionbarPriorities.getOrDefault(ch, 0); }
	public static int getActionbarDefaultDurationTicks(ActionBarChannel ch) { return actionbarDefaultDurations.getOrDefault(ch, 20); }
	public static boolean isBossbarEnabled() { return bossbarEnabled; }
	public static int getBossbarMaxVisible() { return bossbarMaxVisible; }
	/**
	 * A missing channel gets Integer.MAX_VALUE, so any ascending sort by order puts it after every
	 * configured channel. Visibility defaults to true.
	 */
	public static int getBossbarOrder(BossBarChannel ch) { return bossbarOrders.getOrDefault(ch, Integer.MAX_VALUE); }
	public static boolean isBossbarChannelVisible(BossBarChannel ch) { return bossbarChannelVisible.getOrDefault(ch, true); }
	public static boolean isAllowHidingResources() { return allowHidingResources; }
}
