/*
 * Adds a crafting preview and order protocol to the storage terminal menu, running on the server
 * only. The broadcastChanges hook periodically sends the player the terminal network's recipes.
 * While a target item is set, it also re-sends a preview. The receive hook takes over any message
 * carrying a fabricate key, validates it and stores target, amount, recipe, attempt limit and
 * request number in the per-menu fields. It then calls fabricate$preview, which plans the craft,
 * optionally starts it on the owning processing manager, and replies with a summary tag. The
 * target is cleared by a close message or by an accepted order, which stops the periodic previews.
 */
package com.welvano.mixin;

import com.welvano.engine.CraftingDAGCalculator;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.CraftingPlan;
import com.welvano.engine.CraftingStep;
import com.welvano.engine.VersionNbt;
import com.welvano.recipe.EncodedRecipe;
import com.tom.storagemod.block.entity.StorageTerminalBlockEntity;
import com.tom.storagemod.inventory.IInventoryAccess;
import com.tom.storagemod.menu.StorageTerminalMenu;
import com.tom.storagemod.network.NetworkHandler;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds crafting requests to TSS's Storage Terminal UI without replacing TSS's
 * networked inventory provisioner or menu sync.
 */
@Mixin(value = StorageTerminalMenu.class, remap = false)
public abstract class StorageTerminalMenuMixin {

	/**
	 * Shadowed from the menu: the terminal block entity and the viewing player's inventory, whose
	 * player receives all replies.
	 */
	@Shadow protected StorageTerminalBlockEntity te;
	@Shadow protected Inventory pinv;

	/**
	 * Counts broadcastChanges calls down. It starts at 0, so the first call syncs and resets it to
	 * 10; after that, every tenth call reaches 0 and syncs again.
	 */
	@Unique private int fabricate$syncCooldown;
	/**
	 * Item being planned, always stored with count 1 because the quantity lives in
	 * fabricate$amount; while non-empty, each recipe sync also refreshes the preview.
	 */
	@Unique private ItemStack fabricate$target = ItemStack.EMPTY;
	@Unique private int fabricate$amount;
	/**
	 * Client-supplied number echoed unchanged in every preview reply.
	 */
	@Unique private int fabricate$request;
	/**
	 * Null lets the next preview select the first recipe that outputs the target; once set, it
	 * stays until the next request replaces it.
	 */
	@Unique private UUID fabricate$recipeId;
	/**
	 * Per-step order limit override; 0 leaves the limits the calculator produced.
	 */
	@Unique private int fabricate$attemptLimit;

