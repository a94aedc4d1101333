/*
 * Builds Brigadier command trees for the economy commands and registers each one with Paper's
 * Commands registrar. Every executable node rebuilds the positional String array that the older
 * command handlers expect and passes it, with the sender and a label, to
 * CoreBrigadierRegistrar.dispatch. The ledger and leaderboard paths instead go to
 * executeLegacyCommand, along with a supplier that calls the handler's onCommand. Brigadier does
 * the parsing up front: permission gates through requires, lower bounds on integers and doubles,
 * and tab suggestions from the registrar's helpers. Amounts pass through formatAmount before
 * entering the array, so handlers receive text rather than doubles, and the class keeps no state
 * between calls.
 */
package com.cyvivik.core.commands.brigadier.support;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.commands.BalTopCommand;
import com.cyvivik.core.commands.BalanceCommand;
import com.cyvivik.core.commands.BankCommand;
import com.cyvivik.core.commands.EconomyCommand;
import com.cyvivik.core.commands.ExchangeCommand;
import com.cyvivik.core.commands.LedgerCommand;
import com.cyvivik.core.commands.PayCommand;
import com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Collections;

import org.bukkit.command.CommandSender;

/**
 * Brigadier registration support for economy commands.
 */
public final class EconomyCommandsSupport {
    /**
     * Private so the class cannot be instantiated; it has no fields, and all of its behaviour sits
     * in the static registration method.
     */
    private EconomyCommandsSupport() {
        // Utility class
    }

