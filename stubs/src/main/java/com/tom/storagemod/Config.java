// Stand-in for Tom's Simple Storage's config: the limit on blocks one cable network scan visits.
package com.tom.storagemod;

public final class Config {
    private static final Config INSTANCE = new Config();
    public int invConnectorMax = 2048;
    public static Config get() { return INSTANCE; }
}
