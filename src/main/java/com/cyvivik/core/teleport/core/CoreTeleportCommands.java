/*
 * Implements /spawn, /setspawn and /back. Each teleport path checks that the player has
 * permission, finds the destination in SpawnManager or BackManager, asks ContextGateManager about
 * the "teleport" context, then calls prepareCharge before scheduling the move through
 * TaskRegistry. Warmups are configured in seconds and turned into ticks at 20 per second, so a
 * 3-second warmup schedules the teleport 60 ticks later. prepareCharge only checks the balance and
 * registers a pending charge with TeleportManaCostManager; no resource is taken in this class. The
 * destination is fixed when the command runs, not when the delayed task fires.
 */
package com.cyvivik.core.teleport.core;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.gates.ContextGateManager;
import com.cyvivik.core.gates.GateResult;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.resources.ResourceConfig;
import com.cyvivik.core.resources.ResourceManager;
import com.cyvivik.core.resources.ResourceType;
import com.cyvivik.core.resources.TeleportManaCostManager;
import com.cyvivik.core.tasks.TaskRegistry;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Core teleport commands: /spawn, /setspawn and /back.
 *
 * Integrates:
 *     ContextGateManager (per-context teleport permissions)
 *     TeleportManaCostManager (teleport resource costs)
 */
public final class CoreTeleportCommands {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private CoreTeleportCommands() {}

    // -------------------- /spawn --------------------

    public static boolean spawn(CommandSender sender) {
        // Without a target argument only a player can be sent; other senders get the usage text
        // and must use the overload that takes a target.
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Usage:</red> /spawn <player or selector>");
            return false;
        }
        if (!p.hasPermission("runestonecore.spawn.use")) {
            Messages.sendError(sender, "<red>You do not have permission.</red>");
            return false;
        }

        Location spawn = SpawnManager.getSpawn();
        if (spawn == null) {
            Messages.sendError(sender, getSpawnNoSetMessage());
            return false;
        }

        GateResult gate = ContextGateManager.getInstance().evaluate(p, "teleport", null);
        if (!gate.isAllowed()) {
            if (gate.getMessage() != null) p.sendMessage(MM.deserialize(gate.getMessage()));
            return false;
        }

        // Checked last so that a pending charge is registered only after every other check has
        // passed.
        if (!prepareCharge(p, getSpawnCostKey())) return false;

        int warmup = getSpawnWarmupSeconds();
        Runnable exec = () -> safeTeleport(p, spawn);

        // getSpawnWarmupSeconds already clamps to zero, so the else branch always has a positive
        // delay.
        if (warmup <= 0) TaskRegistry.getInstance().runTask(exec);
        else TaskRegistry.getInstance().runTaskLater(exec, warmup * 20L);

