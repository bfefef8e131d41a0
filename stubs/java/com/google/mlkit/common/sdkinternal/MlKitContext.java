// Stand-in for ML Kit's MlKitContext (no served package): the components ML Kit's classes look up by type, registered by whoever sets up ML Kit.
package com.google.mlkit.common.sdkinternal;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class MlKitContext {
    private final Map<Class<?>, Object> components = new HashMap<>();

    public synchronized <T> void register(@NonNull Class<T> type, @NonNull T component) {
        components.put(type, component);
    }

    /** The component registered for the type, or null. */
    public synchronized <T> T get(@NonNull Class<T> type) {
        return type.cast(components.get(type));
    }
}