	@Inject(method = "broadcastChanges", remap = true, at = @At("HEAD"))
	private void fabricate$onBroadcastChanges(CallbackInfo ci) {
		if (te == null || te.getLevel() == null || te.getLevel().isClientSide() || !(pinv.player instanceof ServerPlayer sp)) return;
		if (--fabricate$syncCooldown > 0) return;
		fabricate$syncCooldown = 10;
		CompoundTag sync = new CompoundTag();
		ListTag recipes = new ListTag();
		for (EncodedRecipe recipe : CraftingNetwork.recipes(te.getLevel(), te.getBlockPos())) {
			recipes.add(recipe.save(te.getLevel().registryAccess()));
		}
		sync.put("fabricate_recipes", recipes);
		NetworkHandler.sendTo(sp, sync);
		// Re-planning here keeps the shown plan in step with storage changes without the client
		// asking again.
		if (!fabricate$target.isEmpty()) fabricate$preview(false);
	}

@Unique
private void fabricate$preview(boolean order) {
	// Both replies and orders need a server player whose menu is still valid; otherwise nothing is
	// planned or sent.
	if (!(pinv.player instanceof ServerPlayer sp) || !((StorageTerminalMenu)(Object)this).stillValid(sp)) return;
	Level level = te.getLevel(); BlockPos pos = te.getBlockPos();
	IInventoryAccess access = ((StorageTerminalAccessor) te).fabricate$getInventory().getAccess(level, pos);
	List<EncodedRecipe> recipes = CraftingNetwork.recipes(level, pos);
	List<EncodedRecipe> options = recipes.stream().filter(r -> r.producesOutput(fabricate$target)).toList();
	if (fabricate$recipeId == null && !options.isEmpty()) fabricate$recipeId = options.getFirst().getId();
	// False when the remembered recipe id no longer outputs the target, for example after its
	// provider is removed.
	boolean recipeValid = options.stream().anyMatch(r -> r.getId().equals(fabricate$recipeId));
	com.welvano.engine.NetworkAddress terminalOwner = CraftingNetwork.owner(level, pos);
	// Fluids are looked up from the terminal's owning network, or from the terminal's own address
	// when it has no owner.
	CraftingPlan plan = new CraftingDAGCalculator(level, access, recipes, List.of())
		.withFluids(terminalOwner == null ? com.welvano.engine.NetworkAddress.of(level, pos) : terminalOwner)
		.calculate(fabricate$target, fabricate$amount, fabricate$recipeId);
	if (fabricate$attemptLimit > 0) for (CraftingStep step : plan.getSteps()) step.setOrderLimit(fabricate$attemptLimit);
	String problem = CraftingNetwork.hardwareProblem(level, pos, plan);
	// Later checks win: a missing recipe overrides a plan problem, which overrides a hardware
	// problem.
	if (!plan.getProblem().isEmpty()) problem = plan.getProblem();
	if (!recipeValid) problem = "Selected recipe is no longer available";
	boolean ready = recipeValid && problem.isEmpty() && plan.isPossible();
	// On order, hand the plan to the processing manager of the owning network.
	boolean submitted = false;
	if (order && ready) {
		com.welvano.engine.NetworkAddress bindingOwner = CraftingNetwork.owner(level, pos);
		// The task counts as accepted only when the terminal has an owner and startTask returns
		// non-null; a null owner or a null task becomes a retry message.
		submitted = bindingOwner != null && CraftingNetwork.manager(level, bindingOwner).startTask(plan, access, bindingOwner.level(level), bindingOwner.pos()) != null;
		if (!submitted) { ready = false; problem = "Storage changed; try again"; }
	}
	CompoundTag msg = new CompoundTag(); msg.putBoolean("fabricate_preview", true);
	ListTag list = new ListTag();
	for (EncodedRecipe r : options) {
		CompoundTag c = new CompoundTag(); c.store("id", UUIDUtil.CODEC, r.getId());
		// Label shows at most four distinct non-empty input names, joined by commas.
		String in = r.getInputs().stream().filter(s -> !s.isEmpty()).map(s -> s.getHoverName().getString()).distinct().limit(4).collect(java.util.stream.Collectors.joining(", "));
		c.putString("label", (r.isMachine()?"Machine: ":"Crafting: ") + in);
		String chanceDetails = "";
		// Worked values: chance 0.25 shows as "25.0%", and windowTicks 100 shows as "window 5.0s"
		// at 20 ticks per second.
		if (r.isStochastic()) chanceDetails = "\nChance outputs: " + r.getOutputPorts().stream().flatMap(p -> java.util.stream.IntStream.range(0,p.items().size()).mapToObj(i -> p.items().get(i).getHoverName().getString() + " " + (p.products().get(i).chance()*100D) + "%" + (p.products().get(i).requestable()?"":" (collect only)"))).collect(java.util.stream.Collectors.joining(", ")) + "\nCompletion: " + r.getMachineOutputs().completion + "; window " + (r.getMachineOutputs().windowTicks/20D) + "s";
		c.putString("details", r.getName()+" | "+in+(r.isMachine()?" | "+r.getInputNodeName()+" -> "+r.getOutputNodeName():"")+chanceDetails); list.add(c);
	}
	msg.put("recipes", list);
	if (fabricate$recipeId != null) msg.store("selectedRecipe", UUIDUtil.CODEC, fabricate$recipeId);
	// "submitted" says an order was asked for, while "accepted" says a task actually started.
	msg.putInt("request", fabricate$request); msg.putBoolean("ready", ready); msg.putBoolean("accepted", submitted); msg.putBoolean("submitted", order); msg.putString("problem", problem); msg.putBoolean("materials", plan.isPossible()); msg.putInt("steps", plan.getSteps().size());
	List<CraftingStep> demands = plan.getSteps().stream().filter(CraftingStep::isDemand).toList();
	msg.putBoolean("stochastic", !demands.isEmpty());
	// Largest attempt limit among chance steps, or 0 when there are none.
	msg.putInt("attemptLimit", demands.stream().mapToInt(CraftingStep::getAttemptLimit).max().orElse(0));
	ListTag lines = new ListTag();
	List<CraftingStep> visible = demands.stream().limit(12).toList();
	for (CraftingStep demand : visible) {
		// Expected attempts, rounded up: required 10 with a mean yield of 0.25 per attempt gives
		// 40.
		int attemptsPerOrder = (int)java.lang.Math.ceil(demand.getRequired() / demand.getPattern().meanYield(demand.getDemand()));
		lines.add(StringTag.valueOf("Average: " + attemptsPerOrder + " attempts for " + demand.getDemand().getHoverName().getString()));
		// The long casts keep attempts times input count from overflowing int; "max" uses the
		// step's attempt limit in place of the average.
		for (ItemStack in : demand.getPattern().getInputs().stream().filter(s -> !s.isEmpty()).limit(8).toList()) lines.add(StringTag.valueOf("Average input: " + ((long)attemptsPerOrder*in.getCount()) + "x " + in.getHoverName().getString() + "; max " + ((long)demand.getAttemptLimit()*in.getCount())));
	}
	if (demands.size() > visible.size()) lines.add(StringTag.valueOf("Plus " + (demands.size()-visible.size()) + " other chance operations"));
	if (!demands.isEmpty()) lines.add(StringTag.valueOf("Reserved now: first attempts and fixed prerequisites"));
	// A possible plan lists its raw totals, an impossible one what is missing. At most 3 item
	// lines and 6 fluid lines are added.
	java.util.Map<com.welvano.engine.ItemStackKey, Long> itemsMap = plan.isPossible() ? plan.getRawItemsNeeded() : plan.getMissingItems();
	itemsMap.entrySet().stream().limit(3).forEach(e -> lines.add(StringTag.valueOf(e.getValue() + "x " + e.getKey().getStack().getHoverName().getString())));
	java.util.Map<com.welvano.fluid.FluidKey, Long> fluidsMap = plan.isPossible() ? plan.getRawFluidsNeeded() : plan.getMissingFluids();
	fluidsMap.entrySet().stream().limit(6).forEach(e -> lines.add(StringTag.valueOf(new com.welvano.fluid.FluidAmount(e.getKey(), e.getValue()).display())));
	msg.put("lines", lines);
	NetworkHandler.sendTo(sp, msg);
	// Cleared only after the reply is sent, so the client still sees the accepted plan.
	if (submitted) fabricate$target = ItemStack.EMPTY;
}
	@Inject(method = "receive", at = @At("HEAD"), cancellable = true)
	private void fabricate$onReceive(ValueInput input, CallbackInfo ci) {
		// Unreadable input becomes an empty tag, which has no fabricate key and is passed on to
		// the menu's own handler.
		CompoundTag msg = input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new);
		if (!msg.contains("fabricate_order") && !msg.contains("fabricate_preview") && !msg.contains("fabricate_close")) return;
		ci.cancel(); // Fabricate owns its protocol; TSS must never try to decode it.
		if (te == null || te.getLevel() == null || te.getLevel().isClientSide()) return;
		// Closing clears only the target; the other fields are overwritten by the next request.
		if (msg.contains("fabricate_close")) { fabricate$target = ItemStack.EMPTY; return; }
		int amount = msg.getIntOr("amount", 0);
		ItemStack target = VersionNbt.stack(te.getLevel().registryAccess(), msg.getCompoundOrEmpty("target"));
		// Empty targets, amounts outside 1..9999 and attempt limits outside 0..20000 (0 means no
		// override) are dropped with no reply, before anything of the request is stored.
		int limit = msg.getIntOr("attemptLimit", 0);
		if (target.isEmpty() || amount < 1 || amount > 9999 || limit < 0 || limit > 20000) return;
		fabricate$target = target.copyWithCount(1); fabricate$amount = amount;
		// An absent or undecodable recipe id resets the selection to automatic.
		fabricate$recipeId = msg.read("recipe", UUIDUtil.CODEC).isPresent() ? msg.read("recipe", UUIDUtil.CODEC).orElseThrow() : null;
		fabricate$attemptLimit = limit; fabricate$request = msg.getIntOr("request", 0);
		// The presence of the fabricate_order key decides between a plain preview and an order.
		fabricate$preview(msg.contains("fabricate_order"));
	}
}
