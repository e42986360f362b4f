/*
 * Exposes the shared REI plugin to REI's client plugin discovery.
 */
package com.welvano.neoforge.compat;

import com.welvano.compat.rei.FabricateReiPlugin;

import me.shedaniel.rei.forge.REIPluginClient;

@REIPluginClient
public final class FabricateReiEntrypoint extends FabricateReiPlugin {
}
