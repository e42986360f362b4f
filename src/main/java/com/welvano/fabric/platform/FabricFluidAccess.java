/*
 * Connects the platform fluid interface to Fabric's transfer API and the Siphon mod's network API.
 * Network calls first check `ready` (a server level, on the server thread, with the chunk loaded)
 * and then that `problem()` is empty. Only after both checks do they reach the `Siphon` holder, so
 * Siphon classes load only once the loader has found the mod. Snapshots fold storage contents into
 * insertion-ordered maps keyed by `FluidKey`, summing duplicates. Every move goes through
 * `transfer`, which opens an outer transaction and commits it only when not simulating. Machine
 * calls use the sided fluid lookup and are gated by `ready` alone.
 */
package com.welvano.fabric.platform;

import com.welvano.fluid.FluidKey;
import com.welvano.platform.PlatformFluidAccess;
import com.siphon.api.FluidSnapshot;
import com.siphon.api.SiphonFluidApi;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Fabric fluid adapter; all Siphon types stay in the private holder. */
public final class FabricFluidAccess implements PlatformFluidAccess {
	@Override
	public String problem() {
		// This check comes before any Siphon class is touched, so a missing mod yields a message
		// instead of a class-loading failure.
		if (!FabricLoader.getInstance().isModLoaded("siphon")) {
			return "Requires Siphon (fluid API 1)";
		}
		// A `LinkageError` means Siphon is present but lacks the expected API. The empty string
		// means no problem, and callers test `isEmpty()`.
		try {
			return Siphon.version() == 1 ? "" : "Unsupported Siphon fluid API";
		} catch (LinkageError error) {
			return "Siphon fluid API 1 is unavailable; update Siphon";
		}
	}

	/** Lazily touches Siphon classes only after the loader proves it
	 *  is present. */
	private static final class Siphon {
		static int version() {
			return SiphonFluidApi.apiVersion();
		}

		static Storage<FluidVariant> network(ServerLevel level, BlockPos root) {
			return SiphonFluidApi.network(level, root);
		}

		/**
		 * Blank or zero-amount rows are skipped. Rows whose fluid and component patch give equal
		 * keys are summed with `addExact`, so an overflowing total throws instead of wrapping.
		 */
		static Map<FluidKey, Long> snapshot(ServerLevel level, BlockPos root) {
			var result = new LinkedHashMap<FluidKey, Long>();
			for (FluidSnapshot row : SiphonFluidApi.snapshot(level, root)) {
				if (!row.fluid().isBlank() && row.amount() > 0L) {
					result.merge(FluidKey.of(
							row.fluid().getFluid(),
							row.fluid().getComponentsPatch(),
							level.registryAccess()),
							row.amount(), Math::addExact);
				}
			}
			return result;
		}
	}

	/**
	 * If any condition fails (a client level, another thread, or an unloaded chunk at `pos`),
	 * callers return an empty map, zero or null.
	 */
	private boolean ready(Level level, BlockPos pos) {
		return level instanceof ServerLevel serverLevel
				&& serverLevel.getServer().isSameThread()
				&& level.hasChunkAt(pos);
	}

	@Override
	public Map<FluidKey, Long> snapshot(Level level, BlockPos root) {
		// `ready` is evaluated first, so the cast to `ServerLevel` happens only after the
		// `instanceof` check has passed.
		return ready(level, root) && problem().isEmpty()
				? Siphon.snapshot((ServerLevel) level, root) : Map.of();
	}

	private long transfer(Level level, Storage<FluidVariant> storage,
			FluidKey key, long maximum, boolean simulate, boolean insert) {
		// A null storage, a non-positive amount, or a key not usable with this level's registries
		// moves nothing. The two `orElseThrow` calls below rely on `usable` having passed.
		if (storage == null || maximum <= 0L || !key.usable(level.registryAccess())) {
			return 0L;
		}
		var variant = FluidVariant.of(key.fluid().orElseThrow(),
				key.components(level.registryAccess()).orElseThrow());
		// Leaving the try block without a commit rolls the transaction back. For example, if
		// simulate is true and the storage accepts 500 of 1000, the call returns 500 and the
		// storage is unchanged.
		try (var tx = Transaction.openOuter()) {
			long moved = insert ? storage.insert(variant, maximum, tx)
					: storage.extract(variant, maximum, tx);
			if (!simulate) {
				tx.commit();
			}
			return moved;
		}
	}

	@Override
	public long extractNetwork(Level level, BlockPos root, FluidKey key,
			long amount, boolean simulate) {
		return ready(level, root) && problem().isEmpty()
				? transfer(level, Siphon.network((ServerLevel) level, root),
						key, amount, simulate, false) : 0L;
	}

	@Override
	public long insertNetwork(Level level, BlockPos root, FluidKey key,
			long amount, boolean simulate) {
		return ready(level, root) && problem().isEmpty()
				? transfer(level, Siphon.network((ServerLevel) level, root),
						key, amount, simulate, true) : 0L;
	}

	/**
	 * Returns null when not ready or when no fluid storage exists on that side; `transfer` and
	 * `hasTank` treat null as no tank.
	 */
	private Storage<FluidVariant> tank(Level level, BlockPos pos, Direction side) {
		return ready(level, pos)
				? FluidStorage.SIDED.find(level, pos, side) : null;
	}

	@Override
	public Map<FluidKey, Long> snapshotMachine(Level level, BlockPos pos, Direction side) {
		var storage = tank(level, pos, side);
		var values = new LinkedHashMap<FluidKey, Long>();
		if (storage == null) {
			return values;
		}
		// Each view is one slot; equal fluids held in several slots merge into one summed entry.
		for (var view : storage) {
			if (!view.isResourceBlank() && view.getAmount() > 0L) {
				values.merge(FluidKey.of(view.getResource().getFluid(),
						view.getResource().getComponentsPatch(), level.registryAccess()),
						view.getAmount(), Math::addExact);
			}
		}
		return values;
	}

	@Override
	public boolean hasTank(Level level, BlockPos pos, Direction side) {
		return tank(level, pos, side) != null;
	}

	@Override
	public long extractMachine(Level level, BlockPos pos, Direction side,
			FluidKey key, long amount, boolean simulate) {
		return transfer(level, tank(level, pos, side), key, amount, simulate, false);
	}

	@Override
	public long insertMachine(Level level, BlockPos pos, Direction side,
			FluidKey key, long amount, boolean simulate) {
		return transfer(level, tank(level, pos, side), key, amount, simulate, true);
	}
}
