/*
 * Builds Brigadier command trees for moderation and server-control commands and registers them
 * with Paper's Commands registrar, routing each execution back into handler objects passed in by
 * the caller. Nearly every executing node goes through
 * CoreBrigadierRegistrar.executeLegacyCommand, handing it a label, a string array shaped like a
 * typed command line, a permission string, a feature name, an enabled flag, an availability flag
 * and a callback that runs the matching handler with the same array. The coordinate teleport nodes
 * use executeTeleportCoordinates instead, and bare /broadcast and /tp only send usage text.
 * Brigadier argument types and suggestion providers do the parsing and tab completion, so handlers
 * receive already separated strings. The two public methods are independent, and each registers
 * its own labels.
 */
package com.cyvivik.core.commands.brigadier.support;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.commands.BroadcastCommand;
import com.cyvivik.core.commands.ChatControlCommand;
import com.cyvivik.core.commands.FreezeCommand;
import com.cyvivik.core.commands.GodCommand;
import com.cyvivik.core.commands.InventoryViewCommand;
import com.cyvivik.core.commands.JailCommand;
import com.cyvivik.core.commands.MaintenanceCommand;
import com.cyvivik.core.commands.ModerationCommand;
import com.cyvivik.core.commands.TeleportCommand;
import com.cyvivik.core.commands.UnfreezeCommand;
import com.cyvivik.core.commands.VanishCommand;
import com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar;
import com.cyvivik.core.moderation.jail.JailManager;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Holds only static registration methods and keeps no state between calls.
 */
public final class ModerationCommandsSupport {

  /**
   * Private so the class is never instantiated; callers use the static methods directly.
   */
  private ModerationCommandsSupport() {
  }

