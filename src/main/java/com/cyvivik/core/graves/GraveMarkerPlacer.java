/*
 * Decides whether a grave gets a physical marker and, if so, places an ender chest near the death
 * point, with an optional support block under it and an optional glowing item display above it.
 * place() reads the death coordinates from the builder and scans upward through findSpot,
 * canPlaceHere and evaluatePlacement. It then checks the claim at the chosen block and writes the
 * outcome back into the same builder; each refusal marks the grave virtual-only instead.
 * cleanupMarker() later undoes this from a finished GraveRecord, removing only blocks and entities
 * that still match what was recorded.
 */
package com.cyvivik.core.graves;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public final class GraveMarkerPlacer{
    private GraveMarkerPlacer(){}

    /**
     * Fills the builder in place and returns nothing. The caller must already have set the death
     * coordinates, and graveId and ownerId must be set or the glow step fails and is only logged.
     * The search runs in the player's current world.
     */
    public static void place(RunestoneCore plugin, Player p, GraveRecord.Builder builder){
    if(!CoreConfig.getBoolean("graves.marker.enabled",true)){
        builder.markerPlaced(false).virtualOnly(true);
        return;
    }
    // Each build() call makes a throwaway record just to read one death coordinate; the builder is
    // not changed.
    Location base=new Location(p.getWorld(), builder.build().getDeathX(), builder.build().getDeathY(), builder.build().getDeathZ());
    // The vertical range is clamped to 0..8, so a configured 20 scans at most 8 blocks above the
    // start and a negative value scans only the start block.
    int vRange=Math.max(0,Math.min(8,CoreConfig.getInt("graves.marker.search_vertical",4)));
    boolean requireSafe=CoreConfig.getBoolean("graves.marker.require_safe_spot",true);
    // Support needs both settings on; the same flag drives the spot search and the support step
    // below, so they agree.
    boolean supportEnabled=CoreConfig.getBoolean("graves.marker.support_block.enabled",true) && CoreConfig.getBoolean("graves.marker.support_block.place_under_marker_if_needed",true);
    // An unknown material name makes matchMaterial return null, which falls back to cobblestone.
    Material supportMat=Material.matchMaterial(CoreConfig.getString("graves.marker.support_block.material","COBBLESTONE"));
    if(supportMat==null) supportMat=Material.COBBLESTONE;

        Block target=findSpot(base, vRange, requireSafe, supportEnabled);
        if(target==null){
            builder.markerPlaced(false).virtualOnly(true);
            return;
        }

        // Validate claim permission at chosen marker location
        try{
            // Any exception in the claim lookup is swallowed, and placement continues as if no
            // claim applied.
            if(com.cyvivik.core.api.RunestoneCoreAPI.isAvailable()){
                var svc = com.cyvivik.core.api.RunestoneCoreAPI.get().getClaimsService();
                if(svc!=null && svc.isEnabled()){
                    Location loc=new Location(target.getWorld(), target.getX(), target.getY(), target.getZ());
                    var claimOpt = svc.getClaimAt(loc);
                    if(claimOpt.isPresent()){
                        var claim = claimOpt.get();
                        java.util.UUID uid = p.getUniqueId();
                        // Inside a claim, only its owner or a trusted player gets a physical
                        // marker; anyone else gets a virtual-only grave.
                        boolean ownerOrTrusted = uid!=null && (uid.equals(claim.getOwnerId()) || claim.getTrusted().contains(uid));
                        if(!ownerOrTrusted){
                            // Not allowed; fallback to virtual-only grave
                            builder.markerPlaced(false).virtualOnly(true); return;
                        }
                    }
                }
            }
        }catch(Throwable ignored){ }

        boolean placedSupport=false;
        Block below=target.getRelative(BlockFace.DOWN);
        boolean belowLiquid=isLiquidLike(below.getType());
        // findSpot only returns cells over solid, liquid or (with requireSafe off) air blocks, so
        // this branch handles liquid and air below. With requireSafe on, only liquid may be
        // filled; with it off, air or liquid may be. Any other non-solid block leaves the grave
        // virtual.
        if(!below.getType().isSolid()){
            // Only place support if allowed by settings
            if(!supportEnabled || (requireSafe && !belowLiquid)){ builder.markerPlaced(false).virtualOnly(true); return; }
            // allow placing support into air or into liquid
            if(!isAirLike(below.getType()) && !belowLiquid){ builder.markerPlaced(false).virtualOnly(true); return; }
            below.setType(supportMat, false);
            placedSupport=true;
        }

        target.setType(Material.ENDER_CHEST, false);
        // If the block did not become an ender chest, both placed blocks go back to air so no
        // partial marker remains, and the record says no support was placed.
        if(target.getType()!=Material.ENDER_CHEST){
            // failed
            target.setType(Material.AIR, false);
            if(placedSupport) below.setType(Material.AIR, false);
            builder.markerPlaced(false).supportPlaced(false).virtualOnly(true);
            return;
        }

        // success
        builder.markerWorld(target.getWorld().getName())
               .markerX(target.getX()).markerY(target.getY()).markerZ(target.getZ())
               .markerPlaced(true)
               .supportPlaced(placedSupport)
               .virtualOnly(false)
               .supportMaterial(supportMat.name());
        // Optional glow companion
        try{
            // A glow failure is logged and does not undo the chest; the record then has no glow
            // entity id.
            boolean glowFeatureEnabled = CoreConfig.getBoolean("graves.marker.glow_enabled", true);
            if(glowFeatureEnabled){
                spawnGlowCompanion(builder, target);
            }
        }catch(Throwable t){ com.cyvivik.core.logging.LogUtil.warn("[Graves] Glow companion spawn failed: "+t.getMessage()); }
    }

    /**
     * Works from the record's resolved location, which is the marker position when a marker with a
     * world was recorded and the death position otherwise. It does nothing if that world is not
     * loaded.
     */
    public static void cleanupMarker(RunestoneCore plugin, GraveRecord rec){
        World w=Bukkit.getWorld(rec.getWorld());
        if(w==null) return;
        Block at=w.getBlockAt(rec.getX(), rec.getY(), rec.getZ());
        // Only an ender chest is cleared, so a block that replaced the marker is left alone.
        if(rec.isMarkerPlaced() && at.getType()==Material.ENDER_CHEST){
            at.setType(Material.AIR, false);
        }
        // The support is removed only if the plugin placed it, the setting allows it, and the
        // block below still has the recorded material name, compared case-insensitively.
        if(rec.isSupportPlaced() && CoreConfig.getBoolean("graves.marker.support_block.remove_on_claim_if_plugin_placed", true)){
            Block below=at.getRelative(BlockFace.DOWN);
            try{
                if(below.getType().name().equalsIgnoreCase(rec.getSupportMaterial())){
                    below.setType(Material.AIR, false);
                }
            }catch(Throwable ignored){ }
        }
        // Remove glow companion entity if present
        try{
            UUID glowId = rec.getGlowEntityId();
            // With a stored id the entity is looked up directly; if that lookup returns null, a
            // box around the marker is scanned instead.
            if(glowId!=null){
                org.bukkit.entity.Entity e = org.bukkit.Bukkit.getEntity(glowId);
                if(e!=null){
                    // Remove only if untagged or tagged with this grave's id
                    try{
                        org.bukkit.persistence.PersistentDataContainer epdc = e.getPersistentDataContainer();
                        String gid = epdc.get(GravesManager.KEY_GRAVE_ID, org.bukkit.persistence.PersistentDataType.STRING);
                        if(gid==null || gid.equalsIgnoreCase(rec.getGraveId().toString())){
                            e.remove();
                        }
                    }catch(Throwable tt){
                        // If the tag cannot be read, remove the stored entity anyway
                        e.remove();
                    }
                } else {
                    // Fallback: scan nearby entities for a tagged companion entity with matching grave id
                    Location base = new Location(w, rec.getX()+0.5, rec.getY()+0.5, rec.getZ()+0.5);
                    // The box reaches 2 blocks each way from the block centre. A candidate must
                    // match the stored entity type name, or be any Display when no type was
                    // stored. It must also carry this grave's id tag, so untagged entities are
                    // never removed here.
                    for(org.bukkit.entity.Entity ent : w.getNearbyEntities(base, 2.0, 2.0, 2.0)){
                        try{
                            String wantType = rec.getGlowEntityType();
                            if(wantType!=null && !wantType.isEmpty()){
                                if(!ent.getType().name().equalsIgnoreCase(wantType)) continue; // only our type
                            } else {
                                // Without a stored type, accept any display entity
                                if(!(ent instanceof org.bukkit.entity.Display)) continue;
                            }
                        }catch(Throwable ignored){}
                        try{
                            org.bukkit.persistence.PersistentDataContainer pdc = ent.getPersistentDataContainer();
                            String entityGraveId = pdc.get(GravesManager.KEY_GRAVE_ID, org.bukkit.persistence.PersistentDataType.STRING);
                            if(entityGraveId!=null && entityGraveId.equalsIgnoreCase(rec.getGraveId().toString())){
                                ent.remove();
                            }
                        }catch(Throwable ignored){}
                    }
                }
            }
        }catch(Throwable ignored){ }
    }

    /**
     * Returns the lowest qualifying block in the column at and above the death point, or null if
     * none fits or the world is null.
     */
    private static Block findSpot(Location base, int vRange, boolean requireSafe, boolean supportAllowed){
        World w=base.getWorld(); if(w==null) return null;
        // The start height is clamped from one above the world floor to 319, so the block below is
        // at least the floor; maxY never drops under the start, e.g. by=318 with range 4 gives 318..319.
        int bx=base.getBlockX(); int by=Math.max(w.getMinHeight()+1, Math.min(319, base.getBlockY())); int bz=base.getBlockZ();
        int maxY=Math.max(by, Math.min(319, by + vRange));
        // Scans upward only; with by=64 and vRange=4 it tests 64 through 68 and stops at the first
        // match.
        for(int y=by;y<=maxY;y++){
            Block b=w.getBlockAt(bx,y,bz);
            if(canPlaceHere(b, requireSafe, supportAllowed)) return b;
        }
        return null;
    }
    /**
     * If the block data below cannot be read, that block is treated as not waterlogged.
     */
    private static boolean canPlaceHere(Block b, boolean requireSafe, boolean supportAllowed){
        Block below=b.getRelative(BlockFace.DOWN);
        boolean belowWaterlogged=false;
        try{
            org.bukkit.block.data.BlockData data=below.getBlockData();
            if(data instanceof org.bukkit.block.data.Waterlogged waterlogged){
                belowWaterlogged=waterlogged.isWaterlogged();
            }
        }catch(Throwable ignored){ }
        return evaluatePlacement(b.getType(), below.getType(), belowWaterlogged, requireSafe, supportAllowed);
    }

    /**
     * Uses Material.isAir() where it works; if that call throws, it falls back to the three air
     * materials by identity. A null material gives false.
     */
    private static boolean isAirLike(Material material){
        try{
            return material!=null && material.isAir();
        }catch(Throwable t){
            return material==Material.AIR
                || material==Material.CAVE_AIR
                || material==Material.VOID_AIR;
        }
    }

    /**
     * Bubble columns count as liquid, so they are neither a valid marker cell nor solid ground.
     */
    private static boolean isLiquidLike(Material material){
        return material==Material.WATER || material==Material.LAVA || material==Material.BUBBLE_COLUMN;
    }

    // Pure-logic placement decision.
    // A solid block below always qualifies; liquid below needs support to be allowed;
    // open air below needs requireSafe off and support allowed.
    static boolean evaluatePlacement(Material target, Material below, boolean belowWaterlogged, boolean requireSafe, boolean supportAllowed){
        // The target must be air-like and not liquid, and a waterlogged block below rejects the
        // spot even when it is solid. For example, AIR over WATER with support allowed passes,
        // while AIR over a waterlogged solid block fails.
        if(isLiquidLike(target)){
            return false;
        }
        if(!isAirLike(target)){
            return false;
        }
        if(belowWaterlogged){
            return false;
        }
        // Only truly solid blocks count as solid here, so non-solid blocks such as flowers
        // do not qualify and the search moves on, matching what place() accepts.
        boolean belowSolid = below!=null && below.isSolid();
        if(belowSolid){
            return true;
        }
        if(isLiquidLike(below)){
            // We need a support anchor to place fallback support block safely.
            return supportAllowed;
        }
        // If requireSafe is off, we can allow floating marker/support into open air under support flow.
        if(!requireSafe && supportAllowed && isAirLike(below)){
            return true;
        }
        return false;
    }

    /**
     * Spawns an item display holding an ender chest, centred on the block's x and z and 0.6 above
     * its base, then records its id and type in the builder.
     */
    private static void spawnGlowCompanion(GraveRecord.Builder builder, Block target){
        World w = target.getWorld(); if(w==null) return;
        Location loc = new Location(w, target.getX()+0.5, target.getY()+0.6, target.getZ()+0.5);
        // Build a visual marker using an ENDER_CHEST item
        org.bukkit.inventory.ItemStack markerVisual = new org.bukkit.inventory.ItemStack(org.bukkit.Material.ENDER_CHEST, 1);
        org.bukkit.entity.Entity e = w.spawnEntity(loc, org.bukkit.entity.EntityType.ITEM_DISPLAY);
        if(e instanceof org.bukkit.entity.ItemDisplay display){
            try{
                display.setItemStack(markerVisual);
                // Each cosmetic setter has its own try, so one failing call does not stop the
                // others or the tagging.
                try{ display.setBillboard(org.bukkit.entity.Display.Billboard.CENTER); }catch(Throwable ignored){}
                try{ display.setGlowing(true); }catch(Throwable ignored){}
                try{ display.setInvulnerable(true); }catch(Throwable ignored){}
                try{ display.setSilent(true); }catch(Throwable ignored){}
                try{ display.setGravity(false); }catch(Throwable ignored){}
                org.bukkit.persistence.PersistentDataContainer pdc = display.getPersistentDataContainer();
                GraveRecord built = builder.build();
                // The grave and owner tags let cleanupMarker match this entity to its grave even
                // when the stored id lookup fails.
                pdc.set(GravesManager.KEY_GRAVE_ID, org.bukkit.persistence.PersistentDataType.STRING, built.getGraveId().toString());
                pdc.set(GravesManager.KEY_OWNER_ID, org.bukkit.persistence.PersistentDataType.STRING, built.getOwnerId().toString());
                builder.glowEntityId(display.getUniqueId())
                    .glowEntityType(org.bukkit.entity.EntityType.ITEM_DISPLAY.name());
            }catch(Throwable t){
        // On any failure after spawning, the entity is removed and the error rethrown, so place()
        // logs it and no untagged display is left behind.
        try{ e.remove(); }catch(Throwable ignored){}
                throw t;
            }
        } else {
            // A spawned entity that is not an ItemDisplay is discarded, and no glow id is
            // recorded.
            try{ e.remove(); }catch(Throwable ignored){}
        }
    }
}
