// Stand-in: Paper AsyncChatEvent (host API stand-in for RunestoneCore; not the real server).
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A chat message; unless cancelled, the renderer's output is sent to every viewer. */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Set<Audience> viewers;
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
    }

    public Set<Audience> viewers() { return viewers; }
    public Component message() { return message; }
    /**
     * Unlike Paper, which rejects a null message or renderer, this stub stores null without a
     * check.
     */
    public void message(Component message) { this.message = message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
