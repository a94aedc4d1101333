/*
 * Checks the chat channel commands and who receives a message in each channel. The /channel
 * command and its chg, chl, chp and chs shortcuts are compared against their exact replies,
 * including the unknown-channel and staff-permission refusals. Delivery is tested by placing
 * listeners inside or outside the local radius, in another world, or with or without staff rights,
 * and capturing only what each one receives from a single message.
 */
package com.cyvivik.core.social;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvivik.core.TestServer;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.Host;

/** /channel and chg, chl, chp, chs; who a message reaches in each channel. */
class ChatChannelTest {

    /** What a player receives while someone chats. */
    private static List<String> heard(TestServer server, Player listener, Player speaker, String message) {
        // The current size marks where this message's output starts, so anything received earlier
        // is excluded.
        int from = listener.getReceived().size();
        Host.chat(speaker, message);
        server.standIn().flush();
        // subList is a view of the live received list, which keeps growing, so it is copied into a
        // new list.
        return new ArrayList<>(listener.getReceived().subList(from, listener.getReceived().size()));
    }

    @Test
    void channelCommandsAndShortcuts() {
        try (TestServer server = TestServer.fresh()) {
            Player ann = server.join("Ann", true);
            Player bob = server.join("Bob", false);
            server.settle();
            assertEquals(List.of("Chat channel set to Local."), server.run(bob, "channel local"));
            assertEquals(List.of("Chat channel set to Party."), server.run(bob, "chp"));
            assertEquals(List.of("Chat channel set to Local."), server.run(bob, "chl"));
            assertEquals(List.of("Unknown channel. Use: global, local, staff, party"), server.run(bob, "channel nope"));
            // Bob lacks the staff permission, so only switching to the staff channel is refused.
            assertEquals(List.of("You do not have permission to use staff chat."), server.run(bob, "chs"));
            assertEquals(List.of("Chat channel set to Staff."), server.run(ann, "chs"));
            assertEquals(List.of("Chat channel set to Global."), server.run(bob, "chg"));
            // Bob is back on Global, and Ann receives the message with the channel prefix.
            assertEquals(List.of("[Global] Bob: hello"), heard(server, ann, bob, "hello"));
        }
    }

    @Test
    void localReachesTheRadiusInTheSameWorldStaffOnlyStaffGlobalAll() {
        try (TestServer server = TestServer.fresh()) {
            Location spawn = Bukkit.getWorld("world").getSpawnLocation();
            Player ann = server.join("Ann", true);
            Player bob = server.join("Bob", false);
            Player near = server.join("Near", false);
            Player far = server.join("Far", false);
            Player nether = server.join("Nether", false);
            // Eve is not staff but holds the staff chat see permission, so she should receive
            // staff messages.
            Player eve = server.join("Eve", false, "runestonecore.staffchat.see");
            server.settle();
            // Near at 49 blocks and Far at 51 blocks bracket the local radius: local chat must
            // reach the first and not the second.
            near.teleport(spawn.clone().add(49, 0, 0));
            far.teleport(spawn.clone().add(51, 0, 0));
            Location sameSpot = spawn.clone();
            // The same coordinates in the nether world, so only the world check can keep local
            // chat from Nether.
            sameSpot.setWorld(Bukkit.getWorld("world_nether"));
            nether.teleport(sameSpot);

            // each message differs: the chat control refuses a repeated one as spam
            server.run(bob, "chl");
            assertEquals(List.of("[Local] Bob: hi near"), heard(server, near, bob, "hi near"));
            assertEquals(List.of(), heard(server, far, bob, "hi far"));
            assertEquals(List.of(), heard(server, nether, bob, "hi nether"));

            server.run(ann, "chs");
            assertEquals(List.of("[Staff] Ann: psst"), heard(server, eve, ann, "psst"));
            // Bob has no staff rights and hears nothing from the staff channel.
            assertEquals(List.of(), heard(server, bob, ann, "psst again"));

            server.run(bob, "chp");
            // With no party, the party message is not delivered; the speaker gets a notice under
            // the Party prefix instead.
            assertEquals(List.of("[Party] You are not in a party."), heard(server, bob, bob, "team?"));

            server.run(bob, "chg");
            // Global chat ignores both the world and the distance, reaching Nether and Far alike.
            assertEquals(List.of("[Global] Bob: all"), heard(server, nether, bob, "all"));
            assertEquals(List.of("[Global] Bob: all of you"), heard(server, far, bob, "all of you"));
        }
    }
}
