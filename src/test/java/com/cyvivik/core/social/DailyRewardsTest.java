/*
 * Checks daily rewards through /daily and its dc and ds shortcuts: claim output, the once-a-day
 * limit, status text, the streak across days, the cycle completion bonus, and the combat XP a
 * claim adds to /skills. Tests that cross days run a server, close it, rewrite the last claim date
 * in playerdata.yml with lastClaim, then start TestServer.restart so the edited file is loaded.
 * The date edits must happen while no server is running, between one try block and the next. The
 * count helper, shared with NpcQuestTest, totals a player's items of one material.
 */
package com.cyvivik.core.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /daily claim and status with dc and ds, the streak across days, and /skills. */
class DailyRewardsTest {
    /** daily_rewards.yml keeps the default time zone. */
    private static final LocalDate TODAY = LocalDate.now(ZoneId.of("America/New_York"));

    /**
     * Adds up the amounts of all stacks of the given material and skips empty slots, which come
     * back as null; for example, stacks of 4 and 2 bread give 6.
     */
    static int count(Player player, Material type) {
        int n = 0;
        for (ItemStack s : player.getInventory().getContents()) {
            if (s != null && s.getType() == type) n += s.getAmount();
        }
        return n;
    }

    @Test
    void claimGivesTheDaysRewardOnceAndStatusTellsWhatIsNext() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            Player bob = server.join("Bob", false);
            server.settle();
            // By default the reward cycle is two days long, and a new player can claim at once.
            assertEquals(List.of("[Info] Next reward: day 1 of 2, streak 0 days.",
                    "[Info] You can claim it now with /daily claim."), server.run(ann, "daily status"));
            int bread = count(ann, Material.BREAD);
            // Broadcast lines are filtered out because the claim's broadcast command also reaches
            // Ann, and only the claim report is compared.
            assertEquals(List.of("[Success] Claimed Day 1 reward (streak: 1 days)", "[Info] Currency gold: +100.0",
                    "[Info] Combat XP: +50", "[Info] Item: BREAD x4",
                    "[Info] Cmd: /broadcast Ann claimed the day 1 daily reward!"),
                    server.run(ann, "dc").stream().filter(l -> !l.contains("[Broadcast]")).toList());
            assertEquals(bread + 4, count(ann, Material.BREAD));
            assertTrue(bob.getReceived().contains("[Broadcast] Ann claimed the day 1 daily reward!"), bob.getReceived()::toString);
            // The day 1 reward of 100 gold shows up in the balance.
            assertTrue(server.run(ann, "balance").stream().anyMatch(l -> l.contains("Gold: ⛁100.00")));

            // A second claim on the same day is refused.
            assertEquals(List.of("[Error] You have already claimed today's reward"), server.run(ann, "daily claim"));
            // TODAY is taken in the zone the rewards file keeps, so TODAY plus one day matches the
            // next claim date the plugin prints.
            assertEquals(List.of("[Info] Next reward: day 2 of 2, streak 1 days.",
                    "[Info] Already claimed today; next claim on " + TODAY.plusDays(1) + "."), server.run(ann, "ds"));
        }
    }

    @Test
    void skillsListTheRegisteredSkillWithLevelAndProgress() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            server.settle();
            // Level 1 needs 647 XP; 50 / 647 ≈ 7.7%, shown as 8% after the day 1 claim grants 50
            // combat XP.
            assertEquals(List.of("[Skills]", " Combat: Level 1 (0 / 647 XP)", " Progress: 0%"), server.run(ann, "skills"));
            server.run(ann, "daily claim");
            assertEquals(List.of("[Skills]", " Combat: Level 1 (50 / 647 XP)", " Progress: 8%"), server.run(ann, "skills"));
        }
    }

    @Test
    void streakGrowsOnConsecutiveDaysAndRestartsAfterAMissedDay() throws IOException {
        String uuid;
        File data;
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            server.settle();
            uuid = ann.getUniqueId().toString();
            // The file and the UUID are kept outside the try block so they can still be used after
            // the server closes.
            data = new File(server.dataFolder(), "playerdata.yml");
            server.run(ann, "dc");
        }
        // A last claim dated yesterday makes today the next consecutive day.
        lastClaim(data, uuid, TODAY.minusDays(1));
        try (TestServer server = TestServer.restart()) {
            Player ann = server.join("Ann", false);
            server.settle();
            // Day 2 grants different rewards from day 1, and the streak rises to 2.
            assertEquals(List.of("[Success] Claimed Day 2 reward (streak: 2 days)", "[Info] Currency runic_shards: +5.0",
                    "[Info] Item: IRON_INGOT x2"), server.run(ann, "dc"));
            // After day 2 of 2 the cycle wraps back to day 1 while the streak stays at 2.
            assertEquals("[Info] Next reward: day 1 of 2, streak 2 days.", server.run(ann, "ds").get(0));
        }
        // Dated two days back, so a day was missed and the next claim restarts at day 1 with a
        // streak of 1.
        lastClaim(data, uuid, TODAY.minusDays(2));
        try (TestServer server = TestServer.restart()) {
            Player ann = server.join("Ann", false);
            server.settle();
            assertTrue(server.run(ann, "dc").contains("[Success] Claimed Day 1 reward (streak: 1 days)"));
        }
    }

    @Test
    void completingTheCyclePaysTheCompletionBonusWithoutLootTables() throws IOException {
        String uuid;
        File data;
        File rewards;
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", false);
            server.settle();
            uuid = ann.getUniqueId().toString();
            data = new File(server.dataFolder(), "playerdata.yml");
            rewards = new File(server.dataFolder(), "daily_rewards.yml");
            server.run(ann, "dc");
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(rewards);
        // The streak weeks and a one-diamond completion bonus are switched on in daily_rewards.yml
        // before the restart loads it.
        yaml.set("daily_rewards.streak_weeks.enabled", true);
        yaml.set("daily_rewards.streak_weeks.completion_bonus.grants.items", List.of(Map.of("id", "DIAMOND", "amount", 1)));
        yaml.save(rewards);
        // Yesterday's claim makes today's claim day 2 of 2, which completes the cycle and pays the
        // bonus.
        lastClaim(data, uuid, TODAY.minusDays(1));
        try (TestServer server = TestServer.restart()) {
            Player ann = server.join("Ann", false);
            server.settle();
            assertTrue(server.run(ann, "dc").contains("[Info] Week Completion Bonus:"));
            // Exactly one diamond, so the bonus is granted once and no other source adds diamonds.
            assertEquals(1, count(ann, Material.DIAMOND));
        }
    }

    /** Rewrites the stored date of a player's last claim while the server is down. */
    private static void lastClaim(File file, String uuid, LocalDate date) throws IOException {
        // Loads the saved file, changes a single key and saves it back, leaving the rest of the
        // player data unchanged.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set("players." + uuid + ".dailyRewards.lastClaimDate", date.toString());
        yaml.save(file);
    }
}
