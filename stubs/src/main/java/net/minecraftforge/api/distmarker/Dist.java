// Stand-in for Forge's Dist: which side an @Mod.EventBusSubscriber runs on.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
