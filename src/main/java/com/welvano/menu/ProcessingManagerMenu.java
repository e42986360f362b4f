/*
 * Shows a monitor of crafting jobs and machine nodes across the crafting network, and carries out
 * the player's commands on them. On the server, broadcastChanges builds a snapshot of every active
 * task and every input or output node about every tenth call. It sends that snapshot only when it
 * differs from the last one sent. The client stores it through receiveSnapshot for jobs and nodes
 * to return. receive runs one command per tag: release a node's line, raise a task's attempt
 * limit, or cancel a task. It then forces a resync on the next broadcast.
 */
package com.welvano.menu;

import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.ProcessingManagerBlockEntity;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.CraftingStep;
import com.welvano.engine.CraftingTask;
import com.welvano.engine.CraftingTaskManager;
import com.welvano.engine.VersionNbt;
import com.welvano.fluid.FluidAmount;
import com.welvano.registry.ModMenus;
import com.tom.storagemod.network.NetworkHandler;
import com.tom.storagemod.util.IDataReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

public class ProcessingManagerMenu extends AbstractContainerMenu implements IDataReceiver {
    private final ProcessingManagerBlockEntity blockEntity;
    private final Player viewer;
    /**
     * Counted down on each broadcastChanges call and reset to 10 after each snapshot. receive sets
     * it to 0 so the next call sends at once.
     */
    private int syncTicks;
    private CompoundTag last;
    private List<CompoundTag> jobs = List.of(), nodes = List.of();

    public List<CompoundTag> jobs() { return jobs; }
    public List<CompoundTag> nodes() { return nodes; }

    public ProcessingManagerMenu(int id, Inventory inventory) { this(id, inventory, null); }

    public ProcessingManagerMenu(int id, Inventory inventory, ProcessingManagerBlockEntity be) {
        super(ModMenus.PROCESSING_MANAGER.get(), id);
        blockEntity = be;
        viewer = inventory.player;
        // Menu slots 0 to 26 are the main inventory (player indexes 9 to 35) and slots 27 to 35
        // are the hotbar (indexes 0 to 8). quickMoveStack depends on this order.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, 9 + r * 9 + c, 80 + c * 18, 153 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 80 + c * 18, 211));
    }

