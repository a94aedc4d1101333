/*
 * Routes the /shop command and its arguments to shop actions, and builds a paged browser of other
 * players' open shops. onCommand checks permissions first. Create, delete, open, close and edit
 * need the manage node; browsing and visiting need the use node, which the manage node also
 * satisfies. It then hands off to a handler that reads the ShopManager singleton and either
 * changes a PlayerShop directly or opens one of the shop menus. Browser buttons call back into
 * openShopBrowser, openShopByOwner and openPersonalShop, so each click rebuilds its menu from the
 * manager's current state.
 */
package com.cyvivik.core.commands;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.menu.MenuAPI;
import com.cyvivik.core.menu.MenuItem;
import com.cyvivik.core.menu.MenuType;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.shop.PlayerShop;
import com.cyvivik.core.shop.ShopManager;
import com.cyvivik.core.shop.gui.PlayerShopMenu;
import com.cyvivik.core.shop.gui.ShopOwnerEditorMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Player shops command handler.
 * 
 * Commands:
 * - /shop - Browse public shops / manage your own
 * - /shop <player> - Visit a specific shop
 * - /shop create <name> - Create your shop
 * - /shop edit - Edit your shop
 * - /shop open - Open your shop to public
 * - /shop close - Close your shop
 * - /shop delete - Delete your shop
 */
public class PlayerShopCommand implements CommandExecutor, TabCompleter {
    /**
     * Grants browsing and visiting. hasShopUsePermission also accepts PERMISSION_SHOP_MANAGE, so
     * managers do not need this node as well.
     */
    public static final String PERMISSION_SHOP_USE = "runestonecore.shop.use";
    /**
     * Required for create, delete, open, close and edit, and for the own-shop button in the
     * browser.
     */
    public static final String PERMISSION_SHOP_MANAGE = "runestonecore.shop.manage";

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch needs a player identity for UUIDs and menus, so console senders are turned
        // away before any shop lookup.
        if (!(sender instanceof Player)) {
            Messages.sendError(sender, "This command can only be used by players");
            return true;
        }

        Player player = (Player) sender;
        ShopManager shopManager = ShopManager.getInstance();
        // Checked once here so the handlers below can call ShopManager.getInstance() without their
        // own null check.
        if (shopManager == null || !shopManager.isInitialized()) {
            Messages.sendError(player, "Player shops system is not available");
            return true;
        }

        if (args.length == 0) {
            openShopBrowser(player);
            return true;
        }
        
        // Lowercasing makes subcommand matching case-insensitive, while the original args[0] still
        // goes to the visit path. The five subcommand words are matched first, so a player whose
        // name is one of them can only be reached through the browser, not by name.
        String subcommand = args[0].toLowerCase();
        // Management words need the manage node and anything else needs the use node. Each handler
        // checks again, so it stays guarded when called from elsewhere.
        if (isManagementSubcommand(subcommand)) {
            if (!ensureShopManagePermission(player)) {
                return true;
            }
        } else if (!ensureShopUsePermission(player)) {
            return true;
        }
        
        switch (subcommand) {
            case "create":
                handleCreateCommand(player, args);
                break;
                
            case "delete":
                handleDeleteCommand(player);
                break;
                
            case "open":
                handleOpenCommand(player);
                break;
                
            case "close":
                handleCloseCommand(player);
                break;
                
            case "edit":
                handleEditCommand(player);
                break;
                
            default:
                // Treat as player name to visit shop
                handleVisitCommand(player, args[0]);
                break;
        }
        
