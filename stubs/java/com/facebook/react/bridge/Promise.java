// Stand-in for React Native's Promise (no served package): settles a JS call with a value or an error code.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {

    void resolve(@Nullable Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);
}
