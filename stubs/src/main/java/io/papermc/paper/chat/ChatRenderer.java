// Stand-in: Paper ChatRenderer (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/** Renders a chat message for one viewer. */
@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** The plain "<name> message" line. */
    static ChatRenderer defaultRenderer() {
        return (source, sourceDisplayName, message, viewer) ->
                Component.text("<").append(sourceDisplayName).append(Component.text("> ")).append(message);
    }
}
