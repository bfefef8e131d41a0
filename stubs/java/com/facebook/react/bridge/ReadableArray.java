// Stand-in for React Native's ReadableArray (no served package): a JS array handed to native code.
package com.facebook.react.bridge;

public interface ReadableArray {
}
