package com.welvano.api;

import com.tom.storagemod.block.IInventoryCable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Marks a block as a node in the TSS storage network's cable graph. Connects from
 * every side by default.
 */
public interface ITSSNode extends IInventoryCable {

    @Override
    default boolean canConnectFrom(BlockState state, Direction direction) {
        // Ignores both the state and the side, so a cable can attach on any face.
        return true;
    }

    /**
     * True for nodes that do work beyond relaying items.
     */
    default boolean isFunctionalNode() {
        // Every node counts as functional unless it overrides this.
        return true;
    }
}
