// Stand-in for React Native's LayoutShadowNode (no served package): the layout node type a view manager names.
package com.facebook.react.uimanager;

public class LayoutShadowNode {
}
