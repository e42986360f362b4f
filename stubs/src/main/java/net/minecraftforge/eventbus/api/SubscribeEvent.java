// Stand-in for Forge's @SubscribeEvent: marks a static listener method of an @Mod.EventBusSubscriber class.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface SubscribeEvent {}
