// Stand-in for Tom's Simple Storage's inventory cable block: joins everything on all six sides.
package com.tom.storagemod.block;

import net.minecraft.world.level.block.Block;

public class InventoryCableBlock extends Block implements IInventoryCable {
    public InventoryCableBlock(Properties properties) { super(properties); }
}
