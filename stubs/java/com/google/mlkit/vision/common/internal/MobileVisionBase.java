// Stand-in for ML Kit's MobileVisionBase (no served package): the base of ML Kit's detectors, holding the task it runs and the executor it runs it on.
package com.google.mlkit.vision.common.internal;

import androidx.annotation.NonNull;

import com.google.mlkit.common.sdkinternal.MLTask;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;

public class MobileVisionBase<DetectionResultT> {
    private final MLTask<DetectionResultT, InputImage> task;
    private final Executor executor;

    public MobileVisionBase(@NonNull MLTask<DetectionResultT, InputImage> task, @NonNull Executor executor) {
        this.task = task;
        this.executor = executor;
    }
}
