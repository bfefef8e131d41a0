/*
 * Creates ML Kit's custom object detector, whose results are lists of DetectedObject. The
 * constructor passes MobileVisionBase the object that the context's zza component returns for
 * these options, with ML Kit's worker-thread executor to run it on. It then hands a value built
 * from options and zzbr.NO_ERROR to the zzeg component, tagged zzbs.CUSTOM_OBJECT_CREATE.
 */
package com.google.mlkit.vision.objects.custom.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.mlkit_vision_object_detection_custom.zzbh;
import com.google.android.gms.internal.mlkit_vision_object_detection_custom.zzbr;
import com.google.android.gms.internal.mlkit_vision_object_detection_custom.zzbs;
import com.google.android.gms.internal.mlkit_vision_object_detection_custom.zzeg;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions;

import java.util.List;

/** Implementation of the custom object detection API. */
class CustomObjectDetector extends MobileVisionBase<List<DetectedObject>> {

  CustomObjectDetector(
      @NonNull MlKitContext mlKitContext, @NonNull CustomObjectDetectorOptions options) {
    super(
        mlKitContext.get(zza.class).get(options),
        MLTaskExecutor.workerThreadExecutor());

    // This runs only after super returns, so it is skipped if base construction throws;
    // options.zza receives null here.
    mlKitContext.get(zzeg.class).zza(
        zzbh.zzad.zzb()
            .zza(zzbh.zzav.zza()
                .zza(options.zza(null))
                .zza(zzbr.NO_ERROR)),
        zzbs.CUSTOM_OBJECT_CREATE);
  }
}
