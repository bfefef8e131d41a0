// Stand-in for React Native's BaseViewManagerDelegate (no served package): routes props and commands to a view manager.
package com.facebook.react.uimanager;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;

public abstract class BaseViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode>> {

    protected final U mViewManager;

    public BaseViewManagerDelegate(U viewManager) {
        mViewManager = viewManager;
    }

    /**
     * Props shared by every view; of these only opacity (a JS number, null resets it) is applied,
     * others are ignored.
     */
    public void setProperty(T view, String propName, @Nullable Object value) {
        if ("opacity".equals(propName)) {
            view.setAlpha(value == null ? 1f : ((Number) value).floatValue());
        }
    }

    public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {
    }
}
