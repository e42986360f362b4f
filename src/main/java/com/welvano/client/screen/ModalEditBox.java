package com.welvano.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * The text field of the mod's modal dialogs (node picker, machine output dialog); plain EditBox
 * behaviour.
 */
public class ModalEditBox extends EditBox {
    public ModalEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }
}
