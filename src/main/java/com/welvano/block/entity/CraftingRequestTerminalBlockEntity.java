package com.welvano.block.entity;

import com.welvano.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the crafting request terminal; it holds no state of its own.
 */
public class CraftingRequestTerminalBlockEntity extends BlockEntity {

    public CraftingRequestTerminalBlockEntity(BlockPos pos, BlockState state) {
        // Binds this entity to the CRAFTING_REQUEST_TERMINAL type; there is no data to save or
        // load.
        super(ModBlockEntities.CRAFTING_REQUEST_TERMINAL.get(), pos, state);
    }
}
