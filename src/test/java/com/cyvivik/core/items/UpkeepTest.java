/*
 * Configures a fresh TestServer with short core.data and core.performance settings, then advances
 * scheduled tasks by calling tick. Autosave, backup retention, TPS warnings, lag clearing and the
 * per-chunk spawn cap are each checked through files, log output, player messages or spawnEntity
 * results. Saves and archives are written off the main thread, so the tests poll files and output
 * with short sleeps instead of asserting right after a tick.
 */
package com.cyvivik.core.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Autosave and backups (core.data.*), performance warnings, lag control and the spawn limiter (core.performance.*). */
class UpkeepTest {

    @Test
    void autosaveAndBackupRetention() throws Exception {
        // Intervals are in ticks: autosave every 40 and a backup every 1200. Retention 1 keeps
        // only one archive.
        try (TestServer server = TestServer.fresh(Map.of("core.data.auto_save_interval", 40,
                "core.data.backup_interval", 1200, "core.data.backup_retention", 1))) {
            Player ann = server.join("Ann", false);
            // A change that only marks the player dirty is written by the autosave while she is online.
            File data = new File(server.dataFolder(), "playerdata.yml");
            String granted = "players." + ann.getUniqueId() + ".toggles.starter_kit.granted";
            server.settle();
            // The join's own save (starter kit) is written before the change.
            for (int i = 0; i < 100 && !YamlConfiguration.loadConfiguration(data).getBoolean(granted); i++) Thread.sleep(20);
            server.run(ann, "scoreboard set combat");
            String chosen = "players." + ann.getUniqueId() + ".preferences.ui_scoreboard";
            // The choice is only in memory until the autosave runs.
            assertNull(YamlConfiguration.loadConfiguration(data).getString(chosen));
            // 41 ticks passes the 40-tick autosave interval once, and then the file is polled
            // until the value lands.
            server.tick(41);
            for (int i = 0; i < 100 && YamlConfiguration.loadConfiguration(data).getString(chosen) == null; i++) Thread.sleep(20);
            assertEquals("combat", YamlConfiguration.loadConfiguration(data).getString(chosen), "autosaved while online");

            File backups = new File(server.dataFolder(), "backups");
            // 1200 ticks reaches one backup interval.
            server.tick(1200);
            File first = waitForBackups(server, backups, 1)[0];
            try (ZipFile zip = new ZipFile(first)) {
                assertNotNull(zip.getEntry("playerdata.yml"));
                // Entries are stored under paths relative to the data folder, so treasury.yml sits
                // below data/.
                assertNotNull(zip.getEntry("data/treasury.yml"));
            }
            Thread.sleep(1100); // archive names carry the second
            server.tick(1200);
            File[] kept = waitForBackups(server, backups, 2);
            // waitForBackups returns only when a single zip is left after the second archive, so
            // the first one must have been pruned.
            assertTrue(!first.exists() && !kept[0].equals(first), "retention 1 keeps the newest only");
        }
    }

