/*
 * Implements the player home commands: setting and deleting a stored home, and teleporting either
 * the sender or players picked by name or selector to their own homes. Every teleport passes a
 * chain of checks: permission, stored home, world, claim, context gate, mana pre-charge, currency
 * charge, and in home only the remaining cooldown. It then runs a shared teleport task at once or
 * after a warmup counted in ticks. WARMUPS and REFUNDS are keyed by player UUID and shared with
 * WarmupMoveListener, which cancels a warmup when its player changes block; the teleport task and
 * cancelWarmup both clear a player's entries. Configuration is read fresh on every call through
 * the private getters.
 */
package com.cyvivik.core.teleport.home;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.cooldown.CooldownAPI;
import com.cyvivik.core.gates.ContextGateManager;
import com.cyvivik.core.gates.GateResult;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.tasks.TaskRegistry;

import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public final class HomeCommands {

    /**
     * A single shared MiniMessage parser turns the configured tag strings into chat components for
     * every message sent here.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Maps a player UUID to the scheduler task id of a warmup that moving can still cancel.
     * Entries are added only when cancel-on-move is on, so the move listener ignores other
     * warmups. It is a concurrent map because command, event and task code all touch it.
     */
    static final Map<UUID, Integer> WARMUPS = new java.util.concurrent.ConcurrentHashMap<>();
    /** Gives back the currency charge of a warmup still running; a warmup cancelled by moving runs it. */
    static final Map<UUID, Runnable> REFUNDS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Static holder that is never instantiated.
     */
    private HomeCommands() {}

    /**
     * Returns true once the teleport is scheduled, not once it has happened. When a check fails,
     * it sends the reason and returns false.
     */
    public static boolean home(CommandSender sender) {
        // Non-player senders have no home of their own, so they are pointed at the selector form
        // instead.
        if (!(sender instanceof Player)) {
            Messages.sendError(sender, "<red>Usage:</red> /home tp <player or selector>");
            return false;
        }

        Player p = (Player) sender;
        if (!p.hasPermission("runestonecore.home.use")) {
            Messages.sendError(sender, "<red>You do not have permission.</red>");
            return false;
        }

        Location home = HomeManager.getHome(p.getUniqueId());
        if (home == null) {
            p.sendMessage(MM.deserialize(getMsgMissing()));
            return false;
        }

        if (!isAllowCrossWorld()) {
            // Only blocks when both worlds are known and differ; a home whose world is null
            // passes.
            if (home.getWorld() != null && p.getWorld() != null && !home.getWorld().equals(p.getWorld())) {
                Messages.sendError(sender, "<red>Your home is in another world.</red>");
                return false;
            }
        }

        // Home must be inside own claim if enabled
        if (claimsEnabled() && !isInsideOwnClaim(p.getUniqueId(), home)) {
            p.sendMessage(MM.deserialize(getMsgHomeNotInClaim()));
            return false;
        }

        // The "teleport" context gate can veto the command, and its message is optional, so a
        // denial may be silent.
        GateResult gate = ContextGateManager.getInstance().evaluate(p, "teleport", null);
        if (!gate.isAllowed()) {
            if (gate.getMessage() != null) {
                p.sendMessage(MM.deserialize(gate.getMessage()));
            }
            return false;
        }

        // Try to prepare a pending mana charge
        if (!prepareCharge(p, getCostKey())) {
            return false; // message already sent by helper
        }

        // Cooldown (configurable; 0 disables)
        final int cdSec = getHomeCooldownSeconds();
        if (cdSec > 0) { 
            final String cdKey = "teleport:home";
            long remaining = CooldownAPI.getRemaining(p.getUniqueId(), cdKey);
            if (remaining > 0) {
                // Rounds the remaining milliseconds up to whole seconds: 1500 ms shows as 2 s and
                // 1 ms as 1 s, so a blocked player never sees 0.
                long left = Math.max(1, (remaining + 999) / 1000);
                String msg = getMsgCooldown();
                if (msg == null || msg.isEmpty()) msg = "<red>Teleport on cooldown.</red>";
                // A configured message with a <seconds> placeholder gets the number substituted;
                // one without it gets the count appended in gray.
                if (!msg.contains("<seconds>")) {
                    msg = msg + " <gray>(" + left + "s)</gray>";
                } else {
                    msg = msg.replace("<seconds>", String.valueOf(left));
                }
                p.sendMessage(MM.deserialize(msg));
                return false;
            }
        }

        // Charge currency cost (only if enabled)
        if (isCurrencyCostEnabled() && !chargeHomeCurrency(p)) {
            // Reached only when Vault reports too low a balance or a failed withdrawal, since
            // chargeHomeCurrency returns false in no other case.
            String m = getMsgInsufficientFunds();
            if (m == null || m.isEmpty()) m = "<red>You cannot afford this teleport.</red>";
            p.sendMessage(MM.deserialize(m));
            return false;
        }

        // Warm-up (movement cancel if enabled)
        final int warmupSec = getWarmupSeconds();
        // Teleport body shared by the immediate and delayed paths. The cooldown starts when the
        // teleport begins, not when the command is typed, so the warmup does not use up cooldown
        // time.
        final Runnable exec = () -> {
            // Set cooldown when we begin the teleport
            if (cdSec > 0) {
                CooldownAPI.setCooldown(p.getUniqueId(), "teleport:home", cdSec * 1000L);
            }
            // Clean up warmup entry
            cancelWarmup(p.getUniqueId(), null);
            safeTeleport(p, home);
        };
        if (warmupSec <= 0) {
            // Even a zero warmup goes through the scheduler, so the teleport happens on a later
            // tick, not inside this call.
            TaskRegistry.getInstance().runTask(exec);
        } else {
            if (isCancelOnMove()) {
                // The delay is in server ticks at 20 per second, so the default 3 seconds becomes
                // 60 ticks.
                int taskId = TaskRegistry.getInstance().runTaskLater(exec, warmupSec * 20L);
                // Only a positive task id is recorded; any other id leaves the warmup out of
                // WARMUPS, so moving will not cancel it.
                if (taskId > 0) WARMUPS.put(p.getUniqueId(), taskId);
            } else {
                // No task id is kept without cancel-on-move, so this warmup always runs to the
                // teleport.
                TaskRegistry.getInstance().runTaskLater(exec, warmupSec * 20L);
            }
        }
        return true;
    }
    /**
     * Teleport one or more players (via selector) to their own home.
     * Supports @-selectors and exact player names.
     */
    public static boolean homeTp(CommandSender sender, String targetArg) {
        if (targetArg == null || targetArg.isBlank()) {
            Messages.sendError(sender, "<red>Usage:</red> /home tp <player or selector>");
            return false;
        }

        final java.util.List<Player> targets = new java.util.ArrayList<>();
        final String s = targetArg.trim();
        try {
            // Strings starting with @ are resolved by the server's selector parser relative to the
            // sender; anything else must be the exact name of an online player.
            if (s.startsWith("@")) {
                // Resolve entity selectors through the server
                java.util.Collection<Entity> selected = Bukkit.selectEntities(sender, s);
                for (Entity e : selected) {
                    // Selectors can match any entity, and only players are kept because only
                    // players have homes.
                    if (e instanceof Player pl) targets.add(pl);
                }
            } else {
                Player exact = Bukkit.getPlayerExact(s);
                if (exact != null) targets.add(exact);
            }
        } catch (Throwable ignored) { }

        // Empty covers both "no match" and a lookup that threw, because the exception above is
        // swallowed.
        if (targets.isEmpty()) {
            Messages.sendError(sender, "<red>No matching players for:</red> <gray>" + targetArg + "</gray>");
            return false;
        }

        int successes = 0;
        final int warmupSec = getWarmupSeconds();
        final int cdSec = getHomeCooldownSeconds();
        // Each target goes through the same chain as in home, except that the remaining cooldown
        // is not checked. A target still on cooldown is teleported anyway and its cooldown
        // restarts.
        for (Player p : targets) {
            // Permission is checked on the target, not the sender, and every per-target failure
            // message goes to the target.
            if (!p.hasPermission("runestonecore.home.use")) {
                // Target lacks permission; skip it
                p.sendMessage(MM.deserialize("<red>You do not have permission.</red>"));
                continue;
            }
            Location home = HomeManager.getHome(p.getUniqueId());
            if (home == null) {
                p.sendMessage(MM.deserialize(getMsgMissing()));
                continue;
            }

            if (!isAllowCrossWorld()) {
                if (home.getWorld() != null && p.getWorld() != null && !home.getWorld().equals(p.getWorld())) {
                    p.sendMessage(MM.deserialize("<red>Your home is in another world.</red>"));
                    continue;
                }
            }

            if (claimsEnabled() && !isInsideOwnClaim(p.getUniqueId(), home)) {
                p.sendMessage(MM.deserialize(getMsgHomeNotInClaim()));
                continue;
            }

            com.cyvivik.core.gates.GateResult gate =
                    com.cyvivik.core.gates.ContextGateManager.getInstance().evaluate(p, "teleport", null);
            if (!gate.isAllowed()) {
                if (gate.getMessage() != null) p.sendMessage(MM.deserialize(gate.getMessage()));
                continue;
            }

            if (!prepareCharge(p, getCostKey())) {
                // prepareCharge sends message
                continue;
            }

            if (isCurrencyCostEnabled() && !chargeHomeCurrency(p)) {
                String m = getMsgInsufficientFunds();
                if (m == null || m.isEmpty()) m = "<red>You cannot afford this teleport.</red>";
                p.sendMessage(MM.deserialize(m));
                continue;
            }

            // Warmup schedule (or immediate if 0), cooldown applied at start of teleport
            final Runnable exec = () -> {
                if (cdSec > 0) {
                    com.cyvivik.core.cooldown.CooldownAPI.setCooldown(p.getUniqueId(), "teleport:home", cdSec * 1000L);
                }
                cancelWarmup(p.getUniqueId(), null);
                safeTeleport(p, home);
            };
            if (warmupSec <= 0) {
                com.cyvivik.core.tasks.TaskRegistry.getInstance().runTask(exec);
            } else if (isCancelOnMove()) {
                int taskId = com.cyvivik.core.tasks.TaskRegistry.getInstance().runTaskLater(exec, warmupSec * 20L);
                // Unlike home, the task id is stored whatever its value.
                WARMUPS.put(p.getUniqueId(), taskId);
            } else {
                com.cyvivik.core.tasks.TaskRegistry.getInstance().runTaskLater(exec, warmupSec * 20L);
            }

            // Counts scheduled teleports, so a target whose warmup is later cancelled by moving
            // still counts.
            successes++;
        }

        if (successes == 0) {
            Messages.sendError(sender, "<red>No players teleported.</red>");
            return false;
        } else {
            Messages.sendSuccess(sender, "<green>Teleported </green><yellow>" + successes + "</yellow><green> player(s) to their home.</green>");
            return true;
        }
    }


    public static boolean sethome(CommandSender sender) {
        if (!(sender instanceof Player)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        Player p = (Player) sender;
        if (!p.hasPermission("runestonecore.home.use")) {
            Messages.sendError(sender, "<red>You do not have permission.</red>");
            return false;
        }
        // Home must be inside own claim if enabled
        if (claimsEnabled() && !isInsideOwnClaim(p.getUniqueId(), p.getLocation())) {
            String m = getMsgSetHomeNotInClaim();
            if (m == null || m.isEmpty()) m = "<red>You can only set home inside your claim.</red>";
            p.sendMessage(MM.deserialize(m));
            return false;
        }
        HomeManager.setHome(p.getUniqueId(), p.getLocation());
        p.sendMessage(MM.deserialize(getMsgSet()));
        return true;
    }

    public static boolean delhome(CommandSender sender) {
        if (!(sender instanceof Player)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        Player p = (Player) sender;
        if (!p.hasPermission("runestonecore.home.use")) {
            Messages.sendError(sender, "<red>You do not have permission.</red>");
            return false;
        }
        // delHome reports whether a home existed; when it did not, the missing-home message is
        // sent and false returned.
        boolean removed = HomeManager.delHome(p.getUniqueId());
        if (removed) {
            Messages.sendSuccess(sender, "<green>Home deleted.</green>");
            return true;
        } else {
            p.sendMessage(MM.deserialize(getMsgMissing()));
            return false;
        }
    }

    /**
     * Any exception from the teleport is logged and swallowed so the scheduled task ends normally.
     * By this point the cooldown is already set and the refund dropped.
     */
    private static void safeTeleport(Player p, Location to) {
        try {
            p.teleport(to);
        } catch (Throwable t) {
            LogUtil.warn("Teleport failed: " + t.getMessage());
        }
    }

    // --- Teleport mana cost integration (pending charge) ---
    private static boolean prepareCharge(Player p, String costKey) {
        // True lets the teleport continue. No pending charge is made when the cost system is off,
        // the player bypasses it, or no rule matches.
        if (!com.cyvivik.core.resources.TeleportManaCostManager.isEnabled()) return true;
        if (com.cyvivik.core.resources.TeleportManaCostManager.hasBypass(p)) return true;
        // Builds the command string the rules are matched against: a cost key " home " becomes
        // "/home". cancelWarmup builds the same form to clear the pending charge.
        String cmd = "/" + (costKey == null ? "home" : costKey.trim());
        com.cyvivik.core.resources.TeleportManaCostManager.Rule r =
                com.cyvivik.core.resources.TeleportManaCostManager.match(cmd);
        if (r == null) return true;
        com.cyvivik.core.resources.ResourceType res =
                com.cyvivik.core.resources.TeleportManaCostManager.getResource();
        int required = r.cost;
        if (res == com.cyvivik.core.resources.ResourceType.MANA) {
            // For mana the requirement is raised to the configured minimum spend. A rule cost of 5
            // with a minimum of 10 needs 10, and a player holding 8 is refused.
            required = Math.max(required, com.cyvivik.core.resources.ResourceConfig.manaMinToSpend());
        }
        boolean allowNeg = com.cyvivik.core.resources.ResourceConfig.allowNegative();
        int cur = com.cyvivik.core.resources.ResourceManager.getCurrent(p, res);
        // When negative balances are allowed, the current amount is not checked at all.
        if (!allowNeg && cur < required) {
            p.sendMessage(MM.deserialize(
                    com.cyvivik.core.resources.TeleportManaCostManager.failMessage(required)));
            return false;
        }
        // Only records the matched rule as pending; this method takes no resource.
        com.cyvivik.core.resources.TeleportManaCostManager.setPending(p, r, cmd);
        return true;
    }

    // --- Config helpers ---
    private static boolean isAllowCrossWorld() {
        return CoreConfig.getBoolean("teleport.home.allow_cross_world", true);
    }

    private static int getWarmupSeconds() {
        // Negative config values clamp to 0, which means the teleport runs on the next tick.
        return Math.max(0, CoreConfig.getInt("teleport.home.warmup_seconds", 3));
    }

    private static String getCostKey() {
        return CoreConfig.getString("teleport.home.cost_key", "home");
    }

    private static String getMsgSet() {
        return CoreConfig.getString("teleport.home.messages.set", "<green>Home set.</green>");
    }

    private static String getMsgMissing() {
        return CoreConfig.getString("teleport.home.messages.missing", "<red>You don’t have a home set.</red>");
    }

    private static int getHomeCooldownSeconds() {
        // The default of 0 disables the cooldown, and negatives also clamp to 0.
        return Math.max(0, CoreConfig.getInt("teleport.home.cooldown_seconds", 0));
    }

    private static boolean isCancelOnMove() {
        return CoreConfig.getBoolean("teleport.home.cancel_on_move", true);
    }

    private static boolean isCurrencyCostEnabled() {
        return CoreConfig.getBoolean("teleport.home.currency_cost.enabled", false);
    }

    private static String getCurrencyId() {
        return CoreConfig.getString("teleport.home.currency_cost.currency", "primary");
    }

    private static double getCurrencyAmount() {
        // Negative amounts clamp to 0, and 0 makes chargeHomeCurrency return true without
        // withdrawing anything.
        return Math.max(0.0, CoreConfig.getDouble("teleport.home.currency_cost.amount", 0.0));
    }

    private static String getCurrencySource() {
        return CoreConfig.getString("teleport.home.currency_cost.source", "teleport:home");
    }

    private static String getMsgCancelledMove() {
        return CoreConfig.getString("teleport.home.messages.cancelled_move", "<yellow>Teleport cancelled: you moved.</yellow>");
    }

    private static String getMsgCooldown() {
        return CoreConfig.getString("teleport.home.messages.cooldown", "<red>Teleport on cooldown.</red>");
    }

    private static String getMsgInsufficientFunds() {
        return CoreConfig.getString("teleport.home.messages.insufficient_funds", "<red>You cannot afford this teleport.</red>");
    }


    private static String getMsgSetHomeNotInClaim() {
        return CoreConfig.getString("teleport.home.messages.sethome_not_in_claim", "<red>You can only set home inside your claim.</red>");
    }

    private static String getMsgHomeNotInClaim() {
        return CoreConfig.getString("teleport.home.messages.home_not_in_claim", "<red>Your home must be inside one of your claims.</red>");
    }

    // Soft reflection to Claims to avoid hard dependency
    private static boolean claimsEnabled() {
        // Only a config switch; whether the claims module is actually present is found out in
        // isInsideOwnClaim.
        return CoreConfig.getBoolean("claims.enabled", false);
    }

    private static boolean isInsideOwnClaim(java.util.UUID owner, org.bukkit.Location loc) {
        try {
            // Looks up a static isInsideOwnClaim(UUID, Location) by name at runtime, so this class
            // loads and runs without the claims classes.
            Class<?> mgr = Class.forName("com.cyvivik.core.claims.ClaimsManager");
            java.lang.reflect.Method m = mgr.getMethod("isInsideOwnClaim", java.util.UUID.class, org.bukkit.Location.class);
            Object result = m.invoke(null, owner, loc);
            // A non-Boolean result or any reflection failure falls through to true below.
            if (result instanceof Boolean) return (Boolean) result;
        } catch (Throwable ignored) { }
        // If claims are unavailable, do not block functionality
        return true;
    }

    /**
     * True means the teleport may proceed. A successful withdrawal also stores a matching deposit
     * in REFUNDS, so a warmup cancelled by moving can return the money.
     */
    private static boolean chargeHomeCurrency(Player p) {
        double amt = getCurrencyAmount();
        if (amt <= 0) return true;
        String currency = getCurrencyId();
        String source = getCurrencySource();
        // Try internal economy first (if registered)
        try {
            com.cyvivik.core.economy.EconomyResponse resp =
                    com.cyvivik.core.api.RunestoneEconomyAPI.withdraw(p.getUniqueId(), currency, amt, source);
            // A null or unsuccessful response, or an exception, falls through to the Vault path
            // instead of refusing.
            if (resp != null && resp.isSuccess()) {
                REFUNDS.put(p.getUniqueId(), () -> com.cyvivik.core.api.RunestoneEconomyAPI.deposit(p.getUniqueId(), currency, amt, source));
                return true;
            }
        } catch (Throwable ignored) { }
        // Optional Vault fallback (soft)
        try {
            // Without Vault installed the teleport proceeds uncharged, even when the internal
            // withdrawal has just failed.
            if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
                // No economy plugin available; allow
                return true;
            }
            net.milkbowl.vault.economy.Economy eco = null;
            org.bukkit.plugin.RegisteredServiceProvider<net.milkbowl.vault.economy.Economy> rsp =
                    Bukkit.getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
            if (rsp != null) eco = rsp.getProvider();
            // Having no registered Vault economy provider also lets the teleport proceed without a
            // charge.
            if (eco == null) return true;
            // The balance is checked first, so false comes only from an insufficient balance or a
            // failed withdrawal.
            if (eco.getBalance(p) >= amt) {
                net.milkbowl.vault.economy.EconomyResponse r = eco.withdrawPlayer(p, amt);
                // Captures the provider that took the money, so the refund deposits into that same
                // economy.
                final net.milkbowl.vault.economy.Economy paidTo = eco;
                if (r != null && r.transactionSuccess()) REFUNDS.put(p.getUniqueId(), () -> paidTo.depositPlayer(p, amt));
                return r != null && r.transactionSuccess();
            }
            return false;
        } catch (Throwable ignored) { }
        // Reached only after an exception in the Vault branch, and the teleport then proceeds.
        return true;
    }

    /**
     * Cancels a pending /home warmup when its player walks to another block (turning the head
     * does not count).
     */
    public static class WarmupMoveListener implements Listener {
        /**
         * MONITOR with ignoreCancelled means it reacts only to moves that other handlers let
         * through, and it never alters the event.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onMove(PlayerMoveEvent e) {
            Location from = e.getFrom(), to = e.getTo();
            // Compares block coordinates, so walking from x 10.2 to 10.8 stays in block 10 and
            // does not cancel. A null destination is ignored.
            if (to == null || (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                    && from.getBlockZ() == to.getBlockZ())) return;
            // Passes the player as actor so cancelWarmup refunds the currency, clears the pending
            // mana and sends the cancel message.
            if (WARMUPS.containsKey(e.getPlayer().getUniqueId())) cancelWarmup(e.getPlayer().getUniqueId(), e.getPlayer());
        }
    }

    /**
     * Both map entries are removed on every call. The scheduled task is cancelled only when a task
     * id was stored, and the refund, mana clearing and message happen only for an online actor.
     */
    public static void cancelWarmup(java.util.UUID playerId, Player actor) {
        if (playerId == null) return;
        Integer taskId = WARMUPS.remove(playerId);
        Runnable refund = REFUNDS.remove(playerId);
        if (taskId != null) {
            TaskRegistry.getInstance().cancel(taskId);
            // The teleport task calls this with a null actor, so on that path the method only
            // cleans up and the refund is discarded.
            if (actor != null && actor.isOnline()) {
                // Cancelled by moving: the teleport's currency and mana charges are given up
                if (refund != null) refund.run();
                com.cyvivik.core.resources.TeleportManaCostManager.clearPending(actor, "/" + getCostKey().trim());
                actor.sendMessage(MM.deserialize(getMsgCancelledMove()));
            }
        }
    }
}
