// Stand-in: Bukkit Command (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A named command; subclasses run it. */
public abstract class Command {
    private String name;
    private String description = "";
    private String usage = "";
    private List<String> aliases = new ArrayList<>();
    private String permission;
    private CommandMap registeredMap;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name.toLowerCase(java.util.Locale.ROOT);
        this.description = description == null ? "" : description;
        // Bukkit replaces a null usage with "/" plus the name; this stub stores an empty string
        // instead.
        this.usage = usageMessage == null ? "" : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit's default completes the names of online players, while this stub always returns
        // an empty list.
        return new ArrayList<>();
    }

    public String getName() { return name; }

    public boolean setName(String value) {
        if (registeredMap != null) return false;
        name = value.toLowerCase(java.util.Locale.ROOT);
        return true;
    }

    /** Checks the command's permission, telling the sender when it is missing. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) return true;
        target.sendMessage("I'm sorry, but you do not have permission to perform this command.");
        return false;
    }
    public String getLabel() { return name; }
    public String getDescription() { return description; }
    public Command setDescription(String description) { this.description = description; return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    public boolean register(CommandMap map) {
        if (registeredMap != null && registeredMap != map) return false;
        registeredMap = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (registeredMap != map) return false;
        registeredMap = null;
        // Bukkit's Command only clears its own link when unregistering, while this stub also
        // deletes every map entry pointing at it.
        map.remove(this);
        return true;
    }

    public boolean isRegistered() { return registeredMap != null; }
}
