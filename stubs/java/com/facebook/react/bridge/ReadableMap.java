// Stand-in for React Native's ReadableMap (no served package): a JS object handed to native code.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface ReadableMap {

    @Nullable
    String getString(String name);
}