    /**
     * Builds ten root nodes in turn (balance, bal, pay, eco, bank, bd, bw, exchange, baltop,
     * ledger) and registers each one as soon as it is built, always with an empty alias list. So
     * bal and the bd/bw shortcuts are separate registrations, not aliases. The handler parameters
     * are only captured by lambdas here, and none of them is called until a sender runs a command.
     * The ledger and leaderboard handlers are reached only through the suppliers handed to
     * executeLegacyCommand.
     */
    public static void registerEconomyCommands(Commands commands, RunestoneCore plugin,
            BalanceCommand BALANCE_COMMAND,
            PayCommand PAY_COMMAND,
            BankCommand BANK_COMMAND,
            EconomyCommand ECONOMY_COMMAND,
            ExchangeCommand EXCHANGE_COMMAND,
            BalTopCommand BALTOP_COMMAND,
            LedgerCommand LEDGER_COMMAND) {

        // The root requires runestonecore.economy, and a node that fails requires hides its whole
        // subtree, so a sender without it cannot reach history or player either. Bare /balance
        // dispatches an empty array. Brigadier takes a matching literal over an argument, so the
        // word history always reaches the history branch and never the player argument. The
        // history branches read isLedgerEnabled() inside their executes lambdas, so the flag is
        // checked on each run, not at registration.
        LiteralCommandNode<CommandSourceStack> balanceNode = Commands.literal("balance")
                .requires(listener -> listener.getSender().hasPermission("runestonecore.economy"))
                .executes(context -> CoreBrigadierRegistrar.dispatch(plugin, BALANCE_COMMAND, context.getSource().getSender(), "balance", new String[0]))
                .then(Commands.literal("history")
                        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(
                                plugin,
                                context.getSource().getSender(),
                                "balance",
                                new String[0],
                                "runestonecore.economy",
                                "Ledger",
                                CoreBrigadierRegistrar.isLedgerEnabled(),
                                true,
                                () -> LEDGER_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "balance", new String[0])
                        ))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> {
                                    // Held in a local so the supplier below calls LEDGER_COMMAND
                                    // with the same sender that is given to executeLegacyCommand.
                                    CommandSender sender = context.getSource().getSender();
                                    // integer(1) has already made the parser reject 0 and
                                    // negatives, so page is at least 1 here; it is turned back
                                    // into text because the handler takes String arguments, e.g.
                                    // /balance history 3 gives {"3"}.
                                    int page = IntegerArgumentType.getInteger(context, "page");
                                    // The same one-element array is built twice, once as the args
                                    // given to executeLegacyCommand and once inside the supplier
                                    // for LEDGER_COMMAND.onCommand; both must change together if
                                    // the layout changes. The label stays "balance" even though
                                    // the ledger handler runs.
                                    return CoreBrigadierRegistrar.executeLegacyCommand(
                                            plugin,
                                            sender,
                                            "balance",
                                            new String[]{String.valueOf(page)},
                                            "runestonecore.economy",
                                            "Ledger",
                                            CoreBrigadierRegistrar.isLedgerEnabled(),
                                            true,
                                            () -> LEDGER_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND, "balance", new String[]{String.valueOf(page)})
                                    );
                                })))
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(listener -> listener.getSender().hasPermission("runestonecore.balance.others"))
                        .suggests((context, builder) -> {
                            // Suggestions are only hints; the word argument accepts any single
                            // token, so offline or mistyped names still reach BALANCE_COMMAND.
                            CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
                            // buildFuture completes with whatever the helper has added to the
                            // builder by this point, so the helper has to add its suggestions
                            // before returning.
                            return builder.buildFuture();
                        })
                        .executes(context -> {
                            // This argument carries its own requires for
                            // runestonecore.balance.others, on top of the root permission, so
                            // looking up other players is hidden from senders who hold only the
                            // base permission.
                            CommandSender sender = context.getSource().getSender();
                            String playerName = StringArgumentType.getString(context, "player");
                            // Produces the one-argument form, e.g. /balance Steve dispatches
                            // {"Steve"} under the label balance.
                            return CoreBrigadierRegistrar.dispatch(plugin, BALANCE_COMMAND, sender, "balance", new String[]{playerName});
                        }))
                .build();
        // Registered with a description and no aliases; the literal name alone makes it /balance.
        commands.register(balanceNode, "Shows player's balance", Collections.emptyList());

        // Same structure as the balance tree; the only difference is that the label "bal" is
        // passed to dispatch, executeLegacyCommand and onCommand, so handlers see bal as the
        // label. A change to either tree has to be copied to the other.
        LiteralCommandNode<CommandSourceStack> balNode = Commands.literal("bal")
                .requires(listener -> listener.getSender().hasPermission("runestonecore.economy"))
                .executes(context -> CoreBrigadierRegistrar.dispatch(plugin, BALANCE_COMMAND, context.getSource().getSender(), "bal", new String[0]))
                .then(Commands.literal("history")
                        .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(
                                plugin,
                                context.getSource().getSender(),
                                "bal",
                                new String[0],
                                "runestonecore.economy",
                                "Ledger",
                                CoreBrigadierRegistrar.isLedgerEnabled(),
                                true,
                                () -> LEDGER_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "bal", new String[0])
                        ))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> {
                                    CommandSender sender = context.getSource().getSender();
                                    int page = IntegerArgumentType.getInteger(context, "page");
                                    // As in the balance tree, page is at least 1, and the label
                                    // given to both executeLegacyCommand and LEDGER_COMMAND is
                                    // "bal".
                                    return CoreBrigadierRegistrar.executeLegacyCommand(
                                            plugin,
                                            sender,
                                            "bal",
                                            new String[]{String.valueOf(page)},
                                            "runestonecore.economy",
                                            "Ledger",
                                            CoreBrigadierRegistrar.isLedgerEnabled(),
                                            true,
                                            () -> LEDGER_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND, "bal", new String[]{String.valueOf(page)})
                                    );
                                })))
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(listener -> listener.getSender().hasPermission("runestonecore.balance.others"))
                        .suggests((context, builder) -> {
                            CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
                            return builder.buildFuture();
                        })
                        .executes(context -> {
                            // The balance.others requirement on this argument keeps other-player
                            // lookups out of reach for senders without it.
                            CommandSender sender = context.getSource().getSender();
                            String playerName = StringArgumentType.getString(context, "player");
                            // e.g. /bal Steve dispatches {"Steve"} with label bal.
                            return CoreBrigadierRegistrar.dispatch(plugin, BALANCE_COMMAND, sender, "bal", new String[]{playerName});
                        }))
                .build();
        // Same description as /balance, but registered as its own root node.
        commands.register(balNode, "Shows player's balance", Collections.emptyList());

        // Neither the root nor the player argument has executes, so /pay or /pay Steve ends in
        // Brigadier's incomplete-command error and never reaches PAY_COMMAND; only the full
        // player-plus-amount form runs. doubleArg(0.01) makes the parser reject any amount below
        // 0.01 before the handler is called.
        LiteralCommandNode<CommandSourceStack> payNode = Commands.literal("pay")
                .requires(listener -> listener.getSender().hasPermission("runestonecore.economy"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            CommandSender sender = context.getSource().getSender();
                            // Leaving out the sender's own name changes only the suggestion list;
                            // the argument still accepts any typed word, the sender's name
                            // included, and passes it on.
                            CoreBrigadierRegistrar.suggestOnlinePlayersExcluding(builder, sender.getName());
                            return builder.buildFuture();
                        })
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                .executes(context -> {
                                    CommandSender sender = context.getSource().getSender();
                                    String playerName = StringArgumentType.getString(context, "player");
                                    double amount = DoubleArgumentType.getDouble(context, "amount");
                                    // Keeps the order of recipient then amount: /pay Steve 2.5
                                    // dispatches {"Steve", formatAmount(2.5)}.
                                    return CoreBrigadierRegistrar.dispatch(plugin, PAY_COMMAND, sender, "pay", new String[]{playerName, CoreBrigadierRegistrar.formatAmount(amount)});
                                })))
                .build();
        commands.register(payNode, "Send money to another player", Collections.emptyList());

        // The admin permission on the root gates every subcommand at once, and no branch repeats
        // it. Unlike pay and bank, give, take and set use doubleArg(0), so an amount of zero
        // parses. Bare /eco, or a subcommand with missing arguments, has no executes and fails
        // during parsing.
        LiteralCommandNode<CommandSourceStack> ecoNode = Commands.literal("eco")
                .requires(listener -> listener.getSender().hasPermission("runestonecore.economy.admin"))
                .then(Commands.literal("balance")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
                                    return builder.buildFuture();
                                })
                                .executes(context -> {
                                    CommandSender sender = context.getSource().getSender();
                                    String playerName = StringArgumentType.getString(context, "player");
                                    // The subcommand word is put back as the first element, so
                                    // ECONOMY_COMMAND gets the same layout as a typed command:
                                    // /eco balance Steve gives {"balance","Steve"}.
                                    return CoreBrigadierRegistrar.dispatch(plugin, ECONOMY_COMMAND, sender, "eco", new String[]{"balance", playerName});
                                })))
                .then(Commands.literal("give")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                                        .executes(context -> {
                                            CommandSender sender = context.getSource().getSender();
                                            String playerName = StringArgumentType.getString(context, "player");
                                            double amount = DoubleArgumentType.getDouble(context, "amount");
                                            // /eco give Steve 100 becomes
                                            // {"give","Steve",formatAmount(100.0)}; the
                                            // doubleArg(0) bound means the amount is never
                                            // negative here.
                                            return CoreBrigadierRegistrar.dispatch(plugin, ECONOMY_COMMAND, sender, "eco", new String[]{"give", playerName, CoreBrigadierRegistrar.formatAmount(amount)});
                                        }))))
                .then(Commands.literal("take")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                                        .executes(context -> {
                                            CommandSender sender = context.getSource().getSender();
                                            String playerName = StringArgumentType.getString(context, "player");
                                            double amount = DoubleArgumentType.getDouble(context, "amount");
                                            // Same three-element layout with "take" first; the
                                            // lower bound of 0 lets a take of 0 reach the handler.
                                            return CoreBrigadierRegistrar.dispatch(plugin, ECONOMY_COMMAND, sender, "eco", new String[]{"take", playerName, CoreBrigadierRegistrar.formatAmount(amount)});
                                        }))))
                .then(Commands.literal("set")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    CoreBrigadierRegistrar.suggestOnlinePlayers(builder);
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0))
                                        .executes(context -> {
                                            CommandSender sender = context.getSource().getSender();
                                            String playerName = StringArgumentType.getString(context, "player");
                                            double amount = DoubleArgumentType.getDouble(context, "amount");
                                            // A zero amount passes the bound, so {"set", player,
                                            // formatAmount(0.0)} reaches ECONOMY_COMMAND.
                                            return CoreBrigadierRegistrar.dispatch(plugin, ECONOMY_COMMAND, sender, "eco", new String[]{"set", playerName, CoreBrigadierRegistrar.formatAmount(amount)});
                                        }))))
                .build();
        commands.register(ecoNode, "Economy management commands", Collections.emptyList());

        // Bare /bank dispatches an empty array, and each subcommand literal is added back as the
        // first element. bank balance runs with or without a currency, giving one or two elements.
        // The deposit, withdraw and transfer amounts are bounded below at 0.01.
        LiteralCommandNode<CommandSourceStack> bankNode = Commands.literal("bank")
                .requires(listener -> listener.getSender().hasPermission("runestonecore.economy"))
                .executes(context -> CoreBrigadierRegistrar.dispatch(plugin, BANK_COMMAND, context.getSource().getSender(), "bank", new String[0]))
                .then(Commands.literal("balance")
                        .executes(context -> CoreBrigadierRegistrar.dispatch(plugin, BANK_COMMAND, context.getSource().getSender(), "bank", new String[]{"balance"}))
                        .then(Commands.argument("currency", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Currency suggestions come from the registrar, but the
                                    // argument accepts any word, so an unknown currency name still
                                    // reaches BANK_COMMAND.
                                    CoreBrigadierRegistrar.suggestCurrencies(builder);
                                    return builder.buildFuture();
                                })
                                .executes(context -> {
                                    CommandSender sender = context.getSource().getSender();
                                    String currency = StringArgumentType.getString(context, "currency");
                                    // /bank balance gold gives {"balance","gold"}; without the
                                    // currency the branch above sends just {"balance"}.
                                    return CoreBrigadierRegistrar.dispatch(plugin, BANK_COMMAND, sender, "bank", new String[]{"balance", currency});
                                })))
                .then(Commands.literal("deposit")
                        .then(Commands.argument("currency", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    CoreBrigadierRegistrar.suggestCurrencies(builder);
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                        .executes(context -> {
                                            CommandSender sender = context.getSource().getSender();
                                            String currency = StringArgumentType.getString(context, "currency");
                                            double amount = DoubleArgumentType.getDouble(context, "amount");
                                            // /bank deposit gold 10 gives
                                            // {"deposit","gold",formatAmount(10.0)}, the same
                                            // array the bd shortcut builds.
                                            return CoreBrigadierRegistrar.dispatch(plugin, BANK_COMMAND, sender, "bank", new String[]{"deposit", currency, CoreBrigadierRegistrar.formatAmount(amount)});
                                        }))))
                .then(Commands.literal("withdraw")
                        .then(Commands.argument("currency", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    CoreBrigadierRegistrar.suggestCurrencies(builder);
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                        .executes(context -> {
                                            CommandSender sender = context.getSource().getSender();
                                            String currency = StringArgumentType.getString(context, "currency");
                                            double amount = DoubleArgumentType.getDouble(context, "amount");
                                            // Mirrors deposit with "withdraw" first; the bw
                                            // shortcut builds the same array.
                                            return CoreBrigadierRegistrar.dispatch(plugin, BANK_COMMAND, sender, "bank", new String[]{"withdraw", currency, CoreBrigadierRegistrar.formatAmount(amount)});
                                        }))))
                .then(Commands.literal("transfer")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    CommandSender sender = context.getSource().getSender();
                                    // As with pay, only the suggestion list leaves out the sender;
                                    // a typed own name still parses.
                                    CoreBrigadierRegistrar.suggestOnlinePlayersExcluding(builder, sender.getName());
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("currency", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            CoreBrigadierRegistrar.suggestCurrencies(builder);
                                            return builder.buildFuture();
                                        })
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                                .executes(context -> {
                                                    CommandSender sender = context.getSource().getSender();
                                                    String playerName = StringArgumentType.getString(context, "player");
                                                    String currency = StringArgumentType.getString(context, "currency");
                                                    double amount = DoubleArgumentType.getDouble(context, "amount");
                                                    // Argument order is player, currency, amount in both
                                                    // the syntax and the array: /bank transfer Steve
                                                    // gold 5 gives
                                                    // {"transfer","Steve","gold",formatAmount(5.0)}.
                                                    return CoreBrigadierRegistrar.dispatch(plugin, BANK_COMMAND, sender, "bank", new String[]{"transfer", playerName, currency, CoreBrigadierRegistrar.formatAmount(amount)});
                                                })))))
                .then(Commands.literal("top")
                        .executes(context -> CoreBrigadierRegistrar.dispatch(plugin, BANK_COMMAND, context.getSource().getSender(), "bank", new String[]{"top"}))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> {
                                    CommandSender sender = context.getSource().getSender();
                                    int page = IntegerArgumentType.getInteger(context, "page");
                                    // /bank top alone gives {"top"}, /bank top 2 gives
                                    // {"top","2"}, and pages below 1 are refused by integer(1).
                                    return CoreBrigadierRegistrar.dispatch(plugin, BANK_COMMAND, sender, "bank", new String[]{"top", String.valueOf(page)});
                                })))
                .build();
        commands.register(bankNode, "Bank commands", Collections.emptyList());

        // Dispatches under the label "bank" with "deposit" prepended, so /bd gold 10 and /bank
        // deposit gold 10 both become {"deposit","gold",formatAmount(10.0)} and reach BANK_COMMAND
        // identically. It needs the base economy permission, like /bank.
        LiteralCommandNode<CommandSourceStack> bdNode = Commands.literal("bd")
                .requires(listener -> listener.getSender().hasPermission("runestonecore.economy"))
                .then(Commands.argument("currency", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            CoreBrigadierRegistrar.suggestCurrencies(builder);
                            return builder.buildFuture();
                        })
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                .executes(context -> {
                                    CommandSender sender = context.getSource().getSender();
                                    String currency = StringArgumentType.getString(context, "currency");
                                    double amount = DoubleArgumentType.getDouble(context, "amount");
                                    return CoreBrigadierRegistrar.dispatch(plugin, BANK_COMMAND, sender, "bank", new String[]{"deposit", currency, CoreBrigadierRegistrar.formatAmount(amount)});
                                })))
                .build();
        commands.register(bdNode, "Shortcut for /bank deposit", Collections.emptyList());

        // Same pattern as bd with "withdraw": /bw gold 3 arrives as
        // {"withdraw","gold",formatAmount(3.0)} under label "bank".
        LiteralCommandNode<CommandSourceStack> bwNode = Commands.literal("bw")
                .requires(listener -> listener.getSender().hasPermission("runestonecore.economy"))
                .then(Commands.argument("currency", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            CoreBrigadierRegistrar.suggestCurrencies(builder);
                            return builder.buildFuture();
                        })
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                .executes(context -> {
                                    CommandSender sender = context.getSource().getSender();
                                    String currency = StringArgumentType.getString(context, "currency");
                                    double amount = DoubleArgumentType.getDouble(context, "amount");
                                    return CoreBrigadierRegistrar.dispatch(plugin, BANK_COMMAND, sender, "bank", new String[]{"withdraw", currency, CoreBrigadierRegistrar.formatAmount(amount)});
                                })))
                .build();
        commands.register(bwNode, "Shortcut for /bank withdraw", Collections.emptyList());

        // The root holds two literals, help and rates, beside the from argument. Because Brigadier
        // prefers matching literals, the words help and rates always select those branches and are
        // never read as a source currency. Bare /exchange dispatches an empty array.
        LiteralCommandNode<CommandSourceStack> exchangeNode = Commands.literal("exchange")
                .requires(listener -> listener.getSender().hasPermission("runestonecore.economy"))
                .executes(context -> CoreBrigadierRegistrar.dispatch(plugin, EXCHANGE_COMMAND, context.getSource().getSender(), "exchange", new String[0]))
                .then(Commands.literal("help")
                        .executes(context -> CoreBrigadierRegistrar.dispatch(plugin, EXCHANGE_COMMAND, context.getSource().getSender(), "exchange", new String[]{"help"})))
                .then(Commands.literal("rates")
                        .executes(context -> CoreBrigadierRegistrar.dispatch(plugin, EXCHANGE_COMMAND, context.getSource().getSender(), "exchange", new String[]{"rates"}))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> {
                                    CommandSender sender = context.getSource().getSender();
                                    int page = IntegerArgumentType.getInteger(context, "page");
                                    // /exchange rates 2 gives {"rates","2"}; the page must be at
                                    // least 1.
                                    return CoreBrigadierRegistrar.dispatch(plugin, EXCHANGE_COMMAND, sender, "exchange", new String[]{"rates", String.valueOf(page)});
                                })))
                .then(Commands.argument("from", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            CoreBrigadierRegistrar.suggestCurrencies(builder);
                            return builder.buildFuture();
                        })
                        .then(Commands.argument("to", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Both currency arguments draw on the same suggestion list,
                                    // and the tree itself places no rule linking from and to.
                                    CoreBrigadierRegistrar.suggestCurrencies(builder);
                                    return builder.buildFuture();
                                })
                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                        .executes(context -> {
                                            CommandSender sender = context.getSource().getSender();
                                            String from = StringArgumentType.getString(context, "from");
                                            String to = StringArgumentType.getString(context, "to");
                                            double amount = DoubleArgumentType.getDouble(context, "amount");
                                            // No subcommand word is added here, so the array
                                            // starts with the source currency. For example,
                                            // /exchange gold silver 4 gives
                                            // {"gold","silver",formatAmount(4.0)}, which differs
                                            // from the help and rates forms only in its first
                                            // element.
                                            return CoreBrigadierRegistrar.dispatch(plugin, EXCHANGE_COMMAND, sender, "exchange", new String[]{from, to, CoreBrigadierRegistrar.formatAmount(amount)});
                                        }))))
                .build();
        commands.register(exchangeNode, "Currency exchange commands", Collections.emptyList());

        // The leaderboard goes through executeLegacyCommand with the name "BalTop" and
        // isBalTopEnabled(), which is read each time the command runs. BALTOP_COMMAND.onCommand
        // appears only inside the supplier, so the handler runs only if the registrar invokes that
        // supplier.
        LiteralCommandNode<CommandSourceStack> baltopNode = Commands.literal("baltop")
                .requires(listener -> listener.getSender().hasPermission("runestonecore.economy"))
                .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(
                        plugin,
                        context.getSource().getSender(),
                        "baltop",
                        new String[0],
                        "runestonecore.economy",
                        "BalTop",
                        CoreBrigadierRegistrar.isBalTopEnabled(),
                        true,
                        () -> BALTOP_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "baltop", new String[0])
                ))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(context -> {
                            CommandSender sender = context.getSource().getSender();
                            int page = IntegerArgumentType.getInteger(context, "page");
                            // /baltop 2 gives {"2"}; the same array is built once for
                            // executeLegacyCommand and again inside the supplier, so both must
                            // stay in step.
                            return CoreBrigadierRegistrar.executeLegacyCommand(
                                    plugin,
                                    sender,
                                    "baltop",
                                    new String[]{String.valueOf(page)},
                                    "runestonecore.economy",
                                    "BalTop",
                                    CoreBrigadierRegistrar.isBalTopEnabled(),
                                    true,
                                    () -> BALTOP_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND, "baltop", new String[]{String.valueOf(page)})
                            );
                        }))
                .build();
        commands.register(baltopNode, "Show bank leaderboard", Collections.emptyList());

        // Unlike the other roots, ledger has no requires, so Brigadier offers the node to every
        // sender. runestonecore.economy appears here only as an argument to executeLegacyCommand,
        // and the label passed on is "ledger".
        LiteralCommandNode<CommandSourceStack> ledgerNode = Commands.literal("ledger")
                .executes(context -> CoreBrigadierRegistrar.executeLegacyCommand(
                        plugin,
                        context.getSource().getSender(),
                        "ledger",
                        new String[0],
                        "runestonecore.economy",
                        "Ledger",
                        CoreBrigadierRegistrar.isLedgerEnabled(),
                        true,
                        () -> LEDGER_COMMAND.onCommand(context.getSource().getSender(), CoreBrigadierRegistrar.DUMMY_COMMAND, "ledger", new String[0])
                ))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(context -> {
                            CommandSender sender = context.getSource().getSender();
                            int page = IntegerArgumentType.getInteger(context, "page");
                            // /ledger 4 passes {"4"} to both executeLegacyCommand and
                            // LEDGER_COMMAND.onCommand; a page of 0 or below is refused by
                            // integer(1) before this runs.
                            return CoreBrigadierRegistrar.executeLegacyCommand(
                                    plugin,
                                    sender,
                                    "ledger",
                                    new String[]{String.valueOf(page)},
                                    "runestonecore.economy",
                                    "Ledger",
                                    CoreBrigadierRegistrar.isLedgerEnabled(),
                                    true,
                                    () -> LEDGER_COMMAND.onCommand(sender, CoreBrigadierRegistrar.DUMMY_COMMAND, "ledger", new String[]{String.valueOf(page)})
                            );
                        }))
                .build();
        commands.register(ledgerNode, "View transaction history", Collections.emptyList());
    }
}
