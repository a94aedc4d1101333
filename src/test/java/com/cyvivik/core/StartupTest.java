/*
 * Boots the plug-in on a freshly wiped data folder and checks the log for a successful start with
 * no exception or failed initialization. It then grants a player 42 gold and reads it back, and
 * restarts on the same data to show that the wallet is written on stop and loaded again.
 */
package com.cyvivik.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The plug-in starts with every subsystem, serves a player, stops with its data saved and reads it back. */
class StartupTest {

    @Test
    void startJoinBalanceStopAndRestart() {
        File wallet;
        try (TestServer server = TestServer.fresh()) {
            assertTrue(server.output().stream().anyMatch(l -> l.contains("All subsystems initialized successfully")));
            assertTrue(server.output().stream().noneMatch(l -> l.contains("Exception") || l.contains("Failed to initialize")),
                    () -> String.join("\n", server.output()));
            Player ann = server.join("Ann", false);
            server.settle();
            server.console("eco give Ann 42");
            List<String> balance = server.run(ann, "balance");
            assertTrue(balance.stream().anyMatch(l -> l.contains("42.00")), balance::toString);
            wallet = new File(server.dataFolder(), "data/currency/" + ann.getUniqueId() + ".yml");
        }
        // Only closing the first server stops the plug-in, so the wallet file is checked after the
        // try block rather than inside it.
        assertTrue(wallet.isFile(), "the wallet is saved on stop");

        // restart() does not wipe the data, so this server has to read Ann's 42.00 back from the
        // file the first one saved.
        try (TestServer server = TestServer.restart()) {
            Player ann = server.join("Ann", false);
            server.settle();
            List<String> balance = server.run(ann, "balance");
            assertTrue(balance.stream().anyMatch(l -> l.contains("42.00")), () -> String.join("\n", server.output()));
        }
    }
}
