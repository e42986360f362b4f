// Stand-in for Tom's Simple Storage's storage terminal block entity: its itemCache gives access to the connected storage.
package com.tom.storagemod.block.entity;

import com.tom.storagemod.Content;
import com.tom.storagemod.inventory.IInventoryAccess;
import com.tom.storagemod.inventory.NetworkInventory;
import com.tom.storagemod.menu.StorageTerminalMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Opens a StorageTerminalMenu; on each call, getInventory asks itemCache for an access over the
 * cable network from this position.
 */
public class StorageTerminalBlockEntity extends BlockEntity implements MenuProvider {
    // Read by the add-on through @Accessor("itemCache"): keep the name.
    private final NetworkInventory itemCache = new NetworkInventory();
    public StorageTerminalBlockEntity(BlockPos pos, BlockState state) { super(Content.TERMINAL_BE, pos, state); }
    public IInventoryAccess getInventory() { return itemCache.getAccess(getLevel(), getBlockPos()); }
    @Override public Component getDisplayName() { return Component.literal("Storage Terminal"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new StorageTerminalMenu(id, inventory, this); }
}
