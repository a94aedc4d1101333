/*
 * Builds the plug-in's Brigadier trees and registers them with Paper, and gives those trees one
 * shared set of static helpers. register makes one instance of each legacy command object up
 * front. A COMMANDS lifecycle handler then passes those instances to the support classes and
 * registers the five roots built here. Routes reach legacy code through executeLegacyCommand or
 * dispatch. Both hand the handler's boolean to result, which turns true into SINGLE_SUCCESS and
 * false into 0 plus the plugin.yml usage. The switch, availability, suggestion and reply helpers
 * are public statics, so the support classes call them directly instead of keeping their own
 * copies.
 */
package com.cyvivik.core.commands.brigadier;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.commands.AdminXpCommand;
import com.cyvivik.core.commands.BalTopCommand;
import com.cyvivik.core.commands.BalanceCommand;
import com.cyvivik.core.commands.BankCommand;
import com.cyvivik.core.commands.BroadcastCommand;
import com.cyvivik.core.commands.ChatControlCommand;
import com.cyvivik.core.commands.CommandConfig;
import com.cyvivik.core.commands.EconomyCommand;
import com.cyvivik.core.commands.ExchangeCommand;
import com.cyvivik.core.commands.FreezeCommand;
import com.cyvivik.core.commands.GodCommand;
import com.cyvivik.core.commands.InventoryViewCommand;
import com.cyvivik.core.commands.JailCommand;
import com.cyvivik.core.commands.LedgerCommand;
import com.cyvivik.core.commands.MaintenanceCommand;
import com.cyvivik.core.commands.MarketDashboardCommand;
import com.cyvivik.core.commands.ModerationCommand;
import com.cyvivik.core.commands.PayCommand;
import com.cyvivik.core.commands.PlaytimeCommand;
import com.cyvivik.core.commands.PlayerShopCommand;
import com.cyvivik.core.commands.TeleportCommand;
import com.cyvivik.core.commands.UnfreezeCommand;
import com.cyvivik.core.commands.VanishCommand;
import com.cyvivik.core.commands.brigadier.support.AuctionMarketCommandsSupport;
import com.cyvivik.core.commands.brigadier.support.ClaimsCommandsSupport;
import com.cyvivik.core.commands.brigadier.support.EconomyCommandsSupport;
import com.cyvivik.core.commands.brigadier.support.GravesCommandsSupport;
import com.cyvivik.core.commands.brigadier.support.ItemsCommandsSupport;
import com.cyvivik.core.commands.brigadier.support.ModerationCommandsSupport;
import com.cyvivik.core.commands.brigadier.support.TeleportCommandsSupport;
import com.cyvivik.core.commands.brigadier.support.TownsCommandsSupport;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.dailyrewards.ClaimResult;
import com.cyvivik.core.dailyrewards.DailyRewardsManager;
import com.cyvivik.core.dailyrewards.DailyRewardsStatus;
import com.cyvivik.core.devflat.DevFlatManager;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.dashboard.MarketDashboardManager;
import com.cyvivik.core.economy.ledger.LedgerManager;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.moderation.ModerationManager;
import com.cyvivik.core.moderation.jail.JailManager;
import com.cyvivik.core.moderation.playercontrol.GodModeManager;
import com.cyvivik.core.moderation.playercontrol.VanishManager;
import com.cyvivik.core.moderation.server.MaintenanceManager;
import com.cyvivik.core.shop.ShopManager;
import com.cyvivik.core.towns.Town;
import com.cyvivik.core.towns.TownsManager;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.cyvivik.core.config.ConfigManager;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

/**
 * Registers every Brigadier tree in commands/brigadier/support and holds the static helpers those
 * trees call: the bridge to the legacy executors, the feature flags, the suggestions and the
 * common replies. Feature flags and availability are read on every call, so a tree registered
 * before a manager starts still sees it once it is up.
 */
public final class CoreBrigadierRegistrar {
    /**
     * The class holds only static members, so nothing creates an instance of it.
     */
    private CoreBrigadierRegistrar() {}

