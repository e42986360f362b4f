package com.welvano.client.screen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Button whose height can be changed after it has been created. */
public final class LegacyButton extends Button {
    public LegacyButton(int x, int y, int w, int h, Component title, OnPress action) {
        super(x, y, w, h, title, action, DEFAULT_NARRATION);
    }

    /**
     * Only LegacyButton instances may be passed here; any other Button fails the cast.
     */
    public static void resize(Button button, int height) {
        ((LegacyButton) button).height = height;
    }
}
