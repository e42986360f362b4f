// Stand-in for Minecraft's Prediction: who predicts an item drop; the mod drops server-side only.
package net.minecraft.util;

public enum Prediction { SERVER_ONLY }