    @Test
    void performanceWarningsAndLagControl() {
        // Performance is checked every 100 ticks and lag scans run every 5 s. Items are cleared
        // only below 15 TPS.
        try (TestServer server = TestServer.fresh(Map.of("core.performance.check_interval", 100,
                "core.performance.lag_control.scan_interval_seconds", 5, "core.performance.lag_control.tps_threshold", 15.0))) {
            Player ann = server.join("Ann", false);
            World w = ann.getWorld();
            Location at = new Location(w, 5, 64, 5);
            // The unnamed dirt can be cleared. The diamond gets a display name to show that named
            // drops are kept.
            w.dropItem(at, new ItemStack(Material.DIRT, 3));
            ItemStack named = new ItemStack(Material.DIAMOND);
            ItemMeta meta = named.getItemMeta();
            meta.displayName(Component.text("Keepsake"));
            named.setItemMeta(meta);
            w.dropItem(at, named);
            // 700 ticks is 35 s at 20 ticks a second, so both drops are older than 30 s while TPS
            // is still 20.
            server.tick(700);
            assertEquals(List.of(Material.DIRT, Material.DIAMOND), items(w), "TPS 20: nothing to do");
            // TPS 12 is below the 18.00 warning level in the log and below the 15.0 lag threshold.
            server.standIn().server().setLoad(12, 83.3);
            server.tick(100);
            assertTrue(server.output().contains("[WARNING RunestoneCore] [Warn] [Performance] TPS low: 12.00 < 18.00"));
            // Only the old, unnamed dirt goes, which matches the "Cleared 1" message.
            assertEquals(List.of(Material.DIAMOND), items(w), "old unnamed items cleared, named kept");
            assertTrue(ann.getReceived().stream().anyMatch(l -> l.contains("[Lag] Cleared 1 entities (TPS)")));
            w.dropItem(at, new ItemStack(Material.DIRT));
            // The new dirt is only 200 ticks, 10 s, old, so it stays even though TPS is still low.
            server.tick(200);
            assertEquals(List.of(Material.DIAMOND, Material.DIRT), items(w), "younger than 30 s: kept");
        }
    }

    @Test
    void spawnLimiterRefusesOverTheChunkCap() {
        // The cap allows at most 2 monsters in a chunk.
        try (TestServer server = TestServer.fresh(Map.of("core.performance.spawn_limiter.per_chunk_caps.monsters", 2))) {
            World w = server.standIn().server().getWorld("world");
            // x 3 to 8 at z 3 all lie in the chunk covering blocks 0 to 15. The zombie and
            // skeleton fill its cap of 2, counting NATURAL and SPAWNER reasons alike.
            assertNotNull(w.spawnEntity(new Location(w, 3, 64, 3), EntityType.ZOMBIE, SpawnReason.NATURAL));
            assertNotNull(w.spawnEntity(new Location(w, 4, 64, 3), EntityType.SKELETON, SpawnReason.SPAWNER));
            // A refused spawn shows as a null return from spawnEntity.
            assertNull(w.spawnEntity(new Location(w, 5, 64, 3), EntityType.ZOMBIE, SpawnReason.NATURAL));
            assertNull(w.spawnEntity(new Location(w, 6, 64, 3), EntityType.ZOMBIE, SpawnReason.SPAWNER));
            assertNotNull(w.spawnEntity(new Location(w, 7, 64, 3), EntityType.ZOMBIE, SpawnReason.CUSTOM), "reason not limited");
            // x 40 is in another chunk, whose monster count starts at zero.
            assertNotNull(w.spawnEntity(new Location(w, 40, 64, 3), EntityType.ZOMBIE, SpawnReason.NATURAL), "other chunk");
            assertNotNull(w.spawnEntity(new Location(w, 8, 64, 3), EntityType.COW, SpawnReason.NATURAL), "animals: cap 15");
        }
    }

    private static List<Material> items(World w) {
        return w.getEntitiesByClass(Item.class).stream().map(i -> i.getItemStack().getType()).toList();
    }

    /** Backups are written off the main thread: waits for the n-th "Created archive" and then for the pruning. */
    private static File[] waitForBackups(TestServer server, File dir, int n) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            File[] zips = dir.listFiles((d, name) -> name.endsWith(".zip"));
            // The method waits until the log shows exactly n archives and the folder holds exactly
            // one zip, meaning pruning has finished.
            if (server.output().stream().filter(l -> l.contains("[Backup] Created archive")).count() == n && zips.length == 1) {
                // Opening the zip fails while it is still being written, so an IOException only
                // means trying again.
                try (ZipFile done = new ZipFile(zips[0])) {
                    return zips;
                } catch (java.io.IOException stillWriting) {
                    // the log line comes before the archive is closed
                }
            }
            Thread.sleep(20);
        }
        // After 100 rounds of 20 ms, about two seconds, the wait gives up.
        throw new AssertionError("no backup " + n + " in " + dir);
    }
}
