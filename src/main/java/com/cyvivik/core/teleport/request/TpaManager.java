/*
 * Keeps pending requests in two in-memory indexes, a queue per target and a list per sender,
 * holding the same request objects so removal by id clears both. send runs permission, world,
 * opt-in, cooldown and pending-limit checks, records the request and schedules its expiry. accept,
 * deny and cancel pick the newest matching request and drop it from both indexes through remove;
 * accept also runs the context gate and cost check for whoever moves, then schedules the teleport.
 * A timer started by init sweeps expired entries, and onQuit drops a leaving player's requests.
 */
package com.cyvivik.core.teleport.request;

import com.cyvivik.core.cooldown.CooldownAPI;
import com.cyvivik.core.gates.ContextGateManager;
import com.cyvivik.core.gates.GateResult;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.resources.ResourceConfig;
import com.cyvivik.core.resources.ResourceManager;
import com.cyvivik.core.resources.ResourceType;
import com.cyvivik.core.resources.TeleportManaCostManager;
import com.cyvivik.core.tasks.TaskRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class TpaManager {
    private TpaManager() {}

    /**
     * Incoming requests per target UUID, appended in creation order.
     */
    private static final Map<UUID, Deque<TpaRequest>> pendingByTarget = new ConcurrentHashMap<>();
    /**
     * Outgoing requests per sender UUID; its size is what maxPendingPerSender limits.
     */
    private static final Map<UUID, List<TpaRequest>> outgoingBySender = new ConcurrentHashMap<>();
    private static final MiniMessage MM = MiniMessage.miniMessage();

    /**
     * Must run once before use so the expiry sweep timer exists.
     */
    public static void init() {
        cleanupExpiredAsync();
        LogUtil.info("TPA Manager initialized");
    }

    public static void reload() {
    }

    /**
     * The whole incoming queue goes at once; each outgoing request is also taken out of its
     * target's queue so that target can no longer accept it.
     */
    public static void onQuit(UUID playerId) {
        pendingByTarget.remove(playerId);
        List<TpaRequest> out = outgoingBySender.remove(playerId);
        if (out != null && !out.isEmpty()) {
            for (TpaRequest r : out) {
                removeFromTargetQueue(r);
            }
        }
    }

    public static boolean send(Player sender, Player target, TpaRequest.Type type) {
        if (sender == null || target == null) return false;

        if (!sender.hasPermission(TpaConfig.PERM_USE)) {
            Messages.sendError(sender, "<red>You don't have permission.</red>");
            return false;
        }

        if (!TpaConfig.allowCrossWorld() && !sender.getWorld().equals(target.getWorld())) {
            Messages.sendError(sender, "<red>Cross-world TPA is disabled.</red>");
            return false;
        }

        if (!isTargetAccepting(target) && !sender.hasPermission(TpaConfig.PERM_BYPASS_TOGGLE)) {
            sender.sendMessage(MM.deserialize(TpaConfig.msgBlocked()));
            return false;
        }

        int cdSec = TpaConfig.cooldownSeconds();
        if (cdSec > 0) {
            // The key differs by request type, so tpa and tpahere cool down separately.
            String key = cooldownKey(type);
            long remaining = CooldownAPI.getRemaining(sender.getUniqueId(), key);
            if (remaining > 0) {
                // Rounds milliseconds up to whole seconds: 1500 ms left shows 2s, 1 ms shows 1s.
                long leftSec = Math.max(1L, (remaining + 999L) / 1000L);
                Messages.sendError(sender, "<red>On cooldown: " + leftSec + "s</red>");
                return false;
            }
            CooldownAPI.setCooldown(sender.getUniqueId(), key, cdSec * 1000L);
        }

        int maxPending = TpaConfig.maxPendingPerSender();
        List<TpaRequest> outgoing = outgoingBySender.computeIfAbsent(sender.getUniqueId(), k -> new ArrayList<>());
        // Expired entries are pruned first so they do not count toward the limit.
        cleanupList(outgoing);

        // With the default limit of 1, a second live request is refused until the first is
        // answered, cancelled or expires.
        if (maxPending > 0 && outgoing.size() >= maxPending) {
            Messages.sendError(sender, "<red>You already have pending request(s).</red>");
            return false;
        }

        long now = System.currentTimeMillis();
        // E.g. created at 1000 ms with a 60 s timeout, it expires at 61000 ms.
        long expiresAt = now + (TpaConfig.requestTimeoutSeconds() * 1000L);

        TpaRequest req = new TpaRequest(UUID.randomUUID(), sender.getUniqueId(), target.getUniqueId(), type, now, expiresAt);
        // The same object goes into both indexes; remove matches by id.
        pendingByTarget.computeIfAbsent(target.getUniqueId(), k -> new ArrayDeque<>()).addLast(req);
        outgoing.add(req);

        // Seconds times 20 gives scheduler ticks; expire sends notices only if the request is
        // still present when it runs.
        TaskRegistry.getInstance().runTaskLater(() -> expire(req), TpaConfig.requestTimeoutSeconds() * 20L);

        // Plain replace puts the name into the template before MiniMessage parses it.
        String sent = TpaConfig.msgSent().replace("<target>", target.getName());
        sender.sendMessage(MM.deserialize(sent));

        if (type == TpaRequest.Type.TPA) {
            target.sendMessage(MM.deserialize(TpaConfig.msgReceived().replace("<sender>", sender.getName())));
        } else {
            target.sendMessage(MM.deserialize(TpaConfig.msgReceivedHere().replace("<sender>", sender.getName())));
        }

        return true;
    }

    public static boolean accept(Player target) {
        Deque<TpaRequest> q = pendingByTarget.get(target.getUniqueId());
        if (q == null || q.isEmpty()) {
            Messages.sendInfo(target, "<yellow>No pending requests.</yellow>");
            return false;
        }

        // Newest by creation time, not first in: with requests from A then B, accept acts on B and
        // A stays pending.
        TpaRequest req = getLatest(q);
        if (req == null) {
            Messages.sendInfo(target, "<yellow>No pending requests.</yellow>");
            return false;
        }

        Player sender = Bukkit.getPlayer(req.getSenderId());
        // An offline sender's request is discarded rather than left waiting.
        if (sender == null) {
            remove(req);
            Messages.sendInfo(target, "<yellow>Sender is offline.</yellow>");
            return false;
        }

        Player teleporter;
        Player destination;
        String costKey;

        // TPA moves the sender to the target; TPAHERE moves the target to the sender, and gate and
        // cost apply to whoever moves.
        if (req.getType() == TpaRequest.Type.TPA) {
            teleporter = sender;
            destination = target;
            costKey = TpaConfig.costKeyTpa();
        } else {
            teleporter = target;
            destination = sender;
            costKey = TpaConfig.costKeyTpahere();
        }

        // On a gate or cost refusal the request stays queued, so the target can accept again
        // before it expires.
        GateResult gate = ContextGateManager.getInstance().evaluate(teleporter, "teleport", null);
        if (!gate.isAllowed()) {
            if (gate.getMessage() != null) {
                teleporter.sendMessage(MM.deserialize(gate.getMessage()));
            }
            return false;
        }

        // Only checks funds and registers the pending charge; nothing is deducted here.
        if (!prepareCharge(teleporter, costKey)) {
            return false;
        }

        int warmup = TpaConfig.warmupSeconds();
        target.sendMessage(MM.deserialize(TpaConfig.msgAccepted()));
        if (sender.isOnline() && !sender.equals(target)) {
            sender.sendMessage(MM.deserialize(TpaConfig.msgAccepted()));
        }

        // The destination location is read when the task runs, so after a warmup the teleporter
        // lands where the destination stands at that moment.
        Runnable exec = () -> doTeleport(teleporter, destination);
        if (warmup <= 0) {
            TaskRegistry.getInstance().runTask(exec);
        } else {
            TaskRegistry.getInstance().runTaskLater(exec, warmup * 20L);
        }

        // Removed once the teleport is scheduled, so a later accept or expiry cannot act on it
        // again.
        remove(req);
        return true;
    }

    public static boolean deny(Player target) {
        Deque<TpaRequest> q = pendingByTarget.get(target.getUniqueId());
        if (q == null || q.isEmpty()) {
            Messages.sendInfo(target, "<yellow>No pending requests.</yellow>");
            return false;
        }

        TpaRequest req = getLatest(q);
        remove(req);
        target.sendMessage(MM.deserialize(TpaConfig.msgDenied()));
        Player sender = Bukkit.getPlayer(req.getSenderId());
        if (sender != null) {
            sender.sendMessage(MM.deserialize(TpaConfig.msgDenied()));
        }
        return true;
    }

    public static boolean cancel(Player sender) {
        List<TpaRequest> out = outgoingBySender.get(sender.getUniqueId());
        if (out == null || out.isEmpty()) {
            Messages.sendInfo(sender, "<yellow>No outgoing requests.</yellow>");
            return false;
        }
        // Sorting in place puts the sender's list oldest first, so the last element is the newest
        // request.
        out.sort(Comparator.comparingLong(TpaRequest::getCreatedAtMs));
        TpaRequest req = out.get(out.size() - 1);
        remove(req);

        Player target = Bukkit.getPlayer(req.getTargetId());
        if (target != null) {
            // The target gets the denied template; there is no separate cancel message for them.
            target.sendMessage(MM.deserialize(TpaConfig.msgDenied()));
        }

        sender.sendMessage(MM.deserialize("<red>Request cancelled.</red>"));

        return true;
    }

    /**
     * Null when the id is null or nothing is queued.
     */
    public static TpaRequest getLatestIncomingRequest(UUID targetId) {
        if (targetId == null) return null;
        Deque<TpaRequest> q = pendingByTarget.get(targetId);
        return getLatest(q);
    }

    public static TpaRequest getLatestOutgoingRequest(UUID senderId) {
        if (senderId == null) return null;
        List<TpaRequest> out = outgoingBySender.get(senderId);
        if (out == null || out.isEmpty()) return null;
        TpaRequest best = null;
        for (TpaRequest req : out) {
            if (req == null) continue;
            // Strictly greater keeps the first of equal timestamps.
            if (best == null || req.getCreatedAtMs() > best.getCreatedAtMs()) {
                best = req;
            }
        }
        return best;
    }

    private static boolean isTargetAccepting(Player target) {
        CorePlayer cp = PlayerDataManager.get(target.getUniqueId());
        // A missing player record counts as accepting.
        return cp == null || cp.isAllowTpa();
    }

    private static String cooldownKey(TpaRequest.Type type) {
        return "teleport:" + (type == TpaRequest.Type.TPA ? "tpa" : "tpahere");
    }

    private static void doTeleport(Player teleporter, Player destination) {
        if (teleporter == null || destination == null) return;
        try {
            teleporter.teleport(destination.getLocation());
        } catch (Throwable t) {
            LogUtil.warn("TPA teleport failed: " + t.getMessage());
        }
    }

    /**
     * Returns true when costs are off, the player bypasses them, or no rule matches the command
     * form of the key, e.g. " tpahere " becomes "/tpahere".
     */
    private static boolean prepareCharge(Player teleporter, String costKey) {
        if (!TeleportManaCostManager.isEnabled()) return true;
        if (TeleportManaCostManager.hasBypass(teleporter)) return true;

        String cmd = "/" + (costKey == null ? "tpa" : costKey.trim());
        TeleportManaCostManager.Rule r = TeleportManaCostManager.match(cmd);
        if (r == null) return true;

        ResourceType res = TeleportManaCostManager.getResource();
        int required = r.cost;
        if (res == ResourceType.MANA) {
            // Mana costs are raised to the configured minimum spend: rule cost 5 with minimum 10
            // requires 10.
            required = Math.max(required, ResourceConfig.manaMinToSpend());
        }

        boolean allowNeg = ResourceConfig.allowNegative();
        int current = ResourceManager.getCurrent(teleporter, res);

        // When negative balances are allowed the balance check is skipped and the charge is
        // registered anyway.
        if (!allowNeg && current < required) {
            teleporter.sendMessage(MM.deserialize(com.cyvivik.core.resources.TeleportManaCostManager.failMessage(required)));
            return false;
        }

        TeleportManaCostManager.setPending(teleporter, r, cmd);
        return true;
    }

    private static void expire(TpaRequest req) {
        if (req == null) return;
        // False when accept, deny, cancel, a quit or the sweep already removed it, so no expiry
        // notice goes out.
        boolean removed = remove(req);
        if (!removed) return;

        Player sender = Bukkit.getPlayer(req.getSenderId());
        Player target = Bukkit.getPlayer(req.getTargetId());
        if (sender != null) sender.sendMessage(MM.deserialize(TpaConfig.msgExpired()));
        if (target != null) target.sendMessage(MM.deserialize(TpaConfig.msgExpired()));
    }

    /**
     * True if the request was found in either index.
     */
    private static boolean remove(TpaRequest req) {
        if (req == null) return false;
        boolean any = false;
        any |= removeFromTargetQueue(req);

        List<TpaRequest> out = outgoingBySender.get(req.getSenderId());
        if (out != null) {
            any |= out.removeIf(r -> r.getId().equals(req.getId()));
        }
        return any;
    }

    private static boolean removeFromTargetQueue(TpaRequest req) {
        Deque<TpaRequest> q = pendingByTarget.get(req.getTargetId());
        if (q == null) return false;
        return q.removeIf(r -> r.getId().equals(req.getId()));
    }

    private static TpaRequest getLatest(Deque<TpaRequest> q) {
        if (q == null || q.isEmpty()) return null;

        TpaRequest best = null;
        for (TpaRequest r : q) {
            if (best == null || r.getCreatedAtMs() > best.getCreatedAtMs()) {
                best = r;
            }
        }
        return best;
    }

    private static void cleanupList(List<TpaRequest> list) {
        if (list == null) return;
        long now = System.currentTimeMillis();
        list.removeIf(r -> r == null || r.isExpired(now));
    }

    private static void cleanupExpiredAsync() {
        // Starts after 20 ticks and repeats every 200, about every 10 seconds at the 20-per-second
        // rate used above; entries removed here produce no expiry message.
        TaskRegistry.getInstance().runTaskTimer(() -> {
            long now = System.currentTimeMillis();
            pendingByTarget.values().forEach(q -> q.removeIf(r -> r == null || r.isExpired(now)));
            outgoingBySender.values().forEach(TpaManager::cleanupList);
        }, 20L, 200L);
    }
}
