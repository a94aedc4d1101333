/*
 * Drives the economy through a live TestServer, where players are joined and acted on by chat and
 * console commands. Results are read back from command replies, the saved YAML files, the economy
 * log folder and the Vault Economy service. The join, settle and shows helpers come from
 * EconomyCommandsTest. The plug-in's API and event classes sit in the plug-in's own class loader,
 * so the last test loads them by name and calls them by reflection. Each server is closed by
 * try-with-resources, and the persistence test reopens the same data folder with
 * TestServer.restart.
 */
package com.cyvivik.core.economy;

import static com.cyvivik.core.economy.EconomyCommandsTest.join;
import static com.cyvivik.core.economy.EconomyCommandsTest.settle;
import static com.cyvivik.core.economy.EconomyCommandsTest.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Bank interest, persistence and logs, the Vault provider and RunestoneEconomyAPI with its events. */
class EconomyServicesTest {

    @Test
    void bankInterestAtEachCurrencysRateAfterAPeriod() {
        // The override map shortens the interest period to one minute, so the test can reach the
        // payout by ticking instead of waiting.
        try (TestServer server = TestServer.fresh(Map.of("economy.bank.interest.period_minutes", 1))) {
            Player ann = join(server, "Ann");
            server.console("eco give Ann 240");
            // Ann's 240 gold becomes 0 in the wallet: 200 is exchanged, at the 10 to 1 rate the
            // next test also shows, giving 20 shards, and the other 40 is banked.
            server.run(ann, "exchange gold runic_shards 200");
            server.run(ann, "bank deposit gold 40");
            server.run(ann, "bank deposit runic_shards 20");
            // At 1150 ticks, just short of one minute at 20 ticks a second, no interest has been
            // paid yet. The next 50 ticks complete the period.
            server.tick(1150);
            shows(server.run(ann, "bank balance gold"), "⛁40.00");
            server.tick(50);
            // one period: 1% of 40 and 0.5% of 20, less the 10% interest tax
            shows(server.run(ann, "bank balance gold"), "⛁40.36");
            // Shards: 20 × 0.5% = 0.10, less 0.01 tax, gives 20.09.
            shows(server.run(ann, "bank balance runic_shards"), "20.09✦");
            List<String> ledger = server.run(ann, "balance history");
            // Exactly one gold tax line of 0.04 must appear, so the period was paid once and not
            // twice.
            assertEquals(1, ledger.stream().filter(l -> l.contains("- ⛁0.04 (tax paid)")).count(), ledger::toString);
        }
    }