        return true;
    }
    
    /**
     * Open the shop browser menu showing available player shops.
     */
    public void openShopBrowser(Player player) {
        openShopBrowser(player, 1);
    }

    /**
     * Rebuilds the whole browser for one page. The prev and next buttons call back here with a new
     * page number, so the page state lives only in those button closures.
     */
    private void openShopBrowser(Player player, int requestedPage) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (!ensureShopUsePermission(player)) {
            return;
        }

        ShopManager manager = ShopManager.getInstance();
        if (manager == null || !manager.isInitialized()) {
            Messages.sendError(player, "Player shops system is not available");
            return;
        }
        if (!MenuAPI.isReady()) {
            Messages.sendError(player, "Shop browser is unavailable right now");
            return;
        }

        // Keeps open shops not owned by the viewer, sorted case-insensitively by resolved owner
        // name. The viewer's own shop is reached through the slot 45 button instead. Because the
        // order depends on current names and open flags, the same page number can show different
        // shops between clicks.
        List<PlayerShop> openShops = manager.getAllShops().stream()
            .filter(shop -> shop != null && shop.isOpen() && !shop.getOwnerId().equals(player.getUniqueId()))
            .sorted(Comparator.comparing(
                shop -> resolveOwnerName(shop.getOwnerId()),
                String.CASE_INSENSITIVE_ORDER
            ))
            .toList();

        List<MenuItem> items = new ArrayList<>();
        // Twenty-one shop slots in three rows of seven; their count sets the page size.
        int[] shopSlots = new int[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int perPage = shopSlots.length;

        // With no shops there are no page or arrow buttons, only a placeholder at slot 22, which
        // lies among the shop slots.
        if (openShops.isEmpty()) {
            items.add(MenuAPI.createSlottedItem(
                "<gray>No Open Shops</gray>",
                Material.BARRIER,
                "<gray>No public player shops are open right now.</gray>",
                22,
                p -> true
            ));
        } else {
            // Example: 45 open shops at 21 per page give ceil(45/21) = 3 pages. A requested page
            // of 5 is clamped to 3, so startIndex = 42 and endIndex = min(45, 63) = 45, filling
            // three slots. A request of 0 or below is clamped to 1.
            int totalPages = Math.max(1, (int) Math.ceil((double) openShops.size() / perPage));
            int currentPage = Math.max(1, Math.min(requestedPage, totalPages));
            int startIndex = (currentPage - 1) * perPage;
            int endIndex = Math.min(openShops.size(), startIndex + perPage);
            // slotIndex restarts at 0 on each page and stays below 21, because endIndex -
            // startIndex is at most perPage.
            int slotIndex = 0;

            for (int i = startIndex; i < endIndex; i++) {
                PlayerShop targetShop = openShops.get(i);
                // The owner UUID is captured rather than the shop itself, so a click re-fetches
                // the shop and re-checks that it is still open.
                UUID targetOwnerId = targetShop.getOwnerId();
                String ownerName = resolveOwnerName(targetOwnerId);
                String display = "<gold>" + targetShop.getName() + "</gold>";
                String lore = "<gray>Owner:</gray> <yellow>" + ownerName + "</yellow>\n"
                    + "<gray>Status:</gray> <green>Open</green>\n"
                    + "<yellow>Click to open.</yellow>";
                items.add(MenuAPI.createSlottedItem(
                    display,
                    Material.CHEST,
                    lore,
                    shopSlots[slotIndex++],
                    p -> {
                        openShopByOwner(p, targetOwnerId);
                        return true;
                    }
                ));
            }

            // Shows one-based positions, so the page-3 example above reads "Shops 43-45 of 45".
            String pageLore = "<gray>Shops " + (startIndex + 1) + "-" + endIndex + " of " + openShops.size() + "</gray>"
                + (totalPages > 1 ? "\n<gray>Use arrows to switch pages.</gray>" : "");
            items.add(MenuAPI.createSlottedItem(
                "<aqua>Page " + currentPage + "/" + totalPages + "</aqua>",
                Material.PAPER,
                pageLore,
                48,
                p -> true
            ));

            // Arrows appear only where there is a page to go to: no Prev on the first page and no
            // Next on the last.
            if (totalPages > 1) {
                if (currentPage > 1) {
                    items.add(MenuAPI.createSlottedItem(
                        "<yellow>Prev Page</yellow>",
                        Material.ARROW,
                        "<gray>Go to page " + (currentPage - 1) + "</gray>",
                        46,
                        p -> {
                            openShopBrowser(p, currentPage - 1);
                            return true;
                        }
                    ));
                }
                if (currentPage < totalPages) {
                    items.add(MenuAPI.createSlottedItem(
                        "<yellow>Next Page</yellow>",
                        Material.ARROW,
                        "<gray>Go to page " + (currentPage + 1) + "</gray>",
                        52,
                        p -> {
                            openShopBrowser(p, currentPage + 1);
                            return true;
                        }
                    ));
                }
            }
        }

        // Shown whether or not the viewer already owns a shop. openPersonalShop decides between
        // the editor and the creation view at click time.
        if (player.hasPermission(PERMISSION_SHOP_MANAGE)) {
            // Bottom-left manager button for the viewer's own shop.
            PlayerShop ownShop = manager.getShopByOwner(player.getUniqueId());
            String title = ownShop != null ? "<gold>My Shop</gold>" : "<green>Create Shop</green>";
            Material icon = ownShop != null ? Material.ENDER_CHEST : Material.NAME_TAG;
            String lore = ownShop != null ? "<gray>Open your shop editor</gray>" : "<gray>Create your player shop</gray>";
            items.add(MenuAPI.createSlottedItem(
                title,
                icon,
                lore,
                45,
                p -> {
                    openPersonalShop(p);
                    return true;
                }
            ));
        }
        // Added on every page, including the empty-list case.
        items.add(MenuAPI.createSlottedItem(
            "<red>Close</red>",
            Material.BARRIER,
            "<gray>Close menu</gray>",
            49,
            p -> {
                MenuAPI.closeMenu(p.getUniqueId());
                return true;
            }
        ));

        MenuAPI.createMenu(
            player.getUniqueId(),
            MenuType.PLAYER_MAIN,
            "<aqua>Player Shops</aqua>",
            items.toArray(new MenuItem[0])
        );
    }
    
    /**
     * Open the player's own shop menu.
     */
    public void openPersonalShop(Player player) {
        // Requires the manage node even though a browser button also reaches this method, because
        // it leads into owner editing.
        if (!ensureShopManagePermission(player)) {
            return;
        }

        ShopManager manager = ShopManager.getInstance();
        if (manager == null || !manager.isInitialized()) {
            Messages.sendError(player, "Player shops system is not available");
            return;
        }

        // An existing shop opens the owner editor. Otherwise a PlayerShop named "Your Shop" is
        // built locally and shown in PlayerShopMenu; it does not go through
        // ShopManager.createShop, so nothing here registers it with the manager.
        PlayerShop ownShop = manager.getShopByOwner(player.getUniqueId());
        if (ownShop != null) {
            ShopOwnerEditorMenu editor = new ShopOwnerEditorMenu(player, ownShop);
            editor.open();
        } else {
            PlayerShop temp = new PlayerShop(player.getUniqueId(), "Your Shop");
            new PlayerShopMenu(player, temp).open();
        }
    }
    
    /**
     * Open the shop owned by the given player for the viewer.
     */
    public void openShopByOwner(Player viewer, UUID ownerId) {
        // Returns silently for a missing or offline viewer, since there is nobody to send an error
        // to.
        if (viewer == null || !viewer.isOnline()) {
            return;
        }
        if (!ensureShopUsePermission(viewer)) {
            return;
        }
        if (ownerId == null) {
            Messages.sendError(viewer, "Invalid shop target");
            return;
        }

        ShopManager manager = ShopManager.getInstance();
        if (manager == null || !manager.isInitialized()) {
            Messages.sendError(viewer, "Player shops system is not available");
            return;
        }

        PlayerShop shop = manager.getShopByOwner(ownerId);
        if (shop == null) {
            Messages.sendError(viewer, "That player doesn't have a shop");
            return;
        }
        // A closed shop can still be opened by its owner; everyone else gets the closed message.
        if (!shop.isOpen() && !shop.getOwnerId().equals(viewer.getUniqueId())) {
            Messages.sendError(viewer, "That shop is currently closed");
            return;
        }

        // The menu opens only if the manager's openShop future reports success, and it shows the
        // shop object fetched above.
        manager.openShop(viewer.getUniqueId(), shop.getShopId()).thenAccept(success -> {
            Runnable openTask = () -> {
                // The future may complete after the viewer has logged off, so the task checks
                // again that the viewer is online.
                if (!viewer.isOnline()) {
                    return;
                }
                if (success) {
                    new PlayerShopMenu(viewer, shop).open();
                } else {
                    Messages.sendError(viewer, "Failed to open that shop");
                }
            };

            RunestoneCore plugin = RunestoneCore.getInstance();
            if (plugin != null) {
                // Open the menu on the server main thread.
                Bukkit.getScheduler().runTask(plugin, openTask);
            } else {
                // Without a plugin instance, the task runs on whichever thread completed the
                // future.
                openTask.run();
            }
        });
    }

    private void handleCreateCommand(Player player, String[] args) {
        if (!ensureShopManagePermission(player)) {
            return;
        }
        if (args.length < 2) {
            Messages.sendError(player, "Usage: /shop create <shop name>");
            return;
        }
        
        // Rejoins arguments 1 to n with single spaces so multi-word names survive the argument
        // split; for example, args ["create", "Market", "Stall"] give "Market Stall".
        StringBuilder nameBuilder = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (i > 1) nameBuilder.append(" ");
            nameBuilder.append(args[i]);
        }
        String shopName = nameBuilder.toString().trim();
        
        // The limit comes from playershops.limits.max_name_length, with a default of 32, and is
        // compared against the trimmed name.
        int maxLength = CoreConfig.getInt("playershops.limits.max_name_length", 32);
        if (shopName.length() > maxLength) {
            Messages.sendError(player, "Shop name too long (max " + maxLength + " characters)");
            return;
        }
        
        // Catches names that are empty after trimming, such as an empty second argument.
        if (shopName.isEmpty()) {
            Messages.sendError(player, "Shop name cannot be empty");
            return;
        }
        
        // A null shop from the future signals failure. On success the new shop goes straight into
        // the owner editor.
        ShopManager.getInstance().createShop(player.getUniqueId(), shopName).thenAccept(shop -> {
            if (shop != null) {
                Messages.sendSuccess(player, Component.text("Shop '")
                    .append(Component.text(shopName).color(NamedTextColor.GOLD))
                    .append(Component.text("' created successfully!")));
                ShopOwnerEditorMenu editor = new ShopOwnerEditorMenu(player, shop);
                editor.open();
            } else {
                Messages.sendError(player, "Failed to create shop. You may already have one or the name is invalid.");
            }
        });
        
        // Sent right after the request starts; the success or failure reply comes later from the
        // future callback.
        Messages.sendInfo(player, "Creating your player shop...");
    }
    
    private void handleDeleteCommand(Player player) {
        if (!ensureShopManagePermission(player)) {
            return;
        }
        // The existence check runs first, so a missing shop gets its own message instead of a
        // generic delete failure.
        PlayerShop shop = ShopManager.getInstance().getShopByOwner(player.getUniqueId());
        if (shop == null) {
            Messages.sendError(player, "You don't have a shop to delete");
            return;
        }
        
        ShopManager.getInstance().deleteShop(player.getUniqueId()).thenAccept(success -> {
            if (success) {
                Messages.sendSuccess(player, "Your shop has been deleted");
            } else {
                Messages.sendError(player, "Failed to delete your shop");
            }
        });
        
        Messages.sendInfo(player, "Deleting your shop...");
    }
    
    private void handleOpenCommand(Player player) {
        if (!ensureShopManagePermission(player)) {
            return;
        }
        PlayerShop shop = ShopManager.getInstance().getShopByOwner(player.getUniqueId());
        if (shop == null) {
            Messages.sendError(player, "You don't have a shop to open");
            return;
        }
        
        if (shop.isOpen()) {
            Messages.sendInfo(player, "Your shop is already open");
            return;
        }
        
        // Only the flag on the shop object changes here. The browser filter and openShopByOwner
        // read isOpen() on their next call.
        shop.setOpen(true);
        Messages.sendSuccess(player, "Your shop is now open to the public");
    }
    
    private void handleCloseCommand(Player player) {
        if (!ensureShopManagePermission(player)) {
            return;
        }
        PlayerShop shop = ShopManager.getInstance().getShopByOwner(player.getUniqueId());
        if (shop == null) {
            Messages.sendError(player, "You don't have a shop to close");
            return;
        }
        
        if (!shop.isOpen()) {
            Messages.sendInfo(player, "Your shop is already closed");
            return;
        }
        
        // Closing removes the shop from the browser and from non-owners in openShopByOwner, while
        // the owner can still open it.
        shop.setOpen(false);
        Messages.sendSuccess(player, "Your shop is now closed to the public");
    }
    
    private void handleEditCommand(Player player) {
        if (!ensureShopManagePermission(player)) {
            return;
        }
        PlayerShop shop = ShopManager.getInstance().getShopByOwner(player.getUniqueId());
        if (shop == null) {
            Messages.sendError(player, "You don't have a shop to edit");
            return;
        }
        
        ShopOwnerEditorMenu editor = new ShopOwnerEditorMenu(player, shop);
        editor.open();
    }
    
    /**
     * Handle visiting another player's shop by name.
     */
    public void handleVisitCommand(Player player, String playerName) {
        if (!ensureShopUsePermission(player)) {
            return;
        }

        // An exact-name lookup matches online players only, so offline owners can be reached from
        // the browser but not by name.
        Player targetPlayer = Bukkit.getPlayerExact(playerName);
        if (targetPlayer == null) {
            Messages.sendError(player, "Player '" + playerName + "' not found or is offline");
            return;
        }

        openShopByOwner(player, targetPlayer.getUniqueId());
    }
    
    /**
     * Must list the same words as the switch in onCommand, or a word would get the wrong
     * permission check.
     */
    private boolean isManagementSubcommand(String subcommand) {
        return "create".equals(subcommand)
            || "delete".equals(subcommand)
            || "open".equals(subcommand)
            || "close".equals(subcommand)
            || "edit".equals(subcommand);
    }

    /**
     * Manage implies use, so managers can browse and visit without the use node.
     */
    private boolean hasShopUsePermission(Player player) {
        return player.hasPermission(PERMISSION_SHOP_USE) || player.hasPermission(PERMISSION_SHOP_MANAGE);
    }

    private boolean hasShopManagePermission(Player player) {
        return player.hasPermission(PERMISSION_SHOP_MANAGE);
    }

    /**
     * The ensure variants send the denial message themselves; callers only need to return on
     * false.
     */
    private boolean ensureShopUsePermission(Player player) {
        if (hasShopUsePermission(player)) {
            return true;
        }
        Messages.sendError(player, "You do not have permission to use player shops.");
        return false;
    }

    private boolean ensureShopManagePermission(Player player) {
        if (hasShopManagePermission(player)) {
            return true;
        }
        Messages.sendError(player, "You do not have permission to manage player shops.");
        return false;
    }

    /**
     * Tries the online player's name first, then the offline record. A null id, a blank name or
     * any thrown error gives "Unknown", so sorting and lore always get a non-null string.
     */
    private String resolveOwnerName(UUID ownerId) {
        if (ownerId == null) {
            return "Unknown";
        }

        Player online = Bukkit.getPlayer(ownerId);
        if (online != null && online.getName() != null && !online.getName().isBlank()) {
            return online.getName();
        }

        try {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(ownerId);
            if (offline == null || offline.getName() == null || offline.getName().isBlank()) {
                return "Unknown";
            }
            return offline.getName();
        } catch (Throwable ignored) {
            return "Unknown";
        }
    }
    
    /**
     * Lists the same five management subcommands as isManagementSubcommand, each marked [Manage]
     * to show it needs the manage node.
     */
    private void sendHelp(Player player) {
        Messages.sendInfo(player, Component.text("--- Player Shops Help ---").color(NamedTextColor.GOLD));
        Messages.sendInfo(player, "/shop - Browse open player shops");
        Messages.sendInfo(player, "/shop <player> - Visit another player's shop");
        Messages.sendInfo(player, "/shop create <name> - [Manage] Create your own shop");
        Messages.sendInfo(player, "/shop delete - [Manage] Delete your shop");
        Messages.sendInfo(player, "/shop open - [Manage] Open your shop to public");
        Messages.sendInfo(player, "/shop close - [Manage] Close your shop to public");
        Messages.sendInfo(player, "/shop edit - [Manage] Edit your shop settings");
        Messages.sendInfo(player, "Example: /shop create My Awesome Shop");
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!(sender instanceof Player)) {
            return completions;
        }
        
        Player player = (Player) sender;
        
        // Suggests other online players' names to senders with use access, then matching
        // subcommands to those with manage access. Name matching ignores case, and lowercasing the
        // partial is enough for the lowercase subcommands.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            
            if (hasShopUsePermission(player)) {
                // Add other online player names for visiting.
                Bukkit.getOnlinePlayers().forEach(onlinePlayer -> {
                    if (onlinePlayer.getName().toLowerCase().startsWith(partial) &&
                        !onlinePlayer.getUniqueId().equals(player.getUniqueId())) {
                        completions.add(onlinePlayer.getName());
                    }
                });
            }

            if (hasShopManagePermission(player)) {
                // Add subcommands for your own shop.
                List<String> subcommands = List.of("create", "delete", "open", "close", "edit");
                subcommands.forEach(subcmd -> {
                    if (subcmd.startsWith(partial)) {
                        completions.add(subcmd);
                    }
                });
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("create") && hasShopManagePermission(player)) {
            // Provide sample shop names
            completions.add("My Shop");
            completions.add("Market Stall");
            completions.add("Trading Post");
        }
        
        // Returns an empty list for console senders and for any argument past the second.
        return completions;
    }

}
