/*
 * Handles the hologram command by sending each subcommand to the shared HologramManager singleton,
 * after first checking that the manager exists and is enabled. Admin subcommands (create, delete,
 * list, tp, movehere, line edits, reload, show) each require the admin permission and pass the
 * arguments through to the matching manager call. The pcreate/place path is for players: it reads
 * the player-usage settings from a fresh HologramConfig, enforces the per-player limit, takes the
 * price from the player's balance, and refunds it if the id is taken or creation fails. Every path
 * returns true, so Bukkit never prints the command's registered usage text.
 */
package com.cyvivik.core.holograms;

import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class HologramCommand implements CommandExecutor {

    /**
     * Checked at the start of every subcommand except pcreate/place, which checks PERM_USE
     * instead.
     */
    private static final String PERM_ADMIN = "runestonecore.holograms.admin";
    private static final String PERM_USE = "runestonecore.holograms.use";
    private static final String PERM_LEADERBOARD = "runestonecore.holograms.leaderboard";

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A null instance and a disabled manager are handled the same way, and both are stopped
        // before any argument parsing.
        HologramManager mgr = HologramManager.getInstance();
        if (mgr == null || !mgr.isEnabled()) {
            Messages.sendError(sender, "<red>Holograms are disabled.</red>");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Lowercased with Locale.ROOT so "CREATE" and "Create" match the cases and the result does
        // not depend on the server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return deny(sender);
                // The hologram is placed at the player's own location, so a console sender is
                // turned away here without any message.
                if (!(sender instanceof Player p)) return true;
                if (args.length < 3) {
                    Messages.sendError(sender, "<red>/" + label + " create <id> <static|leaderboard> [defKey]</red>");
                    return true;
                }
                String id = args[1];
                String type = args[2].toLowerCase(Locale.ROOT);
                Location loc = p.getLocation();
                if ("static".equals(type)) {
                    // An existing id is rejected with a hint to delete it first, before the
                    // manager is asked to create anything.
                    if (mgr.get(id) != null) {
                        Messages.sendError(sender, "Failed: hologram '<white>" + id + "</white>' already exists. Use /"+label+" delete "+id+" or choose a new id.");
                        return true;
                    }
                    // A static hologram starts with no lines and an empty owner string; the
                    // pcreate limit only counts holograms whose owner equals a player UUID, so
                    // admin-made ones never count toward it.
                    boolean ok = mgr.createStatic(id, loc, new ArrayList<>(), "");
                    Messages.send(sender, ok ? "<green>Created STATIC hologram '<white>"+id+"</white>'.</green>" : "<red>Failed to create hologram.</red>");
                } else if ("leaderboard".equals(type)) {
                    // The fourth argument is the leaderboard definition key; it is checked before
                    // the duplicate check, so a missing key is reported first.
                    if (args.length < 4) { Messages.sendError(sender, "<red>Missing definition key.</red>"); return true; }
                    if (mgr.get(id) != null) {
                        Messages.sendError(sender, "Failed: hologram '<white>" + id + "</white>' already exists. Use /"+label+" delete "+id+" or choose a new id.");
                        return true;
                    }
                    String key = args[3];
                    boolean ok = mgr.createLeaderboard(id, loc, key, "");
                    Messages.send(sender, ok ? "<green>Created LEADERBOARD hologram '<white>"+id+"</white>'.</green>" : "<red>Failed to create hologram.</red>");
                } else {
                    Messages.sendError(sender, "<red>Unknown type: "+type+"</red>");
                }
                return true;
            }
            case "delete" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return deny(sender);
                if (args.length < 2) { Messages.sendError(sender, "<red>/"+label+" delete <id></red>"); return true; }
                // The manager's boolean result chooses the message: false is reported as "not
                // found".
                Messages.send(sender, mgr.delete(args[1]) ? "<green>Deleted hologram.</green>" : "<red>Hologram not found.</red>");
                return true;
            }
            case "list" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return deny(sender);
                List<String> list = mgr.listIds();
                if (list.isEmpty()) Messages.sendInfo(sender, "<gray>No holograms.</gray>");
                else Messages.sendInfo(sender, "<yellow>Hologram IDs:</yellow> <white>"+String.join(", ", list)+"</white>");
                return true;
            }
            case "tp" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return deny(sender);
                if (!(sender instanceof Player p)) return true;
                if (args.length < 2) { Messages.sendError(sender, "<red>/"+label+" tp <id></red>"); return true; }
                Hologram ht = mgr.get(args[1]);
                if (ht == null) { Messages.sendError(sender, "<red>Not found.</red>"); return true; }
                Location l = ht.toLocation();
                // toLocation can return null, and the message treats that as the hologram's world
                // not being loaded.
                if (l == null) { Messages.sendError(sender, "<red>World unloaded.</red>"); return true; }
                p.teleport(l);
                Messages.sendSuccess(sender, "Teleported.");
                return true;
            }
            case "movehere" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return deny(sender);
                if (!(sender instanceof Player p)) return true;
                if (args.length < 2) { Messages.sendError(sender, "<red>/"+label+" movehere <id></red>"); return true; }
                // The hologram moves to the player's current location, including its world.
                mgr.moveHere(args[1], p.getLocation());
                Messages.sendSuccess(sender, "Moved hologram.");
                return true;
            }
            case "setline" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return deny(sender);
                if (args.length < 4) { Messages.sendError(sender, "<red>/"+label+" setline <id> <index> <text...></red>"); return true; }
                try {
                    // The index is parsed before anything else; non-numeric input ends in the
                    // catch below. Range checks are left to setLine, whose false result produces
                    // the failure message.
                    int idx = Integer.parseInt(args[2]);
                    // Every word from the fourth argument on is joined with single spaces, e.g.
                    // args ["setline","top","0","Top","Players"] gives index 0 and text "Top
                    // Players".
                    String text = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                    Messages.send(sender, mgr.setLine(args[1], idx, text) ? "<green>Line set.</green>" : "<red>Failed to set line.</red>");
                } catch (NumberFormatException e) {
                    Messages.sendError(sender, "<red>Index must be a number.</red>");
                }
                return true;
            }
            case "addline" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return deny(sender);
                if (args.length < 3) { Messages.sendError(sender, "<red>/"+label+" addline <id> <text...></red>"); return true; }
                // Same joining as setline, but the text starts at the third argument because
                // addline takes no index.
                String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                Messages.send(sender, mgr.addLine(args[1], text) ? "<green>Line added.</green>" : "<red>Failed to add line.</red>");
                return true;
            }
            case "removeline" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return deny(sender);
                if (args.length < 3) { Messages.sendError(sender, "<red>/"+label+" removeline <id> <index></red>"); return true; }
                try {
                    int idx = Integer.parseInt(args[2]);
                    // A non-numeric index is caught below; any other rejection comes back from
                    // removeLine as false.
                    Messages.send(sender, mgr.removeLine(args[1], idx) ? "<green>Line removed.</green>" : "<red>Failed to remove line.</red>");
                } catch (NumberFormatException e) {
                    Messages.sendError(sender, "<red>Index must be a number.</red>");
                }
                return true;
            }
            case "reload" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return deny(sender);
                mgr.reloadAll();
                Messages.sendSuccess(sender, "Holograms reloaded.");
                return true;
            }
            case "show" -> { // despawn+spawn to refresh view
                if (!sender.hasPermission(PERM_ADMIN)) return deny(sender);
                if (args.length < 2) { Messages.sendError(sender, "<red>/"+label+" show <id></red>"); return true; }
                // Only the named hologram is despawned, but spawnAll is then called for every
                // hologram so that this one comes back with its current data.
                mgr.despawn(args[1]);
                mgr.spawnAll();
                Messages.sendSuccess(sender, "Hologram updated.");
                return true;
            }
            case "pcreate", "place" -> { // player-owned static hologram
                // The player check comes before the permission check, so a console sender gets no
                // reply at all.
                if (!(sender instanceof Player pp)) return true;
                if (!sender.hasPermission(PERM_USE)) return deny(sender);
                if (args.length < 3) { Messages.sendError(sender, "<red>/"+label+" pcreate <id> <text...></red>"); return true; }
                String pid = args[1];
                String ptext = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                // Passing null makes the config read from ConfigManager.get(), so each pcreate
                // sees the settings current at that moment.
                HologramConfig cfg = new HologramConfig(null);
                if (!cfg.isPlayerUsageEnabled()) {
                    Messages.sendError(sender, "<red>Player holograms are disabled.</red>");
                    return true;
                }
                if (!cfg.isAllowStaticOnly() && !sender.hasPermission(PERM_LEADERBOARD)) {
                    // No effect: player holograms are always created as static.
                }
                // Enforce max per player
                int count = 0;
                // Owned holograms are counted by comparing each owner with this player's UUID
                // string, ignoring case, over every id the manager lists.
                String ownerId = pp.getUniqueId().toString();
                for (String hid : mgr.listIds()) {
                    Hologram h = mgr.get(hid);
                    if (h != null && ownerId.equalsIgnoreCase(h.getOwner())) count++;
                }
                // With the default limit of 3, a player who already owns 3 is refused. A limit of
                // 0 refuses every player.
                if (count >= cfg.getMaxPerPlayer()) {
                    Messages.sendError(sender, "<red>You reached your hologram limit.</red>");
                    return true;
                }
                // Charge before creating
                boolean charged = false;
                // Players holding the configurable bypass permission skip both the balance check
                // and the charge.
                if (cfg.isPriceEnabled() && !sender.hasPermission(cfg.getBypassPermission())) {
                    double bal = com.cyvivik.core.player.PlayerDataManager.getBalance(pp.getUniqueId());
                    if (bal < cfg.getPriceAmount()) {
                        Messages.sendError(sender, "<red>You need <gold>"+cfg.getPriceAmount()+"</gold> to create a hologram.</red>");
                        return true;
                    }
                    // The money is taken before the duplicate check and before creation, and
                    // charged records that a refund is owed if either of them fails.
                    com.cyvivik.core.player.PlayerDataManager.adjustBalance(pp.getUniqueId(), -cfg.getPriceAmount());
                    charged = true;
                }
                // Prevent duplicate id: if exists, refund then deny
                if (mgr.get(pid) != null) {
                    // The refund adds back exactly the amount that was subtracted above.
                    if (charged) com.cyvivik.core.player.PlayerDataManager.adjustBalance(pp.getUniqueId(), cfg.getPriceAmount());
                    Messages.sendError(sender, "Failed: hologram '<white>" + pid + "</white>' already exists. Use /"+label+" delete "+pid+" or choose a new id.");
                    return true;
                }
                // Spawn at about head height
                Location base = pp.getLocation();
                // The hologram is placed 1.8 blocks above the player's feet; if that block is
                // solid it is raised to 2.2 blocks above the feet.
                Location spawn = base.clone().add(0, 1.8, 0);
                try {
                    // If block at head height is solid, try 2.2 blocks
                    if (spawn.getBlock() != null && spawn.getBlock().getType().isSolid()) {
                        spawn = base.clone().add(0, 2.2, 0);
                    }
                } catch (Throwable ignored) {}
                // The single text line becomes an immutable one-element list, and the owner is set
                // to the UUID string that the counting loop above compares against.
                boolean ok = mgr.createStatic(pid, spawn, List.of(ptext), pp.getUniqueId().toString());
                if (ok) {
                    Messages.sendSuccess(sender, "Created your hologram '<white>"+pid+"</white>'.");
                } else {
                    // refund on failure
                    if (charged) {
                        // The refund is given only when a charge was actually taken, so players
                        // with the bypass permission or with pricing turned off are not paid
                        // anything.
                        com.cyvivik.core.player.PlayerDataManager.adjustBalance(pp.getUniqueId(), cfg.getPriceAmount());
                    }
                    Messages.sendError(sender, "<red>Failed to create hologram.</red>");
                }
                return true;
            }
            default -> {
                // An unrecognised subcommand shows the help text instead of an error.
                sendHelp(sender, label);
                return true;
            }
        }
    }

    /**
     * Returns true so that callers can end their branch with `return deny(sender)`.
     */
    private boolean deny(CommandSender sender) {
        Messages.sendError(sender, "<red>You do not have permission.</red>");
        return true;
    }

    private void sendHelp(CommandSender sender, String label) {
        Messages.sendInfo(sender, "<gold>/"+label+" create <id> static</gold>");
        Messages.sendInfo(sender, "<gold>/"+label+" create <id> leaderboard <key></gold>");
        Messages.sendInfo(sender, "<gold>/"+label+" delete <id> | list | tp <id> | movehere <id></gold>");
        Messages.sendInfo(sender, "<gold>/"+label+" setline <id> <index> <text...> | addline <id> <text...> | removeline <id> <index></gold>");
        Messages.sendInfo(sender, "<gold>/"+label+" reload | show <id></gold>");
        Messages.sendInfo(sender, "<gold>/"+label+" pcreate <id> <text...></gold>");
    }
}
