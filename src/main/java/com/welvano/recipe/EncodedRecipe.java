/*
 * Models one saved recipe pattern. It is either a crafting-table grid with a primary output, or a
 * machine recipe whose ingredients, products and fluids are split into route groups (Port), each
 * naming a node. Machine recipes keep flat input and output lists alongside their port lists. When
 * no ports are stored, the getters build a single port from the legacy node names and the flat
 * lists, and outputProblem checks that both views hold the same item totals. samePattern compares
 * content, while equals and hashCode use only the id; save and load round-trip the recipe through
 * NBT, and the buffer methods send that same tag.
 */
package com.welvano.recipe;

import com.welvano.engine.InventoryPersistence;
import com.welvano.engine.ItemStackKey;
import com.welvano.engine.VersionNbt;
import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class EncodedRecipe {

    public enum Type { CRAFTING_TABLE, MACHINE_PROCESSING }

    /**
     * Caps the input port count checked by outputProblem and the number of groups loadPorts reads
     * from each saved list; times MAX_GROUP_SIZE it also caps the loaded input size at 72.
     */
    private static final int MAX_PORTS = 8;
    /**
     * Upper bound on item stacks and on fluid entries per port, enforced by outputProblem.
     */
    private static final int MAX_GROUP_SIZE = 9;

    /** Saved route group: a node with its items, per-item match rules, product rules and fluids. */
    public record Port(String node, List<ItemStack> items, List<String> rules, List<MachineOutputs.Rule> products, List<FluidAmount> fluids) {
            /**
             * Takes no fluids; the compact constructor still realigns rules and products to the
             * non-empty items.
             */
            public Port(String node, List<ItemStack> items, List<String> rules, List<MachineOutputs.Rule> products) {
                this(node, items, rules, products, List.of());
            }
            /** The flag only selects this fluid overload; all item products are guaranteed. */
            public Port(String node,List<ItemStack>items,List<FluidAmount>fluids,boolean ignored){this(node,items,List.of(),Collections.nCopies(items.size(),MachineOutputs.Rule.GUARANTEED),fluids);}
            /**
             * Every kept item gets the empty rule "" and a guaranteed product.
             */
            public Port(String node, List<ItemStack> items) {
                this(node, items, Collections.nCopies(items.size(), ""));
            }
            /**
             * Gives every item a guaranteed product, whatever rules are passed.
             */
            public Port(String node,List<ItemStack>items,List<String>rules){this(node,items,rules,Collections.nCopies(items.size(),MachineOutputs.Rule.GUARANTEED));}
            /**
             * Keeps only non-empty stacks, each copied, and realigns rules and products to them by
             * original index; a missing rule becomes "" and a missing product GUARANTEED. For
             * example, items [A, empty, B] with rules ["x"] give items [A, B] and rules ["x", ""].
             * All four lists become unmodifiable, and List.copyOf throws on null elements. Fluids
             * are not filtered.
             */
            public Port{ArrayList<ItemStack>keptItems=new ArrayList<>();ArrayList<String>keptRules=new ArrayList<>();ArrayList<MachineOutputs.Rule>keptProducts=new ArrayList<>();for(int x=0;x<items.size();x++)if(!items.get(x).isEmpty()){keptItems.add(items.get(x).copy());keptRules.add(x<rules.size()?rules.get(x):"");keptProducts.add(x<products.size()?products.get(x):MachineOutputs.Rule.GUARANTEED);}fluids=List.copyOf(fluids);items=List.copyOf(keptItems);rules=List.copyOf(keptRules);products=List.copyOf(keptProducts);}
            /**
             * True only when the port has neither items nor fluids; outputProblem uses this to
             * reject recipes whose every group is blank.
             */
            public boolean empty() {
                return items.isEmpty() && fluids.isEmpty();
            }
        }
    /**
     * Per-slot rules for the flat input list; it may be shorter than inputs, with missing entries
     * read as "".
     */
    private final List<String> inputRules = new ArrayList<>();
    /**
     * A machine recipe with stored ports reports its ports' rules in port order. Otherwise it
     * returns one rule per input slot: a 9-slot grid with two saved rules yields those two and
     * seven "".
     */
    public List<String> getInputRules() {
        if (isMachine() && !inputPorts.isEmpty()) return inputPorts.stream().flatMap(p -> p.rules().stream()).toList();
        return IntStream.range(0, inputs.size()).mapToObj(i -> i < inputRules.size() ? inputRules.get(i) : "").toList();
    }

    /**
     * Pads with "" up to the slot first, so setting slot 4 on an empty list creates five entries.
     * A negative slot throws from List.set.
     */
    public void setInputRule(int slot, String rule) {
        while (inputRules.size() <= slot) inputRules.add("");
        inputRules.set(slot, rule);
    }

    /**
     * Builds a new recipe in which the player's chosen stacks replace the saved ingredients,
     * keeping the same id, name and outputs.
     */
    public EncodedRecipe withResolvedInputs(NonNullList<ItemStack> selected) {
        if (isMachine()) {
            ArrayList<Port> routed = new ArrayList<>();
            int used = 0;
            // Empty selections are dropped, so the positions of the chosen stacks do not matter
            // here, only their order.
            List<ItemStack> nonEmpty = selected.stream().filter(stack -> !stack.isEmpty()).toList();
            for (Port port : getInputPorts()) {
                // Selections are dealt out in order, each port taking as many as its saved item
                // count. Ports of 2 and 3 items given a..e get [a, b] and [c, d, e], and too few
                // selections make subList throw. The new ports drop their match rules and keep
                // their products and fluids.
                routed.add(new Port(port.node(), nonEmpty.subList(used, used + port.items().size()),
                        List.of(), port.products(), port.fluids()));
                used += port.items().size();
            }
            EncodedRecipe resolved = routed(id, name, routed, getOutputPorts());
            resolved.machineOutputs = machineOutputs.copy();
            return resolved;
        }
        // The selected list itself becomes the new recipe's grid, slot positions kept. Input rules
        // are not carried over, so the result reports "" for every slot.
        EncodedRecipe resolved = crafting(id, name, selected, output.copy());
        resolved.setCraftingRecipeId(craftingRecipeId);
        return resolved;
    }

    /**
     * Writes rules in order, one string tag per entry, so loadRules restores the same indexes.
     */
    private static ListTag saveRules(List<String> rules) {
        ListTag tag = new ListTag();
        rules.forEach(rule -> tag.add(StringTag.valueOf(rule)));
        return tag;
    }

    /**
     * Any entry that is not a string is read back as "".
     */
    private static List<String> loadRules(ListTag tag) {
        return IntStream.range(0, tag.size()).mapToObj(i -> tag.getStringOr(i, "")).toList();
    }
    /**
     * Empty port lists mean the recipe uses the single legacy port built from the node names and
     * flat lists.
     */
    private final List<Port> inputPorts = new ArrayList<>();
    private final List<Port> outputPorts = new ArrayList<>();
    /**
     * With no stored ports, one port is built from the legacy node name and the flat list, and its
     * empties are dropped. Stored ports come back as an unmodifiable copy, so changes go through
     * routed or renameNode.
     */
    public List<Port> getInputPorts() { return inputPorts.isEmpty() ? List.of(new Port(inputNodeName, inputs)) : List.copyOf(inputPorts); }
    public List<Port> getOutputPorts() { return outputPorts.isEmpty() ? List.of(new Port(outputNodeName, getOutputs())) : List.copyOf(outputPorts); }
    /**
     * Flattens the input ports into inputs and the output ports into primary and extra outputs,
     * uses each list's first node as the legacy node name, then stores both port lists. An empty
     * ins or outs throws from getFirst.
     */
    public static EncodedRecipe routed(UUID id, String label, List<Port> ins, List<Port> outs) {
        NonNullList<ItemStack> flat = NonNullList.create();
        ins.forEach(p -> flat.addAll(p.items())); List<ItemStack> out = outs.stream().flatMap(p -> p.items().stream()).toList();
        EncodedRecipe r = machine(id, label, ins.getFirst().node(), outs.getFirst().node(), flat, out); r.inputPorts.addAll(ins); r.outputPorts.addAll(outs); return r; }
    /**
     * Ports are immutable records, so each matching port is replaced by a rebuilt one. The legacy
     * node name is also renamed, keeping the synthesized single port in step.
     */
    public void renameNode(boolean input, String oldName, String newName) {
        List<Port> ports = input ? inputPorts : outputPorts;
        for (int i = 0; i < ports.size(); i++) if (ports.get(i).node().equals(oldName))
            ports.set(i, new Port(newName, ports.get(i).items(), ports.get(i).rules(), ports.get(i).products(), ports.get(i).fluids()));
        if (input && inputNodeName.equals(oldName)) inputNodeName = newName;
        if (!input && outputNodeName.equals(oldName)) outputNodeName = newName;
    }
    /**
     * Only stored ports are written; a recipe relying on the synthesized port saves empty lists
     * and rebuilds that port from the flat lists after load.
     */
    private static ListTag savePorts(List<Port> source, HolderLookup.Provider registries) { ListTag list=new ListTag(); for(var p:source){CompoundTag t=new CompoundTag(); t.putString("Node",p.node()); t.put("Fluids",FluidAmount.saveAll(p.fluids())); t.put("Items",InventoryPersistence.save(p.items(),registries)); t.put("Rules",saveRules(p.rules()));ListTag products=new ListTag();p.products().forEach(r->products.add(r.save()));t.put("Products",products); list.add(t);} return list; }
    /**
     * Missing fields load as empty lists or "", and the Port constructor realigns any short rule
     * or product list to the loaded items.
     */
    private static void loadPorts(ListTag tag, List<Port> target, HolderLookup.Provider registries) { for(int i=0;i<Math.min(MAX_PORTS, tag.size());i++){CompoundTag t=tag.getCompoundOrEmpty(i); ArrayList<ItemStack>items=new ArrayList<>(); InventoryPersistence.load(t.getListOrEmpty("Items"),items,registries);ListTag productTags=t.getListOrEmpty("Products");ArrayList<MachineOutputs.Rule>products=new ArrayList<>();for(int r=0;r<productTags.size();r++)products.add(MachineOutputs.Rule.load(productTags.getCompoundOrEmpty(r)));target.add(new Port(t.getStringOr("Node",""), items,loadRules(t.getListOrEmpty("Rules")),products, FluidAmount.loadAll(t.getListOrEmpty("Fluids")))); } }
    /**
     * Sums item counts per node, merging ports that share a node: two "A" ports holding 2 and 3 of
     * one item give A to {item: 5}. The TreeMap orders nodes by name.
     */
    private static java.util.Map<String, java.util.Map<ItemStackKey, Long>> routes(List<Port> groups) { var result=new TreeMap<String,java.util.Map<ItemStackKey,Long>>(); for(var g:groups)for(var e:totals(g.items()).entrySet())result.computeIfAbsent(g.node(),__->new HashMap<>()).merge(e.getKey(),e.getValue(),Long::sum);return result; }

    /**
     * Chance model for machine products, read alongside the output ports; crafting recipes keep it
     * but never consult it.
     */
    private MachineOutputs machineOutputs = new MachineOutputs();
    public MachineOutputs getMachineOutputs(){return machineOutputs;}
    /**
     * Stores a copy, so later edits to the caller's model do not reach this recipe.
     */
    public void setMachineOutputs(MachineOutputs model){machineOutputs=model.copy();}
    public boolean isStochastic(){return isMachine()&&machineOutputs.stochastic(getOutputPorts());}
    /**
     * For crafting recipes this is the plain count sum: outputs of 4 and 2 of the same item give
     * 6.
     */
    public double meanYield(ItemStack target){return isMachine()?machineOutputs.yieldOf(getOutputPorts(),target):getOutputs().stream().filter(s->ItemStack.isSameItemSameComponents(s,target)).mapToInt(ItemStack::getCount).sum();}
    public List<FluidAmount> getFluidInputs() { return getInputPorts().stream().flatMap(p -> p.fluids().stream()).toList(); }
    public List<FluidAmount> getFluidOutputs() { return getOutputPorts().stream().flatMap(p -> p.fluids().stream()).toList(); }
    public boolean hasFluids() { return !getFluidInputs().isEmpty() || !getFluidOutputs().isEmpty(); }
    /**
     * Sums matching output fluid amounts with addExact, so an overflowing total throws
     * ArithmeticException instead of wrapping.
     */
    public long fluidYield(FluidKey key) { return getFluidOutputs().stream().filter(v -> v.key().equals(key)).mapToLong(FluidAmount::amount).reduce(0L, Math::addExact); }
    /**
     * Same shape as routes, per node and fluid key; overflowing amounts throw from addExact.
     */
    private static java.util.Map<String, java.util.Map<FluidKey, Long>> fluidRoutes(List<Port> ports) {
        TreeMap<String, java.util.Map<FluidKey, Long>> result = new TreeMap<>();
        for (Port p : ports) for (FluidAmount v : p.fluids()) result.computeIfAbsent(p.node(), __ -> new HashMap<>()).merge(v.key(), v.amount(), Math::addExact);
        return result;
    }
    /**
     * Returns the first problem found, in a fixed order, or "" when all pass. The order runs:
     * missing content, bad fluids, fluid products with chance items, input groups beyond 8 ports,
     * 9 stacks or counts outside 1 to 64, port totals differing from the flat lists, then the
     * output model's own check. Crafting recipes always pass.
     */
    public String outputProblem(){if(!isMachine())return"";if(getInputPorts().isEmpty()||getOutputPorts().isEmpty()||getInputPorts().stream().allMatch(Port::empty)||getOutputPorts().stream().allMatch(Port::empty))return"Add machine ingredients and products";if(Stream.concat(getInputPorts().stream(),getOutputPorts().stream()).anyMatch(p->p.fluids().size()>MAX_GROUP_SIZE||p.fluids().stream().anyMatch(fluid->!fluid.valid())))return"Invalid fluid quantity or saved fluid unit";if(!getFluidOutputs().isEmpty()&&isStochastic())return"Fluid products currently require guaranteed item products";if(getInputPorts().size()>MAX_PORTS||getInputPorts().stream().anyMatch(p->p.items().size()>MAX_GROUP_SIZE||p.items().stream().anyMatch(stack->stack.getCount()<1||stack.getCount()>64)))return"Invalid machine input groups";if(!totals(getInputPorts().stream().flatMap(p->p.items().stream()).toList()).equals(totals(inputs)))return"Saved input routes do not match the ingredients";if(!totals(getOutputPorts().stream().flatMap(p->p.items().stream()).toList()).equals(totals(getOutputs())))return"Saved output routes do not match the products";return machineOutputs.validate(getOutputPorts());}
    /** Outputs with a positive mean yield. */
    public List<ItemStack> getRequestableOutputs(){return getOutputs().stream().filter(this::producesOutput).toList();}
    /**
     * Builds an independent copy: machine ports are rebuilt, so their stacks are copied, and a
     * synthesized port becomes a stored one. A crafting copy starts with an empty growable list,
     * then receives copies of every grid stack with its rules and recipe id.
     */
    public EncodedRecipe snapshot(){EncodedRecipe r=isMachine()?routed(id,name,getInputPorts().stream().map(p->new Port(p.node(),p.items(),p.rules(),p.products(),p.fluids())).toList(),getOutputPorts().stream().map(p->new Port(p.node(),p.items(),p.rules(),p.products(),p.fluids())).toList()):crafting(id,name,NonNullList.create(),output.copy());if(!isMachine()){inputs.forEach(s->r.inputs.add(s.copy()));r.inputRules.addAll(inputRules);r.craftingRecipeId=craftingRecipeId;}r.machineOutputs=machineOutputs.copy();return r;}
    /**
     * Optional id of the matched crafting recipe; null means none, and it takes part in
     * samePattern.
     */
    private Identifier craftingRecipeId;public Identifier getCraftingRecipeId(){return craftingRecipeId;}public void setCraftingRecipeId(Identifier id){craftingRecipeId=id;}

    private final UUID id;
    private Type type;
    private String name;
    private String inputNodeName;
    private String outputNodeName;
    /**
     * Flat ingredient list; for crafting it is the grid, with positions used as saved slots.
     */
    private final net.minecraft.core.NonNullList<ItemStack> inputs;
    private ItemStack output;
    /**
     * Products after the primary output, never holding empty stacks when built through machine or
     * load.
     */
    private final List<ItemStack> extraOutputs = new ArrayList<>();

    /**
     * Null arguments fall back to a fresh random id, crafting type, the name "Recipe", empty node
     * names, a 9-slot empty grid and an empty output.
     */
    public EncodedRecipe(UUID id, Type type, String name, String inputNodeName, String outputNodeName, net.minecraft.core.NonNullList<ItemStack> inputs, ItemStack output) {
        this.id = id != null ? id : UUID.randomUUID();
        this.type = type != null ? type: Type.CRAFTING_TABLE;
        this.name = name != null ? name : "Recipe";
        this.inputNodeName = inputNodeName != null ? inputNodeName : "";
        this.outputNodeName = outputNodeName != null ? outputNodeName : "";
        this.inputs = inputs != null ? inputs : net.minecraft.core.NonNullList.withSize(9, ItemStack.EMPTY);
        this.output = output != null ? output : ItemStack.EMPTY;
    }

    public static EncodedRecipe crafting(UUID id, String name, net.minecraft.core.NonNullList<ItemStack> inputs, ItemStack output) {
        return new EncodedRecipe(id, Type.CRAFTING_TABLE, name, "", "", inputs, output);
    }

    public static EncodedRecipe machine(UUID id, String name, String inputNodeName, String outputNodeName, net.minecraft.core.NonNullList<ItemStack> inputs, ItemStack output) {
        return new EncodedRecipe(id, Type.MACHINE_PROCESSING, name, inputNodeName, outputNodeName, inputs, output);
    }

    /**
     * The first stack becomes the primary output even when empty, in which case output stays
     * empty; later empty stacks are skipped and the rest copied into extraOutputs.
     */
    public static EncodedRecipe machine(UUID id, String name, String inputNodeName, String outputNodeName, net.minecraft.core.NonNullList<ItemStack> inputs, List<ItemStack> outputs) {
        EncodedRecipe recipe = machine(id, name, inputNodeName, outputNodeName, inputs, outputs.isEmpty() ? ItemStack.EMPTY : outputs.getFirst().copy());
        for (int i = 1; i < outputs.size(); i++) if (!outputs.get(i).isEmpty()) recipe.extraOutputs.add(outputs.get(i).copy());
        return recipe;
    }

    /**
     * Returns a new list each call holding the recipe's own stacks, primary first when non-empty.
     */
    public List<ItemStack> getOutputs() {
        List<ItemStack> all = new ArrayList<>();
        if (!output.isEmpty()) all.add(output);
        all.addAll(extraOutputs);
        return all;
    }

    public UUID getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInputNodeName() {
        return inputNodeName;
    }

    public void setInputNodeName(String inputNodeName) {
        this.inputNodeName = inputNodeName;
    }

    public String getOutputNodeName() {
        return outputNodeName;
    }

    public void setOutputNodeName(String outputNodeName) {
        this.outputNodeName = outputNodeName;
    }

    /**
     * Returns the live list, so caller edits change this recipe directly.
     */
    public net.minecraft.core.NonNullList<ItemStack> getInputs() {
        return inputs;
    }

    public ItemStack getOutput() {
        return output;
    }

    public void setOutput(ItemStack output) {
        this.output = output;
    }

    public boolean isCraftingTable() {
        return type == Type.CRAFTING_TABLE;
    }

    public boolean isMachine() {
        return type == Type.MACHINE_PROCESSING;
    }

    public boolean producesOutput(ItemStack stack) {
        // A machine recipe whose first output was empty still produces its extraOutputs.
        if (stack.isEmpty() || getOutputs().isEmpty()) {
            return false;
        }
        return meanYield(stack) > 0;
    }

    /**
     * Compares content, ignoring id and name; each check returns false on the first difference.
     */
    public boolean samePattern(EncodedRecipe other) {
        // Only when both are machines: output chance models are compared by their saved tags, and
        // product rules port by port.
        if(isMachine()&&other.isMachine()&&(!machineOutputs.save().equals(other.machineOutputs.save())||!getOutputPorts().stream().map(Port::products).toList().equals(other.getOutputPorts().stream().map(Port::products).toList())))return false;
        if(!fluidRoutes(getInputPorts()).equals(fluidRoutes(other.getInputPorts()))||!fluidRoutes(getOutputPorts()).equals(fluidRoutes(other.getOutputPorts())))return false;
        if(!getInputRules().equals(other.getInputRules())||!Objects.equals(craftingRecipeId,other.craftingRecipeId))return false;
        // Two machines are compared by per-node item totals, so stack order within a node does not
        // matter.
        if (isMachine() && other.isMachine())
            return routes(getInputPorts()).equals(routes(other.getInputPorts())) && routes(getOutputPorts()).equals(routes(other.getOutputPorts()));
        // Any other pair must share a type; totals ignore slot positions, so a grid holding [A, B]
        // matches one holding [B, A].
        return type == other.type
                && inputNodeName.equals(other.inputNodeName)
                && outputNodeName.equals(other.outputNodeName)
                && totals(inputs).equals(totals(other.inputs))
                && totals(getOutputs()).equals(totals(other.getOutputs()));
    }

    /**
     * Empty stacks are skipped, and counts are summed as longs per item key.
     */
    private static Map<ItemStackKey, Long> totals(List<ItemStack> stacks) {
        HashMap<ItemStackKey, Long> result = new HashMap<>();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) result.merge(new ItemStackKey(stack), (long) stack.getCount(), Long::sum);
        }
        return result;
    }

    /**
     * Writes every field into one tag; MachineOutputs is written only for machine recipes and
     * Output only when non-empty.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.store("Id", UUID_CODEC, id);
        if (isMachine()) tag.put("MachineOutputs", machineOutputs.save());
        tag.putInt("InputSize", inputs.size());
        // Saves the rules as getInputRules reports them, so a grid gets one entry per slot, padded
        // with "".
        tag.put("InputRules", saveRules(getInputRules()));
        tag.put("InputPorts", savePorts(inputPorts, registries));
        tag.put("OutputPorts", savePorts(outputPorts, registries));
        if (craftingRecipeId != null) tag.putString("CraftingRecipe", craftingRecipeId.toString());
        tag.putString("Type", type.name());
        tag.putString("Name", name);
        tag.putString("InputNode", inputNodeName);
        tag.putString("OutputNode", outputNodeName);
        
        ListTag inputList = new ListTag();
        for (int i = 0; i < inputs.size(); i++) {
            ItemStack stack = inputs.get(i);
            if (!stack.isEmpty()) {
                // Only non-empty slots are written, each tagged with its index so load can put it
                // back in place.
                CompoundTag itemTag = (CompoundTag) VersionNbt.save(stack, registries);
                itemTag.putInt("Slot", i);
                inputList.add(itemTag);
            }
        }
        tag.put("Inputs", inputList);
        
        if (!output.isEmpty()) {
            tag.put("Output", VersionNbt.save(output, registries));
        }
        tag.put("ExtraOutputs", InventoryPersistence.save(extraOutputs, registries));
        return tag;
    }

    private static final com.mojang.serialization.Codec<UUID> UUID_CODEC = UUIDUtil.CODEC;

    /**
     * Rebuilds a recipe from a tag, tolerating missing or bad fields by falling back to defaults.
     */
    public static EncodedRecipe load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing or unreadable id gives the loaded recipe a fresh random id.
        UUID id = tag.read("Id", UUID_CODEC).isPresent() ? tag.read("Id", UUID_CODEC).orElseThrow() : UUID.randomUUID();
        Type type = Type.CRAFTING_TABLE;
        if (tag.contains("Type")) {
            try {
                // An unknown type name falls back to the crafting table.
                type = Type.valueOf(tag.getStringOr("Type", ""));
            } catch (IllegalArgumentException ex) {
                type = Type.CRAFTING_TABLE;
            }
        }

        String name = tag.getStringOr("Name", "");
        String inputNodeName = tag.getStringOr("InputNode", "");
        String outputNodeName = tag.getStringOr("OutputNode", "");
        // A missing size means the 9-slot grid. The size is capped at MAX_PORTS times
        // MAX_GROUP_SIZE (72), and crafting recipes get at least 9 slots. For example, a saved
        // 100 becomes 72, and a saved 4 for crafting becomes 9.
        int savedInputSize = tag.contains("InputSize") ? tag.getIntOr("InputSize", 0) : 9;
        int minInputSize = type == Type.CRAFTING_TABLE ? 9 : 0;
        net.minecraft.core.NonNullList<ItemStack> inputs = net.minecraft.core.NonNullList.withSize(Math.max(minInputSize, Math.min(MAX_PORTS * MAX_GROUP_SIZE, savedInputSize)), ItemStack.EMPTY);
        
        ListTag inputList = tag.getListOrEmpty("Inputs");
        for(int i = 0; i < inputList.size(); i++) {
            CompoundTag itemTag = inputList.getCompoundOrEmpty(i);
            // A stack without Slot goes to slot 0; slots outside the sized list are skipped.
            int slot = itemTag.getIntOr("Slot", 0);
            ItemStack stack = VersionNbt.stack(registries, itemTag);
            if (slot >= 0 && slot < inputs.size()) {
                inputs.set(slot, stack);
            }
        }
        
        ItemStack output = ItemStack.EMPTY;
        if (tag.contains("Output")) {
            output = VersionNbt.stack(registries, tag.getCompoundOrEmpty("Output"));
        }

        EncodedRecipe recipe = new EncodedRecipe(id, type, name, inputNodeName, outputNodeName, inputs, output);
        recipe.machineOutputs = MachineOutputs.load(tag.getCompoundOrEmpty("MachineOutputs"));
        // More than MAX_PORTS saved groups marks the output model invalid, and loadPorts then
        // keeps only the first MAX_PORTS.
        if (tag.getListOrEmpty("InputPorts").size() > MAX_PORTS || tag.getListOrEmpty("OutputPorts").size() > MAX_PORTS)
            recipe.machineOutputs.invalidate("Too many saved route groups");
        recipe.inputRules.addAll(loadRules(tag.getListOrEmpty("InputRules")));
        String saved = tag.getStringOr("CraftingRecipe", "");
        // A blank value or the bare "minecraft:" means no recipe id; text that tryParse cannot
        // parse also yields null.
        recipe.craftingRecipeId = saved.isBlank() || saved.equals("minecraft:") ? null : Identifier.tryParse(saved);
        // Ports are loaded after the flat lists and are not cross-checked here; outputProblem
        // reports any mismatch.
        loadPorts(tag.getListOrEmpty("InputPorts"), recipe.inputPorts, registries);
        loadPorts(tag.getListOrEmpty("OutputPorts"), recipe.outputPorts, registries);
        InventoryPersistence.load(tag.getListOrEmpty("ExtraOutputs"), recipe.extraOutputs, registries);
        return recipe;
    }

    /**
     * Sends the full NBT form, so both sides share one format.
     */
    public void writeToBuf(RegistryFriendlyByteBuf buf) {
        buf.writeNbt(this.save(buf.registryAccess()));
    }

    /**
     * A null tag means nothing usable was sent and is rejected before load runs.
     */
    public static EncodedRecipe readFromBuf(RegistryFriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        if (tag == null) throw new IllegalArgumentException("Missing recipe");
        return load(tag, buf.registryAccess());
    }

    /**
     * Identity is the id alone: two recipes with the same id are equal even if their items differ,
     * so samePattern is the content comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EncodedRecipe that = (EncodedRecipe) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
