// Stand-in for Minecraft's BlockStateProperties: the shared facing, connection and lit properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * These properties match by identity, unlike Minecraft's, which compare name and type.
 */
public final class BlockStateProperties {
    private BlockStateProperties() {}
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty NORTH = BooleanProperty.create("north"), SOUTH = BooleanProperty.create("south"), EAST = BooleanProperty.create("east"),
            WEST = BooleanProperty.create("west"), UP = BooleanProperty.create("up"), DOWN = BooleanProperty.create("down");
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
}
