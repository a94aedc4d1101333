/*
 * Handles the staff `/mod` command. Each first argument selects a handler that checks its own
 * permission, parses the remaining tokens and then calls one of several singleton managers. Those
 * managers cover punishments, jails, vanish, god mode, chat control, maintenance, alerts, audit
 * and reports. Before dispatch, `onCommand` requires the base moderation permission and strips the
 * subcommand token. Handlers therefore see the player name or first option at index 0. Shared
 * static helpers turn text into durations, players, names, game modes, vanish types, punishment
 * types, report statuses and UUIDs. Successful punishments are written to the player audit trail,
 * and maintenance toggles are written to the server audit trail.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.moderation.ModerationData;
import com.cyvivik.core.moderation.ModerationManager;
import com.cyvivik.core.moderation.Punishment;
import com.cyvivik.core.moderation.PunishmentResult;
import com.cyvivik.core.moderation.PunishmentType;
import com.cyvivik.core.moderation.Report;
import com.cyvivik.core.moderation.ReportManager;
import com.cyvivik.core.moderation.ReportStatus;
import com.cyvivik.core.moderation.StaffChatManager;
import com.cyvivik.core.moderation.StaffNote;
import com.cyvivik.core.moderation.chat.ChatControlManager;
import com.cyvivik.core.moderation.jail.JailLocation;
import com.cyvivik.core.moderation.jail.JailManager;
import com.cyvivik.core.moderation.playercontrol.GodModeManager;
import com.cyvivik.core.moderation.playercontrol.VanishManager;
import com.cyvivik.core.moderation.playercontrol.VanishManager.VanishType;
import com.cyvivik.core.moderation.server.AuditAction;
import com.cyvivik.core.moderation.server.AuditEntry;
import com.cyvivik.core.moderation.server.AuditTrailManager;
import com.cyvivik.core.moderation.server.MaintenanceManager;
import com.cyvivik.core.moderation.server.ServerAuditAction;
import com.cyvivik.core.moderation.server.ServerAuditEntry;
import com.cyvivik.core.moderation.server.StaffAlertManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

/**
 * Main command for moderation actions.
 * Subcommands: /mod kick, /mod ban, /mod warn, /mod mute, /mod jail, etc.
 */
public class ModerationCommand implements CommandExecutor, TabCompleter {
    /**
     * Id recorded as the acting staff member whenever the sender is not a player, such as the
     * console. `getStaffId` substitutes it, so managers always receive a non-null staff id.
     */
    private static final UUID SYSTEM_UUID = new UUID(0L, 0L);
    /**
     * Renders audit entry timestamps, which are epoch milliseconds, as local date and time in the
     * server's default zone. An example output is `2024-01-31 18:05:09` style text; no zone suffix
     * is printed.
     */
    private static final DateTimeFormatter AUDIT_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    /**
     * Maps a lowercase subcommand word to its handler. Two keys, `staffchat` and `sc`, share one
     * handler. It is a `HashMap`, so the order of the bare `/mod` listing is unspecified, while
     * tab completion sorts it.
     */
    private final Map<String, ModerationSubCommand> subCommands = new HashMap<>();

    /**
     * Fills the dispatch table once, so every instance answers the same subcommands.
     */
    public ModerationCommand() {
        registerSubCommands();
    }

    /**
     * Each entry is a method reference matching `ModerationSubCommand`. Adding a subcommand means
     * adding a handler method and a line here; tab completion picks it up automatically from the
     * key set.
     */
    private void registerSubCommands() {
        subCommands.put("kick", this::executeKick);
        subCommands.put("ban", this::executeBan);
        subCommands.put("tempban", this::executeTempBan);
        subCommands.put("mute", this::executeMute);
        subCommands.put("tempmute", this::executeTempMute);
        subCommands.put("unmute", this::executeUnmute);
        subCommands.put("warn", this::executeWarn);
        subCommands.put("history", this::executeHistory);
        subCommands.put("check", this::executeCheck);
        subCommands.put("jail", this::executeJail);
        subCommands.put("unjail", this::executeUnjail);
        subCommands.put("setjail", this::executeSetJail);
        subCommands.put("deljail", this::executeDelJail);
        subCommands.put("jails", this::executeListJails);
        subCommands.put("invsee", this::executeInvSee);
        subCommands.put("invclear", this::executeInvClear);
        subCommands.put("ecsee", this::executeEcSee);
        subCommands.put("ecclear", this::executeEcClear);
        subCommands.put("gmforce", this::executeGmForce);
        subCommands.put("tp", this::executeTeleport);
        subCommands.put("tphere", this::executeTeleportHere);
        subCommands.put("vanish", this::executeVanish);
        subCommands.put("god", this::executeGod);
        subCommands.put("chatcontrol", this::executeChatControl);
        subCommands.put("maintenance", this::executeMaintenance);
        subCommands.put("whitelist", this::executeWhitelist);
        subCommands.put("broadcast", this::executeBroadcast);
        subCommands.put("alert", this::executeAlert);
        subCommands.put("staffalert", this::executeStaffAlert);
        subCommands.put("audit", this::executeAudit);
        subCommands.put("note", this::executeNote);
        subCommands.put("report", this::executeReport);
        subCommands.put("reports", this::executeReports);
        subCommands.put("staffchat", this::executeStaffChat);
        subCommands.put("sc", this::executeStaffChat);
        subCommands.put("freeze", this::executeFreeze);
        subCommands.put("unfreeze", this::executeUnfreeze);
        subCommands.put("pardon", this::executePardon);
    }

    /**
     * Gatekeeper for every subcommand. The base `runestonecore.moderation` permission is required
     * here, and most handlers then demand a narrower node, so a sender needs both.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§eAvailable subcommands: " + String.join(", ", subCommands.keySet()));
            return true;
        }

        // Lookup is case-insensitive because the key is lowercased with `Locale.ROOT`; `/mod KICK`
        // reaches the same handler as `/mod kick`.
        ModerationSubCommand subCommand = subCommands.get(args[0].toLowerCase(Locale.ROOT));
        if (subCommand == null) {
            sender.sendMessage("§cUnknown subcommand: " + args[0]);
            return true;
        }

        // Drops the subcommand word. For `/mod ban Steve griefing`, the handler receives
        // `["Steve", "griefing"]`, which is why handlers read the target from index 0.
        String[] subArgs = Arrays.copyOfRange(args, 1, args.length);
        // The handler's boolean goes straight back to Bukkit. The handlers in this class print
        // their own usage text and return true, so Bukkit's generic usage message is not shown.
        return subCommand.execute(sender, subArgs);
    }

    /**
     * Completes only the subcommand word. Deeper arguments such as player names get an empty list,
     * so no suggestions appear there.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            // A case-insensitive prefix filter followed by a sort. Typing `un` offers `unfreeze`,
            // `unjail` and `unmute` in alphabetical order.
            return subCommands.keySet().stream()
                    .filter(cmd -> cmd.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .sorted()
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * Kicks an online player through the punishment system rather than calling Bukkit directly, so
     * the kick is recorded as a `KICK` punishment. The target is looked up among online players
     * only, since an offline player cannot be kicked.
     */
    private boolean executeKick(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.kick")) {
            sender.sendMessage("§cYou don't have permission to use kick commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod kick <player> [reason]");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found or not online: " + args[0]);
            return true;
        }

        // Everything after the name becomes the reason. Without one, the fixed text `Staff action`
        // is stored.
        String reason = args.length > 1 ? joinArgs(args, 1) : "Staff action";
        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        // The two trailing nulls mean no duration and an unused final argument; the same shape is
        // used for the permanent punishments below.
        PunishmentResult result = manager.issuePunishment(
                target.getUniqueId(),
                staffId,
                PunishmentType.KICK,
                reason,
                null,
                null
        );

        if (result.isSuccess()) {
            sender.sendMessage("§aSuccessfully kicked §f" + target.getName() + "§7.");
            // The audit entry is written only when the manager reports success, so failed attempts
            // leave no trail.
            AuditTrailManager.getInstance().logPlayerAction(
                    target.getUniqueId(), staffId, AuditAction.PLAYER_KICK, reason, null);
        } else {
            sender.sendMessage("§cFailed to kick: " + result.getMessage());
        }

