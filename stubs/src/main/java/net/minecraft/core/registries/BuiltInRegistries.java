// Stand-in for Minecraft's BuiltInRegistries: the game's registries; vanilla entries load with them.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE);
    static {
        // Vanilla content registers itself in its classes' static init (the game's bootstrap); forName
        // also works while one of them is the class that triggered this init.
        for (String c : new String[] {"net.minecraft.core.component.DataComponents", "net.minecraft.world.level.material.Fluids", "net.minecraft.world.item.Items"})
            try { Class.forName(c, true, BuiltInRegistries.class.getClassLoader()); } catch (ClassNotFoundException e) { throw new ExceptionInInitializerError(e); }
    }
}
