/*
 * Registers the addon's content on NeoForge: seven blocks, a block item for each, two standalone
 * items, seven block entity types, three menu types and one creative tab. The constructor creates
 * each entry as a deferred holder and stores it in the ModBlocks, ModItems, ModBlockEntities or
 * ModMenus slots so that other code can reach it. It then attaches all five registers to the mod
 * event bus, and no holder resolves before that. The block entity and tab suppliers call get() on
 * earlier holders, so they depend on those registers having filled them first. ClientEvents pairs
 * each of the three menu types with its screen on the client.
 */
package com.welvano.neoforge;

import com.welvano.FabricateConstants;
import com.welvano.block.CrafterUnitBlock;
import com.welvano.block.CraftingRequestTerminalBlock;
import com.welvano.block.MachineInputNodeBlock;
import com.welvano.block.MachineOutputNodeBlock;
import com.welvano.block.PatternTerminalBlock;
import com.welvano.block.ProcessingManagerBlock;
import com.welvano.block.RecipeProviderBlock;
import com.welvano.block.entity.CrafterUnitBlockEntity;
import com.welvano.block.entity.CraftingRequestTerminalBlockEntity;
import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.block.entity.ProcessingManagerBlockEntity;
import com.welvano.block.entity.RecipeProviderBlockEntity;
import com.welvano.item.ConfiguratorItem;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.menu.ProcessingManagerMenu;
import com.welvano.registry.ModBlockEntities;
import com.welvano.registry.ModBlocks;
import com.welvano.registry.ModItems;
import com.welvano.registry.ModMenus;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * NeoForge entry point for the Fabricate addon.
 *
 * Registers all blocks, items, block entities, menus, and the creative tab.
 */
