/*
 * Runs moderation commands end to end, as staff, players and the console would. Each test opens a
 * TestServer with fresh() or restart(), joins named players (the boolean marks an operator and any
 * further strings are permissions), runs commands and checks both the lines a command returns and
 * what each player has received. The steps inside a test depend on each other, because each
 * command acts on what the earlier ones left behind. The restart tests rely on the first
 * try-with-resources block closing its server before restart() opens the same data folder. The
 * helpers at the bottom share no state.
 */
package com.cyvivik.core.moderation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The moderation jobs, each run from the start on the stand-in as staff and players would. */
class ModerationJobsTest {

    @Test
    void kickBanMuteAndPardonAreFeltByThePlayers() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            // A kicked player goes offline, but the kick reason stays in that player's received
            // list, so the old reference can still be checked.
            assertTrue(has(s.run(staff, "mod kick Bob being rude"), "Successfully kicked Bob"));
            assertFalse(bob.isOnline());
            assertTrue(has(bob.getReceived(), "Reason: being rude"));

            s.run(staff, "mod ban Ann griefing");
            assertFalse(ann.isOnline());
            // join() returns null when a login is refused, so assertNull is the check that a ban
            // holds at login.
            assertNull(s.join("Ann", false), "a banned player is refused at login");
            assertTrue(has(ann.getReceived(), "You have been banned."));
            assertTrue(has(s.run(staff, "mod pardon Ann ban appeal accepted"), "Pardoned Ann from Ban"));
            // After the pardon the new join() result replaces ann, because the earlier Player
            // object belongs to the banned, offline session.
            ann = s.join("Ann", false);
            assertNotNull(ann);

