/*
 * Registers the /claim Brigadier tree, and every executable path dispatches through
 * CoreBrigadierRegistrar.dispatch to a single CommandExecutor built here. On each call, that
 * executor rechecks the claims.enabled setting, probes ClaimsManager, then hands the arguments to
 * a new ClaimCommand. The flag list and flag set branches give tab completion for flag names and
 * values. Any other input is taken whole as greedy text and split by the caller-supplied
 * argsSplitter.
 */
package com.cyvivik.core.commands.brigadier.support;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.claims.ClaimsManager;
import com.cyvivik.core.commands.ClaimCommand;
import com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.messaging.Messages;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Collections;
import java.util.function.Function;

import org.bukkit.command.CommandExecutor;

public final class ClaimsCommandsSupport {
    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private ClaimsCommandsSupport() {}

    /**
     * Claims system command: /claim
     *
     * Subcommands:
     * - /claim flag list - List claim flags
     * - /claim flag set <flag> <value> - Modify a claim flag
     * - /claim [args...] - Passed on to the claim command
     *
     * Runs only when claims are enabled and the claims manager is available.
     */
    public static void registerClaimsCommands(final Commands commands, final RunestoneCore plugin, final Function<String, String[]> argsSplitter) {
        final CommandExecutor CLAIM_COMMAND = (sender, command, label, args) -> {
            // The setting is read on every invocation with false as the fallback, so a missing
            // claims.enabled key leaves the command refusing to run.
            final boolean enabled = CoreConfig.getBoolean("claims.enabled", false);
            if (!enabled) {
                Messages.sendError(sender, Messages.parse("<red>Claims are disabled.</red>"));
                return true;
            }
            try {
                // The returned instance is discarded; the call only tests whether getInstance
                // succeeds, and any Throwable it raises, including Errors, becomes the unavailable
                // message.
                ClaimsManager.getInstance();
            } catch (Throwable t) {
                Messages.sendError(sender, Messages.parse("<red>Claims are currently unavailable.</red>"));
                return true;
            }
            // A new ClaimCommand is created for each run, so no ClaimCommand instance is reused
            // between invocations.
            return new ClaimCommand().onCommand(sender, command, label, args);
        };

        // Only senders with runestonecore.claims.use see or can run any part of the tree; the
        // nodes below add no further requirements.
        final LiteralCommandNode<CommandSourceStack> claimNode = Commands.literal("claim")
            .requires(source -> source.getSender().hasPermission("runestonecore.claims.use"))
            .then(Commands.literal("flag")
                .then(Commands.literal("list")
                    .executes(ctx -> CoreBrigadierRegistrar.dispatch(
                        plugin,
                        CLAIM_COMMAND,
                        ctx.getSource().getSender(),
                        "claim",
                        new String[]{"flag", "list"}
                    )))
                .then(Commands.literal("set")
                    .then(Commands.argument("flag", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // These names are only completion hints; the word argument accepts any
                            // single word, so validating the flag is left to ClaimCommand.
                            builder.suggest("break");
                            builder.suggest("place");
                            builder.suggest("container");
                            builder.suggest("redstone");
                            builder.suggest("explosions");
                            builder.suggest("pvp");
                            builder.suggest("mob_grief");
                            builder.suggest("fire_spread");
                            return builder.buildFuture();
                        })
                        .then(Commands.argument("value", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                // true and false are suggestions as well; any single word is
                                // forwarded as the value.
                                builder.suggest("true");
                                builder.suggest("false");
                                return builder.buildFuture();
                            })
                        .executes(ctx -> CoreBrigadierRegistrar.dispatch(
                            plugin,
                            CLAIM_COMMAND,
                            ctx.getSource().getSender(),
                            "claim",
                            new String[]{
                                "flag",
                                "set",
                                StringArgumentType.getString(ctx, "flag"),
                                StringArgumentType.getString(ctx, "value")
                            }
                        ))))))
                .executes(ctx -> CoreBrigadierRegistrar.dispatch(
                    plugin,
                    CLAIM_COMMAND,
                    ctx.getSource().getSender(),
                    "claim",
                    new String[0]
                ))
            .then(Commands.argument("args", StringArgumentType.greedyString())
                .executes(ctx -> {
                    // The greedy argument keeps the raw remainder with its spaces, and the
                    // supplied argsSplitter alone decides how that text becomes the legacy args
                    // array.
                    final String rawArgs = StringArgumentType.getString(ctx, "args");
                    final String[] split = argsSplitter.apply(rawArgs);
                    return CoreBrigadierRegistrar.dispatch(
                        plugin,
                        CLAIM_COMMAND,
                        ctx.getSource().getSender(),
                        "claim",
                        split
                    );
                }))
            .build();

        // Registered with a description and no aliases.
        commands.register(claimNode, "Manage land claims", Collections.emptyList());
    }
}
