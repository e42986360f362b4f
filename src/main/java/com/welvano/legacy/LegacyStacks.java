/*
 * Returns stack.method_7972() with its count set, leaving the input's count untouched.
 */
package com.welvano.legacy;

import net.minecraft.class_1799;

public final class LegacyStacks {
    private LegacyStacks() {
    }

    public static class_1799 withCount(class_1799 stack, int count) {
        class_1799 copy = stack.method_7972();
        copy.method_7939(count);
        return copy;
    }
}
