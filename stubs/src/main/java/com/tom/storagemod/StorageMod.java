// Stand-in for Tom's Simple Storage's mod entry: registers its content when the loader starts it.
package com.tom.storagemod;

import net.fabricmc.api.ModInitializer;

public class StorageMod implements ModInitializer {
    @Override public void onInitialize() { Content.init(); }
}
