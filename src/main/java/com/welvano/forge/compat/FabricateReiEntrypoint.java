package com.welvano.forge.compat;

import com.welvano.compat.rei.FabricateReiPlugin;

import me.shedaniel.rei.forge.REIPluginClient;

/** Forge REI client plugin entrypoint. */
@REIPluginClient
public final class FabricateReiEntrypoint extends FabricateReiPlugin {
}
