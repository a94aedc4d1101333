/*
 * Keeps configured pricing profiles keyed by item, plus a sliding window of recent sale amounts
 * per item, and derives a current price from them. The price starts at the base price, moves
 * toward the window's average by the profile's sensitivity, and is then clamped to the profile's
 * min and max. init creates the single instance on its first call, and every init call reloads
 * profiles and re-reads the enabled flag. recordSale fills the window, and only while enabled, for
 * items with a loaded profile; getCurrentPrice reads it. loadFromConfig and reset both discard
 * recorded sales.
 */
package com.cyvivik.core.economy.pricing;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manager for dynamic pricing system.
 * Adjusts prices based on the average of recent sales.
 */
public class DynamicPricingManager {
    
    /**
     * Assigned by the first init call; getInstance returns null before then.
     */
    private static DynamicPricingManager instance;
    
    private final JavaPlugin plugin;
    private final Map<String, DynamicPricingProfile> profiles;
    /**
     * Each list holds sales oldest-first, with index 0 the oldest, and recordSale trims it to the
     * profile's window size.
     */
    private final Map<String, List<Double>> recentSales;
    
    private boolean initialized = false;
    private boolean enabled = false;
    
    private DynamicPricingManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.profiles = new ConcurrentHashMap<>();
        this.recentSales = new ConcurrentHashMap<>();
    }
    
    /**
     * Initialize the Dynamic Pricing Manager
     */
    public static void init(JavaPlugin plugin) {
        if (instance == null) {
            instance = new DynamicPricingManager(plugin);
        }
        
        // Runs on every init call, so calling init again clears all recorded sales and rebuilds
        // the profiles.
        instance.loadFromConfig();
        // Read after loading, so profiles are loaded even when dynamic pricing is off.
        instance.enabled = CoreConfig.getBoolean("dynamic_pricing.enabled", false);
        instance.initialized = true;
        
        LogUtil.info("Dynamic Pricing Manager initialized (enabled: " + instance.enabled + 
                    ", profiles: " + instance.profiles.size() + ")");
    }
    
    /**
     * Get the singleton instance
     */
    public static DynamicPricingManager getInstance() {
        return instance;
    }
    
    /**
     * Load pricing profiles from configuration
     */
    public void loadFromConfig() {
        profiles.clear();
        recentSales.clear();
        
        ConfigurationSection pricingSection = ConfigManager.getSection("dynamic_pricing.profiles");
        if (pricingSection == null) {
            LogUtil.info("No dynamic pricing profiles found in config");
            return;
        }
        
        for (String key : pricingSection.getKeys(false)) {
            try {
                ConfigurationSection profileSection = pricingSection.getConfigurationSection(key);
                if (profileSection == null) continue;
                
                String currencyId = profileSection.getString("currency", "gold");
                double basePrice = profileSection.getDouble("base_price", 100.0);
                // Min and max defaults follow the configured base: base 80 with no bounds set
                // gives min 40 and max 400.
                double minPrice = profileSection.getDouble("min_price", basePrice * 0.5);
                double maxPrice = profileSection.getDouble("max_price", basePrice * 5.0);
                double sensitivity = profileSection.getDouble("sensitivity", 0.5);
                int windowSize = profileSection.getInt("window_size", 50);
                
                DynamicPricingProfile profile = new DynamicPricingProfile(
                    key, currencyId, basePrice, minPrice, maxPrice, sensitivity, windowSize);
                
                // A profile that fails validation, for example one naming a currency not in the
                // registry, is skipped and gets no sales list, so recordSale ignores its item.
                String validationError = profile.validate();
                if (validationError != null) {
                    LogUtil.warn("Invalid pricing profile '" + key + "': " + validationError);
                    continue;
                }
                
                profiles.put(key, profile);
                recentSales.put(key, new ArrayList<>());
                
                LogUtil.debug("Loaded dynamic pricing profile: " + profile);
                
            } catch (Exception e) {
                // One malformed profile is logged and skipped without stopping the rest of the
                // loop.
                LogUtil.error("Failed to load pricing profile '" + key + "': " + e.getMessage());
            }
        }
    }
    
    /**
     * Record a sale for price adjustment
     */
    public void recordSale(String itemKey, double amount) {
        // Zero or negative amounts and any sale while disabled are dropped with no effect on the
        // window.
        if (!enabled || amount <= 0) {
            return;
        }
        
        DynamicPricingProfile profile = profiles.get(itemKey);
        if (profile == null) {
            return; // No profile for this item
        }
        
        List<Double> sales = recentSales.computeIfAbsent(itemKey, k -> new ArrayList<>());
        sales.add(amount);
        
        // Keep only the most recent sales within the window
        int maxSize = profile.getWindowSize();
        // With window 3 and sales [10, 20, 30], adding 40 leaves [20, 30, 40]. A loop rather than
        // a single removal also shortens a list left longer than the window after the profile's
        // window size was lowered.
        while (sales.size() > maxSize) {
            sales.remove(0);
        }
        
        LogUtil.debug("Recorded sale: " + itemKey + " for " + amount + " " + profile.getCurrencyId() + 
                     " (window: " + sales.size() + "/" + maxSize + ")");
    }
    
    /**
     * Get current dynamic price for an item
     */
    public double getCurrentPrice(String itemKey) {
        DynamicPricingProfile profile = profiles.get(itemKey);
        if (profile == null) {
            // Zero marks an item with no profile; a loaded profile can't produce it, since
            // validation requires a positive minimum.
            return 0.0; // No profile exists
        }
        
        if (!enabled) {
            return profile.getBasePrice();
        }
        
        List<Double> sales = recentSales.get(itemKey);
        if (sales == null || sales.isEmpty()) {
            return profile.getBasePrice(); // No recent sales, return base price
        }
        
        // Calculate average of recent sales
        double averageSale = sales.stream().mapToDouble(Double::doubleValue).average().orElse(profile.getBasePrice());
        
        // Apply sensitivity to adjust price
        double basePrice = profile.getBasePrice();
        double sensitivity = profile.getSensitivity();
        // Base 100, sensitivity 0.5 and a sales average of 160 give an adjustment of 30 and a
        // price of 130; with a max of 120 the clamp below returns 120.
        double priceAdjustment = (averageSale - basePrice) * sensitivity;
        double dynamicPrice = basePrice + priceAdjustment;
        
        // Clamp to min/max bounds
        double finalPrice = Math.max(profile.getMinPrice(), Math.min(profile.getMaxPrice(), dynamicPrice));
        
        LogUtil.debug("Dynamic price for " + itemKey + ": " + String.format("%.2f", finalPrice) + 
                     " (avg sale: " + String.format("%.2f", averageSale) + ", base: " + basePrice + ")");
        
        return finalPrice;
    }
    
    /**
     * Get all pricing profiles
     */
    public Map<String, DynamicPricingProfile> getProfiles() {
        // Only the map is copied; the profile objects are shared, so calling their setters changes
        // the prices computed here.
        return new HashMap<>(profiles);
    }
    
    /**
     * Get recent sales for an item
     */
    public List<Double> getRecentSales(String itemKey) {
        List<Double> sales = recentSales.get(itemKey);
        // Returns a snapshot, so changing the returned list leaves the window untouched.
        return sales != null ? new ArrayList<>(sales) : new ArrayList<>();
    }
    
    /**
     * Reset pricing data for all items
     */
    public void reset() {
        recentSales.clear();
        // Puts back an empty list for each loaded profile, so the sales keys match the profile
        // keys again.
        profiles.keySet().forEach(key -> recentSales.put(key, new ArrayList<>()));
        
        LogUtil.info("Dynamic pricing data reset");
    }
    
    /**
     * Check if dynamic pricing is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Set dynamic pricing enabled state
     */
    public void setEnabled(boolean enabled) {
        // Recorded sales are kept: while disabled, getCurrentPrice returns the base price, and
        // after re-enabling, pricing resumes from the kept history.
        this.enabled = enabled;
        LogUtil.info("Dynamic pricing " + (enabled ? "enabled" : "disabled"));
    }
    
    /**
     * Check if a profile exists for an item
     */
    public boolean hasProfile(String itemKey) {
        return profiles.containsKey(itemKey);
    }
    
    /**
     * Get base price for an item
     */
    public double getBasePrice(String itemKey) {
        DynamicPricingProfile profile = profiles.get(itemKey);
        return profile != null ? profile.getBasePrice() : 0.0;
    }
    
    /**
     * Shutdown dynamic pricing manager
     */
    public void shutdown() {
        // Logs only if the manager was initialized; profiles, sales and the instance itself stay
        // in memory.
        if (initialized) {
            LogUtil.info("Dynamic Pricing Manager shut down");
        }
        initialized = false;
    }
    
    /**
     * Check if the manager is initialized
     */
    public boolean isInitialized() {
        return initialized;
    }
}
