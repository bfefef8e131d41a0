// Stand-in for ML Kit's CustomObjectDetectorOptions (no served package): the options a custom object detector is made with.
package com.google.mlkit.vision.objects.custom;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.internal.mlkit_vision_object_detection_custom.zzbh;

public class CustomObjectDetectorOptions {

    /** These options as ML Kit's event log records them, with the model's info when it is known. */
    @NonNull
    public zzbh.zzau zza(@Nullable String modelInfo) {
        return new zzbh.zzau(modelInfo);
    }
}
