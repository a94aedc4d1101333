/*
 * Builds one Brigadier command tree rooted at the town literal and registers it with Paper,
 * turning each subcommand into a call on the TownsManager singleton. Nearly every executor follows
 * the same path: read the sender, usually require a Player, fetch the manager and stop if it is
 * null or disabled, resolve the caller's town or a named target, then call one manager method that
 * returns a short status string. That string is mapped to a MiniMessage-styled reply through
 * Messages, and the executor returns 1 on success and 0 otherwise. Permissions are checked on
 * nodes through requires, while rank rules are left to the manager and come back as result codes.
 * Nothing is kept between calls; each execution fetches the manager again.
 */
package com.cyvivik.core.commands.brigadier.support;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.towns.Town;
import com.cyvivik.core.towns.TownsManager;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Brigadier wiring for /town subcommands:
 * create, disband, invite, accept, leave, kick, promote, demote, info,
 * claim, unclaim, upgrade info/buy, treasury deposit/withdraw/balance.
 */
public final class TownsCommandsSupport {
    /**
     * Private constructor: the class only carries the static registration method and is not meant
     * to be instantiated.
     */
    private TownsCommandsSupport() {}

    /**
     * Builds the whole tree in one fluent chain and registers it once. Each then attaches a child
     * node, and a requires predicate hides that node and everything under it from senders that
     * fail it, so a sender without runestonecore.towns.use cannot reach any town subcommand at
     * all.
     */
    public static void registerTownsCommands(Commands commands) {
        // town
        LiteralCommandNode<CommandSourceStack> townNode = Commands.literal("town")
                .requires(src -> src.getSender().hasPermission("runestonecore.towns.use"))

                // create <name>
                .then(Commands.literal("create")
                        .requires(src -> src.getSender().hasPermission("runestonecore.towns.create"))
                        .then(Commands.argument("name", StringArgumentType.word()).executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            // The pattern-matching instanceof both turns away console and other
                            // non-player senders and binds p for the calls below; returning 0
                            // tells Brigadier the command did not succeed.
                            if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                            TownsManager mgr = TownsManager.get();
                            // Only null is checked here, unlike most other subcommands, which also
                            // test isEnabled; a present but disabled manager is reported through
                            // the disabled result code handled in the switch below.
                            if (mgr == null) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                            // word() stops at the first space, so an input like two words is never
                            // passed as one name; length and character rules are left to
                            // createTown, which answers invalid_name.
                            String name = StringArgumentType.getString(ctx, "name");
                            String res = mgr.createTown(p, name);
                            // Each known code gets its own message; only ok returns 1, and every
                            // other case falls through to the shared return 0 after the switch,
                            // with unknown codes getting the generic default text.
                            switch (res) {
                                // The echoed name is the raw argument as typed, not a value read
                                // back from the created town.
                                case "ok" -> { Messages.sendSuccess(sender, "<green>Town created:</green> <yellow>" + name + "</yellow>"); return 1; }
                                case "invalid_name" -> Messages.sendError(sender, "<red>Invalid town name. Use 3..16 alphanumeric/underscore.</red>");
                                case "name_taken" -> Messages.sendError(sender, "<red>That town name is already taken.</red>");
                                case "already_in_town" -> Messages.sendError(sender, "<red>You are already in a town.</red>");
                                case "overlaps_personal" -> Messages.sendError(sender, "<red>Cannot create a town in a personally claimed chunk.</red>");
                                case "insufficient_funds" -> Messages.sendError(sender, "<red>You cannot afford to create a town.</red>");
                                case "disabled" -> CoreBrigadierRegistrar.sendSoftDisabled(sender);
                                default -> Messages.sendError(sender, "<red>Failed to create town.</red>");
                            }
                            return 0;
                        })))

                // disband <name> (admin only)
                .then(Commands.literal("disband")
                        .requires(src -> src.getSender().hasPermission("runestonecore.towns.admin"))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((c,b)->{ CoreBrigadierRegistrar.suggestTownNames(b); return b.buildFuture(); })
                                .executes(ctx -> {
                                    // There is no Player check here, so console can disband a
                                    // town; that is also why the whole sender, not a UUID, is
                                    // passed to disband.
                                    CommandSender sender = ctx.getSource().getSender();
                                    String name = StringArgumentType.getString(ctx, "name");
                                    TownsManager mgr = TownsManager.get();
                                    // A null manager collapses into the not-found path, so with
                                    // towns unavailable an admin sees Town not found rather than
                                    // the soft-disabled notice; a non-null t also guarantees mgr
                                    // is non-null for the disband call below.
                                    Town t = mgr == null ? null : mgr.getTownByName(name);
                                    if (t == null) { Messages.sendError(sender, "<red>Town not found.</red>"); return 0; }
                                    String res = mgr.disband(sender, t);
                                    // Every result other than ok yields the same failure text,
                                    // without showing the code.
                                    if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>Disbanded town:</green> <yellow>"+name+"</yellow>"); return 1; }
                                    Messages.sendError(sender, "<red>Failed to disband.</red>");
                                    return 0;
                                })))

                // invite <player>
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((c,b)->{ CoreBrigadierRegistrar.suggestOnlinePlayers(b); return b.buildFuture(); })
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                                    TownsManager mgr = TownsManager.get();
                                    if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                                    // The caller's own town is resolved first, so a player outside
                                    // any town is turned away before the target name is even
                                    // looked up.
                                    Town t = mgr.getTownOf(p.getUniqueId());
                                    if (t == null) { Messages.sendError(sender, "<red>You are not in a town.</red>"); return 0; }
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    // getPlayerExact only finds online players, so offline players
                                    // cannot be targeted by invite, kick, promote or demote; the
                                    // suggestions offered for these arguments also list only
                                    // online players.
                                    org.bukkit.entity.Player target = Bukkit.getPlayerExact(targetName);
                                    if (target == null) { Messages.sendError(sender, "<red>Player not found.</red>"); return 0; }
                                    // invite receives the inviting Player, the town and the target
                                    // UUID; rank and membership checks belong to the manager, and
                                    // every failure shares one message.
                                    String res = mgr.invite(p, t, target.getUniqueId());
                                    if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>Invited</green> <yellow>"+target.getName()+"</yellow>"); return 1; }
                                    Messages.sendError(sender, "<red>No permission or invalid.</red>");
                                    return 0;
                                })))

                // accept
                .then(Commands.literal("accept")
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                            TownsManager mgr = TownsManager.get();
                            if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                            // acceptInvite takes no argument beyond the player: which pending
                            // invite applies is decided by the manager from p alone.
                            String res = mgr.acceptInvite(p);
                            switch (res) {
                                case "ok" -> { Messages.sendSuccess(sender, "<green>Joined town.</green>"); return 1; }
                                case "expired" -> Messages.sendError(sender, "<red>Your invite expired.</red>");
                                case "already_in_town" -> Messages.sendError(sender, "<red>You are already in a town.</red>");
                                case "town_full" -> Messages.sendError(sender, "<red>That town is full for its current tier.</red>");
                                // default covers both the missing-invite case and any other code
                                // the manager returns.
                                default -> Messages.sendError(sender, "<red>No pending invite.</red>");
                            }
                            return 0;
                        }))

                // leave
                .then(Commands.literal("leave")
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                            TownsManager mgr = TownsManager.get();
                            if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                            // leaveTown receives the whole Player; leader_must_transfer is singled
                            // out, and every other non-ok code is reported as not being in a town.
                            String res = mgr.leaveTown(p);
                            if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>You left your town.</green>"); return 1; }
                            if ("leader_must_transfer".equals(res)) { Messages.sendError(sender, "<red>Leader must transfer first.</red>"); return 0; }
                            Messages.sendError(sender, "<red>Not in a town.</red>");
                            return 0;
                        }))

                // kick <player>
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((c,b)->{ CoreBrigadierRegistrar.suggestOnlinePlayers(b); return b.buildFuture(); })
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                                    TownsManager mgr = TownsManager.get();
                                    if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                                    Town t = mgr.getTownOf(p.getUniqueId());
                                    if (t == null) { Messages.sendError(sender, "<red>You are not in a town.</red>"); return 0; }
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    org.bukkit.entity.Player target = Bukkit.getPlayerExact(targetName);
                                    if (target == null) { Messages.sendError(sender, "<red>Player not found.</red>"); return 0; }
                                    // Unlike invite, kick passes the actor's UUID rather than the
                                    // Player; whether the actor may remove the target is the
                                    // manager's decision.
                                    String res = mgr.kick(p.getUniqueId(), t, target.getUniqueId());
                                    if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>Kicked</green> <yellow>"+target.getName()+"</yellow>"); return 1; }
                                    Messages.sendError(sender, "<red>Failed to kick.</red>");
                                    return 0;
                                })))

                // promote <player>
                .then(Commands.literal("promote")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((c,b)->{ CoreBrigadierRegistrar.suggestOnlinePlayers(b); return b.buildFuture(); })
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                                    TownsManager mgr = TownsManager.get();
                                    if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                                    Town t = mgr.getTownOf(p.getUniqueId());
                                    if (t == null) { Messages.sendError(sender, "<red>You are not in a town.</red>"); return 0; }
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    org.bukkit.entity.Player target = Bukkit.getPlayerExact(targetName);
                                    if (target == null) { Messages.sendError(sender, "<red>Player not found.</red>"); return 0; }
                                    // Same lookup sequence as kick; the rank rules for who may
                                    // promote whom are applied inside promote.
                                    String res = mgr.promote(p.getUniqueId(), t, target.getUniqueId());
                                    if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>Promoted</green> <yellow>"+target.getName()+"</yellow>"); return 1; }
                                    Messages.sendError(sender, "<red>Failed to promote.</red>");
                                    return 0;
                                })))

                // demote <player>
                .then(Commands.literal("demote")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((c,b)->{ CoreBrigadierRegistrar.suggestOnlinePlayers(b); return b.buildFuture(); })
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                                    TownsManager mgr = TownsManager.get();
                                    if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                                    Town t = mgr.getTownOf(p.getUniqueId());
                                    if (t == null) { Messages.sendError(sender, "<red>You are not in a town.</red>"); return 0; }
                                    String targetName = StringArgumentType.getString(ctx, "player");
                                    org.bukkit.entity.Player target = Bukkit.getPlayerExact(targetName);
                                    if (target == null) { Messages.sendError(sender, "<red>Player not found.</red>"); return 0; }
                                    // Mirrors promote with demote; any non-ok code gives the same
                                    // generic failure.
                                    String res = mgr.demote(p.getUniqueId(), t, target.getUniqueId());
                                    if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>Demoted</green> <yellow>"+target.getName()+"</yellow>"); return 1; }
                                    Messages.sendError(sender, "<red>Failed to demote.</red>");
                                    return 0;
                                })))

                // info
                .then(Commands.literal("info").executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    TownsManager mgr = TownsManager.get();
                    // info needs no Player, so the enabled check comes before any sender check.
                    if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                    Town t = null;
                    // For console t stays null, so console falls through to the No town reply.
                    if (sender instanceof Player p) t = mgr.getTownOf(p.getUniqueId());
                    // A missing town still returns 1: info treats an empty answer as a successful
                    // query, unlike the other subcommands.
                    if (t == null) { Messages.sendInfo(sender, "<gray>No town.</gray>"); return 1; }
                    // Claims is the size of the town's claimedChunks collection, so a tier 2 town
                    // holding 4 chunks prints Tier 2, Claims 4.
                    Messages.sendInfo(sender, "<yellow>Town:</yellow> "+t.name+" <gray>Tier</gray> "+t.tier+", <gray>Claims</gray> "+t.claimedChunks.size());
                    return 1;
                }))

                // claim
                .then(Commands.literal("claim")
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                            TownsManager mgr = TownsManager.get();
                            if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                            // claimChunk receives only the Player, so which chunk is claimed is
                            // decided by the manager from that player; ok returns early, so the
                            // switch below only ever sees failure codes.
                            String res = mgr.claimChunk(p);
                            if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>Chunk claimed.</green>"); return 1; }
                            switch (res) {
                                // already_claimed is styled yellow as a notice but still goes to
                                // sendError and returns 0.
                                case "already_claimed" -> Messages.sendError(sender, "<yellow>Your town already claims this chunk.</yellow>");
                                case "claimed_by_other_town" -> Messages.sendError(sender, "<red>This chunk is already claimed by another town.</red>");
                                // Unmapped codes are shown raw after the prefix, so the player
                                // sees the exact string the manager returned.
                                default -> Messages.sendError(sender, "<red>Claim failed:</red> " + res);
                            }
                            return 0;
                        }))

                // unclaim
                .then(Commands.literal("unclaim")
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                            TownsManager mgr = TownsManager.get();
                            if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                            // Unclaim maps no specific codes; any non-ok result is echoed raw
                            // after the failure prefix.
                            String res = mgr.unclaimChunk(p);
                            if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>Chunk unclaimed.</green>"); return 1; }
                            Messages.sendError(sender, "<red>Unclaim failed:</red> " + res);
                            return 0;
                        }))

                // upgrade buy|info
                .then(Commands.literal("upgrade")
                        .then(Commands.literal("info")
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                                    TownsManager mgr = TownsManager.get();
                                    if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                                    Town t = mgr.getTownOf(p.getUniqueId());
                                    if (t == null) { Messages.sendError(sender, "<red>You are not in a town.</red>"); return 0; }
                                    // The next tier is capped at 3: tier 1 gives 2, tier 2 gives
                                    // 3, and tier 3 stays 3, so a town already at tier 3 is shown
                                    // tier 3 and its cost again.
                                    int next = Math.min(3, t.tier + 1);
                                    // The cost is a long taken from the manager's config and
                                    // printed as a plain number without currency formatting.
                                    long cost = mgr.getConfig().getUpgradeCostForTier(next);
                                    Messages.sendInfo(sender, "<gray>Next tier:</gray> <yellow>" + next + "</yellow> <gray>Cost:</gray> <gold>" + cost + "</gold>");
                                    return 1;
                                }))
                        .then(Commands.literal("buy")
                                .requires(src -> src.getSender().hasPermission("runestonecore.towns.upgrade"))
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                                    TownsManager mgr = TownsManager.get();
                                    if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                                    Town t = mgr.getTownOf(p.getUniqueId());
                                    if (t == null) { Messages.sendError(sender, "<red>You are not in a town.</red>"); return 0; }
                                    // Role and permission are separate checks: requires above
                                    // tests runestonecore.towns.upgrade, while no_permission from
                                    // upgradeTown reflects the caller's rank in the town.
                                    String res = mgr.upgradeTown(p.getUniqueId(), t);
                                    // The tier in the message is read from t after upgradeTown
                                    // returns, so it shows whatever tier that call left on the
                                    // object.
                                    if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>Upgraded to tier "+t.tier+".</green>"); return 1; }
                                    if ("no_permission".equals(res)) { Messages.sendError(sender, "<red>Only Officers or Leader can upgrade.</red>"); return 0; }
                                    // Other failure codes, such as ones about funds or the tier
                                    // cap, are echoed raw after the prefix.
                                    Messages.sendError(sender, "<red>Upgrade failed:</red> " + res);
                                    return 0;
                                })))

                // treasury balance|deposit|withdraw
                .then(Commands.literal("treasury")
                        .then(Commands.literal("balance")
                                .executes(ctx -> {
                                    CommandSender sender = ctx.getSource().getSender();
                                    if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                                    TownsManager mgr = TownsManager.get();
                                    if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                                    Town t = mgr.getTownOf(p.getUniqueId());
                                    if (t == null) { Messages.sendError(sender, "<red>You are not in a town.</red>"); return 0; }
                                    // The balance is printed by plain string concatenation, so its
                                    // formatting follows the field's type rather than any currency
                                    // format.
                                    Messages.sendInfo(sender, "<gray>Treasury:</gray> <gold>" + t.treasuryBalance + "</gold>");
                                    return 1;
                                }))
                        .then(Commands.literal("deposit")
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                        .executes(ctx -> {
                                            CommandSender sender = ctx.getSource().getSender();
                                            if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                                            TownsManager mgr = TownsManager.get();
                                            if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                                            Town t = mgr.getTownOf(p.getUniqueId());
                                            if (t == null) { Messages.sendError(sender, "<red>You are not in a town.</red>"); return 0; }
                                            double amt = DoubleArgumentType.getDouble(ctx, "amount");
                                            // Moving money between the player and the treasury is
                                            // done by treasuryDeposit; economy_error gets its own
                                            // message and other codes are echoed raw.
                                            String res = mgr.treasuryDeposit(p, t, amt);
                                            if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>Deposited.</green>"); return 1; }
                                            if ("economy_error".equals(res)) { Messages.sendError(sender, "<red>Deposit failed due to economy error.</red>"); return 0; }
                                            Messages.sendError(sender, "<red>Deposit failed:</red> " + res);
                                            return 0;
                                        })))
                        .then(Commands.literal("withdraw")
                                .requires(src -> src.getSender().hasPermission("runestonecore.towns.treasury.withdraw"))
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                        .executes(ctx -> {
                                            CommandSender sender = ctx.getSource().getSender();
                                            if (!(sender instanceof Player p)) { CoreBrigadierRegistrar.sendPlayersOnly(sender); return 0; }
                                            TownsManager mgr = TownsManager.get();
                                            if (mgr == null || !mgr.isEnabled()) { CoreBrigadierRegistrar.sendSoftDisabled(sender); return 0; }
                                            Town t = mgr.getTownOf(p.getUniqueId());
                                            if (t == null) { Messages.sendError(sender, "<red>You are not in a town.</red>"); return 0; }
                                            double amt = DoubleArgumentType.getDouble(ctx, "amount");
                                            // The whole Player is passed, so the manager has the
                                            // recipient of the payout; amount limits and balance
                                            // checks are its responsibility.
                                            String res = mgr.treasuryWithdraw(p, t, amt);
                                            if ("ok".equals(res)) { Messages.sendSuccess(sender, "<green>Withdrew.</green>"); return 1; }
                                            // no_permission here is the rank check from the
                                            // manager, separate from the node permission required
                                            // on withdraw.
                                            if ("no_permission".equals(res)) { Messages.sendError(sender, "<red>Only Officers or Leader can withdraw.</red>"); return 0; }
                                            if ("economy_error".equals(res)) { Messages.sendError(sender, "<red>Withdraw failed due to economy error.</red>"); return 0; }
                                            Messages.sendError(sender, "<red>Withdraw failed:</red> " + res);
                                            return 0;
                                        }))))
                .build();

        // Registers the built root with a description and an empty alias list, so the tree is
        // reachable only under the town literal.
        commands.register(townNode, "Towns management", List.of());
    }
}
