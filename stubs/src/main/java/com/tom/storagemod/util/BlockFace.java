// Stand-in for Tom's Simple Storage's BlockFace: a position and the side of it a cable scan enters through (null at the start).
package com.tom.storagemod.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record BlockFace(BlockPos pos, Direction from) {}
