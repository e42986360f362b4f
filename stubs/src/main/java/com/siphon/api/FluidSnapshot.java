// Stand-in for the Siphon fluid API's snapshot row: one fluid and its amount in droplets (81 per mB).
package com.siphon.api;

public record FluidSnapshot(SiphonFluid fluid, long amount) {}
