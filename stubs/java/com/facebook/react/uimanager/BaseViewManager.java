// Stand-in for React Native's BaseViewManager (no served package): base of view managers for views of type T.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class BaseViewManager<T extends View, C extends LayoutShadowNode> {
}