    @Test
    void walletsAndBanksSurviveQuitJoinAndRestartAndTheLogIsWritten() throws Exception {
        // money given while the player is offline is kept too
        File data;
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            // 100 given, 40 banked and 20 exchanged for 2 shards leaves 40 gold in the wallet.
            server.console("eco give Ann 100");
            server.run(ann, "bank deposit gold 40");
            server.run(ann, "exchange gold runic_shards 20");
            // Settling after the quit lets the player's record be written to playerdata.yml before
            // it is read.
            Host.quit(ann);
            settle(server);
            data = server.dataFolder();
            String record = "players." + ann.getUniqueId();
            // firstJoin is read before the offline give, so the check below can prove the give
            // kept it unchanged.
            long firstJoin = YamlConfiguration.loadConfiguration(new File(data, "playerdata.yml")).getLong(record + ".firstJoin");
            server.console("eco give Ann 5");
            settle(server);
            // the offline give keeps the saved record, with the new balance
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(data, "playerdata.yml"));
            // The bank still holds 40, and the wallet is 40 + 5 = 45.
            assertEquals(List.of(firstJoin, 40.0, 45.0), List.of(saved.getLong(record + ".firstJoin"),
                    saved.getDouble(record + ".bankBalances.gold"), saved.getDouble(record + ".balance")));
            ann = join(server, "Ann");
            shows(server.run(ann, "balance"), "Gold: ⛁45.00", "Runic Shards: 2.00✦");
            shows(server.run(ann, "bank balance gold"), "⛁40.00");
            // the server stops while Ann is online: her bank is kept as after a quit
            server.run(ann, "bank deposit gold 5");
        }
        // The log is read only after the try block has closed the server, and exactly one log file
        // must exist.
        File[] logs = new File(data, "logs/economy").listFiles();
        assertTrue(logs != null && logs.length == 1, "one economy log file");
        shows(Files.readAllLines(logs[0].toPath()), "ADMIN_GRANT", "BANK_DEPOSIT", "EXCHANGE_DEPOSIT");
        try (TestServer server = TestServer.restart()) {
            Player ann = join(server, "Ann");
            // After the restart, each player's currency data lives in a per-UUID file under
            // data/currency.
            assertTrue(new File(data, "data/currency/" + ann.getUniqueId() + ".yml").isFile());
            shows(server.run(ann, "balance"), "Gold: ⛁40.00", "Runic Shards: 2.00✦");
            shows(server.run(ann, "bank balance gold"), "⛁45.00");
        }
    }

    @Test
    void vaultProviderWorksOnTheSameWallets() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            // The provider comes from Bukkit's ServicesManager, so these calls use the same
            // wallets as the /balance command.
            Economy eco = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            assertEquals(ResponseType.SUCCESS, eco.depositPlayer(ann, 30).type);
            // The check sits at the edge: has is true at exactly the balance of 30 and false at
            // 31.
            assertTrue(eco.has(ann, 30));
            assertFalse(eco.has(ann, 31));
            assertEquals("Insufficient funds", eco.withdrawPlayer(ann, 50).errorMessage);
            // The failed 50 withdrawal changed nothing, so 30 − 10 leaves 20.
            assertEquals(20.0, eco.withdrawPlayer(ann, 10).balance);
            server.console("eco give Ann 5");
            // The console give and the lookup by name reach the same wallet: 20 + 5 = 25.
            assertEquals(25.0, eco.getBalance("Ann"));
            shows(server.run(ann, "balance"), "Gold: ⛁25.00");
            // Vault bank calls below address Ann's bank by her UUID string. The name passed to
            // createBank is not used for that.
            String bank = ann.getUniqueId().toString();
            assertEquals(ResponseType.SUCCESS, eco.createBank("any", ann).type);
            assertEquals(5.0, eco.bankDeposit(bank, 5).balance);
            // Withdrawing 6 from a bank holding 5 must fail.
            assertEquals(ResponseType.FAILURE, eco.bankWithdraw(bank, 6).type);
            assertEquals(ResponseType.FAILURE, eco.bankBalance("nope").type);
            // A deposit through the Vault bank shows up as Ann's gold bank balance.
            shows(server.run(ann, "bank balance gold"), "⛁5.00");
        }
    }

    @Test
    void economyApiAndItsEvents() throws Exception {
        try (TestServer server = TestServer.fresh()) {
            Player ann = join(server, "Ann");
            Player bob = join(server, "Bob");
            ClassLoader plugin = server.standIn().plugin().getClass().getClassLoader();
            List<String> events = new ArrayList<>();
            // Each listener records the event's simple class name and its getAmount value, read by
            // reflection. They listen at MONITOR and are registered under the Vault plug-in as
            // owner.
            for (String e : new String[] {"EconomyDepositEvent", "EconomyWithdrawEvent", "EconomyTransferEvent"}) {
                Class<? extends Event> type = plugin.loadClass("com.cyvivik.core.economy.events." + e).asSubclass(Event.class);
                Bukkit.getPluginManager().registerEvent(type, new Listener() {}, EventPriority.MONITOR, (l, ev) -> {
                    try {
                        events.add(e + " " + ev.getClass().getMethod("getAmount").invoke(ev));
                    } catch (ReflectiveOperationException x) {
                        throw new IllegalStateException(x);
                    }
                }, Bukkit.getPluginManager().getPlugin("Vault"));
            }
            Class<?> api = plugin.loadClass("com.cyvivik.core.api.RunestoneEconomyAPI");
            Method deposit = api.getMethod("deposit", UUID.class, String.class, double.class, String.class);
            Method withdraw = api.getMethod("withdraw", UUID.class, String.class, double.class, String.class);
            Method transfer = api.getMethod("transfer", UUID.class, UUID.class, String.class, double.class, String.class);
            deposit.invoke(null, bob.getUniqueId(), "runic_shards", 3.0, "quest");
            withdraw.invoke(null, bob.getUniqueId(), "runic_shards", 0.5, "shop");
            transfer.invoke(null, bob.getUniqueId(), ann.getUniqueId(), "runic_shards", 1.0, "gift");
            // Bob's shards: 3 − 0.5 − 1 = 1.5.
            assertEquals(1.5, api.getMethod("getBalance", UUID.class, String.class).invoke(null, bob.getUniqueId(), "runic_shards"));
            shows(server.run(ann, "balance"), "Runic Shards: 1.00✦");
            // The transfer fires a withdraw event, then a deposit event, then the transfer event
            // itself.
            assertEquals(List.of("EconomyDepositEvent 3.0", "EconomyWithdrawEvent 0.5", "EconomyWithdrawEvent 1.0",
                    "EconomyDepositEvent 1.0", "EconomyTransferEvent 1.0"), events);
            // the four-argument transfer, in the primary currency, as the Vault bridge calls it
            server.console("eco give Ann 8");
            Economy eco = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            // transfer is looked up on the provider's own class, which takes two OfflinePlayers
            // and an amount.
            eco.getClass().getMethod("transfer", OfflinePlayer.class, OfflinePlayer.class, double.class).invoke(eco, ann, bob, 3.0);
            shows(server.run(bob, "balance"), "Gold: ⛁3.00");
            // The currency ids come back in this order, with gold first.
            assertEquals(List.of("gold", "runic_shards"), new ArrayList<>((java.util.Collection<?>) api.getMethod("getCurrencyIds").invoke(null)));
            Object primary = api.getMethod("getPrimaryCurrency").invoke(null);
            assertEquals("gold", primary.getClass().getMethod("getId").invoke(primary));
            // An unknown currency and a zero amount must both be refused. Reflection wraps the
            // IllegalArgumentException in an InvocationTargetException.
            for (Object[] bad : new Object[][] {{"copper", 1.0}, {"gold", 0.0}}) {
                InvocationTargetException e = assertThrows(InvocationTargetException.class,
                        () -> deposit.invoke(null, ann.getUniqueId(), bad[0], bad[1], "x"));
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
    }
}
