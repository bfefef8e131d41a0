// Stand-in for ML Kit's internal event-name enum of its event log (no served package).
package com.google.android.gms.internal.mlkit_vision_object_detection_custom;

public enum zzbs {
    CUSTOM_OBJECT_CREATE
}
