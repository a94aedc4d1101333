/*
 * Registers the "grave" Brigadier command, which lists the player's active graves: each grave's
 * death spot, its marker spot when that differs, and the time left. If the most recent death no
 * longer has a grave, it shows that death instead. A "recover" child is added only when the
 * recovery flag is on at registration. Recovery checks active graves, then a per-player cooldown
 * held in a static map, then whether the player can pay, then world and distance rules, and only
 * then asks GravesManager to restore a grave. The cost is withdrawn and the cooldown stamped only
 * after that restore succeeds.
 */
package com.cyvivik.core.commands.brigadier.support;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.graves.GraveRecord;
import com.cyvivik.core.graves.GravesManager;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class GravesCommandsSupport {
    private GravesCommandsSupport() {}

    /**
     * Maps a player's UUID to the time in epoch millis of their last successful recovery. Entries
     * are written only when the cooldown is enabled and are never removed in this class.
     * ConcurrentHashMap allows the public helpers to read it concurrently with command handlers.
     */
    private static final Map<UUID, Long> RECOVER_COOLDOWN = new ConcurrentHashMap<>();

    // ---- currency helpers ----
    static String resolveRecoverCostCurrencyId() {
        // A null, blank or "primary" value (any case) falls back to the registry's primary
        // currency, then to EconomyManager's primary id if none is registered. Any other value is
        // used as the id after trimming, so " gems " becomes "gems".
        String configured = CoreConfig.getString("graves.recovery.command.cost.currency", "primary");
        String normalized = configured == null ? "" : configured.trim();
        if (!normalized.isEmpty() && !normalized.equalsIgnoreCase("primary")) {
            return normalized;
        }
        Currency primary = CurrencyRegistry.getPrimary();
        return primary != null ? primary.getId() : EconomyManager.getPrimaryCurrencyId();
    }

    /**
     * Parses the same config key as the id resolver, but for the primary case it returns the fixed
     * label "Primary" and does no currency lookup.
     */
    static String resolveRecoverCostCurrencyLabel() {
        String configured = CoreConfig.getString("graves.recovery.command.cost.currency", "primary");
        String normalized = configured == null ? "" : configured.trim();
        if (!normalized.isEmpty() && !normalized.equalsIgnoreCase("primary")) {
            return normalized;
        }
        return "Primary";
    }

    // Public cooldown helpers
    public static long getRecoverCooldownRemainingMillis(UUID playerId) {
        return getRecoverCooldownRemainingMillis(playerId, System.currentTimeMillis());
    }

    /**
     * Takes `now` as a parameter so the recover handler can use one timestamp for both the check
     * and the later stamp. It returns 0 for a null id, a disabled cooldown, non-positive seconds
     * or no recorded use. Both flags are re-read on each call, so turning the cooldown off in
     * config lifts every cooldown without clearing the map.
     */
    private static long getRecoverCooldownRemainingMillis(UUID playerId, long now) {
        if (playerId == null) return 0L;
        boolean cooldownEnabled = CoreConfig.getBoolean("graves.recovery.command.cooldown.enabled", false);
        int cooldownSeconds = CoreConfig.getInt("graves.recovery.command.cooldown.seconds", 0);
        if (!cooldownEnabled || cooldownSeconds <= 0) return 0L;

        long last = RECOVER_COOLDOWN.getOrDefault(playerId, 0L);
        if (last <= 0L) return 0L;
        // The seconds are multiplied as a long, so large values don't overflow int. Example:
        // last=10000, seconds=30, now=25000 gives 10000+30000-25000 = 15000 ms left; a negative
        // result clamps to 0.
        long remaining = (last + (cooldownSeconds * 1000L)) - now;
        return Math.max(0L, remaining);
    }

    public static boolean isRecoverCooldownActive(UUID playerId) {
        return getRecoverCooldownRemainingMillis(playerId) > 0L;
    }

    /**
     * Called only after tryRecover succeeded, so the grave is already restored when money is
     * taken. A failed, null or throwing withdraw does not undo the recovery; it only messages the
     * player. The earlier has() check and this withdraw are separate calls, so the balance can
     * change between them.
     */
    private static void handleRecoverPostSuccess(Player player, UUID uuid, long now, boolean costEnabled, double cost, EconomyProvider eco, String cid, boolean cooldownEnabled) {
        if (costEnabled) {
            try {
                EconomyResponse withdraw = (eco == null) ? null : eco.withdraw(player.getUniqueId(), cid, cost, "grave_recover");
                if (withdraw == null || !withdraw.isSuccess()) {
                    player.sendMessage("Recovered your grave, but recovery cost could not be charged. Please contact staff.");
                }
            } catch (Throwable ignored) {
                player.sendMessage("Recovered your grave, but recovery cost could not be charged. Please contact staff.");
            }
        }
        if (cooldownEnabled) {
            // Stamps the time taken when the command started, not when it finished.
            RECOVER_COOLDOWN.put(uuid, now);
        }
    }

    public static void registerGraveCommands(Commands commands) {
        // Read once at registration: if graves are disabled, no "grave" node is registered at all.
        if (!CoreConfig.getBoolean("graves.enabled", true)) return;

        // requires() hides the node from senders without this permission; the recover child checks
        // its own, separate permission.
        LiteralArgumentBuilder<CommandSourceStack> graveNodeBuilder = Commands.literal("grave")
                .requires(src -> src.getSender().hasPermission("runestonecore.grave.use"))
                .executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    // Non-player senders get the player-only message and result 0.
                    if (!(sender instanceof Player p)) {
                        CoreBrigadierRegistrar.sendPlayerOnly(sender);
                        return 0;
                    }

                    GravesManager mgr = GravesManager.get();
                    Collection<GraveRecord> list = mgr.getActiveGraves(p.getUniqueId());
                    // With no active graves, it still reports the latest death location if the
                    // manager has one; both paths return 1.
                    if (list.isEmpty()) {
                        GraveRecord latest = mgr.getLatestDeathRecord(p.getUniqueId());
                        if (latest == null) {
                            sender.sendMessage("You have no active graves.");
                            return 1;
                        }
                        sender.sendMessage("You have no active graves.");
                        sender.sendMessage("Latest death: " + latest.getDeathWorld() + " @ (" + latest.getDeathX() + "," + latest.getDeathY() + "," + latest.getDeathZ() + ")");
                        return 1;
                    }

                    sender.sendMessage("Active graves: " + list.size());
                    long now = System.currentTimeMillis();
                    for (GraveRecord g : list) {
                        // Time left clamps at zero for expired graves. For example, 125500 ms
                        // gives 2m 5s (125500/60000 = 2, 5500/1000 = 5).
                        long remainMs = Math.max(0L, g.getExpiresAt() - now);
                        long mins = remainMs / 60000L;
                        long secs = (remainMs % 60000L) / 1000L;
                        // A grave counts as physical only when its marker is placed and it is not
                        // virtual-only.
                        boolean marker = g.isMarkerPlaced() && !g.isVirtualOnly();
                        // The marker line is printed only for a physical marker whose coordinates
                        // or world differ from the death spot. Worlds are compared ignoring case,
                        // and a null marker world counts as the same world.
                        boolean differ = marker
                                && (g.getMarkerX() != g.getDeathX() || g.getMarkerY() != g.getDeathY() || g.getMarkerZ() != g.getDeathZ()
                                || (g.getMarkerWorld() != null && !g.getMarkerWorld().equalsIgnoreCase(g.getDeathWorld())));

                        sender.sendMessage(" - " + (marker ? "Physical" : "Virtual-only") + " grave");
                        sender.sendMessage("   Death: " + g.getDeathWorld() + " @ (" + g.getDeathX() + "," + g.getDeathY() + "," + g.getDeathZ() + ")");
                        if (differ) {
                            sender.sendMessage("   Marker: " + g.getMarkerWorld() + " @ (" + g.getMarkerX() + "," + g.getMarkerY() + "," + g.getMarkerZ() + ")");
                        }
                        sender.sendMessage("   Time remaining: " + mins + "m " + secs + "s");
                    }
                    return 1;
                });

        // The recover child exists only if this flag was true at registration time.
        if (CoreConfig.getBoolean("graves.recovery.command.enabled", false)) {
            LiteralCommandNode<CommandSourceStack> recoverNode = Commands.literal("recover")
                    .requires(src -> src.getSender().hasPermission("runestonecore.grave.recover"))
                    .executes(ctx -> {
                        CommandSender sender = ctx.getSource().getSender();
                        if (!(sender instanceof Player p)) {
                            CoreBrigadierRegistrar.sendPlayerOnly(sender);
                            return 0;
                        }

                        GravesManager mgr = GravesManager.get();
                        Collection<GraveRecord> list = mgr.getActiveGraves(p.getUniqueId());
                        // With no active graves the command returns 0 before any cooldown or cost
                        // check.
                        if (list.isEmpty()) {
                            sender.sendMessage("No grave to recover.");
                            return 0;
                        }

                        UUID uuid = p.getUniqueId();
                        long now = System.currentTimeMillis();

                        // Cooldown (config gated)
                        boolean cooldownEnabled = CoreConfig.getBoolean("graves.recovery.command.cooldown.enabled", false);
                        // The helper re-checks this flag and also returns 0 when the seconds value
                        // is non-positive.
                        if (cooldownEnabled) {
                            long remaining = getRecoverCooldownRemainingMillis(uuid, now);
                            if (remaining > 0L) {
                                // Rounds up, so 1500 ms left shows as (1500+999)/1000 = 2s, and
                                // any remaining time shows at least 1s.
                                long sec = Math.max(1L, (remaining + 999L) / 1000L);
                                sender.sendMessage("You must wait " + sec + "s before recovering another grave.");
                                return 0;
                            }
                        }

                        // Cost (config gated)
                        boolean costEnabled = CoreConfig.getBoolean("graves.recovery.command.cost.enabled", false);
                        // The amount is read even when cost is disabled, but it is used only when
                        // costEnabled is true.
                        double cost = CoreConfig.getDouble("graves.recovery.command.cost.amount", 0.0);
                        EconomyProvider eco = null;
                        String cid = null;
                        // The provider and currency id are resolved once and passed to the
                        // post-success handler, so the check and the charge use the same currency.
                        // A missing provider or too low a balance refuses recovery; the message
                        // shows the raw amount with no currency label.
                        if (costEnabled) {
                            eco = EconomyManager.getProvider();
                            cid = resolveRecoverCostCurrencyId();
                            if (eco == null || !eco.has(p.getUniqueId(), cost, cid)) {
                                sender.sendMessage("You need " + cost + " to recover your grave.");
                                return 0;
                            }
                        }

                        // World and range checks (config gated)
                        boolean reqSameWorld = CoreConfig.getBoolean("graves.recovery.command.require_same_world", true);
                        boolean reqNear = CoreConfig.getBoolean("graves.recovery.command.require_near_grave", true);
                        double maxDist = CoreConfig.getDouble("graves.recovery.command.max_distance", 3.0);

                        // Near mode picks the closest active grave within maxDist, comparing
                        // squared distances to avoid a square root.
                        if (reqNear) {
                            String world = p.getWorld().getName();
                            UUID chosen = null;
                            double best = Double.MAX_VALUE;
                            Location here = p.getLocation();
                            for (GraveRecord g : list) {
                                // The right-hand test alone skips any grave whose world differs
                                // from the player's, so in this branch other-world graves are
                                // always excluded, whatever reqSameWorld is set to.
                                if ((reqSameWorld && !world.equalsIgnoreCase(g.getWorld())) || !world.equalsIgnoreCase(g.getWorld())) continue;
                                // Distance is measured to the block centre. For example, a player
                                // at (10.5, 64, 10.5) and a grave at (10, 63, 10) give d2 = 0.25,
                                // within 3.0² = 9.
                                double dx = here.getX() - (g.getX() + 0.5);
                                double dy = here.getY() - (g.getY() + 0.5);
                                double dz = here.getZ() - (g.getZ() + 0.5);
                                double d2 = dx * dx + dy * dy + dz * dz;
                                // Strict < means that on a tie the earlier grave in iteration
                                // order stays chosen.
                                if (d2 <= maxDist * maxDist && d2 < best) {
                                    best = d2;
                                    chosen = g.getGraveId();
                                }
                            }
                            if (chosen == null) {
                                sender.sendMessage("You must be near your grave to recover (" + maxDist + "m).");
                                return 0;
                            }
                            // The tryRecover result decides whether cost and cooldown apply and
                            // what the command returns. On failure this code sends no message.
                            boolean ok = mgr.tryRecover(chosen, p);
                            if (ok) {
                                handleRecoverPostSuccess(p, uuid, now, costEnabled, cost, eco, cid, cooldownEnabled);
                            }
                            return ok ? 1 : 0;
                        } else {
                            // Without proximity, it tries graves in collection order and stops at
                            // the first success. Graves in other worlds are skipped only if
                            // reqSameWorld is true, so they can otherwise be recovered from
                            // anywhere.
                            boolean ok = false;
                            for (GraveRecord g : list) {
                                if (reqSameWorld && !p.getWorld().getName().equalsIgnoreCase(g.getWorld())) continue;
                                if (mgr.tryRecover(g.getGraveId(), p)) { ok = true; break; }
                            }
                            if (ok) {
                                handleRecoverPostSuccess(p, uuid, now, costEnabled, cost, eco, cid, cooldownEnabled);
                            }
                            return ok ? 1 : 0;
                        }
                    })
                    .build();

            // The recover node is built on its own, then attached as a child of "grave".
            graveNodeBuilder.then(recoverNode);
        }

        LiteralCommandNode<CommandSourceStack> graveNode = graveNodeBuilder.build();
        // Registers with a help description and no aliases.
        commands.register(graveNode, "View your grave status and recover if enabled", Collections.emptyList());
    }
}
