/*
 * Collects the products of a machine line for one crafting task step and returns them to network
 * storage. acceptNetworkJob claims this node with a task and step id and records how much of each
 * expected product the route machines already hold. It also turns every other route's output node
 * into a follower that points back here as coordinator. serverTick on the coordinator extracts
 * only stock above that baseline, decides completion (directly, or through the recipe's
 * MachineOutputs model when setOutputDefinition was called), then hands results to the task
 * manager or buffers them. Unplaced items and fluids are pushed and flushed each tick, and the
 * whole claim persists through a flat tag.
 */
package com.welvano.block.entity;

import com.welvano.block.MachineInputNodeBlock;
import com.welvano.block.MachineOutputNodeBlock;
import com.welvano.block.NodeConnectorShape;
import com.welvano.engine.BlockRecovery;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.CraftingTaskManager;
import com.welvano.engine.InventoryPersistence;
import com.welvano.engine.ItemStackKey;
import com.welvano.engine.ManagedNetworkInventory;
import com.welvano.engine.NetworkAddress;
import com.welvano.engine.VersionNbt;
import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidBuffer;
import com.welvano.fluid.FluidKey;
import com.welvano.platform.PlatformFluidAccess;
import com.welvano.platform.PlatformItemAccess;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.MachineOutputs;
import com.welvano.registry.ModBlockEntities;
import com.tom.storagemod.inventory.IInventoryAccess;
import com.tom.storagemod.inventory.NetworkInventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Tracks only resources that appeared after an attempt was reserved. */
public class MachineOutputNodeBlockEntity extends BlockEntity {
	/**
	 * Network inventory handed to CraftingNetwork.storage when buffered items are pushed back into
	 * storage at the end of serverTick.
	 */
	private final NetworkInventory cache = new ManagedNetworkInventory();
	private String customName = "";
	/**
	 * owner is the address passed to CraftingNetwork.manager to find the task manager; coordinator
	 * is set only on follower nodes and points at the node that accepted the job.
	 */
	private NetworkAddress owner, coordinator;
	/**
	 * The task and step ids together form the claim checked by owns; a null taskId means the node
	 * holds no claim.
	 */
	private UUID taskId, stepId;
	private final List<NetworkAddress> inputs = new ArrayList<>();
	/**
	 * Both maps are keyed by route address, and each route is an output node, possibly this one;
	 * expected holds the stacks a route must yield, and received holds what has been extracted
	 * from it so far.
	 */
	private final Map<NetworkAddress, List<ItemStack>> expected = new LinkedHashMap<>(), received = new LinkedHashMap<>();
	/**
	 * Per-route baseline of each product's extractable count when the job was accepted; only stock
	 * above it is collected, and serverTick lowers it whenever the machine holds less than the
	 * baseline.
	 */
	private final Map<NetworkAddress, Map<ItemStackKey, Long>> existing = new LinkedHashMap<>();
	/**
	 * Items waiting to be pushed into storage; while non-empty the node is not idle and cannot
	 * accept a job.
	 */
	private final List<ItemStack> buffer = new ArrayList<>();
	/**
	 * Fluids waiting to be flushed; route fluids are also moved here when a claim is cleared or a
	 * job is cancelled.
	 */
	private final FluidBuffer fluidBuffer = new FluidBuffer();
	private final Map<NetworkAddress, List<FluidAmount>> expectedFluids = new LinkedHashMap<>();
	private final Map<NetworkAddress, FluidBuffer> receivedFluids = new LinkedHashMap<>();
	private final Map<NetworkAddress, Map<FluidKey, Long>> existingFluids = new LinkedHashMap<>();
	/**
	 * The exact recipe being attempted.  Its per-machine line is considered one
	 * craft; it is collected only when the whole line is present and valid.
	 */
	private EncodedRecipe outputDefinition;
	/**
	 * Empties the node buffer and every route's received buffer into one list; the route buffers
	 * stay in the map, only empty.
	 */
	public List<FluidAmount> drainFluids() {
		List<FluidAmount> result = new ArrayList<>(fluidBuffer.drain());
		receivedFluids.values().forEach(b -> result.addAll(b.drain()));
		setChanged();
		return result;
	}

