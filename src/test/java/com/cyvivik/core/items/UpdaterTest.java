/*
 * Starts a HangarStandIn that reports a chosen latest version and serves fixed jar bytes, and
 * points updater.hangar_url at it. It then checks what a fresh TestServer at version 1.0.0 does:
 * the log line, a single notice to an admin, the file written to the update folder, and the exact
 * requests sent. versionComparison calls the private compareVersions by reflection on an
 * UpdaterSubsystem built with null.
 */
package com.cyvivik.core.items;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import com.cyvivik.core.bootstrap.subsystems.UpdaterSubsystem;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.hangar.HangarStandIn;

/** The updater asks the stand-in Hangar (updater.hangar_url), never the real one. */
class UpdaterTest {
    /**
     * These are the bytes HangarStandIn serves, and the downloaded file must equal them byte for
     * byte.
     */
    private static final byte[] JAR = "the 1.2.0 jar".getBytes();

    @Test
    void newerReleaseIsLoggedToldOnceAndDownloaded() throws Exception {
        // hangar.url() supplies the address the updater is configured with, so the server under
        // test never contacts anything else.
        try (HangarStandIn hangar = HangarStandIn.start(0, "1.2.0", JAR);
             TestServer server = TestServer.fresh(Map.of("updater.enabled", true, "updater.hangar_url", hangar.url()))) {
            // The line is already in the output right after TestServer.fresh returns, so the check
            // runs during startup.
            assertTrue(server.output().contains("[RunestoneCore] [Info] [Updater] Update available for RunestoneCore: current=1.0.0, latest=1.2.0"));
            Player ann = server.join("Ann", true);
            Player bob = server.join("Bob", false);
            Player cid = server.join("Cid", true);
            String notice = "[Runestone] Update available for RunestoneCore: 1.0.0 → 1.2.0. Restart to apply.";
            assertTrue(ann.getReceived().contains(notice));
            // Cid joins with true like Ann but gets no notice, and neither does Bob. The notice
            // goes out once, to the first such player.
            assertFalse(bob.getReceived().contains(notice) || cid.getReceived().contains(notice), "told once");
            File[] update = server.standIn().server().getUpdateFolderFile().listFiles();
            assertEquals(1, update.length);
            assertArrayEquals(JAR, Files.readAllBytes(update[0].toPath()));
            List<String> asked = hangar.requests();
            // Exactly two requests are sent, in order: the latest-release query, then the download
            // of the version it named.
            assertTrue(asked.size() == 2 && asked.get(0).endsWith("/latestrelease") && asked.get(1).endsWith("/versions/1.2.0/download"), asked::toString);
        }
    }

    @Test
    void equalOrOlderReleaseChangesNothing() throws Exception {
        // Both an equal and an older latest version must leave everything untouched.
        for (String latest : new String[] {"1.0.0", "0.9.9"}) {
            try (HangarStandIn hangar = HangarStandIn.start(0, latest, JAR);
                 TestServer server = TestServer.fresh(Map.of("updater.enabled", true, "updater.hangar_url", hangar.url()))) {
                Player ann = server.join("Ann", true);
                // Only the latest-release query is sent, and no download follows.
                assertTrue(hangar.requests().size() == 1 && hangar.requests().get(0).endsWith("/latestrelease"), hangar.requests()::toString);
                assertTrue(server.output().stream().noneMatch(l -> l.contains("Update available")));
                assertTrue(ann.getReceived().stream().noneMatch(l -> l.contains("Update available")));
                // The update folder is not even created when there is nothing newer.
                assertFalse(server.standIn().server().getUpdateFolderFile().exists());
            }
        }
    }

    /** Dotted parts compare as numbers, missing parts count as 0 and letters are ignored. */
    @Test
    void versionComparison() throws Exception {
        Method compare = UpdaterSubsystem.class.getDeclaredMethod("compareVersions", String.class, String.class);
        compare.setAccessible(true);
        UpdaterSubsystem updater = new UpdaterSubsystem(null);
        // The parts compare as numbers, so 10 beats 9, where a plain string comparison would order
        // them the other way.
        assertTrue((int) compare.invoke(updater, "1.10.0", "1.9.9") > 0);
        assertTrue((int) compare.invoke(updater, "1.0.0", "1.0.1") < 0);
        assertEquals(0, (int) compare.invoke(updater, "1.0", "1.0.0"));
        // The leading "v" is ignored, so 1.2 is compared with 1.1.
        assertTrue((int) compare.invoke(updater, "v1.2", "1.1") > 0);
        assertEquals(0, (int) compare.invoke(updater, "2.0.0-beta", "2.0.0"));
        // A null second version makes any real version compare as newer.
        assertTrue((int) compare.invoke(updater, "1.0.0", null) > 0);
    }
}
