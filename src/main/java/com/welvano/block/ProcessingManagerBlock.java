package com.welvano.block;

import com.welvano.block.entity.ProcessingManagerBlockEntity;

/** Opens the crafting monitor; its entity ticks the network's jobs when no pattern terminal does. */
public class ProcessingManagerBlock extends FacingNodeBlock {
    public ProcessingManagerBlock(Properties properties) { super(properties, ProcessingManagerBlockEntity::new, ProcessingManagerBlockEntity::serverTick); }
}
