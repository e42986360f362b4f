/*
 * A mutable, named processing template: a UUID identity, input and output node names, and input
 * and output stack lists. It has two serialized forms. NBT for persistence drops empty stacks on
 * both save and load, while the network buffer encodes every stack, empty ones included, through
 * the optional codec. The two forms therefore differ in whether blank slot positions survive.
 * Equality and hashing use only the UUID.
 */
package com.welvano.recipe;

import com.welvano.engine.VersionNbt;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/** Named processing template mapping input stacks to output stacks between two nodes. */
public class ProcessingRecipe {
    /**
     * This is the sole basis of equals and hashCode, so two recipes with the same id but different
     * contents compare equal.
     */
    private final UUID id;
    private String name;
    private String inputNodeName;
    private String outputNodeName;
    /**
     * These list references are final, but their contents change through the getters.
     */
    private final NonNullList<ItemStack> inputs;
    private final NonNullList<ItemStack> outputs;

    public ProcessingRecipe(UUID id, String name, String inputNodeName, String outputNodeName,
                            NonNullList<ItemStack> inputs, NonNullList<ItemStack> outputs) {
        // Null arguments are replaced with defaults, so no field is ever null after construction.
        this.id = id != null ? id : UUID.randomUUID();
        this.name = name != null ? name : "New Recipe";
        this.inputNodeName = inputNodeName != null ? inputNodeName : "";
        this.outputNodeName = outputNodeName != null ? outputNodeName : "";
        this.inputs = inputs != null ? inputs : NonNullList.create();
        this.outputs = outputs != null ? outputs : NonNullList.create();
    }

    public static ProcessingRecipe createEmpty() {
        return new ProcessingRecipe(UUID.randomUUID(), "New Recipe", "", "", NonNullList.create(), NonNullList.create());
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getInputNodeName() { return inputNodeName; }
    public void setInputNodeName(String inputNodeName) { this.inputNodeName = inputNodeName; }
    public String getOutputNodeName() { return outputNodeName; }
    public void setOutputNodeName(String outputNodeName) { this.outputNodeName = outputNodeName; }
    /**
     * This returns the live list, so edits by callers change the recipe directly.
     */
    public NonNullList<ItemStack> getInputs() { return inputs; }
    public NonNullList<ItemStack> getOutputs() { return outputs; }

    /**
     * Matching compares the item and its components but ignores the count; an empty query never
     * matches.
     */
    public boolean producesOutput(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (ItemStack out : outputs) {
            if (ItemStack.isSameItemSameComponents(out, stack)) return true;
        }
        return false;
    }

    // --- Persistence (CompoundTag) ---
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.store("Id", UUIDUtil.CODEC, this.id);
        tag.putString("Name", this.name);
        tag.putString("InputNode", this.inputNodeName);
        tag.putString("OutputNode", this.outputNodeName);

        ListTag inputList = new ListTag();
        for (ItemStack in : inputs) {
            // Empty stacks are skipped, so saved lists hold only real stacks and slot gaps are
            // lost.
            if (!in.isEmpty()) inputList.add(VersionNbt.save(in, registries));
        }
        tag.put("Inputs", inputList);

        ListTag outputList = new ListTag();
        for (ItemStack out : outputs) {
            if (!out.isEmpty()) outputList.add(VersionNbt.save(out, registries));
        }
        tag.put("Outputs", outputList);

        return tag;
    }

    public static ProcessingRecipe load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing or unreadable Id gets a new random UUID, so such a tag yields a different
        // identity on every load.
        UUID id = tag.read("Id", UUIDUtil.CODEC).isPresent() ? tag.read("Id", UUIDUtil.CODEC).orElseThrow() : UUID.randomUUID();
        // A missing Name loads as an empty string rather than "New Recipe", because the
        // constructor only replaces null.
        String name = tag.getStringOr("Name", "");
        String inputNode = tag.getStringOr("InputNode", "");
        String outputNode = tag.getStringOr("OutputNode", "");

        NonNullList<ItemStack> inputs = NonNullList.create();
        ListTag inputList = tag.getListOrEmpty("Inputs");
        for (int i = 0; i < inputList.size(); i++) {
            ItemStack stack = VersionNbt.stack(registries, inputList.getCompoundOrEmpty(i));
            if (!stack.isEmpty()) inputs.add(stack);
        }

        NonNullList<ItemStack> outputs = NonNullList.create();
        ListTag outputList = tag.getListOrEmpty("Outputs");
        for (int i = 0; i < outputList.size(); i++) {
            ItemStack stack = VersionNbt.stack(registries, outputList.getCompoundOrEmpty(i));
            if (!stack.isEmpty()) outputs.add(stack);
        }

        return new ProcessingRecipe(id, name, inputNode, outputNode, inputs, outputs);
    }

    // --- Network (RegistryFriendlyByteBuf) ---
    public void writeToBuf(RegistryFriendlyByteBuf buf) {
        // The write order here must match the read order in readFromBuf field for field.
        buf.writeUUID(this.id);
        buf.writeUtf(this.name);
        buf.writeUtf(this.inputNodeName);
        buf.writeUtf(this.outputNodeName);
        
        buf.writeVarInt(inputs.size());
        // The optional codec accepts empty stacks, so blank slots keep their positions over the
        // network.
        for (ItemStack in : inputs) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, in);

        buf.writeVarInt(outputs.size());
        for (ItemStack out : outputs) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, out);
    }

    public static ProcessingRecipe readFromBuf(RegistryFriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        String name = buf.readUtf();
        String inputNode = buf.readUtf();
        String outputNode = buf.readUtf();

        // The count comes from the buffer and sets how many stacks are decoded.
        int inputCount = buf.readVarInt();
        NonNullList<ItemStack> inputs = NonNullList.create();
        for (int i = 0; i < inputCount; i++) inputs.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));

        int outputCount = buf.readVarInt();
        NonNullList<ItemStack> outputs = NonNullList.create();
        for (int i = 0; i < outputCount; i++) outputs.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));

        return new ProcessingRecipe(id, name, inputNode, outputNode, inputs, outputs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProcessingRecipe that = (ProcessingRecipe) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() { return Objects.hash(id); }
}
