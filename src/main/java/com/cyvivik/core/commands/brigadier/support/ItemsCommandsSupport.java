/*
 * Attaches four branches to the /runestone builder passed in and returns that same builder for
 * registration. Each executing node reads its words from the Brigadier context and calls the
 * matching method on ItemCommands, DropCommands or VillageCraftCommands, or on the static
 * ResourceCommands. Each handler's boolean then goes through ok to become SINGLE_SUCCESS or 0.
 * Player-only routes go through player, which sends the refusal itself and lets the route return
 * 0. Integer ranges are checked by Brigadier before any handler runs.
 */
package com.cyvivik.core.commands.brigadier.support;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar;
import com.cyvivik.core.drops.DropCommands;
import com.cyvivik.core.items.ItemCommands;
import com.cyvivik.core.resources.ResourceCommands;
import com.cyvivik.core.resources.ResourceType;
import com.cyvivik.core.villagecraft.VillageCraftCommands;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The /runestone subcommands of the items, drops, mana and village-crafting helpers: /runestone
 * items|drops|mana|village &lt;method&gt; ... Everything but the mana HUD preferences needs
 * runestonecore.admin.
 */
public final class ItemsCommandsSupport {
    /**
     * Only static members, so nothing creates an instance.
     */
    private ItemsCommandsSupport() {}

    private static final String ADMIN = "runestonecore.admin";

