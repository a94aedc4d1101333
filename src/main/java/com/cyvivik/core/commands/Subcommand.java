package com.cyvivik.core.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base class for all plugin subcommands.
 * 
 * This abstract class provides the foundation for creating new subcommands.
 * Each subcommand should extend this class and implement the required methods.
 */
public abstract class Subcommand {
    
    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final String usage;
    
    /**
     * The description is accepted but never stored, by this constructor or the other.
     */
    public Subcommand(String name, String description, String permission, String usage) {
        this.name = name;
        this.aliases = new ArrayList<>();
        this.permission = permission;
        this.usage = usage;
    }
    
    public Subcommand(String name, String description, String permission, String usage, String... aliases) {
        this.name = name;
        // The varargs are copied into a fresh list so addAlias and removeAlias work without
        // touching the caller's array.
        this.aliases = new ArrayList<>(Arrays.asList(aliases));
        this.permission = permission;
        this.usage = usage;
    }
    
    /**
     * Executes the subcommand with the given context.
     * 
     * @param context The command context containing all necessary information
     * @return true if the command was executed successfully, false otherwise
     */
    public abstract boolean execute(CommandContext context);
    
    /**
     * Provides tab completion for the subcommand.
     * 
     * @param context The command context
     * @return A list of possible completions
     */
    public List<String> tabComplete(CommandContext context) {
        // Default implementation returns empty list
        // Subcommands can override this to provide custom tab completion
        return new ArrayList<>();
    }
    
    /**
     * Gets the name of this subcommand.
     * 
     * @return The subcommand name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the aliases for this subcommand.
     * 
     * @return A list of aliases
     */
    public List<String> getAliases() {
        // Callers get a read-only view; changes go through addAlias and removeAlias, and the view
        // reflects them.
        return Collections.unmodifiableList(aliases);
    }
    
    /**
     * Gets the permission required to use this subcommand.
     * 
     * @return The permission string
     */
    public String getPermission() {
        return permission;
    }
    
    /**
     * Gets the usage information for this subcommand.
     * 
     * @return The usage string
     */
    public String getUsage() {
        return usage;
    }
    
    /**
     * Adds an alias for this subcommand.
     * 
     * @param alias The alias to add
     */
    public void addAlias(String alias) {
        // Duplicates are not checked, so the same alias can be added more than once.
        aliases.add(alias);
    }
    
    /**
     * Removes an alias from this subcommand.
     * 
     * @param alias The alias to remove
     */
    public void removeAlias(String alias) {
        // Removes only the first matching occurrence.
        aliases.remove(alias);
    }
    
    /**
     * Checks if the sender has permission to execute this subcommand.
     * 
     * @param context The command context
     * @return true if the sender has permission, false otherwise
     */
    public boolean hasPermission(CommandContext context) {
        // A null or empty permission means everyone may run the subcommand.
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        return context.getSender().hasPermission(permission);
    }
    
    /**
     * Checks if this subcommand should only be accessible to players.
     * 
     * @return true if only players can use this subcommand, false otherwise
     */
    public boolean isPlayerOnly() {
        return false;
    }
    
    /**
     * Checks if this subcommand should only be accessible to console.
     * 
     * @return true if only console can use this subcommand, false otherwise
     */
    public boolean isConsoleOnly() {
        return false;
    }
}
