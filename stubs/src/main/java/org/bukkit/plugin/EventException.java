// Stand-in: Bukkit EventException (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.plugin;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }

    public EventException(String message) { super(message); }
}
