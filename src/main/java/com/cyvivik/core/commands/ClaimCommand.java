/*
 * Runs the player /claim command and its tab completion for personal land claims. onCommand checks
 * the sender, permission, config switch and ClaimsManager availability, stores the manager in mgr,
 * then dispatches on the first argument to one handler. A missing or unknown subcommand shows
 * help. Creation either records a proposal and starts a border preview when confirmation is
 * required, or checks funds and creates at once; confirm repeats the fund check against the stored
 * proposal. Most other handlers act on the claim at the player's current location and pass an
 * admin flag to the manager. Enter/leave message text has click and insertion tags stripped before
 * it is saved or shown.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.api.RunestoneEconomyAPI;
import com.cyvivik.core.api.claims.Claim;
import com.cyvivik.core.api.claims.ClaimFlag;
import com.cyvivik.core.api.claims.ClaimShape;
import com.cyvivik.core.claims.ClaimPreviewManager;
import com.cyvivik.core.claims.ClaimsConfig;
import com.cyvivik.core.claims.ClaimsManager;
import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.util.StringUtil;

public final class ClaimCommand implements CommandExecutor, TabCompleter {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Parser that knows only the click and insertion tags, so stripTags on it removes just those
     * tags and leaves other markup, such as colours, in the text.
     */
    private static final MiniMessage INTERACTIVE_TAGS = MiniMessage.builder()
            .tags(TagResolver.resolver(StandardTags.clickEvent(), StandardTags.insertion()))
            .build();

    // Re-bound on every command invocation
    private ClaimsManager mgr;
    /**
     * One config object shared by every command run and tab completion on this executor.
     */
    private final ClaimsConfig cfg = new ClaimsConfig();

    /**
     * Every path returns true, so Bukkit never prints the command's usage string, even for bad
     * input.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Uses a pattern variable, so p is the sender cast to Player for the rest of the method.
        if (!(sender instanceof Player p)) { Messages.sendError(sender, "<red>Only players can use this.</red>"); return true; }
        if (!p.hasPermission("runestonecore.claims.use")) { Messages.sendError(sender, "<red>You do not have permission.</red>"); return true; }
        if (!cfg.isEnabled()) { Messages.sendError(p, Messages.parse("<red>Claims are disabled.</red>")); return true; }
        ClaimsManager localMgr = null;
        // Both an exception and a null result are treated the same way: claims unavailable.
        try { localMgr = ClaimsManager.getInstance(); } catch (Throwable ignored) {}
        if (localMgr == null) { Messages.sendError(p, Messages.parse("<red>Claims are currently unavailable.</red>")); return true; }
        // The handlers read the field, so it must be assigned before the switch below runs.
        this.mgr = localMgr;

        if (args.length == 0) { sendHelp(p, label); return true; }
        // Locale.ROOT lowercasing makes "CREATE" and "create" match alike, independent of the
        // server locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help" -> sendHelp(p, label);
            case "create" -> handleCreate(p);
            case "confirm" -> handleConfirm(p);
            case "cancel" -> handleCancel(p);
            case "delete" -> handleDelete(p);
            case "info" -> handleInfo(p);
            case "list" -> handleList(p);
            // Drops the subcommand word; with only one argument this yields an empty array, which
            // each handler checks for.
            case "trust" -> handleTrust(p, Arrays.copyOfRange(args, 1, args.length));
            case "flag" -> handleFlag(p, Arrays.copyOfRange(args, 1, args.length));
            case "message" -> handleMessage(p, Arrays.copyOfRange(args, 1, args.length));
            default -> sendHelp(p, label);
        }
        return true;
    }

    /**
     * The label the player typed is put into each line, so help shows the alias actually used.
     */
    private void sendHelp(Player p, String label) {
        Messages.sendInfo(p, Messages.parse("<white><bold>Personal Claims Help</bold></white>"));
        Messages.sendInfo(p, Messages.parse("<gray>/" + label + " create</gray>   <dark_gray>-</dark_gray> <white>Create a claim from your selection</white>"));
        Messages.sendInfo(p, Messages.parse("<gray>/" + label + " confirm</gray>  <dark_gray>-</dark_gray> <white>Confirm pending claim creation</white>"));
        Messages.sendInfo(p, Messages.parse("<gray>/" + label + " cancel</gray>   <dark_gray>-</dark_gray> <white>Cancel pending claim creation</white>"));
        Messages.sendInfo(p, Messages.parse("<gray>/" + label + " info</gray>     <dark_gray>-</dark_gray> <white>View the claim you are standing in</white>"));
        Messages.sendInfo(p, Messages.parse("<gray>/" + label + " delete</gray>   <dark_gray>-</dark_gray> <white>Delete the claim you are standing in</white>"));
        Messages.sendInfo(p, Messages.parse("<gray>/" + label + " list</gray>     <dark_gray>-</dark_gray> <white>View your claims</white>"));
        Messages.sendInfo(p, Messages.parse("<gray>/" + label + " trust</gray>    <dark_gray>-</dark_gray> <white>Manage trusted players</white>"));
        Messages.sendInfo(p, Messages.parse("<gray>/" + label + " flag</gray>     <dark_gray>-</dark_gray> <white>Manage claim settings</white>"));
        Messages.sendInfo(p, Messages.parse("<gray>/" + label + " message</gray>  <dark_gray>-</dark_gray> <white>Manage enter/leave messages</white>"));
        Messages.sendInfo(p, Messages.parse("<dark_gray>Aliases:</dark_gray> <gray>/ccr</gray>, <gray>/ccf</gray>, <gray>/cc</gray>, <gray>/ci</gray>, <gray>/cl</gray>, <gray>/ct</gray>, <gray>/cf</gray>, <gray>/cd</gray>"));
    }

    /**
     * With confirmation on, this only stores a proposal; otherwise it checks the balance and
     * creates the claim immediately.
     */
    private void handleCreate(Player p) {
        // Only square claims are handled; the polygon mode is refused before any selection is
        // read.
        if (cfg.getCreationMode() == ClaimShape.POLYGON) {
            Messages.sendError(p, "<red>POLYGON claims are not supported in v1. Set claims.creation.mode to SQUARE.</red>");
            return;
        }
        // The fields are read directly, so getSelection must return a Selection object even when
        // nothing is set.
        ClaimsManager.Selection sel = mgr.getSelection(p.getUniqueId());
        // Checked before the single-position cases, so a player with no positions gets one hint
        // instead of two.
        if (sel.pos1 == null && sel.pos2 == null) { Messages.sendError(p, "<red>No selection. Use the <white>LandClaim</white> iron shovel to set positions.</red>"); return; }
        if (sel.pos1 == null) { Messages.sendError(p, "<red>Missing Position 1. Left-click a block with the LandClaim shovel.</red>"); return; }
        if (sel.pos2 == null) { Messages.sendError(p, "<red>Missing Position 2. Right-click a block with the LandClaim shovel.</red>"); return; }
        // A null world on either corner is rejected here, which keeps the getName call below from
        // failing.
        if (sel.pos1.getWorld() == null || sel.pos2.getWorld() == null || !sel.pos1.getWorld().equals(sel.pos2.getWorld())) {
            Messages.sendError(p, "<red>Positions must be in the same world.</red>"); return;
        }

        String world = sel.pos1.getWorld().getName();
        // Corners are normalised so click order does not matter: pos1 (10, 5) and pos2 (3, 8) give
        // minX 3, maxX 10, minZ 5, maxZ 8.
        int minX = Math.min(sel.pos1.getBlockX(), sel.pos2.getBlockX());
        int minZ = Math.min(sel.pos1.getBlockZ(), sel.pos2.getBlockZ());
        int maxX = Math.max(sel.pos1.getBlockX(), sel.pos2.getBlockX());
        int maxZ = Math.max(sel.pos1.getBlockZ(), sel.pos2.getBlockZ());

        // Enforce minimum/maximum claim size in blocks
        long area = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        // The floor is at least 1, and the ceiling is raised to the floor when set lower; min 100
        // with max 50 allows exactly 100 blocks.
        int minBlocks = Math.max(1, cfg.getMinBlocksPerClaim());
        int maxBlocks = Math.max(minBlocks, cfg.getMaxBlocksPerClaim());
        if (area < minBlocks) {
            Messages.sendError(p, "Selection too small: " + area + " blocks. Minimum is " + minBlocks + ".");
            return;
        }
        if (area > maxBlocks) {
            Messages.sendError(p, "Selection too large: " + area + " blocks. Maximum is " + maxBlocks + ".");
            return;
        }

        // In confirm mode no fund check happens here; handleConfirm does it.
        if (cfg.isRequireConfirm()) {
            // Only one pending proposal per player; an existing one must be confirmed or cancelled
            // first.
            if (mgr.getProposal(p.getUniqueId()) != null) {
                Messages.sendError(p, "You already have a pending claim. Use /claim confirm or /claim cancel.");
                return;
            }
            // The proposal starts with the configured default flags and no trusted players.
            mgr.propose(p.getUniqueId(), new Claim(p.getUniqueId(), world, minX, minZ, maxX, maxZ, cfg.getDefaultFlags(), Set.of()));
            Messages.sendInfo(p, Messages.parse("<yellow>Claim proposed. Type </yellow><white>/claim confirm</white><yellow> to create it, or </yellow><white>/claim cancel</white><yellow> to discard.</yellow>"));
            // A failing preview is ignored and the proposal stays; the 15-second notice is sent
            // only if start returns normally.
            try {
                ClaimPreviewManager.start(p.getUniqueId(), world, minX, minZ, maxX, maxZ);
                Messages.sendInfo(p, Messages.parse("<gray>Previewing claim borders for 15s. Use </gray><white>/claim confirm</white><gray> or </gray><white>/claim cancel</white><gray>.</gray>"));
            } catch (Throwable ignored) {}
            return;
        }

        // Check funds before creating (if cost is enabled)
        if (cfg.isCostEnabled()) {
            // Negative settings count as zero. Example: base 100, per block 0.5, area 32 gives 100
            // + 0.5*32 = 116.
            double cost = Math.max(0.0, cfg.getBaseCost()) + Math.max(0.0, cfg.getCostPerBlock()) * area;
            // A zero total skips the economy lookup, so creation works without any economy plugin.
            if (cost > 0) {
                boolean economyAvailable = false;
                double balance = 0.0;
                String currency = cfg.getCurrencyId();
                // Try Core API first
                try {
                    balance = RunestoneEconomyAPI.getBalance(p.getUniqueId(), currency);
                    economyAvailable = true;
                } catch (Throwable ignored) {}
                // Fallback to Vault
                try {
                    // Vault is consulted only when the Core API failed and a plugin named Vault is
                    // loaded; its balance is not tied to the configured currency.
                    if (!economyAvailable && Bukkit.getPluginManager().getPlugin("Vault") != null) {
                        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
                        if (rsp != null && rsp.getProvider() != null) {
                            Economy eco = rsp.getProvider();
                            balance = eco.getBalance(p);
                            economyAvailable = true;
                        }
                    }
                } catch (Throwable ignored) {}
                // When cost is due, creation is refused rather than free if neither economy could
                // be read.
                if (!economyAvailable) {
                    Messages.sendError(p, "Economy unavailable; claims cost is enabled. Claim creation blocked.");
                    return;
                }
                // This only compares the balance with the cost; the code here withdraws nothing.
                if (balance < cost) {
                    Messages.sendError(p, "Insufficient funds: need " + String.format(Locale.US, "%.2f", cost) + " " + currency + ", you have " + String.format(Locale.US, "%.2f", balance) + ".");
                    return;
                }
            }
        }

        // An empty result gives no reason, so diagnoseCreate is called afterwards to pick the
        // error text.
        Optional<Claim> created = mgr.createWithEconomy(p, world, minX, minZ, maxX, maxZ);
        if (created.isPresent()) {
            Messages.sendSuccess(p, Messages.parse("<green>Claim created.</green>"));
            // The selection is cleared only on success, so a failed attempt can be retried with
            // the same corners.
            mgr.clearSelection(p.getUniqueId());
        } else {
            // Any failure value not listed falls to the generic message in the default branch.
            ClaimsManager.CreateFail r = mgr.diagnoseCreate(p.getUniqueId(), world, minX, minZ, maxX, maxZ);
            switch (r) {
                case DISABLED -> Messages.sendError(p, "Claims are disabled.");
                case INVALID_WORLD -> Messages.sendError(p, "Invalid world for claims.");
                case MAX_REACHED -> Messages.sendError(p, "You have reached the maximum number of claims.");
                case TOO_SMALL -> Messages.sendError(p, "Selection too small for a claim.");
                case TOO_LARGE -> Messages.sendError(p, "Selection too large for a claim.");
                case OVERLAP_PERSONAL -> Messages.sendError(p, "Overlaps an existing personal claim.");
                case OVERLAP_TOWN -> Messages.sendError(p, "Overlaps town-controlled territory.");
                default -> Messages.sendError(p, "Claim creation failed.");
            }
        }
    }

    /**
     * Rebuilds the claim from the stored proposal's bounds and runs the same fund check as
     * handleCreate before creating it.
     */
    private void handleConfirm(Player p) {
        // Refused when confirmation is off, since handleCreate then never stores a proposal.
        if (!cfg.isRequireConfirm()) { Messages.sendError(p, "<red>Confirm is not required. Use </red><white>/claim create</white>"); return; }
        Claim c = mgr.getProposal(p.getUniqueId());
        if (c == null) { Messages.sendError(p, "<red>No pending claim to confirm.</red>"); return; }
        // Same inclusive area formula as handleCreate, applied to the proposal's saved bounds.
        long area = (long) (c.getMaxX() - c.getMinX() + 1) * (c.getMaxZ() - c.getMinZ() + 1);
        // Check funds on confirm
        if (cfg.isCostEnabled()) {
            // Recomputed at confirm time, so a changed price or a balance spent since proposing is
            // taken into account.
            double cost = Math.max(0.0, cfg.getBaseCost()) + Math.max(0.0, cfg.getCostPerBlock()) * area;
            if (cost > 0) {
                boolean economyAvailable = false;
                double balance = 0.0;
                String currency = cfg.getCurrencyId();
                try {
                    balance = RunestoneEconomyAPI.getBalance(p.getUniqueId(), currency);
                    economyAvailable = true;
                } catch (Throwable ignored) {}
                try {
                    if (!economyAvailable && Bukkit.getPluginManager().getPlugin("Vault") != null) {
                        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
                        if (rsp != null && rsp.getProvider() != null) {
                            Economy eco = rsp.getProvider();
                            balance = eco.getBalance(p);
                            economyAvailable = true;
                        }
                    }
                } catch (Throwable ignored) {}
                if (!economyAvailable) {
                    Messages.sendError(p, "Economy unavailable; claims cost is enabled. Claim creation blocked.");
                    return;
                }
                if (balance < cost) {
                    Messages.sendError(p, "Insufficient funds: need " + String.format(Locale.US, "%.2f", cost) + " " + currency + ", you have " + String.format(Locale.US, "%.2f", balance) + ".");
                    return;
                }
            }
        }
        // Only world and bounds are passed on; the proposal's flags and trusted set are not handed
        // to createWithEconomy.
        Optional<Claim> created = mgr.createWithEconomy(p, c.getWorld(), c.getMinX(), c.getMinZ(), c.getMaxX(), c.getMaxZ());
        if (created.isPresent()) {
            Messages.sendSuccess(p, Messages.parse("<green>Claim created.</green>"));
            // On success the selection, proposal and preview are all cleared, so a new /claim
            // create starts fresh.
            mgr.clearSelection(p.getUniqueId());
            mgr.clearProposal(p.getUniqueId());
            // Fully qualified, and any error from stopping the preview is ignored so the success
            // path still completes.
            try { com.cyvivik.core.claims.ClaimPreviewManager.stop(p.getUniqueId()); } catch (Throwable ignored) {}
        } else {
            // On failure the proposal is kept, so the player can retry confirm or use cancel.
            ClaimsManager.CreateFail r = mgr.diagnoseCreate(p.getUniqueId(), c.getWorld(), c.getMinX(), c.getMinZ(), c.getMaxX(), c.getMaxZ());
            switch (r) {
                case DISABLED -> Messages.sendError(p, "Claims are disabled.");
                case INVALID_WORLD -> Messages.sendError(p, "Invalid world for claims.");
                case MAX_REACHED -> Messages.sendError(p, "You have reached the maximum number of claims.");
                case TOO_SMALL -> Messages.sendError(p, "Selection too small for a claim.");
                case TOO_LARGE -> Messages.sendError(p, "Selection too large for a claim.");
                case OVERLAP_PERSONAL -> Messages.sendError(p, "Overlaps an existing personal claim.");
                case OVERLAP_TOWN -> Messages.sendError(p, "Overlaps town-controlled territory.");
                default -> Messages.sendError(p, "Claim creation failed.");
            }
        }
    }

    /**
     * Runs even with no pending proposal, and the cancelled message is sent regardless.
     */
    private void handleCancel(Player p) {
        mgr.clearProposal(p.getUniqueId());
        try { com.cyvivik.core.claims.ClaimPreviewManager.stop(p.getUniqueId()); } catch (Throwable ignored) {}
        Messages.sendInfo(p, Messages.parse("<yellow>Pending claim cancelled.</yellow>"));
    }

    /**
     * Ownership and location checks happen in the manager; the admin flag lets it allow deleting
     * others' claims.
     */
    private void handleDelete(Player p) {
        boolean admin = p.hasPermission("runestonecore.claims.admin");
        // A false result covers both no claim at the location and not permitted, hence the
        // combined message.
        boolean ok = mgr.deleteClaimAt(p.getUniqueId(), p.getLocation(), admin);
        if (ok) Messages.sendSuccess(p, Messages.parse("<green>Claim deleted.</green>"));
        else Messages.sendError(p, "<red>No claim found here, or you are not the owner.</red>");
    }

    /**
     * Shows the claim under the player's feet; the owner is printed as a raw UUID, not a name.
     */
    private void handleInfo(Player p) {
        Optional<Claim> oc = mgr.getClaimAt(p.getLocation());
        if (oc.isEmpty()) { Messages.sendError(p, "<red>No claim here.</red>"); return; }
        Claim c = oc.get();
        String owner = c.getOwnerId().toString();
        Messages.sendInfo(p, Messages.parse("<gray>Owner:</gray> <white>" + owner + "</white>"));
        Messages.sendInfo(p, Messages.parse("<gray>World:</gray> <white>" + c.getWorld() + "</white> <gray>Bounds:</gray> <white>[" + c.getMinX() + "," + c.getMinZ() + "]..[" + c.getMaxX() + "," + c.getMaxZ() + "]</white>"));
    }

    private void handleList(Player p) {
        // Only the size of the list is shown, not the claims themselves.
        List<Claim> list = mgr.getClaims(p.getUniqueId());
        Messages.sendInfo(p, Messages.parse("<gray>You have</gray> <white>" + list.size() + "</white> <gray>claim(s).</gray>"));
    }

    /**
     * Add and remove resolve a name to a UUID and let the manager change the trust list of the
     * claim at the player's location.
     */
    private void handleTrust(Player p, String[] args) {
        if (args.length < 1) { Messages.sendError(p, "<red>Usage:</red> /claim trust <white>add|remove|list</white>"); return; }
        String act = args[0].toLowerCase(Locale.ROOT);
        switch (act) {
            case "add" -> {
                if (args.length < 2) { Messages.sendError(p, "<red>Usage:</red> /claim trust add <white><player></white>"); return; }
                String name = args[1];
                UUID targetUuid = null;
                // An exact online name is tried first; otherwise the offline lookup must show the
                // player has joined before.
                Player online = Bukkit.getPlayerExact(name);
                if (online != null) {
                    targetUuid = online.getUniqueId();
                } else {
                    OfflinePlayer off = Bukkit.getOfflinePlayer(name);
                    // hasPlayedBefore rejects names that never joined, so a typo does not add an
                    // unknown UUID.
                    if (off != null && off.hasPlayedBefore() && off.getUniqueId() != null) {
                        targetUuid = off.getUniqueId();
                    }
                }
                if (targetUuid == null) { Messages.sendError(p, "<red>Player not found or has never joined.</red>"); return; }
                // The manager decides whether the player may edit the claim here; admins pass true
                // to override ownership.
                boolean ok = mgr.addTrustedAt(p.getLocation(), targetUuid, p.getUniqueId(), p.hasPermission("runestonecore.claims.admin"));
                if (ok) Messages.sendSuccess(p, Messages.parse("<green>Trusted added.</green>"));
                else Messages.sendError(p, "<red>No claim here, or you are not the owner.</red>");
            }
            case "remove" -> {
                if (args.length < 2) { Messages.sendError(p, "<red>Usage:</red> /claim trust remove <white><player></white>"); return; }
                String name = args[1];
                UUID targetUuid = null;
                // Same name-to-UUID resolution as the add branch.
                Player online = Bukkit.getPlayerExact(name);
                if (online != null) {
                    targetUuid = online.getUniqueId();
                } else {
                    OfflinePlayer off = Bukkit.getOfflinePlayer(name);
                    if (off != null && off.hasPlayedBefore() && off.getUniqueId() != null) {
                        targetUuid = off.getUniqueId();
                    }
                }
                if (targetUuid == null) { Messages.sendError(p, "<red>Player not found or has never joined.</red>"); return; }
                // A false result covers both a missing claim and a non-owner.
                boolean ok = mgr.removeTrustedAt(p.getLocation(), targetUuid, p.getUniqueId(), p.hasPermission("runestonecore.claims.admin"));
                if (ok) Messages.sendSuccess(p, Messages.parse("<green>Trusted removed.</green>"));
                else Messages.sendError(p, "<red>No claim here, or you are not the owner.</red>");
            }
            case "list" -> {
                Optional<Claim> oc = mgr.getClaimAt(p.getLocation());
                if (oc.isEmpty()) { Messages.sendError(p, "<red>No claim here.</red>"); return; }
                Claim c = oc.get();
                StringBuilder sb = new StringBuilder();
                // Each UUID is followed by ", ", so the last separator is trimmed below.
                for (UUID u : c.getTrusted()) { sb.append(u).append(", "); }
                // Two UUIDs give "a, b, " and lose the final two characters; an empty set leaves
                // the builder empty and shows "none".
                String s = sb.length() > 1 ? sb.substring(0, sb.length()-2) : "<gray>none</gray>";
                Messages.sendInfo(p, Messages.parse("<gray>Trusted:</gray> <white>" + s + "</white>"));
            }
            default -> Messages.sendError(p, "<red>Usage:</red> /claim trust <white>add|remove|list</white>");
        }
    }

    private void handleFlag(Player p, String[] args) {
        // With no arguments, the known flag keys are listed; these match fromKey and the tab
        // completions.
        if (args.length == 0) { Messages.sendInfo(p, Messages.parse("<gray>Flags:</gray> <white>break, place, container, redstone, explosions, pvp, mob_grief, fire_spread</white>")); return; }
        String act = args[0].toLowerCase(Locale.ROOT);
        if ("list".equals(act)) {
            Optional<Claim> oc = mgr.getClaimAt(p.getLocation());
            if (oc.isEmpty()) { Messages.sendError(p, "<red>No claim here.</red>"); return; }
            Claim c = oc.get();
            for (ClaimFlag f : ClaimFlag.values()) {
                // Effective value: the claim's own setting, else the configured default, else
                // false.
                boolean val = c.getFlags().getOrDefault(f, cfg.getDefaultFlags().getOrDefault(f, false));
                Messages.sendInfo(p, Messages.parse("<gray>" + f.name().toLowerCase(Locale.ROOT) + ":</gray> <white>" + val + "</white>"));
            }
            return;
        }
        if ("set".equals(act)) {
            if (args.length < 3) { Messages.sendError(p, "<red>Usage:</red> /claim flag set <white><flag> <true|false></white>"); return; }
            String key = args[1].toLowerCase(Locale.ROOT);
            // The key was lowercased first, so "PVP" maps the same as "pvp".
            ClaimFlag flag = fromKey(key);
            if (flag == null) { Messages.sendError(p, "<red>Unknown flag.</red>"); return; }
            // parseBoolean gives true only for "true" in any case; "yes" or "1" set the flag to
            // false.
            boolean value = Boolean.parseBoolean(args[2]);
            // Owner and admin checks are left to the manager, unlike the message handler which
            // checks ownership itself.
            boolean ok = mgr.setFlagAt(p.getLocation(), flag, value, p.getUniqueId(), p.hasPermission("runestonecore.claims.admin"));
            if (ok) Messages.sendSuccess(p, Messages.parse("<green>Flag updated.</green>"));
            else Messages.sendError(p, "<red>No claim here, or you are not the owner.</red>");
            return;
        }
        Messages.sendError(p, "<red>Usage:</red> /claim flag <white>list</white> or <white>set <flag> <true|false></white>");
    }

    /**
     * The enter, leave and clear branches check ownership here before the manager call; info can
     * be used by anyone standing in a claim.
     */
    private void handleMessage(Player p, String[] args) {
        if (args.length == 0) {
            Messages.sendError(p, "<red>Usage:</red> /claim message <white>enter <text...>|leave <text...>|clear <enter|leave>|info</white>");
            return;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Computed once and used both for the local owner check and passed to the manager.
        boolean admin = p.hasPermission("runestonecore.claims.admin");
        switch (sub) {
            case "enter" -> {
                if (args.length < 2) { Messages.sendError(p, "<red>Usage:</red> /claim message enter <white><text...></white>"); return; }
                Optional<Claim> oc = mgr.getClaimAt(p.getLocation());
                if (oc.isEmpty()) { Messages.sendError(p, "<red>No claim here.</red>"); return; }
                Claim c = oc.get();
                // Non-admins may edit only a claim they own.
                if (!admin && !c.getOwnerId().equals(p.getUniqueId())) { Messages.sendError(p, "<red>You are not the claim owner.</red>"); return; }
                // Words after the subcommand are joined with single spaces, so repeated spaces
                // typed by the player collapse.
                String text = withoutInteractiveTags(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                boolean ok = mgr.setEnterMessageAt(p.getLocation(), text, p.getUniqueId(), admin);
                if (ok) Messages.sendSuccess(p, Messages.parse("<green>Enter message set.</green>"));
                else Messages.sendError(p, "<red>Failed to set enter message.</red>");
            }
            case "leave" -> {
                if (args.length < 2) { Messages.sendError(p, "<red>Usage:</red> /claim message leave <white><text...></white>"); return; }
                Optional<Claim> oc = mgr.getClaimAt(p.getLocation());
                if (oc.isEmpty()) { Messages.sendError(p, "<red>No claim here.</red>"); return; }
                Claim c = oc.get();
                if (!admin && !c.getOwnerId().equals(p.getUniqueId())) { Messages.sendError(p, "<red>You are not the claim owner.</red>"); return; }
                // Same join and tag stripping as the enter branch.
                String text = withoutInteractiveTags(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                boolean ok = mgr.setLeaveMessageAt(p.getLocation(), text, p.getUniqueId(), admin);
                if (ok) Messages.sendSuccess(p, Messages.parse("<green>Leave message set.</green>"));
                else Messages.sendError(p, "<red>Failed to set leave message.</red>");
            }
            case "clear" -> {
                if (args.length < 2) { Messages.sendError(p, "<red>Usage:</red> /claim message clear <white><enter|leave></white>"); return; }
                // Read before the claim lookup; an unknown value is reported only after the claim
                // and owner checks pass.
                String which = args[1].toLowerCase(Locale.ROOT);
                Optional<Claim> oc = mgr.getClaimAt(p.getLocation());
                if (oc.isEmpty()) { Messages.sendError(p, "<red>No claim here.</red>"); return; }
                Claim c = oc.get();
                if (!admin && !c.getOwnerId().equals(p.getUniqueId())) { Messages.sendError(p, "<red>You are not the claim owner.</red>"); return; }
                if ("enter".equals(which)) {
                    // Passing null clears the message; info then shows it as default.
                    boolean ok = mgr.setEnterMessageAt(p.getLocation(), null, p.getUniqueId(), admin);
                    if (ok) Messages.sendSuccess(p, Messages.parse("<green>Enter message cleared.</green>"));
                    else Messages.sendError(p, "<red>Failed to clear enter message.</red>");
                } else if ("leave".equals(which)) {
                    boolean ok = mgr.setLeaveMessageAt(p.getLocation(), null, p.getUniqueId(), admin);
                    if (ok) Messages.sendSuccess(p, Messages.parse("<green>Leave message cleared.</green>"));
                    else Messages.sendError(p, "<red>Failed to clear leave message.</red>");
                } else {
                    Messages.sendError(p, "<red>Usage:</red> /claim message clear <white><enter|leave></white>");
                }
            }
            case "info" -> {
                Optional<Claim> oc = mgr.getClaimAt(p.getLocation());
                if (oc.isEmpty()) { Messages.sendError(p, "<red>No claim here.</red>"); return; }
                Claim c = oc.get();
                // Stored text is stripped again before display, so click or insertion tags saved
                // by other means are not shown as active.
                String enter = c.getEnterMessage() == null ? "<gray>(default)</gray>" : withoutInteractiveTags(c.getEnterMessage());
                String leave = c.getLeaveMessage() == null ? "<gray>(default)</gray>" : withoutInteractiveTags(c.getLeaveMessage());
                Messages.sendInfo(p, Messages.parse("<gray>Enter:</gray> <white>" + enter + "</white>"));
                Messages.sendInfo(p, Messages.parse("<gray>Leave:</gray> <white>" + leave + "</white>"));
            }
            default -> Messages.sendError(p, "<red>Usage:</red> /claim message <white>enter <text...>|leave <text...>|clear <enter|leave>|info</white>");
        }
    }

    /**
     * Only click and insertion tags are removed; colour and formatting tags stay in the returned
     * text.
     */
    private static String withoutInteractiveTags(String text) {
        return INTERACTIVE_TAGS.stripTags(text);
    }

    /**
     * Returns null for an unknown key, which handleFlag reports as an unknown flag.
     */
    private ClaimFlag fromKey(String key) {
        return switch (key) {
            case "break" -> ClaimFlag.BREAK;
            case "place" -> ClaimFlag.PLACE;
            case "container" -> ClaimFlag.CONTAINER;
            case "redstone" -> ClaimFlag.REDSTONE;
            case "explosions" -> ClaimFlag.EXPLOSIONS;
            case "pvp" -> ClaimFlag.PVP;
            case "mob_grief" -> ClaimFlag.MOB_GRIEF;
            case "fire_spread" -> ClaimFlag.FIRE_SPREAD;
            default -> null;
        };
    }

    /**
     * Suggestions mirror the subcommands onCommand handles, apart from help.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> list = new ArrayList<>();
        // No suggestions when claims are disabled.
        if (!cfg.isEnabled()) return list;
        // Only an exception from getInstance stops suggestions; its return value is not checked.
        try { ClaimsManager.getInstance(); } catch (Throwable t) { return list; }
        if (args.length == 1) {
            // copyPartialMatches adds entries that start with the typed text, ignoring case.
            StringUtil.copyPartialMatches(args[0], List.of("create", "confirm", "cancel", "delete", "info", "list", "trust", "flag", "message"), list);
        } else if (args.length == 2 && "trust".equalsIgnoreCase(args[0])) {
            StringUtil.copyPartialMatches(args[1], List.of("add", "remove", "list"), list);
        } else if (args.length == 2 && "flag".equalsIgnoreCase(args[0])) {
            StringUtil.copyPartialMatches(args[1], List.of("list", "set"), list);
        } else if (args.length == 3 && "flag".equalsIgnoreCase(args[0]) && "set".equalsIgnoreCase(args[1])) {
            StringUtil.copyPartialMatches(args[2], List.of("break", "place", "container", "redstone", "explosions", "pvp", "mob_grief", "fire_spread"), list);
        } else if (args.length == 4 && "flag".equalsIgnoreCase(args[0]) && "set".equalsIgnoreCase(args[1])) {
            // Fourth word of flag set; only "true" and "false" are offered, matching what
            // parseBoolean reads.
            StringUtil.copyPartialMatches(args[3], List.of("true", "false"), list);
        } else if (args.length == 2 && "message".equalsIgnoreCase(args[0])) {
            StringUtil.copyPartialMatches(args[1], List.of("enter", "leave", "clear", "info"), list);
        } else if (args.length == 3 && "message".equalsIgnoreCase(args[0]) && "clear".equalsIgnoreCase(args[1])) {
            StringUtil.copyPartialMatches(args[2], List.of("enter", "leave"), list);
        }
        return list;
    }
}
