/*
 * Holds one static RegistrySupplier for each menu type, typed to its menu class so that get
 * returns a MenuType of that menu; each holder returns null until set is called.
 */
package com.welvano.registry;

import com.welvano.menu.NodeNameMenu;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.menu.ProcessingManagerMenu;

import net.minecraft.world.inventory.MenuType;

public class ModMenus {
    public static final RegistrySupplier<MenuType<NodeNameMenu>> NODE_NAME = new RegistrySupplier<>();
    public static final RegistrySupplier<MenuType<ProcessingManagerMenu>> PROCESSING_MANAGER = new RegistrySupplier<>();
    public static final RegistrySupplier<MenuType<PatternTerminalMenu>> PATTERN_TERMINAL = new RegistrySupplier<>();
}
