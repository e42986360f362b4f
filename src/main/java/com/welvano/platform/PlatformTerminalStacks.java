package com.welvano.platform;

import com.tom.storagemod.inventory.StoredItemStack;
import com.tom.storagemod.menu.StorageTerminalMenu;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/**
 * Supplies display stacks for Tom's terminal. On load, verifies that the shadow factory's
 * return type fits the element type declared by the terminal's client display list.
 */
public interface PlatformTerminalStacks {
    /**
     * Initialization fails with IllegalStateException if the binding check in load() does not
     * pass.
     */
    PlatformTerminalStacks INSTANCE = load();

    /** A quantity-zero display stack for the given item. */
    StoredItemStack shadow(ItemStack stack);

    static PlatformTerminalStacks load() {
        PlatformTerminalStacks chosen = ServiceUtil.load(PlatformTerminalStacks.class);
        try {
            Field field = StorageTerminalMenu.class.getField("itemListClient");
            // Takes the first type argument of the field's declared generic type, and the cast
            // fails if it is not a plain class.
            Class<?> expected = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            // Bridge methods are skipped because their erased return type is StoredItemStack, not
            // the implementation's covariant one.
            Class<?> supplied = Arrays.stream(chosen.getClass().getDeclaredMethods())
                    .filter(method -> method.getName().equals("shadow") && !method.isBridge())
                    .findFirst().orElseThrow().getReturnType();
            // For example, a list of TerminalItemStack accepts the NeoForge factory, while a list
            // of any subclass of it fails.
            if (!expected.isAssignableFrom(supplied))
                throw new IllegalStateException("Tom display list requires " + expected.getName() + "; shadow factory returns " + supplied.getName());
            return chosen;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot verify Tom display stack binding", exception);
        }
    }
}
