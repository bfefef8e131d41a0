/*
 * Hands out a new, empty anonymous MLTask for detected-object lists over input images; the options
 * passed in are never read, so every call yields an equivalent task.
 */
package com.google.mlkit.vision.objects.custom.internal;

import androidx.annotation.NonNull;

import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions;

import java.util.List;

/** Gives a detector the detection task for its options. */
class zza {
  MLTask<List<DetectedObject>, InputImage> get(@NonNull CustomObjectDetectorOptions options) {
    return new MLTask<List<DetectedObject>, InputImage>() {};
  }
}
