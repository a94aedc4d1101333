// Stand-in: Brigadier LiteralCommandNode (host API stand-in for RunestoneCore; not the real server).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

/** A node matched by its own name (ignoring case). */
public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.getRemaining();
        int space = text.indexOf(' ');
        String word = space < 0 ? text : text.substring(0, space);
        // This stub ignores case here; Brigadier matches literals case-sensitively.
        if (!word.equalsIgnoreCase(getName())) {
            throw new CommandSyntaxException("Expected literal " + getName(), reader.getString(), start);
        }
        reader.setCursor(start + word.length());
        return getName();
    }
}