    /**
     * Passed as the Bukkit command to legacy onCommand calls; none of the bridged executors reads
     * more than its name.
     */
    public static final org.bukkit.command.Command DUMMY_COMMAND = new org.bukkit.command.Command("runestonecore") {
        // The bridge in this class calls onCommand on the executors and never this execute, so
        // returning false has no effect on any route here.
        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            return false;
        }
    };

    /**
     * Shared by the /tp tree and the coordinate teleport below; it keeps no state.
     */
    private static final TeleportCommand TELEPORT_COMMAND = new TeleportCommand();

    /**
     * Builds the command objects once and registers every tree each time Paper hands out its
     * command registrar.
     */
    public static void register(RunestoneCore plugin) {
        // These objects are built once, outside the lifecycle handler, so every firing of the
        // handler wires the trees to the same instances.
        final PlayerShopCommand playerShopCommand = new PlayerShopCommand();
        final MarketDashboardCommand marketDashboardCommand = new MarketDashboardCommand();
        final BalanceCommand balanceCommand = new BalanceCommand();
        final PayCommand payCommand = new PayCommand();
        final BankCommand bankCommand = new BankCommand();
        final EconomyCommand economyCommand = new EconomyCommand(plugin);
        final ExchangeCommand exchangeCommand = new ExchangeCommand(plugin);
        final BalTopCommand balTopCommand = new BalTopCommand();
        final LedgerCommand ledgerCommand = new LedgerCommand();
        final ChatControlCommand chatControlCommand = new ChatControlCommand(plugin);
        final MaintenanceCommand maintenanceCommand = new MaintenanceCommand();
        final BroadcastCommand broadcastCommand = new BroadcastCommand();
        final FreezeCommand freezeCommand = new FreezeCommand(plugin);
        final UnfreezeCommand unfreezeCommand = new UnfreezeCommand();
        final JailCommand jailCommand = new JailCommand();
        // InventoryViewCommand builds its own ModerationCommand inside, so /invsee and the /mod
        // tree use two separate ModerationCommand instances.
        final InventoryViewCommand inventoryViewCommand = new InventoryViewCommand(plugin);
        final VanishCommand vanishCommand = new VanishCommand();
        final GodCommand godCommand = new GodCommand(plugin);
        final ModerationCommand moderationCommand = new ModerationCommand();
        final AdminXpCommand adminXpCommand = new AdminXpCommand(plugin);

        // Trees are registered through the registrar this event provides, and every support class
        // and root below is registered again on each firing.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            final Commands commands = event.registrar();
            AuctionMarketCommandsSupport.registerAuctionMarketCommands(commands, plugin, playerShopCommand, marketDashboardCommand);
            // splitArgs is passed as a function so that the claims tree splits its greedy
            // arguments the same way a typed command is split.
            ClaimsCommandsSupport.registerClaimsCommands(commands, plugin, CoreBrigadierRegistrar::splitArgs);
            EconomyCommandsSupport.registerEconomyCommands(commands, plugin, balanceCommand, payCommand, bankCommand,
                    economyCommand, exchangeCommand, balTopCommand, ledgerCommand);
            GravesCommandsSupport.registerGraveCommands(commands);
            ModerationCommandsSupport.registerModerationAdminCommands(commands, plugin, chatControlCommand,
                    maintenanceCommand, broadcastCommand, freezeCommand, unfreezeCommand, jailCommand,
                    inventoryViewCommand, TELEPORT_COMMAND, vanishCommand, godCommand);
            ModerationCommandsSupport.registerModerationModCommand(commands, plugin, moderationCommand);
            TeleportCommandsSupport.registerTeleportCommands(commands);
            TownsCommandsSupport.registerTownsCommands(commands);
            // The items, drops, mana and village branches are added to the same /runestone literal
            // that carries reload, so both live under one root node. The empty List.of() gives
            // these roots no aliases.
            commands.register(ItemsCommandsSupport.addTo(runestoneRoot()).build(), "RunestoneCore's own commands", List.of());
            commands.register(dailyRoot().build(), "Claim your daily reward or see what is next", List.of());
            commands.register(devflatRoot().build(), "Go to the creative dev-flat world", List.of());
            commands.register(playtimeRoot(plugin).build(), "Show your or another player's playtime", List.of());
            commands.register(adminXpRoot(adminXpCommand).build(), "Change combat and skill XP", List.of());
            // Logged once for each firing of the COMMANDS event.
            LogUtil.info("Registered Brigadier commands");
        });
    }

    /**
     * The plug-in's own root, /runestone, which the shortcut rcr forwards to.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> runestoneRoot() {
        // Only the reload literal carries the admin requirement, so /runestone itself stays
        // visible to senders without it.
        return Commands.literal("runestone")
                .then(Commands.literal("reload")
                        .requires(src -> src.getSender().hasPermission("runestonecore.admin"))
                        .executes(ctx -> {
                            // The reply is sent after reload, so the success message only appears
                            // if reload returns without throwing.
                            ConfigManager.reload();
                            Messages.sendSuccess(ctx.getSource().getSender(), Component.text("RunestoneCore configuration reloaded.", NamedTextColor.GREEN));
                            return Command.SINGLE_SUCCESS;
                        }));
    }

    /**
     * /daily claim and /daily status, which the shortcuts dc and ds forward to.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dailyRoot() {
        return Commands.literal("daily")
                .then(Commands.literal("claim").executes(ctx -> {
                    // The pattern binds player only for a Player sender; console and other senders
                    // get the players-only reply and a 0 result.
                    if (!(ctx.getSource().getSender() instanceof Player player)) {
                        sendPlayersOnly(ctx.getSource().getSender());
                        return 0;
                    }
                    ClaimResult result = DailyRewardsManager.getInstance().claim(player);
                    // On failure only the message is shown, with no streak or summary lines.
                    if (!result.success) {
                        Messages.sendError(player, Component.text(result.message, NamedTextColor.RED));
                        return 0;
                    }
                    // Example: a message "Reward claimed!" with dayStreak 3 is shown as "Reward
                    // claimed! (streak: 3 days)", followed by one gray line per awarded summary
                    // line.
                    Messages.sendSuccess(player, Component.text(result.message + " (streak: " + result.dayStreak + " days)", NamedTextColor.GREEN));
                    for (String line : result.awardedSummaryLines) {
                        Messages.sendInfo(player, Component.text(line, NamedTextColor.GRAY));
                    }
                    return Command.SINGLE_SUCCESS;
                }))
                .then(Commands.literal("status").executes(ctx -> {
                    if (!(ctx.getSource().getSender() instanceof Player player)) {
                        sendPlayersOnly(ctx.getSource().getSender());
                        return 0;
                    }
                    DailyRewardsStatus status = DailyRewardsManager.getInstance().getStatus(player.getUniqueId());
                    // When status is not enabled, denyReason is the whole reply and nothing about
                    // the cycle is shown.
                    if (!status.enabled) {
                        Messages.sendError(player, Component.text(status.denyReason, NamedTextColor.RED));
                        return 0;
                    }
                    // Example: currentCycleDay 2, cycleLengthDays 7 and dayStreak 5 give "Next
                    // reward: day 2 of 7, streak 5 days."
                    Messages.sendInfo(player, Component.text("Next reward: day " + status.currentCycleDay + " of "
                            + status.cycleLengthDays + ", streak " + status.dayStreak + " days.", NamedTextColor.YELLOW));
                    // When today is not claimable, denyReason is reused with the ISO next eligible
                    // date appended after a semicolon.
                    Messages.sendInfo(player, Component.text(status.canClaimToday ? "You can claim it now with /daily claim."
                            : status.denyReason + "; next claim on " + status.nextEligibleDateIso + ".", NamedTextColor.GRAY));
                    return Command.SINGLE_SUCCESS;
                }));
    }

    /**
     * /devflat takes the player to the dev-flat world's spawn in Creative; the shortcut df forwards
     * to it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> devflatRoot() {
        // The requires check also hides /devflat from suggestions for senders without the
        // permission, as Brigadier does for any node that fails requires.
        return Commands.literal("devflat")
                .requires(src -> src.getSender().hasPermission("runestonecore.world.creative_flat.access"))
                .executes(ctx -> {
                    if (!(ctx.getSource().getSender() instanceof Player player)) {
                        sendPlayersOnly(ctx.getSource().getSender());
                        return 0;
                    }
                    World world = DevFlatManager.getDevFlatWorld();
                    // A null world leaves the player where they are and returns 0 before any
                    // teleport.
                    if (world == null) {
                        Messages.sendError(player, Component.text("The dev-flat world is not loaded.", NamedTextColor.RED));
                        return 0;
                    }
                    // The teleport comes before enterDevFlat, so the player is already at the
                    // dev-flat spawn when that call runs.
                    player.teleport(world.getSpawnLocation());
                    DevFlatManager.enterDevFlat(player);
                    return Command.SINGLE_SUCCESS;
                });
    }

    /**
     * /playtime [player] over PlaytimeCommand, which checks its own permissions; the shortcut pt
     * forwards to it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> playtimeRoot(RunestoneCore plugin) {
        final PlaytimeCommand playtimeCommand = new PlaytimeCommand();
        // Both branches share the one PlaytimeCommand built above. With no argument an empty args
        // array is passed, as if /playtime had been typed alone; with the argument, the single
        // word becomes args[0].
        return Commands.literal("playtime")
                .executes(ctx -> dispatch(plugin, playtimeCommand, ctx.getSource().getSender(), "playtime", new String[0]))
                .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> dispatch(plugin, playtimeCommand, ctx.getSource().getSender(), "playtime",
                                new String[]{StringArgumentType.getString(ctx, "player")})));
    }

    /**
     * /adminxp inspect &lt;player&gt; and /adminxp &lt;combat|skill|all&gt; &lt;action&gt; &lt;player&gt; [skill] [level];
     * for combat and all the word after the player is the level, for skill it is the skill id.
     * AdminXpCommand checks the permission and the arguments itself.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> adminXpRoot(AdminXpCommand cmd) {
        // Brigadier takes a literal child over its argument sibling when the word matches it, so
        // "inspect" always goes to the inspect route and never becomes a branch. Three words after
        // adminxp pass a null skill and a null level. Five words always pass the fourth word as
        // the skill and the fifth as an integer level, whatever the branch. The bare root asks
        // AdminXpCommand for its usage.
        return Commands.literal("adminxp")
                .executes(ctx -> cmd.executeUsageFromBrigadier(ctx.getSource().getSender(), "adminxp"))
                .then(Commands.literal("inspect").then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> cmd.executeInspectFromBrigadier(ctx.getSource().getSender(),
                                StringArgumentType.getString(ctx, "player")))))
                .then(Commands.argument("branch", StringArgumentType.word())
                        .then(Commands.argument("action", StringArgumentType.word())
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .executes(ctx -> adminXp(cmd, ctx, null, null))
                                        .then(Commands.argument("value", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // The fourth word is read as a string because its
                                                    // meaning depends on the branch.
                                                    String value = StringArgumentType.getString(ctx, "value");
                                                    // Example: /adminxp skill set Alex mining passes
                                                    // skill "mining" and level null, while /adminxp
                                                    // combat set Alex 10 passes skill null and level 10.
                                                    if ("skill".equalsIgnoreCase(StringArgumentType.getString(ctx, "branch"))) {
                                                        return adminXp(cmd, ctx, value, null);
                                                    }
                                                    Integer level;
                                                    // For any branch other than skill, a non-numeric
                                                    // value becomes a null level instead of a Brigadier
                                                    // parse error, so AdminXpCommand decides how to
                                                    // report it.
                                                    try { level = Integer.valueOf(value); } catch (NumberFormatException e) { level = null; }
                                                    return adminXp(cmd, ctx, null, level);
                                                })
                                                .then(Commands.argument("level", IntegerArgumentType.integer())
                                                        .executes(ctx -> adminXp(cmd, ctx, StringArgumentType.getString(ctx, "value"),
                                                                IntegerArgumentType.getInteger(ctx, "level"))))))));
    }

    /**
     * Every mutation route meets here. branch, action and player are read from the context, so
     * only nodes at or below the player argument can call it.
     */
    private static int adminXp(AdminXpCommand cmd, com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx,
            String skill, Integer level) {
        return cmd.executeMutationFromBrigadier(ctx.getSource().getSender(), "adminxp",
                StringArgumentType.getString(ctx, "branch"), StringArgumentType.getString(ctx, "action"),
                StringArgumentType.getString(ctx, "player"), skill, level);
    }

    // ---- bridge to the legacy executors ----

    /**
     * Runs a legacy handler after the feature switch, the availability check and the permission
     * (null or blank means none), in that order; each refusal tells the sender and returns 0.
     */
    public static int executeLegacyCommand(RunestoneCore plugin, CommandSender sender, String label, String[] args,
            String permission, String featureName, boolean enabled, boolean available, BooleanSupplier action) {
        // The order decides which message a sender sees: a switched-off feature reports as
        // disabled even to a sender who also lacks the permission.
        if (!enabled) {
            sendSoftDisabled(sender);
            return 0;
        }
        if (!available) {
            Messages.sendError(sender, Component.text(featureName + " is not available right now.", NamedTextColor.RED));
            return 0;
        }
        // A null or blank permission skips the permission check entirely.
        if (permission != null && !permission.isBlank() && !sender.hasPermission(permission)) {
            Messages.sendError(sender, Messages.parse(CommandConfig.getNoPermissionMessage()));
            return 0;
        }
        // The action runs only after all three checks pass, and its boolean goes through result,
        // so false shows the usage for label.
        return result(plugin, sender, label, action.getAsBoolean());
    }

    /**
     * Hands the route to a legacy executor as if the command had been typed.
     */
    public static int dispatch(RunestoneCore plugin, CommandExecutor executor, CommandSender sender, String label, String[] args) {
        // Each call passes the shared DUMMY_COMMAND as the Bukkit Command. label goes both to the
        // executor and to result, where it picks the usage.
        return result(plugin, sender, label, executor.onCommand(sender, DUMMY_COMMAND, label, args));
    }

    /**
     * A false result from a legacy handler means "show the usage", as Bukkit does; the usage is
     * the one plugin.yml gives the label, when it has one.
     */
    private static int result(RunestoneCore plugin, CommandSender sender, String label, boolean ok) {
        if (ok) {
            return Command.SINGLE_SUCCESS;
        }
        // Bukkit's getCommand gives null for a label plugin.yml does not declare. In that case,
        // and when the usage is empty, the sender gets no message here, only the 0 result.
        PluginCommand pluginCommand = plugin.getCommand(label);
        if (pluginCommand != null && !pluginCommand.getUsage().isEmpty()) {
            // Example: label "pay" with usage "/<command> <player> <amount>" is sent as "Usage:
            // /pay <player> <amount>".
            sendUsage(sender, pluginCommand.getUsage().replace("<command>", label));
        }
        return 0;
    }

    /**
     * /tp x y z [world] goes through TeleportCommand's coordinate branch, which moves the online
     * player named first, so the sender's own name is put there.
     */
    public static int executeTeleportCoordinates(RunestoneCore plugin, CommandSender sender, double x, double y, double z, String worldName) {
        // Availability is passed as true, so only the player-control switch and the teleport
        // permission gate this route.
        return executeLegacyCommand(plugin, sender, "tp", new String[0], "runestonecore.moderation.teleport",
                "Player Control", isPlayerControlEnabled(), true, () -> {
                    // A non-player gets the player-only reply and the lambda returns true, so
                    // result does not follow that reply with the /tp usage.
                    if (!(sender instanceof Player player)) {
                        sendPlayerOnly(sender);
                        return true;
                    }
                    // Example: a sender named Alex with x 10.5, y 64 and z -3 and no world gives
                    // {"Alex", "10.5", "64.0", "-3.0"}. String.valueOf on a double always keeps a
                    // decimal part.
                    String[] args = worldName == null
                            ? new String[]{player.getName(), String.valueOf(x), String.valueOf(y), String.valueOf(z)}
                            : new String[]{player.getName(), String.valueOf(x), String.valueOf(y), String.valueOf(z), worldName};
                    return TELEPORT_COMMAND.execute(sender, args);
                });
    }

    /**
     * Writes a parsed amount back as plain text that Double.parseDouble reads unchanged, e.g.
     * 100.0 gives "100" and 0.01 gives "0.01", whatever the server's locale.
     */
    public static String formatAmount(double amount) {
        // stripTrailingZeros alone can switch to exponent form, for example 1000.0 becomes 1E+3,
        // and toPlainString turns that back into "1000".
        return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
    }

    /**
     * Splits a greedy argument into words the way a typed command is split; blank input gives an
     * empty array.
     */
    public static String[] splitArgs(String raw) {
        // Example: "  a   b " trims to "a   b" and splits on runs of whitespace into {"a", "b"}.
        // Trimming first keeps split from yielding a leading empty string.
        String trimmed = raw == null ? "" : raw.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    // ---- feature switches (config) ----

    public static boolean isModerationEnabled() {
        // A missing key counts as enabled, and every CoreConfig switch in this section defaults to
        // true.
        return CoreConfig.getBoolean("moderation.enabled", true);
    }

    /**
     * The moderation sub-features are started by the moderation subsystem, so each also needs
     * moderation.enabled.
     */
    public static boolean isChatControlEnabled() {
        return isModerationEnabled() && CoreConfig.getBoolean("moderation.chat_control.enabled", true);
    }

    public static boolean isServerControlEnabled() {
        return isModerationEnabled() && CoreConfig.getBoolean("moderation.server_control.enabled", true);
    }

    public static boolean isPlayerControlEnabled() {
        return isModerationEnabled() && CoreConfig.getBoolean("moderation.player_control.enabled", true);
    }

    public static boolean isJailSystemEnabled() {
        return isModerationEnabled() && CoreConfig.getBoolean("moderation.jail.enabled", true);
    }

    /**
     * Player shops, the market dashboard and BalTop do not depend on moderation.enabled.
     */
    public static boolean isPlayerShopsEnabled() {
        return CoreConfig.getBoolean("playershops.enabled", true);
    }

    public static boolean isMarketDashboardEnabled() {
        return CoreConfig.getBoolean("market_dashboard.enabled", true);
    }

    public static boolean isLedgerEnabled() {
        // Unlike the other switches, the ledger's is read from LedgerManager and not from
        // CoreConfig here.
        return LedgerManager.isEnabled();
    }

    /**
     * BalTop has no switch of its own; it ranks balances, so it follows economy.enabled.
     */
    public static boolean isBalTopEnabled() {
        return CoreConfig.getBoolean("economy.enabled", true);
    }

    // ---- availability (manager started) ----

    public static boolean isModerationManagerAvailable() {
        // Availability only means the singleton is non-null. It is separate from the config
        // switches, so a caller passes both to executeLegacyCommand.
        return ModerationManager.getInstance() != null;
    }

    public static boolean isMaintenanceAvailable() {
        return MaintenanceManager.getInstance() != null;
    }

    public static boolean isJailAvailable() {
        return JailManager.getInstance() != null;
    }

    public static boolean isVanishAvailable() {
        return VanishManager.getInstance() != null;
    }

    public static boolean isGodModeAvailable() {
        return GodModeManager.getInstance() != null;
    }

    public static boolean isShopAvailable() {
        // The shop and the dashboard also need isInitialized, so an instance that exists but has
        // not finished starting counts as unavailable.
        ShopManager shopManager = ShopManager.getInstance();
        return shopManager != null && shopManager.isInitialized();
    }

    public static boolean isMarketDashboardAvailable() {
        MarketDashboardManager dashboard = MarketDashboardManager.getInstance();
        return dashboard != null && dashboard.isInitialized();
    }

    // ---- suggestions (case-insensitive prefix of what is typed) ----

    public static void suggestOnlinePlayers(SuggestionsBuilder builder) {
        // A null exclusion excludes nobody, because equalsIgnoreCase(null) is false for every
        // name.
        suggestOnlinePlayersExcluding(builder, null);
    }

    public static void suggestOnlinePlayersExcluding(SuggestionsBuilder builder, String excludedName) {
        // Example: typing "al" suggests both Alex and ALBERT, and empty input suggests every
        // online player who is not excluded.
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Player player : Bukkit.getOnlinePlayers()) {
            String name = player.getName();
            if (!name.equalsIgnoreCase(excludedName) && name.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(name);
            }
        }
    }

    public static void suggestCurrencies(SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        // Registry keys are suggested as stored, so the suggested case may differ from what was
        // typed.
        for (String currencyId : CurrencyRegistry.getAll().keySet()) {
            if (currencyId.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(currencyId);
            }
        }
    }

    public static void suggestTownNames(SuggestionsBuilder builder) {
        TownsManager townsManager = TownsManager.get();
        // Before TownsManager is up there are no town suggestions, and no error is raised.
        if (townsManager == null) return;
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Town town : townsManager.getAllTowns()) {
            // Towns with a null name are skipped.
            if (town.name != null && town.name.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(town.name);
            }
        }
    }

    // ---- common replies ----

    public static void sendSoftDisabled(CommandSender sender) {
        Messages.sendError(sender, Component.text("This feature is currently disabled.", NamedTextColor.RED));
    }

    public static void sendPlayersOnly(CommandSender sender) {
        Messages.sendError(sender, Component.text("Only players can use this.", NamedTextColor.RED));
    }

    /**
     * Same reply as sendPlayersOnly; the graves tree uses this spelling.
     */
    public static void sendPlayerOnly(CommandSender sender) {
        // The reply is identical because this method only delegates.
        sendPlayersOnly(sender);
    }

    /**
     * The usage is sent as plain text, so placeholders such as "<player>" are shown as written.
     */
    public static void sendUsage(CommandSender sender, String usage) {
        // The usage is sent through sendError, so it shows in red like any other refusal.
        Messages.sendError(sender, Component.text("Usage: " + usage, NamedTextColor.RED));
    }
}
