/*
 * Lets a player rename a machine input or output node, and carries the new name through the
 * crafting network. The server sends the current name to the client once. The client's reply comes
 * back to receive, which checks it and refuses a name already used by a node of the same kind.
 * Otherwise it calls renameConnectedNode and closes the menu. renameConnectedNode rewrites the
 * node, stored recipes, processing recipes and the steps of active tasks that refer to the old
 * name.
 */
package com.welvano.menu;

import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.block.entity.ProcessingManagerBlockEntity;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.CraftingStep;
import com.welvano.engine.CraftingTask;
import com.welvano.engine.CraftingTaskManager;
import com.welvano.engine.RecipeLibraries;
import com.welvano.engine.VersionNbt;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.ProcessingRecipe;
import com.welvano.registry.ModMenus;
import com.tom.storagemod.network.NetworkHandler;
import com.tom.storagemod.util.IDataReceiver;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

public class NodeNameMenu extends AbstractContainerMenu implements IDataReceiver {
    private final BlockEntity node;
    private final Player player;
    /**
     * Set once the name has gone out, so broadcastChanges sends it just once even though it runs
     * many times while the menu is open.
     */
    private boolean sent;

    public NodeNameMenu(int id, Inventory inventory) { this(id, inventory, null); }

    public NodeNameMenu(int id, Inventory inventory, BlockEntity node) {
        super(ModMenus.NODE_NAME.get(), id);
        this.node = node;
        this.player = inventory.player;
    }

    /**
     * Returns false for a null position or for a block that is neither node kind, and true
     * otherwise on both sides. Only the server actually opens the menu.
     */
    public static boolean open(Player player, BlockPos pos) {
        if (pos == null) return false;
        BlockEntity node = player.level().getBlockEntity(pos);
        if (!(node instanceof MachineInputNodeBlockEntity || node instanceof MachineOutputNodeBlockEntity)) return false;
        if (!player.level().isClientSide())
            player.openMenu(new SimpleMenuProvider((id, inv, p) -> new NodeNameMenu(id, inv, node), Component.literal("Name machine node")));
        return true;
    }

    private String name() { return node instanceof MachineInputNodeBlockEntity in ? in.getCustomName() : ((MachineOutputNodeBlockEntity) node).getCustomName(); }

    @Override public void broadcastChanges() {
        super.broadcastChanges();
        if (!sent && node != null && player instanceof ServerPlayer sp) {
            sent = true;
            CompoundTag tag = new CompoundTag();
            tag.putString("node_name", name());
            NetworkHandler.sendTo(sp, tag);
        }
    }

    /**
     * The name is stripped of outer whitespace and must then be 1 to 64 characters, with no
     * control characters or section signs. An invalid name is dropped without a reply. Only nodes
     * of the same kind count as duplicates, so an input node and an output node may both be named
     * "Press".
     */
    public void receive(CompoundTag tag) {
        if (node == null || !stillValid(player) || !tag.contains("node_name")) return;
        String next = tag.getStringOr("node_name", "").strip();
        if (next.isEmpty() || next.length() > 64 || next.chars().anyMatch(c -> Character.isISOControl(c) || c == '§')) return;
        boolean input = node instanceof MachineInputNodeBlockEntity;
        List<BlockEntity> devices = CraftingNetwork.devices(node.getLevel(), node.getBlockPos());
        boolean duplicate = devices.stream().anyMatch(be -> be != node && (input
                ? be instanceof MachineInputNodeBlockEntity n && n.getCustomName().equals(next)
                : be instanceof MachineOutputNodeBlockEntity o && o.getCustomName().equals(next)));
        if (duplicate) {
            CompoundTag reply = new CompoundTag();
            reply.putString("name_error", "That name is already used on this network.");
            NetworkHandler.sendTo((ServerPlayer) player, reply);
            return;
        }
        // Only a successful rename closes the menu; a duplicate name sends name_error and leaves
        // the menu open.
        renameConnectedNode(node, next);
        ((ServerPlayer) player).closeContainer();
    }

