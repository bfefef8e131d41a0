// Stand-in for React Native's ReactContextBaseJavaModule (no served package): a native module bound to its React context.
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ReactContextBaseJavaModule {

    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(@NonNull ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    /**
     * The name JS uses to find the module.
     */
    @NonNull
    public abstract String getName();

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    @Nullable
    protected final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }
}
