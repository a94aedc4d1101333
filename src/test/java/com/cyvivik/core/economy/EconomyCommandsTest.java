/*
 * Each test boots a freshly wiped server, joins players and waits for their background loads, then
 * seeds money with the console's eco give. It runs commands and matches substrings of what came
 * back: for a player only the lines received during that command, for the console only its
 * prefixed lines. Two tests close and restart on the same data. They check that money given to an
 * offline player is saved, and that a quit landing before a wallet load applies keeps both
 * currencies.
 */
package com.cyvivik.core.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The economy commands as players and the console run them: balance, pay, eco, bank, exchange, baltop, ledger. */
class EconomyCommandsTest {

    /** Joins, then lets the plug-in's background loads (wallet, player data, bank) finish and apply. */
    static Player join(TestServer server, String name, String... permissions) {
        Player player = server.join(name, false, permissions);
        settle(server);
        return player;
    }

    /**
     * Waits at most 5 seconds for the common pool to go quiet, then advances a single tick so
     * results handed back to the main thread apply; TestServer.settle advances five.
     */
    static void settle(TestServer server) {
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
        server.tick(1);
    }

    /**
     * Each text only has to appear inside some line, so prefixes, colours or surrounding words do
     * not matter; a failure lists every line that was searched.
     */
    static void shows(List<String> lines, String... texts) {
        for (String t : texts) assertTrue(lines.stream().anyMatch(l -> l.contains(t)), () -> t + " not in " + lines);
    }

