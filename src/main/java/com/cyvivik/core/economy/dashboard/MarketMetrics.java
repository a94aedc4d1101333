package com.cyvivik.core.economy.dashboard;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable container for aggregated market metrics.
 * This class provides insights into the health and activity of the server economy.
 */
public class MarketMetrics {

    private final Map<String, Double> totalCirculationPerCurrency;
    private final Map<String, Double> totalBankHoldingsPerCurrency;
    private final Map<String, Double> totalTreasuryHoldingsPerCurrency;
    private final int activeAuctions;
    private final int activePlayerShops;
    private final int totalPlayers;
    private final Map<String, Double> topSellingItems;
    private final Map<String, Integer> itemSalesCounts;
    private final long timestamp;

    /**
     * Create a new MarketMetrics snapshot.
     *
     * @param totalCirculationPerCurrency Total player currency in circulation by currency id
     * @param totalBankHoldingsPerCurrency Total player bank holdings by currency id
     * @param totalTreasuryHoldingsPerCurrency Treasury holdings by currency id
     * @param activeAuctions Number of active auction listings
     * @param activePlayerShops Number of active player shops
     * @param totalPlayers Number of online players
     * @param topSellingItems Map of top selling items and their values
     * @param itemSalesCounts Map of item sales counts
     */
    public MarketMetrics(Map<String, Double> totalCirculationPerCurrency,
                       Map<String, Double> totalBankHoldingsPerCurrency,
                       Map<String, Double> totalTreasuryHoldingsPerCurrency,
                       int activeAuctions,
                       int activePlayerShops,
                       int totalPlayers,
                       Map<String, Double> topSellingItems,
                       Map<String, Integer> itemSalesCounts) {
        // Every map is copied defensively, so later changes to the caller's maps do not reach this
        // snapshot; null maps throw here.
        this.totalCirculationPerCurrency = new HashMap<>(totalCirculationPerCurrency);
        this.totalBankHoldingsPerCurrency = new HashMap<>(totalBankHoldingsPerCurrency);
        this.totalTreasuryHoldingsPerCurrency = new HashMap<>(totalTreasuryHoldingsPerCurrency);
        this.activeAuctions = activeAuctions;
        this.activePlayerShops = activePlayerShops;
        this.totalPlayers = totalPlayers;
        this.topSellingItems = new HashMap<>(topSellingItems);
        this.itemSalesCounts = new HashMap<>(itemSalesCounts);
        // The timestamp is taken at construction, which happens after the asynchronous player
        // load, not when the update began.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Get total player currency in circulation per currency id.
     */
    public Map<String, Double> getTotalCirculationPerCurrency() {
        return Collections.unmodifiableMap(totalCirculationPerCurrency);
    }

    /**
     * Get total bank holdings per currency id.
     */
    public Map<String, Double> getTotalBankHoldingsPerCurrency() {
        return Collections.unmodifiableMap(totalBankHoldingsPerCurrency);
    }

    /**
     * Get treasury holdings per currency id.
     */
    public Map<String, Double> getTotalTreasuryHoldingsPerCurrency() {
        return Collections.unmodifiableMap(totalTreasuryHoldingsPerCurrency);
    }

    /**
     * Get total player currency in circulation.
     */
    public double getTotalCirculation(String currencyId) {
        return totalCirculationPerCurrency.getOrDefault(currencyId, 0.0);
    }

    /**
     * Get total bank holdings.
     */
    public double getTotalBankHoldings(String currencyId) {
        return totalBankHoldingsPerCurrency.getOrDefault(currencyId, 0.0);
    }

    /**
     * Get treasury holdings.
     */
    public double getTotalTreasuryHoldings(String currencyId) {
        return totalTreasuryHoldingsPerCurrency.getOrDefault(currencyId, 0.0);
    }

    /**
     * Get number of active auction listings.
     */
    public int getActiveAuctions() {
        return activeAuctions;
    }

    /**
     * Get number of active player shops.
     */
    public int getActivePlayerShops() {
        return activePlayerShops;
    }

    /**
     * Get number of online players.
     */
    public int getTotalPlayers() {
        return totalPlayers;
    }

    /**
     * Get total number of active listings (auctions + player shops).
     */
    public int getTotalActiveListings() {
        return activeAuctions + activePlayerShops;
    }

    /**
     * Get top selling items map.
     */
    public Map<String, Double> getTopSellingItems() {
        return Collections.unmodifiableMap(topSellingItems);
    }

    /**
     * Get item sales counts map.
     */
    public Map<String, Integer> getItemSalesCounts() {
        return Collections.unmodifiableMap(itemSalesCounts);
    }

    /**
     * Get top selling items sorted by value (descending).
     *
     * @param limit Maximum number of items to return
     * @return Sorted map of top selling items
     */
    public Map<String, Double> getTopSellingItems(int limit) {
        // Ties in value fall in unspecified order; a negative limit throws
        // IllegalArgumentException from Stream.limit.
        return topSellingItems.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(limit)
                .collect(LinkedHashMap::new,
                        (map, entry) -> map.put(entry.getKey(), entry.getValue()),
                        LinkedHashMap::putAll);
    }

    /**
     * Get total economy value (circulation + bank + treasury).
     */
    public double getTotalEconomyValue(String currencyId) {
        // A currency missing from any of the three maps adds 0.0, so for example circulation 100,
        // no bank entry and treasury 50 gives 150.
        return getTotalCirculation(currencyId) + getTotalBankHoldings(currencyId) + getTotalTreasuryHoldings(currencyId);
    }

    public Map<String, Double> getTotalEconomyValueAllCurrencies() {
        Map<String, Double> totals = new HashMap<>();
        // Only currencies present in circulation are listed, so a currency held solely in bank or
        // treasury is left out of this map.
        totalCirculationPerCurrency.keySet().forEach(currencyId -> totals.put(currencyId, getTotalEconomyValue(currencyId)));
        return totals;
    }

    /**
     * Get market activity ratio (listings per player).
     */
    public double getMarketActivityRatio() {
        if (totalPlayers <= 0) {
            return 0.0;
        }
        // Example: 3 auctions plus 2 shops with 10 online players gives 0.5; no online players
        // gives 0.0 instead of dividing by zero.
        return (double) getTotalActiveListings() / totalPlayers;
    }

    /**
     * Get timestamp when metrics were calculated.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get age of metrics in milliseconds.
     */
    public long getAge() {
        // Uses wall-clock time, so a backwards system clock change can make the age negative.
        return System.currentTimeMillis() - timestamp;
    }

    @Override
    public String toString() {
        return "MarketMetrics{" +
                "timestamp=" + timestamp +
                ", players=" + totalPlayers +
                ", auctions=" + activeAuctions +
                ", shops=" + activePlayerShops +
                ", currencies=" + totalCirculationPerCurrency.size() +
                '}';
    }
}
