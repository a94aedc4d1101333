package com.cyvivik.core.resources;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Resource costs for teleport commands.
 * <p>
 * Config root "teleport_costs":
 * <pre>
 * teleport_costs:
 *   enabled: true
 *   resource: MANA
 *   rules:               # one rule per cost; it matches the commands listed in aliases
 *     spawn:
 *       aliases: ["/spawn"]
 *       cost: 10
 * </pre>
 * A teleport command checks the cost up front and records it as pending; TeleportManaCostListener
 * charges it when the teleport actually happens. A /home warmup cancelled by moving drops its
 * charge; other pending charges whose teleport never came expire after a minute.
 */
public final class TeleportManaCostManager {

    private static final String ROOT = "teleport_costs";
    private static final String BYPASS_PERMISSION = "runestonecore.teleport_costs.bypass";
    private static final long PENDING_TIMEOUT_MS = 60_000L;

    /**
     * A cost rule matched for a command; only the amount is needed by callers.
     */
    public static final class Rule {
        public int cost;

        Rule(int cost) {
            this.cost = cost;
        }
    }

    /**
     * A charge waiting for its teleport.
     */
    static final class Pending {
        final int cost;
        final String command;
        final long expiresAtMs;

        Pending(int cost, String command, long expiresAtMs) {
            this.cost = cost;
            this.command = command;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private static final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    private TeleportManaCostManager() {}

    /**
     * Read from config on each call, so it also works before init().
     */
    public static boolean isEnabled() {
        return CoreConfig.getBoolean(ROOT + ".enabled", true);
    }

    public static void init() {
        pending.clear();
        ConfigurationSection rules = CoreConfig.getSection(ROOT + ".rules");
        int count = rules == null ? 0 : rules.getKeys(false).size();
        LogUtil.info("Teleport costs initialized (" + count + " rules, resource=" + getResource() + ")");
    }

    public static boolean hasBypass(Player player) {
        return player != null && player.hasPermission(BYPASS_PERMISSION);
    }

    /**
     * Finds the rule whose aliases hold the command, e.g. "/spawn" (case and any arguments are
     * ignored). Returns null when no rule with a positive cost matches.
     */
    public static Rule match(String cmd) {
        String wanted = normalize(cmd);
        if (wanted.isEmpty()) return null;

        ConfigurationSection rules = CoreConfig.getSection(ROOT + ".rules");
        if (rules == null) return null;
        for (String name : rules.getKeys(false)) {
            ConfigurationSection rule = rules.getConfigurationSection(name);
            if (rule == null) continue;
            List<String> aliases = rule.getStringList("aliases");
            if (aliases.stream().noneMatch(a -> wanted.equals(normalize(a)))) continue;
            int cost = rule.getInt("cost", 0);
            return cost > 0 ? new Rule(cost) : null;
        }
        return null;
    }

    /**
     * "/Spawn other" and "spawn" both become "/spawn".
     */
    private static String normalize(String cmd) {
        if (cmd == null) return "";
        String key = cmd.trim();
        int space = key.indexOf(' ');
        if (space >= 0) key = key.substring(0, space);
        if (key.startsWith("/")) key = key.substring(1);
        return key.isEmpty() ? "" : "/" + key.toLowerCase(Locale.ROOT);
    }

    /**
     * An unknown resource name falls back to MANA.
     */
    public static ResourceType getResource() {
        String raw = CoreConfig.getString(ROOT + ".resource", "MANA");
        try {
            return ResourceType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return ResourceType.MANA;
        }
    }

    /**
     * MiniMessage text telling the player how much is needed.
     */
    public static String failMessage(int required) {
        return "<red>You need " + required + " mana to teleport.</red>";
    }

    /**
     * Records the charge for the player's next teleport, replacing any earlier pending one.
     */
    public static void setPending(Player player, Rule rule, String cmd) {
        if (player == null || rule == null) return;
        pending.put(player.getUniqueId(), new Pending(rule.cost, cmd, System.currentTimeMillis() + PENDING_TIMEOUT_MS));
    }

    /**
     * Removes and returns the player's pending charge, or null when there is none or it expired.
     */
    static Pending takePending(Player player) {
        if (player == null) return null;
        Pending p = pending.remove(player.getUniqueId());
        if (p == null || System.currentTimeMillis() > p.expiresAtMs) return null;
        return p;
    }

    /**
     * Drops the player's pending charge when it was recorded for the given command.
     */
    public static void clearPending(Player player, String cmd) {
        if (player != null) pending.computeIfPresent(player.getUniqueId(), (id, p) -> p.command.equals(cmd) ? null : p);
    }

    public static void cleanupExpired() {
        long now = System.currentTimeMillis();
        pending.values().removeIf(p -> now > p.expiresAtMs);
    }
}
