/*
 * Opens the main mailbox menu for a player, or sends mailbox help text when the GUI is disabled by
 * config or MenuAPI is not ready. It builds fixed-slot items (Inbox, unread status, an optional
 * Claim All, Compose and Close) whose click callbacks hand off to CoreBrigadierRegistrar or
 * MenuAPI. It then passes them to MenuAPI.createMenu under the player's UUID as a PLAYER_MAIN
 * menu.
 */
package com.cyvivik.core.commands.brigadier.support;

import com.cyvivik.core.commands.brigadier.CoreBrigadierRegistrar;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.menu.MenuAPI;
import com.cyvivik.core.menu.MenuItem;
import com.cyvivik.core.menu.MenuType;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class MailboxMainPageSupport {
    private MailboxMainPageSupport() {}

    public static void openMailboxMain(Player player) {
        boolean guiEnabled = CoreConfig.getBoolean("mailbox.gui.enabled", true);
        if (!guiEnabled || !MenuAPI.isReady()) {
            CoreBrigadierRegistrar.sendMailboxHelp(player);
            return;
        }

        // The unread count is read once, so the menu shows a snapshot that refreshes only when the
        // menu is reopened.
        CorePlayer core = PlayerDataManager.get(player.getUniqueId());
        int unread = core.getUnreadCount();
        String title = CoreConfig.getString("mailbox.gui.title-main", "<gold>Mailbox");

        List<MenuItem> items = new ArrayList<>();
        // Slots 20, 22, 24, 31 and 49 are fixed positions. The callbacks act on the captured
        // player argument rather than on their own lambda parameter.
        items.add(MenuAPI.createSlottedItem("<gold>Inbox</gold>", Material.CHEST, "<gray>Open your inbox</gray>", 20, p -> { CoreBrigadierRegistrar.openMailboxInbox(player, 1); return true; }));
        String unreadLabel = unread > 0 ? ("<yellow>Unread: <white>" + unread + "</white></yellow>") : "<gray>No unread mail</gray>";
        // Display-only: its callback does nothing. The icon and colours switch on unread > 0,
        // using paper with yellow text, or a map with gray.
        items.add(MenuAPI.createSlottedItem(unread > 0 ? "<yellow>Unread</yellow>" : "<gray>Unread</gray>", unread > 0 ? Material.PAPER : Material.MAP, unreadLabel, 22, p -> true));
        // Claim All appears only when both the GUI button flag and the claiming flag are true.
        // After claiming, the main menu is reopened so the unread count is read again.
        boolean allowButton = CoreConfig.getBoolean("mailbox.gui.allow-claim-all-button", true) && CoreConfig.getBoolean("mailbox.claiming.allow-claim-all", true);
        if (allowButton) {
            items.add(MenuAPI.createSlottedItem("<green>Claim All</green>", Material.HOPPER, "<white>Collect all unclaimed attachments</white>\n<gray>Items go to your inventory</gray>", 24,
                    p -> { CoreBrigadierRegistrar.handleClaimAll(player); CoreBrigadierRegistrar.openMailboxMain(player); return true; }));
        }
        // Compose entry
        boolean composeEnabled = CoreConfig.getBoolean("mailbox.compose.gui-compose-enabled", true);
        // Compose is always shown. When disabled it is grayed out and a click does nothing, using
        // the flag value captured when the menu opened.
        items.add(MenuAPI.createSlottedItem(composeEnabled ? "<gold>Compose</gold>" : "<dark_gray>Compose</dark_gray>", Material.FEATHER, composeEnabled ? "<gray>Open compose menu</gray>" : "<gray>Disabled by config</gray>", 31,
                p -> { if (composeEnabled) CoreBrigadierRegistrar.openComposeMain(player); return true; }));
        items.add(MenuAPI.createSlottedItem("<red>Close</red>", Material.BARRIER, "<gray>Close menu</gray>", 49, p -> { MenuAPI.closeMenu(player.getUniqueId()); return true; }));
        MenuAPI.createMenu(player.getUniqueId(), MenuType.PLAYER_MAIN, title, items.toArray(new MenuItem[0]));
    }
}
