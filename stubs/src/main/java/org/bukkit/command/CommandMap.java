// Stand-in: Bukkit CommandMap (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.command;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Label -> command table for plugin.yml commands and commands registered at run time. */
public class CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT);
        known.put(prefix + ":" + command.getName(), command);
        boolean own = known.putIfAbsent(command.getName(), command) == null;
        // Unlike Bukkit, an alias that is already taken is not removed from the command's aliases.
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT);
            known.putIfAbsent(a, command);
            known.put(prefix + ":" + a, command);
        }
        command.register(this);
        return own;
    }

    public Command getCommand(String label) {
        return known.get(label.toLowerCase(Locale.ROOT));
    }

    public Collection<Command> getCommands() {
        return new java.util.LinkedHashSet<>(known.values());
    }

    public Map<String, Command> getKnownCommands() {
        return known;
    }

    void remove(Command command) {
        known.values().removeIf(c -> c == command);
    }
}
