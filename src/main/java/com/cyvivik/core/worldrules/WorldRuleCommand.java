/*
 * Handles the worldrule command for players and the console: after a base permission check, the
 * first argument is lowercased and sent to one handler, and every reply goes to the sender through
 * Messages. The add and remove handlers change the region set held by the WorldRuleManager's
 * region manager. The list, info and check handlers only read regions, per-player rules and
 * location rules, and the status view also prints the WorldRuleConfig summaries. The reload
 * handler needs a second permission and passes any failure back to the sender as text.
 */
package com.cyvivik.core.worldrules;

import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command handler for runestonecore worldrule system.
 */
public class WorldRuleCommand implements CommandExecutor {
    
    /**
     * The single source for region storage, per-player rule sets, location rule checks and
     * reloading; every handler goes through it.
     */
    private final WorldRuleManager ruleManager;
    
    public WorldRuleCommand(WorldRuleManager ruleManager) {
        this.ruleManager = ruleManager;
    }
    
    /**
     * Always returns true, even on errors or unknown input, so Bukkit never prints the plugin's
     * usage text; every problem is reported by the handlers themselves.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The base permission gates every subcommand, reload included, which then also checks its
        // own narrower permission.
        if (!sender.hasPermission("runestonecore.worldrules")) {
                Messages.send(sender, "<red>You don't have permission to use this command.");
            return true;
        }
        
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        // Lowercasing makes subcommands case-insensitive, so "ADD" and "add" both reach
        // handleAddCommand; the arguments after it keep their case.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "add":
                handleAddCommand(sender, args);
                break;
            case "remove":
                handleRemoveCommand(sender, args);
                break;
            case "info":
            case "status":
                handleInfoCommand(sender, args);
                break;
            case "list":
                handleListCommand(sender, args);
                break;
            case "check":
                handleCheckCommand(sender, args);
                break;
            case "reload":
                handleReloadCommand(sender, args);
                break;
            default:
                Messages.send(sender, "<red>Unknown subcommand: " + subCommand);
                showHelp(sender);
                break;
        }
        
        return true;
    }
    
    private void showHelp(CommandSender sender) {
        Messages.send(sender, "<gold>=== World Rules Help ===");
        Messages.send(sender, "<yellow>/worldrule add <name> <world,x,y,z> <size> <rules...> <white>- Add a region at location with half-size radius and rules");
        Messages.send(sender, "<yellow>/worldrule remove <name> <white>- Remove a region by name");
        Messages.send(sender, "<yellow>/worldrule list <white>- List all regions");
        Messages.send(sender, "<yellow>/worldrule info [name] <white>- Show region info or system status if omitted");
        Messages.send(sender, "<yellow>/worldrule check [player] <white>- Check active rules");
        Messages.send(sender, "<yellow>/worldrule reload <white>- Reload configuration");
    }
    
    /**
     * With a second argument it shows one region; with none it shows the system status, so "info"
     * and "status" behave the same.
     */
    private void handleInfoCommand(CommandSender sender, String[] args) {
        // If a region name is provided, show region info
        if (args.length >= 2) {
            String name = args[1];
            // The region manager is checked for null before the lookup, so a missing manager is
            // reported as "not found" and does not throw.
            com.cyvivik.core.worldrules.WorldRuleRegion region = ruleManager.getRegionManager() != null
                ? ruleManager.getRegionManager().getRegion(name)
                : null;
            if (region == null) {
                Messages.send(sender, "<red>Region '<white>" + name + "</white>' not found.");
                return;
            }
            Messages.send(sender, "<gold>=== Region Info: <yellow>" + region.getName() + "</yellow> ===");
            Messages.send(sender, "<yellow>World: <white>" + region.getWorld().getName());
            Messages.send(sender, "<yellow>Bounds: <white>" + region.getBoundsString());
            Messages.send(sender, "<yellow>Safe Zone: <white>" + (region.isSafeZone() ? "Yes" : "No"));
            java.util.Map<com.cyvivik.core.worldrules.WorldRuleType, Boolean> rules = region.getRules();
            if (rules.isEmpty()) {
                Messages.send(sender, "<yellow>Rules: <gray>None");
            } else {
                // Only rules whose map value is exactly TRUE are listed, so a region whose rules
                // map holds only false entries still prints "None".
                java.util.StringJoiner sj = new java.util.StringJoiner(", ");
                for (java.util.Map.Entry<com.cyvivik.core.worldrules.WorldRuleType, Boolean> e : rules.entrySet()) {
                    if (Boolean.TRUE.equals(e.getValue())) {
                        sj.add(e.getKey().name());
                    }
                }
                Messages.send(sender, "<yellow>Rules: <white>" + (sj.length() == 0 ? "<gray>None" : sj.toString()));
            }
            return;
        }
        // Otherwise show system status
        if (!ruleManager.isInitialized()) {
            Messages.send(sender, "<red>World Rules system is not initialized!");
            return;
        }
        
        Messages.send(sender, "<gold>=== World Rules System Status ===");
    Messages.send(sender, "<yellow>System: <green>" + 
        (ruleManager.isInitialized() ? "Active" : "Inactive"));
        Messages.send(sender, "<yellow>Regions: <green>" + ruleManager.getRegionManager().getRegionCount());
        
        Messages.send(sender, "\n<gold>Configuration:");
        Messages.send(sender, WorldRuleConfig.getGlobalRulesStatus());
        Messages.send(sender, WorldRuleConfig.getPlayerRulesStatus());
        Messages.send(sender, WorldRuleConfig.getMMORulesStatus());
        
        // Show player-specific rules if sender is a player
        if (sender instanceof Player) {
            Player player = (Player) sender;
            Messages.send(sender, "\n<gold>Your Active Rules:");
            
            java.util.Set<WorldRuleType> playerRules = ruleManager.getPlayerRules(player.getUniqueId());
            if (playerRules.isEmpty()) {
                Messages.send(sender, "<gray>No player-specific rules active");
            } else {
                for (WorldRuleType ruleType : playerRules) {
                    Messages.send(sender, "<yellow>- " + formatRuleName(ruleType));
                }
            }
        }
    }
    
