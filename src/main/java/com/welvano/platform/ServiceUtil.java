package com.welvano.platform;

import java.util.ServiceLoader;

/**
 * Binds a platform bridge to the running loader's implementation, named in that loader's
 * META-INF/services file.
 */
public final class ServiceUtil {
    private ServiceUtil() {}

    public static <T> T load(Class<T> type) {
        return ServiceLoader.load(type, ServiceUtil.class.getClassLoader()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + type.getName() + " for this loader"));
    }
}
