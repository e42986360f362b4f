// Stand-in for NeoForge's Dist: which side an @EventBusSubscriber runs on.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
