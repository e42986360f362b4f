// Stand-in for Minecraft's AbstractFurnaceBlockEntity: input, fuel and result slots; the result slot takes no items. It does not smelt.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_RESULT = 2;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 3); }

    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return slot != SLOT_RESULT; }
}