        return true;
    }

    public static boolean spawn(CommandSender sender, String targetArg) {
        Location spawn = SpawnManager.getSpawn();
        if (spawn == null) {
            Messages.sendError(sender, getSpawnNoSetMessage());
            return false;
        }

        List<Player> targets = resolveTargets(sender, targetArg);
        if (targets.isEmpty()) {
            Messages.sendError(sender, "<red>No matching players for:</red> <gray>" + targetArg + "</gray>");
            return false;
        }

        // Without runestonecore.spawn.others the sender may only target themselves, and only when
        // the name or selector resolves to exactly that one player; for example, @a with two
        // players online is refused.
        if (!sender.hasPermission("runestonecore.spawn.others")
                && !(targets.size() == 1 && targets.get(0).equals(sender))) {
            Messages.sendError(sender, "<red>You do not have permission.</red>");
            return false;
        }

        int warmup = getSpawnWarmupSeconds();

        int success = 0;

        for (Player p : targets) {
            // Each target is checked for permission, gate and cost on its own.
            if (!p.hasPermission("runestonecore.spawn.use")) {
                p.sendMessage(MM.deserialize("<red>You do not have permission.</red>"));
                continue;
            }

            GateResult gate = ContextGateManager.getInstance().evaluate(p, "teleport", null);
            if (!gate.isAllowed()) {
                if (gate.getMessage() != null) p.sendMessage(MM.deserialize(gate.getMessage()));
                continue;
            }

            if (!prepareCharge(p, getSpawnCostKey())) continue;

            Runnable exec = () -> safeTeleport(p, spawn);
            if (warmup <= 0) TaskRegistry.getInstance().runTask(exec);
            else TaskRegistry.getInstance().runTaskLater(exec, warmup * 20L);

            // Counts teleports scheduled, not completed; a delayed teleport that later fails is
            // only logged by safeTeleport.
            success++;
        }

        if (success == 0) {
            Messages.sendError(sender, "<red>No players teleported.</red>");
            return false;
        }

        Messages.sendSuccess(sender, "<green>Teleported </green><yellow>" + success + "</yellow><green> player(s) to spawn.</green>");
        return true;
    }

    private static List<Player> resolveTargets(CommandSender sender, String arg) {
        List<Player> out = new ArrayList<>();
        // Null or blank input returns an empty list, which the caller reports as no matching
        // players.
        if (arg == null || arg.isBlank()) return out;

        String s = arg.trim();

        // Selector support: @a, @p, @r
        try {
            // Only Player entities are kept from the selector result. If selection throws, the
            // error is swallowed and the same string is tried as an exact player name below.
            if (s.startsWith("@")) {
                for (Entity e : Bukkit.selectEntities(sender, s)) {
                    if (e instanceof Player pl) out.add(pl);
                }
                return out;
            }
        } catch (Throwable ignored) {}

        // Exact player name
        Player exact = Bukkit.getPlayerExact(s);
        if (exact != null) out.add(exact);

        return out;
    }

    // -------------------- /setspawn --------------------

    public static boolean setspawn(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        if (!p.hasPermission("runestonecore.spawn.set")) {
            Messages.sendError(sender, "<red>You do not have permission.</red>");
            return false;
        }

        // The sender's current location, including yaw and pitch, becomes the spawn and is written
        // to config at once by SpawnManager.
        SpawnManager.setSpawn(p.getLocation());
        Messages.sendSuccess(sender, "<green>Spawn set.</green>");
        return true;
    }

    // -------------------- /back --------------------

    public static boolean back(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            Messages.sendError(sender, "<red>Only players can use this.</red>");
            return false;
        }
        if (!p.hasPermission("runestonecore.back.use")) {
            Messages.sendError(sender, "<red>You do not have permission.</red>");
            return false;
        }

        // The location is resolved and made safe now; blocks that change during the warmup are not
        // rechecked.
        Location back = BackManager.getLastLocation(p);
        if (back == null) {
            Messages.sendError(sender, getBackNoMessage());
            return false;
        }

        GateResult gate = ContextGateManager.getInstance().evaluate(p, "teleport", null);
        if (!gate.isAllowed()) {
            if (gate.getMessage() != null) p.sendMessage(MM.deserialize(gate.getMessage()));
            return false;
        }

        if (!prepareCharge(p, BackManager.costKey())) return false;

        int warmup = getBackWarmupSeconds();
        Runnable exec = () -> safeTeleport(p, back);

        if (warmup <= 0) TaskRegistry.getInstance().runTask(exec);
        else TaskRegistry.getInstance().runTaskLater(exec, warmup * 20L);

        return true;
    }

    // -------------------- helpers --------------------

    private static void safeTeleport(Player p, Location to) {
        // Catches any Throwable so a failed delayed teleport is logged as a warning instead of
        // escaping the scheduled task.
        try { p.teleport(to); }
        catch (Throwable t) { LogUtil.warn("Teleport failed: " + t.getMessage()); }
    }

    private static boolean prepareCharge(Player p, String costKey) {
        // Charging is skipped entirely when costs are disabled or the player has the bypass.
        if (!TeleportManaCostManager.isEnabled()) return true;
        if (TeleportManaCostManager.hasBypass(p)) return true;

        // The cost rule is matched by command alias, e.g. "/back" or "/spawn".
        String cmd = "/" + (costKey == null ? "spawn" : costKey.trim());
        TeleportManaCostManager.Rule r = TeleportManaCostManager.match(cmd);

        // No matching rule means the command is free.
        if (r == null) return true;

        ResourceType res = TeleportManaCostManager.getResource();

        int required = r.cost;
        if (res == ResourceType.MANA) {
            // For mana, the required amount is at least the configured minimum spend; for example,
            // a rule cost of 5 with a minimum of 10 requires 10.
            required = Math.max(required, ResourceConfig.manaMinToSpend());
        }

        boolean allowNeg = ResourceConfig.allowNegative();
        int current = ResourceManager.getCurrent(p, res);

        // When negative balances are allowed the balance check is skipped, so the pending charge
        // is registered even with too little resource.
        if (!allowNeg && current < required) {
            p.sendMessage(MM.deserialize(TeleportManaCostManager.failMessage(required)));
            return false;
        }

        // Register the pending charge under the alias that matched.
        TeleportManaCostManager.setPending(p, r, cmd);
        return true;
    }

    // -------------------- config accessors --------------------

    private static String getSpawnNoSetMessage() {
        // Messages, warmups and cost keys are read from CoreConfig on each call, with the shown
        // defaults when a key is missing.
        return CoreConfig.getString(
                "teleport.spawn.messages.no_spawn_set",
                "<red>Spawn has not been set.</red>"
        );
    }

    private static int getSpawnWarmupSeconds() {
        return Math.max(0, CoreConfig.getInt("teleport.spawn.warmup_seconds", 3));
    }

    private static String getSpawnCostKey() {
        return CoreConfig.getString("teleport.spawn.cost_key", "spawn");
    }

    private static int getBackWarmupSeconds() {
        // Negative configured warmups are clamped to zero.
        return Math.max(0, CoreConfig.getInt("teleport.back.warmup_seconds", 2));
    }

    private static String getBackNoMessage() {
        return CoreConfig.getString(
                "teleport.back.messages.no_back",
                "<red>No previous location recorded.</red>"
        );
    }
}
