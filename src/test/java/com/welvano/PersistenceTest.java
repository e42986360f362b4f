/*
 * Checks what survives a server reload or a broken block: running crafting and machine jobs,
 * recipe libraries kept in world data, and a legacy library archive. It also covers two networks
 * joined by a cable and a processing manager's old templates. Tests build a world with network(),
 * MachineNodeTest's helpers or legacySmelter(), start a job or edit a library, then reload and
 * look the block entities up again by position. terminal(), crafter() and manager() do that lookup
 * on every call, and ids() reduces pattern lists to ids for comparison.
 */
package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tom.storagemod.inventory.IInventoryAccess;
import com.welvano.block.entity.CrafterUnitBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.block.entity.ProcessingManagerBlockEntity;
import com.welvano.engine.CraftingDAGCalculator;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.ManagedNetworkInventory;
import com.welvano.engine.RecipeLibraries;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.MachineOutputs;
import com.welvano.recipe.ProcessingRecipe;
import com.welvano.registry.ModBlocks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

class PersistenceTest {
    /**
     * PATTERNS holds the terminal or manager, CRAFTER the crafter unit two blocks away along z,
     * and PROVIDER sits one block up between them.
     */
    static final BlockPos PATTERNS = new BlockPos(1, 64, 1), CRAFTER = new BlockPos(1, 64, -1), PROVIDER = new BlockPos(1, 65, 0);

    /** The storage line with 4 planks, a recipe provider, one crafter unit and a pattern terminal holding the sticks pattern. */
    static TestWorld network() {
        TestWorld world = new TestWorld();
        // Four planks are exactly what 8 sticks need: each craft turns 2 planks into 4 sticks, and
        // the job runs it twice.
        world.storage(new ItemStack(Items.OAK_PLANKS, 4));
        world.place(PROVIDER, ModBlocks.RECIPE_PROVIDER.get());
        world.place(CRAFTER, ModBlocks.CRAFTER_UNIT.get());
        PatternTerminalBlockEntity patterns = world.place(PATTERNS, ModBlocks.PATTERN_TERMINAL.get());
        // The save must succeed for the network to offer the sticks pattern.
        assertTrue(patterns.addOrUpdateRecipe(TestWorld.sticks(world)));
        return world;
    }

    /** Starts a job for 8 sticks (two crafting steps) as the storage terminal's order does, and runs one tick: the crafter takes the first step. */
    static void orderSticks(TestWorld world) {
        // Storage is reached through the network from the terminal's position, as an order placed
        // at a storage terminal does.
        IInventoryAccess access = CraftingNetwork.storage(world.level, PATTERNS, new ManagedNetworkInventory());
        // The plan is built from the patterns the network offers, for 8 sticks.
        var plan = new CraftingDAGCalculator(world.level, access, CraftingNetwork.recipes(world.level, PATTERNS), List.of()).calculate(new ItemStack(Items.STICK), 8);
        // A null result would mean the task was not started.
        assertTrue(terminal(world).getTaskManager().startTask(plan, access, world.level, PATTERNS) != null);
        world.tick(1);
        assertFalse(crafter(world).isIdle());
        // All four planks leave the chest within one tick: two are in the crafter for the first
        // step and two are held for the second, as the breaking test shows.
        assertEquals(0, world.count(TestWorld.CHEST, Items.OAK_PLANKS));
    }

    /**
     * Looked up on each call because a reload or a broken block replaces the block entity.
     */
    static PatternTerminalBlockEntity terminal(TestWorld world) { return (PatternTerminalBlockEntity) world.level.getBlockEntity(PATTERNS); }
    static CrafterUnitBlockEntity crafter(TestWorld world) { return (CrafterUnitBlockEntity) world.level.getBlockEntity(CRAFTER); }
    static List<UUID> ids(List<EncodedRecipe> recipes) { return recipes.stream().map(EncodedRecipe::getId).toList(); }

    @Test
    void aJobSavedWhileTheCrafterHoldsItsProductGoesOnAfterReload() {
        TestWorld world = network();
        orderSticks(world);
        CrafterUnitBlockEntity before = crafter(world);
        world.server.reload();
        // A different crafter object shows that the state checked below was loaded from saved
        // data.
        assertNotSame(before, crafter(world));
        assertFalse(crafter(world).isIdle());
        assertEquals(1, terminal(world).getTaskManager().getActiveTasks().size());
        // Sixty ticks let both steps finish: 8 sticks in the chest, no planks left and nothing
        // dropped.
        world.tick(60);
        assertTrue(terminal(world).getTaskManager().getActiveTasks().isEmpty());
        assertEquals(8, world.count(TestWorld.CHEST, Items.STICK));
        assertEquals(0, world.count(TestWorld.CHEST, Items.OAK_PLANKS));
        assertTrue(crafter(world).isIdle() && world.level.getDrops().isEmpty());
    }