    /**
     * Without an amount, items give and items get pass 1. Where an amount is typed,
     * IntegerArgumentType.integer(1) rejects 0 and negatives before the handler runs. items list
     * with no filter passes null. drops roll has no executing node without a count, so a table
     * alone does not run.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> addTo(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Handler instances are made per call of addTo and captured by this tree's lambdas, so
        // every execution through the tree reuses them.
        final ItemCommands items = new ItemCommands();
        final DropCommands drops = new DropCommands();
        final VillageCraftCommands village = new VillageCraftCommands();
        // The requires on the items, drops and village literals cuts off each whole subtree for
        // senders without ADMIN. mana carries no requires itself, so its hud branch is open to
        // everyone, while refill, set, give and take each check ADMIN on their own literal. get
        // and inspect call player twice: first as the guard, which sends the players-only reply
        // and yields 0, then to fetch the same player. setbuilding allows level 0 but no
        // negatives.
        return root
                .then(Commands.literal("items").requires(src -> src.getSender().hasPermission(ADMIN))
                        .then(Commands.literal("give").then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("item", StringArgumentType.word())
                                        .executes(ctx -> ok(items.give(sender(ctx.getSource()), str(ctx, "player"), str(ctx, "item"), 1)))
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                                .executes(ctx -> ok(items.give(sender(ctx.getSource()), str(ctx, "player"), str(ctx, "item"),
                                                        IntegerArgumentType.getInteger(ctx, "amount"))))))))
                        .then(Commands.literal("get").then(Commands.argument("item", StringArgumentType.word())
                                .executes(ctx -> player(ctx.getSource()) == null ? 0 : ok(items.getSelf(player(ctx.getSource()), str(ctx, "item"), 1)))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(ctx -> player(ctx.getSource()) == null ? 0 : ok(items.getSelf(player(ctx.getSource()), str(ctx, "item"),
                                                IntegerArgumentType.getInteger(ctx, "amount")))))))
                        .then(Commands.literal("list")
                                .executes(ctx -> ok(items.list(sender(ctx.getSource()), null)))
                                .then(Commands.argument("filter", StringArgumentType.word())
                                        .executes(ctx -> ok(items.list(sender(ctx.getSource()), str(ctx, "filter"))))))
                        .then(Commands.literal("inspect")
                                .executes(ctx -> player(ctx.getSource()) == null ? 0 : ok(items.inspect(player(ctx.getSource())))))
                        .then(Commands.literal("reload").executes(ctx -> ok(items.reload(sender(ctx.getSource())))))
                        .then(Commands.literal("debugbuild").then(Commands.argument("item", StringArgumentType.word())
                                .executes(ctx -> ok(items.debugBuild(sender(ctx.getSource()), str(ctx, "item")))))))
                .then(Commands.literal("drops").requires(src -> src.getSender().hasPermission(ADMIN))
                        .then(Commands.literal("roll").then(Commands.argument("table", StringArgumentType.word())
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> ok(drops.roll(sender(ctx.getSource()), str(ctx, "table"),
                                                IntegerArgumentType.getInteger(ctx, "count"), true))))))
                        .then(Commands.literal("testmob").then(Commands.argument("type", StringArgumentType.word())
                                .executes(ctx -> ok(drops.testMob(sender(ctx.getSource()), str(ctx, "type")))))))
                .then(Commands.literal("mana")
                        .then(Commands.literal("refill").requires(src -> src.getSender().hasPermission(ADMIN))
                                .executes(ctx -> ok(ResourceCommands.refillSelf(sender(ctx.getSource()), ResourceType.MANA))))
                        .then(manaAdmin("set"))
                        .then(manaAdmin("give"))
                        .then(manaAdmin("take"))
                        .then(Commands.literal("hud")
                                .executes(ctx -> ok(ResourceCommands.toggleHud(sender(ctx.getSource()))))
                                .then(Commands.literal("on").executes(ctx -> ok(ResourceCommands.hudOnOff(sender(ctx.getSource()), true))))
                                .then(Commands.literal("off").executes(ctx -> ok(ResourceCommands.hudOnOff(sender(ctx.getSource()), false))))
                                .then(Commands.literal("status").executes(ctx -> ok(ResourceCommands.hudStatus(sender(ctx.getSource())))))))
                .then(Commands.literal("village").requires(src -> src.getSender().hasPermission(ADMIN))
                        .then(Commands.literal("setvillage").then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("village", StringArgumentType.word())
                                        .executes(ctx -> ok(village.setVillage(sender(ctx.getSource()), str(ctx, "player"), str(ctx, "village")))))))
                        .then(Commands.literal("setbuilding").then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("building", StringArgumentType.word())
                                        .then(Commands.argument("level", IntegerArgumentType.integer(0))
                                                .executes(ctx -> ok(village.setBuilding(sender(ctx.getSource()), str(ctx, "player"), str(ctx, "building"),
                                                        IntegerArgumentType.getInteger(ctx, "level"))))))))
                        .then(Commands.literal("info").then(Commands.argument("player", StringArgumentType.word())
                                .executes(ctx -> ok(village.info(sender(ctx.getSource()), str(ctx, "player")))))));
    }

    /**
     * /runestone mana set|give|take &lt;player&gt; &lt;amount&gt;.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> manaAdmin(String name) {
        // The requirement sits on each literal so that it applies per subcommand under the
        // unrestricted mana node.
        return Commands.literal(name).requires(src -> src.getSender().hasPermission(ADMIN))
                .then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(0)).executes(ctx -> {
                            CommandSender sender = sender(ctx.getSource());
                            String target = str(ctx, "player");
                            // The range starts at 0, so setting, giving or taking 0 mana passes
                            // Brigadier's check and reaches ResourceCommands.
                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                            // The switch reads the name captured when the node was built. Any name
                            // other than set or give reaches adminTake, and addTo only ever passes
                            // "take" besides those two.
                            return ok(switch (name) {
                                case "set" -> ResourceCommands.adminSet(sender, ResourceType.MANA, target, amount);
                                case "give" -> ResourceCommands.adminGive(sender, ResourceType.MANA, target, amount);
                                default -> ResourceCommands.adminTake(sender, ResourceType.MANA, target, amount);
                            });
                        })));
    }

    private static CommandSender sender(CommandSourceStack source) {
        return source.getSender();
    }

    /**
     * The sending player, or null after telling a non-player sender that only players can use it.
     */
    private static Player player(CommandSourceStack source) {
        // Returns null instead of throwing, so each caller tests for null and returns 0 itself.
        if (source.getSender() instanceof Player p) return p;
        CoreBrigadierRegistrar.sendPlayersOnly(source.getSender());
        return null;
    }

    private static String str(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx, String name) {
        return StringArgumentType.getString(ctx, name);
    }

    /**
     * true maps to SINGLE_SUCCESS, which is 1, and false maps to 0.
     */
    private static int ok(boolean result) {
        return result ? Command.SINGLE_SUCCESS : 0;
    }
}
