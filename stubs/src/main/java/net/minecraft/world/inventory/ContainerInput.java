// Stand-in for Minecraft's ContainerInput: the kind of slot click (the two that screens send here).
package net.minecraft.world.inventory;

public enum ContainerInput { PICKUP, QUICK_MOVE }
