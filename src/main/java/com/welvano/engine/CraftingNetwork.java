/*
 * Finds the blocks and block entities reachable from a position through inventory cables and
 * connector links, and uses them to judge whether a crafting plan can run. localNodes floods cable
 * blocks within one level. devices repeats that flood for every address it reaches and follows
 * connector links, which can lead into other levels, then returns the entities in a stable order.
 * owner and hardwareProblem build on devices, so each call walks the network again; nothing is
 * cached between calls.
 */
package com.welvano.engine;

import com.welvano.block.MachineInputNodeBlock;
import com.welvano.block.MachineOutputNodeBlock;
import com.welvano.block.entity.CrafterUnitBlockEntity;
import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.block.entity.ProcessingManagerBlockEntity;
import com.welvano.fluid.FluidAmount;
import com.welvano.mixin.StorageTerminalAccessor;
import com.welvano.platform.PlatformFluidAccess;
import com.welvano.recipe.EncodedRecipe;
import com.tom.storagemod.block.IInventoryCable;
import com.tom.storagemod.block.entity.IInventoryConnector;
import com.tom.storagemod.block.entity.StorageTerminalBlockEntity;
import com.tom.storagemod.inventory.IInventoryAccess;
import com.tom.storagemod.inventory.InventoryCableNetwork;
import com.tom.storagemod.inventory.NetworkInventory;
import com.tom.storagemod.util.BlockFace;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class CraftingNetwork {
    private CraftingNetwork() {}

    /**
     * Breadth-first search whose first entry has no source face, so the start block is never
     * tested with canConnectFrom. A position joins the result only when it is loaded and holds an
     * IInventoryCable that accepts the side it was reached from. If start is not a cable, the
     * result is empty. Positions are stored with immutable() so a mutable BlockPos handed out by
     * nextScan cannot change a set entry.
     */
    public static Set<BlockPos> localNodes(Level level, BlockPos start) {
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockFace> pending = new ArrayDeque<>();
        pending.add(new BlockFace(start, null));
        while (!pending.isEmpty()) {
            BlockFace face = pending.removeFirst();
            if (seen.contains(face.pos()) || !level.isLoaded(face.pos())) continue;
            BlockState state = level.getBlockState(face.pos());
            if (!(state.getBlock() instanceof IInventoryCable cable) || face.from() != null && !cable.canConnectFrom(state, face.from())) continue;
            seen.add(face.pos().immutable());
            pending.addAll(cable.nextScan(level, state, face.pos()));
        }
        return seen;
    }

    /**
     * Work queue of addresses: each one is flooded with localNodes, and every node's live block
     * entity is stored under its address, so an entity reached twice is kept once. Connectors are
     * expanded transitively, and the identity set stops cycles between linked connectors. Each
     * live remote connector adds its own address to the queue, and that address may be in another
     * level.
     */
    public static List<BlockEntity> devices(Level level, BlockPos pos) {
        Set<NetworkAddress> visited = new HashSet<>();
        Set<IInventoryConnector> connectors = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<NetworkAddress> pending = new ArrayDeque<>();
        Map<NetworkAddress, BlockEntity> found = new HashMap<>();
        pending.add(NetworkAddress.of(level, pos));
        while (!pending.isEmpty()) {
            NetworkAddress address = pending.removeFirst();
            // visited.add returns false for an address already handled, so it is skipped.
            if (!address.loaded(level) || !visited.add(address)) continue;
            Level world = address.level(level);
            Set<BlockPos> nodes = new HashSet<>(localNodes(world, address.pos()));
            // The address itself is added because a device such as a terminal is not a cable and
            // localNodes would leave it out.
            nodes.add(address.pos());
            for (BlockPos node : nodes) {
                NetworkAddress location = NetworkAddress.of(world, node);
                // Marking every scanned node stops a connector link that leads back into this
                // group from flooding it again.
                visited.add(location);
                BlockEntity device = location.device(world);
                if (device == null || device.isRemoved()) continue;
                found.put(location, device);
                if (device instanceof IInventoryConnector connector) {
                    Deque<IInventoryConnector> links = new ArrayDeque<>();
                    links.add(connector);
                    while (!links.isEmpty()) {
                        IInventoryConnector link = links.removeFirst();
                        // A connector is skipped when it was already expanded, is not a block
                        // entity, or has no level or was removed. It is also skipped when its own
                        // address no longer resolves to this same instance.
                        if (!connectors.add(link) || !(link instanceof BlockEntity remote)
                                || remote.getLevel() == null || remote.isRemoved()
                                || NetworkAddress.of(remote).device(level) != remote) continue;
                        pending.add(NetworkAddress.of(remote));
                        links.addAll(link.getConnectedConnectors());
                    }
                }
            }
        }
        // Sorted by dimension id string, then by packed position, so callers such as owner always
        // see the same first match for the same network.
        return found.values().stream().sorted(Comparator
                .comparing((BlockEntity be) -> be.getLevel().dimension().identifier().toString())
                .thenComparingLong(be -> be.getBlockPos().asLong())).toList();
    }

    public static List<EncodedRecipe> recipes(Level level, BlockPos pos) {
        return RecipeLibraries.active(level, pos);
    }

    /**
     * Returns null when the position is unloaded or holds neither a pattern terminal nor a
     * processing manager.
     */
    public static CraftingTaskManager manager(Level level, BlockPos pos) {
        if (!level.isLoaded(pos)) return null;
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof PatternTerminalBlockEntity pt) return pt.getTaskManager();
        if (be instanceof ProcessingManagerBlockEntity pm) return pm.getTaskManager();
        return null;
    }

    public static CraftingTaskManager manager(Level level, NetworkAddress address) {
        return address == null ? null : manager(address.device(level));
    }

    public static CraftingTaskManager manager(BlockEntity be) {
        if (be instanceof PatternTerminalBlockEntity pt) return pt.getTaskManager();
        if (be instanceof ProcessingManagerBlockEntity pm) return pm.getTaskManager();
        return null;
    }

    /**
     * The storage-mod network nodes around pos are tried in ascending packed-position order. The
     * first storage terminal whose inventory access has at least one slot wins, which makes the
     * choice repeatable when there are several terminals. With no such terminal, the fallback
     * inventory supplies the access.
     */
    public static IInventoryAccess storage(Level level, BlockPos pos, NetworkInventory fallback) {
        Set<BlockPos> local = new HashSet<>(InventoryCableNetwork.getNetwork(level).getNetworkNodes(pos));
        local.add(pos);
        for (BlockPos node : local.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList()) {
            BlockEntity be = NetworkAddress.of(level, node).device(level);
            if (be instanceof StorageTerminalBlockEntity terminal) {
                IInventoryAccess access = ((StorageTerminalAccessor) terminal)
                        .fabricate$getInventory().getAccess(level, be.getBlockPos());
                if (access.getSlotCount() > 0) return access;
            }
        }
        return fallback.getAccess(level, pos);
    }

    /**
     * Returns the first problem found as a message, or an empty string when every step can be
     * served. Crafting-table steps only need some crafter unit on the network. Machine steps need
     * a pattern and loader fluid support, and every fluid must be known with a representable
     * amount. Each port name must match exactly one node, and the fluid tank rule must hold.
     */
    public static String hardwareProblem(Level level, BlockPos pos, CraftingPlan plan) {
        if (owner(level, pos) == null) return "Connect a Pattern Terminal";
        List<BlockEntity> nodes = devices(level, pos);
        for (CraftingStep step : plan.getSteps()) {
            if (step.getType() == CraftingStep.Type.CRAFTING_TABLE) {
                if (nodes.stream().noneMatch(be -> be instanceof CrafterUnitBlockEntity))
                    return "Connect a Crafter Unit";
                continue;
            }
            EncodedRecipe recipe = step.getEncodedRecipe();
            if (recipe == null) return "Invalid machine pattern";
            if (recipe.hasFluids() && !PlatformFluidAccess.INSTANCE.problem().isEmpty())
                return PlatformFluidAccess.INSTANCE.problem();
            for (FluidAmount f : Stream.concat(recipe.getFluidInputs().stream(), recipe.getFluidOutputs().stream()).toList()) {
                if (!f.key().usable(level.registryAccess())) return "Unknown fluid or component: " + f.key().name();
                if (!PlatformFluidAccess.INSTANCE.representable(f.amount()))
                    return "Fluid quantity is not representable on this loader";
            }
            for (EncodedRecipe.Port port : recipe.getInputPorts()) {
                List<BlockEntity> matches = nodes.stream().filter(be -> be instanceof MachineInputNodeBlockEntity n
                        && n.getCustomName().equals(port.node())).toList();
                // Zero matches reports the missing node name; two or more nodes with the same name
                // are reported as duplicates.
                if (matches.size() != 1) return matches.isEmpty() ? "Missing input: " + port.node() : "Duplicate input names";
                MachineInputNodeBlockEntity in = (MachineInputNodeBlockEntity) matches.getFirst();
                // The insertion check runs only on an idle input node; a busy node passes on its
                // name match alone.
                if (in.isIdle()) {
                    String problem = in.insertionProblem(port.items(), port.fluids());
                    if (!problem.isEmpty()) return problem;
                }
            }
            for (EncodedRecipe.Port port : recipe.getOutputPorts()) {
                List<BlockEntity> matches = nodes.stream().filter(be -> be instanceof MachineOutputNodeBlockEntity n
                        && n.getCustomName().equals(port.node())).toList();
                if (matches.size() != 1) return matches.isEmpty() ? "Missing output: " + port.node() : "Duplicate output names";
                MachineOutputNodeBlockEntity out = (MachineOutputNodeBlockEntity) matches.getFirst();
                String problem = out.faceProblem();
                if (!problem.isEmpty()) return problem;
                if (out.isIdle() && !out.canAccept(port.items(), port.fluids()))
                    return "Output has no required item/fluid handler: " + port.node();
            }
            // Every input and output node on the network is indexed by name. When names repeat,
            // the later node in device order replaces the earlier one.
            HashMap<String, MachineInputNodeBlockEntity> ins = new HashMap<>();
            HashMap<String, MachineOutputNodeBlockEntity> outs = new HashMap<>();
            for (BlockEntity node : nodes) {
                if (node instanceof MachineInputNodeBlockEntity in) ins.put(in.getCustomName(), in);
                if (node instanceof MachineOutputNodeBlockEntity out) outs.put(out.getCustomName(), out);
            }
            String overlap = fluidOverlapProblem(recipe, ins, outs);
            if (!overlap.isEmpty()) return overlap;
        }
        return "";
    }

    /**
     * For each input and output port pair whose nodes are in the same level, both facing blocks
     * are compared. Example: an input at (0,64,0) facing east and an output at (1,64,1) facing
     * north both target (1,64,0). If the two ports list the same fluid key, the recipe is
     * rejected. Ports without a named node are skipped.
     */
    public static String fluidOverlapProblem(EncodedRecipe recipe, Map<String, MachineInputNodeBlockEntity> inputs,
                                             Map<String, MachineOutputNodeBlockEntity> outputs) {
        for (EncodedRecipe.Port input : recipe.getInputPorts()) {
            for (EncodedRecipe.Port output : recipe.getOutputPorts()) {
                MachineInputNodeBlockEntity in = inputs.get(input.node());
                MachineOutputNodeBlockEntity out = outputs.get(output.node());
                if (in == null || out == null || in.getLevel() != out.getLevel()) continue;
                BlockPos inTarget = in.getBlockPos().relative(in.getBlockState().getValue(MachineInputNodeBlock.FACING));
                BlockPos outTarget = out.getBlockPos().relative(out.getBlockState().getValue(MachineOutputNodeBlock.FACING));
                if (inTarget.equals(outTarget)
                        && input.fluids().stream().anyMatch(f -> output.fluids().stream().anyMatch(p -> p.key().equals(f.key()))))
                    return "Use separate input/output tanks when a recipe returns its input fluid";
            }
        }
        return "";
    }

    /**
     * A pattern terminal is preferred over a processing manager anywhere on the network. Within
     * each kind, the first in devices' sorted order wins.
     */
    public static NetworkAddress owner(Level level, BlockPos pos) {
        List<BlockEntity> devices = devices(level, pos);
        for (BlockEntity be : devices) if (be instanceof PatternTerminalBlockEntity) return NetworkAddress.of(be);
        for (BlockEntity be : devices) if (be instanceof ProcessingManagerBlockEntity) return NetworkAddress.of(be);
        return null;
    }
}