    @Test
    void breakingTheCrafterMidJobDropsItsProductAndCancelsTheJob() {
        TestWorld world = network();
        orderSticks(world);
        // The crafter is removed while it holds the first step's four sticks.
        world.level.removeBlock(CRAFTER, false);
        assertEquals(1, world.level.getDrops().size());
        ItemStack dropped = world.level.getDrops().getFirst().stack();
        assertTrue(dropped.is(Items.STICK) && dropped.getCount() == 4, dropped.toString());
        // The drop falls at the centre of the removed block.
        assertEquals(Vec3.atCenterOf(CRAFTER), world.level.getDrops().getFirst().pos());
        // Within three ticks the job sees the lost crafter and is cancelled.
        world.tick(3);
        assertTrue(terminal(world).getTaskManager().getActiveTasks().isEmpty());
        // The second step's two planks were still held for the job: they go back to storage.
        assertEquals(2, world.count(TestWorld.CHEST, Items.OAK_PLANKS));
        assertEquals(0, world.count(TestWorld.CHEST, Items.STICK));

        // Breaking the pattern terminal instead drops what its job held; the crafter, left without an owner, delivers to storage.
        world = network();
        orderSticks(world);
        world.level.removeBlock(PATTERNS, false);
        assertEquals(1, world.level.getDrops().size());
        dropped = world.level.getDrops().getFirst().stack();
        // The terminal's drop is the two planks it held for the second step.
        assertTrue(dropped.is(Items.OAK_PLANKS) && dropped.getCount() == 2, dropped.toString());
        assertEquals(Vec3.atCenterOf(PATTERNS), world.level.getDrops().getFirst().pos());
        // Twenty ticks let the crafter finish and put its four sticks into storage; the second
        // step never runs.
        world.tick(20);
        assertEquals(4, world.count(TestWorld.CHEST, Items.STICK));
        assertTrue(crafter(world).isIdle());
    }

    @Test
    void librariesLiveInWorldDataAndALegacyArchiveIsImportedOnce() throws Exception {
        TestWorld world = new TestWorld();
        world.storage();
        world.place(PROVIDER, ModBlocks.RECIPE_PROVIDER.get());
        // The archive an older version kept beside the world: one library holding sticks, anchored at the pattern terminal.
        EncodedRecipe sticks = TestWorld.sticks(world);
        // Archive layout: a data tag with Libraries, mapping a library name to a tag holding its
        // Recipes list, and Anchors, mapping a dimension and packed position to a library name.
        CompoundTag library = new CompoundTag(), libraries = new CompoundTag(), anchors = new CompoundTag(), data = new CompoundTag(), file = new CompoundTag();
        ListTag saved = new ListTag();
        saved.add(sticks.save(world.level.registryAccess()));
        library.put("Recipes", saved);
        libraries.put("old", library);
        // The anchor key joins the dimension id with the terminal position packed as a long, tying
        // library old to the terminal placed below.
        anchors.putString("minecraft:overworld/" + PATTERNS.asLong(), "old");
        data.put("Libraries", libraries);
        data.put("Anchors", anchors);
        file.put("data", data);
        Path archive = world.server.getWorldPath(LevelResource.ROOT).resolve("data/fabricate_recipe_libraries.dat");
        Files.createDirectories(archive.getParent());
        // Written into the world's data folder before the terminal exists, so placing the terminal
        // finds it.
        NbtIo.writeCompressed(file, archive);

        PatternTerminalBlockEntity terminal = world.place(PATTERNS, ModBlocks.PATTERN_TERMINAL.get());
        // Placing the terminal at the anchored position imports the legacy sticks pattern with its
        // id.
        assertEquals(List.of(sticks.getId()), ids(terminal.getRecipes()));
        NonNullList<ItemStack> ore = NonNullList.withSize(9, ItemStack.EMPTY);
        ore.set(0, new ItemStack(Items.RAW_IRON));
        EncodedRecipe smelt = EncodedRecipe.machine(UUID.randomUUID(), "Smelt", "In", "Out", ore, new ItemStack(Items.IRON_INGOT));
        assertTrue(terminal.addOrUpdateRecipe(smelt));
        // The legacy pattern is deleted and the new one paused before reload, so both changes must
        // come back from saved data.
        terminal.removeRecipe(sticks.getId());
        RecipeLibraries.toggle(world.level, PATTERNS, smelt.getId());
        world.server.reload();

        // Read back from the saved data: the deleted legacy pattern stays deleted, the new one is there and still paused.
        assertNotSame(terminal, terminal(world));
        assertEquals(List.of(smelt.getId()), ids(terminal(world).getRecipes()));
        // The paused pattern stays in the library, but the network offers no patterns at all.
        assertTrue(CraftingNetwork.recipes(world.level, PATTERNS).isEmpty());
        // Toggling again resumes the pattern, and the network offers it.
        RecipeLibraries.toggle(world.level, PATTERNS, smelt.getId());
        assertEquals(List.of(smelt.getId()), ids(CraftingNetwork.recipes(world.level, PATTERNS)));
    }

