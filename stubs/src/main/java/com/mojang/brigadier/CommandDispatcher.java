// Stand-in: Brigadier CommandDispatcher (host API stand-in for RunestoneCore; not the real server).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Holds a command tree, runs command lines along it and completes partial lines. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Returns the root's child under that name, whereas Brigadier returns the freshly built node.
     * The two differ when a node of that name was already registered.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Parses the line (no leading slash) and runs the command of the node it ends at. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, input, 0, source, new Parse<>());
        if (parse.nodes.isEmpty() || parse.end < input.length()) {
            // Rethrows the first child error kept by parse. Brigadier rethrows an error only when
            // exactly one was collected, and otherwise reports an unknown command or argument.
            if (parse.error != null) {
                throw parse.error;
            }
            if (parse.nodes.isEmpty()) {
                throw new CommandSyntaxException("Unknown command", input, 0);
            }
            throw new CommandSyntaxException("Incorrect argument for command", input, parse.end);
        }
        Command<S> command = parse.nodes.get(parse.nodes.size() - 1).getCommand();
        if (command == null) {
            // Brigadier reports a command missing at the final node as "Unknown command". This
            // stub says "Unknown or incomplete command".
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return command.run(new CommandContext<>(source, input, parse.args));
    }

    /** Completions for the word being typed at the end of the line, sorted. */
    public List<String> suggest(String input, S source) {
        // Brigadier's dispatcher has no such method: its getCompletionSuggestions returns a future
        // of Suggestions with text ranges. Here the result is computed at once as plain words,
        // made distinct and sorted case-insensitively. Argument nodes without a custom provider
        // add nothing, and their argument type is never asked for suggestions.
        Parse<S> parse = parse(root, input, 0, source, new Parse<>());
        int cursor = input.length();
        CommandNode<S> parent = root;
        int start = 0;
        for (int i = 0; i < parse.nodes.size(); i++) {
            int[] range = parse.ranges.get(i);
            if (range[0] <= cursor && cursor <= range[1]) {
                start = range[0];
                break;
            }
            parent = parse.nodes.get(i);
            start = range[1] + 1;
        }
        CommandContext<S> context = new CommandContext<>(source, input, parse.args);
        List<String> result = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            if (child instanceof LiteralCommandNode) {
                if (child.getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) {
                    result.addAll(builder.suggest(child.getName()).build().getList());
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                try {
                    result.addAll(argument.getCustomSuggestions().getSuggestions(context, builder).join().getList());
                } catch (CommandSyntaxException ignored) {
                    // a provider that cannot suggest here simply adds nothing
                }
            }
        }
        return result.stream().distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * Tries every child that may follow {@code node} at {@code cursor} and keeps the best path:
     * one that reads the whole line, else one without an error. A literal whose name is the next
     * word shuts out the argument children.
     */
    private Parse<S> parse(CommandNode<S> node, String input, int cursor, S source, Parse<S> sofar) {
        Parse<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : relevant(node, input.substring(cursor))) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            Object value;
            try {
                value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            input, reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                error = error == null ? e : error;
                continue;
            }
            Parse<S> next = sofar.then(child, cursor, reader.getCursor(), value);
            if (reader.canRead(2)) {
                next = parse(child, input, reader.getCursor() + 1, source, next);
            }
            if (best == null || better(next, best, input.length())) {
                best = next;
            }
        }
        if (best != null) {
            return best;
        }
        return error == null ? sofar : sofar.failed(error);
    }

    private List<CommandNode<S>> relevant(CommandNode<S> node, String rest) {
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        return node.getChildren().stream().filter(child -> child instanceof ArgumentCommandNode).toList();
    }

    private boolean better(Parse<S> a, Parse<S> b, int length) {
        if ((a.end == length) != (b.end == length)) {
            return a.end == length;
        }
        return a.error == null && b.error != null;
    }

    /** One path through the tree: nodes with their text ranges, argument values, where it stopped. */
    private static final class Parse<S> {
        final List<CommandNode<S>> nodes;
        final List<int[]> ranges;
        final Map<String, Object> args;
        final int end;
        final CommandSyntaxException error;

        Parse() {
            this(List.of(), List.of(), Map.of(), 0, null);
        }

        Parse(List<CommandNode<S>> nodes, List<int[]> ranges, Map<String, Object> args, int end,
                CommandSyntaxException error) {
            this.nodes = nodes;
            this.ranges = ranges;
            this.args = args;
            this.end = end;
            this.error = error;
        }

        Parse<S> then(CommandNode<S> node, int start, int stop, Object value) {
            List<CommandNode<S>> nextNodes = new ArrayList<>(nodes);
            nextNodes.add(node);
            List<int[]> nextRanges = new ArrayList<>(ranges);
            nextRanges.add(new int[] {start, stop});
            Map<String, Object> nextArgs = new HashMap<>(args);
            if (node instanceof ArgumentCommandNode) {
                nextArgs.put(node.getName(), value);
            }
            return new Parse<>(nextNodes, nextRanges, nextArgs, stop, null);
        }

        Parse<S> failed(CommandSyntaxException e) {
            return new Parse<>(nodes, ranges, args, end, e);
        }
    }
}
