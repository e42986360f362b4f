// Stand-in for Minecraft's AbstractContainerMenu: slots, data slots, the carried stack, clicks, and change sync to a synchronizer.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY, remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() { return menuType; }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); remoteSlots.add(ItemStack.EMPTY); return slot; }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); remoteData.add(0); return slot; }
    protected void addDataSlots(ContainerData data) { for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i)); }
    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /** Attaches the receiver of this menu's changes and sends it everything once. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; sendAllDataToRemote(); }
    /**
     * Clearing the remote copies makes the next broadcast resend everything, while Minecraft sends
     * the full contents to the synchronizer in one initial message.
     */
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, ItemStack.EMPTY);
        for (int i = 0; i < dataSlots.size(); i++) remoteData.set(i, Integer.MIN_VALUE);
        remoteCarried = null;
        broadcastChanges();
    }
    /** Sends each slot, data value and the carried stack that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!same(remoteSlots.get(i), now)) { remoteSlots.set(i, now.copy()); if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy()); }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int now = dataSlots.get(i).get();
            if (remoteData.get(i) != now) { remoteData.set(i, now); if (synchronizer != null) synchronizer.sendDataChange(this, i, now); }
        }
        if (remoteCarried == null || !same(remoteCarried, carried)) { remoteCarried = carried.copy(); if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy()); }
    }
    private static boolean same(ItemStack a, ItemStack b) { return a.isEmpty() && b.isEmpty() || a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b); }
    /** Client side: applies a synced slot or data value. */
    public void setItem(int slot, ItemStack stack) { getSlot(slot).set(stack); }
    public void setData(int id, int value) { dataSlots.get(id).set(value); }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public boolean clickMenuButton(Player player, int id) { return false; }
    public boolean canDragTo(Slot slot) { return true; }
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }
    public void slotsChanged(net.minecraft.world.Container container) { broadcastChanges(); }
    /** On close the carried stack goes back to the player. */
    public void removed(Player player) { if (!carried.isEmpty()) { player.getInventory().placeItemBackInInventory(carried); carried = ItemStack.EMPTY; } }

    /** Screens only send clicks on slots: a pickup or a shift-click. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Any index outside the slot list is ignored here, while Minecraft drops the carried stack
        // on a click outside the window. Swaps, throws, drags, clones and pick-all are also not
        // handled in this stub.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (input) {
            case QUICK_MOVE -> {
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case PICKUP -> {
                ItemStack in = slot.getItem();
                if (in.isEmpty()) { if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1); }
                else if (slot.mayPickup(player)) {
                    if (carried.isEmpty()) { carried = slot.remove(button == 0 ? in.getCount() : (in.getCount() + 1) / 2); slot.onTake(player, carried); }
                    else if (ItemStack.isSameItemSameComponents(in, carried)) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                    else if (slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) { ItemStack was = in; slot.set(carried); carried = was; }
                }
            }
        }
    }

    /** Merges the stack into slots [start, end): first onto equal stacks, then into empty slots. True if anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        // Both passes run for any stack, and the second fills every empty slot in range. Minecraft
        // merges onto existing stacks only for stackable items and stops after the first empty
        // slot it fills.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int n = Math.min(stack.getCount(), slot.getMaxStackSize(in) - in.getCount());
                    if (n > 0) { in.grow(n); stack.shrink(n); slot.setChanged(); moved = true; }
                } else if (pass == 1 && in.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
