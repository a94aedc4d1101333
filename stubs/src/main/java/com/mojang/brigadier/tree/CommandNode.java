// Stand-in: Brigadier CommandNode (host API stand-in for RunestoneCore; not the real server).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/** One node of a command tree: a name, an optional command, a requirement and child nodes. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final String name;
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** A source that fails the requirement does not see this node or anything below it. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /** Child by name, ignoring case; null when there is none. */
    public CommandNode<S> getChild(String childName) {
        return children.get(childName.toLowerCase(Locale.ROOT));
    }

    /** Adds a child; a child of the same name is merged (new command wins, grandchildren are added). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = getChild(node.getName());
        if (old == null) {
            // Keys are lower-cased, so names differing only in case merge, unlike Brigadier, which
            // keys children by exact name.
            children.put(node.getName().toLowerCase(Locale.ROOT), node);
            return;
        }
        if (node.getCommand() != null) {
            old.command = node.getCommand();
        }
        for (CommandNode<S> grandChild : node.getChildren()) {
            old.addChild(grandChild);
        }
    }

    /** Reads this node's text at the reader's cursor and returns the value it stands for. */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;
}
