package com.welvano.block;

import com.welvano.block.entity.RecipeProviderBlockEntity;

/** Adds pattern capacity; adjacent providers form a cluster. No tick. */
public class RecipeProviderBlock extends FacingNodeBlock {
    public RecipeProviderBlock(Properties properties) { super(properties, RecipeProviderBlockEntity::new, null); }
}
