package com.cyvivik.core.economy.pricing;

import com.cyvivik.core.economy.CurrencyRegistry;

/**
 * Represents a dynamic pricing profile for an item.
 * Prices are adjusted from the average of recent sales.
 */
public class DynamicPricingProfile {
    
    private final String key;
    private final String currencyId;
    private double basePrice;
    private double minPrice;
    private double maxPrice;
    private double sensitivity;
    private int windowSize;
    
    /**
     * Create a new dynamic pricing profile
     */
    public DynamicPricingProfile(String key, String currencyId, double basePrice, 
                               double minPrice, double maxPrice, double sensitivity, int windowSize) {
        this.key = key;
        this.currencyId = currencyId;
        this.basePrice = basePrice;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        // Out-of-range sensitivity is clamped rather than rejected, so validate never reports it
        // for profiles built here.
        this.sensitivity = Math.max(0.0, Math.min(1.0, sensitivity)); // Clamp to 0.0-1.0
        // Likewise clamped, so a configured window of 0 or less becomes 1 instead of failing
        // validation.
        this.windowSize = Math.max(1, windowSize); // At least 1
    }
    
    /**
     * Get the profile key/identifier
     */
    public String getKey() {
        return key;
    }
    
    /**
     * Get the currency ID this profile applies to
     */
    public String getCurrencyId() {
        return currencyId;
    }
    
    /**
     * Get the base price (starting point)
     */
    public double getBasePrice() {
        return basePrice;
    }
    
    /**
     * Get the minimum price (lower bound)
     */
    public double getMinPrice() {
        return minPrice;
    }
    
    /**
     * Get the maximum price (upper bound)
     */
    public double getMaxPrice() {
        return maxPrice;
    }
    
    /**
     * Get the sensitivity factor (0.0 to 1.0)
     */
    public double getSensitivity() {
        return sensitivity;
    }
    
    /**
     * Get the window size for averaging
     */
    public int getWindowSize() {
        return windowSize;
    }
    
    /**
     * Set the base price
     */
    public void setBasePrice(double basePrice) {
        if (basePrice <= 0) {
            throw new IllegalArgumentException("Base price must be positive");
        }
        this.basePrice = basePrice;
        // Adjust min/max if needed
        this.minPrice = Math.min(this.minPrice, basePrice);
        this.maxPrice = Math.max(this.maxPrice, basePrice);
    }
    
    /**
     * Set the minimum price
     */
    public void setMinPrice(double minPrice) {
        if (minPrice <= 0) {
            throw new IllegalArgumentException("Minimum price must be positive");
        }
        // Min and max setters reject values that would put base outside the range, unlike
        // setBasePrice, which moves the bounds instead.
        if (minPrice > basePrice) {
            throw new IllegalArgumentException("Minimum price cannot exceed base price");
        }
        this.minPrice = minPrice;
    }
    
    /**
     * Set the maximum price
     */
    public void setMaxPrice(double maxPrice) {
        if (maxPrice <= 0) {
            throw new IllegalArgumentException("Maximum price must be positive");
        }
        if (maxPrice < basePrice) {
            throw new IllegalArgumentException("Maximum price cannot be below base price");
        }
        this.maxPrice = maxPrice;
    }
    
    /**
     * Set the sensitivity factor (0.0 to 1.0)
     */
    public void setSensitivity(double sensitivity) {
        this.sensitivity = Math.max(0.0, Math.min(1.0, sensitivity));
    }
    
    /**
     * Set the window size for averaging
     */
    public void setWindowSize(int windowSize) {
        this.windowSize = Math.max(1, windowSize);
    }
    
    /**
     * Validate the profile configuration
     */
    public String validate() {
        if (key == null || key.isEmpty()) {
            return "Key cannot be empty";
        }
        if (currencyId == null || currencyId.isEmpty()) {
            return "Currency ID cannot be empty";
        }
        // Needs CurrencyRegistry loaded first; otherwise every profile fails here and none load.
        if (!CurrencyRegistry.exists(currencyId)) {
            return "Currency '" + currencyId + "' does not exist";
        }
        if (basePrice <= 0) {
            return "Base price must be positive";
        }
        if (minPrice <= 0) {
            return "Minimum price must be positive";
        }
        if (maxPrice <= 0) {
            return "Maximum price must be positive";
        }
        // Keeps min <= base <= max, so clamping in getCurrentPrice never has min above max.
        if (minPrice > basePrice) {
            return "Minimum price cannot exceed base price";
        }
        if (maxPrice < basePrice) {
            return "Maximum price cannot be below base price";
        }
        if (sensitivity < 0.0 || sensitivity > 1.0) {
            return "Sensitivity must be between 0.0 and 1.0";
        }
        if (windowSize < 1) {
            return "Window size must be at least 1";
        }
        // Null means valid; any other value is the first failed check's message.
        return null; // Valid
    }
    
    /**
     * Create a copy of this profile
     */
    public DynamicPricingProfile copy() {
        // The constructor clamps again, so the copy matches this profile's already-clamped values.
        return new DynamicPricingProfile(key, currencyId, basePrice, minPrice, maxPrice, sensitivity, windowSize);
    }
    
    @Override
    public String toString() {
        return "DynamicPricingProfile{" +
                "key='" + key + '\'' +
                ", currency='" + currencyId + '\'' +
                ", base=" + basePrice +
                ", range=[" + minPrice + "-" + maxPrice + "]" +
                ", sensitivity=" + sensitivity +
                ", window=" + windowSize +
                '}';
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DynamicPricingProfile other)) return false;
        // Identity is key plus currency only; prices, sensitivity and window are ignored, matching
        // hashCode.
        return key.equals(other.key) && currencyId.equals(other.currencyId);
    }
    
    @Override
    public int hashCode() {
        return key.hashCode() * 31 + currencyId.hashCode();
    }
}
