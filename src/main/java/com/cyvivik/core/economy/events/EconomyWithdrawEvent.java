package com.cyvivik.core.economy.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Custom Bukkit Event for a withdrawal operation.
 *
 * <p>{@link #getNewBalance()} holds the balance immediately after the
 * withdrawal.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * @EventHandler
 * public void onWithdraw(EconomyWithdrawEvent event) {
 *     System.out.println("Withdrew " + event.getAmount() + " from " + event.getPlayerId());
 * }
 * }</pre>
 */
public class EconomyWithdrawEvent extends Event {

    /**
     * Shared per-class handler list; getHandlers and getHandlerList must return the same object
     * for registration to work.
     */
    private static final HandlerList handlers = new HandlerList();

    private final UUID playerId;
    private final double amount;
    private final double newBalance;
    private final String source;

    /**
     * Delegates so the "unknown" default is applied in a single constructor.
     */
    public EconomyWithdrawEvent(UUID playerId, double amount, double newBalance) {
        this(playerId, amount, newBalance, "unknown");
    }

    /**
     * The amount and resulting balance are recorded as passed; no sign or range check is made
     * here.
     */
    public EconomyWithdrawEvent(UUID playerId, double amount, double newBalance, String source) {
        this.playerId = playerId;
        this.amount = amount;
        this.newBalance = newBalance;
        // A null source is replaced with "unknown", matching the three-argument constructor.
        this.source = source != null ? source : "unknown";
    }

    /**
     * Gets the UUID of the player from whom funds were withdrawn.
     *
     * @return player UUID
     */
    public UUID getPlayerId() {
        return playerId;
    }

    /**
     * Gets the amount that was withdrawn.
     *
     * @return withdrawal amount
     */
    public double getAmount() {
        return amount;
    }

    /**
     * Gets the player's balance <em>after</em> the withdrawal was applied.
     *
     * @return balance after withdrawal
     */
    public double getNewBalance() {
        return newBalance;
    }

    /**
     * Gets the source/context of this withdrawal operation.
     *
     * @return source string
     */
    public String getSource() {
        return source;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Standard Bukkit static accessor for the handler list.
     * Required for the event to be discoverable by the Bukkit plugin system.
     *
     * @return the handler list for this event
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
