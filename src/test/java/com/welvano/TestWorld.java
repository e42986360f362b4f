package com.welvano;

import com.tom.storagemod.Content;
import com.tom.storagemod.StorageMod;
import com.tom.storagemod.StorageModClient;
import com.tom.storagemod.block.entity.StorageTerminalBlockEntity;
import com.tom.storagemod.menu.StorageTerminalMenu;
import com.welvano.engine.VersionNbt;
import com.welvano.fabric.FabricateFabric;
import com.welvano.fabric.FabricateFabricClient;
import com.welvano.recipe.CraftingValidation;
import com.welvano.recipe.EncodedRecipe;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A stand-in world for the tests: the mod started as the Fabric loader starts it (once per JVM, the
 * registries being global), a server whose recipe data holds the vanilla stick recipe, and a storage
 * line along x: storage terminal, cable, connector, chest.
 */
public final class TestWorld {
    public static final BlockPos TERMINAL = new BlockPos(0, 64, 0), CABLE = new BlockPos(1, 64, 0), CONNECTOR = new BlockPos(2, 64, 0), CHEST = new BlockPos(3, 64, 0);
    private static boolean booted;

    public final MinecraftServer server;
    public final ServerLevel level;

    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        new StorageMod().onInitialize();
        new FabricateFabric().onInitialize();
        new StorageModClient().onInitializeClient();
        new FabricateFabricClient().onInitializeClient();
    }

    public TestWorld() {
        boot();
        RecipeManager recipes = new RecipeManager();
        recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace("stick")),
                new ShapedRecipe("sticks", CraftingBookCategory.MISC, ShapedRecipePattern.of(Map.of('#', Ingredient.of(Items.OAK_PLANKS)), "#", "#"), new ItemStack(Items.STICK, 4))));
        server = new MinecraftServer(RegistryAccess.EMPTY, recipes);
        level = server.overworld();
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T place(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return (T) level.getBlockEntity(pos);
    }

    /** The storage line, with the chest holding the given stacks. */
    public StorageTerminalBlockEntity storage(ItemStack... contents) {
        StorageTerminalBlockEntity terminal = place(TERMINAL, Content.STORAGE_TERMINAL);
        place(CABLE, Content.INVENTORY_CABLE);
        place(CONNECTOR, Content.INVENTORY_CONNECTOR);
        Container chest = place(CHEST, Blocks.CHEST);
        for (int i = 0; i < contents.length; i++) chest.setItem(i, contents[i]);
        return terminal;
    }

    /** A crafting pattern as the pattern terminal encodes it: the grid resolved against the recipe data. */
    public static EncodedRecipe crafting(TestWorld world, String name, NonNullList<ItemStack> grid) {
        CraftingValidation.Result match = CraftingValidation.resolve(world.level, grid);
        EncodedRecipe recipe = EncodedRecipe.crafting(UUID.randomUUID(), name, grid, match.output());
        recipe.setCraftingRecipeId(match.id());
        return recipe;
    }

    /** The sticks pattern: two planks in a column. */
    public static EncodedRecipe sticks(TestWorld world) {
        NonNullList<ItemStack> grid = NonNullList.withSize(9, ItemStack.EMPTY);
        grid.set(0, new ItemStack(Items.OAK_PLANKS));
        grid.set(3, new ItemStack(Items.OAK_PLANKS));
        return crafting(world, "Sticks", grid);
    }

    public int count(BlockPos pos, Item item) {
        Container container = (Container) level.getBlockEntity(pos);
        int n = 0;
        for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).is(item)) n += container.getItem(i).getCount();
        return n;
    }

    /** A player beside the storage line, joined by the stand-in client. */
    public ServerPlayer player() {
        ServerPlayer player = new ServerPlayer(level, "Steve");
        player.setPos(0.5, 65, 1.5);
        Minecraft.getInstance().join(player);
        return player;
    }

    /** Right-click on the block with an empty hand, as the game hands it to the block. */
    public InteractionResult use(BlockPos pos, ServerPlayer player) {
        return level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false));
    }

    public void tick(int ticks) { for (int i = 0; i < ticks; i++) server.tickServer(); }

    /** The player opens the storage terminal and, once the first tick has synced it, sends the order its craft modal sends. */
    public void order(ServerPlayer player, Item item, int amount, int attemptLimit) {
        use(TERMINAL, player);
        tick(1);
        sendOrder(item, amount, attemptLimit);
    }

    /** The order packet of the craft modal, from the client's open storage terminal, whatever the modal allows; attempt limit 0 is the pattern's own. */
    public static void sendOrder(Item item, int amount, int attemptLimit) {
        Minecraft mc = Minecraft.getInstance();
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("fabricate_order", true);
        tag.putInt("amount", amount);
        tag.putInt("attemptLimit", attemptLimit);
        tag.put("target", VersionNbt.save(new ItemStack(item), mc.level.registryAccess()));
        ((StorageTerminalMenu) mc.player.containerMenu).sendMessage(tag);
    }

    /** The text the open screen draws with exactly this label. */
    public static GuiGraphicsExtractor.Text shown(String label) {
        Minecraft mc = Minecraft.getInstance();
        return mc.frame(0, 0).texts.stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow(() -> new AssertionError(label + " not shown in\n" + mc.lastFrame.allText()));
    }
    /** Left-click on the text drawn with exactly this label; modifiers shift 1, alt 4. */
    public static void click(String label) { click(label, 0); }
    public static void click(String label, int modifiers) {
        GuiGraphicsExtractor.Text text = shown(label);
        Minecraft.getInstance().click(text.x() + 1, text.y() + 1, 0, modifiers);
    }
}