    @Test
    void balanceInEveryCurrencyOthersAndHistory() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            Player bob = join(server, "Bob", "runestonecore.balance.others");
            server.console("eco give Ann 42");
            shows(server.run(ann, "balance"), "Gold: ⛁42.00", "Runic Shards: 0.00✦");
            shows(server.run(ann, "bal"), "Gold: ⛁42.00");
            shows(server.run(bob, "balance Ann"), "Ann's balances:", "Gold: ⛁42.00");
            // Ann lacks runestonecore.balance.others, and naming another player is answered as an
            // argument error.
            shows(server.run(ann, "balance Bob"), "Incorrect argument");
            shows(server.run(bob, "balance Nobody"), "Player not found: Nobody");
            shows(server.run(ann, "balance history"), "+ ⛁42.00 (admin grant)");
        }
    }

    @Test
    void payMovesMoneyBetweenWallets() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            Player bob = join(server, "Bob");
            server.console("eco give Ann 20");
            shows(server.run(ann, "pay Bob 5"), "Paid ⛁ 5.00 to Bob");
            // Bob's message arrives during Ann's command, so his whole received history is
            // searched instead of a run() result.
            shows(bob.getReceived(), "Received ⛁ 5.00 from Ann");
            shows(server.run(ann, "balance"), "Gold: ⛁15.00");
            shows(server.run(bob, "balance"), "Gold: ⛁5.00");
        }
    }

    @Test
    void ecoBalanceGiveTakeSet() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            shows(server.console("eco give Ann 10"), "Gave ⛁10.00 to Ann. New balance: ⛁10.00");
            shows(server.console("eco take Ann 2.5"), "Took ⛁2.50 from Ann. New balance: ⛁7.50");
            shows(server.console("eco set Ann 30"), "Set Ann's balance to ⛁30.00");
            shows(server.console("eco balance Ann"), "Ann's balance: ⛁30.00");
            // The set is recorded as the difference from the balance at that moment: after give 10
            // and take 2.5 the balance is 7.50, so setting 30 logs +22.50.
            shows(server.run(ann, "balance history"), "- ⛁2.50 (admin take)", "+ ⛁22.50 (admin set)");
            // Ann joined without op, so the eco command is unknown to her.
            shows(server.run(ann, "eco give Ann 5"), "Unknown command");
        }
    }

    @Test
    void bankDepositWithdrawTransferTopAndShortcuts() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            Player bob = join(server, "Bob");
            server.console("eco give Ann 100");
            shows(server.run(ann, "bank deposit gold 40"), "New balance: ⛁40.00");
            shows(server.run(ann, "bw gold 10"), "Withdrew ⛁10.00 gold");
            shows(server.run(ann, "bd gold 5"), "New balance: ⛁35.00");
            shows(server.run(ann, "bank transfer Bob gold 15"), "Transferred ⛁15.00 gold to Bob. New balance: ⛁20.00");
            shows(server.run(bob, "bank balance gold"), "Your gold balance: ⛁15.00");
            shows(server.run(ann, "bank balance"), "Your gold balance: ⛁20.00");
            // Trace: 100 in the wallet, deposit 40 leaves 60, withdraw 10 gives 70, deposit 5
            // gives 65; the bank goes 40, 30, 35, then 20 after the transfer, which leaves the
            // wallet untouched.
            shows(server.run(ann, "balance"), "Gold: ⛁65.00");
            shows(server.run(bob, "bank top 1"), "1. Ann - ⛁20.00", "2. Bob - ⛁15.00");
        }
    }

    @Test
    void exchangeAtTheConfiguredRates() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            server.console("eco give Ann 50");
            shows(server.run(ann, "exchange help"), "/exchange <from> <to> <amount>");
            shows(server.run(ann, "exchange rates 1"), "1 gold = 0.1 runic_shards", "1 runic_shards = 10 gold");
            shows(server.run(ann, "exchange gold runic_shards 20"), "Exchanged ⛁20.00 for 2.00✦");
            // At 10 gold per shard, 20 gold buys 2.00 shards and 1 shard returns 10 gold, so the
            // wallet ends at 50 − 20 + 10 = 40 gold and 1 shard.
            shows(server.run(ann, "exchange runic_shards gold 1"), "Exchanged 1.00✦ for ⛁10.00");
            shows(server.run(ann, "balance"), "Gold: ⛁40.00", "Runic Shards: 1.00✦");
        }
    }

    @Test
    void baltopAndLedger() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            join(server, "Bob");
            server.console("eco give Ann 5");
            server.console("eco give Bob 9");
            // Ranked by balance, highest first; this list puts a space after the symbol, unlike
            // the balance lines.
            shows(server.run(ann, "baltop"), "1. Bob - ⛁ 9.00", "2. Ann - ⛁ 5.00");
            // Only Ann's own grant is counted, so one page holds the single entry.
            shows(server.run(ann, "ledger 1"), "Page 1/1 (1 total)", "+ ⛁5.00 (admin grant)");
        }
    }

    /** Refusals leave every wallet and bank account as it was. */
    @Test
    void refusalsOfBoundsFundsUnknownPlayersAndCurrencies() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            join(server, "Bob");
            server.console("eco give Ann 10");
            server.run(ann, "bank deposit gold 4");
            // Setup leaves 6 gold in the wallet and 4 in the bank; each refusal below asks for
            // more than one of these holds, or names something unknown.
            shows(server.run(ann, "pay Bob 0.001"), "Double must not be less than 0.01");
            shows(server.run(ann, "pay Bob 7"), "Insufficient funds. Your balance: ⛁ 6.00");
            shows(server.run(ann, "pay Nobody 1"), "Player not found or not online: Nobody");
            shows(server.run(ann, "pay Ann 1"), "You can't pay yourself");
            shows(server.run(ann, "bank deposit gold 7"), "Insufficient funds in wallet.");
            shows(server.run(ann, "bank deposit copper 1"), "Currency not found: copper");
            shows(server.run(ann, "bank withdraw gold 5"), "Insufficient funds in bank.");
            shows(server.run(ann, "bank transfer Bob gold 5"), "Transfer failed");
            shows(server.run(ann, "exchange gold copper 1"), "No exchange rate from gold to copper");
            shows(server.run(ann, "exchange runic_shards gold 1"), "Insufficient funds. Your balance: 0.00✦");
            shows(server.console("eco take Ann 7"), "Insufficient funds");
            shows(server.console("eco give Nobody 1"), "Player not found: Nobody");
            // Both balances are unchanged by all the refusals above.
            shows(server.run(ann, "balance"), "Gold: ⛁6.00", "Runic Shards: 0.00✦");
            shows(server.run(ann, "bank balance gold"), "⛁4.00");
        }
    }

    @Test
    void moneyGivenToAnOfflinePlayerAfterARestartIsKept() {
        try (TestServer server = TestServer.fresh()) {
            Player bob = join(server, "Bob");
            server.console("eco give Bob 10");
            // Bob leaves while holding 10 gold, and the settle lets the quit's background work
            // finish before the server stops.
            standin.Host.quit(bob);
            settle(server);
        }
        try (TestServer server = TestServer.restart()) {
            // Bob has not joined this server, so the grant works on his saved wallet: 10 + 5 = 15.
            shows(server.console("eco give Bob 5"), "Gave ⛁5.00 to Bob. New balance: ⛁15.00");
            settle(server);
        }
        // The third start shows the offline grant was written, not only held in memory.
        try (TestServer server = TestServer.restart()) {
            Player bob = join(server, "Bob");
            shows(server.run(bob, "balance"), "Gold: ⛁15.00");
        }
    }

    @Test
    void quittingBeforeTheWalletLoadsKeepsTheSavedCurrencies() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            server.console("eco give Ann 50");
            // Ann now holds 30 gold and 2.00 shards when she quits.
            shows(server.run(ann, "exchange gold runic_shards 20"), "Exchanged ⛁20.00 for 2.00✦");
            standin.Host.quit(ann);
            settle(server);
            // Back and gone again before the wallet load is applied on the next tick.
            standin.Host.quit(standin.Host.join("Ann", false, List.of()));
            settle(server);
            ann = join(server, "Ann");
            // The saved 30 gold and 2.00 shards must survive the quit that came before the wallet
            // load applied.
            shows(server.run(ann, "balance"), "Gold: ⛁30.00", "Runic Shards: 2.00✦");
        }
    }
}
