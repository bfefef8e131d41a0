// Stand-in for ML Kit's MLTaskExecutor (no served package): the one worker thread on which ML Kit's tasks run.
package com.google.mlkit.common.sdkinternal;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MLTaskExecutor {
    private static final Executor WORKER_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mlkit-worker");
        thread.setDaemon(true);
        return thread;
    });

    private MLTaskExecutor() {
    }

    @NonNull
    public static Executor workerThreadExecutor() {
        return WORKER_THREAD;
    }
}
