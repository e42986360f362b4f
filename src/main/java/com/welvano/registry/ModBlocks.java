/*
 * Holds one static RegistrySupplier<Block> for each block, under the same seven names as the block
 * entity holders. Each holder returns null from get until set is called on it, so reading one too
 * early yields null rather than an error.
 */
package com.welvano.registry;

import net.minecraft.world.level.block.Block;

public class ModBlocks {
    public static final RegistrySupplier<Block> CRAFTER_UNIT = new RegistrySupplier<>();
    public static final RegistrySupplier<Block> MACHINE_INPUT_NODE = new RegistrySupplier<>();
    public static final RegistrySupplier<Block> MACHINE_OUTPUT_NODE = new RegistrySupplier<>();
    public static final RegistrySupplier<Block> PROCESSING_MANAGER = new RegistrySupplier<>();
    public static final RegistrySupplier<Block> CRAFTING_REQUEST_TERMINAL = new RegistrySupplier<>();
    public static final RegistrySupplier<Block> RECIPE_PROVIDER = new RegistrySupplier<>();
    public static final RegistrySupplier<Block> PATTERN_TERMINAL = new RegistrySupplier<>();
}
