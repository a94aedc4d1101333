// Stand-in: Brigadier RootCommandNode (host API stand-in for RunestoneCore; not the real server).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

/** The nameless top of a command tree; its children are the command labels. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super("", null, source -> true);
    }

    @Override
    public Object parse(StringReader reader) {
        return null;
    }
}
