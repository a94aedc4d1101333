/*
 * Builds the Brigadier command trees for player shops and the market dashboard and registers them
 * with Paper's Commands registrar. Every executable node rebuilds the legacy argument array for
 * its path and passes it to CoreBrigadierRegistrar.executeLegacyCommand. It also passes a
 * permission node, a feature name, the feature's enabled and available flags, and a lambda that
 * runs the matching legacy onCommand with DUMMY_COMMAND. The shop tree is registered with an rshop
 * alias and the market tree with none.
 */
package com.cyvivik.core.commands.brigadier.support;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.commands.MarketDashboardCommand;
import com.cyvivik.core.commands.PlayerShopCommand;
import com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Collections;

import org.bukkit.command.CommandSender;

public final class AuctionMarketCommandsSupport {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private AuctionMarketCommandsSupport() {}

    /**
     * Player Shop + Market Dashboard Commands
     *
     * Player Shops:
     * - /shop [player] - Browse player shops
     * - /shop create <name> - Create new shop
     * - /shop delete - Delete your shop
     * - /shop open/close - Manage shop status
     * - /shop edit - Edit your shop
     *
     * Market Dashboard:
     * - /market - View live market prices
     * - /market top [page] - View top price movers
     * - /market currencies - View currency index
     * - /market treasury - View treasury status
     * - /market refresh - Refresh market data (admin)
     */
    public static void registerAuctionMarketCommands(final Commands commands, final RunestoneCore plugin, final PlayerShopCommand PLAYERSHOP_COMMAND, final MarketDashboardCommand MARKET_COMMAND) {
        // The root requirement admits holders of either use or manage, while the bare /shop run
        // passes runestonecore.shop.use as its permission argument. The create, delete, open,
        // close and edit literals below add a manage requirement on top of this one.
        final LiteralCommandNode<CommandSourceStack> shopNode = Commands.literal("shop")
            .requires(source -> source.getSender().hasPermission("runestonecore.shop.use")
                || source.getSender().hasPermission("runestonecore.shop.manage"))
            .executes(ctx -> CoreBrigadierRegistrar.executeLegacyCommand(
                plugin,
                ctx.getSource().getSender(),
                "shop",
                new String[0],
                "runestonecore.shop.use",
                "Player Shops",
                CoreBrigadierRegistrar.isPlayerShopsEnabled(),
                CoreBrigadierRegistrar.isShopAvailable(),
                () -> PLAYERSHOP_COMMAND.onCommand(ctx.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "shop", new String[0])
            ))
            .then(Commands.literal("create")
                .requires(source -> source.getSender().hasPermission("runestonecore.shop.manage"))
                .then(Commands.argument("name", StringArgumentType.greedyString())
                    .executes(ctx -> {
                        // Sender and name are copied into effectively final locals so the deferred
                        // onCommand lambda receives exactly the values parsed for this run.
                        final CommandSender sender = ctx.getSource().getSender();
                        // greedyString consumes the rest of the input, so the name is always the
                        // last token and nothing can follow it.
                        final String name = StringArgumentType.getString(ctx, "name");
                        // The enabled and available flags are read inside the executes lambda, so
                        // each run sees their current values rather than values fixed at
                        // registration. Spaces in the name are kept: /shop create Iron Works
                        // passes {"create", "Iron Works"}, two elements rather than three.
                        return CoreBrigadierRegistrar.executeLegacyCommand(
                            plugin,
                            sender,
                            "shop",
                            new String[]{"create", name},
                            "runestonecore.shop.manage",
                            "Player Shops",
                            CoreBrigadierRegistrar.isPlayerShopsEnabled(),
                            CoreBrigadierRegistrar.isShopAvailable(),
                            () -> PLAYERSHOP_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND, "shop", new String[]{"create", name})
                        );
                    })))
            .then(Commands.literal("delete")
                .requires(source -> source.getSender().hasPermission("runestonecore.shop.manage"))
                .executes(ctx -> CoreBrigadierRegistrar.executeLegacyCommand(
                    plugin,
                    ctx.getSource().getSender(),
                    "shop",
                    new String[]{"delete"},
                    "runestonecore.shop.manage",
                    "Player Shops",
                    CoreBrigadierRegistrar.isPlayerShopsEnabled(),
                    CoreBrigadierRegistrar.isShopAvailable(),
                    () -> PLAYERSHOP_COMMAND.onCommand(ctx.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "shop", new String[]{"delete"})
                )))
            .then(Commands.literal("open")
                .requires(source -> source.getSender().hasPermission("runestonecore.shop.manage"))
                .executes(ctx -> CoreBrigadierRegistrar.executeLegacyCommand(
                    plugin,
                    ctx.getSource().getSender(),
                    "shop",
                    new String[]{"open"},
                    "runestonecore.shop.manage",
                    "Player Shops",
                    CoreBrigadierRegistrar.isPlayerShopsEnabled(),
                    CoreBrigadierRegistrar.isShopAvailable(),
                    () -> PLAYERSHOP_COMMAND.onCommand(ctx.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "shop", new String[]{"open"})
                )))
            .then(Commands.literal("close")
                .requires(source -> source.getSender().hasPermission("runestonecore.shop.manage"))
                .executes(ctx -> CoreBrigadierRegistrar.executeLegacyCommand(
                    plugin,
                    ctx.getSource().getSender(),
                    "shop",
                    new String[]{"close"},
                    "runestonecore.shop.manage",
                    "Player Shops",
                    CoreBrigadierRegistrar.isPlayerShopsEnabled(),
                    CoreBrigadierRegistrar.isShopAvailable(),
                    () -> PLAYERSHOP_COMMAND.onCommand(ctx.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "shop", new String[]{"close"})
                )))
            .then(Commands.literal("edit")
                .requires(source -> source.getSender().hasPermission("runestonecore.shop.manage"))
                .executes(ctx -> CoreBrigadierRegistrar.executeLegacyCommand(
                    plugin,
                    ctx.getSource().getSender(),
                    "shop",
                    new String[]{"edit"},
                    "runestonecore.shop.manage",
                    "Player Shops",
                    CoreBrigadierRegistrar.isPlayerShopsEnabled(),
                    CoreBrigadierRegistrar.isShopAvailable(),
                    () -> PLAYERSHOP_COMMAND.onCommand(ctx.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "shop", new String[]{"edit"})
                )))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                    // Online names are only suggestions; the word argument accepts any single
                    // word, so an offline or unknown name still reaches the legacy command as
                    // args[0].
                    CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
                    // buildFuture completes immediately with whatever suggestions were added to
                    // the builder.
                    return builder.buildFuture();
                })
                .executes(ctx -> {
                    // This branch browses another player's shop under the use permission.
                    // Brigadier matches literal siblings such as create and edit ahead of this
                    // argument, so those words do not arrive here as a player name.
                    final CommandSender sender = ctx.getSource().getSender();
                    // StringArgumentType.word stops at the first space and only allows
                    // unquoted-word characters, which covers normal player names.
                    final String playerName = StringArgumentType.getString(ctx, "player");
                    // The legacy command receives a one-element array holding only the typed name,
                    // checked against the use permission rather than manage.
                    return CoreBrigadierRegistrar.executeLegacyCommand(
                        plugin,
                        sender,
                        "shop",
                        new String[]{playerName},
                        "runestonecore.shop.use",
                        "Player Shops",
                        CoreBrigadierRegistrar.isPlayerShopsEnabled(),
                        CoreBrigadierRegistrar.isShopAvailable(),
                        () -> PLAYERSHOP_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND, "shop", new String[]{playerName})
                    );
                }))
            .build();

        // Registered with a description and rshop as its only alias, so /rshop reaches the same
        // tree.
        commands.register(shopNode, "Player shop commands", Collections.singletonList("rshop"));

        // Unlike shop, the market tree has no requires, so every sender sees it and can parse it.
        // Permission is only supplied to executeLegacyCommand: runestonecore.economy for viewing
        // and runestonecore.market.admin for refresh.
        final LiteralCommandNode<CommandSourceStack> marketNode = Commands.literal("market")
            .executes(ctx -> CoreBrigadierRegistrar.executeLegacyCommand(
                plugin,
                ctx.getSource().getSender(),
                "market",
                new String[0],
                "runestonecore.economy",
                "Market Dashboard",
                CoreBrigadierRegistrar.isMarketDashboardEnabled(),
                CoreBrigadierRegistrar.isMarketDashboardAvailable(),
                () -> MARKET_COMMAND.onCommand(ctx.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "market", new String[0])
            ))
            .then(Commands.literal("top")
                .executes(ctx -> CoreBrigadierRegistrar.executeLegacyCommand(
                    plugin,
                    ctx.getSource().getSender(),
                    "market",
                    new String[]{"top"},
                    "runestonecore.economy",
                    "Market Dashboard",
                    CoreBrigadierRegistrar.isMarketDashboardEnabled(),
                    CoreBrigadierRegistrar.isMarketDashboardAvailable(),
                    () -> MARKET_COMMAND.onCommand(ctx.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "market", new String[]{"top"})
                ))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                    .executes(ctx -> {
                        // IntegerArgumentType.integer(1) rejects 0 and negative pages during
                        // parsing, so this body only sees a page of 1 or more.
                        final CommandSender sender = ctx.getSource().getSender();
                        final int page = IntegerArgumentType.getInteger(ctx, "page");
                        // The page is turned back into text for the string argument array: /market
                        // top 3 becomes {"top", "3"}, while /market top with no page runs the
                        // branch above and sends {"top"} alone.
                        return CoreBrigadierRegistrar.executeLegacyCommand(
                            plugin,
                            sender,
                            "market",
                            new String[]{"top", String.valueOf(page)},
                            "runestonecore.economy",
                            "Market Dashboard",
                            CoreBrigadierRegistrar.isMarketDashboardEnabled(),
                            CoreBrigadierRegistrar.isMarketDashboardAvailable(),
                            () -> MARKET_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND, "market", new String[]{"top", String.valueOf(page)})
                        );
                    })))
            .then(Commands.literal("currencies")
                .executes(ctx -> CoreBrigadierRegistrar.executeLegacyCommand(
                    plugin,
                    ctx.getSource().getSender(),
                    "market",
                    new String[]{"currencies"},
                    "runestonecore.economy",
                    "Market Dashboard",
                    CoreBrigadierRegistrar.isMarketDashboardEnabled(),
                    CoreBrigadierRegistrar.isMarketDashboardAvailable(),
                    () -> MARKET_COMMAND.onCommand(ctx.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "market", new String[]{"currencies"})
                )))
            .then(Commands.literal("treasury")
                .executes(ctx -> CoreBrigadierRegistrar.executeLegacyCommand(
                    plugin,
                    ctx.getSource().getSender(),
                    "market",
                    new String[]{"treasury"},
                    "runestonecore.economy",
                    "Market Dashboard",
                    CoreBrigadierRegistrar.isMarketDashboardEnabled(),
                    CoreBrigadierRegistrar.isMarketDashboardAvailable(),
                    () -> MARKET_COMMAND.onCommand(ctx.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "market", new String[]{"treasury"})
                )))
            .then(Commands.literal("refresh")
                .executes(ctx -> CoreBrigadierRegistrar.executeLegacyCommand(
                    plugin,
                    ctx.getSource().getSender(),
                    "market",
                    new String[]{"refresh"},
                    "runestonecore.market.admin",
                    "Market Dashboard",
                    CoreBrigadierRegistrar.isMarketDashboardEnabled(),
                    CoreBrigadierRegistrar.isMarketDashboardAvailable(),
                    () -> MARKET_COMMAND.onCommand(ctx.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "market", new String[]{"refresh"})
                )))
            .build();

        // An empty alias list registers /market under its own name only.
        commands.register(marketNode, "Market dashboard commands", Collections.emptyList());
    }
}
