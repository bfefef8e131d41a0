// Stand-in for ML Kit's internal error-code enum of its event log (no served package).
package com.google.android.gms.internal.mlkit_vision_object_detection_custom;

public enum zzbr {
    NO_ERROR
}
