// Stand-in for NeoForge's @SubscribeEvent: marks a static listener method of an @EventBusSubscriber class.
package net.neoforged.bus.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface SubscribeEvent {}