        return true;
    }

    /**
     * Sends free text to staff through `StaffAlertManager.broadcastAlert`. The count it returns is
     * echoed with simple pluralisation: 1 gives `recipient` and 0 or 2 give `recipients`.
     */
    private boolean executeStaffAlert(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.alert")) {
            sender.sendMessage("§cYou don't have permission to use staff alerts.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§cUsage: /mod staffalert <message>");
            return true;
        }

        StaffAlertManager alertManager = StaffAlertManager.getInstance();
        if (alertManager == null) {
            sender.sendMessage("§cStaff alert system is unavailable.");
            return true;
        }

        String message = joinArgs(args, 0);
        // The second argument is passed as `true` on every call from this handler.
        int recipients = alertManager.broadcastAlert(message, true);
        sender.sendMessage("§aStaff alert sent to §f" + recipients + " §7recipient" + (recipients == 1 ? "" : "s") + ".");
        return true;
    }

    /**
     * Bans are permanent. The target may be offline, but `resolveOfflinePlayer` only accepts names
     * this server has seen before.
     */
    private boolean executeBan(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.ban")) {
            sender.sendMessage("§cYou don't have permission to use ban commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod ban <player> [reason]");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        String reason = args.length > 1 ? joinArgs(args, 1) : "Staff action";
        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        PunishmentResult result = manager.issuePunishment(
                target.getUniqueId(),
                staffId,
                PunishmentType.BAN,
                reason,
                null,
                null
        );

        if (result.isSuccess()) {
            sender.sendMessage("§aSuccessfully banned §f" + safeName(target) + "§7.");
            AuditTrailManager.getInstance().logPlayerAction(
                    target.getUniqueId(), staffId, AuditAction.PLAYER_BAN, reason, null);
        } else {
            sender.sendMessage("§cFailed to ban: " + result.getMessage());
        }

        return true;
    }

    /**
     * Needs both a name and a duration token. The token must pass `parseDuration`; for example,
     * `7d` becomes 7 × 86,400,000 = 604,800,000 ms.
     */
    private boolean executeTempBan(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.tempban")) {
            sender.sendMessage("§cYou don't have permission to use temp ban commands.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /mod tempban <player> <duration> [reason]");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        // A bad token aborts before the manager is touched, so no punishment is half-issued.
        Long duration = parseDuration(args[1]);
        if (duration == null) {
            sender.sendMessage("§cInvalid duration. Use format like 1d, 2h, 30m, 45s.");
            return true;
        }

        String reason = args.length > 2 ? joinArgs(args, 2) : "Staff action";
        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        PunishmentResult result = manager.issuePunishment(
                target.getUniqueId(),
                staffId,
                PunishmentType.TEMP_BAN,
                reason,
                duration,
                null
        );

        if (result.isSuccess()) {
            sender.sendMessage("§aSuccessfully temp-banned §f" + safeName(target) + "§7.");
            // Temporary bans are logged under the same `PLAYER_BAN` action as permanent ones. The
            // audit text alone does not tell them apart.
            AuditTrailManager.getInstance().logPlayerAction(
                    target.getUniqueId(), staffId, AuditAction.PLAYER_BAN, reason, null);
        } else {
            sender.sendMessage("§cFailed to temp-ban: " + result.getMessage());
        }

        return true;
    }

    /**
     * Combines permanent and timed mutes in one command. The second token counts as a duration
     * only if it parses as one; otherwise it starts the reason.
     */
    private boolean executeMute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.mute")) {
            sender.sendMessage("§cYou don't have permission to use mute commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod mute <player> [duration] [reason]");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        Long duration = null;
        int reasonStart = 1;
        // For `/mod mute Steve 10m spam`, `10m` parses to 600,000 ms, so `reasonStart` becomes 2
        // and the reason is `spam`. For `/mod mute Steve spam`, `spam` is no duration, so the mute
        // is permanent with reason `spam`.
        if (args.length > 1 && isDurationToken(args[1])) {
            duration = parseDuration(args[1]);
            if (duration == null) {
                sender.sendMessage("§cInvalid duration. Use format like 1d, 2h, 30m, 45s.");
                return true;
            }
            reasonStart = 2;
        }

        String reason = args.length > reasonStart ? joinArgs(args, reasonStart) : "Staff action";
        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        // The presence of a duration alone chooses between `MUTE` and `TEMP_MUTE`.
        PunishmentType type = duration == null ? PunishmentType.MUTE : PunishmentType.TEMP_MUTE;
        PunishmentResult result = manager.issuePunishment(
                target.getUniqueId(),
                staffId,
                type,
                reason,
                duration,
                null
        );

        if (result.isSuccess()) {
            if (duration == null) {
                sender.sendMessage("§aSuccessfully muted §f" + safeName(target) + "§7.");
            } else {
                // The remaining time is taken from the stored punishment when the result carries
                // one. Otherwise the duration token the staff member typed, `args[1]`, is echoed
                // back.
                sender.sendMessage("§aSuccessfully temp-muted §f" + safeName(target) + "§7 for §f"
                        + (result.getPunishment() != null ? result.getPunishment().getRemainingTimeString() : (args.length > 1 ? args[1] : ""))
                        + "§7.");
            }
            AuditTrailManager.getInstance().logPlayerAction(
                    target.getUniqueId(), staffId, AuditAction.PLAYER_MUTE, reason, null);
        } else {
            sender.sendMessage("§cFailed to mute: " + result.getMessage());
        }

        return true;
    }

    /**
     * Lifting a mute goes through `ModerationManager.unmute` with a fixed reason. A false result
     * is reported as "no active mute", and the muted player is told only if they are online at
     * that moment.
     */
    private boolean executeUnmute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.unmute")) {
            sender.sendMessage("§cYou don't have permission to use unmute commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod unmute <player>");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        boolean success = manager.unmute(target.getUniqueId(), staffId, "Unmuted by staff");
        if (success) {
            sender.sendMessage("§aSuccessfully unmuted §f" + safeName(target) + "§7.");
            // A fresh lookup by UUID, because `target` may be an offline handle even when the
            // player is actually connected.
            Player online = Bukkit.getPlayer(target.getUniqueId());
            if (online != null) {
                online.sendMessage("§aYour mute has been lifted by staff.");
            }
        } else {
            sender.sendMessage("§cNo active mute found for §f" + safeName(target) + "§7.");
        }

        return true;
    }

    /**
     * Same effect as `/mod mute <player> <duration>`, but the duration is mandatory and sits at
     * index 1. A reason, if given, starts at index 2.
     */
    private boolean executeTempMute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.tempmute")) {
            sender.sendMessage("§cYou don't have permission to use temp mute commands.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /mod tempmute <player> <duration> [reason]");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        Long duration = parseDuration(args[1]);
        if (duration == null) {
            sender.sendMessage("§cInvalid duration. Use format like 1d, 2h, 30m, 45s.");
            return true;
        }

        String reason = args.length > 2 ? joinArgs(args, 2) : "Staff action";
        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        PunishmentResult result = manager.issuePunishment(
                target.getUniqueId(),
                staffId,
                PunishmentType.TEMP_MUTE,
                reason,
                duration,
                null
        );

        if (result.isSuccess()) {
            sender.sendMessage("§aSuccessfully temp-muted §f" + safeName(target) + "§7.");
            AuditTrailManager.getInstance().logPlayerAction(
                    target.getUniqueId(), staffId, AuditAction.PLAYER_MUTE, reason, null);
        } else {
            sender.sendMessage("§cFailed to temp-mute: " + result.getMessage());
        }

        return true;
    }

    /**
     * The config switch `moderation.warnings.enabled`, which defaults to true, is checked before
     * argument parsing. While it is off, even a bare `/mod warn` reports the system as disabled
     * instead of showing usage.
     */
    private boolean executeWarn(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.warn")) {
            sender.sendMessage("§cYou don't have permission to use warn commands.");
            return true;
        }

        if (!CoreConfig.getBoolean("moderation.warnings.enabled", true)) {
            sender.sendMessage("§cWarning system is disabled.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod warn <player> [reason]");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        String reason = args.length > 1 ? joinArgs(args, 1) : "Staff warning";
        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        PunishmentResult result = manager.issuePunishment(
                target.getUniqueId(),
                staffId,
                PunishmentType.WARNING,
                reason,
                null,
                null
        );

        if (result.isSuccess()) {
            sender.sendMessage("§aWarning issued to §f" + safeName(target) + "§7.");
            AuditTrailManager.getInstance().logPlayerAction(
                    target.getUniqueId(), staffId, AuditAction.PLAYER_WARN, reason, null);
        } else {
            sender.sendMessage("§cFailed to warn: " + result.getMessage());
        }

        return true;
    }

    /**
     * Prints one page of a player's punishment history, six entries per page. Below the page it
     * adds up to five of the newest staff notes; the notes are the same on every page.
     */
    private boolean executeHistory(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.history")) {
            sender.sendMessage("§cYou don't have permission to view history.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod history <player> [page]");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        int page = 1;
        if (args.length > 1) {
            try {
                // Values below 1 are raised to 1, and non-numbers abort. The upper bound is
                // applied further down, once the history size is known.
                page = Math.max(1, Integer.parseInt(args[1]));
            } catch (NumberFormatException e) {
                sender.sendMessage("§cInvalid page number.");
                return true;
            }
        }

        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        List<Punishment> history = manager.getPlayerHistory(target.getUniqueId());
        ModerationData data = manager.getModerationData(target.getUniqueId());
        // When the manager has no moderation data for the player, an empty note list stands in, so
        // the notes section is simply skipped.
        List<StaffNote> notes = data != null ? data.getNotes() : List.of();

        int pageSize = 6;
        // Page count is the ceiling of size over 6, with a minimum of 1. Fourteen entries give
        // ceil(14 / 6) = 3 pages, and an empty history still shows `Page 1/1`. A request for page
        // 9 is clamped to the last page.
        int totalPages = Math.max(1, (int) Math.ceil(history.size() / (double) pageSize));
        if (page > totalPages) {
            page = totalPages;
        }

        sender.sendMessage("§8§m----------------------------------------");
        sender.sendMessage("§eHistory for §f" + safeName(target) + "§7 (Page " + page + "/" + totalPages + ")");

        // For page 3 of 14 entries, start = 12 and end = min(14, 18) = 14, so entries 12 and 13
        // are printed.
        int start = (page - 1) * pageSize;
        int end = Math.min(history.size(), start + pageSize);
        if (history.isEmpty()) {
            sender.sendMessage("§7No punishments found.");
        } else {
            for (int i = start; i < end; i++) {
                Punishment p = history.get(i);
                // Staff ids with no known player name, such as console actions, print as
                // `Console`.
                String staffName = resolveName(p.getStaffId(), "Console");
                String status = p.isActive() ? "§aACTIVE" : "§7EXPIRED";
                String duration = p.isPermanent() ? "Permanent" : p.getRemainingTimeString();
                sender.sendMessage("§7- §f" + p.getType().getDisplayName() + "§7: " + p.getReason()
                        + " §8(" + status + "§8, " + duration + ", " + staffName + ", " + p.getTimeAgo() + ")");
            }
        }

        if (!notes.isEmpty()) {
            sender.sendMessage("§8§m----------------------------------------");
            sender.sendMessage("§eRecent Notes:");
            // The list is sorted newest first by timestamp and cut to five. The stream creates a
            // sorted copy, so the list from `getNotes` is left in its order.
            notes.stream()
                    .sorted((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()))
                    .limit(5)
                    .forEach(note -> {
                        String staffName = resolveName(note.getStaffId(), "Console");
                        sender.sendMessage("§7- §f" + note.getNote() + " §8(" + staffName + ", " + note.getTimeAgo() + ")");
                    });
        }

        sender.sendMessage("§8§m----------------------------------------");
        return true;
    }

    /**
     * Summarises a player's current state and shares the `history` permission node with the
     * history command.
     */
    private boolean executeCheck(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.history")) {
            sender.sendMessage("§cYou don't have permission to use check.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod check <player>");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        ModerationData data = manager.getModerationData(target.getUniqueId());
        sender.sendMessage("§8§m----------------------------------------");
        sender.sendMessage("§eStatus for §f" + safeName(target));
        sender.sendMessage("§7Warnings: §f" + data.getWarningCount());
        sender.sendMessage("§7Bans: §f" + data.getBanCount());
        sender.sendMessage("§7Muted: " + (data.isMuted() ? "§cYes" : "§aNo"));
        sender.sendMessage("§7Frozen: " + (data.isFrozen() ? "§cYes" : "§aNo"));
        // Jailed shows `Yes` if either the moderation data flags it or `JailManager` has a record.
        // The jail manager is consulted only when it is loaded.
        sender.sendMessage("§7Jailed: " + (data.isJailed() || (JailManager.getInstance() != null
                && JailManager.getInstance().isJailed(target.getUniqueId())) ? "§cYes" : "§aNo"));

        // Only active punishments are listed here, each with `Permanent` or its remaining time.
        List<Punishment> active = data.getActivePunishments();
        if (!active.isEmpty()) {
            sender.sendMessage("§7Active punishments:");
            for (Punishment p : active) {
                String duration = p.isPermanent() ? "Permanent" : p.getRemainingTimeString();
                sender.sendMessage("§7- §f" + p.getType().getDisplayName() + "§7: " + p.getReason()
                        + " §8(" + duration + ")");
            }
        }

        sender.sendMessage("§8§m----------------------------------------");
        return true;
    }

    /**
     * Arguments after the name are optional and positional: jail name, then duration, then reason.
     * Each one is taken only if it matches and the index advances past it. For `/mod jail Steve
     * cellA 2h griefing`, the result is `cellA`, 7,200,000 ms and `griefing`.
     */
    private boolean executeJail(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.jail.jail")) {
            sender.sendMessage("§cYou don't have permission to use jail commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod jail <player> [jail_name] [duration] [reason]");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        JailManager jailManager = JailManager.getInstance();
        if (jailManager == null) {
            sender.sendMessage("§cJail system is unavailable.");
            return true;
        }

        // Used when no known jail name is supplied. `index` marks the first token not yet
        // consumed.
        String jailName = "default";
        int index = 1;
        if (args.length > 1) {
            String candidate = args[1];
            // An unknown jail name is not rejected here. It falls through and is read as a
            // duration or as the start of the reason (getJailLocation would fall back to the
            // default jail for it, so the names are asked).
            if (jailManager.getJailLocationNames().contains(candidate.toLowerCase(Locale.ROOT)) || "default".equalsIgnoreCase(candidate)) {
                // The typed spelling is kept, while the membership test lowercases it, so `CellA`
                // matches a stored `cella` but `CellA` is what `jailPlayer` receives.
                jailName = candidate;
                index = 2;
            }
        }

        Long duration = null;
        // The duration is optional and is recognised only at the current index. In `/mod jail
        // Steve 1h`, `Steve` is followed directly by the duration, so the default jail is used.
        if (args.length > index && isDurationToken(args[index])) {
            duration = parseDuration(args[index]);
            if (duration == null) {
                sender.sendMessage("§cInvalid duration. Use format like 1d, 2h, 30m, 45s.");
                return true;
            }
            index++;
        }

        // `Jailed by staff` is used when no tokens remain.
        String reason = args.length > index ? joinArgs(args, index) : "Jailed by staff";
        UUID staffId = getStaffId(sender);

        // The already-jailed check comes after parsing, so a malformed duration is reported before
        // this state check.
        if (jailManager.isJailed(target.getUniqueId())) {
            sender.sendMessage("§cPlayer " + safeName(target) + " is already jailed!");
            return true;
        }

        if (jailManager.jailPlayer(target.getUniqueId(), jailName, staffId, reason, duration)) {
            // A duration read is the last token before the reason.
            sender.sendMessage("§aSuccessfully jailed " + safeName(target) + " at " + jailName
                    + (duration != null ? " for " + args[index - 1] : "") + ".");
            AuditTrailManager.getInstance().logPlayerAction(
                    target.getUniqueId(), staffId, AuditAction.PLAYER_JAIL, reason, jailName);
        } else {
            sender.sendMessage("§cFailed to jail " + safeName(target) + ".");
        }

        return true;
    }

    /**
     * Release is delegated to `JailManager.releasePlayer`, and a false result is reported as "not
     * jailed". Any words after the name form the release reason.
     */
    private boolean executeUnjail(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.jail.unjail")) {
            sender.sendMessage("§cYou don't have permission to use unjail commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod unjail <player> [reason]");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        JailManager jailManager = JailManager.getInstance();
        if (jailManager == null) {
            sender.sendMessage("§cJail system is unavailable.");
            return true;
        }

        UUID staffId = getStaffId(sender);
        String reason = args.length > 1 ? joinArgs(args, 1) : "Unjailed by staff";

        if (jailManager.releasePlayer(target.getUniqueId(), staffId, reason)) {
            sender.sendMessage("§aSuccessfully released " + safeName(target) + " from jail.");
        } else {
            sender.sendMessage("§cPlayer " + safeName(target) + " is not jailed.");
        }

        return true;
    }

    /**
     * Records the sender's current position under the given name, or under `default` when no name
     * is given. Only a player has a location, so console is refused first. The player's id is
     * stored as the creator.
     */
    private boolean executeSetJail(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.jail.setjail")) {
            sender.sendMessage("§cYou don't have permission to use setjail.");
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can set jail locations.");
            return true;
        }

        String jailName = args.length > 0 ? args[0] : "default";
        JailManager jailManager = JailManager.getInstance();
        if (jailManager == null) {
            sender.sendMessage("§cJail system is unavailable.");
            return true;
        }

        // A false result covers two cases the manager does not distinguish here: the name already
        // exists, or the save failed.
        if (jailManager.addJailLocation(jailName, player.getLocation(), player.getUniqueId())) {
            sender.sendMessage("§aJail location set: " + jailName);
        } else {
            sender.sendMessage("§cJail location already exists or failed to save.");
        }

        return true;
    }

    /**
     * Passes the typed name unchanged to `removeJailLocation`, and a false result is shown as "not
     * found".
     */
    private boolean executeDelJail(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.jail.deljail")) {
            sender.sendMessage("§cYou don't have permission to delete jails.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod deljail <jail_name>");
            return true;
        }

        JailManager jailManager = JailManager.getInstance();
        if (jailManager == null) {
            sender.sendMessage("§cJail system is unavailable.");
            return true;
        }

        if (jailManager.removeJailLocation(args[0])) {
            sender.sendMessage("§aDeleted jail location: " + args[0]);
        } else {
            sender.sendMessage("§cJail location not found: " + args[0]);
        }

        return true;
    }

    private boolean executeListJails(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.jail.jails")) {
            sender.sendMessage("§cYou don't have permission to list jails.");
            return true;
        }

        JailManager jailManager = JailManager.getInstance();
        if (jailManager == null) {
            sender.sendMessage("§cJail system is unavailable.");
            return true;
        }

        // The manager's collection is copied into a list, and an empty result gets its own message
        // instead of a bare header.
        List<JailLocation> locations = jailManager.getAllJailLocations().stream().toList();
        if (locations.isEmpty()) {
            sender.sendMessage("§7No jail locations are set.");
            return true;
        }

        sender.sendMessage("§eJail Locations:");
        for (JailLocation location : locations) {
            sender.sendMessage("§7- §f" + location.getDescription());
        }

        return true;
    }

    /**
     * Opens the target's player inventory in the viewer's window. The view is the target's live
     * `PlayerInventory`, so edits made there change the target's items. Each opening is written to
     * the plugin log.
     */
    public boolean executeInvSee(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.inventory")) {
            sender.sendMessage("§cYou don't have permission to use inventory commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod invsee <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        if (sender instanceof Player viewer) {
            viewer.openInventory(target.getInventory());
            viewer.sendMessage("§aNow viewing " + target.getName() + "'s inventory");
            LogUtil.info("Player " + viewer.getName() + " opened inventory of " + target.getName());
        } else {
            sender.sendMessage("§cOnly players can use this command.");
        }

        return true;
    }

    /**
     * Empties the online target's main inventory, then the armor slots and the extra slots (the
     * offhand in current Bukkit). `clear()` alone does not reach the latter two. Both the staff
     * member and the target are told.
     */
    private boolean executeInvClear(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.inventory")) {
            sender.sendMessage("§cYou don't have permission to use inventory commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod invclear <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        PlayerInventory inventory = target.getInventory();
        inventory.clear();
        inventory.setArmorContents(null);
        inventory.setExtraContents(null);

        sender.sendMessage("§aCleared inventory for " + target.getName());
        target.sendMessage("§cYour inventory has been cleared by staff.");

        return true;
    }

    /**
     * Like `invsee`, but for the target's ender chest. This view is not written to the log.
     */
    private boolean executeEcSee(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.inventory")) {
            sender.sendMessage("§cYou don't have permission to use inventory commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod ecsee <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        if (sender instanceof Player viewer) {
            viewer.openInventory(target.getEnderChest());
            viewer.sendMessage("§aNow viewing " + target.getName() + "'s ender chest");
        } else {
            sender.sendMessage("§cOnly players can use this command.");
        }

        return true;
    }

    /**
     * Wipes every item in the online target's ender chest.
     */
    private boolean executeEcClear(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.inventory")) {
            sender.sendMessage("§cYou don't have permission to use inventory commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod ecclear <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        target.getEnderChest().clear();
        sender.sendMessage("§aCleared ender chest for " + target.getName());
        target.sendMessage("§cYour ender chest has been cleared by staff.");

        return true;
    }

    /**
     * Sets an online player's game mode. The mode token accepts several spellings through
     * `parseGameMode`, so `1`, `c` and `creative` all mean creative.
     */
    private boolean executeGmForce(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.playercontrol")) {
            sender.sendMessage("§cYou don't have permission to force gamemode.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /mod gmforce <player> <survival|creative|adventure|spectator>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        GameMode mode = parseGameMode(args[1]);
        if (mode == null) {
            sender.sendMessage("§cInvalid gamemode: " + args[1]);
            return true;
        }

        target.setGameMode(mode);
        sender.sendMessage("§aSet " + target.getName() + " to " + mode.name().toLowerCase(Locale.ROOT));
        target.sendMessage("§eYour gamemode was set to " + mode.name().toLowerCase(Locale.ROOT) + " by staff.");

        return true;
    }

    /**
     * Has two forms. With one argument the sender moves to the target. With `x y z [world]` the
     * named target is moved to those coordinates, in the sender's current world unless a world
     * name is given.
     */
    private boolean executeTeleport(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.teleport")) {
            sender.sendMessage("§cYou don't have permission to use teleport commands.");
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod tp <player> OR /mod tp <player> <x> <y> <z> [world]");
            return true;
        }

        Player player = (Player) sender;
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        // A single argument teleports the sender to the target. With coordinates, the target is
        // what moves.
        if (args.length == 1) {
            player.teleport(target.getLocation());
            player.sendMessage("§aTeleported to §f" + target.getName());
            target.sendMessage("§f" + player.getName() + " §7teleported to you!");
            return true;
        }

        // Two or three arguments match neither form and fall through to this usage message.
        if (args.length < 4) {
            sender.sendMessage("§cUsage: /mod tp <player> <x> <y> <z> [world]");
            return true;
        }

        // All three coordinates must parse as doubles. A single bad one, for example `10 abc 5`,
        // triggers the catch below and nobody moves.
        try {
            double x = Double.parseDouble(args[1]);
            double y = Double.parseDouble(args[2]);
            double z = Double.parseDouble(args[3]);

            // `Bukkit.getWorld` returns null for an unknown world name, and that case aborts
            // below.
            World world = args.length > 4 ? Bukkit.getWorld(args[4]) : player.getWorld();
            if (world == null) {
                sender.sendMessage("§cWorld not found: " + args[4]);
                return true;
            }

            target.teleport(new Location(world, x, y, z));
            player.sendMessage("§aTeleported to " + x + ", " + y + ", " + z + " in " + world.getName());
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid coordinate format.");
        }

        return true;
    }

    /**
     * Pulls an online player to the sender's position, so it is limited to player senders.
     */
    private boolean executeTeleportHere(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.teleport")) {
            sender.sendMessage("§cYou don't have permission to use teleport commands.");
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod tphere <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        Player staff = (Player) sender;
        target.teleport(staff.getLocation());
        staff.sendMessage("§aTeleported §f" + target.getName() + " §ato you.");
        target.sendMessage("§eYou were teleported to §f" + staff.getName());

        return true;
    }

    /**
     * Decides between self-toggle and targeting another player by argument shape. No arguments
     * toggles the sender with `FULL`. A single argument that names a vanish type toggles the
     * sender with that type. Anything else is read as a target name plus an optional type.
     */
    private boolean executeVanish(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.vanish")) {
            sender.sendMessage("§cYou don't have permission to use vanish commands.");
            return true;
        }

        VanishManager manager = VanishManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cVanish system is unavailable.");
            return true;
        }

        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cOnly players can use this command.");
                return true;
            }
            toggleVanish(player, manager, VanishType.FULL);
            return true;
        }

        // Because a type word is tried first, a player sender typing `/mod vanish semi` vanishes
        // themselves. A player whose name is exactly a type word cannot be targeted with one
        // argument. A console sender skips this block, so its single argument is always a name.
        if (args.length == 1 && sender instanceof Player) {
            VanishType selfType = parseVanishType(args[0]);
            if (selfType != null) {
                toggleVanish((Player) sender, manager, selfType);
                return true;
            }
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        // An unrecognised type word produces the usage message instead of falling back to `FULL`.
        // The type matters only when vanishing; unvanishing ignores it.
        VanishType type = args.length > 1 ? parseVanishType(args[1]) : VanishType.FULL;
        if (type == null) {
            sender.sendMessage("§cUsage: /mod vanish [player] [full|semi|nopickup|nointeract]");
            return true;
        }

        if (manager.isVanished(target.getUniqueId())) {
            if (manager.unvanishPlayer(target)) {
                sender.sendMessage("§a" + target.getName() + " is no longer vanished.");
            } else {
                sender.sendMessage("§cFailed to unvanish " + target.getName());
            }
        } else {
            if (manager.vanishPlayer(target, type)) {
                sender.sendMessage("§a" + target.getName() + " vanished (" + type.getDisplayName() + ").");
            } else {
                sender.sendMessage("§cFailed to vanish " + target.getName());
            }
        }

        return true;
    }

    /**
     * Toggles god mode. With no arguments it applies to the sender with creative flight. With a
     * target, flight is on unless the second word is `nofly` or `false`, in any case.
     */
    public boolean executeGod(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.godmode")) {
            sender.sendMessage("§cYou don't have permission to use god mode commands.");
            return true;
        }

        GodModeManager manager = GodModeManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cGod mode system is unavailable.");
            return true;
        }

        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cOnly players can use this command.");
                return true;
            }

            // Self-toggling always asks for creative flight. God mode is on afterwards only if the
            // toggle succeeded and the player is now in god mode.
            if (manager.toggleGodMode(player, true) && manager.isGodMode(player.getUniqueId())) {
                player.sendMessage("§aGod mode enabled with creative flight!");
            } else {
                player.sendMessage("§aGod mode disabled!");
            }
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        boolean creativeFlight = true;
        if (args.length > 1 && (args[1].equalsIgnoreCase("nofly") || args[1].equalsIgnoreCase("false"))) {
            creativeFlight = false;
        }

        // Decides by current state: a player in god mode gets it disabled, otherwise it is
        // enabled. Both sides are told only on success.
        if (manager.isGodMode(target.getUniqueId())) {
            if (manager.disableGodMode(target)) {
                sender.sendMessage("§aGod mode disabled for " + target.getName());
                target.sendMessage("§cYour god mode has been disabled by staff.");
            } else {
                sender.sendMessage("§cFailed to disable god mode for " + target.getName());
            }
        } else {
            if (manager.enableGodMode(target, creativeFlight)) {
                sender.sendMessage("§aGod mode enabled for " + target.getName());
                target.sendMessage("§6Your god mode has been enabled by staff.");
            } else {
                sender.sendMessage("§cFailed to enable god mode for " + target.getName());
            }
        }

        return true;
    }

    /**
     * Requires `runestonecore.chat.control` instead of a moderation node, on top of the base
     * permission checked in `onCommand`. Bare `/mod chatcontrol` prints the lock state, lock
     * reason and slow-mode delay.
     */
    public boolean executeChatControl(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.chat.control")) {
            sender.sendMessage("§cYou don't have permission to use chat control commands.");
            return true;
        }

        ChatControlManager chatControl = ChatControlManager.getInstance();
        if (chatControl == null) {
            sender.sendMessage("§cChat control system is unavailable.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§7Chat Locked: " + (chatControl.isChatLocked() ? "§cYes" : "§aNo"));
            sender.sendMessage("§7Lock Reason: §f" + (chatControl.isChatLocked() ? chatControl.getChatLockReason() : "None"));
            // A slow-mode value of 0 or below is shown as disabled; a positive value is shown in
            // seconds, for example `§c10s`.
            sender.sendMessage("§7Slow Mode: " + (chatControl.getSlowModeSeconds() > 0 ? "§c" + chatControl.getSlowModeSeconds() + "s" : "§aDisabled"));
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        UUID staffId = getStaffId(sender);
        switch (sub) {
            case "lock" -> {
                if (chatControl.isChatLocked()) {
                    sender.sendMessage("§cChat is already locked!");
                    return true;
                }
                // With no words after `lock`, a null reason is passed to `lockChat`.
                String reason = args.length > 1 ? joinArgs(args, 1) : null;
                if (chatControl.lockChat(reason, staffId)) {
                    sender.sendMessage("§aChat has been locked!");
                } else {
                    sender.sendMessage("§cFailed to lock chat!");
                }
                return true;
            }
            case "unlock" -> {
                if (!chatControl.isChatLocked()) {
                    sender.sendMessage("§cChat is not currently locked!");
                    return true;
                }
                if (chatControl.unlockChat(staffId)) {
                    sender.sendMessage("§aChat has been unlocked!");
                } else {
                    sender.sendMessage("§cFailed to unlock chat!");
                }
                return true;
            }
            case "clear" -> {
                if (chatControl.clearChat(staffId)) {
                    sender.sendMessage("§aChat has been cleared!");
                } else {
                    sender.sendMessage("§cFailed to clear chat!");
                }
                return true;
            }
            case "slow" -> {
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /mod chatcontrol slow <seconds>");
                    return true;
                }
                try {
                    // Accepted range is 1 to 300 seconds inclusive. `0` and `301` are rejected
                    // before `setSlowMode` runs, and a non-number such as `5s` fails parsing.
                    int seconds = Integer.parseInt(args[1]);
                    if (seconds <= 0) {
                        sender.sendMessage("§cDelay must be greater than 0 seconds!");
                        return true;
                    }
                    if (seconds > 300) {
                        sender.sendMessage("§cDelay cannot exceed 300 seconds (5 minutes)!");
                        return true;
                    }
                    if (chatControl.setSlowMode(staffId, seconds)) {
                        sender.sendMessage("§aSlow mode has been set to " + seconds + " seconds!");
                    } else {
                        sender.sendMessage("§cFailed to set slow mode!");
                    }
                } catch (NumberFormatException e) {
                    sender.sendMessage("§cInvalid number format!");
                }
                return true;
            }
            case "slowoff" -> {
                if (chatControl.disableSlowMode(staffId)) {
                    sender.sendMessage("§aSlow mode has been disabled!");
                } else {
                    // A false result from `disableSlowMode` is shown as slow mode not being
                    // active.
                    sender.sendMessage("§cSlow mode is not currently active!");
                }
                return true;
            }
            case "reload" -> {
                // Only the blacklist words are reloaded here. The success message and log line are
                // printed unconditionally after that call.
                chatControl.loadBlacklistedWords();
                sender.sendMessage("§aChat control configuration reloaded!");
                LogUtil.info("Chat control configuration reloaded by " + sender.getName());
                return true;
            }
            default -> {
                sender.sendMessage("§cUsage: /mod chatcontrol <lock|unlock|clear|slow|slowoff|reload>");
                return true;
            }
        }
    }

    /**
     * Bare `/mod maintenance` prints the status. `on` and `off` switch maintenance and write
     * server audit entries. `kick` and `staff` change one setting while maintenance is active.
     */
    private boolean executeMaintenance(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.maintenance")) {
            sender.sendMessage("§cYou don't have permission to use maintenance commands.");
            return true;
        }

        MaintenanceManager manager = MaintenanceManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cMaintenance system is unavailable.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§7Maintenance: " + (manager.isInMaintenance() ? "§cON" : "§aOFF"));
            if (manager.isInMaintenance()) {
                sender.sendMessage("§7Reason: §f" + manager.getMaintenanceReason());
                sender.sendMessage("§7Duration: §f" + manager.getMaintenanceDuration());
            }
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        UUID staffId = getStaffId(sender);
        switch (sub) {
            case "on" -> {
                String reason = args.length > 1 ? joinArgs(args, 1) : "Maintenance mode enabled";
                // Plain `on` enables maintenance with both flags true. From the `kick` and `staff`
                // cases, the third argument is kick-new-players and the fourth is staff bypass.
                if (manager.enableMaintenance(reason, staffId, true, true)) {
                    sender.sendMessage("§aMaintenance mode enabled!");
                    AuditTrailManager.getInstance().logServerAction(
                            staffId, ServerAuditAction.MAINTENANCE_ENABLE, reason, null);
                } else {
                    sender.sendMessage("§cFailed to enable maintenance mode!");
                }
                return true;
            }
            case "off" -> {
                if (manager.disableMaintenance(staffId)) {
                    sender.sendMessage("§aMaintenance mode disabled!");
                    AuditTrailManager.getInstance().logServerAction(
                            staffId, ServerAuditAction.MAINTENANCE_DISABLE, "Maintenance disabled", null);
                } else {
                    sender.sendMessage("§cFailed to disable maintenance mode!");
                }
                return true;
            }
            case "kick" -> {
                if (!manager.isInMaintenance()) {
                    sender.sendMessage("§cMaintenance mode is not active.");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /mod maintenance kick <on|off>");
                    return true;
                }
                // Only the exact word `on`, in any case, means on; any other word, including
                // typos, turns the setting off.
                boolean kickNew = args[1].equalsIgnoreCase("on");
                // Current reason and staff bypass are captured before the disable call below,
                // because maintenance is rebuilt from them.
                String reason = manager.getMaintenanceReason();
                boolean allowStaff = manager.getStatistics().isAllowStaff();
                manager.disableMaintenance(staffId);
                // Staff bypass is passed as it was, so only the kick setting changes.
                if (manager.enableMaintenance(reason, staffId, kickNew, allowStaff)) {
                    sender.sendMessage("§aKick-new-players set to " + (kickNew ? "on" : "off") + ".");
                } else {
                    sender.sendMessage("§cFailed to update kick setting.");
                }
                return true;
            }
            case "staff" -> {
                if (!manager.isInMaintenance()) {
                    sender.sendMessage("§cMaintenance mode is not active.");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /mod maintenance staff <on|off>");
                    return true;
                }
                // As in the kick case, any word other than `on` turns staff bypass off.
                boolean allowStaff = args[1].equalsIgnoreCase("on");
                String reason = manager.getMaintenanceReason();
                boolean kickNew = manager.getStatistics().isKickNewPlayers();
                // Uses the same off-then-on rebuild as the kick subcommand. The reason and kick
                // setting are read before disabling so that they carry over.
                manager.disableMaintenance(staffId);
                if (manager.enableMaintenance(reason, staffId, kickNew, allowStaff)) {
                    sender.sendMessage("§aStaff bypass set to " + (allowStaff ? "on" : "off") + ".");
                } else {
                    sender.sendMessage("§cFailed to update staff bypass setting.");
                }
                return true;
            }
            default -> {
                sender.sendMessage("§cUsage: /mod maintenance <on|off|kick|staff>");
                return true;
            }
        }
    }

    /**
     * Works directly on the server's own Bukkit whitelist, so no audit entry or manager is
     * involved.
     */
    private boolean executeWhitelist(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.whitelist")) {
            sender.sendMessage("§cYou don't have permission to use whitelist commands.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§cUsage: /mod whitelist <on|off|add|remove|list>");
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "on" -> {
                Bukkit.setWhitelist(true);
                sender.sendMessage("§aWhitelist enabled.");
                return true;
            }
            case "off" -> {
                Bukkit.setWhitelist(false);
                sender.sendMessage("§aWhitelist disabled.");
                return true;
            }
            case "add" -> {
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /mod whitelist add <player>");
                    return true;
                }
                // Adding goes through `resolveOfflinePlayer`, so a name that has never joined or
                // been online here is rejected and cannot be whitelisted in advance.
                OfflinePlayer addTarget = resolveOfflinePlayer(args[1]);
                if (addTarget == null) {
                    sender.sendMessage("§cPlayer not found: " + args[1]);
                    return true;
                }
                addTarget.setWhitelisted(true);
                sender.sendMessage("§aAdded " + safeName(addTarget) + " to whitelist.");
                return true;
            }
            case "remove" -> {
                if (args.length < 2) {
                    sender.sendMessage("§cUsage: /mod whitelist remove <player>");
                    return true;
                }
                OfflinePlayer removeTarget = resolveOfflinePlayer(args[1]);
                if (removeTarget == null) {
                    sender.sendMessage("§cPlayer not found: " + args[1]);
                    return true;
                }
                removeTarget.setWhitelisted(false);
                sender.sendMessage("§aRemoved " + safeName(removeTarget) + " from whitelist.");
                return true;
            }
            case "list" -> {
                Set<OfflinePlayer> whitelisted = Bukkit.getWhitelistedPlayers();
                if (whitelisted.isEmpty()) {
                    sender.sendMessage("§7Whitelist is empty.");
                    return true;
                }
                // Names are shown through `safeName`, so entries without a stored name appear as
                // their UUID. The list is sorted alphabetically.
                String names = whitelisted.stream()
                        .map(ModerationCommand::safeName)
                        .sorted()
                        .collect(Collectors.joining(", "));
                sender.sendMessage("§eWhitelisted: §f" + names);
                return true;
            }
            default -> {
                sender.sendMessage("§cUsage: /mod whitelist <on|off|add|remove|list>");
                return true;
            }
        }
    }

    /**
     * Sends a formatted message with a note-block sound to every online player. Unlike most
     * handlers, every argument is message text because there is no target token.
     */
    private boolean executeBroadcast(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.broadcast")) {
            sender.sendMessage("§cYou don't have permission to use broadcast commands.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§cUsage: /mod broadcast <message>");
            return true;
        }

        String message = String.join(" ", args);
        // The configured format may use `%message%`, `{message}` or `%s` as the placeholder, and
        // every occurrence of each is replaced. If the key is missing, the built-in gold
        // `Broadcast` prefix is used.
        String format = CoreConfig.getString("moderation.broadcast.format", "§8§l[§6Broadcast§8] §r%message%§r");
        String formattedMessage = format
                .replace("%message%", message)
                .replace("{message}", message)
                .replace("%s", message);

        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(formattedMessage);
            // Pitch 1.5 is above the normal 1.0, giving a higher chime, and volume 1.0 is the
            // normal level.
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f);
        }

        String senderName = sender instanceof Player ? ((Player) sender).getName() : "Console";
        LogUtil.info("Broadcast sent by " + senderName + ": " + message);

        // Mirroring to staff chat is on unless `moderation.broadcast.log_to_staff_chat` is set
        // false, and it is skipped quietly when the moderation manager is not loaded.
        if (CoreConfig.getBoolean("moderation.broadcast.log_to_staff_chat", true)) {
            ModerationManager manager = ModerationManager.getInstance();
            if (manager != null) {
                manager.getStaffChatManager().sendSystemMessage("[Broadcast] " + message);
            }
        }

        sender.sendMessage("§aMessage broadcast to " + Bukkit.getOnlinePlayers().size() + " players!");
        return true;
    }

    /**
     * Handles the alert system. `subscribe` and `unsubscribe` change the player sender's own
     * subscription and print nothing themselves. Any other first word is passed to `sendAlert` as
     * the alert type, with the rest as the message.
     */
    private boolean executeAlert(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.alert")) {
            sender.sendMessage("§cYou don't have permission to use staff alerts.");
            return true;
        }

        StaffAlertManager alertManager = StaffAlertManager.getInstance();
        if (alertManager == null) {
            sender.sendMessage("§cStaff alert system is unavailable.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§cUsage: /mod alert <info|warning|critical|emergency|subscribe|unsubscribe> [message]");
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("subscribe")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cOnly players can subscribe to alerts.");
                return true;
            }
            alertManager.subscribe(((Player) sender).getUniqueId());
            return true;
        }

        if (sub.equals("unsubscribe")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cOnly players can unsubscribe from alerts.");
                return true;
            }
            alertManager.unsubscribe(((Player) sender).getUniqueId());
            return true;
        }

        // The type word alone, such as `/mod alert warning`, is rejected here for lack of a
        // message.
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /mod alert <info|warning|critical|emergency> <message>");
            return true;
        }

        String message = joinArgs(args, 1);
        // The type string is not validated in this class. An unknown type shows up only as a false
        // result and the generic failure text.
        if (alertManager.sendAlert(sub, message)) {
            sender.sendMessage("§aAlert sent.");
        } else {
            sender.sendMessage("§cFailed to send alert. Check alert type and config.");
        }

        return true;
    }

    /**
     * Reads or clears the audit trail. `player` and `server` print entries with formatted times,
     * and `clear` deletes either the server history or one player's history.
     */
    private boolean executeAudit(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.audit")) {
            sender.sendMessage("§cYou don't have permission to use audit commands.");
            return true;
        }

        AuditTrailManager audit = AuditTrailManager.getInstance();
        if (audit == null) {
            sender.sendMessage("§cAudit system is unavailable.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod audit <player|server|clear>");
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("player")) {
            if (args.length < 2) {
                sender.sendMessage("§cUsage: /mod audit player <player> [limit]");
                return true;
            }
            OfflinePlayer target = resolveOfflinePlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§cPlayer not found: " + args[1]);
                return true;
            }
            // The limit falls back to 10 when it is missing or not an integer, so `/mod audit
            // player Steve lots` shows ten entries.
            int limit = args.length > 2 ? parseInt(args[2], 10) : 10;
            List<AuditEntry> entries = audit.getPlayerAuditHistory(target.getUniqueId(), limit);
            sender.sendMessage("§eAudit log for §f" + safeName(target) + "§7 (" + entries.size() + " entries)");
            for (AuditEntry entry : entries) {
                String staffName = resolveName(entry.getStaffId(), "Console");
                String time = AUDIT_TIME_FORMAT.format(Instant.ofEpochMilli(entry.getTimestamp()));
                sender.sendMessage("§7- [" + time + "] " + entry.getAction() + " by " + staffName
                        + " :: " + entry.getDetails());
            }
            return true;
        }

        if (sub.equals("server")) {
            int limit = args.length > 1 ? parseInt(args[1], 10) : 10;
            List<ServerAuditEntry> entries = audit.getServerAuditHistory(limit);
            sender.sendMessage("§eServer audit log (" + entries.size() + " entries)");
            for (ServerAuditEntry entry : entries) {
                String staffName = resolveName(entry.getStaffId(), "Console");
                String time = AUDIT_TIME_FORMAT.format(Instant.ofEpochMilli(entry.getTimestamp()));
                sender.sendMessage("§7- [" + time + "] " + entry.getAction() + " by " + staffName
                        + " :: " + entry.getDetails());
            }
            return true;
        }

        if (sub.equals("clear")) {
            if (args.length < 2) {
                sender.sendMessage("§cUsage: /mod audit clear <player|server>");
                return true;
            }
            // The word `server` is checked before player lookup. A player literally named `server`
            // can therefore not have their own history cleared through this command.
            if (args[1].equalsIgnoreCase("server")) {
                if (audit.clearServerAuditHistory()) {
                    sender.sendMessage("§aCleared server audit history.");
                } else {
                    sender.sendMessage("§cNo server audit history to clear.");
                }
                return true;
            }

            OfflinePlayer target = resolveOfflinePlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§cPlayer not found: " + args[1]);
                return true;
            }
            if (audit.clearPlayerAuditHistory(target.getUniqueId())) {
                sender.sendMessage("§aCleared audit history for " + safeName(target));
            } else {
                sender.sendMessage("§cNo audit history to clear for " + safeName(target));
            }
            return true;
        }

        sender.sendMessage("§cUsage: /mod audit <player|server|clear>");
        return true;
    }

    /**
     * Stores a free-text staff note on a player. Everything after the name is the note, and at
     * least one word is required. On success it also announces the note to staff chat with the
     * author's name.
     */
    private boolean executeNote(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.note")) {
            sender.sendMessage("§cYou don't have permission to add notes.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /mod note <player> <note>");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        String note = joinArgs(args, 1);
        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        if (manager.addStaffNote(target.getUniqueId(), note, staffId)) {
            sender.sendMessage("§aNote added for " + safeName(target) + ".");
            manager.getStaffChatManager().sendSystemMessage(
                    "Note added for " + safeName(target) + " by " + resolveName(staffId, "Console") + ": " + note
            );
        } else {
            sender.sendMessage("§cFailed to add note.");
        }

        return true;
    }

    /**
     * Lets a player file a report. Only the second token is the reason, and everything after it
     * becomes evidence. For `/mod report Steve hacking flew over spawn`, the reason is `hacking`
     * and the evidence is `flew over spawn`.
     */
    private boolean executeReport(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.report")) {
            sender.sendMessage("§cYou don't have permission to use report commands.");
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can file reports.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /mod report <player> <reason> [evidence]");
            return true;
        }

        Player reporter = (Player) sender;
        OfflinePlayer reported = resolveOfflinePlayer(args[0]);
        if (reported == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        String reason = args.length > 1 ? args[1] : "No reason specified";
        // With exactly two arguments, evidence is null rather than an empty string.
        String evidence = args.length > 2 ? joinArgs(args, 2) : null;

        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        Report report = manager.fileReport(reporter.getUniqueId(), reported.getUniqueId(), reason, evidence);
        if (report != null) {
            sender.sendMessage("§aReport filed against " + safeName(reported) + ".");
        } else {
            sender.sendMessage("§cFailed to file report.");
        }

        return true;
    }

    /**
     * Staff view of reports. No arguments or `list` shows reports, optionally filtered by status.
     * `assign`, `resolve` and `dismiss` act on one report, identified by the UUID printed in the
     * list.
     */
    private boolean executeReports(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.reports")) {
            sender.sendMessage("§cYou don't have permission to manage reports.");
            return true;
        }

        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }
        ReportManager reportManager = manager.getReportManager();

        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            ReportStatus filter = null;
            if (args.length > 1) {
                filter = parseReportStatus(args[1]);
                if (filter == null) {
                    sender.sendMessage("§cInvalid status. Use pending, investigating, resolved, dismissed.");
                    return true;
                }
            }
            // Without a filter, `getActiveReports` supplies the list; with one, only reports in
            // that exact status are shown.
            List<Report> reports = filter == null ? reportManager.getActiveReports()
                    : reportManager.getReportsByStatus(filter);
            if (reports.isEmpty()) {
                sender.sendMessage("§7No reports found.");
                return true;
            }
            sender.sendMessage("§eReports: " + reports.size());
            for (Report report : reports) {
                // The stored reported name is preferred. A UUID lookup is the fallback, and
                // `Unknown` is shown when that also yields nothing.
                String reportedName = report.getReportedName() != null
                        ? report.getReportedName() : resolveName(report.getReportedId(), "Unknown");
                sender.sendMessage("§7- §f" + report.getReportId() + " §7("
                        + report.getStatus().getName() + ") §f"
                        + resolveName(report.getReporterId(), "Unknown") + " §7-> §f"
                        + reportedName + " §7(" + report.getReason() + ")");
            }
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("assign")) {
            if (args.length < 2) {
                sender.sendMessage("§cUsage: /mod reports assign <report_id> [staff]");
                return true;
            }
            UUID reportId = parseUuid(args[1]);
            if (reportId == null) {
                sender.sendMessage("§cInvalid report id.");
                return true;
            }
            // The report is assigned to the sender by default. An optional third argument
            // reassigns it to that player, but an unresolvable name silently leaves the sender as
            // assignee.
            UUID staffId = getStaffId(sender);
            if (args.length > 2) {
                OfflinePlayer staffTarget = resolveOfflinePlayer(args[2]);
                if (staffTarget != null) {
                    staffId = staffTarget.getUniqueId();
                }
            }
            if (reportManager.assignReport(reportId, staffId)) {
                sender.sendMessage("§aReport assigned.");
            } else {
                sender.sendMessage("§cFailed to assign report.");
            }
            return true;
        }

        if (sub.equals("resolve")) {
            if (args.length < 3) {
                sender.sendMessage("§cUsage: /mod reports resolve <report_id> <resolution>");
                return true;
            }
            UUID reportId = parseUuid(args[1]);
            if (reportId == null) {
                sender.sendMessage("§cInvalid report id.");
                return true;
            }
            // Resolution and dismissal text both require at least one word and include every token
            // after the report id.
            String resolution = joinArgs(args, 2);
            UUID staffId = getStaffId(sender);
            if (reportManager.resolveReport(reportId, staffId, resolution)) {
                sender.sendMessage("§aReport resolved.");
            } else {
                sender.sendMessage("§cFailed to resolve report.");
            }
            return true;
        }

        if (sub.equals("dismiss")) {
            if (args.length < 3) {
                sender.sendMessage("§cUsage: /mod reports dismiss <report_id> <reason>");
                return true;
            }
            UUID reportId = parseUuid(args[1]);
            if (reportId == null) {
                sender.sendMessage("§cInvalid report id.");
                return true;
            }
            String reason = joinArgs(args, 2);
            UUID staffId = getStaffId(sender);
            if (reportManager.dismissReport(reportId, staffId, reason)) {
                sender.sendMessage("§aReport dismissed.");
            } else {
                sender.sendMessage("§cFailed to dismiss report.");
            }
            return true;
        }

        sender.sendMessage("§cUsage: /mod reports [list|assign|resolve|dismiss]");
        return true;
    }

    /**
     * The only handler with no permission node of its own here; access is decided by
     * `StaffChatManager.canUseStaffChat`. No arguments toggles the sender's staff-chat mode, and
     * any words are sent as one staff message.
     */
    private boolean executeStaffChat(CommandSender sender, String[] args) {
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }
        StaffChatManager staffChat = manager.getStaffChatManager();

        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can use staff chat.");
            return true;
        }

        if (!staffChat.canUseStaffChat(player)) {
            sender.sendMessage("§cYou don't have permission to use staff chat.");
            return true;
        }

        if (args.length == 0) {
            // The returned flag is the new state and selects the enabled or disabled message.
            boolean enabled = staffChat.toggleStaffChat(player.getUniqueId());
            sender.sendMessage(enabled ? "§aStaff chat enabled." : "§cStaff chat disabled.");
            return true;
        }

        String message = joinArgs(args, 0);
        staffChat.sendStaffMessage(player.getUniqueId(), message);
        return true;
    }

    /**
     * Freezes a player who must be online, recorded as a `FREEZE` punishment with an audit entry
     * on success.
     */
    public boolean executeFreeze(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.freeze")) {
            sender.sendMessage("§cYou don't have permission to use freeze commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod freeze <player> [reason]");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        String reason = args.length > 1 ? joinArgs(args, 1) : "Staff action";
        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        PunishmentResult result = manager.issuePunishment(
                target.getUniqueId(),
                staffId,
                PunishmentType.FREEZE,
                reason,
                null,
                null
        );

        if (result.isSuccess()) {
            sender.sendMessage("§aSuccessfully froze §f" + target.getName() + "§7.");
            AuditTrailManager.getInstance().logPlayerAction(
                    target.getUniqueId(), staffId, AuditAction.PLAYER_FREEZE, reason, null);
        } else {
            sender.sendMessage("§cFailed to freeze: " + result.getMessage());
        }

        return true;
    }

    /**
     * Unfreezing is a pardon of the `FREEZE` type. A false result from `pardonPlayer` is reported
     * as "not frozen".
     */
    private boolean executeUnfreeze(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.unfreeze")) {
            sender.sendMessage("§cYou don't have permission to use unfreeze commands.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /mod unfreeze <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        boolean success = manager.pardonPlayer(
                target.getUniqueId(),
                PunishmentType.FREEZE,
                staffId,
                "Unfrozen by staff"
        );

        if (success) {
            sender.sendMessage("§aSuccessfully unfroze §f" + target.getName() + "§7.");
        } else {
            sender.sendMessage("§cPlayer " + target.getName() + " is not frozen.");
        }

        return true;
    }

    /**
     * Removes the target's active punishment of one type. The type word is read through
     * `parsePunishmentType`, so `temp-ban`, `tempban` and `TEMP_BAN` all work. A false result
     * means no active punishment of that type was found.
     */
    private boolean executePardon(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.moderation.pardon")) {
            sender.sendMessage("§cYou don't have permission to use pardon.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /mod pardon <player> <type> [reason]");
            return true;
        }

        OfflinePlayer target = resolveOfflinePlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found: " + args[0]);
            return true;
        }

        PunishmentType type = parsePunishmentType(args[1]);
        if (type == null) {
            sender.sendMessage("§cInvalid punishment type: " + args[1]);
            return true;
        }

        String reason = args.length > 2 ? joinArgs(args, 2) : "Pardoned by staff";
        UUID staffId = getStaffId(sender);
        ModerationManager manager = ModerationManager.getInstance();
        if (manager == null) {
            sender.sendMessage("§cModeration system is unavailable.");
            return true;
        }

        boolean success = manager.pardonPlayer(target.getUniqueId(), type, staffId, reason);
        if (success) {
            sender.sendMessage("§aPardoned " + safeName(target) + " from " + type.getDisplayName() + ".");
        } else {
            sender.sendMessage("§cNo active " + type.getDisplayName() + " punishment found.");
        }

        return true;
    }

    /**
     * Shape shared by every entry in the dispatch table. It receives the sender and the arguments
     * after the subcommand word, and returns the value `onCommand` hands back to Bukkit.
     */
    public interface ModerationSubCommand {
        boolean execute(CommandSender sender, String[] args);
    }

    /**
     * Player senders act under their own UUID, and every other sender (console, command blocks)
     * shares `SYSTEM_UUID`.
     */
    private static UUID getStaffId(CommandSender sender) {
        return sender instanceof Player ? ((Player) sender).getUniqueId() : SYSTEM_UUID;
    }

    /**
     * Joins tokens from `start` onward with single spaces and trims the result. `["Steve",
     * "being", "rude"]` from 1 gives `being rude`, and a start at or past the end gives an empty
     * string.
     */
    private static String joinArgs(String[] args, int start) {
        if (args == null || args.length <= start) {
            return "";
        }
        return String.join(" ", Arrays.copyOfRange(args, start, args.length)).trim();
    }

    /**
     * Accepts a positive whole number followed by one unit letter, case-insensitive, and returns
     * milliseconds. `30m` gives 30 × 60,000 = 1,800,000 and `2H` gives 7,200,000. `5`, `0s`,
     * `-1h`, `1.5h`, `1w` and a combined form like `1h30m` all give null.
     */
    private static Long parseDuration(String token) {
        if (token == null) return null;
        String value = token.trim().toLowerCase(Locale.ROOT);
        // At least one digit plus the unit is needed, so single characters are rejected before the
        // suffix is split off.
        if (value.length() < 2) return null;

        char suffix = value.charAt(value.length() - 1);
        String number = value.substring(0, value.length() - 1);
        long multiplier;
        switch (suffix) {
            case 'd' -> multiplier = 24L * 60L * 60L * 1000L;
            case 'h' -> multiplier = 60L * 60L * 1000L;
            case 'm' -> multiplier = 60L * 1000L;
            case 's' -> multiplier = 1000L;
            default -> { return null; }
        }

        try {
            long amount = Long.parseLong(number);
            // Zero and negative amounts are rejected. A number too large for a `long` makes
            // `parseLong` throw and also returns null, while the multiplication itself is not
            // checked for overflow.
            if (amount <= 0) return null;
            return amount * multiplier;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Answers whether a token can be read as a duration. The optional-duration parsing in mute and
     * jail uses it to decide whether a token is a duration or the start of the reason.
     */
    private static boolean isDurationToken(String token) {
        return parseDuration(token) != null;
    }

    /**
     * `Bukkit.getOfflinePlayer(String)` returns a handle even for names never seen. The
     * online-or-played-before test is what turns unknown names into null, so punishments are not
     * issued against unknown names.
     */
    private static OfflinePlayer resolveOfflinePlayer(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        OfflinePlayer player = Bukkit.getOfflinePlayer(name);
        if (player == null) return null;
        if (!player.isOnline() && !player.hasPlayedBefore()) {
            return null;
        }
        return player;
    }

    /**
     * Display name with fallbacks: `Unknown` for a null player, and the UUID string when the
     * stored name is null or blank.
     */
    private static String safeName(OfflinePlayer player) {
        if (player == null) return "Unknown";
        String name = player.getName();
        return name == null || name.isBlank() ? player.getUniqueId().toString() : name;
    }

    /**
     * Looks a UUID up through Bukkit's offline-player cache. A null id, or one with no stored
     * name, gives the caller's fallback label, such as `Console` in the history and audit
     * listings.
     */
    private static String resolveName(UUID playerId, String fallback) {
        if (playerId == null) return fallback;
        String name = Bukkit.getOfflinePlayer(playerId).getName();
        return name == null || name.isBlank() ? fallback : name;
    }

    private static PunishmentType parsePunishmentType(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        // Normalises to upper-case enum style before `valueOf`. `temp-ban` and `temp ban` become
        // `TEMP_BAN`, and the joined spellings are special-cased below, because without them
        // `TEMPBAN` would match no constant.
        String normalized = raw.trim().toUpperCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
        if (normalized.equals("TEMPBAN")) {
            normalized = "TEMP_BAN";
        }
        if (normalized.equals("TEMPMUTE")) {
            normalized = "TEMP_MUTE";
        }
        // Anything that still matches no `PunishmentType` constant gives null, and the pardon
        // handler turns that into an error message.
        try {
            return PunishmentType.valueOf(normalized);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Case-insensitive mapping of four words to vanish types. Unknown words, including a player
     * name, give null, and that null is what lets the vanish handler tell a type word from a name.
     */
    private static VanishType parseVanishType(String raw) {
        if (raw == null) return null;
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "full" -> VanishType.FULL;
            case "semi" -> VanishType.SEMI;
            case "nopickup" -> VanishType.NO_PICKUP;
            case "nointeract" -> VanishType.NO_INTERACT;
            default -> null;
        };
    }

    /**
     * Flips the player's own vanish state. The type is used only when turning vanish on, and
     * unvanishing ignores it.
     */
    private static void toggleVanish(Player player, VanishManager manager, VanishType type) {
        if (manager.isVanished(player.getUniqueId())) {
            if (manager.unvanishPlayer(player)) {
                player.sendMessage("§aYou are no longer vanished!");
            } else {
                player.sendMessage("§cFailed to unvanish!");
            }
        } else {
            if (manager.vanishPlayer(player, type)) {
                player.sendMessage("§aYou have vanished (" + type.getDisplayName() + ")!");
            } else {
                player.sendMessage("§cFailed to vanish!");
            }
        }
    }

    /**
     * Accepts numeric ids 0 to 3, one- or two-letter shorthands, and full names,
     * case-insensitively. `sp` is used for spectator because `s` already means survival.
     */
    private static GameMode parseGameMode(String raw) {
        if (raw == null) return null;
        String value = raw.toLowerCase(Locale.ROOT);
        return switch (value) {
            case "0", "s", "survival" -> GameMode.SURVIVAL;
            case "1", "c", "creative" -> GameMode.CREATIVE;
            case "2", "a", "adventure" -> GameMode.ADVENTURE;
            case "3", "sp", "spectator" -> GameMode.SPECTATOR;
            default -> null;
        };
    }

    /**
     * Static counterpart of `gmforce` for callers outside this class, with the mode first and an
     * optional target. With no target a player sender changes their own mode, and console must
     * name someone.
     */
    public static boolean handleDirectGamemode(CommandSender sender, String modeInput, String targetName) {
        if (!sender.hasPermission("runestonecore.moderation.playercontrol")) {
            sender.sendMessage("§cYou don't have permission to force gamemode.");
            return true;
        }
        GameMode mode = parseGameMode(modeInput);
        if (mode == null) {
            sender.sendMessage("§cInvalid gamemode: " + modeInput);
            return true;
        }

        Player target;
        boolean self;
        if (targetName == null || targetName.isBlank()) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cConsole must specify a target player.");
                return true;
            }
            target = (Player) sender;
            self = true;
        } else {
            target = Bukkit.getPlayer(targetName);
            if (target == null) {
                sender.sendMessage("§cPlayer not found: " + targetName);
                return true;
            }
            // Naming yourself counts as a self change, so only the single self message is sent
            // rather than the staff and target pair.
            self = sender instanceof Player && ((Player) sender).getUniqueId().equals(target.getUniqueId());
        }

        target.setGameMode(mode);
        String modeLc = mode.name().toLowerCase(Locale.ROOT);
        if (self) {
            target.sendMessage("§aYour gamemode has been set to " + modeLc + ".");
        } else {
            sender.sendMessage("§aSet " + target.getName() + " to " + modeLc + ".");
            target.sendMessage("§eYour gamemode was set to " + modeLc + " by staff.");
        }
        return true;
    }

    /**
     * Catches every exception, so a null, empty or non-numeric string yields `fallback`. Negative
     * and zero values are returned as parsed.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Report ids must be full UUID text. Surrounding spaces are trimmed, and any malformed text
     * gives null rather than an exception.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Matches a `ReportStatus` constant by its upper-cased name, so `pending` and `Pending` both
     * work. Unknown words give null, which the reports list reports as an invalid status.
     */
    private static ReportStatus parseReportStatus(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return ReportStatus.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