    /**
     * Replaces both lists from a snapshot. A missing key gives an empty list.
     */
    public void receiveSnapshot(CompoundTag tag) { jobs = readList(tag, "Jobs"); nodes = readList(tag, "Nodes"); }
    private static List<CompoundTag> readList(CompoundTag tag, String key) {
        ListTag list = tag.getListOrEmpty(key); ArrayList<CompoundTag> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) out.add(list.getCompoundOrEmpty(i));
        return out;
    }

    public void receive(CompoundTag tag) {
        if (blockEntity == null || !stillValid(viewer)) return;
        // Commands are tried in the order ReleaseLine, Resume, Cancel, and only the first one
        // present runs. ReleaseLine carries a packed position and a dimension id. Only a matching
        // node that reports needsReset is reset.
        if (tag.contains("ReleaseLine")) {
            BlockPos pos = BlockPos.of(tag.getLongOr("ReleaseLine", 0L));
            for (BlockEntity be : CraftingNetwork.devices(blockEntity.getLevel(), blockEntity.getBlockPos()))
                if (be.getBlockPos().equals(pos) && be.getLevel().dimension().identifier().toString().equals(tag.getStringOr("Dimension", ""))) {
                    if (be instanceof MachineOutputNodeBlockEntity out && out.needsReset()) out.resetLine();
                    if (be instanceof MachineInputNodeBlockEntity in && in.needsReset()) in.resetLine();
                }
            syncTicks = 0; broadcastChanges(); return;
        }
        // Raises the task's limit on every task manager in the network. A limit outside 1 to 20000
        // is ignored, which is the same cap under which broadcastChanges offers Resume.
        if (tag.read("Resume", UUIDUtil.CODEC).isPresent()) {
            int limit = tag.getIntOr("Limit", 0);
            if (limit < 1 || limit > 20000) return;
            for (BlockEntity be : CraftingNetwork.devices(blockEntity.getLevel(), blockEntity.getBlockPos())) {
                CraftingTaskManager manager = CraftingNetwork.manager(be);
                if (manager != null) manager.increaseAttemptLimit(tag.read("Resume", UUIDUtil.CODEC).orElseThrow(), limit);
            }
            syncTicks = 0; broadcastChanges(); return;
        }
        // Cancel goes only to managers that hold the task id. A tag with none of the three
        // commands does nothing.
        if (!tag.read("Cancel", UUIDUtil.CODEC).isPresent()) return;
        for (BlockEntity be : CraftingNetwork.devices(blockEntity.getLevel(), blockEntity.getBlockPos())) {
            CraftingTaskManager manager = CraftingNetwork.manager(be);
            if (manager != null && manager.contains(tag.read("Cancel", UUIDUtil.CODEC).orElseThrow())) manager.cancelTask(tag.read("Cancel", UUIDUtil.CODEC).orElseThrow());
        }
        syncTicks = 0; broadcastChanges();
    }

    @Override public void broadcastChanges() {
        // The decrement comes first, so with syncTicks at 0 the check sees -1 and builds a
        // snapshot at once.
        if (blockEntity != null && --syncTicks <= 0 && viewer instanceof ServerPlayer player) {
            syncTicks = 10; CompoundTag tag = new CompoundTag(); tag.putBoolean("fabricate_monitor", true);
            ListTag jobs = new ListTag(), nodes = new ListTag();
            for (BlockEntity be : CraftingNetwork.devices(blockEntity.getLevel(), blockEntity.getBlockPos())) {
                CraftingTaskManager manager = CraftingNetwork.manager(be);
                if (manager != null) for (CraftingTask task : manager.getActiveTasks()) {
                    CompoundTag entry = new CompoundTag(); entry.store("Id", UUIDUtil.CODEC, task.getId());
                    // Progress is stored as a whole percentage, so 0.456 becomes 46.
                    entry.put("Icon", VersionNbt.save(task.getPlan().getTargetItem(), blockEntity.getLevel().registryAccess())); entry.putInt("Progress", Math.round(task.getProgress() * 100.0F));
                    entry.putString("Title", task.getPlan().getTargetFluid() == null ? task.getPlan().getTargetAmount() + "x " + task.getPlan().targetName() : task.getPlan().getTargetFluid().display());
                    // This default status can be replaced later in order: first by the worker
                    // status of the first dispatched step, then, for a live task with nothing
                    // dispatched, by a hardware problem or the first waiting message. Lines for
                    // demand steps are finally put in front of it.
                    String status = task.isCancelled() ? "Cancelling / returning buffered items" : task.isDone() ? "Returning products to storage" : "Queued: waiting for a free worker";
                    List<CraftingStep> demands = task.getPlan().getSteps().stream().filter(CraftingStep::isDemand).toList();
                    // The highest attempt limit among demand steps, or 0 when there are none.
                    entry.putInt("Limit", demands.stream().mapToInt(CraftingStep::getAttemptLimit).max().orElse(0));
                    // Offered when an unfinished demand step has used all its attempts while its
                    // limit is still below 20000.
                    entry.putBoolean("Resume", !task.isCancelled() && demands.stream().anyMatch(step -> step.getAttempts() >= step.getAttemptLimit() && step.getStatus() != CraftingStep.Status.COMPLETED && step.getAttemptLimit() < 20000));
                    for (CraftingStep step : task.getPlan().getSteps()) if (!task.isCancelled() && step.getStatus() == CraftingStep.Status.DISPATCHED) {
                        BlockEntity worker = step.getWorkerAddress() == null ? null : step.getWorkerAddress().device(blockEntity.getLevel());
                        // An output node worker reports its own job status; any other or missing
                        // worker shows the Crafter Unit text. The break stops at the first
                        // dispatched step.
                        status = worker instanceof MachineOutputNodeBlockEntity out ? out.getJobStatus() : "Crafting on a Crafter Unit"; break;
                    }
                    if (!task.isCancelled() && !task.isDone() && task.getPlan().getSteps().stream().noneMatch(step -> step.getStatus() == CraftingStep.Status.DISPATCHED)) {
                        String problem = CraftingNetwork.hardwareProblem(blockEntity.getLevel(), blockEntity.getBlockPos(), task.getPlan());
                        if (!problem.isEmpty()) status = problem;
                        // The first step with a waiting message replaces any hardware problem.
                        for (CraftingStep step : task.getPlan().getSteps()) if (!step.getWaiting().isEmpty()) { status = step.getWaiting(); break; }
                    }
                    // At most six demand steps are listed, one per line, such as "12 / 64 ·
                    // Attempts 2 / 5", above the status.
                    if (!demands.isEmpty()) status = demands.stream().limit(6).map(s -> s.getCollected() + " / " + s.getRequired() + " · Attempts " + s.getAttempts() + " / " + s.getAttemptLimit()).collect(Collectors.joining("\n")) + "\n" + status;
                    entry.putString("Status", status); jobs.add(entry);
                }
                // Each device's tasks were added to jobs before this point, so for a device of
                // neither node kind the continue skips only the node entry. Output node entries
                // always carry Reset and Pos.
                CompoundTag node = new CompoundTag();
                // An input node shows idle, delivered or a pending count. An insertion problem
                // replaces that text, and pending fluids are added after it. A node that needs a
                // reset gets a fixed status, plus Reset and Pos for a ReleaseLine reply.
                if (be instanceof MachineInputNodeBlockEntity in) { node.putString("Kind", "Input"); node.put("Icon", VersionNbt.save(new ItemStack(be.getBlockState().getBlock()), blockEntity.getLevel().registryAccess())); node.putString("Title", in.getCustomName());
                    String status = in.isIdle() ? "Idle - waiting for a request" : in.getPendingCount() == 0 ? "Ingredients delivered; waiting for products" : in.getPendingCount() + " ingredients waiting to insert";
                    if (in.getPendingCount() > 0) { String problem = in.insertionProblem(in.getPendingItems(), in.getPendingFluids()); if (!problem.isEmpty()) status = problem; }
                    if (!in.getPendingFluids().isEmpty()) status += "\nPending fluids: " + in.getPendingFluids().stream().map(FluidAmount::display).collect(Collectors.joining(", ")); node.putString("Status", status);
                    if (in.needsReset()) { node.putString("Status", "Needs line reset: coordinator was lost"); node.putBoolean("Reset", true); node.putLong("Pos", be.getBlockPos().asLong()); }
                }
                else if (be instanceof MachineOutputNodeBlockEntity out) { node.putString("Kind", "Output"); node.put("Icon", VersionNbt.save(new ItemStack(be.getBlockState().getBlock()), blockEntity.getLevel().registryAccess())); node.putString("Title", out.getCustomName()); node.putString("Status", out.getJobStatus()); node.putBoolean("Reset", out.needsReset()); node.putLong("Pos", be.getBlockPos().asLong()); }
                else continue; node.putString("Dimension", be.getLevel().dimension().identifier().toString()); nodes.add(node);
            }
            // CompoundTag equality compares contents, so a snapshot that matches the last one is
            // not sent again.
            tag.put("Jobs", jobs); tag.put("Nodes", nodes); if (!tag.equals(last)) { NetworkHandler.sendTo(player, tag); last = tag; }
        }
        super.broadcastChanges();
    }

    /**
     * Shift-click moves a stack from the main inventory into the hotbar, or from the hotbar into
     * the main inventory. It returns a copy of the original stack when something moved, and an
     * empty stack when nothing could.
     */
    @Override public ItemStack quickMoveStack(Player player, int i) { if (i < 0 || i >= slots.size()) return ItemStack.EMPTY; Slot s = slots.get(i); if (!s.hasItem()) return ItemStack.EMPTY; ItemStack st = s.getItem(), copy = st.copy(); if (!moveItemStackTo(st, i < 27 ? 27 : 0, i < 27 ? 36 : 27, false)) return ItemStack.EMPTY; if (st.isEmpty()) s.setByPlayer(ItemStack.EMPTY); else s.setChanged(); return copy; }
    /**
     * The player must also be in the block entity's level and within 8 blocks of its centre.
     */
    @Override public boolean stillValid(Player p) { return blockEntity == null || !blockEntity.isRemoved() && p.level() == blockEntity.getLevel() && p.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos())) <= 64.0; }
    /**
     * A missing payload becomes an empty tag, which matches no command.
     */
    @Override public void receive(ValueInput input) { receive(input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new)); }
}
