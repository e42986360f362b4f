// Stand-in for Minecraft's AbstractContainerScreen: a screen over a client menu, centred image, labels drawn relative to it, hovered slot with its item's tooltip lines, and slot clicks (mouse button 1/2 -> slot button 0/1) sent to the server menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected int imageWidth, imageHeight, leftPos, topPos, titleLabelX = 8, titleLabelY = 6, inventoryLabelX = 8, inventoryLabelY;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) { this(menu, inventory, title, 176, 166); }
    public AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title); this.menu = menu; this.imageWidth = imageWidth; this.imageHeight = imageHeight; inventoryLabelY = imageHeight - 94;
    }

    @Override public T getMenu() { return menu; }
    @Override protected void init() { leftPos = (width - imageWidth) / 2; topPos = (height - imageHeight) / 2; }

    /**
     * Unlike the game's screen, this never calls extractTooltip, so a hovered item shows a tooltip
     * only if a subclass calls it.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        hoveredSlot = slotAt(mouseX, mouseY);
        for (Slot slot : menu.slots) if (slot.isActive() && slot.hasItem()) g.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
        g.pose().pushMatrix();
        g.pose().translate(leftPos, topPos);
        extractLabels(g, mouseX, mouseY);
        g.pose().popMatrix();
    }
    /**
     * The game's screen also draws the player inventory label here.
     */
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) { g.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false); }
    /**
     * The game's version shows the tooltip only while nothing is carried.
     */
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (hoveredSlot != null && hoveredSlot.hasItem()) g.setTooltipForNextFrame(font, hoveredSlot.getItem().getTooltipLines(Item.TooltipContext.EMPTY, minecraft.player, TooltipFlag.NORMAL).stream().flatMap(line -> font.split(line, Integer.MAX_VALUE).stream()).toList(), mouseX, mouseY);
    }

    private Slot slotAt(double x, double y) {
        for (Slot slot : menu.slots) if (slot.isActive() && x >= leftPos + slot.x - 1 && x < leftPos + slot.x + 17 && y >= topPos + slot.y - 1 && y < topPos + slot.y + 17) return slot;
        return null;
    }
    /**
     * Unlike the game, no double-click collect, drag spreading, middle-click clone or throw on
     * clicking outside the image.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot slot = slotAt(event.x(), event.y());
        if (slot == null) return false;
        slotClicked(slot, slot.index, event.button(), event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
        return true;
    }
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) { minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, input, minecraft.player); }
    // Declared here, not only inherited, because the mod's ContainerModalInputMixin injects into these two.
    @Override public boolean mouseReleased(MouseButtonEvent event) { return super.mouseReleased(event); }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return super.mouseDragged(event, dx, dy); }

    @Override public void onClose() { minecraft.player.closeContainer(); super.onClose(); }
}
