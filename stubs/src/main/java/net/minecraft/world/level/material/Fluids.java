// Stand-in for Minecraft's Fluids: the vanilla fluids, registered at class init.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

/**
 * Only empty and water are registered, into BuiltInRegistries.FLUID on first use.
 */
public final class Fluids {
    private Fluids() {}
    public static final Fluid EMPTY = register("empty", new Fluid(false, () -> Items.AIR));
    public static final Fluid WATER = register("water", new Fluid(true, () -> Items.WATER_BUCKET));
    private static Fluid register(String name, Fluid fluid) { return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid); }
}
