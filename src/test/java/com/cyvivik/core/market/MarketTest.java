/*
 * Drives the auction house (/ah, /auction), player shops (/shop, /rshop) and the /market dashboard
 * through a TestServer. Host clicks and chat act as the players, and the checks read replies,
 * inventories, menu slots and the lines printed by /balance. The managers work on their own
 * threads, so every check after an action goes through settle, which ticks one step at a time with
 * short pauses until the condition holds. Several tests stop the server and restart over the same
 * data folder. Some of them first change listing expiry times on disk or by reflection through the
 * plug-in's class loader. This makes listings expire while the server is down and tests that the
 * items get back to their seller.
 */
package com.cyvivik.core.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.TestServer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Auction house, player shops and the market dashboard, driven by players' commands, clicks and chat. */
class MarketTest {

    @Test
    void auctionCommandListsBuysAndCancels() throws Exception {
        try (TestServer s = TestServer.fresh()) {
            // Listeners are registered before anything happens, so every auction event of this
            // test is recorded.
            List<String> events = auctionEvents(s);
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            s.console("eco give Ann 100");
            s.console("eco give Bob 300");
            s.run(ann, "ah");
            assertEquals("Auction House", ann.getOpenInventory().getTitle());
            ann.closeInventory();

            ann.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
            s.run(ann, "auction sell 200");
            settle(s, () -> got(ann, "Item listed successfully for ⛁200.00"));
            assertFalse(ann.getInventory().contains(Material.DIAMOND));
            // 100 − 96 leaves a listing fee of 4 on a price of 200, which is 2%.
            assertBalance(s, ann, "Gold: ⛁96.00");
            s.run(bob, "ah buy " + lastListingId(s));
            settle(s, () -> got(bob, "Auction purchase completed."));
            assertTrue(bob.getInventory().contains(Material.DIAMOND, 3));
            assertBalance(s, bob, "Gold: ⛁100.00");
            // Ann gets 96 + 200 = 296: the full price, with no tax taken in this setup.
            assertBalance(s, ann, "Gold: ⛁296.00");

            bob.getInventory().setItemInMainHand(new ItemStack(Material.IRON_INGOT, 10));
            s.run(bob, "ah sell 50");
            settle(s, () -> got(bob, "Item listed successfully"));
            s.run(bob, "ah cancel " + lastListingId(s));
            settle(s, () -> bob.getInventory().contains(Material.IRON_INGOT, 10));
            // 100 − 1: the 2% fee on the 50 listing is kept after the cancel, while the ten ingots
            // come back.
            assertBalance(s, bob, "Gold: ⛁99.00");
            // No listing expires in this test, so only the list and purchase events are awaited.
            settle(s, () -> events.containsAll(List.of("AuctionListEvent", "AuctionPurchaseEvent")));
        }
    }

