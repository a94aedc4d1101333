/*
 * Forwards a player who enters a bed to SleepManager, but only when the entry succeeded. Success
 * starts as "not cancelled" and is then narrowed by reading a result value from the event through
 * reflection. The event is checked under several possible method names, and only result names
 * containing OK, SUCCESS, ALLOW or ENTERED count as success. The config key "sleep.enabled", which
 * defaults to true, turns the whole check off.
 */
package com.cyvivik.core.sleep;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;

/**
 * Event listener for player sleep events
 */
public class SleepListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerBedEnter(PlayerBedEnterEvent event) {
        if (!CoreConfig.getBoolean("sleep.enabled", true)) return;

        Player player = event.getPlayer();

        // Default to success when not cancelled
        boolean success = !event.isCancelled();

        // Si disponible, intenta obtener el resultado real mediante reflexión
        if (success) {
            // Any error other than a missing method stops the search and keeps the not-cancelled
            // result.
            try {
                // Buscar nombres alternativos del método de resultado
                String[] candidateMethods = { "getBedEnterResult", "getResult", "getEnterResult", "getAction", "enterAction" };
                Object enumValue = null;
                // The first candidate that exists and returns non-null wins; a null return moves
                // on to the next name.
                for (String m : candidateMethods) {
                    try {
                        Method method = event.getClass().getMethod(m);
                        enumValue = method.invoke(event);
                        if (enumValue != null) break;
                    } catch (NoSuchMethodException ignored) {
                        // sigue buscando otros candidatos
                    }
                }

                if (enumValue != null) {
                    String name = enumValue.toString().toUpperCase(Locale.ROOT);
                    // A value such as NOT_POSSIBLE_NOW contains none of the markers, so the entry
                    // counts as failed.
                    if (!(name.contains("OK") || name.contains("SUCCESS") || name.contains("ALLOW") || name.contains("ENTERED"))) {
                        success = false;
                    }
                }
            } catch (Throwable ignored) {
                // No hay resultado detallado disponible: dejamos la comprobación básica
            }
        }

        if (!success) {
            LogUtil.debug("Player " + player.getName() + " bed enter did not succeed in world " + player.getWorld().getName());
            return;
        }

        LogUtil.debug("Player " + player.getName() + " entered bed successfully in world " + player.getWorld().getName());
        SleepManager.getInstance().handleSleep(player);
    }
}
