// Stand-in: Citizens NPC right-click event (stand-in of the Citizens plug-in for RunestoneCore; not the real plug-in).
package net.citizensnpcs.api.event;

import net.citizensnpcs.api.npc.NPC;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player right-clicked an NPC. */
public class NPCRightClickEvent extends NPCClickEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public NPCRightClickEvent(NPC npc, Player clicker) { super(npc, clicker); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
