/*
 * Checks sleep handling: with default settings a single player in bed at night skips it, but not
 * by day, and with one-player sleep turned off the configured share of players must be in bed.
 */
package com.cyvivik.core.territory;

import static com.cyvivik.core.territory.ClaimsTest.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyvivik.core.TestServer;
import java.util.Map;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.Host;

/** One player in bed at night skips it, clears the weather and tells everyone; by day nothing happens. */
class SleepTest {

    @Test
    void oneSleeperSkipsTheNight() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            World world = ann.getWorld();
            // 6000 is midday in Minecraft time, so entering a bed must leave the clock alone.
            world.setTime(6000);
            Host.enterBed(ann);
            assertEquals(6000, world.getTime());
            // 13000 is night, and the storm and thunder are set so that the skip can be seen
            // clearing them.
            world.setTime(13000);
            world.setStorm(true);
            world.setThundering(true);
            Host.enterBed(ann);
            // Skipping the night sets the world time to 0.
            assertEquals(0, world.getTime());
            assertFalse(world.hasStorm() || world.isThundering());
            assertHas(bob.getReceived(), "Ann is sleeping... skipping night!");
            assertHas(bob.getReceived(), "The night has been skipped.");
        }
    }

    @Test
    void withoutOnePlayerSleepTheConfiguredShareMustSleep() {
        // With a 0.6 threshold and three players online, one sleeper is 1/3 ≈ 0.33, too few. Two
        // sleepers make 2/3 ≈ 0.67, which is enough.
        try (TestServer server = TestServer.fresh(Map.of("worldrules.sleep.one_player_sleep", false,
                "worldrules.sleep.required_percentage", 0.6))) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            server.join("Cat", false);
            World world = ann.getWorld();
            world.setTime(13000);
            Host.enterBed(ann);
            assertEquals(13000, world.getTime(), "one of three is not 60%");
            Host.enterBed(bob);
            assertEquals(0, world.getTime(), "two of three are");
        }
    }
}