  /**
   * Registers chatcontrol, maintenance, broadcast, freeze, unfreeze, jail, invsee, vanish, god,
   * gm, gamemode and tp, in that order. The uppercase parameters are handler instances captured by
   * the lambdas below. The enabled and availability flags are read inside each executes lambda, so
   * they reflect the plugin's state when a command runs, not when it was registered.
   */
  public static void registerModerationAdminCommands(Commands commands, RunestoneCore plugin,
      ChatControlCommand CHAT_CONTROL_COMMAND,
      MaintenanceCommand MAINTENANCE_COMMAND,
      BroadcastCommand BROADCAST_COMMAND,
      FreezeCommand FREEZE_COMMAND,
      UnfreezeCommand UNFREEZE_COMMAND,
      JailCommand JAIL_COMMAND,
      InventoryViewCommand INVENTORY_VIEW_COMMAND,
      TeleportCommand TELEPORT_COMMAND,
      VanishCommand VANISH_COMMAND,
      GodCommand GOD_COMMAND) {
    // Each subcommand literal becomes the first element of the args array, matching what a typed
    // "/chatcontrol <sub>" would give. The availability flag is the constant true, so only
    // isChatControlEnabled varies here. This handler is called in onCommand form with
    // DUMMY_COMMAND and the label, unlike the execute(sender, args) handlers further down.
    LiteralCommandNode<CommandSourceStack> chatControlNode = Commands.literal("chatcontrol")
      .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
        context.getSource().getSender(),
        "chatcontrol",
        new String[0],
        "runestonecore.chat.control",
        "Chat Control",
        CoreBrigadierRegistrar.isChatControlEnabled(),
        true,
        () -> CHAT_CONTROL_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND,
          "chatcontrol", new String[0])))
      .then(Commands.literal("lock")
        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
          context.getSource().getSender(),
          "chatcontrol",
          new String[]{"lock"},
          "runestonecore.chat.control",
          "Chat Control",
          CoreBrigadierRegistrar.isChatControlEnabled(),
          true,
          () -> CHAT_CONTROL_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND,
            "chatcontrol", new String[]{"lock"})))
        .then(Commands.argument("reason", StringArgumentType.greedyString())
          .executes(context -> {
            // The sender is read once, so the same object reaches both the gate call and the
            // handler callback.
            var sender = context.getSource().getSender();
            // greedyString takes the rest of the input, spaces included, so "/chatcontrol lock
            // spam wave" yields {"lock", "spam wave"} with the reason as one element.
            var reason = StringArgumentType.getString(context, "reason");
            return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "chatcontrol", new String[]{"lock", reason},
              "runestonecore.chat.control", "Chat Control", CoreBrigadierRegistrar.isChatControlEnabled(), true,
              () -> CHAT_CONTROL_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND,
            "chatcontrol", new String[]{"lock", reason}));
          })))
      .then(Commands.literal("unlock")
        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
          context.getSource().getSender(),
          "chatcontrol",
          new String[]{"unlock"},
          "runestonecore.chat.control",
          "Chat Control",
          CoreBrigadierRegistrar.isChatControlEnabled(),
          true,
          () -> CHAT_CONTROL_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND,
            "chatcontrol", new String[]{"unlock"}))))
      .then(Commands.literal("clear")
        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
          context.getSource().getSender(),
          "chatcontrol",
          new String[]{"clear"},
          "runestonecore.chat.control",
          "Chat Control",
          CoreBrigadierRegistrar.isChatControlEnabled(),
          true,
          () -> CHAT_CONTROL_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND,
            "chatcontrol", new String[]{"clear"}))))
      .then(Commands.literal("slow")
        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 300))
          .executes(context -> {
            var sender = context.getSource().getSender();
            // The 1 to 300 range is enforced by Brigadier during parsing, so "/chatcontrol slow 0"
            // or "slow 301" never reaches this lambda.
            var seconds = IntegerArgumentType.getInteger(context, "seconds");
            // The int is turned back into text because the handler takes string arguments; an
            // input of 30 produces {"slow", "30"}.
            return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "chatcontrol",
              new String[]{"slow", String.valueOf(seconds)}, "runestonecore.chat.control", "Chat Control",
              CoreBrigadierRegistrar.isChatControlEnabled(), true,
              () -> CHAT_CONTROL_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND,
            "chatcontrol", new String[]{"slow", String.valueOf(seconds)}));
          })))
      .then(Commands.literal("slowoff")
        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
          context.getSource().getSender(),
          "chatcontrol",
          new String[]{"slowoff"},
          "runestonecore.chat.control",
          "Chat Control",
          CoreBrigadierRegistrar.isChatControlEnabled(),
          true,
          () -> CHAT_CONTROL_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND,
            "chatcontrol", new String[]{"slowoff"}))))
      .then(Commands.literal("reload")
        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
          context.getSource().getSender(),
          "chatcontrol",
          new String[]{"reload"},
          "runestonecore.chat.control",
          "Chat Control",
          CoreBrigadierRegistrar.isChatControlEnabled(),
          true,
          () -> CHAT_CONTROL_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND,
            "chatcontrol", new String[]{"reload"}))))
      .build();
    // Registered with a description and an empty alias list, so only the literal "chatcontrol" is
    // bound.
    commands.register(chatControlNode, "Chat control moderation commands", Collections.emptyList());

    // Gated by the server-control enabled flag and by maintenance availability; the handler is
    // called as execute(sender, args) without a label.
    LiteralCommandNode<CommandSourceStack> maintenanceNode = Commands.literal("maintenance")
      .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
        context.getSource().getSender(),
        "maintenance",
        new String[0],
        "runestonecore.moderation.maintenance",
        "Maintenance",
        CoreBrigadierRegistrar.isServerControlEnabled(),
        CoreBrigadierRegistrar.isMaintenanceAvailable(),
        () -> MAINTENANCE_COMMAND.execute(context.getSource().getSender(), new String[0])))
      .then(Commands.literal("on")
        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
          context.getSource().getSender(),
          "maintenance",
          new String[]{"on"},
          "runestonecore.moderation.maintenance",
          "Maintenance",
          CoreBrigadierRegistrar.isServerControlEnabled(),
          CoreBrigadierRegistrar.isMaintenanceAvailable(),
          () -> MAINTENANCE_COMMAND.execute(context.getSource().getSender(), new String[]{"on"})))
        .then(Commands.argument("reason", StringArgumentType.greedyString())
          .executes(context -> {
            var sender = context.getSource().getSender();
            // As with the chat lock reason, the whole greedy reason stays one element: {"on",
            // "<reason>"}.
            var reason = StringArgumentType.getString(context, "reason");
            return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "maintenance", new String[]{"on", reason},
              "runestonecore.moderation.maintenance", "Maintenance", CoreBrigadierRegistrar.isServerControlEnabled(),
              CoreBrigadierRegistrar.isMaintenanceAvailable(), () -> MAINTENANCE_COMMAND.execute(sender, new String[]{"on", reason}));
          })))
      .then(Commands.literal("off")
        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
          context.getSource().getSender(),
          "maintenance",
          new String[]{"off"},
          "runestonecore.moderation.maintenance",
          "Maintenance",
          CoreBrigadierRegistrar.isServerControlEnabled(),
          CoreBrigadierRegistrar.isMaintenanceAvailable(),
          () -> MAINTENANCE_COMMAND.execute(context.getSource().getSender(), new String[]{"off"}))))
      .then(Commands.literal("kick")
        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
          context.getSource().getSender(),
          "maintenance",
          new String[]{"kick"},
          "runestonecore.moderation.maintenance",
          "Maintenance",
          CoreBrigadierRegistrar.isServerControlEnabled(),
          CoreBrigadierRegistrar.isMaintenanceAvailable(),
          () -> MAINTENANCE_COMMAND.execute(context.getSource().getSender(), new String[]{"kick"})))
        .then(Commands.argument("state", StringArgumentType.word())
          .suggests((context, builder) -> {
            // These are only suggestions. word() accepts any single word, so "/maintenance kick
            // maybe" forwards {"kick", "maybe"} for the handler to interpret.
            builder.suggest("on");
            builder.suggest("off");
            return builder.buildFuture();
          })
          .executes(context -> {
            var sender = context.getSource().getSender();
            var state = StringArgumentType.getString(context, "state");
            return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "maintenance", new String[]{"kick", state},
              "runestonecore.moderation.maintenance", "Maintenance", CoreBrigadierRegistrar.isServerControlEnabled(),
              CoreBrigadierRegistrar.isMaintenanceAvailable(), () -> MAINTENANCE_COMMAND.execute(sender, new String[]{"kick", state}));
          })))
      .then(Commands.literal("staff")
        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
          context.getSource().getSender(),
          "maintenance",
          new String[]{"staff"},
          "runestonecore.moderation.maintenance",
          "Maintenance",
          CoreBrigadierRegistrar.isServerControlEnabled(),
          CoreBrigadierRegistrar.isMaintenanceAvailable(),
          () -> MAINTENANCE_COMMAND.execute(context.getSource().getSender(), new String[]{"staff"}))))
      .then(Commands.literal("kickoff")
        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
          context.getSource().getSender(),
          "maintenance",
          new String[]{"kickoff"},
          "runestonecore.moderation.maintenance",
          "Maintenance",
          CoreBrigadierRegistrar.isServerControlEnabled(),
          CoreBrigadierRegistrar.isMaintenanceAvailable(),
          () -> MAINTENANCE_COMMAND.execute(context.getSource().getSender(), new String[]{"kickoff"}))))
      .build();
    commands.register(maintenanceNode, "Maintenance mode commands", Collections.emptyList());

    LiteralCommandNode<CommandSourceStack> broadcastNode = Commands.literal("broadcast")
      .executes(context -> {
        // A bare "/broadcast" only prints usage and reports success, without calling
        // executeLegacyCommand or the broadcast handler.
        CoreBrigadierRegistrar.sendUsage(context.getSource().getSender(), "/broadcast <message>");
        return Command.SINGLE_SUCCESS;
      })
      .then(Commands.argument("message", StringArgumentType.greedyString())
        .executes(context -> {
          var sender = context.getSource().getSender();
          // The full greedy message is passed as a single array element, not split into words.
          var message = StringArgumentType.getString(context, "message");
          return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "broadcast", new String[]{message},
            "runestonecore.moderation.broadcast", "Broadcast", CoreBrigadierRegistrar.isServerControlEnabled(),
            CoreBrigadierRegistrar.isModerationManagerAvailable(), () -> BROADCAST_COMMAND.execute(sender, new String[]{message}));
        }))
      .build();
    commands.register(broadcastNode, "Broadcast a server-wide message", Collections.emptyList());

    // The literal itself has no executes, so "/freeze" with no player is rejected by Brigadier as
    // incomplete and only the player and player-plus-reason forms run.
    LiteralCommandNode<CommandSourceStack> freezeNode = Commands.literal("freeze")
      .then(Commands.argument("player", StringArgumentType.word())
        .suggests((context, builder) -> {
          // Fills the builder with online player names for tab completion; the word() argument
          // still accepts names that are not online.
          CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
          return builder.buildFuture();
        })
        .executes(context -> {
          var sender = context.getSource().getSender();
          var target = StringArgumentType.getString(context, "player");
          return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "freeze", new String[]{target},
            "runestonecore.moderation.freeze", "Moderation", CoreBrigadierRegistrar.isModerationEnabled(),
            CoreBrigadierRegistrar.isModerationManagerAvailable(), () -> FREEZE_COMMAND.execute(sender, new String[]{target}));
        })
        .then(Commands.argument("reason", StringArgumentType.greedyString())
          .executes(context -> {
            var sender = context.getSource().getSender();
            var target = StringArgumentType.getString(context, "player");
            var reason = StringArgumentType.getString(context, "reason");
            // Unlike the chat and maintenance reasons, the target and reason are joined and
            // re-split with splitArgs, so the handler gets the target first, followed by the
            // reason in whatever pieces splitArgs produces rather than as one element.
            var args = CoreBrigadierRegistrar.splitArgs(target + " " + reason);
            return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "freeze", args,
              "runestonecore.moderation.freeze", "Moderation", CoreBrigadierRegistrar.isModerationEnabled(),
              CoreBrigadierRegistrar.isModerationManagerAvailable(), () -> FREEZE_COMMAND.execute(sender, args));
          })))
      .build();
    commands.register(freezeNode, "Freeze a player", Collections.emptyList());

    LiteralCommandNode<CommandSourceStack> unfreezeNode = Commands.literal("unfreeze")
      .then(Commands.argument("player", StringArgumentType.word())
        .suggests((context, builder) -> {
          CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
          return builder.buildFuture();
        })
        .executes(context -> {
          var sender = context.getSource().getSender();
          var target = StringArgumentType.getString(context, "player");
          // Passes the same permission string and feature name as /freeze and takes no reason
          // argument.
          return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "unfreeze", new String[]{target},
            "runestonecore.moderation.freeze", "Moderation", CoreBrigadierRegistrar.isModerationEnabled(),
            CoreBrigadierRegistrar.isModerationManagerAvailable(), () -> UNFREEZE_COMMAND.execute(sender, new String[]{target}));
        }))
      .build();
    commands.register(unfreezeNode, "Unfreeze a player", Collections.emptyList());

    // Accepts a target and an optional jail name, gated by the jail-system enabled flag and jail
    // availability.
    LiteralCommandNode<CommandSourceStack> jailNode = Commands.literal("jail")
      .then(Commands.argument("player", StringArgumentType.word())
        .suggests((context, builder) -> {
          CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
          return builder.buildFuture();
        })
        .executes(context -> {
          var sender = context.getSource().getSender();
          var target = StringArgumentType.getString(context, "player");
          return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "jail", new String[]{target},
            "runestonecore.moderation.jail", "Jail", CoreBrigadierRegistrar.isJailSystemEnabled(),
            CoreBrigadierRegistrar.isJailAvailable(), () -> JAIL_COMMAND.execute(sender, new String[]{target}));
        })
        .then(Commands.argument("jail", StringArgumentType.word())
          .suggests((context, builder) -> {
            // getInstance can return null here; in that case no jail names are suggested, but an
            // empty future is still returned so completion does not fail.
            var jailManager = JailManager.getInstance();
            if (jailManager != null) {
              // Both sides are lowercased with Locale.ROOT, so typing "CE" matches a location
              // named "Cellblock", and the name is suggested in its stored case.
              var remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
              jailManager.getJailLocationNames().stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(remaining))
                .forEach(builder::suggest);
            }
            return builder.buildFuture();
          })
          .executes(context -> {
            var sender = context.getSource().getSender();
            var target = StringArgumentType.getString(context, "player");
            var jailName = StringArgumentType.getString(context, "jail");
            return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "jail", new String[]{target, jailName},
              "runestonecore.moderation.jail", "Jail", CoreBrigadierRegistrar.isJailSystemEnabled(),
              CoreBrigadierRegistrar.isJailAvailable(), () -> JAIL_COMMAND.execute(sender, new String[]{target, jailName}));
          })))
      .build();
    commands.register(jailNode, "Jail a player", Collections.emptyList());

    // The availability flag is the constant true, so only isPlayerControlEnabled varies for
    // /invsee.
    LiteralCommandNode<CommandSourceStack> invseeNode = Commands.literal("invsee")
      .then(Commands.argument("player", StringArgumentType.word())
        .suggests((context, builder) -> {
          CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
          return builder.buildFuture();
        })
        .executes(context -> {
          var sender = context.getSource().getSender();
          var target = StringArgumentType.getString(context, "player");
          return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "invsee", new String[]{target},
            "runestonecore.moderation.inventory", "Player Control", CoreBrigadierRegistrar.isPlayerControlEnabled(), true,
            () -> INVENTORY_VIEW_COMMAND.execute(sender, new String[]{target}));
        }))
      .build();
    commands.register(invseeNode, "View a player's inventory", Collections.emptyList());

    // Takes no arguments; calling the handler with an empty array has the same shape as a typed
    // "/vanish".
    LiteralCommandNode<CommandSourceStack> vanishNode = Commands.literal("vanish")
      .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
        context.getSource().getSender(),
        "vanish",
        new String[0],
        "runestonecore.moderation.vanish",
        "Vanish",
        CoreBrigadierRegistrar.isPlayerControlEnabled(),
        CoreBrigadierRegistrar.isVanishAvailable(),
        () -> VANISH_COMMAND.execute(context.getSource().getSender(), new String[0])))
      .build();
    commands.register(vanishNode, "Toggle vanish mode", Collections.emptyList());

    // Same shape as /vanish, but with the god-mode permission string and the isGodModeAvailable
    // availability check.
    LiteralCommandNode<CommandSourceStack> godNode = Commands.literal("god")
      .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
        context.getSource().getSender(),
        "god",
        new String[0],
        "runestonecore.moderation.godmode",
        "God Mode",
        CoreBrigadierRegistrar.isPlayerControlEnabled(),
        CoreBrigadierRegistrar.isGodModeAvailable(),
        () -> GOD_COMMAND.execute(context.getSource().getSender(), new String[0])))
      .build();
    commands.register(godNode, "Toggle god mode", Collections.emptyList());

    // Used only for tab completion. All entries are lowercase so they can be compared with the
    // lowercased input; typing "s" suggests survival, spectator, s and sp.
    List<String> gmModes = Arrays.asList("survival", "creative", "adventure", "spectator", "s", "c", "a", "sp");

    // Handles the mode-only form: the mode goes in the args array, and the handler gets null as
    // its target, whereas the player branch passes the typed name.
    BiFunction<CommandSender, String, Integer> execDirectGm = (sender, mode) ->
      CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "gm", new String[]{mode}, "runestonecore.moderation.playercontrol",
        "Player Control", CoreBrigadierRegistrar.isPlayerControlEnabled(), true,
        () -> ModerationCommand.handleDirectGamemode(sender, mode, null));

    // The player node's lambda reads both "mode", from its parent argument, and "player" from the
    // same context, then calls the handler with the typed target. The sender used is the one taken
    // from the context.
    Function<CommandSender, RequiredArgumentBuilder<CommandSourceStack, String>> gmPlayerArg = sender ->
      Commands.argument("player", StringArgumentType.word())
        .suggests((context, builder) -> {
          CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
          return builder.buildFuture();
        })
        .executes(context -> {
          var s = context.getSource().getSender();
          var mode = StringArgumentType.getString(context, "mode");
          var target = StringArgumentType.getString(context, "player");
          return CoreBrigadierRegistrar.executeLegacyCommand(plugin, s, "gm", new String[]{mode, target},
            "runestonecore.moderation.playercontrol", "Player Control", CoreBrigadierRegistrar.isPlayerControlEnabled(), true,
            () -> ModerationCommand.handleDirectGamemode(s, mode, target));
        });

    // Built fresh per call so /gm and /gamemode each get their own argument nodes
    Supplier<RequiredArgumentBuilder<CommandSourceStack, String>> gmModeArg = () ->
      Commands.argument("mode", StringArgumentType.word())
        .suggests((context, builder) -> {
          // The typed remainder is lowercased so "SP" still matches "sp". The mode itself is not
          // checked against gmModes, so any word is forwarded to the handler.
          var rem = builder.getRemaining().toLowerCase(Locale.ROOT);
          for (var m : gmModes) {
            if (m.startsWith(rem)) builder.suggest(m);
          }
          return builder.buildFuture();
        })
        .executes(context -> execDirectGm.apply(context.getSource().getSender(),
          StringArgumentType.getString(context, "mode")))
        .then(gmPlayerArg.apply(null));

    // Only a mode argument follows the literal, so a bare "/gm" is incomplete for Brigadier.
    LiteralCommandNode<CommandSourceStack> gmNode = Commands.literal("gm")
      .then(gmModeArg.get())
      .build();
    commands.register(gmNode, "Quick gamemode switch (self/other)", Collections.emptyList());

    // Calls gmModeArg.get() again to build a separate tree that behaves the same as /gm.
    LiteralCommandNode<CommandSourceStack> gamemodeNode = Commands.literal("gamemode")
      .then(gmModeArg.get())
      .build();
    commands.register(gamemodeNode, "Gamemode switch (self/other)", Collections.emptyList());

    // Offers three forms: bare usage text, a player name handed to the legacy handler, and x y z
    // coordinates with an optional world handled by executeTeleportCoordinates.
    LiteralCommandNode<CommandSourceStack> tpNode = Commands.literal("tp")
      .executes(context -> {
        CoreBrigadierRegistrar.sendUsage(context.getSource().getSender(), "/tp <player> OR /tp <x> <y> <z> [world]");
        return Command.SINGLE_SUCCESS;
      })
      .then(Commands.argument("player", StringArgumentType.word())
        .suggests((context, builder) -> {
          CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
          return builder.buildFuture();
        })
        .executes(context -> {
          var sender = context.getSource().getSender();
          var target = StringArgumentType.getString(context, "player");
          // A bare player name is sent as a single arg, so the handler gets the same shape
          // as a typed legacy "/tp <player>" that moves the sender to that player.
          String[] args = {target};
          // The same args array goes to both the gate call and the handler, so they always see the
          // same content.
          return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "tp", args,
            "runestonecore.moderation.teleport", "Player Control", CoreBrigadierRegistrar.isPlayerControlEnabled(), true,
            () -> TELEPORT_COMMAND.execute(sender, args));
        }))
      .then(Commands.argument("x", DoubleArgumentType.doubleArg())
        .then(Commands.argument("y", DoubleArgumentType.doubleArg())
          .then(Commands.argument("z", DoubleArgumentType.doubleArg())
            .executes(context -> CoreBrigadierRegistrar.executeTeleportCoordinates(plugin,
              context.getSource().getSender(),
              DoubleArgumentType.getDouble(context, "x"),
              DoubleArgumentType.getDouble(context, "y"),
              DoubleArgumentType.getDouble(context, "z"),
              null))
            .then(Commands.argument("world", StringArgumentType.word())
              .suggests((context, builder) -> {
                // Matches loaded worlds from Bukkit.getWorlds by case-insensitive prefix and
                // suggests each world's real name. When the world is omitted, the coordinate
                // branch above passes null.
                var remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
                for (World world : Bukkit.getWorlds()) {
                  var name = world.getName();
                  if (name.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                    builder.suggest(name);
                  }
                }
                return builder.buildFuture();
              })
              .executes(context -> CoreBrigadierRegistrar.executeTeleportCoordinates(plugin,
                context.getSource().getSender(),
                DoubleArgumentType.getDouble(context, "x"),
                DoubleArgumentType.getDouble(context, "y"),
                DoubleArgumentType.getDouble(context, "z"),
                StringArgumentType.getString(context, "world")))))))
      .build();
    // Registered without aliases, like the other nodes in this method.
    commands.register(tpNode, "Teleport commands", Collections.emptyList());
  }

  /**
   * Registers the /mod command group on its own, separate from the admin commands above, with
   * "moderation" as its only alias.
   */
  public static void registerModerationModCommand(Commands commands, RunestoneCore plugin,
      ModerationCommand MODERATION_COMMAND) {
    // A bare "/mod" calls onCommand with an empty args array. The availability flag is the
    // constant true, so only isModerationEnabled varies.
    LiteralCommandNode<CommandSourceStack> modNode = Commands.literal("mod")
      .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(plugin,
        context.getSource().getSender(),
        "mod",
        new String[0],
        "runestonecore.moderation",
        "Moderation",
        CoreBrigadierRegistrar.isModerationEnabled(),
        true,
        () -> MODERATION_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "mod",
          new String[0])))
      .then(Commands.argument("sub", StringArgumentType.word())
        .suggests((context, builder) -> {
          // All thirteen names are added without filtering by the typed prefix. word() still
          // accepts any other word, which is forwarded unchanged.
          String[] subs = {
            "freeze", "unfreeze", "jail", "pardon", "history", "note", "report", "staffchat",
            "maintenance", "vanish", "god", "alert", "broadcast"
          };
          for (var s : subs) builder.suggest(s);
          return builder.buildFuture();
        })
        .executes(context -> {
          var sender = context.getSource().getSender();
          var sub = StringArgumentType.getString(context, "sub");
          // A lone subcommand becomes a one-element array, matching a typed "/mod <sub>".
          String[] args = {sub};
          return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "mod", args, "runestonecore.moderation",
            "Moderation", CoreBrigadierRegistrar.isModerationEnabled(), true,
            () -> MODERATION_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND, "mod", args));
        })
        .then(Commands.argument("args", StringArgumentType.greedyString())
          .executes(context -> {
            var sender = context.getSource().getSender();
            var sub = StringArgumentType.getString(context, "sub");
            var rest = StringArgumentType.getString(context, "args");
            // The greedy remainder is split with splitArgs so that the handler receives separate
            // arguments after the subcommand.
            var tail = CoreBrigadierRegistrar.splitArgs(rest);

            // Sized one larger than the tail so the subcommand sits at index 0; if splitArgs
            // returns three pieces, args has length 4 with the pieces at indexes 1 to 3.
            String[] args = new String[1 + tail.length];
            args[0] = sub;
            // With an empty tail nothing is copied, and args is just {sub}, the same as the
            // one-word branch.
            if (tail.length > 0) {
              System.arraycopy(tail, 0, args, 1, tail.length);
            }

            return CoreBrigadierRegistrar.executeLegacyCommand(plugin, sender, "mod", args, "runestonecore.moderation",
              "Moderation", CoreBrigadierRegistrar.isModerationEnabled(), true,
              () -> MODERATION_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND, "mod", args));
          })))
      .build();
    // Passes List.of("moderation") as the alias list, so "/moderation" is registered along with
    // "/mod".
    commands.register(modNode, "Moderation command group", List.of("moderation"));
  }
}
