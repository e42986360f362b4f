package com.welvano.block;

import com.welvano.block.entity.PatternTerminalBlockEntity;

/** Opens the pattern terminal; its entity ticks the network's crafting jobs. */
public class PatternTerminalBlock extends FacingNodeBlock {
    public PatternTerminalBlock(Properties properties) { super(properties, PatternTerminalBlockEntity::new, PatternTerminalBlockEntity::serverTick); }
}
