// Stand-in machine block entity of another Fabric mod: a chest-like container for items and one fluid tank in droplets, exposed on every side through FluidStorage.SIDED.
package host;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleVariantStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FabricMachine extends ChestBlockEntity {
    // Registered as such a mod registers its machines: a fallback that answers for this block entity only.
    static { FluidStorage.SIDED.registerFallback((level, pos, state, be, side) -> be instanceof FabricMachine machine ? machine.tank : null); }
    public final SingleVariantStorage<FluidVariant> tank;
    public FabricMachine(BlockPos pos, BlockState state, long capacity) {
        super(pos, state);
        tank = new SingleVariantStorage<>() {
            @Override protected FluidVariant getBlankVariant() { return FluidVariant.blank(); }
            @Override protected long getCapacity(FluidVariant variant) { return capacity; }
            @Override protected void onFinalCommit() { setChanged(); }
        };
    }
}
