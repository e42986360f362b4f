// Stand-in for the Siphon fluid API's snapshot row: one fluid and its amount, in droplets under Fabric, in mB (81 droplets) under NeoForge and Forge.
package com.siphon.api;

public record FluidSnapshot(SiphonFluid fluid, long amount) {}
