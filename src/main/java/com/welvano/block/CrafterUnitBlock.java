package com.welvano.block;

import com.welvano.block.entity.CrafterUnitBlockEntity;

/** Runs the crafting-table steps handed to it; its entity completes them on the server tick. */
public class CrafterUnitBlock extends FacingNodeBlock {
    public CrafterUnitBlock(Properties properties) { super(properties, CrafterUnitBlockEntity::new, CrafterUnitBlockEntity::serverTick); }
}
