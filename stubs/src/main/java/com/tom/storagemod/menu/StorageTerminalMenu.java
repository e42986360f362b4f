// Stand-in for Tom's Simple Storage's storage terminal menu: the server sends the stored item list, the client asks to pull or push through the cursor.
package com.tom.storagemod.menu;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.MapCodec;
import com.tom.storagemod.Content;
import com.tom.storagemod.block.entity.StorageTerminalBlockEntity;
import com.tom.storagemod.inventory.IInventoryAccess;
import com.tom.storagemod.inventory.PlatformInventoryAccess;
import com.tom.storagemod.inventory.StoredItemStack;
import com.tom.storagemod.inventory.TerminalItemStack;
import com.tom.storagemod.network.NetworkHandler;
import com.tom.storagemod.util.IDataReceiver;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;

public class StorageTerminalMenu extends AbstractContainerMenu implements IDataReceiver {
    private static final MapCodec<CompoundTag> FLAT = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);
    public static final int ROWS = 5;
    protected StorageTerminalBlockEntity te; // null in the client copy; on the server, a terminal a ServerLevel holds
    protected Inventory pinv;
    /** Client: every stored kind as the server sent it; the screen filters and sorts into the two lists below. */
    public List<TerminalItemStack> itemList = new ArrayList<>();
    public List<TerminalItemStack> itemListClient = new ArrayList<>();
    public List<TerminalItemStack> itemListClientSorted = new ArrayList<>();
    public boolean noSort;
    public final List<SlotStorage> storageSlotList = new ArrayList<>();
    private CompoundTag lastSent;

    /** One cell of the terminal grid; {@code stack} is the row shown there, or null. */
    public static class SlotStorage {
        public final int slotIndex, xDisplayPosition, yDisplayPosition;
        public TerminalItemStack stack;
        public SlotStorage(int slotIndex, int x, int y) { this.slotIndex = slotIndex; xDisplayPosition = x; yDisplayPosition = y; }
    }

    public StorageTerminalMenu(int id, Inventory inventory) { this(id, inventory, null); }
    public StorageTerminalMenu(int id, Inventory inventory, StorageTerminalBlockEntity te) {
        super(Content.TERMINAL_MENU, id);
        this.te = te; this.pinv = inventory;
        for (int r = 0; r < ROWS; r++) for (int c = 0; c < 9; c++) storageSlotList.add(new SlotStorage(r * 9 + c, 8 + c * 18, 18 + r * 18));
    }

    public SlotStorage getSlotByID(int id) { return id >= 0 && id < storageSlotList.size() ? storageSlotList.get(id) : null; }
    /** Fills the grid from the sorted client list, starting at {@code row}. */
    public void scrollTo(int row) {
        for (SlotStorage s : storageSlotList) { int i = row * 9 + s.slotIndex; s.stack = i < itemListClientSorted.size() ? itemListClientSorted.get(i) : null; }
    }

    /** Client side: sends a request to the server's copy of this menu. */
    public void sendMessage(CompoundTag tag) { NetworkHandler.sendDataToServer(tag); }

    @Override public boolean stillValid(Player player) { return te == null || te.getLevel().getBlockEntity(te.getBlockPos()) == te; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    private IInventoryAccess access() { return te.getInventory(); }
    private HolderLookup.Provider registries() { return te.getLevel().registryAccess(); }

    @Override public void broadcastChanges() {
        if (te != null && pinv.player instanceof ServerPlayer sp) {
            ListTag rows = new ListTag();
            for (StoredItemStack s : ((PlatformInventoryAccess) access()).getStacks()) {
                CompoundTag row = new CompoundTag();
                row.put("s", ItemStack.CODEC.encodeStart(registries().createSerializationContext(NbtOps.INSTANCE), s.getStack()).getOrThrow());
                row.putLong("c", s.getQuantity());
                rows.add(row);
            }
            CompoundTag tag = new CompoundTag(); tag.put("d", rows);
            if (!tag.equals(lastSent)) { lastSent = tag; NetworkHandler.sendTo(sp, tag); }
        }
        super.broadcastChanges();
    }

    /**
     * Client side: "d" replaces the item list. Server side: "pull" {s: item, c: count} takes up to a stack
     * onto the empty cursor; "push" stores the cursor stack and keeps what does not fit.
     */
    @Override public void receive(ValueInput input) {
        CompoundTag tag = input.read(FLAT).orElseGet(CompoundTag::new);
        if (te == null) {
            if (!tag.contains("d")) return;
            List<TerminalItemStack> list = new ArrayList<>();
            ListTag rows = tag.getListOrEmpty("d");
            for (int i = 0; i < rows.size(); i++) {
                CompoundTag row = rows.getCompoundOrEmpty(i);
                ItemStack.CODEC.parse(input.lookup().createSerializationContext(NbtOps.INSTANCE), row.getCompoundOrEmpty("s")).result()
                        .ifPresent(s -> list.add(new TerminalItemStack(s, row.getLongOr("c", 0))));
            }
            itemList = list; itemListClient = new ArrayList<>(list); itemListClientSorted = new ArrayList<>(list);
            scrollTo(0);
            return;
        }
        if (!stillValid(pinv.player)) return;
        if (tag.contains("pull") && getCarried().isEmpty()) {
            ItemStack sample = ItemStack.CODEC.parse(registries().createSerializationContext(NbtOps.INSTANCE), tag.getCompoundOrEmpty("pull")).result().orElse(ItemStack.EMPTY);
            if (!sample.isEmpty()) setCarried(access().pullMatchingStack(sample, Math.max(1, tag.getLongOr("c", sample.getMaxStackSize()))));
        } else if (tag.contains("push") && !getCarried().isEmpty()) {
            setCarried(access().pushStack(getCarried().copy()));
        }
        broadcastChanges();
    }
}