	/**
	 * Must run after acceptNetworkJob, which clears these maps; duplicate fluids in a route are
	 * merged by totals, so entries of 500 and 250 of one fluid become a single 750 entry.
	 */
	public void acceptFluidOutputs(Map<NetworkAddress, List<FluidAmount>> routes) {
		for (var e : routes.entrySet()) {
			List<FluidAmount> fluids = FluidAmount.totals(e.getValue()).entrySet().stream().map(v -> new FluidAmount(v.getKey(), v.getValue())).toList();
			expectedFluids.put(e.getKey(), fluids);
			receivedFluids.put(e.getKey(), new FluidBuffer());
			var old = new LinkedHashMap<FluidKey, Long>();
			// A baseline is snapshotted only when the route resolves to an output node; otherwise
			// the map stays empty and every baseline reads as 0.
			if (e.getKey().device(level) instanceof MachineOutputNodeBlockEntity out) {
				var face = out.getBlockState().getValue(MachineOutputNodeBlock.FACING);
				var contents = PlatformFluidAccess.INSTANCE.snapshotMachine(out.getLevel(), out.worldPosition.relative(face), face.getOpposite());
				for (var fluid : fluids)
					old.put(fluid.key(), contents.getOrDefault(fluid.key(), 0L));
			}
			existingFluids.put(e.getKey(), old);
		}
		setChanged();
	}
	/**
	 * True when each route's received buffer holds at least every expected amount, and also true
	 * when no fluids are expected.
	 */
	private boolean fluidsComplete() {
		return expectedFluids.entrySet().stream().allMatch(e -> e.getValue().stream().allMatch(f -> receivedFluids.get(e.getKey()).count(f.key()) >= f.amount()));
	}
	/**
	 * serverTick calls this only after confirming that every route is an output node holding the
	 * claim, which the cast relies on. Example: expected 1000, received 200 gives left 800; the
	 * machine holds 900 with a baseline of 300, so at most min(800, 600) = 600 is extracted.
	 */
	private void collectFluids() {
		for (var e : expectedFluids.entrySet()) {
			var out = (MachineOutputNodeBlockEntity)e.getKey().device(level);
			var face = out.getBlockState().getValue(MachineOutputNodeBlock.FACING);
			var contents = PlatformFluidAccess.INSTANCE.snapshotMachine(out.getLevel(), out.worldPosition.relative(face), face.getOpposite());
			for (var f : e.getValue()) {
				long left = f.amount() - receivedFluids.get(e.getKey()).count(f.key());
				if (left <= 0) continue;
				long available = contents.getOrDefault(f.key(), 0L);
				var baseline = existingFluids.get(e.getKey());
				// The baseline is clamped to the current contents, so fluid removed by anything
				// else lowers it; a baseline of 300 with only 100 present becomes 100.
				long old = Math.min(baseline.getOrDefault(f.key(), 0L), available);
				baseline.put(f.key(), old);
				long maximum = Math.min(left, Math.max(0, available - old));
				if (maximum <= 0) continue;
				long got = PlatformFluidAccess.INSTANCE.extractMachine(out.getLevel(), out.worldPosition.relative(face), face.getOpposite(), f.key(), maximum, false);
				if (got > 0) {
					receivedFluids.get(e.getKey()).add(f.key(), got);
					setChanged();
				}
			}
		}
	}
	/**
	 * Maps each route address to a recipe output-port name; actual() uses it to key results for
	 * the MachineOutputs model, and setOutputDefinition fills it.
	 */
	private final Map<NetworkAddress, String> routeNames = new LinkedHashMap<>();
	/**
	 * elapsed counts ticks after all ingredients were inserted on definition lines; stalled counts
	 * consecutive ticks with an unchanged pending input count; lastPending is -1 until a count has
	 * been seen.
	 */
	private int elapsed, stalled, lastPending = -1;
	/**
	 * cancelling is set by beginCancellation; definitionChecked records that outputProblem has
	 * been run once since the definition was set or loaded.
	 */
	private boolean cancelling, definitionChecked;
	/**
	 * A non-empty problem stops collection in serverTick and, while a task is held, makes
	 * needsReset true.
	 */
	private String problem = "";
	/**
	 * Must follow acceptNetworkJob, which nulls the definition and fills expected; the stored
	 * definition comes from saving and reloading the recipe, not from the argument itself.
	 */
	public void setOutputDefinition(EncodedRecipe recipe) {
		outputDefinition = EncodedRecipe.load(recipe.save(level.registryAccess()), level.registryAccess());
		definitionChecked = false;
		var names = new ArrayList<>(CraftingTaskManager.routes(recipe.getOutputPorts()).keySet());
		int i = 0;
		routeNames.clear();
		// Routes are paired with port names by position: the first route in expected's insertion
		// order gets the first name from CraftingTaskManager.routes, so there must be at least as
		// many names as routes.
		for (var pos : expected.keySet()) routeNames.put(pos, names.get(i++));
		var maximum = recipe.getMachineOutputs().maximum(recipe.getOutputPorts());
		// Each route's expected list is rebuilt from the model's maximum counts for its port,
		// split into stacks no larger than the item's stack size; 100 of an item that stacks to 64
		// becomes 64 and 36.
		expected.replaceAll((pos, items) -> {
			List<ItemStack> stacks = new ArrayList<>();
			for (var e : maximum.entrySet())
				if (e.getKey().node().equals(routeNames.get(pos))) {
					ItemStack sample = e.getKey().item().getStack();
					for (int left = e.getValue(); left > 0;) {
						int n = Math.min(left, sample.getMaxStackSize());
						stacks.add(sample.copyWithCount(n));
						left -= n;
					}
				}
			return stacks;
		});
		// Share the definition with the other participating output nodes.
		for (var pos : expected.keySet()) if (!isSelf(pos) && pos.device(level) instanceof MachineOutputNodeBlockEntity peer) {
			peer.outputDefinition = outputDefinition;
			peer.setChanged();
		}
		setChanged();
	}
	/** Starts a shutdown for an active line that has an output definition. */
	public List<ItemStack> beginCancellation() {
		if (outputDefinition == null || coordinator != null || cancelling) return List.of();
		cancelling = true;
		List<ItemStack> items = new ArrayList<>();
		for (var pos : inputs) if (pos.device(level) instanceof MachineInputNodeBlockEntity in) {
			fluidBuffer.addAll(in.stopPendingFluids(taskId, stepId));
			items.addAll(in.stopPending(taskId, stepId));
		}
		setChanged();
		return items;
	}
	/** A line with a reported problem needs a reset before it runs. */
	public boolean needsReset() {
		return !problem.isEmpty() && taskId != null;
	}