            // Bob was kicked earlier, so he joins again, and the mute and chat below act on the
            // online object.
            bob = s.join("Bob", false);
            s.run(staff, "mod mute Bob spamming");
            // bob is reassigned above, so a lambda cannot capture it; b is the effectively final
            // copy that the lambdas use.
            Player b = bob;
            // got() collects only what Ann receives during Bob's chat, so the muted message must
            // be missing from that slice, while Bob gets the muted notice.
            assertFalse(has(got(ann, () -> say(s, b, "hello all")), "hello all"));
            assertTrue(has(bob.getReceived(), "You are muted"));
            assertTrue(has(s.run(staff, "mod unmute Bob"), "Successfully unmuted Bob"));
            assertTrue(has(got(ann, () -> say(s, b, "free again")), "Bob: free again"));
        }
    }

    @Test
    void temporaryBanMuteAndJailRunOut() throws InterruptedException {
        // A one-minute cleanup period means tick(1200) below, at 20 ticks a second, spans exactly
        // one period.
        try (TestServer s = TestServer.fresh(Map.of("moderation.cleanup.period_minutes", 1))) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false);
            Player cara = s.join("Cara", false);
            s.join("Bob", false);
            s.run(staff, "mod tempban Bob 1s cooling off");
            assertNull(s.join("Bob", false));
            s.run(staff, "mod tempmute Ann 1s flood");
            assertTrue(has(s.run(staff, "mod jail Cara 1s fighting"), "Successfully jailed Cara at default for 1s."));
            // A jailed player is refused other commands, which includes spawn.
            assertTrue(has(s.run(cara, "spawn"), "cannot use that command while jailed"));
            // Sleeping 1100 ms lets more than the 1s durations pass on the system clock before the
            // server is ticked.
            Thread.sleep(1100);
            s.tick(1200);
            assertTrue(has(cara.getReceived(), "You have been released from jail"));
            assertNotNull(s.join("Bob", false), "the ban ran out");
            assertTrue(has(got(staff, () -> say(s, ann, "can talk")), "Ann: can talk"));
            // History keeps the lapsed temp ban and marks it EXPIRED instead of dropping it.
            assertTrue(has(s.run(staff, "mod history Bob"), "Temp Ban: cooling off (EXPIRED"));
        }
    }

    @Test
    void notesHistoryAndAuditAreKept() throws Exception {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            s.join("Bob", false);
            assertTrue(has(s.run(staff, "mod note Bob suspicious flying"), "Note added for Bob"));
            s.run(staff, "mod warn Bob one");
            List<String> history = s.run(staff, "mod history Bob");
            assertTrue(has(history, "Warning: one (ACTIVE, Permanent, Staff"));
            assertTrue(has(history, "suspicious flying (Staff"));
            List<String> audit = s.run(staff, "mod audit player Bob");
            assertTrue(has(audit, "PLAYER_WARN by Staff :: one"));
            assertTrue(has(audit, "COMMAND_EXECUTE by Staff :: Added staff note: suspicious flying"));
            // Besides the in-game audit, the entry is appended to audit.log in the data folder, in
            // the form "name -> ACTION: reason".
            assertTrue(Files.readString(new File(s.dataFolder(), "audit.log").toPath()).contains("Bob -> PLAYER_WARN: one"));
            // Clearing removes the player's audit entries, so the next query reports zero.
            assertTrue(has(s.run(staff, "mod audit clear Bob"), "Cleared audit history for Bob"));
            assertTrue(has(s.run(staff, "mod audit player Bob"), "(0 entries)"));
        }
    }

    @Test
    void reportsAreFiledListedAssignedResolvedAndDismissed() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            // Ann and Cara are not operators, so they get only the two permissions needed to file
            // reports.
            Player ann = s.join("Ann", false, "runestonecore.moderation", "runestonecore.moderation.report");
            Player cara = s.join("Cara", false, "runestonecore.moderation", "runestonecore.moderation.report");
            s.join("Bob", false);
            assertTrue(has(s.run(ann, "mod report Bob hacking flew over the wall"), "Report filed against Bob"));
            // Filing a report notifies online staff right away.
            assertTrue(has(staff.getReceived(), "Ann reported Bob - Reason: hacking"));
            s.run(cara, "mod report Bob spamming");
            // Both ids are read before any report changes state, because reportId finds a report
            // by its reason in the current listing.
            String first = reportId(s.run(staff, "mod reports"), "hacking");
            String second = reportId(s.run(staff, "mod reports"), "spamming");
            assertTrue(has(s.run(staff, "mod reports assign " + first), "Report assigned."));
            assertTrue(has(s.run(staff, "mod reports list investigating"), first));
            assertTrue(has(s.run(staff, "mod reports resolve " + first + " banned him"), "Report resolved."));
            assertTrue(has(s.run(staff, "mod reports dismiss " + second + " no proof"), "Report dismissed."));
            // With one report resolved and the other dismissed, the default listing finds none,
            // yet the dismissed filter below still shows the second.
            assertTrue(has(s.run(staff, "mod reports"), "No reports found."));
            assertTrue(has(s.run(staff, "mod reports list dismissed"), second));
            // A word that is not a valid id is refused with a message instead of an error.
            assertTrue(has(s.run(staff, "mod reports resolve not-an-id done"), "Invalid report id."));
        }
    }

    @Test
    void staffChatReachesStaffOnlyAndAlertsAreSent() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            // Helper is not an operator and holds only the see permission, which is enough to
            // receive staff chat.
            Player helper = s.join("Helper", false, "runestonecore.staffchat.see");
            Player ann = s.join("Ann", false);
            assertTrue(has(s.run(staff, "mod staffchat"), "Staff chat enabled."));
            // Ann's messages are captured while Staff, in staff-chat mode, talks, and Helper's
            // list is checked next. This shows the line reached the see permission and not
            // everyone.
            List<String> annHeard = got(ann, () -> say(s, staff, "ban wave tonight"));
            assertTrue(has(helper.getReceived(), "[Staff] Staff: ban wave tonight"));
            assertFalse(has(annHeard, "ban wave tonight"));
            // sc without text toggles the mode back off, so the next chat from Staff is public.
            assertTrue(has(s.run(staff, "mod sc"), "Staff chat disabled."));
            assertTrue(has(got(ann, () -> say(s, staff, "hello all")), "Staff: hello all"));
            // With text, sc sends that text as one staff message, and it comes back in the
            // command's output.
            assertTrue(has(s.run(staff, "mod sc quick word"), "[Staff] Staff: quick word"));
            // The word after alert is a level. "warning" shows up as [WARNING], while the unknown
            // "bogus" makes the command fail.
            assertTrue(has(s.run(staff, "mod alert warning lag spike"), "Alert sent."));
            assertTrue(has(staff.getReceived(), "[WARNING] lag spike"));
            assertTrue(has(s.run(staff, "mod alert bogus text"), "Failed to send alert"));
            assertTrue(has(s.run(staff, "mod staffalert check logs"), "Staff alert sent to"));
            // staffalert text must not reach a player without staff permissions.
            assertFalse(has(ann.getReceived(), "check logs"));
        }
    }

    @Test
    void inventoriesAreSeenAndCleared() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false);
            ann.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
            ann.getEnderChest().addItem(new ItemStack(Material.EMERALD, 2));
            assertTrue(has(s.run(staff, "invsee Ann"), "Now viewing Ann's inventory"));
            // assertSame shows the viewer is given the target's own inventory object and not a
            // copy, so changes made through the view land on the player's items.
            assertSame(ann.getInventory(), staff.getOpenInventory().getTopInventory());
            s.run(staff, "mod ecsee Ann");
            assertSame(ann.getEnderChest(), staff.getOpenInventory().getTopInventory());
            s.run(staff, "mod invclear Ann");
            s.run(staff, "mod ecclear Ann");
            assertFalse(ann.getInventory().contains(Material.DIAMOND));
            assertFalse(ann.getEnderChest().contains(Material.EMERALD));
            // An unknown name is reported back to the sender instead of opening anything.
            assertTrue(has(s.run(staff, "invsee Nobody"), "Player not found: Nobody"));
        }
    }

    @Test
    void gamemodeAndTeleportMovePlayers() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            // With no player named, gm changes the sender's own mode.
            s.run(staff, "gm creative");
            assertEquals(GameMode.CREATIVE, staff.getGameMode());
            assertTrue(has(s.run(staff, "gamemode adventure Ann"), "Set Ann to adventure."));
            assertEquals(GameMode.ADVENTURE, ann.getGameMode());
            s.run(staff, "mod gmforce Ann survival");
            assertEquals(GameMode.SURVIVAL, ann.getGameMode());
            assertTrue(has(s.run(staff, "gm bogus"), "Invalid gamemode: bogus"));
            // Bob is placed at x 40 so the tp below can be traced: Staff lands on x 40, then moves
            // to 50 70 -5, and tphere brings Ann to Staff's x of 50.
            Host.teleport(bob, new Location(bob.getWorld(), 40, 64, 40), PlayerTeleportEvent.TeleportCause.COMMAND);
            s.run(staff, "tp Bob");
            assertEquals(40, staff.getLocation().getBlockX());
            s.run(staff, "tp 50 70 -5");
            assertEquals(-5, staff.getLocation().getBlockZ());
            s.run(staff, "mod tphere Ann");
            assertEquals(50, ann.getLocation().getBlockX());
            // A fourth argument after the coordinates is read as a world name, and the unknown
            // world is reported.
            assertTrue(has(s.run(staff, "tp 1 2 3 nowhere"), "World not found: nowhere"));
        }
    }

    @Test
    void modTeleportWithCoordinatesMovesTheNamedPlayer() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            Player bob = s.join("Bob", false);
            // With a name before the coordinates, mod tp moves that player. Staff stays at z 0 and
            // Bob goes to z -20.
            s.run(staff, "mod tp Bob 30 70 -20");
            assertEquals(-20, bob.getLocation().getBlockZ());
            assertEquals(0, staff.getLocation().getBlockZ());
        }
    }

    @Test
    void jailsKeepThePlayerInsideUntilReleased() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false);
            // Staff stands at 100, 64, 100 so the jail set next is recorded there, with the radius
            // 5.0 shown by mod jails.
            Host.teleport(staff, new Location(staff.getWorld(), 100, 64, 100), PlayerTeleportEvent.TeleportCause.COMMAND);
            assertTrue(has(s.run(staff, "mod setjail cells"), "Jail location set: cells"));
            assertTrue(has(s.run(staff, "mod jails"), "cells - world (100.0, 64.0, 100.0), radius 5.0"));
            assertTrue(has(s.run(staff, "jail Ann cells"), "Successfully jailed Ann at cells"));
            assertEquals(100, ann.getLocation().getBlockX());
            // x 300 lies far outside the 5-block radius around x 100, so the move is refused
            // (false) and Ann is told why.
            assertFalse(Host.move(ann, new Location(ann.getWorld(), 300, 64, 300)));
            assertTrue(has(ann.getReceived(), "You cannot escape the jail area."));
            assertTrue(has(s.run(staff, "mod check Ann"), "Jailed: Yes"));
            // Jailing again while already jailed is refused instead of replacing the jail.
            assertTrue(has(s.run(staff, "mod jail Ann"), "already jailed"));
            assertTrue(has(s.run(staff, "mod unjail Ann"), "Successfully released Ann from jail."));
            // Once released, the same move that was refused above succeeds.
            assertTrue(Host.move(ann, new Location(ann.getWorld(), 300, 64, 300)));
            // a word that is neither a jail nor a duration starts the reason
            s.run(staff, "mod jail Ann griefing spawn");
            assertTrue(has(ann.getReceived(), "Reason: griefing spawn"));
            assertTrue(has(s.run(staff, "mod deljail cells"), "Deleted jail location: cells"));
            // Deleting the same jail twice shows that the first delete really removed it.
            assertTrue(has(s.run(staff, "mod deljail cells"), "Jail location not found: cells"));
        }
    }

    @Test
    void frozenPlayerCannotMoveInteractOrRunCommands() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false);
            assertTrue(has(s.run(staff, "freeze Ann cheating suspected"), "Successfully froze Ann."));
            // The start point is cloned, and each target is built from another clone, because
            // Location.add changes the location it is called on.
            Location at = ann.getLocation().clone();
            Host.move(ann, at.clone().add(10, 0, 10));
            assertEquals(at.getBlockX(), ann.getLocation().getBlockX());
            // The event returned by the click is cancelled while Ann is frozen.
            assertTrue(Host.click(ann, null, true).isCancelled());
            assertTrue(has(s.run(ann, "spawn"), "cannot use this command while frozen"));
            assertTrue(has(s.run(staff, "mod check Ann"), "Frozen: Yes"));
            assertTrue(has(s.run(staff, "unfreeze Ann"), "Successfully unfroze Ann."));
            // A second unfreeze reports the player as not frozen.
            assertTrue(has(s.run(staff, "mod unfreeze Ann"), "Ann is not frozen."));
            // After the unfreeze the same 10-block move is allowed.
            assertTrue(Host.move(ann, at.clone().add(10, 0, 10)));
        }
    }

    @Test
    void vanishHidesAndGodModeCancelsDamage() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            assertTrue(has(s.run(staff, "vanish"), "You have vanished (Full Vanish)!"));
            // Full vanish makes the player invisible, and running vanish again turns it back off.
            assertTrue(staff.isInvisible());
            assertTrue(has(s.run(staff, "vanish"), "You are no longer vanished!"));
            assertFalse(staff.isInvisible());
            assertTrue(has(s.run(staff, "god"), "God mode enabled"));
            double health = staff.getHealth();
            Host.damage(staff, 5, null);
            // In god mode 5 damage leaves health exactly unchanged, and after god is turned off
            // the same damage lowers it.
            assertEquals(health, staff.getHealth());
            assertTrue(has(s.run(staff, "god"), "God mode disabled!"));
            Host.damage(staff, 5, null);
            assertTrue(staff.getHealth() < health);
        }
    }

    @Test
    void chatControlLocksSlowsClearsAndFilters() {
        // The blacklist holds only "grief", and anti-advertising is on, which sets up the two
        // filter checks at the end.
        try (TestServer s = TestServer.fresh(Map.of("moderation.chat_control.blacklist.enabled", true,
                "moderation.chat_control.blacklist.words", List.of("grief"),
                "moderation.chat_control.anti_advertising.enabled", true))) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false);
            s.run(staff, "chatcontrol lock raid in progress");
            // Ann's own message is refused while chat is locked, and the reason given to the lock
            // is shown to her.
            assertTrue(has(got(ann, () -> say(s, ann, "can I talk")), "Chat is locked! Reason: raid in progress"));
            assertTrue(has(s.run(staff, "chatcontrol lock"), "Chat is already locked!"));
            s.run(staff, "chatcontrol unlock");
            s.run(staff, "chatcontrol slow 10");
            say(s, ann, "first");
            // Slow mode is 10 seconds and no ticks pass between the two messages, so the second is
            // refused.
            assertTrue(has(got(ann, () -> say(s, ann, "second")), "Slow mode is active!"));
            s.run(staff, "chatcontrol slowoff");
            assertTrue(has(got(staff, () -> say(s, ann, "third")), "Ann: third"));
            // Wrapping Staff's command in got(ann, ...) captures the notice that the clear sends
            // to other players.
            assertTrue(has(got(ann, () -> s.run(staff, "chatcontrol clear")), "Chat has been cleared by Staff"));
            // "griefing" contains the blacklisted "grief", so the filter matches on part of a
            // word.
            assertTrue(has(got(ann, () -> say(s, ann, "stop griefing")), "blacklisted content"));
            assertTrue(has(got(ann, () -> say(s, ann, "join play.example.com")), "Advertising is not allowed"));
            say(s, ann, "hi");
            // Sending the same "hi" twice in a row trips the spam check.
            assertTrue(has(got(ann, () -> say(s, ann, "hi")), "Please do not spam chat!"));
            assertTrue(has(s.run(staff, "chatcontrol reload"), "Chat control configuration reloaded!"));
        }
    }

    @Test
    void maintenanceRefusesLoginsWithoutBypass() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false, "runestonecore.maintenance.bypass");
            assertTrue(has(s.run(staff, "maintenance on server upgrade"), "Maintenance mode enabled!"));
            // Turning maintenance on removes online players without the bypass. Bob keeps his
            // place through the bypass permission.
            assertFalse(ann.isOnline());
            assertTrue(bob.isOnline());
            assertNull(s.join("Cara", false));
            // Eve is an operator and gets in, while Cara, who has no bypass, is refused.
            assertNotNull(s.join("Eve", true), "an operator holds the bypass");
            assertTrue(has(s.run(staff, "maintenance kick off"), "New players will now be kicked"));
            assertTrue(has(s.run(staff, "maintenance staff"), "Staff bypass setting updated to: enabled"));
            assertTrue(has(s.run(staff, "maintenance off"), "Maintenance mode disabled!"));
            assertNotNull(s.join("Cara", false));
            // Turning maintenance off when it is already off reports a failure.
            assertTrue(has(s.run(staff, "maintenance off"), "Failed to disable maintenance mode!"));

            // Changing one setting keeps the reason and the other setting.
            s.console("maintenance on server upgrade");
            // The kick and staff settings are changed from the console, one at a time, to check
            // that each change leaves the reason and the other setting in place.
            s.console("mod maintenance kick off");
            s.console("mod maintenance staff off");
            assertTrue(bob.isOnline(), "kick-new-players stays off");
            s.console("mod maintenance kick off");
            // Gus is an operator, yet he is refused because the staff bypass was turned off above.
            assertNull(s.join("Gus", true), "staff bypass stays off");
            s.console("maintenance kick on");
            assertNull(s.join("Hal", true), "staff bypass stays off");
            // After several setting changes the reason given when maintenance was turned on is
            // still reported.
            assertTrue(has(s.console("mod maintenance"), "Reason: server upgrade"));
        }
    }

    @Test
    void broadcastReachesEveryPlayer() {
        try (TestServer s = TestServer.fresh(Map.of("moderation.broadcast.show_title", true,
                "moderation.broadcast.show_bossbar", true))) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            // The count of 3 is Staff, Ann and Bob.
            assertTrue(has(s.run(staff, "broadcast Restart in 5 minutes"), "Message broadcast to 3 players!"));
            for (Player p : List.of(ann, bob)) {
                // Each kind is a prefix on a received line. The empty prefix matches every line,
                // so for it the check only needs some line with the text, while the other three
                // need their actionbar, title or bossbar form, which the config above enables.
                for (String kind : new String[] {"", "actionbar: ", "title: ", "bossbar: "}) {
                    assertTrue(p.getReceived().stream().anyMatch(l -> l.startsWith(kind) && l.contains("Restart in 5 minutes")),
                            () -> kind + p.getReceived());
                }
            }
        }
    }

    @Test
    void moderationDataSurvivesARestart() {
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false, "runestonecore.moderation", "runestonecore.moderation.report");
            s.join("Bob", false);
            s.join("Cara", false);
            Host.teleport(staff, new Location(staff.getWorld(), 100, 64, 100), PlayerTeleportEvent.TeleportCause.COMMAND);
            s.run(staff, "mod setjail cells");
            // Cara's jail lasts 1h, so it is still running when the server comes back.
            s.run(staff, "mod jail Cara cells 1h griefing");
            s.run(staff, "mod warn Bob spam");
            s.run(staff, "mod note Bob watch him");
            s.run(ann, "mod report Bob hacking");
            s.run(staff, "mod ban Ann griefing");
        }
        // restart() reopens the data the block above saved, and every assertion below reads only
        // what was persisted.
        try (TestServer s = TestServer.restart()) {
            Player staff = s.join("Staff", true);
            // Ann's ban survived, since her login is still refused.
            assertNull(s.join("Ann", false));
            s.join("Bob", false);
            Player cara = s.join("Cara", false);
            // Cara is still kept within the saved jail's radius after the restart.
            assertFalse(Host.move(cara, new Location(cara.getWorld(), 300, 64, 300)));
            List<String> history = s.run(staff, "mod history Bob");
            assertTrue(has(history, "Warning: spam") && has(history, "watch him"), history::toString);
            assertTrue(has(s.run(staff, "mod reports"), "Ann -> Bob (hacking)"));
            assertTrue(has(s.run(staff, "mod jails"), "cells - world (100.0"));
            assertTrue(new File(s.dataFolder(), "audit.log").isFile());
        }
    }

    @Test
    void configuredJailsThatDoNotLoadStayOnDisk() throws Exception {
        File file;
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            Host.teleport(staff, new Location(staff.getWorld(), 100, 64, 100), PlayerTeleportEvent.TeleportCause.COMMAND);
            s.run(staff, "mod setjail cells");
            // The jail is saved in moderation/jail_locations.yml under the data folder, and the
            // file reference is kept for use after the server closes.
            file = new File(s.dataFolder(), "moderation/jail_locations.yml");
        }
        // The jail's world is not loaded at the next start.
        String yml = Files.readString(file.toPath());
        assertTrue(yml.contains("cells") && yml.contains("world: world"), yml);
        // Changing the world to one that does not exist at the next start makes the jail
        // unloadable.
        Files.writeString(file.toPath(), yml.replace("world: world", "world: arena"));
        try (TestServer s = TestServer.restart()) {
            s.join("Staff", true);
        }
        // A start and stop with the jail unloadable still leave the entry in the file.
        assertTrue(Files.readString(file.toPath()).contains("cells"), "kept after a start and stop");
        // Nor is a file with a syntax error replaced.
        Files.writeString(file.toPath(), Files.readString(file.toPath()) + "broken: [unclosed\n");
        String before = Files.readString(file.toPath());
        try (TestServer s = TestServer.restart()) {
            s.join("Staff", true);
        }
        assertEquals(before, Files.readString(file.toPath()));
    }

    @Test
    void anUnreadableHistoryFileIsNotOverwrittenByTheNextWarning() throws Exception {
        File file;
        try (TestServer s = TestServer.fresh()) {
            Player staff = s.join("Staff", true);
            Player ann = s.join("Ann", false);
            s.run(staff, "mod warn Ann first offence");
            // settle() is called before the file is read, so the test looks at the file only after
            // the server has settled once the warning is given.
            s.settle();
            // Each player's history is kept in moderation/players under the player's UUID.
            file = new File(s.dataFolder(), "moderation/players/" + ann.getUniqueId() + ".yml");
            assertTrue(Files.readString(file.toPath()).contains("first offence"));
        }
        // A hand edit leaves a YAML syntax error in the file.
        Files.writeString(file.toPath(), Files.readString(file.toPath()) + "broken: [unclosed\n");
        String before = Files.readString(file.toPath());
        try (TestServer s = TestServer.restart()) {
            Player staff = s.join("Staff", true);
            s.join("Ann", false);
            // The new warning must not cause the unreadable file to be rewritten, so the first
            // offence stays on disk.
            s.run(staff, "mod warn Ann second offence");
            s.settle();
            assertEquals(before, Files.readString(file.toPath()), "the earlier history is kept on disk");
        }
    }

    private static boolean has(List<String> lines, String text) {
        // True as soon as any line contains the text as a substring, and false for an empty list.
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    /** What a player receives while something happens. */
    private static List<String> got(Player p, Runnable act) {
        // The size is recorded before the action runs, so only messages that arrive during it are
        // returned. The sublist is copied, so later messages do not change the result.
        int from = p.getReceived().size();
        act.run();
        return new ArrayList<>(p.getReceived().subList(from, p.getReceived().size()));
    }

    private static void say(TestServer s, Player p, String message) {
        Host.chat(p, message);
        // The flush runs after the chat, so callers that read received messages next see what the
        // chat produced.
        s.standIn().flush();
    }

    private static String reportId(List<String> lines, String reason) {
        // Matches "- ", then 36 characters of hex digits and dashes (the length of a UUID in
        // text), then the reason in parentheses. The reason goes into the regex as is, so callers
        // pass plain words.
        Pattern id = Pattern.compile("- ([0-9a-f-]{36}) .*\\(" + reason + "\\)");
        for (String line : lines) {
            Matcher m = id.matcher(line);
            if (m.find()) return m.group(1);
        }
        // Failing with the whole listing shows which report was missing.
        throw new AssertionError("no report for " + reason + " in " + lines);
    }
}
