/*
 * Runs a pattern-terminal screen on both sides. On the server it edits a twelve-slot ghost grid
 * and per-group input/output port drafts, and turns them into encoded recipes stored on the block
 * entity. The server side also handles fluid orders, library import/export and job cancellation.
 * On the client, built without a block entity, it only reads synced state. The server pushes small
 * values through nineteen data slots, and a larger catalog tag at most every tenth broadcast when
 * it changes, which receiveCatalog unpacks. The client sends requests as tags to receive and as
 * button ids to clickMenuButton.
 */
package com.welvano.menu;

import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.engine.CraftingDAGCalculator;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.CraftingPlan;
import com.welvano.engine.ManagedNetworkInventory;
import com.welvano.engine.NetworkAddress;
import com.welvano.engine.VersionNbt;
import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidKey;
import com.welvano.fluid.FluidRecoveryData;
import com.welvano.platform.PlatformFluidAccess;
import com.welvano.recipe.CraftingValidation;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.IngredientMatching;
import com.welvano.recipe.MachineOutputs;
import com.welvano.recipe.PatternTransfer;
import com.welvano.registry.ModMenus;
import com.tom.storagemod.network.NetworkHandler;
import com.tom.storagemod.util.IDataReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

public class PatternTerminalMenu extends AbstractContainerMenu implements IDataReceiver {

     // Button IDs for clickMenuButton
    public static final int BTN_PREV_INPUT = 1;
    public static final int BTN_NEXT_INPUT = 2;
    public static final int BTN_PREV_OUTPUT = 3;
    public static final int BTN_NEXT_OUTPUT = 4;
    public static final int BTN_ENCODE = 5;
    public static final int BTN_CLEAR = 6;
    public static final int BTN_PREV_RECIPE = 7;
    public static final int BTN_NEXT_RECIPE = 8;
    public static final int BTN_LOAD_RECIPE = 9;    // Load recipe into ghost grid
    public static final int BTN_DELETE_RECIPE = 10;
    public static final int BTN_TOGGLE_MODE = 11;   // Toggle Crafting / Machine mode
    public static final int BTN_CANCEL_JOBS = 12;   // Cancel all active crafting tasks on the network
    public static final int BTN_PREV_RESULT = 13;
    public static final int BTN_NEXT_RESULT = 14;
    public static final int BTN_EDIT_RECIPE = 15;
    /**
     * Ids 20 to 27 are the group navigation constants declared further down, so these three follow
     * them; ids of 1000 and more select a stored recipe by offset.
     */
    public static final int BTN_TOGGLE_ACTIVE = 28;
    public static final int BTN_EXPORT_LIBRARY = 29;
    public static final int BTN_IMPORT_LIBRARY = 30;
    /**
     * Ids of the recipes the network reports as active, filled only by receiveCatalog from the
     * ActiveRecipes list.
     */
    private final java.util.Set<java.util.UUID> activeRecipes = new java.util.HashSet<>();

    /**
     * Looks the index up in the client recipe list and checks that recipe's id against the active
     * set; an index out of range, negative included, gives false instead of throwing.
     */
    public boolean isRecipeActive(int index) {
        return index >= 0 && index < clientRecipes.size()
                && activeRecipes.contains(clientRecipes.get(index).getId());
    }

    public int getActiveCount() {
        return activeRecipes.size();
    }

    /**
     * Fluid lists and status strings the client takes from the catalog; on the server inputFluids
     * and outputFluids read the current draft group instead.
     */
    private List<FluidAmount> clientInputFluids = List.of();
    private List<FluidAmount> clientOutputFluids = List.of();
    private List<FluidKey> fluidChoices = List.of();
    private String fluidProblem = "";
    private String fluidOrderStatus = "";
    private List<String> recovery = List.of();
    private Identifier selectedCraftingRecipe;
    private List<CraftingValidation.Result> matchingRecipes = List.of();
    /**
     * Rules for the nine visible input slots and product rules for the three visible output slots;
     * they keep sizes 9 and 3 because they are only changed with set and fill, and captureGroups
     * and showGroups move them to and from the current group.
     */
    private final List<String> visibleRules = new ArrayList<>(java.util.Collections.nCopies(9, ""));
    private final List<MachineOutputs.Rule> visibleProducts = new ArrayList<>(java.util.Collections.nCopies(3, MachineOutputs.Rule.GUARANTEED));
    /**
     * Output settings for the machine recipe being drafted; replaced on load, reset and
     * outputSettings requests, and attached to the recipe on encode.
     */
    private MachineOutputs machineOutputs = new MachineOutputs();

    public List<FluidAmount> inputFluids() {
        return blockEntity == null ? clientInputFluids : inputDraft.get(inputGroup).fluids();
    }
    public List<FluidAmount> outputFluids() {
        return blockEntity == null ? clientOutputFluids : outputDraft.get(outputGroup).fluids();
    }
    public List<FluidKey> fluidChoices() {
        return fluidChoices;
    }
    public String fluidProblem() {
        return fluidProblem;
    }
    public String fluidOrderStatus() {
        return fluidOrderStatus;
    }
    public List<String> recovery() {
        return recovery;
    }

