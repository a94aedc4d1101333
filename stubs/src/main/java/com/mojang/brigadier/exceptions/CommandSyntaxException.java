// Stand-in: Brigadier CommandSyntaxException (host API stand-in for RunestoneCore; not the real server).
package com.mojang.brigadier.exceptions;

/** A command line that could not be parsed or run; the message tells where it went wrong. */
public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message plus, when the input is known, the text before the fault and a marker. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return message;
        }
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - 10), at);
        return message + " at position " + at + ": " + (at > 10 ? "..." : "") + before + "<--[HERE]";
    }

    public String getRawMessage() {
        return message;
    }
}
