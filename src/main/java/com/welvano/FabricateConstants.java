/*
 * Holds the mod's identifier, its display name, and one SLF4J logger named after that display
 * name.
 */
package com.welvano;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricateConstants {
    public static final String MOD_ID = "fabricate_tss_addon";
    public static final String MOD_NAME = "Fabricate";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);
}
