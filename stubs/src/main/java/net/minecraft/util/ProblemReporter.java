// Stand-in for Minecraft's ProblemReporter: where load problems go; the mod only passes the discarding one.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}