    /**
     * Validates before planning: the tag must name this menu and a recipe id, the fluid tag's text
     * must stay within 8192 characters, and the amount must lie in 1..MAX_RECIPE_AMOUNT. Some
     * catalog recipe with that id must also yield the fluid. Any failed check returns without
     * touching the status.
     */
    private void fluidOrder(CompoundTag tag) {
        if (tag.getIntOr("Menu", 0) != containerId || tag.read("Recipe", UUIDUtil.CODEC).isEmpty()) return;
        if (tag.getCompoundOrEmpty("Fluid").toString().length() > 8_192) return;
        long amount = tag.getLongOr("Amount", 0);
        if (amount < 1 || amount > FluidAmount.MAX_RECIPE_AMOUNT) return;
        FluidKey fluid = new FluidKey(tag.getCompoundOrEmpty("Fluid"));
        // The catalog is fetched once and also handed to the planner, so the check and the plan
        // see the same recipe list.
        List<EncodedRecipe> catalog = CraftingNetwork.recipes(blockEntity.getLevel(), blockEntity.getBlockPos());
        // The recipe id is read again at each use; the first guard already proved it present, so
        // orElseThrow cannot fail here.
        if (catalog.stream().noneMatch(r -> r.getId().equals(tag.read("Recipe", UUIDUtil.CODEC).orElseThrow()) && r.fluidYield(fluid) > 0)) return;

        Level level = blockEntity.getLevel();
        // Plans against the owning network's root block and level when there is an owner,
        // otherwise against this terminal's own position and level.
        NetworkAddress owner = CraftingNetwork.owner(level, blockEntity.getBlockPos());
        BlockPos root = owner == null ? blockEntity.getBlockPos() : owner.pos();
        Level plannerLevel = owner == null ? level : owner.level(level);
        var inventory = CraftingNetwork.storage(plannerLevel, root, new ManagedNetworkInventory());
        CraftingPlan plan = new CraftingDAGCalculator(plannerLevel, inventory, catalog, List.of())
                .withFluids(root)
                .calculateFluid(fluid, amount, tag.read("Recipe", UUIDUtil.CODEC).orElseThrow());
        // Problems are taken in order: the planner's own, then a hardware problem for the plan,
        // then missing resources. For example three missing items and four missing fluids list
        // only the first six entries, joined by commas.
        String problem = plan.getProblem();
        if (problem.isEmpty()) problem = CraftingNetwork.hardwareProblem(plannerLevel, root, plan);
        if (problem.isEmpty() && !plan.isPossible()) {
            problem = "Missing: " + Stream.concat(
                    plan.getMissingItems().entrySet().stream().map(e -> e.getValue() + "x " + e.getKey().getStack().getHoverName().getString()),
                    plan.getMissingFluids().entrySet().stream().map(e -> new FluidAmount(e.getKey(), e.getValue()).display())
            ).limit(6).collect(Collectors.joining(", "));
        }
        // Only a Submit with no problem starts a task; a preview leaves problem empty. A null task
        // from startTask tells the client that storage changed and it should preview again.
        if (problem.isEmpty() && tag.getBooleanOr("Submit", false)) {
            problem = CraftingNetwork.manager(plannerLevel, root)
                    .startTask(plan, inventory, plannerLevel, root) != null
                    ? "Order accepted" : "Storage changed; preview again";
        }
        // An empty problem becomes the ready line, e.g. a 4-step plan shows "Ready: 4 operations;
        // fluids reserved on order"; otherwise the problem text itself is the status.
        fluidOrderStatus = problem.isEmpty() ? "Ready: " + plan.getSteps().size() + " operations; fluids reserved on order" : problem;
        // Zeroing syncTicks and clearing lastCatalog make the next broadcastChanges build and send
        // a catalog at once: --syncTicks gives -1, and no catalog equals null.
        syncTicks = 0;
        lastCatalog = null;
        broadcastChanges();
    }
     // Data slot indices
    public int getResultIndex() { return data.get(11); }
    public int getResultCount() { return data.get(12); }
    /**
     * Immutable copies are returned, so callers cannot change the lists receiveCatalog refills.
     */
    public List<String> getInputNames() { return List.copyOf(clientInputs); }
    public List<String> getOutputNames() { return List.copyOf(clientOutputs); }
    /**
     * Dispatches a client request by the first key present, in this order: RecoverFluids,
     * FluidOrder, FluidEntries, fabricate_transfer, outputSlot, outputSettings, matchSlot, and
     * otherwise a node pick. Requests are ignored without a block entity or when the viewer fails
     * stillValid.
     */
    public void receive(CompoundTag tag) {
        if (blockEntity == null || !stillValid(viewer)) return;
        if (tag.getBooleanOr("RecoverFluids", false)) {
            net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) blockEntity.getLevel();
            // The level is cast to ServerLevel to reach the recovery saved data, which refunds the
            // records held for this terminal's position.
            FluidRecoveryData.get(level).refund(level, blockEntity.getBlockPos());
            syncTicks = 0;
            lastCatalog = null;
            broadcastChanges();
            return;
        }
        if (tag.getBooleanOr("FluidOrder", false)) {
            fluidOrder(tag);
            return;
        }
        if (tag.contains("FluidEntries")) {
            // Fluid edits need this menu's id, machine mode and a platform fluid layer that
            // reports no problem.
            if (tag.getIntOr("Menu", 0) != containerId || !isMachineMode || !PlatformFluidAccess.INSTANCE.problem().isEmpty()) return;
            boolean input = tag.getBooleanOr("FluidInput", false);
            int group = input ? inputGroup : outputGroup;
            // A request for a group other than the current one is dropped, so an edit sent for a
            // group the player has since left cannot land on another group.
            if (tag.getIntOr("FluidGroup", 0) != group) return;
            var entries = tag.getListOrEmpty("FluidEntries");
            // Caps the entry count at FluidAmount.MAX_ENTRIES and the list's text at 65536
            // characters before anything is parsed.
            if (entries.size() > FluidAmount.MAX_ENTRIES || entries.toString().length() > 65_536) return;
            var fluids = FluidAmount.loadAll(entries);
            // One invalid, unusable or unrepresentable amount rejects the whole list; nothing is
            // partially applied.
            if (fluids.stream().anyMatch(f -> !f.valid() || !f.key().usable(blockEntity.getLevel().registryAccess()) || !PlatformFluidAccess.INSTANCE.representable(f.amount()))) return;
            // Capturing first saves the grid's items and rules into the drafts, so the rebuilt
            // port keeps them and only its fluid list changes.
            captureGroups();
            var ports = input ? inputDraft : outputDraft;
            var port = ports.get(group);
            ports.set(group, new EncodedRecipe.Port(port.node(), port.items(), port.rules(), port.products(), fluids));
            syncTicks = 0;
            lastCatalog = null;
            broadcastChanges();
            return;
        }
        if (tag.contains("fabricate_transfer")) {
            // The transfer is read with the level and this menu's id; a null result leaves the
            // editor untouched.
            PatternTransfer draft = PatternTransfer.read(tag.getCompoundOrEmpty("fabricate_transfer"), blockEntity.getLevel(), containerId);
            if (draft != null) applyViewerDraft(draft);
            return;
        }
        if (tag.contains("outputSlot")) {
            int slot = tag.getIntOr("outputSlot", 0);
            // Output rule edits apply only in machine mode, to slots 0..2 of the current output
            // group.
            if (!isMachineMode || slot < 0 || slot >= 3 || tag.getIntOr("outputGroup", 0) != outputGroup) return;
            var item = VersionNbt.stack(blockEntity.getLevel().registryAccess(), tag.getCompoundOrEmpty("sample"));
            // The sample must match ghost slot 9+slot in item and components, so a request made
            // against stale slot contents is dropped.
            if (item.isEmpty() || !net.minecraft.world.item.ItemStack.isSameItemSameComponents(item, ghostContainer.getItem(9 + slot))) return;
            MachineOutputs.Rule rule = MachineOutputs.Rule.load(tag.getCompoundOrEmpty("outputRule"));
            if (!rule.valid()) return;
            int count = tag.getIntOr("outputCount", 0);
            if (count < 1 || count > 64) return;
            // The count is replaced by the request's 1..64 value, e.g. count 16 for slot 1
            // rewrites ghost slot 10 to 16 of the same item.
            ghostContainer.setItem(9 + slot, ghostContainer.getItem(9 + slot).copyWithCount(count));
            visibleProducts.set(slot, rule);
            captureGroups();
            syncTicks = 0;
            lastCatalog = null;
            broadcastChanges();
            return;
        }
        if (tag.contains("outputSettings")) {
            if (!isMachineMode) return;
            // Parsed settings are kept only with windowTicks in 0..72000, attemptLimit in 0..20000
            // and at most 8 empty outcomes; otherwise the old settings stay.
            MachineOutputs parsed = MachineOutputs.load(tag.getCompoundOrEmpty("outputSettings"));
            if (parsed.windowTicks < 0 || parsed.windowTicks > 72_000
                    || parsed.attemptLimit < 0 || parsed.attemptLimit > 20_000
                    || parsed.emptyOutcomes.size() > 8) return;
            machineOutputs = parsed;
            syncTicks = 0;
            lastCatalog = null;
            broadcastChanges();
            return;
        }
        if (tag.contains("matchSlot")) {
            int slot = tag.getIntOr("matchSlot", 0);
            String rule = tag.getStringOr("matchRule",  "");
            // Input rule edits accept slots 0..8 of the current input group in either mode; in
            // crafting mode the stored rule is written into the recipe on encode.
            if (slot < 0 || slot >= 9 || tag.getIntOr("matchGroup", 0) != inputGroup) return;
            var item = VersionNbt.stack(blockEntity.getLevel().registryAccess(), tag.getCompoundOrEmpty("sample"));
            if (item.isEmpty() || !net.minecraft.world.item.ItemStack.isSameItemSameComponents(item, ghostContainer.getItem(slot))) return;
            if (!IngredientMatching.validRule(item, rule, isMachineMode)) return;
            visibleRules.set(slot, rule);
            captureGroups();
            syncTicks = 0;
            lastCatalog = null;
            broadcastChanges();
            return;
        }
        // Any other tag is a node pick. Capture first so the grid is saved, then look the name up
        // among the connected input or output nodes. If found, move the selected index and rename
        // the current group's port; an unknown name changes nothing but still rebroadcasts.
        captureGroups();
        String name = tag.getStringOr("node", "");
        if (tag.getBooleanOr("input", false)) {
            int index = blockEntity.getAvailableInputNodeNames().indexOf(name);
            if (index >= 0) {
                selectedInputIndex = index;
                inputDraft.set(inputGroup, new EncodedRecipe.Port(name, inputDraft.get(inputGroup).items(), inputDraft.get(inputGroup).rules(), inputDraft.get(inputGroup).products(), inputDraft.get(inputGroup).fluids()));
            }
        } else {
            int index = blockEntity.getAvailableOutputNodeNames().indexOf(name);
            if (index >= 0) { selectedOutputIndex = index; var p = outputDraft.get(outputGroup); outputDraft.set(outputGroup, new EncodedRecipe.Port(name, p.items(), p.rules(), p.products(), p.fluids())); }
        }
        syncTicks = 0;
        lastCatalog = null;
        broadcastChanges();
    }

    /**
     * Replaces the whole editor state with a transferred draft: groups and the selected and
     * editing ids are reset and all twelve ghost slots cleared. Crafting drafts fill the grid from
     * the first nine inputs. Machine drafts are cut into groups of nine inputs and three outputs,
     * e.g. 20 inputs become groups of 9, 9 and 2, and the first group of each side is shown.
     */
    private void applyViewerDraft(PatternTransfer draft) {
        resetGroups();
        selectedRecipeId = null;
        editingRecipeId = null;
        selectedCraftingRecipe = draft.craftingId();
        // The mode follows the draft, so a crafting draft leaves machine mode and a machine draft
        // enters it.
        isMachineMode = !draft.crafting();
        for (int i = 0; i < 12; i++) ghostContainer.setItem(i, ItemStack.EMPTY);
        if (draft.crafting()) for (int i = 0; i < 9; i++) ghostContainer.setItem(i, draft.inputs().get(i).copy());
        else {
            inputDraft.clear(); outputDraft.clear();
            for (int piece = 0; piece < draft.inputs().size(); piece += 9) {
                inputDraft.add(new EncodedRecipe.Port("", draft.inputs().subList(piece, Math.min(piece + 9, draft.inputs().size()))));
            }
            for (int piece = 0; piece < draft.outputs().size(); piece += 3) {
                // Product rules are sliced with the same bounds as the outputs, so each group's
                // rules line up with its items.
                outputDraft.add(new EncodedRecipe.Port("", draft.outputs().subList(piece, Math.min(piece + 3, draft.outputs().size())), List.of(), draft.products().subList(piece, Math.min(piece + 3, draft.outputs().size()))));
            }
            machineOutputs = draft.settings().copy();
            showGroups();
        }
        syncTicks = 0; lastCatalog = null; broadcastChanges();
    }
    /**
     * These index the fixed-size visible lists, so slot must be 0..2 for outputs and 0..8 for
     * inputs.
     */
    public MachineOutputs.Rule getOutputRule(int slot) { return visibleProducts.get(slot); }
    public MachineOutputs getOutputSettings() { return machineOutputs; }
    public String getInputRule(int slot) { return visibleRules.get(slot); }
    private void clearRules() { java.util.Collections.fill(visibleRules, ""); }
    /**
     * Returns null on the client or without a level. Collects the crafting recipes matching slots
     * 0..8 and keeps the chosen id if it still matches, else takes the first match. E.g. with
     * matches [A, B] and B chosen the index is 1; if only A matches later, A at index 0. Slot 9
     * gets a copy of the output, 10 and 11 are cleared.
     */
    private CraftingValidation.Result updateCraftingResult() {
        if (blockEntity.getLevel() == null || blockEntity.getLevel().isClientSide()) return null;
        matchingRecipes = CraftingValidation.matching(blockEntity.getLevel(), java.util.stream.IntStream.range(0, 9).mapToObj(ghostContainer::getItem).toList());
        var selected = matchingRecipes.stream().filter(r -> r.id().equals(selectedCraftingRecipe)).findFirst().orElse(matchingRecipes.isEmpty() ? null : matchingRecipes.getFirst());
        selectedCraftingRecipe = selected == null ? null : selected.id();
        ghostContainer.setItem(9, selected == null ? ItemStack.EMPTY : selected.output().copy());
        ghostContainer.setItem(10, ItemStack.EMPTY);
        ghostContainer.setItem(11, ItemStack.EMPTY);
        data.set(11, selected == null ? 0 : matchingRecipes.indexOf(selected));
        data.set(12, matchingRecipes.size());
        return selected;
    }
    /**
     * Group position and counts come from data slots 13..16; the client sees the server's drafts
     * only through these numbers and the catalog.
     */
    public int inputGroup() { return data.get(13); }
    public int inputGroups() { return data.get(14); }
    public int outputGroup() { return data.get(15); }
    public int outputGroups() { return data.get(16); }
    /**
     * Machine mode only: blanks the rule of each input slot that is empty or whose rule no longer
     * fits its item. Then writes grid slots 0..8 with those rules into the current input group,
     * and slots 9..11 with the product rules into the current output group. Node names and fluids
     * are kept. Must run before switching groups, since showGroups overwrites the grid.
     */
    private void captureGroups() {
        if (!isMachineMode) return;
        for (int slot = 0; slot < 9; slot++) if (ghostContainer.getItem(slot).isEmpty() || !IngredientMatching.validRule(ghostContainer.getItem(slot), visibleRules.get(slot), true)) visibleRules.set(slot, "");
        inputDraft.set(inputGroup, new EncodedRecipe.Port(inputDraft.get(inputGroup).node(), java.util.stream.IntStream.range(0, 9).mapToObj(ghostContainer::getItem).toList(), visibleRules, java.util.Collections.nCopies(9, MachineOutputs.Rule.GUARANTEED), inputDraft.get(inputGroup).fluids()));
        outputDraft.set(outputGroup, new EncodedRecipe.Port(outputDraft.get(outputGroup).node(), java.util.stream.IntStream.range(9, 12).mapToObj(ghostContainer::getItem).toList(), List.of(), visibleProducts, outputDraft.get(outputGroup).fluids()));
    }
    /**
     * Inverse of captureGroups: resets the visible rules and products, then copies the current
     * groups' first nine rules, three products, nine items and three outputs into the lists and
     * ghost slots. Item copies keep the drafts apart from the grid; the next broadcast is forced
     * to send a catalog.
     */
    private void showGroups() {
        clearRules();
        java.util.Collections.fill(visibleProducts, MachineOutputs.Rule.GUARANTEED);
        for (int slot = 0; slot < Math.min(9, inputDraft.get(inputGroup).rules().size()); slot++) visibleRules.set(slot, inputDraft.get(inputGroup).rules().get(slot));
        for (int slot = 0; slot < Math.min(3, outputDraft.get(outputGroup).products().size()); slot++) visibleProducts.set(slot, outputDraft.get(outputGroup).products().get(slot));
        for (int slot = 0; slot < 12; slot++) ghostContainer.setItem(slot, ItemStack.EMPTY);
        List<ItemStack> ins = inputDraft.get(inputGroup).items();
        List<ItemStack> outs = outputDraft.get(outputGroup).items();
        for (int i = 0; i < Math.min(9, ins.size()); i++) ghostContainer.setItem(i, ins.get(i).copy());
        for (int i = 0; i < Math.min(3, outs.size()); i++) ghostContainer.setItem(9 + i, outs.get(i).copy());
        syncTicks = 0;
        lastCatalog = null;
    }
    /**
     * Leaves one empty input and one empty output group, both selected, with fresh output settings
     * and cleared rules; the ghost grid is not touched, so callers clear it themselves.
     */
    private void resetGroups() {
        clearRules();
        java.util.Collections.fill(visibleProducts, MachineOutputs.Rule.GUARANTEED); machineOutputs = new MachineOutputs();
        inputDraft.clear(); outputDraft.clear();
        inputDraft.add(new EncodedRecipe.Port("", List.of())); outputDraft.add(new EncodedRecipe.Port("", List.of())); outputGroup = 0; inputGroup = 0;
    }
    public List<EncodedRecipe> getClientRecipes() { return clientRecipes; }
    /**
     * Client side: replaces the cached fluid, status, recovery, active-id, rule, node-name and
     * recipe state from a catalog built by broadcastChanges; a missing key yields an empty list or
     * empty string.
     */
    public void receiveCatalog(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        clientInputFluids = FluidAmount.loadAll(tag.getListOrEmpty("InputFluids"));
        clientOutputFluids = FluidAmount.loadAll(tag.getListOrEmpty("OutputFluids"));
        fluidProblem = tag.getStringOr("FluidProblem", "");
        fluidOrderStatus = tag.getStringOr("FluidOrderStatus", "");
        var choices = tag.getListOrEmpty("FluidChoices");
        var keys = new ArrayList<FluidKey>();
        for (int i = 0; i < choices.size(); i++) keys.add(new FluidKey(choices.getCompoundOrEmpty(i)));
        fluidChoices = List.copyOf(keys);
        var records = tag.getListOrEmpty("Recovery"); var lines = new ArrayList<String>();
        for (int i = 0; i < records.size(); i++) lines.add(records.getStringOr(i, ""));
        recovery = List.copyOf(lines);
        activeRecipes.clear(); var active = tag.getListOrEmpty("ActiveRecipes");
        for (int i = 0; i < active.size(); i++) {
            // A malformed id string is skipped, so one bad entry does not drop the others.
            try { activeRecipes.add(UUID.fromString(active.getStringOr(i, ""))); }
            catch (IllegalArgumentException ignored) {}
        }
        clientRecipes.clear();
        clientInputs.clear();
        clientOutputs.clear();
        machineOutputs = MachineOutputs.load(tag.getCompoundOrEmpty("OutputSettings"));
        ListTag productTags = tag.getListOrEmpty("VisibleProducts");
        java.util.Collections.fill(visibleProducts, MachineOutputs.Rule.GUARANTEED);
        // Only the first three products and nine rules are read, matching the fixed list sizes;
        // shorter lists leave the rest at GUARANTEED and empty.
        for (int i = 0; i < Math.min(3, productTags.size()); i++) visibleProducts.set(i, MachineOutputs.Rule.load(productTags.getCompoundOrEmpty(i)));
        ListTag ruleTags = tag.getListOrEmpty("VisibleRules");
        clearRules();
        for (int i = 0; i < Math.min(9, ruleTags.size()); i++) visibleRules.set(i, ruleTags.getStringOr(i, ""));
        clientInputName = tag.getStringOr("SelectedInput", "");
        clientOutputName = tag.getStringOr("SelectedOutput", "");
        ListTag list = tag.getListOrEmpty("Patterns");
        for (int i = 0; i < list.size(); i++) {
             clientRecipes.add(EncodedRecipe.load(list.getCompoundOrEmpty(i), registries));
        }
        ListTag in = tag.getListOrEmpty("Inputs");
        ListTag out = tag.getListOrEmpty("Outputs");
        for (int i = 0; i < in.size(); i++) clientInputs.add(in.getStringOr(i, ""));
        for (int i = 0; i < out.size(); i++) clientOutputs.add(out.getStringOr(i, ""));
    }
    /**
     * Data slot 17 is 1 while a stored recipe is being edited, slot 18 is 1 while a stored recipe
     * is selected.
     */
    public boolean isEditing() { return data.get(17) == 1; }
    public boolean hasSelectedRecipe() { return data.get(18) == 1; }
    /**
     * Group navigation ids; clickMenuButton takes id minus INPUT_PREV or OUTPUT_PREV, giving 0
     * previous, 1 next, 2 add, 3 remove.
     */
    public static final int INPUT_PREV = 20;
    public static final int INPUT_NEXT = 21;
    public static final int INPUT_ADD = 22;
    public static final int INPUT_REMOVE = 23;
    public static final int OUTPUT_PREV = 24;
    public static final int OUTPUT_NEXT = 25;
    public static final int OUTPUT_ADD = 26;
    public static final int OUTPUT_REMOVE = 27;
    /**
     * Machine-mode drafts, one port per group; the add button stops at 8 groups and remove keeps
     * at least 1.
     */
    private final List<EncodedRecipe.Port> inputDraft = new ArrayList<>(List.of(new EncodedRecipe.Port("", List.of())));
    private final List<EncodedRecipe.Port> outputDraft = new ArrayList<>(List.of(new EncodedRecipe.Port("", List.of())));
    /**
     * Index of the group each side currently shows in the ghost grid.
     */
    private int inputGroup;
    private int outputGroup;
    private String clientInputName = "";
    private String clientOutputName = "";
    /**
     * Broadcasts left until the next catalog build; set to 10 after each build and to 0 to force
     * one.
     */
    private int syncTicks;
    /**
     * Catalog last sent, so an unchanged catalog is not resent; null forces the next one out.
     */
    private CompoundTag lastCatalog;


     // Recipe management
    private final List<EncodedRecipe> clientRecipes = new ArrayList<>();
    private final List<String> clientInputs = new ArrayList<>();
    private final List<String> clientOutputs = new ArrayList<>();
    private final PatternTerminalBlockEntity blockEntity;
    /**
     * Twelve ghost slots, 0..8 the input grid and 9..11 the outputs, holding samples that drag and
     * pick-all leave alone.
     */
    private final net.minecraft.world.Container ghostContainer = new net.minecraft.world.SimpleContainer(12);
    private final ContainerData data;
    private final Player viewer;

    private int selectedInputIndex = 0;
    private int selectedOutputIndex = 0;
    private int selectedRecipeIndex = 0;
    private boolean isMachineMode = false;
    /**
     * Id handed to the recipe factories on encode while an existing recipe is being edited; null
     * otherwise.
     */
    private java.util.UUID editingRecipeId;
    /**
     * Id of the stored recipe last loaded or encoded; delete, edit and toggle act on it, not on
     * selectedRecipeIndex.
     */
    private java.util.UUID selectedRecipeId;
    /**
     * Client constructor: with no block entity, receive and clickMenuButton do nothing and state
     * comes from data slots and the catalog.
     */
    public PatternTerminalMenu(final int containerId, final Inventory playerInv) {
        this(containerId, playerInv, null, new SimpleContainerData(19));
    }

    public PatternTerminalMenu(final int containerId, final Inventory playerInv,
                               final PatternTerminalBlockEntity blockEntity) {
        this(containerId, playerInv, blockEntity, new SimpleContainerData(19));
    }

    /**
     * Slot order fixes the indexes the click handlers use: 0..8 grid, 9..11 outputs, 12..38 main
     * inventory, 39..47 hotbar.
     */
    public PatternTerminalMenu(final int containerId, final Inventory playerInv,
                               final PatternTerminalBlockEntity blockEntity,
                               final ContainerData data) {
        super(ModMenus.PATTERN_TERMINAL.get(), containerId);
        this.blockEntity = blockEntity;
        this.viewer = playerInv.player;
        this.data = data;

         // Add Crafting Grid slots
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                addSlot(new GhostSlot(ghostContainer, c + r * 3, 16 + c * 18, 75 + r * 18, false));
            }
        }
         // Result ghost slots; only the first is active in crafting mode
        for (int i = 0; i < 3; i++) {
            final int resultIndex = i;
            addSlot(new GhostSlot(ghostContainer, 9 + i, 127 + i * 18, 75, true) {
                // Reads the synced data slot, so both sides agree that slots 10 and 11 show only
                // in machine mode.
                @Override public boolean isActive() { return resultIndex == 0 || isMachineMode(); }
            });
        }

         // Player inventory, positioned below the crafting/pattern UI
        final int playerInvY = 175;
        // Inventory indexes 9..35 form the three main rows; the hotbar's 0..8 sits 58 pixels below
        // the first row.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                addSlot(new Slot(playerInv,
                    col + row * 9 + 9,
                    29 + col * 18,
                    playerInvY + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            addSlot(new Slot(playerInv, col, 29 + col * 18, playerInvY + 58));
        }

        // Registers the 19 data slots so super.broadcastChanges carries their changes to the
        // client.
        addDataSlots(data);
    }

    public PatternTerminalBlockEntity getBlockEntity() {
        return blockEntity;
    }

    /**
     * Rebuilt from data slots 8..10, so the client knows the block position without a block
     * entity.
     */
    public BlockPos getBlockPos() {
        return new BlockPos(data.get(8), data.get(9), data.get(10));
    }

    public int getSelectedInputIndex() { return data.get(0); }
    public int getInputNodeCount() { return data.get(1); }
    public int getSelectedOutputIndex() { return data.get(2); }
    public int getOutputNodeCount() { return data.get(3); }
    public int getRecipeCount() { return data.get(4); }
    public int getSelectedRecipeIndex() { return data.get(5); }
    public int getTotalCapacity() { return data.get(6); }
    /**
     * Reads slot 7, which broadcastChanges copies from the server's isMachineMode field.
     */
    public boolean isMachineMode() { return data.get(7) == 1; }

    /**
     * The server reports the current group's node, the client the name from the last catalog; an
     * empty name shows a prompt.
     */
    public String getCurrentInputNodeName() {
        var name = blockEntity == null ? clientInputName : inputDraft.get(inputGroup).node();
        return name.isEmpty() ? "Choose input..." : name;
    }
    public String getCurrentOutputNodeName() {
        var name = blockEntity == null ? clientOutputName : outputDraft.get(outputGroup).node();
        return name.isEmpty() ? "Choose output..." : name;
    }

    /**
     * On the server, refreshes the crafting result in crafting mode, clamps the selection indexes
     * and writes all data slots. Then, every tenth call or right after syncTicks was zeroed,
     * builds the full catalog for a ServerPlayer viewer and sends it only if it differs from the
     * last one.
     */
    @Override
    public void broadcastChanges() {
        if (blockEntity != null) {
            if (!isMachineMode) updateCraftingResult();
            final List<String> inNodes = blockEntity.getAvailableInputNodeNames();
            final List<String> outNodes = blockEntity.getAvailableOutputNodeNames();
            final List<EncodedRecipe> recipes = blockEntity.getRecipes();

             // Clamp indices
            if (selectedInputIndex >= inNodes.size()) selectedInputIndex = Math.max(0, inNodes.size() - 1);
            if (selectedOutputIndex >= outNodes.size()) selectedOutputIndex = Math.max(0, outNodes.size() - 1);
            if (selectedRecipeIndex >= recipes.size()) selectedRecipeIndex = Math.max(0, recipes.size() - 1);

             // Send data to client
            data.set(0, selectedInputIndex);
            data.set(1, inNodes.size());
            data.set(2, selectedOutputIndex);
            data.set(3, outNodes.size());
            data.set(4, recipes.size());
            data.set(5, selectedRecipeIndex);
            data.set(6, blockEntity.getTotalNetworkCapacity());
            data.set(7, isMachineMode ? 1 : 0);
            data.set(8, blockEntity.getBlockPos().getX());
            data.set(9, blockEntity.getBlockPos().getY());
            data.set(10, blockEntity.getBlockPos().getZ());
            data.set(17, editingRecipeId == null ? 0 : 1); data.set(18, selectedRecipeId == null ? 0 : 1);
            data.set(13, inputGroup);
            data.set(14, inputDraft.size());
            data.set(15, outputGroup);
            data.set(16, outputDraft.size());

            // Pre-decrement: from 10, nine calls pass and the tenth builds; a value of 0 or below
            // builds on this call.
            if (--syncTicks <= 0 && viewer instanceof net.minecraft.server.level.ServerPlayer sp) {
                syncTicks = 10;
                CompoundTag catalog = new CompoundTag();
                catalog.putBoolean("fabricate_catalog", true);
                catalog.put("InputFluids", FluidAmount.saveAll(inputDraft.get(inputGroup).fluids()));
                catalog.put("OutputFluids", FluidAmount.saveAll(outputDraft.get(outputGroup).fluids()));
                catalog.putString("FluidProblem", PlatformFluidAccess.INSTANCE.problem());
                catalog.putString("FluidOrderStatus", fluidOrderStatus);
                ListTag choices = new ListTag();
                // Fluid choices are listed only when the platform fluid layer reports no problem;
                // otherwise the list stays empty.
                if (PlatformFluidAccess.INSTANCE.problem().isEmpty()) PlatformFluidAccess.INSTANCE.snapshot(blockEntity.getLevel(), blockEntity.getBlockPos()).keySet().forEach(key -> choices.add(key.save()));
                catalog.put("FluidChoices", choices);
                ListTag records = new ListTag();
                // At most 64 recovery lines are sent.
                FluidRecoveryData.get((net.minecraft.server.level.ServerLevel) blockEntity.getLevel()).descriptions((net.minecraft.server.level.ServerLevel) blockEntity.getLevel(), blockEntity.getBlockPos()).stream().limit(64).forEach(line -> records.add(StringTag.valueOf(line)));
                catalog.put("Recovery", records);
                catalog.put("OutputSettings", machineOutputs.save());
                ListTag products = new ListTag();
                visibleProducts.forEach(r -> products.add(r.save()));
                catalog.put("VisibleProducts", products);
                ListTag rules = new ListTag();
                visibleRules.forEach(r -> rules.add(net.minecraft.nbt.StringTag.valueOf(r)));
                catalog.put("VisibleRules", rules);
                catalog.putString("SelectedInput", inputDraft.get(inputGroup).node());
                catalog.putString("SelectedOutput", outputDraft.get(outputGroup).node());
                ListTag patterns = new ListTag();
                for (EncodedRecipe r : recipes) patterns.add(r.save(blockEntity.getLevel().registryAccess()));
                catalog.put("Patterns", patterns);
                ListTag active = new ListTag();
                for (EncodedRecipe r : com.welvano.engine.RecipeLibraries.active(blockEntity.getLevel(), blockEntity.getBlockPos())) active.add(StringTag.valueOf(r.getId().toString()));
                catalog.put("ActiveRecipes", active);
                ListTag ins = new ListTag();
                for (String n : inNodes) ins.add(net.minecraft.nbt.StringTag.valueOf(n));
                ListTag outs = new ListTag();
                for (String n : outNodes) outs.add(net.minecraft.nbt.StringTag.valueOf(n));
                catalog.put("Inputs", ins);
                catalog.put("Outputs", outs);
                // Comparing with the last sent tag suppresses repeats, so an unchanged catalog
                // costs a build but no packet.
                if (!catalog.equals(lastCatalog)) { NetworkHandler.sendTo(sp, catalog); lastCatalog = catalog; }
            }
        }
        super.broadcastChanges();
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        if (slotId >= 0 && slotId < 12) {
            boolean machine = blockEntity == null ? isMachineMode() : isMachineMode;
            if (slotId >= 9 && !machine) return;
            Slot s = slots.get(slotId);
            if (clickType == ContainerInput.QUICK_MOVE) {
                // Shift-click clears the sample and resets an output slot's product rule.
                s.set(ItemStack.EMPTY); if (slotId >= 9) visibleProducts.set(slotId - 9, MachineOutputs.Rule.GUARANTEED); return;
            }
            if (clickType != ContainerInput.PICKUP || (button != 0 && button != 1)) return;
            ItemStack cursor = getCarried();
            ItemStack current = s.getItem();
            // A different cursor item places a single-count sample, and in an output slot resets
            // its product rule.
            if (!cursor.isEmpty() && (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, cursor))) {
                s.set(cursor.copyWithCount(1));
                if (slotId >= 9) visibleProducts.set(slotId - 9, MachineOutputs.Rule.GUARANTEED);
            } else if (!current.isEmpty()) {
                // With the same item or an empty cursor, machine mode steps the count: left +1,
                // right -1, e.g. 5 becomes 6 or 4, and 1 on right click empties the slot. The
                // result is capped at max stack size. Crafting mode sets 1 on left click and
                // clears on right click.
                int count = machine ? current.getCount() + (button == 0 ? 1 : -1) : (button == 0 ? 1 : 0);
                s.set(count <= 0 ? ItemStack.EMPTY : current.copyWithCount(Math.min(current.getMaxStackSize(), count)));
            }
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Ghost slots are left out of drag-splitting and pick-all, so real items are not spread
        // into them.
        return slot.container != ghostContainer && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return slot.container != ghostContainer && super.canTakeItemForPickAll(stack, slot);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (blockEntity == null || !stillValid(player)) return false;

        final List<String> inNodes = blockEntity.getAvailableInputNodeNames();
        final List<String> outNodes = blockEntity.getAvailableOutputNodeNames();
        final List<EncodedRecipe> recipes = blockEntity.getRecipes();

        if (id == BTN_TOGGLE_ACTIVE) {
            if (selectedRecipeId == null) return false;
            // Zeroing syncTicks pushes the changed ActiveRecipes list right away.
            com.welvano.engine.RecipeLibraries.toggle(blockEntity.getLevel(), blockEntity.getBlockPos(), selectedRecipeId);
            syncTicks = 0; broadcastChanges(); return true;
        }
        if (id == BTN_EXPORT_LIBRARY) {
            ItemStack copy = new ItemStack(com.welvano.registry.ModItems.RECIPE_LIBRARY.get());
            // Writes an export of the network's library into a new Recipe Library item, dropped at
            // the player when the inventory cannot take it.
            com.welvano.engine.LibraryItemData.write(copy, com.welvano.engine.RecipeLibraries.exportCopy(blockEntity.getLevel(), blockEntity.getBlockPos()));
            if (!player.getInventory().add(copy)) player.drop(copy, false, net.minecraft.util.Prediction.SERVER_ONLY);
            player.getInventory().setChanged(); player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("Created a Recipe Library copy. The world library is retained.")); broadcastChanges(); return true;
        }
        if (id == BTN_IMPORT_LIBRARY) {
            // Uses the first Recipe Library item whose data has a FabricateLibraryRecipes list and
            // format 1, consuming one; other items are skipped, and finding none sends a hint and
            // returns false.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); ++slot) {
                ItemStack item = player.getInventory().getItem(slot);
                if (!item.is(com.welvano.registry.ModItems.RECIPE_LIBRARY.get())) continue;
                var library = com.welvano.engine.LibraryItemData.read(item);
                boolean validFormat = library.get("FabricateLibraryRecipes") instanceof ListTag && library.getIntOr("FabricateLibraryFormat", 0) == 1;
                if (!validFormat) continue;
                int count = com.welvano.engine.RecipeLibraries.importCopy(blockEntity.getLevel(), blockEntity.getBlockPos(), library); item.shrink(1); player.getInventory().setChanged();
                player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("Imported " + count + " recipes. Extra recipes stay saved and pause until capacity is available.")); syncTicks = 0; broadcastChanges(); return true;
            }
            player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("Put a valid Recipe Library copy in your inventory.")); return false;
        }

         // Check if it's a recipe selection button
            if (id >= 1000 && (id - 1000) < recipes.size()) {
             selectedRecipeIndex = id - 1000;
             id = BTN_LOAD_RECIPE;  // Load it into the grid
         }
        // Capture saves the grid into the group being left, the index changes, then showGroups
        // loads the new group. E.g. with 3 groups at index 0, previous wraps to 2; removing index
        // 2 of 3 leaves index 1. Add at 8 groups and remove at 1 leave the index as it was.
        if (id >= INPUT_PREV && id <= OUTPUT_REMOVE) {
            if (!isMachineMode) return false;
            captureGroups();
            boolean input = id <= INPUT_REMOVE;
            List<EncodedRecipe.Port> ports = input ? inputDraft : outputDraft;
            int index = input ? inputGroup : outputGroup;
            int action = input ? id - INPUT_PREV : id - OUTPUT_PREV;
            if (action == 0) index = Math.floorMod(index - 1, ports.size());
            if (action == 1) index = (index + 1) % ports.size();
            if (action == 2 && ports.size() < 8) { ports.add(new EncodedRecipe.Port("", List.of())); index = ports.size() - 1; }
            if (action == 3 && ports.size() > 1) { ports.remove(index); index = Math.min(index, ports.size() - 1); }
            if (input) inputGroup = index; else outputGroup = index;
            showGroups(); broadcastChanges(); return true;
        }

        switch (id) {
            case BTN_PREV_INPUT -> {
                // Cycles the selected node index with wrap-around; an empty node list leaves it
                // unchanged.
                if (!inNodes.isEmpty()) selectedInputIndex = (selectedInputIndex - 1 + inNodes.size()) % inNodes.size();
                return true;
            }
            case BTN_NEXT_INPUT -> {
                if (!inNodes.isEmpty()) selectedInputIndex = (selectedInputIndex + 1) % inNodes.size();
                return true;
            }
            case BTN_PREV_OUTPUT -> {
                if (!outNodes.isEmpty()) selectedOutputIndex = (selectedOutputIndex - 1 + outNodes.size()) % outNodes.size();
                return true;
            }
            case BTN_NEXT_OUTPUT -> {
                if (!outNodes.isEmpty()) selectedOutputIndex = (selectedOutputIndex + 1) % outNodes.size();
                return true;
            }
            case BTN_ENCODE -> {
                 // Validate and encode
                EncodedRecipe recipe;
                ItemStack primaryOutput;
                if (isMachineMode) {
                    captureGroups();
                    // Empty groups are dropped first, so only groups with content need a connected
                    // node.
                    List<EncodedRecipe.Port> ins = inputDraft.stream().filter(p -> !p.empty()).toList();
                    List<EncodedRecipe.Port> outs = outputDraft.stream().filter(p -> !p.empty()).toList();
                    if (ins.isEmpty() || outs.isEmpty()) { player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("Add ingredients and products to the input/output groups.")); return false; }
                    if (ins.stream().anyMatch(p -> !inNodes.contains(p.node())) || outs.stream().anyMatch(p -> !outNodes.contains(p.node()))) { player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("Select a connected node for every nonempty group.")); return false; }
                    // The name uses the first output item across the groups or, with no output
                    // items, the first output fluid's name, followed by " Processing".
                    primaryOutput = outs.stream().flatMap(p -> p.items().stream()).findFirst().orElse(ItemStack.EMPTY);
                    recipe = EncodedRecipe.routed(editingRecipeId, (primaryOutput.isEmpty() ? outs.stream().flatMap(p -> p.fluids().stream()).findFirst().orElseThrow().key().name() : primaryOutput.getHoverName().getString()) + " Processing", ins, outs);
                    recipe.setMachineOutputs(machineOutputs);
                    // The output settings are attached before outputProblem is asked; any problem
                    // text goes to the player and stops the encode.
                    String problem = recipe.outputProblem();
                    if (!problem.isEmpty()) { player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(problem)); return false; }
                } else {
                    // Recomputes the match from the grid rather than trusting the shown result;
                    // the grid is stored as copies, and rules are kept only for filled slots.
                    CraftingValidation.Result result = updateCraftingResult();
                    if (result == null) { player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("No valid crafting recipe in the grid.")); return false; }
                    primaryOutput = result.output();
                    var grid = NonNullList.<ItemStack>withSize(9, ItemStack.EMPTY);
                    for (int i = 0; i < 9; ++i) grid.set(i, ghostContainer.getItem(i).copy());
                    recipe = EncodedRecipe.crafting(editingRecipeId, primaryOutput.getHoverName().getString(), grid, primaryOutput.copy());
                    recipe.setCraftingRecipeId(selectedCraftingRecipe);
                    for (int i = 0; i < 9; ++i) recipe.setInputRule(i, ghostContainer.getItem(i).isEmpty() ? "" : visibleRules.get(i));
                }

                // Duplicates are refused before capacity is checked.
                if (blockEntity.hasDuplicate(recipe)) { player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("That pattern already exists in this network.")); return false; }
                // The library keeps any pattern (imported ones past capacity stay saved, paused), so
                // a Save of a new pattern is held to the capacity the terminal shows.
                boolean added = (recipes.contains(recipe) || recipes.size() < blockEntity.getTotalNetworkCapacity()) && blockEntity.addOrUpdateRecipe(recipe);
                // On success the saved recipe becomes the selection and editingRecipeId is
                // cleared.
                if (added) { selectedRecipeId = recipe.getId(); selectedRecipeIndex = blockEntity.getRecipes().indexOf(recipe); editingRecipeId = null;                     broadcastChanges();
                    player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(
                        "§aEncoded recipe for: §e" + primaryOutput.getHoverName().getString() +
                        " §7(" + blockEntity.getRecipes().size() + "/" + blockEntity.getTotalNetworkCapacity() + " Capacity)"
                    ));
                    return true;
                } else {
                    player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(
                        "§cCannot encode: Insufficient cluster capacity! Build or expand a 3x3x3 Recipe Provider cluster."
                    ));
                    return false;
                }
            }
            case BTN_CLEAR -> {
                // Resets groups, selection, edit target and chosen crafting recipe, then empties
                // all twelve ghost slots.
                resetGroups(); editingRecipeId = null; selectedRecipeId = null; selectedCraftingRecipe = null;
                for (int i = 0; i < 12; ++i) ghostContainer.setItem(i, ItemStack.EMPTY);
                return true;
            }
            case BTN_PREV_RECIPE -> {
                if (!recipes.isEmpty()) selectedRecipeIndex = (selectedRecipeIndex - 1 + recipes.size()) % recipes.size();
                return true;
            }
            case BTN_NEXT_RECIPE -> {
                if (!recipes.isEmpty()) selectedRecipeIndex = (selectedRecipeIndex + 1) % recipes.size();
                return true;
            }
            case BTN_LOAD_RECIPE -> {
                // Fills the grid with copies of the first nine inputs and three outputs, and the
                // mode follows the recipe. resetGroups runs after the fill because it leaves the
                // grid alone. Machine recipes then replace the drafts with their ports, and
                // showGroups redraws the grid from group 0.
                if (!recipes.isEmpty() && selectedRecipeIndex < recipes.size()) {
                    EncodedRecipe rec = recipes.get(selectedRecipeIndex);
                    selectedRecipeId = rec.getId(); editingRecipeId = null;
                     // Load recipe items into ghost grid
                    for (int i = 0; i < 12; ++i) ghostContainer.setItem(i, ItemStack.EMPTY);
                    for (int i = 0; i < Math.min(rec.getInputs().size(), 9); i++) {
                        ghostContainer.setItem(i, rec.getInputs().get(i).copy());
                    }
                    for (int i = 0; i < Math.min(rec.getOutputs().size(), 3); i++) {
                        ghostContainer.setItem(9 + i, rec.getOutputs().get(i).copy());
                    }
                     // Restore mode + selected nodes from recipe
                    isMachineMode = rec.isMachine();
                    selectedCraftingRecipe = rec.getCraftingRecipeId();
                    resetGroups();
                    for (int i = 0; i < Math.min(9, rec.getInputRules().size()); i++) visibleRules.set(i, rec.getInputRules().get(i));
                    if (rec.isMachine()) { machineOutputs = rec.getMachineOutputs().copy(); inputDraft.clear(); inputDraft.addAll(rec.getInputPorts()); outputDraft.clear(); outputDraft.addAll(rec.getOutputPorts()); showGroups(); }
                    // Node indexes follow the recipe's node names only when those nodes are still
                    // connected.
                    if (rec.isMachine()) {
                        int inIdx = inNodes.indexOf(rec.getInputNodeName());
                        if (inIdx >= 0) selectedInputIndex = inIdx;
                        int outIdx = outNodes.indexOf(rec.getOutputNodeName());
                        if (outIdx >= 0) selectedOutputIndex = outIdx;
                    }
                    player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(
                        "§aLoaded Pattern: §e" + rec.getName()));
                    return true;
                }
            }
            case BTN_DELETE_RECIPE -> {
                // Targets the recipe with selectedRecipeId; with none, the switch ends and the
                // vanilla handler answers.
                EncodedRecipe rec = recipes.stream().filter(r -> r.getId().equals(selectedRecipeId)).findFirst().orElse(null);
                if (rec != null) {
                    blockEntity.removeRecipe(rec.getId());
                    editingRecipeId = null; selectedRecipeId = null;                     broadcastChanges();
                    player.sendOverlayMessage(net.minecraft.network.chat.Component.literal(
                        "§cDeleted Pattern: §e" + rec.getName()));
                    return true;
                }
            }
            case BTN_TOGGLE_MODE -> {
                // Switching mode discards the draft, selection, edit target and grid.
                isMachineMode = !isMachineMode;
                resetGroups();
                editingRecipeId = null; selectedRecipeId = null; selectedCraftingRecipe = null;
                 // Clear ghost grid on mode change
                for (int i = 0; i < 12; ++i) ghostContainer.setItem(i, ItemStack.EMPTY);
                return true;
            }
            case BTN_CANCEL_JOBS -> {
                for (var device : CraftingNetwork.devices(blockEntity.getLevel(), blockEntity.getBlockPos())) {
                    var manager = CraftingNetwork.manager(device);
                    // Loops over a copy of each manager's active tasks, so the loop does not walk
                    // the list cancelTask works on.
                    if (manager != null) for (var task : new ArrayList<>(manager.getActiveTasks())) manager.cancelTask(task.getId());
                }
                player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("Jobs cancelled. Buffered items are returned; ingredients already inside machines stay there."));
                return true;
            }
            case BTN_PREV_RESULT, BTN_NEXT_RESULT -> {
                if (isMachineMode) return false;
                updateCraftingResult();
                if (!matchingRecipes.isEmpty()) {
                    // Steps from the index in data slot 11 with wrap-around, e.g. going back from
                    // 0 of 3 gives 2. The first update refreshes the matches, the second applies
                    // the new choice.
                    int index = Math.floorMod(data.get(11) + (id == BTN_NEXT_RESULT ? 1 : -1), matchingRecipes.size());
                    selectedCraftingRecipe = matchingRecipes.get(index).id();
                    updateCraftingResult();
                    broadcastChanges();
                }
                return true;
            }
            case BTN_EDIT_RECIPE -> {
                int index = -1;
                // Finds the selected recipe by id and loads it through BTN_LOAD_RECIPE, then sets
                // editingRecipeId afterwards because loading clears it.
                for (int i = 0; i < recipes.size(); i++) if (recipes.get(i).getId().equals(selectedRecipeId)) { index = i; break; }
                if (index < 0) return false;
                selectedRecipeIndex = index;
                clickMenuButton(player, BTN_LOAD_RECIPE);
                editingRecipeId = selectedRecipeId;
                broadcastChanges();
                return true;
            }
        }

        return super.clickMenuButton(player, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click from the player inventory places a one-item sample in the first empty input
        // ghost slot, else in output slot 9 in machine mode. The source stack is left unchanged
        // and EMPTY is returned.
        Slot slot = slots.get(index);
        if (slot != null && slot.hasItem()) {
            if (index >= 12) { // Player inventory
                ItemStack stack = slot.getItem();
                 // Shift click sample to ghost slots
                 // Check input ghost slots (0-8)
                for (int i = 0; i < 9; i++) {
                    Slot ghost = slots.get(i);
                    if (!ghost.hasItem()) {
                        ghost.set(stack.copyWithCount(1));
                        return ItemStack.EMPTY;
                    }
                }
                 // Check output ghost slot (9)
                Slot outGhost = slots.get(9);
                if (isMachineMode && !outGhost.hasItem()) {
                    outGhost.set(stack.copyWithCount(1));
                }
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy always passes. On the server the block must still exist, and a server
        // player must be this menu's viewer with this menu open. The player must also share its
        // level and be within 8 blocks, as 64 is the squared distance to the block centre.
        return blockEntity == null || (!blockEntity.isRemoved()
            && (!(player instanceof net.minecraft.server.level.ServerPlayer) || (player == viewer && player.containerMenu == this))
            && player.level() == blockEntity.getLevel()
            && player.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos())) <= 64.0D);
    }

    @Override
    public void receive(ValueInput input) {
        receive(input.read(com.welvano.engine.VersionNbt.FLAT).orElseGet(CompoundTag::new));
    }
}