	/**
	 * Clears the machine line as one unit.  Pending and returned items are
	 * moved back to the buffer.
	 */
	public void resetLine() {
		// A follower hands the reset to its coordinator while that node still holds this claim.
		if (!needsReset()) return;
		// A follower forwards the reset; if the coordinator no longer holds the claim, pending
		// input items are cancelled into this node's buffer and each matching output node drops
		// its claim.
		if (coordinator != null) {
			if (coordinator.device(level) instanceof MachineOutputNodeBlockEntity node && node.owns(taskId, stepId)) { node.resetLine(); return; }
			// The coordinator is gone or holds another claim: clear every participant reachable from here.
			for (var device : CraftingNetwork.devices(level, worldPosition)) {
				if (device instanceof MachineInputNodeBlockEntity in && in.owns(taskId, stepId))
					buffer.addAll(in.cancelPending(taskId, stepId));
				if (device instanceof MachineOutputNodeBlockEntity out && out != this && out.owns(taskId, stepId)) out.clearClaim();
			}
			clearClaim();
			return;
		}
		// The coordinator resets only when every peer and its machine are loaded; otherwise the
		// problem stays set and a later call can retry.
		if (!peersLoaded()) return;
		CraftingTaskManager manager = CraftingNetwork.manager(level, owner);
		if (manager != null) manager.cancelTask(taskId);
		// cancelJob returns pending, received and buffered items after clearing the buffer, so
		// adding them back here keeps all of them for storage.
		buffer.addAll(cancelJob(taskId, stepId));
		setChanged();
	}

	/**
	 * Sums received items per port name and item; on route "a", stacks of 32 and 16 of one item
	 * give (a, item) = 48.
	 */
	private Map<MachineOutputs.Key, Integer> actual() {
		HashMap<MachineOutputs.Key, Integer> counts = new HashMap<>();
		received.forEach((p, items) -> items.forEach(s -> counts.merge(new MachineOutputs.Key(routeNames.get(p), new ItemStackKey(s)), s.getCount(), Integer::sum)));
		return counts;
	}

