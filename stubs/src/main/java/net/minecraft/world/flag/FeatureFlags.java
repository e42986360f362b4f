// Stand-in for Minecraft's FeatureFlags: the default feature set menus are created with.
package net.minecraft.world.flag;

public final class FeatureFlags {
    private FeatureFlags() {}
    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet();
}