@Mod("fabricate_tss_addon")
public class FabricateNeoForge {

	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("fabricate_tss_addon");
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("fabricate_tss_addon");
	/**
	 * Ids only need to be unique within one register, so "crafter_unit" can serve as the block,
	 * item and block entity id at once.
	 */
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
			net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, "fabricate_tss_addon");
	private static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS = DeferredRegister.create(
			net.minecraft.core.registries.Registries.MENU, "fabricate_tss_addon");
	/**
	 * Holds the single creative tab registered at the end of the constructor.
	 */
	private static final DeferredRegister<net.minecraft.world.item.CreativeModeTab> CREATIVE_TABS =
			DeferredRegister.create(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, "fabricate_tss_addon");

	/**
	 * The event bus is the mod bus passed in by the loader; all deferred registers must be
	 * attached to it before the constructor returns.
	 */
	public FabricateNeoForge(IEventBus modEventBus) {
		// The placeholder is filled with "Fabricate", so the log reads "Registering Fabricate
		// components on NeoForge...".
		FabricateConstants.LOGGER.info("Registering {} components on NeoForge...", "Fabricate");

		// Register blocks.
		DeferredBlock<Block> crafterUnit = BLOCKS.registerBlock("crafter_unit", CrafterUnitBlock::new,
				() -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
						.strength(2.5f)
						.sound(net.minecraft.world.level.block.SoundType.METAL));

		// Properties are passed as a supplier so they are built when the block registers;
		// strength(2.0f) sets both break time and blast resistance to 2.0.
		DeferredBlock<Block> machineInputNode = BLOCKS.registerBlock("machine_input_node", MachineInputNodeBlock::new,
				() -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
						.strength(2.0f)
						.sound(net.minecraft.world.level.block.SoundType.METAL));

		DeferredBlock<Block> machineOutputNode = BLOCKS.registerBlock("machine_output_node", MachineOutputNodeBlock::new,
				() -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
						.strength(2.0f)
						.sound(net.minecraft.world.level.block.SoundType.METAL));

		// The manager and the terminal blocks use strength 3.0, slightly tougher than the 2.0
		// nodes and the 2.5 crafter unit.
		DeferredBlock<Block> processingManager = BLOCKS.registerBlock("processing_manager", ProcessingManagerBlock::new,
				() -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
						.strength(3.0f)
						.sound(net.minecraft.world.level.block.SoundType.METAL));

		DeferredBlock<Block> craftingTerminal = BLOCKS.registerBlock("crafting_terminal", CraftingRequestTerminalBlock::new,
				() -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
						.strength(3.0f)
						.sound(net.minecraft.world.level.block.SoundType.METAL));

// Same metal settings as the other blocks; only the id and constructor differ.
DeferredBlock<Block> recipeProvider = BLOCKS.registerBlock("recipe_provider", RecipeProviderBlock::new,
	() -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
		.strength(3.0f)
		.sound(net.minecraft.world.level.block.SoundType.METAL));

DeferredBlock<Block> patternTerminal = BLOCKS.registerBlock("pattern_terminal", PatternTerminalBlock::new,
	() -> net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
		.strength(3.0f)
		.sound(net.minecraft.world.level.block.SoundType.METAL));

		// Store block references in ModBlocks.
		ModBlocks.CRAFTER_UNIT.set(crafterUnit);
		// These set calls store holders, not blocks; calling get() on them before registration has
		// run fails.
		ModBlocks.MACHINE_INPUT_NODE.set(machineInputNode);
		ModBlocks.MACHINE_OUTPUT_NODE.set(machineOutputNode);
		ModBlocks.PROCESSING_MANAGER.set(processingManager);
		ModBlocks.CRAFTING_REQUEST_TERMINAL.set(craftingTerminal);
		ModBlocks.RECIPE_PROVIDER.set(recipeProvider);
		ModBlocks.PATTERN_TERMINAL.set(patternTerminal);

		// Register block items.
		DeferredItem<BlockItem> crafterUnitItem = ITEMS.registerSimpleBlockItem("crafter_unit", crafterUnit);
		// Each block item reuses its block's id, so the item and block share a name.
		DeferredItem<BlockItem> machineInputNodeItem = ITEMS.registerSimpleBlockItem("machine_input_node", machineInputNode);
		DeferredItem<BlockItem> machineOutputNodeItem = ITEMS.registerSimpleBlockItem("machine_output_node", machineOutputNode);
		DeferredItem<BlockItem> processingManagerItem = ITEMS.registerSimpleBlockItem("processing_manager", processingManager);
		DeferredItem<BlockItem> craftingTerminalItem = ITEMS.registerSimpleBlockItem("crafting_terminal", craftingTerminal);
// Every one of the seven blocks gets a plain block item; none has custom item behaviour here.
DeferredItem<BlockItem> recipeProviderItem = ITEMS.registerSimpleBlockItem("recipe_provider", recipeProvider);
DeferredItem<BlockItem> patternTerminalItem = ITEMS.registerSimpleBlockItem("pattern_terminal", patternTerminal);

// Register special items.
DeferredItem<Item> configuratorTool = ITEMS.registerItem("configurator_tool", ConfiguratorItem::new,
	() -> new Item.Properties().stacksTo(1));
// Built directly from Item with a stack size of 1, so no item behaviour of its own is defined
// here.
DeferredItem<Item> recipeLibrary = ITEMS.registerItem("recipe_library", Item::new,
	() -> new Item.Properties().stacksTo(1));

// Mirrors the block slots: seven block items plus the two standalone items.
ModItems.CRAFTER_UNIT.set(crafterUnitItem);
ModItems.MACHINE_INPUT_NODE.set(machineInputNodeItem);
ModItems.MACHINE_OUTPUT_NODE.set(machineOutputNodeItem);
ModItems.PROCESSING_MANAGER.set(processingManagerItem);
ModItems.CRAFTING_REQUEST_TERMINAL.set(craftingTerminalItem);
ModItems.RECIPE_PROVIDER.set(recipeProviderItem);
ModItems.PATTERN_TERMINAL.set(patternTerminalItem);
ModItems.CONFIGURATOR_TOOL.set(configuratorTool);
ModItems.RECIPE_LIBRARY.set(recipeLibrary);

		// Register block entities.
		DeferredHolder<BlockEntityType<?>, BlockEntityType<CrafterUnitBlockEntity>> crafterUnitBE = BLOCK_ENTITIES.register("crafter_unit",
				() -> new BlockEntityType(CrafterUnitBlockEntity::new, crafterUnit.get()));
		// Each type accepts block entities only on its single listed block; the supplier runs at
		// registration, after the block holder is filled.
		DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineInputNodeBlockEntity>> machineInputBE = BLOCK_ENTITIES.register("machine_input_node",
				() -> new BlockEntityType(MachineInputNodeBlockEntity::new, machineInputNode.get()));
		DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineOutputNodeBlockEntity>> machineOutputBE = BLOCK_ENTITIES.register("machine_output_node",
				() -> new BlockEntityType(MachineOutputNodeBlockEntity::new, machineOutputNode.get()));
		DeferredHolder<BlockEntityType<?>, BlockEntityType<ProcessingManagerBlockEntity>> processingManagerBE = BLOCK_ENTITIES.register("processing_manager",
				() -> new BlockEntityType(ProcessingManagerBlockEntity::new, processingManager.get()));
		DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingRequestTerminalBlockEntity>> craftingRequestTerminalBE = BLOCK_ENTITIES.register("crafting_terminal",
				() -> new BlockEntityType(CraftingRequestTerminalBlockEntity::new, craftingTerminal.get()));
// Same pattern as above, binding the recipe provider entity to its block.
DeferredHolder<BlockEntityType<?>, BlockEntityType<RecipeProviderBlockEntity>> recipeProviderBE = BLOCK_ENTITIES.register("recipe_provider",
	() -> new BlockEntityType(RecipeProviderBlockEntity::new, recipeProvider.get()));
DeferredHolder<BlockEntityType<?>, BlockEntityType<PatternTerminalBlockEntity>> patternTerminalBE = BLOCK_ENTITIES.register("pattern_terminal",
	() -> new BlockEntityType(PatternTerminalBlockEntity::new, patternTerminal.get()));

// After these calls, the block entity holders are reachable through ModBlockEntities.
ModBlockEntities.CRAFTER_UNIT.set(crafterUnitBE);
ModBlockEntities.MACHINE_INPUT_NODE.set(machineInputBE);
ModBlockEntities.MACHINE_OUTPUT_NODE.set(machineOutputBE);
ModBlockEntities.PROCESSING_MANAGER.set(processingManagerBE);
ModBlockEntities.CRAFTING_REQUEST_TERMINAL.set(craftingRequestTerminalBE);
ModBlockEntities.RECIPE_PROVIDER.set(recipeProviderBE);
ModBlockEntities.PATTERN_TERMINAL.set(patternTerminalBE);

		// Register menus.
		ModMenus.NODE_NAME.set(MENUS.register("node_name",
				() -> new net.minecraft.world.inventory.MenuType<>(
						com.welvano.menu.NodeNameMenu::new,
						net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS)));
		// Menu factories are constructor references enabled under the default feature flags; the
		// matching screens are bound in ClientEvents.
		DeferredHolder<MenuType<?>, MenuType<ProcessingManagerMenu>> processingManagerMenu = MENUS.register("processing_manager",
				() -> new net.minecraft.world.inventory.MenuType<>(
						com.welvano.menu.ProcessingManagerMenu::new,
						net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS));
// Same form as the processing manager menu, for the pattern terminal.
DeferredHolder<MenuType<?>, MenuType<PatternTerminalMenu>> patternTerminalMenu = MENUS.register("pattern_terminal",
	() -> new net.minecraft.world.inventory.MenuType<>(
		com.welvano.menu.PatternTerminalMenu::new,
		net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS));
// The node name menu was stored inline above, so only these two holders remain to set.
ModMenus.PROCESSING_MANAGER.set(processingManagerMenu);
ModMenus.PATTERN_TERMINAL.set(patternTerminalMenu);

		// Creative mode tab.
		CREATIVE_TABS.register("fabricate_tab", () -> net.minecraft.world.item.CreativeModeTab.builder()
				.title(net.minecraft.network.chat.Component.translatable("itemGroup.fabricate_tss_addon"))
				.icon(() -> new net.minecraft.world.item.ItemStack(patternTerminalItem.get()))
				.displayItems((params, output) -> {
					// Entries appear in the tab in this order; the supplier runs when the tab is
					// filled, after the items exist.
					output.accept(patternTerminalItem.get());
					output.accept(recipeLibrary.get());
					output.accept(recipeProviderItem.get());
					output.accept(crafterUnitItem.get());
					output.accept(machineInputNodeItem.get());
					output.accept(machineOutputNodeItem.get());
					output.accept(processingManagerItem.get());
				})
				.build());

		// Register all deferred registers.
		BLOCKS.register(modEventBus);
		// Each register must be attached to the bus, or its entries are never created and get() on
		// them fails.
		ITEMS.register(modEventBus);
		BLOCK_ENTITIES.register(modEventBus);
		MENUS.register(modEventBus);
		CREATIVE_TABS.register(modEventBus);
	}

	/**
	 * Dist.CLIENT keeps this class, and the screen classes it names, from loading on a dedicated
	 * server.
	 */
	@EventBusSubscriber(modid = "fabricate_tss_addon", value = Dist.CLIENT)
	public static class ClientEvents {
		/**
		 * Each menu type gets the screen constructed with the menu, the player inventory and the
		 * title.
		 */
		@SubscribeEvent
		public static void registerScreens(RegisterMenuScreensEvent event) {
			// Register screen for the node name editor.
			event.register(ModMenus.NODE_NAME.get(),
					(menu, inventory, title) -> new com.welvano.client.screen.NodeNameScreen(menu, inventory, title));
			// The menu holders must already be registered when this event fires, since get() is
			// called on them here.
			event.register(ModMenus.PROCESSING_MANAGER.get(),
					(menu, inventory, title) -> new com.welvano.client.screen.ProcessingManagerScreen(menu, inventory, title));
			// A menu type left out here would have no screen to open on the client.
			event.register(ModMenus.PATTERN_TERMINAL.get(),
					(menu, inventory, title) -> new com.welvano.client.screen.PatternTerminalScreen(menu, inventory, title));
		}
	}
}