	public MachineOutputNodeBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.MACHINE_OUTPUT_NODE.get(), pos, state);
	}
	public String getCustomName() {
		// An empty custom name shows a default label built from the block coordinates.
		return customName.isEmpty() ? "Output Node (" + worldPosition.getX() + ", " + worldPosition.getY() + ", " + worldPosition.getZ() + ")" : customName;
	}
	public void setCustomName(String name) {
		customName = name;
		setChanged();
	}
	public boolean owns(UUID task, UUID step) {
		return Objects.equals(taskId, task) && Objects.equals(stepId, step);
	}
	public boolean isIdle() {
		return taskId == null && buffer.isEmpty() && fluidBuffer.isEmpty();
	}
	public boolean canAccept(List<ItemStack> outputs) {
		return canAccept(outputs, List.of());
	}
	/**
	 * Needs an idle node and a loaded target block; fluid jobs also need no platform fluid problem
	 * and a tank on the facing side, and item jobs need an inventory, which is not checked when no
	 * items are expected.
	 */
	public boolean canAccept(List<ItemStack> outputs, List<FluidAmount> fluids) {
		if (!isIdle() || level == null) return false;
		Direction facing = getBlockState().getValue(MachineOutputNodeBlock.FACING);
		BlockPos target = worldPosition.relative(facing);
		if (!level.isLoaded(target)) return false;
		if (!fluids.isEmpty() && (!PlatformFluidAccess.INSTANCE.problem().isEmpty() || !PlatformFluidAccess.INSTANCE.hasTank(level, target, facing.getOpposite()))) return false;
		return outputs.isEmpty() || PlatformItemAccess.INSTANCE.hasInventory(level, target, facing.getOpposite());
	}
	/**
	 * The node reads the target from side facing.getOpposite(), so for furnaces, blast furnaces
	 * and smokers only a node below the block facing UP, which reads the bottom side, passes.
	 */
	public String faceProblem() {
		if (level == null) return "No world";
		Direction facing = getBlockState().getValue(MachineOutputNodeBlock.FACING);
		BlockPos target = worldPosition.relative(facing);
		return (level.getBlockState(target).is(Blocks.FURNACE) || level.getBlockState(target).is(Blocks.BLAST_FURNACE) || level.getBlockState(target).is(Blocks.SMOKER)) && facing.getOpposite() != Direction.DOWN ? "Furnace products come from the BOTTOM" : "";
	}

	/**
	 * Single-input form: one input, and one route, which is this node.
	 */
	public void acceptJob(BlockPos owner, BlockPos input, UUID task, UUID step, List<ItemStack> outputs) {
		acceptRoutedJob(owner, List.of(input), task, step, Map.of(worldPosition, outputs));
	}

	/**
	 * Positions are turned into network addresses in this node's level before the job is taken.
	 */
	public void acceptRoutedJob(BlockPos owner, List<BlockPos> inputs, UUID task, UUID step, Map<BlockPos, List<ItemStack>> routes) {
		var addresses = new LinkedHashMap<NetworkAddress, List<ItemStack>>(); routes.forEach((p, items) -> addresses.put(NetworkAddress.of(level, p), items));
		acceptNetworkJob(NetworkAddress.of(level, owner), inputs.stream().map(p -> NetworkAddress.of(level, p)).toList(), task, step, addresses);
	}
	private boolean isSelf(NetworkAddress address) { return address.pos().equals(worldPosition) && address.level(level) == level; }

	/**
	 * Resets every field of a previous claim before taking the new one. For each route, expected
	 * stacks are copied and a baseline of the currently extractable count of each product is
	 * recorded. Every other route's output node gets the owner and ids and this node as
	 * coordinator, but none of this node's route data.
	 */
	public void acceptNetworkJob(NetworkAddress owner, List<NetworkAddress> inputs, UUID task, UUID step, Map<NetworkAddress, List<ItemStack>> routes) {
		this.owner = owner; taskId = task; stepId = step; coordinator = null; outputDefinition = null; routeNames.clear(); stalled = elapsed = 0; lastPending = -1; cancelling = false; problem = "";
		this.inputs.clear(); this.inputs.addAll(inputs); expectedFluids.clear(); receivedFluids.clear(); existingFluids.clear();
		expected.clear(); received.clear(); existing.clear();
		routes.forEach((pos, items) -> {
			expected.put(pos, items.stream().map(ItemStack::copy).toList());
			received.put(pos, new ArrayList<>());
			var old = new LinkedHashMap<ItemStackKey, Long>();
			if (pos.device(level) instanceof MachineOutputNodeBlockEntity node) {
				var face = node.getBlockState().getValue(MachineOutputNodeBlock.FACING);
				for (var product : items) old.put(new ItemStackKey(product), PlatformItemAccess.INSTANCE.countExtractable(node.getLevel(), pos.pos().relative(face), face.getOpposite(), s -> ItemStack.isSameItemSameComponents(s, product)));
			}
			existing.put(pos, old);
			if (!isSelf(pos) && pos.device(level) instanceof MachineOutputNodeBlockEntity other) {
				other.owner = owner; other.coordinator = NetworkAddress.of(this); other.taskId = task; other.stepId = step; other.setChanged();
			}
		});
		setChanged();
	}
	/** Computes how many more of an item the route still needs. */
	private int remaining(NetworkAddress pos, ItemStack item) {
		// Matching stacks are summed on both sides, so expected 64 + 36 of one item with 50
		// received leaves 50.
		int required = expected.get(pos).stream().filter(s -> ItemStack.isSameItemSameComponents(s, item)).mapToInt(ItemStack::getCount).sum();
		int got = received.get(pos).stream().filter(s -> ItemStack.isSameItemSameComponents(s, item)).mapToInt(ItemStack::getCount).sum();
		return Math.max(0, required - got);
	}
	/**
	 * Route fluids move to fluidBuffer so they are flushed later, but received items are discarded
	 * with the maps, so callers read received first.
	 */
	private void clearClaim() {
		receivedFluids.values().forEach(b -> fluidBuffer.addAll(b.drain()));
		expectedFluids.clear(); receivedFluids.clear(); existingFluids.clear();
		taskId = stepId = null; owner = coordinator = null;
		inputs.clear(); expected.clear(); received.clear(); existing.clear(); outputDefinition = null; routeNames.clear();
		stalled = elapsed = 0; lastPending = -1; cancelling = false; problem = "";
		setChanged();
	}
	/**
	 * Must run before clearClaim, which empties inputs, expected and the ids used here; followers
	 * are cleared only while they still hold this claim.
	 */
	private void releasePeers() {
		for (var pos : inputs) if (pos.device(level) instanceof MachineInputNodeBlockEntity in) in.release(taskId, stepId);
		for (var pos : expected.keySet()) if (!isSelf(pos) && pos.device(level) instanceof MachineOutputNodeBlockEntity out && out.owns(taskId, stepId)) out.clearClaim();
	}
	/**
	 * Only the coordinator holding the claim cancels; input nodes that are not loaded are skipped.
	 * The result combines cancelled pending items, all received items and the buffer.
	 */
	public List<ItemStack> cancelJob(UUID task, UUID step) {
		if (!owns(task, step) || coordinator != null) return List.of();
		List<ItemStack> items = new ArrayList<>();
		for (var pos : inputs) if (pos.loaded(level) && pos.device(level) instanceof MachineInputNodeBlockEntity in) {
			fluidBuffer.addAll(in.stopPendingFluids(task, step));
			items.addAll(in.cancelPending(task, step));
		}
		received.values().forEach(items::addAll);
		items.addAll(buffer); buffer.clear(); releasePeers(); clearClaim(); return items;
	}
	/**
	 * Each input and route must be loaded, along with the block its node faces.
	 */
	public boolean peersLoaded() {
		return inputs.stream().allMatch(p -> p.loaded(level) && (!(p.device(level) instanceof MachineInputNodeBlockEntity in) || p.level(level).isLoaded(p.pos().relative(in.getBlockState().getValue(MachineInputNodeBlock.FACING))))) && expected.keySet().stream().allMatch(p -> p.loaded(level) && (!(p.device(level) instanceof MachineOutputNodeBlockEntity out) || p.level(level).isLoaded(p.pos().relative(out.getBlockState().getValue(MachineOutputNodeBlock.FACING)))));
	}

	public void serverTick(Level level, BlockPos pos, BlockState state) {
		NodeConnectorShape.refresh(level, pos, state);
		// With fluid work present and a platform fluid problem, the whole tick is skipped,
		// including the buffer push.
		if (expectedFluids.values().stream().anyMatch(f -> !f.isEmpty()) || !fluidBuffer.isEmpty()) {
			if (!PlatformFluidAccess.INSTANCE.problem().isEmpty()) return;
		}
		// Followers never collect; they wait while the coordinator is unloaded, and once it no
		// longer holds the claim they either flag a reset on definition lines or drop the claim.
		if (coordinator != null) {
			if (!coordinator.loaded(level)) return;
			if (!(coordinator.device(level) instanceof MachineOutputNodeBlockEntity anchor && anchor.owns(taskId, stepId)))
				if (outputDefinition != null) { problem = "Needs line reset: coordinator was lost"; setChanged(); }
				else clearClaim();
			return;
		}
		if (taskId != null) {
			// Nothing happens while the owner or any peer or its machine is unloaded.
			if (owner != null && !owner.loaded(level) || !peersLoaded()) return;
			// Any input or route that no longer holds this claim marks the line as missing a
			// participant.
			boolean missing = inputs.stream().anyMatch(p -> !(p.device(level) instanceof MachineInputNodeBlockEntity in && in.owns(taskId, stepId)))
					|| expected.keySet().stream().anyMatch(p -> !(p.device(level) instanceof MachineOutputNodeBlockEntity out && out.owns(taskId, stepId)));
			if (missing) {
				// Definition lines are never cancelled automatically; they wait for resetLine.
				if (outputDefinition != null) { problem = "Needs line reset: a participating node was lost"; setChanged(); return; }
				CraftingTaskManager manager = CraftingNetwork.manager(level, owner);
				UUID task = taskId, step = stepId;
				// Read before cancelJob clears the claim; the task is cancelled first, and
				// recovered items go to the buffer if the manager does not take them.
				List<ItemStack> recovered = cancelJob(task, step);
				if (manager != null) {
					manager.cancelTask(task);
					if (!manager.complete(task, step, recovered)) buffer.addAll(recovered);
				} else buffer.addAll(recovered);
			} else {
				if (!problem.isEmpty()) return;
				// The definition's outputProblem is checked once, and any issue blocks the line
				// until reset.
				if (outputDefinition != null && !definitionChecked) {
					String issue = outputDefinition.outputProblem();
					if (!issue.isEmpty()) { problem = "Needs line reset: " + issue; setChanged(); return; }
					definitionChecked = true;
				}
				// Each expected stack extracts at most its remaining need above the baseline.
				// Example: need 10, available 25, baseline 20 gives an extraction of 5; the next
				// tick sees 20 available against a baseline of 20 and takes nothing.
				for (var entry : expected.entrySet()) {
					MachineOutputNodeBlockEntity out = (MachineOutputNodeBlockEntity)entry.getKey().device(level);
					Direction facing = out.getBlockState().getValue(MachineOutputNodeBlock.FACING);
					for (ItemStack item : entry.getValue()) {
						int left = remaining(entry.getKey(), item);
						if (left == 0) continue;
						var baseline = existing.computeIfAbsent(entry.getKey(), p -> new LinkedHashMap<>());
						var key = new ItemStackKey(item);
						long available = PlatformItemAccess.INSTANCE.countExtractable(out.getLevel(), entry.getKey().pos().relative(facing), facing.getOpposite(), s -> ItemStack.isSameItemSameComponents(s, item));
						long old = Math.min(baseline.getOrDefault(key, 0L), available);
						if (old != baseline.getOrDefault(key, 0L)) { baseline.put(key, old); setChanged(); }
						left = (int)Math.min(left, Math.max(0L, available - old));
						if (left == 0) continue;
						ItemStack got = PlatformItemAccess.INSTANCE.extractItem(out.getLevel(), entry.getKey().pos().relative(facing), facing.getOpposite(), s -> ItemStack.isSameItemSameComponents(s, item), Math.min(left, item.getMaxStackSize()), false);
						if (!got.isEmpty()) { received.get(entry.getKey()).add(got); setChanged(); }
					}
				}
				collectFluids();
				// The casts rely on the missing check above, which proved every input and route is
				// the right node type.
				boolean inserted = inputs.stream().allMatch(p -> ((MachineInputNodeBlockEntity)p.device(level)).isInsertionComplete());
				if (outputDefinition != null) {
					if (!inserted) {
						int pending = inputs.stream().mapToInt(p -> ((MachineInputNodeBlockEntity)p.device(level)).getPendingCount()).sum();
						// The stall count grows while the pending count is unchanged; getJobStatus
						// reports a pause once it reaches 1200.
						stalled = pending == lastPending ? stalled + 1 : 0; lastPending = pending; setChanged(); return;
					}
					elapsed++; setChanged();
					MachineOutputs model = outputDefinition.getMachineOutputs();
					boolean valid = model.accepts(outputDefinition.getOutputPorts(), actual());
					// Results that no allowed combination could still complete stop the line.
					if (!model.possiblePartial(outputDefinition.getOutputPorts(), actual())) { problem = "Needs line reset: incompatible alternative results"; setChanged(); return; }
					// A route item that is already fully received but has more stock above the
					// baseline counts as excess for this attempt.
					for (var e : expected.entrySet()) for (ItemStack item : e.getValue()) {
						MachineOutputNodeBlockEntity out = (MachineOutputNodeBlockEntity)e.getKey().device(level); Direction face = out.getBlockState().getValue(MachineOutputNodeBlock.FACING); ItemStackKey key = new ItemStackKey(item);
						long available = PlatformItemAccess.INSTANCE.countExtractable(out.getLevel(), e.getKey().pos().relative(face), face.getOpposite(), s -> ItemStack.isSameItemSameComponents(s, item));
						if (remaining(e.getKey(), item) == 0 && available > existing.getOrDefault(e.getKey(), Map.of()).getOrDefault(key, 0L)) { problem = "Needs line reset: excess output for this attempt"; setChanged(); return; }
					}
					// ALTERNATIVE lines finish as soon as the results are valid and flag a problem
					// once elapsed reaches 72000 without that; other modes wait windowTicks and
					// then require a valid result.
					if (model.completion == MachineOutputs.Completion.ALTERNATIVE) { if (!valid) { if (elapsed >= 72000) { problem = "Needs line reset: no complete alternative result observed"; setChanged(); } return; } }
					else if (elapsed < model.windowTicks) return;
					else if (!valid) { problem = "Needs line reset: missing or impossible machine results"; setChanged(); return; }
				} else if (!inserted || !fluidsComplete() || expected.entrySet().stream().anyMatch(e -> e.getValue().stream().anyMatch(s -> remaining(e.getKey(), s) > 0))) return;
				// Results go to the manager; if there is none or it refuses them, they stay in
				// this node's buffers for storage.
				List<ItemStack> products = received.values().stream().flatMap(Collection::stream).toList();
				CraftingTaskManager manager = CraftingNetwork.manager(level, owner);
				var fluids = new ArrayList<FluidAmount>(); receivedFluids.values().forEach(b -> fluids.addAll(b.drain()));
				if (manager == null || !manager.complete(taskId, stepId, products, fluids)) { buffer.addAll(products); fluidBuffer.addAll(fluids); }
				releasePeers(); clearClaim();
			}
		}
		// Runs on every tick not returned from earlier, including while idle.
		PlatformFluidAccess.INSTANCE.flush(level, pos, fluidBuffer);
		if (!buffer.isEmpty()) {
			IInventoryAccess access = CraftingNetwork.storage(level, pos, cache);
			for (int i = 0; i < buffer.size(); i++) {
				// pushStack returns what did not fit; a change in count marks the entity dirty,
				// and emptied stacks are removed after the loop.
				ItemStack before = buffer.get(i), after = access.pushStack(before.copy());
				if (after.getCount() != before.getCount()) setChanged();
				buffer.set(i, after);
			}
			buffer.removeIf(ItemStack::isEmpty);
		}
	}

	/**
	 * Reports the first matching state in priority order: stored problem, fluid platform problem,
	 * face problem, missing inventory, idle, follower, loading, insertion, definition progress,
	 * then unmet items and fluids.
	 */
	public String getJobStatus() {
		if (!problem.isEmpty()) return problem;
		if (expectedFluids.values().stream().anyMatch(f -> !f.isEmpty()) && !PlatformFluidAccess.INSTANCE.problem().isEmpty()) return PlatformFluidAccess.INSTANCE.problem();
		String problem = faceProblem(); if (!problem.isEmpty()) return problem;
		Direction face = getBlockState().getValue(MachineOutputNodeBlock.FACING);
		if (level != null && expected.values().stream().anyMatch(f -> !f.isEmpty()) && !PlatformItemAccess.INSTANCE.hasInventory(level, worldPosition.relative(face), face.getOpposite())) return "No inventory on the working face";
		if (taskId == null) return buffer.isEmpty() && fluidBuffer.isEmpty() ? "Idle - collects only for active requests" : "Waiting for storage space";
		if (coordinator != null) return "Reserved by output at " + coordinator.toShortString();
		if (!peersLoaded()) return "Waiting for connected machines to load";
		for (var p : inputs) if (p.device(level) instanceof MachineInputNodeBlockEntity in && !in.isInsertionComplete())
			return (stalled >= 1200 ? "Paused: stalled ingredient insertion at " : "Waiting for ingredients to enter ") + in.getCustomName();
		if (outputDefinition != null) return cancelling ? "Cancelling: settling the machine line"
				: outputDefinition.getMachineOutputs().completion == MachineOutputs.Completion.WINDOW ? "Collecting results: " + elapsed + " / " + outputDefinition.getMachineOutputs().windowTicks + " ticks" : "Waiting for a complete alternative result";
		// Only the first unmet item is reported, with its remaining count and route.
		for (var e : expected.entrySet()) for (ItemStack s : e.getValue()) if (remaining(e.getKey(), s) > 0) return "Waiting for " + remaining(e.getKey(), s) + "x " + s.getHoverName().getString() + " at " + e.getKey().toShortString() + " (existing stock excluded)";
		for (var e : expectedFluids.entrySet()) for (FluidAmount f : e.getValue()) if (receivedFluids.get(e.getKey()).count(f.key()) < f.amount())
			return "Waiting for " + FluidAmount.format(f.amount() - receivedFluids.get(e.getKey()).count(f.key())) + " " + f.key().name() + " (existing stock excluded)";
		return "Returning products to storage";
	}

	public List<ItemStack> drain() {
		List<ItemStack> items = new ArrayList<>();
		// The task is cancelled with its manager first. A line with a definition stops its inputs'
		// pending items, keeps the received ones and releases its peers; other jobs go through
		// cancelJob.
		if (taskId != null && owner != null && level != null) {
			CraftingTaskManager manager = CraftingNetwork.manager(level, owner);
			if (manager != null)
				manager.cancelTask(taskId);
			if (outputDefinition != null) {
				for (var p : inputs) if (p.loaded(level) && p.device(level) instanceof MachineInputNodeBlockEntity in) {
					fluidBuffer.addAll(in.stopPendingFluids(taskId, stepId));
					items.addAll(in.stopPending(taskId, stepId));
				}
				received.values().forEach(items::addAll); releasePeers(); clearClaim();
			}
			else items.addAll(cancelJob(taskId, stepId));
		}
		// The buffer is returned too; stopped fluids stay in fluidBuffer, where drainFluids
		// returns them.
		items.addAll(buffer); buffer.clear(); setChanged(); return items;
	}

	/**
	 * The name and both buffers are always written; claim data is written only while taskId is
	 * set.
	 */
	protected void saveFabricateData(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putString("CustomName", customName);
		tag.put("Buffer", InventoryPersistence.save(buffer, registries));
		tag.put("FluidBuffer", fluidBuffer.save());
		if (taskId == null) return;
		if (outputDefinition != null) tag.put("OutputDefinition", outputDefinition.save(registries));
		tag.putInt("Elapsed", elapsed); tag.putInt("Stalled", stalled); tag.putInt("LastPending", lastPending);
		tag.putBoolean("Cancelling", cancelling); tag.putString("Problem", problem);
		tag.store("TaskId", UUIDUtil.CODEC, taskId); tag.store("StepId", UUIDUtil.CODEC, stepId); owner.save(tag, "Owner");
		if (coordinator != null) coordinator.save(tag, "Coordinator");
		ListTag inputList = new ListTag(); for (var p : inputs) { var t = new CompoundTag(); p.save(t, "Pos"); inputList.add(t); } tag.put("NetworkInputs", inputList);
		ListTag routes = new ListTag();
		expected.forEach((pos, items) -> {
			var route = new CompoundTag(); pos.save(route, "Pos"); route.putString("Name", routeNames.getOrDefault(pos, ""));
			route.put("Expected", InventoryPersistence.save(items, registries));
			route.put("Received", InventoryPersistence.save(received.get(pos), registries));
			route.put("ExpectedFluids", FluidAmount.saveAll(expectedFluids.getOrDefault(pos, List.of())));
			route.put("ReceivedFluids", receivedFluids.getOrDefault(pos, new FluidBuffer()).save());
			// Zero baselines are not written; on load an absent entry reads as 0.
			var oldFluids = new ArrayList<FluidAmount>(); existingFluids.getOrDefault(pos, Map.of()).forEach((key, amount) -> { if (amount > 0) oldFluids.add(new FluidAmount(key, amount)); });
			route.put("ExistingFluids", FluidAmount.saveAll(oldFluids));
			var baseline = new ListTag(); existing.getOrDefault(pos, Map.of()).forEach((key, count) -> { if (count > 0) { var b = new CompoundTag(); b.put("Item", VersionNbt.save(key.getStack(), registries)); b.putLong("Count", count); baseline.add(b); } });
			route.put("Existing", baseline); routes.add(route);
		});
		tag.put("Routes", routes);
	}

	/**
	 * definitionChecked is reset so outputProblem runs again after loading.
	 */
	protected void loadFabricateData(CompoundTag tag, HolderLookup.Provider registries) {
		definitionChecked = false;
		fluidBuffer.load(tag.getListOrEmpty("FluidBuffer")); expectedFluids.clear(); receivedFluids.clear(); existingFluids.clear();
		customName = tag.getStringOr("CustomName", "");
		InventoryPersistence.load(tag.getListOrEmpty("Buffer"), buffer, registries);
		// Absent ids load as null, which leaves the node unclaimed.
		taskId = tag.read("TaskId", UUIDUtil.CODEC).isPresent() ? tag.read("TaskId", UUIDUtil.CODEC).orElseThrow() : null;
		stepId = tag.read("StepId", UUIDUtil.CODEC).isPresent() ? tag.read("StepId", UUIDUtil.CODEC).orElseThrow() : null;
		owner = NetworkAddress.load(tag, "Owner"); coordinator = NetworkAddress.load(tag, "Coordinator");
		// When no NetworkInputs list is present, inputs come from an Inputs long array as
		// addresses with no level.
		inputs.clear(); if (!tag.contains("NetworkInputs")) for (long v : tag.getLongArray("Inputs").orElse(new long[0])) inputs.add(new NetworkAddress(null, BlockPos.of(v)));
		// The loop body runs once and break ends it after reading the list.
		for (var inputList = tag.getListOrEmpty("NetworkInputs"); true; ) {
			for (int i = 0; i < inputList.size(); i++) { var p = NetworkAddress.load(inputList.getCompoundOrEmpty(i), "Pos"); if (p != null) inputs.add(p); } break;
		}
		outputDefinition = tag.contains("OutputDefinition") ? EncodedRecipe.load(tag.getCompoundOrEmpty("OutputDefinition"), registries) : null;
		// A missing LastPending loads as -1, meaning no pending count has been seen.
		elapsed = tag.getIntOr("Elapsed", 0); stalled = tag.getIntOr("Stalled", 0); lastPending = tag.contains("LastPending") ? tag.getIntOr("LastPending", 0) : -1; cancelling = tag.getBooleanOr("Cancelling", false); problem = tag.getStringOr("Problem", "");
		routeNames.clear(); expected.clear(); received.clear(); existing.clear();
		// Runs once; each stored route restores its name, item lists, fluid lists and baselines.
		for (var routes = tag.getListOrEmpty("Routes"); true; ) { for (int i = 0; i < routes.size(); i++) {
			var t = routes.getCompoundOrEmpty(i); var pos = NetworkAddress.load(t, "Pos"); routeNames.put(pos, t.getStringOr("Name", ""));
			var wants = new ArrayList<ItemStack>(); var got = new ArrayList<ItemStack>(); InventoryPersistence.load(t.getListOrEmpty("Expected"), wants, registries); InventoryPersistence.load(t.getListOrEmpty("Received"), got, registries); expected.put(pos, wants); received.put(pos, got);
			expectedFluids.put(pos, FluidAmount.loadAll(t.getListOrEmpty("ExpectedFluids"))); var gotFluids = new FluidBuffer(); gotFluids.load(t.getListOrEmpty("ReceivedFluids")); receivedFluids.put(pos, gotFluids); existingFluids.put(pos, FluidAmount.totals(FluidAmount.loadAll(t.getListOrEmpty("ExistingFluids"))));
			// Unreadable items are skipped, and negative counts load as 0.
			var baseline = new LinkedHashMap<ItemStackKey, Long>(); var old = t.getListOrEmpty("Existing"); for (int j = 0; j < old.size(); j++) { var b = old.getCompoundOrEmpty(j); var item = VersionNbt.stack(registries, b.getCompoundOrEmpty("Item")); if (!item.isEmpty()) baseline.put(new ItemStackKey(item), Math.max(0, b.getLongOr("Count", 0))); }
			existing.put(pos, baseline);
		} break; }
		// Old single-input snapshots are upgraded into the same route model.
		if (taskId != null && tag.contains("Input")) {
			inputs.add(NetworkAddress.load(tag, "Input"));
			List<ItemStack> wants = new ArrayList<>(); InventoryPersistence.load(tag.getListOrEmpty("ExpectedOutputs"), wants, registries);
			// This node becomes the single route; its buffered items move into received, and the
			// buffer is emptied.
			expected.put(new NetworkAddress(null, worldPosition), wants); received.put(new NetworkAddress(null, worldPosition), new ArrayList<>(buffer)); buffer.clear();
		}
	}

	@Override
	public void preRemoveSideEffects(BlockPos position, BlockState next) {
		if (level != null)
			BlockRecovery.drop(level, worldPosition);
		super.preRemoveSideEffects(position, next);
	}
	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		CompoundTag tag = new CompoundTag();
		saveFabricateData(tag, level == null ? RegistryAccess.EMPTY : level.registryAccess());
		output.store(VersionNbt.FLAT, tag);
	}
	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		loadFabricateData(input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new), input.lookup());
	}
}