    private void handleListCommand(CommandSender sender, String[] args) {
        Messages.send(sender, "<gold>=== World Rule Regions ===");
        com.cyvivik.core.worldrules.WorldRuleRegionManager rm = ruleManager.getRegionManager();
        if (rm == null) {
            Messages.send(sender, "<red>Region manager unavailable.");
            return;
        }
        // Each region is printed with its X/Z bounds only, because the regions built by add take
        // no height limits.
        java.util.Collection<com.cyvivik.core.worldrules.WorldRuleRegion> regions = rm.getAllRegions();
        if (regions.isEmpty()) {
            Messages.send(sender, "<gray>No regions defined.");
            return;
        }
        for (com.cyvivik.core.worldrules.WorldRuleRegion r : regions) {
            Messages.send(sender, "<yellow>- <white>" + r.getName() + "</white> in <white>" + r.getWorld().getName() + "</white> [" +
                    r.getMinX() + "," + r.getMinZ() + " -> " + r.getMaxX() + "," + r.getMaxZ() + "]" +
                    (r.isSafeZone() ? " <gray>(safe)" : "") +
                    " <gray>rules=" + enabledRulesCount(r));
        }
    }
    
    /**
     * The target is the named online player, or the sender when no name is given; the console must
     * always name a player.
     */
    private void handleCheckCommand(CommandSender sender, String[] args) {
        Player targetPlayer;
        
        if (args.length > 1) {
            targetPlayer = sender.getServer().getPlayer(args[1]);
            if (targetPlayer == null) {
                    Messages.send(sender, "<red>Player '" + args[1] + "' not found.");
                return;
            }
        } else {
            if (!(sender instanceof Player)) {
                    Messages.send(sender, "<red>Please specify a player name.");
                return;
            }
            targetPlayer = (Player) sender;
        }
        
        Messages.send(sender, "<gold>=== Active Rules for " + targetPlayer.getName() + " ===");
        
        java.util.Set<WorldRuleType> playerRules = ruleManager.getPlayerRules(targetPlayer.getUniqueId());
        if (playerRules.isEmpty()) {
            Messages.send(sender, "<gray>No player-specific rules active");
        } else {
            for (WorldRuleType ruleType : playerRules) {
                Messages.send(sender, "<yellow>- " + formatRuleName(ruleType));
            }
        }
        
        // Check location-based rules
        Messages.send(sender, "\n<gold>Location-based Rules:");
        org.bukkit.Location location = targetPlayer.getLocation();
        boolean hasLocationRules = false;
        
        // Every rule type is tested against the target's current location, so the list shows
        // whatever the manager reports as active at that spot, on top of the player's own rule
        // set.
        for (WorldRuleType ruleType : WorldRuleType.values()) {
            if (ruleManager.isRuleEnabled(location, ruleType)) {
                Messages.send(sender, "<yellow>- " + formatRuleName(ruleType) + " <green>(enabled)");
                hasLocationRules = true;
            }
        }
        
        if (!hasLocationRules) {
            Messages.send(sender, "<gray>No location-based rules active");
        }
    }
    