    @Test
    void joiningTwoNetworksMergesTheirLibrariesAndForksACollidingId() {
        TestWorld world = network();
        // gap is left empty at first, so the second terminal starts on a network of its own.
        BlockPos gap = new BlockPos(1, 64, 2), other = new BlockPos(1, 64, 3);
        PatternTerminalBlockEntity second = world.place(other, ModBlocks.PATTERN_TERMINAL.get());
        // A save and load round trip gives a separate object with the same id, so renaming it
        // leaves the first terminal's pattern alone.
        EncodedRecipe sticks = terminal(world).getRecipes().getFirst(), renamed = EncodedRecipe.load(sticks.save(world.level.registryAccess()), world.level.registryAccess());
        renamed.setName("Other sticks");
        assertTrue(second.addOrUpdateRecipe(renamed));
        // The second library takes the copy with its id unchanged, as nothing there clashes with
        // it.
        assertEquals(List.of(sticks.getId()), ids(second.getRecipes()));
        assertEquals(List.of("Sticks"), terminal(world).getRecipes().stream().map(EncodedRecipe::getName).toList());

        // A cable in the gap joins the two networks.
        world.place(gap, com.tom.storagemod.Content.INVENTORY_CABLE);
        List<EncodedRecipe> merged = RecipeLibraries.all(world.level, other);
        // The first library's pattern keeps its id, while the colliding one from the second
        // library gets a new id.
        assertEquals(List.of("Sticks", "Other sticks"), merged.stream().map(EncodedRecipe::getName).toList());
        assertEquals(sticks.getId(), merged.getFirst().getId());
        assertFalse(sticks.getId().equals(merged.get(1).getId()));
        world.server.reload();
        // After reload the merged library reads the same from either terminal's position.
        assertEquals(ids(merged), ids(RecipeLibraries.all(world.level, PATTERNS)));
    }

    @Test
    void aMachineJobSavedWhileTheFurnaceWorksGoesOnAfterReload() {
        TestWorld world = MachineNodeTest.withNodes(MachineNodeTest.smelter(MachineNodeTest.smelting(MachineOutputs.Rule.GUARANTEED, new MachineOutputs())));
        MachineNodeTest.order(world, 3, 0);
        // Three ticks at one ingot per raw iron, so the job is still running at reload.
        MachineNodeTest.run(world, 3, () -> 1);
        // The second ingot waits in the furnace for the output node's claim.
        assertEquals(1, ((Container) world.level.getBlockEntity(MachineNodeTest.FURNACE)).getItem(2).getCount());
        assertEquals(1, MachineNodeTest.tasks(world).size());
        world.server.reload();
        // The job goes on from saved state and delivers exactly the three ordered ingots.
        MachineNodeTest.run(world, 100, () -> 1);
        assertTrue(MachineNodeTest.tasks(world).isEmpty());
        assertEquals(3, world.count(TestWorld.CHEST, Items.IRON_INGOT));
        assertEquals(2, world.count(TestWorld.CHEST, Items.RAW_IRON));
    }

