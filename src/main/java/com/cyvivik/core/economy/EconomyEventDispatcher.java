package com.cyvivik.core.economy;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

/**
 * Small helper to dispatch Bukkit events from off-main threads safely.
 *
 * On the main thread the event is called directly. Otherwise it is dispatched on
 * the main server thread using the plugin scheduler, waiting briefly for completion.
 * The method returns true if the event was dispatched successfully, false otherwise.
 */
public final class EconomyEventDispatcher {

    private EconomyEventDispatcher() {}

    /**
     * Returns false on null, a disabled plugin, a 2 second timeout, interruption or any listener
     * error; it never throws.
     */
    public static boolean callEventSync(Event event) {
        if (event == null) return false;
        try {
            // Already on the main thread: call directly, since scheduling and waiting here would
            // block against itself.
            if (Bukkit.isPrimaryThread()) {
                Bukkit.getPluginManager().callEvent(event);
                return true;
            }

            RunestoneCore plugin = RunestoneCore.getInstance();
            if (plugin == null || !plugin.isEnabled()) {
                LogUtil.warn("Attempted to dispatch event off-main without an enabled plugin instance: " + event.getEventName());
                return false;
            }

            // Call the event on the main thread synchronously and wait briefly for completion
            final Future<Boolean> future = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
                Bukkit.getPluginManager().callEvent(event);
                return true;
            });

            try {
                return future.get(2, TimeUnit.SECONDS);
            } catch (TimeoutException te) {
                // Cancels without interrupting; if the task already started, listeners may still
                // run after false is returned.
                future.cancel(false);
                LogUtil.warn("Timed out waiting to dispatch economy event on main thread: " + event.getEventName(), te);
                return false;
            } catch (InterruptedException ie) {
                // Restore the interrupt flag so the calling thread can still see it.
                Thread.currentThread().interrupt();
                LogUtil.warn("Interrupted while dispatching economy event on main thread: " + event.getEventName(), ie);
                return false;
            } catch (Exception ex) {
                LogUtil.warn("Failed to dispatch economy event on main thread: " + event.getEventName(), ex);
                return false;
            }
        } catch (Throwable t) {
            LogUtil.warn("Unexpected error dispatching event: " + event.getEventName(), t);
            return false;
        }
    }
}
