package com.cyvivik.core.economy.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Custom Bukkit Event for a transfer operation.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * @EventHandler
 * public void onTransfer(EconomyTransferEvent event) {
 *     System.out.println(event.getSenderId() + " -> " + event.getReceiverId()
 *         + " amount " + event.getAmount());
 * }
 * }</pre>
 */
public class EconomyTransferEvent extends Event {

    /**
     * One static list per event class, as Bukkit requires; both accessors must return this same
     * instance.
     */
    private static final HandlerList handlers = new HandlerList();

    private final UUID senderId;
    private final UUID receiverId;
    private final double amount;
    private final String source;

    public EconomyTransferEvent(UUID senderId, UUID receiverId, double amount) {
        this(senderId, receiverId, amount, "unknown");
    }

    /**
     * Sender, receiver and amount are not validated here; sender may equal receiver and either
     * UUID may be null.
     */
    public EconomyTransferEvent(UUID senderId, UUID receiverId, double amount, String source) {
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.amount = amount;
        // A null source becomes "unknown", so getSource never returns null.
        this.source = source != null ? source : "unknown";
    }

    /**
     * Gets the UUID of the sender.
     *
     * @return sender UUID
     */
    public UUID getSenderId() {
        return senderId;
    }

    /**
     * Gets the UUID of the receiver.
     *
     * @return receiver UUID
     */
    public UUID getReceiverId() {
        return receiverId;
    }

    /**
     * Gets the amount transferred.
     *
     * @return transfer amount
     */
    public double getAmount() {
        return amount;
    }

    /**
     * Exposes where this transfer originated from.
     * Returns a descriptive string defaulting to "unknown" if not set.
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
     *
     * @return the handler list for this event
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
