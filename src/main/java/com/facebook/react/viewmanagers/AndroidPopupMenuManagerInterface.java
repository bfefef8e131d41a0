package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;

/**
 * The props and commands of the popup menu view that its view manager implements.
 */
public interface AndroidPopupMenuManagerInterface<T extends View> {
  void setMenuItems(T view, @Nullable ReadableArray value);
  void show(T view);
}
