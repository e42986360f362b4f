// Stand-in for Minecraft's BlockEntityType: names a block entity kind. Blocks create their entities (EntityBlock.newBlockEntity), so factory and valid blocks are taken but not kept.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>(ChestBlockEntity::new, Blocks.CHEST);
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE = new BlockEntityType<>(FurnaceBlockEntity::new, Blocks.FURNACE, Blocks.BLAST_FURNACE, Blocks.SMOKER);

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {}
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {}

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> { T create(BlockPos pos, BlockState state); }

    /** The older builder form (Forge binding). */
    public static final class Builder<T extends BlockEntity> {
        private Builder() {}
        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) { return new Builder<>(); }
        public BlockEntityType<T> build(Object dataFixerType) { return new BlockEntityType<>(null); }
    }
}
