/*
 * Registers the plugin's teleport commands with Paper's Brigadier registrar in four blocks:
 * teleport requests, spawn, back and home. Each block is included only if its config check passes
 * when this runs. Each node checks one permission on the sender and takes at most a single-word or
 * rest-of-line argument. It then calls a static handler in TpaCommands, CoreTeleportCommands or
 * HomeCommands and turns the handler's boolean into a Brigadier result. Player-name tab completion
 * for all of them goes through CoreBrigadierRegistrar.suggestOnlinePlayers.
 */
package com.cyvivik.core.commands.brigadier.support;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.teleport.core.CoreTeleportCommands;
import com.cyvivik.core.teleport.home.HomeCommands;
import com.cyvivik.core.teleport.request.TpaCommands;
import com.cyvivik.core.teleport.request.TpaConfig;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Collections;

public final class TeleportCommandsSupport {
    /**
     * Holds only static registration code, so the private constructor prevents instances.
     */
    private TeleportCommandsSupport() {}

    /**
     * Config flags are read once, during this call, so changing a flag afterwards neither adds nor
     * removes nodes. Every register call passes an empty alias list, so each alternative spelling
     * below is built as its own root node.
     */
    public static void registerTeleportCommands(Commands commands) {
        // All ten request commands share runestonecore.tpa.use, and Brigadier's requires predicate
        // hides a node from senders who fail it as well as blocking execution.
        if (TpaConfig.isEnabled()) {
            // StringArgumentType.word() stops at the first space, so only one token reaches the
            // handler. It is passed as raw text and is not matched against the suggested online
            // names here.
            LiteralCommandNode<CommandSourceStack> tpaNode = Commands.literal("tpa")
                .requires(src -> src.getSender().hasPermission("runestonecore.tpa.use"))
                .then(Commands.argument("player", StringArgumentType.word())
                    .suggests((context, builder) -> { CoreBrigadierRegistrar.suggestOnlinePlayers(builder); return builder.buildFuture(); })
                    .executes(ctx -> {
                        String player = StringArgumentType.getString(ctx, "player");
                        // A true result from the handler becomes 1 and false becomes 0, so a
                        // refused request reports a result of zero to Brigadier.
                        return TpaCommands.tpa(ctx.getSource().getSender(), player) ? 1 : 0;
                    }))
                .build();
            commands.register(tpaNode, "Request to teleport to a player", Collections.emptyList());

            LiteralCommandNode<CommandSourceStack> tpahereNode = Commands.literal("tpahere")
                .requires(src -> src.getSender().hasPermission("runestonecore.tpa.use"))
                .then(Commands.argument("player", StringArgumentType.word())
                    .suggests((context, builder) -> { CoreBrigadierRegistrar.suggestOnlinePlayers(builder); return builder.buildFuture(); })
                    .executes(ctx -> {
                        String player = StringArgumentType.getString(ctx, "player");
                        return TpaCommands.tpahere(ctx.getSource().getSender(), player) ? 1 : 0;
                    }))
                .build();
            commands.register(tpahereNode, "Request a player to teleport to you", Collections.emptyList());

            // A shorter spelling of tpahere that calls the same TpaCommands.tpahere handler and
            // has the same description.
            LiteralCommandNode<CommandSourceStack> tpahNode = Commands.literal("tpah")
                .requires(src -> src.getSender().hasPermission("runestonecore.tpa.use"))
                .then(Commands.argument("player", StringArgumentType.word())
                    .suggests((context, builder) -> { CoreBrigadierRegistrar.suggestOnlinePlayers(builder); return builder.buildFuture(); })
                    .executes(ctx -> {
                        String player = StringArgumentType.getString(ctx, "player");
                        return TpaCommands.tpahere(ctx.getSource().getSender(), player) ? 1 : 0;
                    }))
                .build();
            commands.register(tpahNode, "Request a player to teleport to you", Collections.emptyList());

            // Takes no argument, so choosing which pending request to accept is left entirely to
            // TpaCommands.tpaccept.
            LiteralCommandNode<CommandSourceStack> tpacceptNode = Commands.literal("tpaccept")
                .requires(src -> src.getSender().hasPermission("runestonecore.tpa.use"))
                .executes(ctx -> TpaCommands.tpaccept(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(tpacceptNode, "Accept the most recent teleport request", Collections.emptyList());

            // Alternative spelling routed to the same tpaccept handler.
            LiteralCommandNode<CommandSourceStack> tpaacceptNode = Commands.literal("tpaaccept")
                .requires(src -> src.getSender().hasPermission("runestonecore.tpa.use"))
                .executes(ctx -> TpaCommands.tpaccept(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(tpaacceptNode, "Accept the most recent teleport request", Collections.emptyList());

            // Another spelling of the accept command, also routed to TpaCommands.tpaccept.
            LiteralCommandNode<CommandSourceStack> tpaccNode = Commands.literal("tpacc")
                .requires(src -> src.getSender().hasPermission("runestonecore.tpa.use"))
                .executes(ctx -> TpaCommands.tpaccept(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(tpaccNode, "Accept the most recent teleport request", Collections.emptyList());

            // Takes no argument; TpaCommands.tpdeny picks the request to refuse.
            LiteralCommandNode<CommandSourceStack> tpdenyNode = Commands.literal("tpdeny")
                .requires(src -> src.getSender().hasPermission("runestonecore.tpa.use"))
                .executes(ctx -> TpaCommands.tpdeny(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(tpdenyNode, "Deny the most recent teleport request", Collections.emptyList());

            LiteralCommandNode<CommandSourceStack> tpacancelNode = Commands.literal("tpacancel")
                .requires(src -> src.getSender().hasPermission("runestonecore.tpa.use"))
                .executes(ctx -> TpaCommands.tpacancel(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(tpacancelNode, "Cancel your most recent outgoing teleport request", Collections.emptyList());

            // Short spelling of tpacancel with the same handler and permission.
            LiteralCommandNode<CommandSourceStack> tpacNode = Commands.literal("tpac")
                .requires(src -> src.getSender().hasPermission("runestonecore.tpa.use"))
                .executes(ctx -> TpaCommands.tpacancel(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(tpacNode, "Cancel your most recent outgoing teleport request", Collections.emptyList());

            // Takes no argument; the handler alone decides the new toggle state.
            LiteralCommandNode<CommandSourceStack> tptoggleNode = Commands.literal("tptoggle")
                .requires(src -> src.getSender().hasPermission("runestonecore.tpa.use"))
                .executes(ctx -> TpaCommands.tptoggle(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(tptoggleNode, "Toggle receiving teleport requests", Collections.emptyList());
        }

        // Because the default is true, a missing key leaves spawn enabled and only an explicit
        // false removes it. The back and home blocks follow the same rule.
        if (CoreConfig.getBoolean("teleport.spawn.enabled", true)) {
            // /spawn executes both bare and with a target, and the two paths call different spawn
            // overloads. The target form is gated by the same runestonecore.spawn.use permission
            // as the bare form; sending other players also needs runestonecore.spawn.others.
            LiteralCommandNode<CommandSourceStack> spawnNode = Commands.literal("spawn")
                .requires(src -> src.getSender().hasPermission("runestonecore.spawn.use"))
                .executes(ctx -> CoreTeleportCommands.spawn(ctx.getSource().getSender()) ? 1 : 0)
                .then(Commands.argument("target", StringArgumentType.greedyString())
                    .suggests((context, builder) -> {
                        // Selector strings are offered only as suggestions; the argument is the
                        // rest of the line, so CoreTeleportCommands.spawn receives "@p" and the
                        // like as raw text to resolve itself.
                        builder.suggest("@p");
                        builder.suggest("@a");
                        builder.suggest("@r");
                        builder.suggest("@s");
                        // Online player names are added after the four selector strings, so both
                        // appear in the same completion list.
                        CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
                        return builder.buildFuture();
                    })
                    .executes(ctx -> {
                        // greedyString captures everything after "spawn ", spaces included. For
                        // example, "/spawn Steve Alex" yields "Steve Alex". Because it consumes
                        // the rest of the line, no further argument can follow it.
                        String target = StringArgumentType.getString(ctx, "target");
                        return CoreTeleportCommands.spawn(ctx.getSource().getSender(), target) ? 1 : 0;
                    }))
                .build();
            commands.register(spawnNode, "Teleport to server spawn", Collections.emptyList());

            // Uses its own permission, runestonecore.spawn.set, so holding spawn.use alone neither
            // shows nor runs this command.
            LiteralCommandNode<CommandSourceStack> setSpawnNode = Commands.literal("setspawn")
                .requires(src -> src.getSender().hasPermission("runestonecore.spawn.set"))
                .executes(ctx -> CoreTeleportCommands.setspawn(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(setSpawnNode, "Set server spawn at your current location", Collections.emptyList());
        }

        if (CoreConfig.getBoolean("teleport.back.enabled", true)) {
            // Takes no argument; where the sender returns to is decided inside
            // CoreTeleportCommands.back.
            LiteralCommandNode<CommandSourceStack> backNode = Commands.literal("back")
                .requires(src -> src.getSender().hasPermission("runestonecore.back.use"))
                .executes(ctx -> CoreTeleportCommands.back(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(backNode, "Return to your previous location", Collections.emptyList());
        }

        if (CoreConfig.getBoolean("teleport.home.enabled", true)) {
            // A bare /home runs the handler directly. The only child is the literal "tp", and it
            // has no executes of its own, so "/home tp" without a name is rejected as incomplete.
            // "/home Steve" also fails to parse because no argument node exists at this level.
            LiteralCommandNode<CommandSourceStack> homeNode = Commands.literal("home")
                .requires(src -> src.getSender().hasPermission("runestonecore.home.use"))
                .executes(ctx -> HomeCommands.home(ctx.getSource().getSender()) ? 1 : 0)
                .then(Commands.literal("tp")
                    .then(Commands.argument("player", StringArgumentType.greedyString())
                        .suggests((context, builder) -> {
                            builder.suggest("@p");
                            builder.suggest("@a");
                            builder.suggest("@r");
                            builder.suggest("@s");
                            CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
                            return builder.buildFuture();
                        })
                        .executes(ctx -> {
                            // The lookup key "player" must match the name given to
                            // Commands.argument above, or getString throws at execution time.
                            String target = StringArgumentType.getString(ctx, "player");
                            // At this layer /home tp needs only runestonecore.home.use, the same
                            // as bare /home. Any stricter rule for other players' homes would have
                            // to come from HomeCommands.homeTp.
                            return HomeCommands.homeTp(ctx.getSource().getSender(), target) ? 1 : 0;
                        })))
                .build();
            commands.register(homeNode, "Teleport to your home", Collections.emptyList());

            // Shares the home.use permission, so anyone who can teleport home can also set the
            // location.
            LiteralCommandNode<CommandSourceStack> setHomeNode = Commands.literal("sethome")
                .requires(src -> src.getSender().hasPermission("runestonecore.home.use"))
                .executes(ctx -> HomeCommands.sethome(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(setHomeNode, "Set your home at your current location", Collections.emptyList());

            // Takes no argument and applies only to the sender's own home through
            // HomeCommands.delhome.
            LiteralCommandNode<CommandSourceStack> delHomeNode = Commands.literal("delhome")
                .requires(src -> src.getSender().hasPermission("runestonecore.home.use"))
                .executes(ctx -> HomeCommands.delhome(ctx.getSource().getSender()) ? 1 : 0)
                .build();
            commands.register(delHomeNode, "Delete your home", Collections.emptyList());
        }
    }
}
