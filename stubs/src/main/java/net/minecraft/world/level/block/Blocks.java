// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the tests place, registered under minecraft ids.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private Blocks() {}
    public static final Block AIR = register("air", Block::new);
    public static final Block STONE = register("stone", Block::new);
    public static final Block CHEST = register("chest", ChestBlock::new);
    public static final Block FURNACE = register("furnace", FurnaceBlock::new);
    /**
     * Blast furnace and smoker use the plain FurnaceBlock in this stub; Minecraft has separate
     * BlastFurnaceBlock and SmokerBlock classes for them.
     */
    public static final Block BLAST_FURNACE = register("blast_furnace", FurnaceBlock::new);
    public static final Block SMOKER = register("smoker", FurnaceBlock::new);

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.BLOCK, id, factory.apply(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id))));
    }
}
