// Stand-in for EMI's EmiPlugin: a plugin that registers with EMI.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
