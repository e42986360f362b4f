/*
 * Exposes the terminal block entity's private itemCache network inventory through a generated
 * getter, reached by casting the block entity to this interface.
 */
package com.welvano.mixin;

import com.tom.storagemod.block.entity.StorageTerminalBlockEntity;
import com.tom.storagemod.inventory.NetworkInventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = StorageTerminalBlockEntity.class, remap = false)
public interface StorageTerminalAccessor {
    @Accessor("itemCache")
    NetworkInventory fabricate$getInventory();
}
