/*
 * Shows a container screen with one text field for renaming a node. Save sends the non-blank name
 * to the server as a tag under "node_name". The server's reply comes back through receive, which
 * can fill in the name or set an error message. The screen stays open after saving, so the reply
 * is shown in place.
 */
package com.welvano.client.screen;

import com.welvano.engine.VersionNbt;
import com.welvano.menu.NodeNameMenu;
import com.tom.storagemod.network.NetworkHandler;
import com.tom.storagemod.util.IDataReceiver;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.storage.ValueInput;

public class NodeNameScreen extends AbstractContainerScreen<NodeNameMenu> implements IDataReceiver {
    private EditBox name;
    private Button save;
    private String error = "";
    public NodeNameScreen(NodeNameMenu menu, Inventory inventory, Component title) { super(menu, inventory, title, 270, 102); }
    @Override protected void init() { super.init(); name = new EditBox(font, leftPos + 12, topPos + 28, 246, 18, Component.literal("Node name"));
        name.setMaxLength(64); addRenderableWidget(name); setInitialFocus(name);
        save = addRenderableWidget(Button.builder(Component.literal("Save"), b -> save()).bounds(leftPos + 12, topPos + 69, 118, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(leftPos + 140, topPos + 69, 118, 20).build()); }
    /**
     * Blank names are never sent. The screen is not closed here, so an error sent back by the
     * server can still be displayed.
     */
    private void save() { if (name.getValue().isBlank()) return; var tag = new CompoundTag(); tag.putString("node_name", name.getValue()); NetworkHandler.sendDataToServer(tag); }
    /**
     * The highlight position is reset to 0 after filling the field. The error text changes only
     * when the tag carries "name_error", so a reply with just a name leaves the old error in
     * place.
     */
    public void receive(CompoundTag tag) { if (tag.contains("node_name")) { name.setValue(tag.getStringOr("node_name", "")); name.setHighlightPos(0); }
        if (tag.contains("name_error")) error = tag.getStringOr("name_error", ""); }
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tick) { TerminalStyle.panel(graphics, leftPos, topPos, imageWidth, imageHeight); }
    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { graphics.text(font, title, 12, 12, 0xFF404040, false); graphics.text(font, font.plainSubstrByWidth(error, 246), 12, 52, 0xffaa0000, false); }
    /**
     * Save is enabled or disabled each frame from the current field text.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { save.active = !name.getValue().isBlank(); super.extractRenderState(graphics, mouseX, mouseY, partialTick); }
    /**
     * Escape (256) closes, and Enter (257) and keypad Enter (335) save.
     */
    @Override public boolean keyPressed(KeyEvent event) { int key = event.key(); if (key == 256) { onClose(); return true; } if (key == 257 || key == 335) { save(); return true; }
        // While the field is focused, keys it did not handle are still reported as handled, so
        // screen shortcuts do not act during typing.
        if (name.keyPressed(event)) return true; return name.isFocused() || super.keyPressed(event); }
    /**
     * Reads the payload with VersionNbt.FLAT. A missing value becomes an empty tag, and receive
     * then changes nothing.
     */
    @Override public void receive(ValueInput input) { receive(input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new)); }
}
