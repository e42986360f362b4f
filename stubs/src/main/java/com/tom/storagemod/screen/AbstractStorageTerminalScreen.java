// Stand-in for Tom's Simple Storage's terminal screen: a search box and a grid of stored rows (filtered, sorted, scrolled); clicking a row pulls it onto the cursor, clicking the grid with a held stack stores it.
package com.tom.storagemod.screen;

import com.tom.storagemod.inventory.StoredItemStack;
import com.tom.storagemod.inventory.TerminalItemStack;
import com.tom.storagemod.menu.StorageTerminalMenu;
import com.tom.storagemod.util.IDataReceiver;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Client grid screen: rows the server sends reach the menu through receive, which only raises a
 * flag, and the next frame's updateSearch filters the menu's client list by lowercase name
 * substring, sorts it by quantity with the largest first, clamps the scroll and refills the grid.
 * Each frame records the cell under the pointer in slotIDUnderMouse. A click there sends "push"
 * when the cursor holds a stack, or else "pull" for the row shown, with a full stack on button 0
 * and half otherwise. The wheel scrolls one row per step.
 */
public abstract class AbstractStorageTerminalScreen<T extends StorageTerminalMenu> extends PlatformContainerScreen<T> implements IDataReceiver {
    protected int slotIDUnderMouse = -1;
    private boolean refreshItemList = true;
    private Comparator<StoredItemStack> sortComp = Comparator.comparingLong(StoredItemStack::getQuantity).reversed();
    protected EditBox searchField;
    private int currentScroll;

    public AbstractStorageTerminalScreen(T menu, Inventory inventory, Component title) { super(menu, inventory, title); imageWidth = 194; imageHeight = 202; }

    @Override protected void init() {
        super.init();
        searchField = addRenderableWidget(new EditBox(font, leftPos + 82, topPos + 6, 89, 12, Component.literal("Search")));
        searchField.setResponder(text -> refreshItemList = true);
        refreshItemList = true;
    }

    /** Stored rows from the server: the menu takes them, the next frame re-filters. */
    @Override public void receive(ValueInput input) { menu.receive(input); refreshItemList = true; }

    protected void updateSearch() {
        String query = searchField == null ? "" : searchField.getValue().toLowerCase(Locale.ROOT);
        List<TerminalItemStack> rows = new ArrayList<>();
        for (TerminalItemStack row : menu.itemListClient) if (row.getStack().getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)) rows.add(row);
        rows.sort(sortComp);
        menu.itemListClientSorted = rows;
        currentScroll = Math.clamp(currentScroll, 0, maxScroll());
        menu.scrollTo(currentScroll);
        refreshItemList = false;
    }
    private int maxScroll() { return Math.max(0, (menu.itemListClientSorted.size() + 8) / 9 - StorageTerminalMenu.ROWS); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (refreshItemList) updateSearch();
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        slotIDUnderMouse = -1;
        g.pose().pushMatrix();
        g.pose().translate(leftPos, topPos);
        for (StorageTerminalMenu.SlotStorage slot : menu.storageSlotList) if (drawSlot(g, slot, mouseX, mouseY)) slotIDUnderMouse = slot.slotIndex;
        g.pose().popMatrix();
        StorageTerminalMenu.SlotStorage hovered = menu.getSlotByID(slotIDUnderMouse);
        if (hovered != null && hovered.stack != null) g.setTooltipForNextFrame(font, hovered.stack.getStack().getHoverName(), mouseX, mouseY);
    }
    /** Draws one grid cell (relative to the image); true when the pointer is over it. */
    protected boolean drawSlot(GuiGraphicsExtractor g, StorageTerminalMenu.SlotStorage slot, int mouseX, int mouseY) {
        if (slot.stack != null) {
            g.item(slot.stack.getStack(), slot.xDisplayPosition, slot.yDisplayPosition);
            drawStackSize(g, font, slot.stack.getQuantity(), slot.xDisplayPosition, slot.yDisplayPosition);
        }
        return mouseX >= leftPos + slot.xDisplayPosition - 1 && mouseX < leftPos + slot.xDisplayPosition + 17 && mouseY >= topPos + slot.yDisplayPosition - 1 && mouseY < topPos + slot.yDisplayPosition + 17;
    }
    protected void drawStackSize(GuiGraphicsExtractor g, Font font, long quantity, int x, int y) {
        String size = quantity < 1000 ? Long.toString(quantity) : quantity < 1_000_000 ? quantity / 1000 + "k" : quantity / 1_000_000 + "M";
        g.text(font, size, x + 17 - font.width(size), y + 9, 0xFFFFFFFF, true);
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        StorageTerminalMenu.SlotStorage slot = menu.getSlotByID(slotIDUnderMouse);
        if (slot == null) return super.mouseClicked(event, doubleClick);
        CompoundTag tag = new CompoundTag();
        if (!menu.getCarried().isEmpty()) tag.putBoolean("push", true);
        else if (slot.stack != null) {
            ItemStack item = slot.stack.getStack();
            tag.put("pull", ItemStack.CODEC.encodeStart(minecraft.level.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), item).getOrThrow());
            tag.putLong("c", event.button() == 0 ? item.getMaxStackSize() : Math.max(1, item.getMaxStackSize() / 2));
        } else return true;
        menu.sendMessage(tag);
        return true;
    }
    @Override public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        currentScroll = Math.clamp(currentScroll - (int) Math.signum(scrollY), 0, maxScroll());
        menu.scrollTo(currentScroll);
        return true;
    }
    /** While the search box has focus it takes every key but Escape. */
    @Override public boolean keyPressed(KeyEvent event) {
        if (searchField.isFocused() && event.key() != 256) { searchField.keyPressed(event); return true; }
        return super.keyPressed(event);
    }
    @Override public boolean charTyped(CharacterEvent event) { return searchField.charTyped(event) || super.charTyped(event); }
}
