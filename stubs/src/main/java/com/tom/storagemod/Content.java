// Stand-in for Tom's Simple Storage's content: registers its blocks, items, block entity types and menu on first use.
package com.tom.storagemod;

import java.util.function.Function;

import com.tom.storagemod.block.InventoryCableBlock;
import com.tom.storagemod.block.InventoryConnectorBlock;
import com.tom.storagemod.block.StorageTerminalBlock;
import com.tom.storagemod.block.entity.InventoryConnectorBlockEntity;
import com.tom.storagemod.block.entity.StorageTerminalBlockEntity;
import com.tom.storagemod.item.InventoryConfiguratorItem;
import com.tom.storagemod.menu.StorageTerminalMenu;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers only three blocks (each with a plain block item), the configurator item, two block
 * entity types and the terminal menu under the toms_storage namespace, while the public mod
 * registers more, such as its crafting terminal.
 */
public final class Content {
    private Content() {}
    public static final Block INVENTORY_CABLE = block("inventory_cable", InventoryCableBlock::new);
    public static final Block INVENTORY_CONNECTOR = block("inventory_connector", InventoryConnectorBlock::new);
    public static final Block STORAGE_TERMINAL = block("storage_terminal", StorageTerminalBlock::new);
    public static final Item INVENTORY_CONFIGURATOR = Registry.register(BuiltInRegistries.ITEM, id("inventory_configurator"),
            new InventoryConfiguratorItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id("inventory_configurator"))).stacksTo(1)));
    public static final BlockEntityType<InventoryConnectorBlockEntity> CONNECTOR_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("inventory_connector"),
            BlockEntityType.Builder.of(InventoryConnectorBlockEntity::new, INVENTORY_CONNECTOR).build(null));
    public static final BlockEntityType<StorageTerminalBlockEntity> TERMINAL_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("storage_terminal"),
            BlockEntityType.Builder.of(StorageTerminalBlockEntity::new, STORAGE_TERMINAL).build(null));
    public static final MenuType<StorageTerminalMenu> TERMINAL_MENU = Registry.register(BuiltInRegistries.MENU, id("storage_terminal"),
            new MenuType<>(StorageTerminalMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /** Touching the class registers everything once. */
    public static void init() {}

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("toms_storage", path); }
    private static Block block(String name, Function<BlockBehaviour.Properties, Block> factory) {
        Block block = Registry.register(BuiltInRegistries.BLOCK, id(name), factory.apply(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id(name)))));
        Registry.register(BuiltInRegistries.ITEM, id(name), new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(name)))));
        return block;
    }
}
