/*
 * Holds one shared static RegistrySupplier for each block entity type, typed to the block entity
 * class that type builds, so other code can refer to a type through its field before the type
 * exists. Each holder starts empty, and its get returns null until set is called with a value or a
 * supplier. Calling set again replaces the earlier supplier.
 */
package com.welvano.registry;

import com.welvano.block.entity.CrafterUnitBlockEntity;
import com.welvano.block.entity.CraftingRequestTerminalBlockEntity;
import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.block.entity.ProcessingManagerBlockEntity;
import com.welvano.block.entity.RecipeProviderBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;

public class ModBlockEntities {
    /**
     * The generic parameter ties this holder to CrafterUnitBlockEntity, so get returns a
     * BlockEntityType of that class without a cast.
     */
    public static final RegistrySupplier<BlockEntityType<CrafterUnitBlockEntity>> CRAFTER_UNIT = new RegistrySupplier<>();
    public static final RegistrySupplier<BlockEntityType<MachineInputNodeBlockEntity>> MACHINE_INPUT_NODE = new RegistrySupplier<>();
    public static final RegistrySupplier<BlockEntityType<MachineOutputNodeBlockEntity>> MACHINE_OUTPUT_NODE = new RegistrySupplier<>();
    public static final RegistrySupplier<BlockEntityType<ProcessingManagerBlockEntity>> PROCESSING_MANAGER = new RegistrySupplier<>();
    public static final RegistrySupplier<BlockEntityType<CraftingRequestTerminalBlockEntity>> CRAFTING_REQUEST_TERMINAL = new RegistrySupplier<>();
    public static final RegistrySupplier<BlockEntityType<RecipeProviderBlockEntity>> RECIPE_PROVIDER = new RegistrySupplier<>();
    public static final RegistrySupplier<BlockEntityType<PatternTerminalBlockEntity>> PATTERN_TERMINAL = new RegistrySupplier<>();
}
