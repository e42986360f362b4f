// Stand-in for EMI's @EmiEntrypoint: marks a plugin class on NeoForge and Forge.
package dev.emi.emi.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface EmiEntrypoint {}
