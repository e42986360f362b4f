/*
 * Client integration tests run in a TestWorld. One checks that using a pattern terminal puts its
 * menu on the server player and its screen on the client. The other checks that the mod's mixins
 * apply, so the crafting network can read and pull items from storage through a storage terminal.
 */
package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tom.storagemod.block.entity.StorageTerminalBlockEntity;
import com.tom.storagemod.inventory.IInventoryAccess;
import com.tom.storagemod.inventory.NetworkInventory;
import com.welvano.client.screen.PatternTerminalScreen;
import com.welvano.engine.CraftingNetwork;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.mixin.StorageTerminalAccessor;
import com.welvano.registry.ModBlocks;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class ClientTest {
    @Test
    void usingThePatternTerminalOpensItsMenuAndScreen() {
        TestWorld world = new TestWorld();
        BlockPos pos = new BlockPos(0, 64, 2);
        world.place(pos, ModBlocks.PATTERN_TERMINAL.get());
        ServerPlayer player = world.player();
        world.use(pos, player);
        assertInstanceOf(PatternTerminalMenu.class, player.containerMenu);
        assertInstanceOf(PatternTerminalScreen.class, Minecraft.getInstance().screen);
        // Finding the title in the frame's text shows that the screen actually drew.
        assertTrue(Minecraft.getInstance().frame(0, 0).allText().contains("Pattern Terminal"));
    }

    @Test
    void theMixinsApplyAndGiveTheNetworkTheStorageTerminalsAccess() {
        MixinEnvironment.getCurrentEnvironment().audit(); // every target loaded: a mixin that cannot apply fails here
        TestWorld world = new TestWorld();
        StorageTerminalBlockEntity terminal = world.storage(new ItemStack(Items.OAK_PLANKS, 4));
        // The entity implementing the accessor interface shows the mixin was applied to it.
        assertInstanceOf(StorageTerminalAccessor.class, terminal);
        IInventoryAccess access = CraftingNetwork.storage(world.level, TestWorld.CABLE, new NetworkInventory());
        // The network sees 27 slots through the storage terminal.
        assertEquals(27, access.getSlotCount());
        // Pulling 3 of the 4 stored planks must leave 1 in the chest, which shows the pull reached
        // the real inventory.
        assertEquals(3, access.pullMatchingStack(new ItemStack(Items.OAK_PLANKS), 3).getCount());
        assertEquals(1, world.count(TestWorld.CHEST, Items.OAK_PLANKS));
    }
}
