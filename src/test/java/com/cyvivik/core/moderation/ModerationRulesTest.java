/*
 * Checks the moderation rules at two levels. The Punishment type is tested on its own for
 * activity, expiry, remaining-time text, its map round trip and the stored records it refuses. The
 * mod commands are then run through a TestServer with staff and non-staff players, covering
 * warning overflow, permission refusals, duration parsing and duplicate punishments. Each server
 * test opens a fresh TestServer in try-with-resources so it is closed afterwards, and the has
 * helper matches output lines by substring.
 */
package com.cyvivik.core.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The rules the moderation jobs rest on: durations and expiry, warning escalation, permissions. */
class ModerationRulesTest {

    @Test
    void punishmentsExpireByTheirDurationAndBadRecordsAreRefused() {
        UUID player = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // 2 × 3,600,000 + 5,000 = 7,205,000 ms; the extra five seconds keep the remaining time
        // above two full hours while the test runs, so the text reads "2 hours".
        Punishment running = new Punishment(player, null, PunishmentType.TEMP_BAN, "r", 2 * 3_600_000L + 5_000L, null);
        assertTrue(running.isActive());
        assertEquals("2 hours", running.getRemainingTimeString());
        // Created at now − 5000 with a 1000 ms duration, so its expiry lies four seconds in the
        // past and it counts as expired even though it is built with the true flag.
        Punishment over = Punishment.fromData(UUID.randomUUID(), player, null, PunishmentType.TEMP_MUTE, "r", 1000L,
                now - 5000L, null, true, null);
        assertTrue(over.isExpired());
        assertFalse(over.isActive());
        assertEquals("Expired", over.getRemainingTimeString());
        // A null duration makes the punishment permanent, which is neither expired nor given a
        // remaining time.
        Punishment ban = new Punishment(player, null, PunishmentType.BAN, "r", null, null);
        assertTrue(ban.isPermanent() && !ban.isExpired());
        assertEquals("Permanent", ban.getRemainingTimeString());

        // Copied into a HashMap so the test can put and remove keys; the expiry must survive toMap
        // followed by fromMap unchanged.
        Map<String, Object> stored = new HashMap<>(running.toMap());
        assertEquals(running.getExpiryTime(), Punishment.fromMap(stored).getExpiryTime());
        // An expiry one millisecond before the issue time is an inconsistent record, and fromMap
        // must refuse it with null.
        stored.put("expiresAt", running.getIssuedTime() - 1);
        assertNull(Punishment.fromMap(stored), "an expiry before the issue time");
        // Rebuilt from a fresh map so the missing active flag is the only fault in this record.
        stored = new HashMap<>(running.toMap());
        stored.remove("active");
        assertNull(Punishment.fromMap(stored), "no active flag");
    }

    @Test
    void theConfiguredNumberOfWarningsTriggersTheOverflowPunishment() {
        // The overrides set the limit to two warnings and turn the overflow into a ten-minute
        // temporary mute.
        try (TestServer s = TestServer.fresh(Map.of("moderation.warnings.max_warnings", 2,
                "moderation.warnings.overflow_punishment", "temp-mute",
                "moderation.warnings.overflow_duration", "10m"))) {
            Player staff = s.join("Staff", true);
            Player bob = s.join("Bob", false);
            s.run(staff, "mod warn Bob one");
            // One warning is below the limit of two, so Bob is not muted yet.
            assertFalse(has(bob.getReceived(), "temporarily muted"));
            s.run(staff, "mod warn Bob two");
            // The second warning reaches the limit, and the mute reason carries the warning count.
            assertTrue(has(bob.getReceived(), "Reason: Too many warnings (2)"));
            List<String> check = s.run(staff, "mod check Bob");
            assertTrue(has(check, "Warnings: 2") && has(check, "Muted: Yes"), check::toString);
            // The 10m mute shows as 9 minutes: a moment has passed since it was issued, so the
            // remaining time is just under ten minutes and is shown in whole minutes.
            assertTrue(has(check, "Temp Mute: Too many warnings (2) (9 minutes)"), check::toString);
        }
    }

    @Test
    void permissionsDurationsAndUnknownPlayersAreChecked() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            // Helper holds only the moderation and mute permissions, so ban commands and staff
            // chat must be refused for Helper.
            Player helper = s.join("Helper", false, "runestonecore.moderation", "runestonecore.moderation.mute");
            Player bob = s.join("Bob", false);
            assertTrue(has(s.run(bob, "mod ban Helper"), "You do not have permission."));
            assertTrue(has(s.run(bob, "freeze Helper"), "You do not have permission."));
            assertTrue(has(s.run(helper, "mod ban Bob"), "You don't have permission to use ban commands."));
            assertTrue(has(s.run(helper, "mod sc"), "You don't have permission to use staff chat."));
            // Helper's refused ban must not have removed Bob from the server.
            assertTrue(bob.isOnline());

            // Each staff command below fails on its input: an unknown player, a bad unit, a zero
            // duration on tempmute and an unknown pardon type.
            assertTrue(has(s.run(staff, "mod tempban Nobody 1d"), "Player not found: Nobody"));
            assertTrue(has(s.run(staff, "mod tempban Bob 5x"), "Invalid duration."));
            assertTrue(has(s.run(staff, "mod tempmute Bob 0m"), "Invalid duration."));
            assertTrue(has(s.run(staff, "mod pardon Bob bogus"), "Invalid punishment type: bogus"));
            // The plain mute command does not reject 0m the way tempmute does; it records a
            // permanent mute and keeps "0m" as part of the reason.
            s.run(helper, "mod mute Bob 0m spam");
            assertTrue(has(s.run(staff, "mod check Bob"), "Mute: 0m spam (Permanent)"), "0m is no duration");
            // Bob is unmuted first so that the next mute is not refused as a duplicate.
            s.run(staff, "mod unmute Bob");
            s.run(helper, "mod mute Bob 2h spam");
            // A 2h mute shows as "1 hour" because the remaining time is already just under two
            // hours and is shown in whole hours.
            assertTrue(has(s.run(staff, "mod check Bob"), "Temp Mute: spam (1 hour)"));
            // A second temporary mute is refused while one is still active.
            assertTrue(has(s.run(staff, "mod tempmute Bob 1h again"), "Player already has active Temp Mute"));
        }
    }

    /**
     * True when any output line contains the text, so the tests do not depend on colour codes or
     * on the surrounding wording.
     */
    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }
}
