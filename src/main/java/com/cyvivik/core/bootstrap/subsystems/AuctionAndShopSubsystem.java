/*
 * Starts up to three economy managers, AuctionManager, ShopManager and MarketDashboardManager,
 * each given the plugin and each gated by its own config flag that defaults to true. Shutdown
 * ignores the flags and stops whichever singleton reports a non-null instance: dashboard first,
 * then auction, then shops.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Subsystem wrapper for Auction House, Shop, and MarketDashboard systems.
 */
public final class AuctionAndShopSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    
    public AuctionAndShopSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }
    
    @Override
    public void init() {
        // Each flag only decides whether its own manager is initialized; turning one off leaves
        // the other two unaffected.
        boolean auctionEnabled = CoreConfig.getBoolean("auction.enabled", true);
        boolean shopsEnabled = CoreConfig.getBoolean("playershops.enabled", true);
        boolean marketEnabled = CoreConfig.getBoolean("market_dashboard.enabled", true);
        
        if (!auctionEnabled) {
            LogUtil.info("Auction disabled; skipping registration");
        } else {
            com.cyvivik.core.auction.AuctionManager.init(ctx.getPlugin());
        }
        
        if (!shopsEnabled) {
            LogUtil.info("PlayerShops disabled; skipping registration");
        } else {
            com.cyvivik.core.shop.ShopManager.init(ctx.getPlugin());
        }
        
        if (!marketEnabled) {
            LogUtil.info("MarketDashboard disabled; skipping registration");
        } else {
            com.cyvivik.core.economy.dashboard.MarketDashboardManager.init(ctx.getPlugin());
        }
        
        // Log config summaries
        LogUtil.info("Loaded AuctionConfig: enabled=" + CoreConfig.getBoolean("auction.enabled", true));
        // Logged even for a disabled system, which then shows enabled=false; the dashboard flag
        // gets no summary line.
        LogUtil.info("Loaded ShopConfig: enabled=" + CoreConfig.getBoolean("playershops.enabled", true));
        
        LogUtil.info("Initialized Auction and Shop subsystems");
    }
    
    @Override
    public void shutdown() {
        // The null checks cover managers whose init was skipped because their flag was off.
        if (com.cyvivik.core.economy.dashboard.MarketDashboardManager.getInstance() != null) {
            com.cyvivik.core.economy.dashboard.MarketDashboardManager.getInstance().shutdown();
        }
        if (com.cyvivik.core.auction.AuctionManager.getInstance() != null) {
            com.cyvivik.core.auction.AuctionManager.getInstance().shutdown();
        }
        if (com.cyvivik.core.shop.ShopManager.getInstance() != null) {
            com.cyvivik.core.shop.ShopManager.getInstance().shutdown();
        }
        
        LogUtil.info("Shutdown Auction and Shop subsystems");
    }
    
    @Override
    public String getName() {
        return "AuctionAndShop";
    }
}
