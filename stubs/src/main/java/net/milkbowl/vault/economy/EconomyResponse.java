// Stand-in: Vault EconomyResponse (stand-in of the Vault API for RunestoneCore; not the real plug-in).
package net.milkbowl.vault.economy;

/** The outcome of an economy call. */
public class EconomyResponse {
    /** Whether the call worked. */
    public enum ResponseType { SUCCESS, FAILURE, NOT_IMPLEMENTED }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}
