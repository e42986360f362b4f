// Stand-in for Minecraft's TooltipDisplay: which tooltip parts show; the mod only passes it on.
package net.minecraft.world.item.component;

public final class TooltipDisplay {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay();
    private TooltipDisplay() {}
}
