package com.cyvivik.core.economy.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Custom Bukkit Event for a deposit operation.
 *
 * <p>{@link #getNewBalance()} holds the balance immediately after the
 * deposit.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * @EventHandler
 * public void onDeposit(EconomyDepositEvent event) {
 *     System.out.println("Deposited " + event.getAmount() + " to " + event.getPlayerId());
 * }
 * }</pre>
 */
public class EconomyDepositEvent extends Event {

    /**
     * Bukkit looks handlers up per event class, so this list is shared by every instance and
     * returned by both accessors.
     */
    private static final HandlerList handlers = new HandlerList();

    private final UUID playerId;
    private final double amount;
    private final double newBalance;
    private final String source;

    /**
     * Convenience form for callers with no source context; it delegates so the null handling lives
     * in one place.
     */
    public EconomyDepositEvent(UUID playerId, double amount, double newBalance) {
        this(playerId, amount, newBalance, "unknown");
    }

    /**
     * Amount and new balance are stored as given; this class does not check that they are finite,
     * positive or consistent.
     */
    public EconomyDepositEvent(UUID playerId, double amount, double newBalance, String source) {
        this.playerId = playerId;
        this.amount = amount;
        this.newBalance = newBalance;
        // A null source is normalised so listeners can always read a non-null tag; the
        // three-argument constructor passes the same default.
        this.source = source != null ? source : "unknown";
    }

    /**
     * Gets the UUID of the player who received the deposit.
     *
     * @return player UUID
     */
    public UUID getPlayerId() {
        return playerId;
    }

    /**
     * Gets the amount that was deposited.
     *
     * @return deposit amount
     */
    public double getAmount() {
        return amount;
    }

    /**
     * Gets the player's balance <em>after</em> the deposit was applied.
     *
     * @return balance after deposit
     */
    public double getNewBalance() {
        return newBalance;
    }

    /**
     * Gets the source/context of this deposit operation.
     *
     * @return source string, "unknown" if not set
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
