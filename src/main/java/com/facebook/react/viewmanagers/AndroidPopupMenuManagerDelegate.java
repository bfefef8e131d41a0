/*
 * Routes React prop updates and commands for a popup-menu view to a view manager that also
 * implements AndroidPopupMenuManagerInterface. The menuItems prop goes to setMenuItems, other
 * props go to the base delegate, and the show command calls show.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class AndroidPopupMenuManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & AndroidPopupMenuManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public AndroidPopupMenuManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "menuItems":
        // The cast throws ClassCastException if a non-null value is not a ReadableArray; a null
        // value passes through to setMenuItems.
        mViewManager.setMenuItems(view, (ReadableArray) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {
    // Command names other than show are ignored, and args is never read.
    switch (commandName) {
      case "show":
        mViewManager.show(view);
        break;
    }
  }
}
