/*
 * Before the inventory configurator runs its own action, a right click is first offered to block
 * rotation when sneaking, then to the node naming menu. The first of these that succeeds cancels
 * the configurator's action; if neither does, the action runs as usual. Left clicks are never
 * intercepted.
 */
package com.welvano.mixin;

import com.welvano.block.BlockOrientation;
import com.welvano.menu.NodeNameMenu;
import com.tom.storagemod.item.InventoryConfiguratorItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = InventoryConfiguratorItem.class, remap = false)
public abstract class InventoryConfiguratorMixin {

    @Inject(method = "action",
            at = @At("HEAD"),
            cancellable = true)
    private void fabricate$nameNode(Level level, Player player, ItemStack stack,
                                    boolean rightClick, BlockPos pos, InteractionHand hand,
                                    CallbackInfo ci) {
        //shift right click: try to rotate the block at pos
        if (rightClick && player.isShiftKeyDown() && BlockOrientation.rotate(level, player, pos)) {
            ci.cancel();
            return;
        }

        // open reports whether a naming menu applies at pos; false leaves the configurator's
        // normal behaviour in place.
        if (rightClick && NodeNameMenu.open(player, pos)) {
            ci.cancel();
        }
    }
}