    @Test
    void auctionRefusesBadInput() {
        try (TestServer s = TestServer.fresh()) {
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            Player cat = s.join("Cat", false);
            s.console("eco give Ann 100");
            s.console("eco give Bob 50");
            ann.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
            assertTrue(s.run(ann, "ah sell 0").toString().contains("Price must be positive"));
            assertTrue(s.run(ann, "ah sell abc").toString().contains("Invalid price format"));
            assertTrue(s.run(ann, "ah sell 5 copper").toString().contains("Currency 'copper' does not exist"));
            // "42" is refused for its format, because a listing id is the 36-character form that
            // lastListingId extracts.
            assertTrue(s.run(ann, "ah buy 42").toString().contains("Invalid listing ID format"));
            s.run(ann, "ah sell 100");
            settle(s, () -> got(ann, "Item listed successfully"));
            String id = lastListingId(s);

            // Cooldown after a listing; no fee for a seller too poor to pay it; nothing taken either way.
            ann.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 1));
            // Ann is still under the listing cooldown. Cat was never given money and cannot pay
            // the fee. Both attempts must fail without taking the emeralds.
            s.run(ann, "ah sell 100");
            cat.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 1));
            s.run(cat, "ah sell 100");
            settle(s, () -> got(ann, "Failed to list item") && got(cat, "Failed to list item"));
            assertTrue(ann.getInventory().contains(Material.EMERALD) && cat.getInventory().contains(Material.EMERALD));
            // 100 − 2 is the 2% fee on the one listing at 100, so the refused second attempt cost
            // nothing.
            assertBalance(s, ann, "Gold: ⛁98.00");

            // Buying one's own listing, and too little money.
            s.run(ann, "ah buy " + id);
            settle(s, () -> got(ann, "Purchase failed"));
            s.run(bob, "ah buy " + id);
            settle(s, () -> got(bob, "Purchase failed"));
            // Bob's 50 is less than the price of 100, so his balance and inventory stay as they
            // were.
            assertBalance(s, bob, "Gold: ⛁50.00");
            assertFalse(bob.getInventory().contains(Material.DIAMOND));
            s.run(bob, "ah");
            // After both failed purchases, the diamonds are still listed in the first menu slot.
            assertTrue(slot(bob, 0).startsWith("DIAMOND"), slot(bob, 0));
        }
    }

    @Test
    void auctionListingsSurviveARestartAndExpiredOnesGoBack() throws Exception {
        File file;
        try (TestServer s = TestServer.fresh()) {
            file = new File(s.dataFolder(), "data/auction/listings.yml");
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            s.console("eco give Ann 100");
            s.console("eco give Bob 100");
            ann.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
            s.run(ann, "ah sell 200");
            bob.getInventory().setItemInMainHand(new ItemStack(Material.IRON_INGOT, 10));
            s.run(bob, "ah sell 50");
            settle(s, () -> got(ann, "Item listed successfully") && got(bob, "Item listed successfully"));
        }
        // The diamonds' time runs out while the server is down.
        StringBuilder yml = new StringBuilder();
        // The split happens before each line that starts with two spaces and then a non-space, so
        // every part is one listing entry. The lookahead keeps the indentation, and the appended
        // newline puts back what the split removed.
        for (String part : Files.readString(file.toPath()).split("\n(?=  \\S)")) {
            Matcher created = Pattern.compile("createdAt: (\\d+)").matcher(part);
            if (part.contains("DIAMOND") && created.find()) {
                // With createdAt 1000, expiresAt becomes 1001, so the diamond listing has already
                // run out when the server starts again.
                part = part.replaceAll("expiresAt: \\d+", "expiresAt: " + (Long.parseLong(created.group(1)) + 1));
            }
            yml.append(part).append('\n');
        }
        Files.writeString(file.toPath(), yml);

        try (TestServer s = TestServer.restart()) {
            List<String> events = auctionEvents(s);
            Player bob = s.join("Bob", false);
            s.run(bob, "ah");
            // Bob's ingots are still listed at 50, and the empty second slot shows that the
            // expired diamonds were taken off the listings.
            assertTrue(slot(bob, 0).startsWith("IRON_INGOT x10") && slot(bob, 0).contains("⛁50.00"), slot(bob, 0));
            assertEquals("", slot(bob, 1));
            settle(s, () -> events.contains("AuctionExpireEvent"));
            Player ann = s.join("Ann", false);
            // Ann is not online when the listing expires, so the diamonds reach her only when she
            // joins.
            settle(s, () -> ann.getInventory().contains(Material.DIAMOND, 3));
        }
    }

    @Test
    void auctionListingThatRunsOutBeforeTheSweepGoesBackAfterARestart() throws Exception {
        try (TestServer s = TestServer.fresh()) {
            Player ann = s.join("Ann", false);
            s.console("eco give Ann 100");
            ann.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
            s.run(ann, "ah sell 200");
            settle(s, () -> got(ann, "Item listed successfully"));
            // The listing's time runs out and the server stops before the next expiry sweep.
            ClassLoader loader = s.standIn().plugin().getClass().getClassLoader();
            Class<?> manager = loader.loadClass("com.cyvivik.core.auction.AuctionManager");
            Object instance = manager.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field storage = manager.getDeclaredField("storage");
            storage.setAccessible(true);
            Object listings = storage.get(instance);
            java.lang.reflect.Field expiresAt = loader.loadClass("com.cyvivik.core.auction.AuctionItem").getDeclaredField("expiresAt");
            expiresAt.setAccessible(true);
            for (Object item : (java.util.Collection<?>) listings.getClass().getMethod("getAllListings").invoke(listings)) {
                // Every listing's expiry is set 1 ms in the past while the server still runs, so
                // it is saved already expired when the try block closes the server.
                expiresAt.setLong(item, System.currentTimeMillis() - 1);
            }
        }
        try (TestServer s = TestServer.restart()) {
            Player ann = s.join("Ann", false);
            settle(s, () -> ann.getInventory().contains(Material.DIAMOND, 3));
        }
    }

    @Test
    void auctionMenusListBuyAndCancel() {
        try (TestServer s = TestServer.fresh()) {
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            Player cat = s.join("Cat", false);
            s.console("eco give Ann 100");
            s.console("eco give Bob 100");
            s.console("eco give Cat 200");
            ann.getInventory().setItem(9, new ItemStack(Material.DIAMOND, 3));
            s.run(ann, "ah");
            // Slot 51 starts a listing.
            click(s, ann, 51);
            // 54 + 9 clicks past the 54 slots of the top menu into Ann's own inventory, choosing
            // the diamonds put in slot 9.
            click(s, ann, 54 + 9);
            assertTrue(slot(ann, 45).startsWith("DIAMOND x3 'Choose a Price'"), slot(ann, 45));
            // Slot 46 picks the price, which the reply shows as ⛁100.00.
            click(s, ann, 46);
            settle(s, () -> got(ann, "Listing created for ⛁100.00"));

            // A custom price typed in chat: 0 is refused, 75.5 is taken.
            bob.getInventory().setItem(9, new ItemStack(Material.IRON_INGOT, 10));
            for (String price : new String[] {"0", "75.5"}) {
                s.run(bob, "ah");
                click(s, bob, 51);
                click(s, bob, 54 + 9);
                // Slot 53 asks for a price typed in chat. The menu is closed before the chat line
                // is sent.
                click(s, bob, 53);
                bob.closeInventory();
                Host.chat(bob, price);
            }
            settle(s, () -> got(bob, "Invalid price") && got(bob, "Listing created for ⛁75.50"));
            // 100 − 98.49 = 1.51, the 2% fee on 75.50. The refused price of 0 cost nothing.
            assertBalance(s, bob, "Gold: ⛁98.49");

            s.run(cat, "ah");
            // Bob's later ingot listing is shown ahead of Ann's diamonds, so the diamonds are at
            // slot 1.
            assertTrue(slot(cat, 0).startsWith("IRON_INGOT") && slot(cat, 1).startsWith("DIAMOND"), slot(cat, 1));
            click(s, cat, 1);
            assertEquals("View Listing", cat.getOpenInventory().getTitle());
            // Slot 15 of the View Listing menu buys, and the menu closes afterwards.
            click(s, cat, 15);
            settle(s, () -> cat.getInventory().contains(Material.DIAMOND, 3) && !cat.hasOpenInventory());
            assertBalance(s, cat, "Gold: ⛁100.00");
            // Ann gets 100 − 2 (fee) + 100 (sale) = 198. Cat pays 200 − 100 = 100.
            assertBalance(s, ann, "Gold: ⛁198.00");

            s.run(bob, "ah");
            click(s, bob, 0);
            // On his own listing, Bob sees a cancel barrier at slot 11 and no buy button at slot
            // 15.
            assertTrue(slot(bob, 11).startsWith("BARRIER x1 'CANCEL LISTING'") && slot(bob, 15).isEmpty(), slot(bob, 11));
            click(s, bob, 11);
            settle(s, () -> bob.getInventory().contains(Material.IRON_INGOT, 10));
        }
    }

    @Test
    void auctionReturnIsDeliveredOnceWhenTheSellerJoinsTwiceAtOnce() throws Exception {
        File file;
        try (TestServer s = TestServer.fresh()) {
            file = new File(s.dataFolder(), "data/auction/listings.yml");
            Player ann = s.join("Ann", false);
            s.console("eco give Ann 100");
            ann.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
            s.run(ann, "ah sell 200");
            settle(s, () -> got(ann, "Item listed successfully"));
        }
        // The diamonds' time runs out while the server is down.
        String yml = Files.readString(file.toPath());
        Matcher created = Pattern.compile("createdAt: (\\d+)").matcher(yml);
        assertTrue(created.find(), yml);
        // The listing's expiresAt is set to its createdAt + 1, so it expires before the restart.
        Files.writeString(file.toPath(), yml.replaceAll("expiresAt: \\d+", "expiresAt: " + (Long.parseLong(created.group(1)) + 1)));
        try (TestServer s = TestServer.restart()) {
            File queue = new File(s.dataFolder(), "economy/deliveries.yml");
            // The restarted server moves the expired diamonds into the deliveries queue before Ann
            // joins.
            settle(s, () -> queue.isFile() && readQuietly(queue).contains("DIAMOND"));
            // Ann joins, drops out and is back at once: two deliveries of her queue start together.
            Host.quit(Host.join("Ann", false, List.of()));
            Player ann = s.join("Ann", false);
            settle(s, () -> ann.getInventory().contains(Material.DIAMOND, 3));
            // Extra ticks and settle give any duplicate delivery time to land before the count.
            s.tick(40);
            s.settle();
            // The count covers every slot, so a second delivery anywhere would push the total past
            // 3.
            int diamonds = 0;
            for (ItemStack item : ann.getInventory().getContents()) {
                if (item != null && item.getType() == Material.DIAMOND) diamonds += item.getAmount();
            }
            assertEquals(3, diamonds);
        }
    }

    @Test
    void shopIsMadeInTheEditorAndSellsInItsCurrencyAcrossARestart() {
        try (TestServer s = TestServer.fresh()) {
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            ann.getInventory().setItem(9, new ItemStack(Material.DIAMOND, 3));
            ann.getInventory().setItem(10, new ItemStack(Material.IRON_INGOT, 10));
            s.run(ann, "shop create Ann's Goods");
            settle(s, () -> "Manage Your Shop".equals(ann.getOpenInventory().getTitle()));
            click(s, ann, 0);
            click(s, ann, 54 + 9);
            click(s, ann, 0);
            click(s, ann, 48);
            // The editor clicks move all three diamonds out of Ann's inventory into a listing, and
            // the assertion shows that it ended at ⛁50.00.
            click(s, ann, 52);
            assertTrue(slot(ann, 0).contains("Price: ⛁50.00 | Stock: 3"), slot(ann, 0));
            assertFalse(ann.getInventory().contains(Material.DIAMOND));
            click(s, ann, 1);
            click(s, ann, 54 + 10);
            click(s, ann, 1);
            click(s, ann, 53);
            ann.closeInventory();
            // The chat line gives the price and the currency together, so the ingots are priced at
            // 7.50 in runic_shards.
            Host.chat(ann, "7.5 runic_shards");
            settle(s, () -> slot(ann, 1).contains("Price: 7.50✦ | Stock: 10"));

            s.console("eco give Bob 500");
            // 200 gold becomes 20 runic_shards, as the balances further down work out.
            s.run(bob, "exchange gold runic_shards 200");
            s.run(bob, "rshop");
            assertTrue(slot(bob, 10).startsWith("CHEST x1 'Ann's Goods'"), slot(bob, 10));
            click(s, bob, 10);
            settle(s, () -> "Ann's Goods".equals(bob.getOpenInventory().getTitle()));
            click(s, bob, 0);
            settle(s, () -> bob.getInventory().contains(Material.DIAMOND, 1) && slot(bob, 0).contains("Stock: 2"));
            // Bob has 500 − 200 exchanged − 50 for the diamond = 250. Ann had no gold and now
            // holds the 50.
            assertBalance(s, bob, "Gold: ⛁250.00");
            assertBalance(s, ann, "Gold: ⛁50.00");
            click(s, bob, 1, ClickType.SHIFT_LEFT);
            // A shift-click purchase of the ingots is refused here, while the plain click below
            // buys one.
            settle(s, () -> got(bob, "Purchase failed"));
            click(s, bob, 1);
            settle(s, () -> bob.getInventory().contains(Material.IRON_INGOT, 1) && slot(bob, 1).contains("Stock: 9"));
            // Bob's 20 shards minus 7.50 leaves 12.50, and Ann receives the 7.50.
            assertBalance(s, bob, "Gold: ⛁250.00 Runic Shards: 12.50✦");
            assertBalance(s, ann, "Gold: ⛁50.00 Runic Shards: 7.50✦");
        }
        try (TestServer s = TestServer.restart()) {
            s.join("Ann", false);
            Player bob = s.join("Bob", false);
            s.run(bob, "shop Ann");
            settle(s, () -> "Ann's Goods".equals(bob.getOpenInventory().getTitle()));
            // Prices, currencies and remaining stock all survive the restart.
            assertTrue(slot(bob, 0).contains("⛁50.00 | Stock: 2") && slot(bob, 1).contains("7.50✦ | Stock: 9"), slot(bob, 1));
        }
    }

    @Test
    void auctionMenuBuysTheListingShownInTheClickedSlot() {
        try (TestServer s = TestServer.fresh()) {
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            Player cat = s.join("Cat", false);
            s.console("eco give Ann 100");
            s.console("eco give Bob 100");
            s.console("eco give Cat 300");
            ann.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
            s.run(ann, "ah sell 200");
            settle(s, () -> got(ann, "Item listed successfully"));
            s.run(cat, "ah");
            assertTrue(slot(cat, 0).startsWith("DIAMOND"), slot(cat, 0));
            // A cheaper listing comes in while Cat's menu is open.
            bob.getInventory().setItemInMainHand(new ItemStack(Material.IRON_INGOT, 10));
            s.run(bob, "ah sell 50");
            settle(s, () -> got(bob, "Item listed successfully"));
            click(s, cat, 0);
            // Slot 0 was the diamonds when Cat's menu opened. The purchase must be those diamonds,
            // not the cheaper ingots listed afterwards.
            click(s, cat, 15);
            settle(s, () -> got(cat, "Successfully purchased"));
            settle(s, () -> cat.getInventory().contains(Material.DIAMOND, 3));
            assertFalse(cat.getInventory().contains(Material.IRON_INGOT));
        }
    }

    @Test
    void shopStockOpeningAndDeletion() {
        try (TestServer s = TestServer.fresh()) {
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            s.console("eco give Bob 500");
            ann.getInventory().setItem(9, new ItemStack(Material.DIAMOND, 1));
            s.run(ann, "shop create Tiny");
            settle(s, () -> "Manage Your Shop".equals(ann.getOpenInventory().getTitle()));
            click(s, ann, 0);
            click(s, ann, 54 + 9);
            ann.closeInventory();
            s.run(ann, "shop create Second");
            // Ann already owns "Tiny", so a second shop is refused.
            settle(s, () -> got(ann, "Failed to create shop"));

            s.run(ann, "shop close");
            // A closed shop refuses to open for a buyer.
            assertTrue(s.run(bob, "shop Ann").toString().contains("That shop is currently closed"));
            s.run(ann, "shop open");
            s.run(bob, "shop Ann");
            settle(s, () -> "Tiny".equals(bob.getOpenInventory().getTitle()));
            // The shift-click empties the single-diamond stock.
            click(s, bob, 0, ClickType.SHIFT_LEFT);
            settle(s, () -> slot(bob, 0).contains("Stock: 0"));
            click(s, bob, 0);
            settle(s, () -> got(bob, "Purchase failed"));
            assertTrue(bob.getInventory().contains(Material.DIAMOND, 1) && !bob.getInventory().contains(Material.DIAMOND, 2));
            // Bob's 500 dropped to 400 for the one diamond. The failed click after it took
            // nothing.
            assertBalance(s, bob, "Gold: ⛁400.00");
        }
        // A sold-out listing keeps its shop through a restart.
        try (TestServer s = TestServer.restart()) {
            Player ann = s.join("Ann", false);
            Player bob = s.join("Bob", false);
            s.run(bob, "shop Ann");
            // The listing keeps Stock: 0 after the restart instead of disappearing.
            settle(s, () -> slot(bob, 0).contains("Stock: 0"));
            bob.closeInventory();
            s.run(ann, "shop delete");
            settle(s, () -> got(ann, "Your shop has been deleted"));
            assertTrue(s.run(bob, "shop Ann").toString().contains("That player doesn't have a shop"));
        }
    }

    @Test
    void marketDashboardRefreshesAndShowsTaxesInTheTreasury() {
        try (TestServer s = TestServer.fresh(Map.of("treasury.enabled", true, "treasury.route_taxes_to_treasury", true,
                "economy.taxes.auction_tax_enabled", true, "market_dashboard.update_minutes", 1))) {
            Player ann = s.join("Ann", true);
            Player bob = s.join("Bob", false);
            // The first metrics snapshot counts no online players. Only after one update interval,
            // 1200 ticks, does it report the two who joined.
            settle(s, () -> s.run(ann, "market").toString().contains("Online Players: 0"));
            s.tick(1200);
            settle(s, () -> s.run(ann, "market").toString().contains("Online Players: 2"));

            s.console("eco give Ann 100");
            s.console("eco give Bob 300");
            ann.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));
            s.run(ann, "ah sell 200");
            settle(s, () -> got(ann, "Item listed successfully"));
            s.run(bob, "ah buy " + lastListingId(s));
            settle(s, () -> got(bob, "Auction purchase completed."));
            // Ann has 100 − 4 fee + 200 − 10 tax = 286. The tax of 10 is 5% of the 200 sale.
            assertBalance(s, ann, "Gold: ⛁286.00");
            // The treasury holds the 10 in tax, because routing to the treasury is enabled.
            assertTrue(s.run(ann, "market treasury").toString().contains("Gold: 10,"));
            assertTrue(s.run(bob, "market refresh").toString().contains("You do not have permission"));
            assertTrue(s.run(ann, "market refresh").toString().contains("Market metrics refreshed"));
            // The expected text includes the ", [Info]   " that joining the reply lines with
            // toString puts between them.
            settle(s, () -> s.run(ann, "market currencies").toString().contains("Treasury Holdings:, [Info]   Gold: 10"));
            assertTrue(s.run(bob, "market top 2").toString().contains("No sales data available yet"));
        }
        try (TestServer s = TestServer.restart()) {
            Player ann = s.join("Ann", true);
            // The treasury's 10 must still be there after the restart.
            settle(s, () -> s.run(ann, "market treasury").toString().contains("Gold: 10,"));
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Ticks the server while real time passes until done holds: the managers work on their own threads. */
    private static void settle(TestServer s, BooleanSupplier done) {
        // This allows up to 1000 rounds of one tick and a 10 ms pause, about ten seconds. On
        // failure it prints the last 60 output lines.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            s.tick(1);
            LockSupport.parkNanos(10_000_000L);
        }
        assertTrue(done.getAsBoolean(), () -> String.join("\n", s.output().subList(Math.max(0, s.output().size() - 60), s.output().size())));
    }

    private static String readQuietly(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (java.io.IOException e) {
            // An unreadable file reads as empty, so the polling condition is simply false and
            // settle keeps waiting.
            return "";
        }
    }

    private static boolean got(Player p, String text) {
        // The loop iterates over a toArray copy instead of the live list that other threads may
        // append to.
        for (Object line : p.getReceived().toArray()) if (String.valueOf(line).contains(text)) return true;
        return false;
    }

    private static void assertBalance(TestServer s, Player p, String expected) {
        // The balance lines are joined with spaces and their prefixes stripped. This lets a whole
        // expectation like "Gold: ⛁250.00 Runic Shards: 12.50✦" match across lines.
        String text = String.join(" ", s.run(p, "balance")).replace("[Info]  - ", "").replace("[Info] ", "");
        assertTrue(text.contains(expected), text);
    }

    private static void click(TestServer s, Player p, int slot) { click(s, p, slot, ClickType.LEFT); }

    private static void click(TestServer s, Player p, int slot, ClickType type) {
        Host.clickSlot(p, slot, type);
        // Each click is followed by standIn().flush() before the caller looks at the menu.
        s.standIn().flush();
    }

    /** A top-inventory slot as "TYPE xN 'name' | lore | ...", or "" when empty. */
    private static String slot(Player p, int i) {
        ItemStack item = p.getOpenInventory().getTopInventory().getItem(i);
        if (item == null) return "";
        // A stack of three diamonds named "Choose a Price" renders as "DIAMOND x3 'Choose a
        // Price'", and each lore line is added after " | ".
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) sb.append(" '").append(Server.plain(meta.displayName())).append("'");
        if (meta != null && meta.lore() != null) meta.lore().forEach(c -> sb.append(" | ").append(Server.plain(c)));
        return sb.toString();
    }

    private static String lastListingId(TestServer s) {
        String id = null;
        for (String line : s.output()) {
            int at = line.indexOf("Created auction listing: ");
            // 25 is the length of "Created auction listing: ", and 61 − 25 = 36 characters, the
            // length of a UUID's text. The latest matching line wins, and the method returns null
            // when there is none.
            if (at >= 0) id = line.substring(at + 25, at + 61);
        }
        return id;
    }

    /** Names of the auction events fired from now on. */
    private static List<String> auctionEvents(TestServer s) throws ClassNotFoundException {
        List<String> names = new CopyOnWriteArrayList<>();
        for (String kind : new String[] {"List", "Purchase", "Expire"}) {
            // The event classes are loaded through the plug-in's class loader, so the listeners
            // match the events the plug-in fires.
            Class<? extends Event> type = s.standIn().plugin().getClass().getClassLoader()
                    .loadClass("com.cyvivik.core.api.events.AuctionEvents$Auction" + kind + "Event").asSubclass(Event.class);
            // An empty Listener with an executor lambda records each event's name. The
            // CopyOnWriteArrayList lets names be added from whichever thread fires the event while
            // the test thread reads the list.
            Bukkit.getPluginManager().registerEvent(type, new Listener() { }, EventPriority.MONITOR,
                    (l, e) -> names.add(e.getEventName()), s.standIn().plugin());
        }
        return names;
    }
}
