package com.google.mlkit.vision.objects.custom.internal;

import androidx.annotation.NonNull;

import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one detection task per options object, so every detector made with those options shares
 * the task (and the model behind it).
 */
class zza {
  private final Map<CustomObjectDetectorOptions, MLTask<List<DetectedObject>, InputImage>> tasks =
      new HashMap<>();

  synchronized MLTask<List<DetectedObject>, InputImage> get(
      @NonNull CustomObjectDetectorOptions options) {
    MLTask<List<DetectedObject>, InputImage> task = tasks.get(options);
    if (task == null) {
      task = new MLTask<List<DetectedObject>, InputImage>() {};
      tasks.put(options, task);
    }
    return task;
  }
}
