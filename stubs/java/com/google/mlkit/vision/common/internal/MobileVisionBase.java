// Stand-in for ML Kit's MobileVisionBase (no served package): the base of ML Kit's detectors, given the task it runs and the executor it runs it on (nothing here runs detection).
package com.google.mlkit.vision.common.internal;

import androidx.annotation.NonNull;

import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;

public class MobileVisionBase<DetectionResultT> {
    public MobileVisionBase(@NonNull MLTask<DetectionResultT, InputImage> task, @NonNull Executor executor) {
    }
}
