// Stand-in for Minecraft's Containers: drops item stacks into the world (the level keeps them in its drop list).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Containers {
    private Containers() {}
    /** The stack is emptied, as the game splits it into item entities. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (!stack.isEmpty()) level.addDrop(new Vec3(x, y, z), stack.split(stack.getCount()));
    }
}