    /** The smelter run by a processing manager in the pattern terminal's place, whose tag on disk holds a template as an older version saved it. */
    static TestWorld legacySmelter(ProcessingRecipe template) {
        TestWorld world = new TestWorld();
        // The processing manager stands at PATTERNS, in the terminal's usual place, with three raw
        // iron in storage.
        MachineNodeTest.line(world, ModBlocks.PROCESSING_MANAGER.get(), net.minecraft.world.level.block.Blocks.FURNACE, new ItemStack(Items.RAW_IRON, 3));
        MachineNodeTest.withNodes(world);
        // The tag is edited while the chunk is unloaded, and loading the chunk again builds the
        // manager from it.
        world.level.unloadChunk(0, 0);
        ListTag templates = new ListTag();
        templates.add(template.save(world.level.registryAccess()));
        // The templates go under Recipes, where this manager's saved tag keeps them.
        world.level.savedTag(PATTERNS).put("Recipes", templates);
        world.level.loadChunk(0, 0);
        return world;
    }

    static ProcessingRecipe ironTemplate() {
        return new ProcessingRecipe(null, "Iron", "Smelter In", "Smelter Out", NonNullList.withSize(1, new ItemStack(Items.RAW_IRON)), NonNullList.withSize(1, new ItemStack(Items.IRON_INGOT)));
    }

    static ProcessingManagerBlockEntity manager(TestWorld world) { return (ProcessingManagerBlockEntity) world.level.getBlockEntity(PATTERNS); }

    @Test
    void aProcessingManagerKeepsItsTemplateAndTheJobItOwnsThroughReload() {
        ProcessingRecipe template = ironTemplate();
        TestWorld world = legacySmelter(template);
        MachineNodeTest.order(world, 2, 0);
        MachineNodeTest.run(world, 2, () -> 1);
        ProcessingManagerBlockEntity before = manager(world);
        assertEquals(1, before.getTaskManager().getActiveTasks().size());
        world.server.reload();
        assertNotSame(before, manager(world));
        // The reloaded manager keeps its template under the same id.
        assertEquals(List.of(template.getId()), manager(world).getRecipes().stream().map(ProcessingRecipe::getId).toList());
        assertEquals(1, manager(world).getTaskManager().getActiveTasks().size());
        MachineNodeTest.run(world, 100, () -> 1);
        assertTrue(manager(world).getTaskManager().getActiveTasks().isEmpty());
        assertEquals(2, world.count(TestWorld.CHEST, Items.IRON_INGOT));
        // The three raw iron in storage, minus the two smelted, leave one.
        assertEquals(1, world.count(TestWorld.CHEST, Items.RAW_IRON));
    }

    @Test
    void theManagersLegacyTemplateMigratesIntoTheLibraryOnce() {
        ProcessingRecipe template = ironTemplate();
        TestWorld world = legacySmelter(template);
        // Three ticks let the manager copy its template into the network library under the
        // template's own id.
        world.tick(3);
        List<EncodedRecipe> library = RecipeLibraries.all(world.level, PATTERNS);
        assertEquals(List.of(template.getId()), ids(library));
        // A pattern terminal joins and renames the pattern; the manager's own template, still the old one, must not come back as a copy.
        PatternTerminalBlockEntity terminal = world.place(new BlockPos(1, 63, 0), ModBlocks.PATTERN_TERMINAL.get());
        // A round-trip copy is renamed and saved through the terminal, replacing the library entry
        // with the same id.
        EncodedRecipe renamed = EncodedRecipe.load(library.getFirst().save(world.level.registryAccess()), world.level.registryAccess());
        renamed.setName("Smelting");
        assertTrue(terminal.addOrUpdateRecipe(renamed));
        // Reloading and 25 ticks would give the migration another chance to run, yet the library
        // still holds only the renamed pattern.
        world.server.reload();
        world.tick(25);
        assertEquals(List.of("Smelting"), RecipeLibraries.all(world.level, PATTERNS).stream().map(EncodedRecipe::getName).toList());
        // The library rename does not reach the manager's own template.
        assertEquals(List.of("Iron"), manager(world).getRecipes().stream().map(ProcessingRecipe::getName).toList());
        // Edited so that it makes nothing, the template takes its library copy with it.
        manager(world).addOrUpdateRecipe(new ProcessingRecipe(template.getId(), "Iron", "Smelter In", "Smelter Out", template.getInputs(), NonNullList.create()));
        // An edit that leaves no outputs removes the pattern from the library too.
        assertTrue(RecipeLibraries.all(world.level, PATTERNS).isEmpty());
    }
}
