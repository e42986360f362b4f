// Stand-in for Tom's Simple Storage's IDataReceiver: a menu or screen that takes the tags NetworkHandler delivers.
package com.tom.storagemod.util;

import net.minecraft.world.level.storage.ValueInput;

public interface IDataReceiver { void receive(ValueInput input); }
