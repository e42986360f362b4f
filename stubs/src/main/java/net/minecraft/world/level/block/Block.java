// Stand-in for Minecraft's Block: state definition, default state, placement and shape helpers.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_ALL = 3;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    private Item item;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    /** Box in pixels (0-16), as block shapes are written. */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) { return Shapes.box(x0 / 16, y0 / 16, z0 / 16, x1 / 16, y1 / 16, z1 / 16); }

    /** The block item registered for this block, looked up in the item registry. */
    @Override public Item asItem() {
        // Not cached while missing: the block item registers after its block.
        if (item == null) for (Item candidate : BuiltInRegistries.ITEM) if (candidate instanceof BlockItem b && b.getBlock() == this) { item = candidate; break; }
        // This searches every registered item for a block item of this block; the game looks the
        // block up in a block-to-item map instead.
        return item == null ? Items.AIR : item;
    }

    @Override public String toString() { return "Block{" + properties.id().identifier() + "}"; }
}
