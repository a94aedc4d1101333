// Stand-in: an offline player the server has never seen (host API stand-in for RunestoneCore; not the real server).
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/** What getOfflinePlayer returns for someone who never joined: not online, never played. */
public final class UnknownPlayer implements OfflinePlayer {
    private final Server server;
    private final UUID id;
    private final String name;

    public UnknownPlayer(Server server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return false; }
    @Override public boolean hasPlayedBefore() { return false; }
    @Override public long getFirstPlayed() { return 0L; }
    @Override public long getLastPlayed() { return 0L; }
    @Override public boolean isWhitelisted() { return server.isWhitelisted(id); }
    @Override public void setWhitelisted(boolean value) { server.setWhitelisted(id, value); }
    @Override public Player getPlayer() { return null; }
    @Override public boolean isOp() { return false; }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer other && other.getUniqueId().equals(id);
    }

    @Override
    public int hashCode() { return id.hashCode(); }
}
