// Stand-in: Paper's Commands implementation (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The server's one Brigadier dispatcher plus the description of every registered root name. */
public class StandInCommands implements Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, String> descriptions = new TreeMap<>();

    @Override
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** The label is always (re)registered; an alias only when no root of that name exists yet. */
    @Override
    public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description,
            Collection<String> aliases) {
        Set<String> registered = new LinkedHashSet<>();
        dispatcher.getRoot().addChild(node);
        descriptions.put(node.getName().toLowerCase(Locale.ROOT), description == null ? "" : description);
        registered.add(node.getName());
        for (String alias : aliases) {
            if (hasRoot(alias)) {
                continue;
            }
            LiteralCommandNode<CommandSourceStack> copy =
                    new LiteralCommandNode<>(alias, node.getCommand(), node.getRequirement());
            for (CommandNode<CommandSourceStack> child : node.getChildren()) {
                copy.addChild(child);
            }
            dispatcher.getRoot().addChild(copy);
            descriptions.put(alias.toLowerCase(Locale.ROOT), description == null ? "" : description);
            registered.add(alias);
        }
        return registered;
    }

    /** Whether a root command of this name (any case) is registered. */
    public boolean hasRoot(String name) {
        return dispatcher.getRoot().getChild(name) != null;
    }

    /** Root names (lower case, sorted) with their descriptions. */
    public Map<String, String> getRootDescriptions() {
        return Collections.unmodifiableMap(descriptions);
    }
}
