/*
 * Holds static RegistrySupplier<Item> holders: one under each of the seven block names, plus two
 * more. Each holder returns null from get until set is called on it.
 */
package com.welvano.registry;

import net.minecraft.world.item.Item;

public class ModItems {
    public static final RegistrySupplier<Item> CRAFTER_UNIT = new RegistrySupplier<>();
    public static final RegistrySupplier<Item> MACHINE_INPUT_NODE = new RegistrySupplier<>();
    public static final RegistrySupplier<Item> MACHINE_OUTPUT_NODE = new RegistrySupplier<>();
    public static final RegistrySupplier<Item> PROCESSING_MANAGER = new RegistrySupplier<>();
    public static final RegistrySupplier<Item> CRAFTING_REQUEST_TERMINAL = new RegistrySupplier<>();
    public static final RegistrySupplier<Item> RECIPE_PROVIDER = new RegistrySupplier<>();
    public static final RegistrySupplier<Item> PATTERN_TERMINAL = new RegistrySupplier<>();
    /**
     * RECIPE_LIBRARY and CONFIGURATOR_TOOL have no same-named holder in ModBlocks.
     */
    public static final RegistrySupplier<Item> RECIPE_LIBRARY = new RegistrySupplier<>();
    public static final RegistrySupplier<Item> CONFIGURATOR_TOOL = new RegistrySupplier<>();
}