    private void handleReloadCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("runestonecore.worldrules.reload")) {
            Messages.send(sender, "<red>You don't have permission to reload world rules.");
            return;
        }
        
        try {
            // Any exception from reload is caught and its message sent back, so a failed reload
            // never reaches Bukkit as an unhandled error.
            ruleManager.reload();
            Messages.send(sender, "<green>World Rules configuration reloaded successfully!");
        } catch (Exception e) {
            Messages.send(sender, "<red>Failed to reload World Rules: " + e.getMessage());
        }
    }

    // Usage: /worldrule add <name> <world,x,y,z> <size> <rules...>
    private void handleAddCommand(CommandSender sender, String[] args) {
        // Five arguments are required: the subcommand, name, location, size and at least one rule
        // token. The token may still be unknown and get skipped below.
        if (args.length < 5) {
            Messages.send(sender, "<red>Usage: /worldrule add <name> <world,x,y,z> <size> <rules...>");
            return;
        }
        String name = args[1];
        String locToken = args[2];
        String sizeToken = args[3];
        // parse location: world,x,y,z
        String[] parts = locToken.split(",");
        // The location must split into exactly four comma parts: for example "world,100,64,-20"
        // gives world "world", x=100, y=64, z=-20.
        if (parts.length != 4) {
            Messages.send(sender, "<red>Invalid location. Use format: <white>world,x,y,z</white>");
            return;
        }
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(parts[0]);
        if (world == null) {
            Messages.send(sender, "<red>Unknown world '<white>" + parts[0] + "</white>'.");
            return;
        }
        int x, z;
        try {
            x = Integer.parseInt(parts[1]);
            // Y is parsed only so that a non-integer value is rejected along with X and Z; its
            // value is discarded.
            Integer.parseInt(parts[2]);
            z = Integer.parseInt(parts[3]);
        } catch (NumberFormatException ex) {
            Messages.send(sender, "<red>Invalid coordinates. X,Y,Z must be integers.");
            return;
        }
        // parse size (half-size radius)
        int size;
        try {
            size = Integer.parseInt(sizeToken);
            // A zero or negative size is turned into a NumberFormatException so that it gets the
            // same error message as non-numeric input.
            if (size <= 0) throw new NumberFormatException("size<=0");
        } catch (NumberFormatException ex) {
            Messages.send(sender, "<red>Invalid size. Use a positive integer radius.");
            return;
        }
    // Center is the given location
    int minX = x - size;
    // The bounds form a square centered on x,z. For x=100, z=-20, size=10 this gives minX=90,
    // maxX=110, minZ=-30, maxZ=-10.
    int maxX = x + size;
    int minZ = z - size;
    int maxZ = z + size;
    // Y is only validated, not used for the bounds
        // rules
    java.util.List<com.cyvivik.core.worldrules.WorldRuleType> rules = new java.util.ArrayList<>();
        boolean markSafe = false;
        // Rule tokens start at index 4. An unknown token is reported and skipped rather than
        // aborting, so the region is still created even if every token is unknown.
        for (int i = 4; i < args.length; i++) {
            com.cyvivik.core.worldrules.WorldRuleType t = com.cyvivik.core.worldrules.WorldRuleType.fromString(args[i]);
            if (t == null) {
                Messages.send(sender, "<red>Unknown rule '<white>" + args[i] + "</white>' — skipping.");
                continue;
            }
            rules.add(t);
            // Adding NO_PVP or DISABLE_COMBAT also marks the region as a safe zone. No other rule
            // does this.
            if (t == com.cyvivik.core.worldrules.WorldRuleType.NO_PVP || t == com.cyvivik.core.worldrules.WorldRuleType.DISABLE_COMBAT) {
                markSafe = true;
            }
        }
        try {
            com.cyvivik.core.worldrules.WorldRuleRegion region = new com.cyvivik.core.worldrules.WorldRuleRegion(
                name, world, minX, minZ, maxX, maxZ, markSafe);
            for (com.cyvivik.core.worldrules.WorldRuleType t : rules) {
                // A rule token given twice stays twice in the list; setRule is then called again
                // with the same value, and the confirmation line names it twice.
                region.setRule(t, true);
            }
            ruleManager.getRegionManager().addRegion(region);
            Messages.send(sender, "<green>Added region '<white>" + name + "</white>' in world '<white>" + world.getName() + "</white>'.");
            Messages.send(sender, "<yellow>Bounds: <white>" + region.getBoundsString());
            Messages.send(sender, "<yellow>Rules: <white>" + (rules.isEmpty() ? "<gray>None" : joinRuleNames(rules)));
            LogUtil.info("/worldrule add: added region '" + name + "' " + region.getBoundsString());
        } catch (IllegalArgumentException ex) {
            Messages.send(sender, "<red>" + ex.getMessage());
        } catch (Exception ex) {
            Messages.send(sender, "<red>Failed to add region: " + ex.getMessage());
        }
    }
    
    private void handleRemoveCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            Messages.send(sender, "<red>Usage: /worldrule remove <name>");
            return;
        }
        String name = args[1];
        com.cyvivik.core.worldrules.WorldRuleRegionManager rm = ruleManager.getRegionManager();
        // The region is looked up first so that an unknown name gets a "not found" reply; the
        // removeRegion result then separates success from failure.
        com.cyvivik.core.worldrules.WorldRuleRegion existing = rm.getRegion(name);
        if (existing == null) {
            Messages.send(sender, "<red>Region '<white>" + name + "</white>' not found.");
            return;
        }
        boolean removed = rm.removeRegion(name);
        if (removed) {
            Messages.send(sender, "<green>Removed region '<white>" + name + "</white>'.");
            LogUtil.info("/worldrule remove: removed region '" + name + "'.");
        } else {
            Messages.send(sender, "<red>Failed to remove region '<white>" + name + "</white>'.");
        }
    }

    /**
     * Counts only entries whose value is Boolean.TRUE, so false or null entries are not counted in
     * the list output.
     */
    private int enabledRulesCount(com.cyvivik.core.worldrules.WorldRuleRegion r) {
        int c = 0;
        for (java.util.Map.Entry<com.cyvivik.core.worldrules.WorldRuleType, Boolean> e : r.getRules().entrySet()) {
            if (Boolean.TRUE.equals(e.getValue())) c++;
        }
        return c;
    }
    private String joinRuleNames(java.util.List<com.cyvivik.core.worldrules.WorldRuleType> rules) {
        java.util.StringJoiner sj = new java.util.StringJoiner(", ");
        for (com.cyvivik.core.worldrules.WorldRuleType t : rules) sj.add(t.name());
        return sj.toString();
    }
    
    /**
     * Classifies a rule by keywords in its config key. A key needs the "disable_" prefix plus one
     * keyword, so a key such as "disable_hunger" counts and a plain "hunger" does not.
     */
    private boolean isGlobalRule(WorldRuleType ruleType) {
        return ruleType.getConfigKey().startsWith("disable_") && 
               (ruleType.getConfigKey().contains("fall_damage") ||
                ruleType.getConfigKey().contains("fire_spread") ||
                ruleType.getConfigKey().contains("explosions") ||
                ruleType.getConfigKey().contains("mob_") ||
                ruleType.getConfigKey().contains("hunger") ||
                ruleType.getConfigKey().contains("natural_regen"));
    }
    
    /**
     * Uses the same prefix-plus-keyword test as isGlobalRule, with the movement and item keywords.
     */
    private boolean isPlayerRule(WorldRuleType ruleType) {
        return ruleType.getConfigKey().startsWith("disable_") && 
               (ruleType.getConfigKey().contains("elytra") ||
                ruleType.getConfigKey().contains("ender_pearls") ||
                ruleType.getConfigKey().contains("totems") ||
                ruleType.getConfigKey().contains("teleportation") ||
                ruleType.getConfigKey().contains("flight"));
    }
    
    /**
     * Unlike the two checks above, no "disable_" prefix is needed here; a key that just contains
     * "xp" anywhere matches.
     */
    private boolean isMMORule(WorldRuleType ruleType) {
        return ruleType.getConfigKey().contains("safe_zones") ||
               ruleType.getConfigKey().contains("death_penalty") ||
               ruleType.getConfigKey().contains("xp") ||
               ruleType.getConfigKey().contains("combat_restricted");
    }
    
    /**
     * Turns a config key into display text by replacing underscores with spaces, for example
     * "disable_ender_pearls" becomes "disable ender pearls".
     */
    private String formatRuleName(WorldRuleType ruleType) {
        return ruleType.getConfigKey().replace("_", " ");
    }
}
