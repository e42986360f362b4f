/*
 * Network inventory that binds itself to the level and position it is queried from, reloading when
 * that binding changes.
 */
package com.welvano.engine;

import com.tom.storagemod.inventory.IInventoryAccess;
import com.tom.storagemod.inventory.NetworkInventory;
import com.tom.storagemod.inventory.PlatformInventoryAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ManagedNetworkInventory extends NetworkInventory
{
    private Level boundLevel;
    private BlockPos boundPosition;

    @Override
    public IInventoryAccess getAccess(Level level, BlockPos position)
    {
        // Client-side levels and unloaded positions get the empty access without touching the
        // binding.
        if (level.isClientSide() || !level.isLoaded(position)) return PlatformInventoryAccess.EMPTY;
        // onLoad runs again only when the level (compared by identity) or the position changes.
        // Its validity check reports whether the bound position is still loaded.
        if (boundLevel != level || !position.equals(boundPosition)) {
            boundLevel = level;
            boundPosition = position.immutable();
            onLoad(level, boundPosition, null, () -> level.isLoaded(boundPosition));
        }
        return super.getAccess(level, position);
    }
}
