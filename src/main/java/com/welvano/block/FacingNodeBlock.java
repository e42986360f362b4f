package com.welvano.block;

import com.welvano.api.ITSSNode;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * What the mod's rotatable blocks share: they are cable nodes of the storage network (the cable walk
 * looks at the block, not at its entity), carry the FACING that BlockOrientation cycles, and open
 * their entity's menu when it has one.
 */
public abstract class FacingNodeBlock extends Block implements EntityBlock, ITSSNode {
    /** The entity's server tick, as the block's ticker runs it. */
    protected interface ServerTick<E extends BlockEntity> { void tick(E entity, Level level, BlockPos pos, BlockState state); }

    private final BiFunction<BlockPos, BlockState, ? extends BlockEntity> factory;
    private final ServerTick<BlockEntity> tick;

    /** A null tick gives the block no ticker. */
    @SuppressWarnings("unchecked")
    protected <E extends BlockEntity> FacingNodeBlock(Properties properties, BiFunction<BlockPos, BlockState, E> factory, ServerTick<E> tick) {
        super(properties);
        this.factory = factory;
        this.tick = (ServerTick<BlockEntity>) tick;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return factory.apply(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return tick == null || level.isClientSide() ? null : (l, p, s, entity) -> tick.tick(entity, l, p, s);
    }

    /** The horizontal FACING, as BlockOrientation reads it for every block without the six-way one. */
    protected EnumProperty<Direction> facing() { return HorizontalDirectionalBlock.FACING; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(facing()); }

    /** Faces the player who places it. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(facing(), context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof MenuProvider menu)) return InteractionResult.PASS;
        if (!level.isClientSide()) player.openMenu(menu);
        return InteractionResult.SUCCESS;
    }
}