    public static void renameConnectedNode(BlockEntity node, String next) {
        boolean input = node instanceof MachineInputNodeBlockEntity;
        List<BlockEntity> devices = CraftingNetwork.devices(node.getLevel(), node.getBlockPos());
        // old must be read before setCustomName runs below, because every later rename matches on
        // it.
        String old = input ? ((MachineInputNodeBlockEntity) node).getCustomName() : ((MachineOutputNodeBlockEntity) node).getCustomName();
        // When several nodes share the old name, only recipes owned by this node's local network are renamed
        boolean ambiguousOld = devices.stream().filter(be -> input ? be instanceof MachineInputNodeBlockEntity in && in.getCustomName().equals(old) : be instanceof MachineOutputNodeBlockEntity out && out.getCustomName().equals(old)).count() > 1;
        Set<BlockPos> local = CraftingNetwork.localNodes(node.getLevel(), node.getBlockPos());
        if (input) ((MachineInputNodeBlockEntity) node).setCustomName(next); else ((MachineOutputNodeBlockEntity) node).setCustomName(next);
        // Example: two input nodes are both named "Furnace", and one is renamed "Smelter".
        // ambiguousOld is then true, so only the libraries owned at this position are rewritten,
        // and recipes aimed at the other "Furnace" keep that name.
        for (EncodedRecipe recipe : ambiguousOld
                ? RecipeLibraries.owned(node.getLevel(), node.getBlockPos())
                : RecipeLibraries.all(node.getLevel(), node.getBlockPos())) rename(recipe, input, old, next);
        for (BlockEntity entity : devices) {
            // A device counts as an owner when the old name was unique, or when it is in the same
            // level and in this node's local network.
            boolean renameOwner = !ambiguousOld || (entity.getLevel() == node.getLevel() && local.contains(entity.getBlockPos()));
            if (renameOwner && entity instanceof PatternTerminalBlockEntity terminal)
                for (EncodedRecipe recipe : terminal.getLocalRecipes()) rename(recipe, input, old, next);
            if (renameOwner && entity instanceof ProcessingManagerBlockEntity manager)
                for (ProcessingRecipe recipe : manager.getRecipes()) {
                    // Processing recipes hold plain name strings, so they are matched directly,
                    // and only the field for this node's kind changes.
                    if (input && recipe.getInputNodeName().equals(old)) recipe.setInputNodeName(next);
                    if (!input && recipe.getOutputNodeName().equals(old)) recipe.setOutputNodeName(next);
                }
            // Steps of active tasks hold their own recipe copies, so in-flight plans are renamed
            // too: the attempt copy and the pattern that demand steps re-plan their retries from.
            CraftingTaskManager manager = renameOwner ? CraftingNetwork.manager(entity) : null;
            if (manager != null) for (CraftingTask task : manager.getActiveTasks()) for (CraftingStep step : task.getPlan().getSteps()) { rename(step.getEncodedRecipe(), input, old, next); rename(step.getPattern(), input, old, next); }
            // Every device is marked changed and every terminal rescans, even when renameOwner is
            // false.
            entity.setChanged();
            if (entity instanceof PatternTerminalBlockEntity terminal) terminal.scanNetwork(entity.getLevel(), entity.getBlockPos());
        }
    }

    private static void rename(EncodedRecipe recipe, boolean input, String old, String next) {
        if (recipe == null || !recipe.isMachine()) return;
        recipe.renameNode(input, old, next);
    }

    /**
     * A menu built without a node stays valid. Otherwise the node must still exist and the player
     * must be within 8 blocks of its centre, since 64 is 8 squared.
     */
    @Override public boolean stillValid(Player p) { return node == null || !node.isRemoved() && p.distanceToSqr(Vec3.atCenterOf(node.getBlockPos())) <= 64.0; }
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
    /**
     * Reads the payload as a flat compound. A missing payload becomes an empty tag, which receive
     * ignores because it has no node_name.
     */
    @Override public void receive(ValueInput input) { receive(input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new)); }
}
