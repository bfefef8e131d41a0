/*
 * Builds a CustomObjectDetector on an MlKitContext that has two components registered. It then
 * checks that the registered log holds exactly one event: a custom-object creation with no error
 * code.
 */
package com.google.mlkit.vision.objects.custom.internal;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.internal.mlkit_vision_object_detection_custom.zzbh;
import com.google.android.gms.internal.mlkit_vision_object_detection_custom.zzbr;
import com.google.android.gms.internal.mlkit_vision_object_detection_custom.zzbs;
import com.google.android.gms.internal.mlkit_vision_object_detection_custom.zzeg;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions;

import org.junit.Test;

import java.util.List;

/** J14: making a custom object detector logs its creation without error. */
public class CustomObjectDetectorTest {

    @Test
    public void logsCreationWithNoError() {
        MlKitContext context = new MlKitContext();
        zzeg log = new zzeg();
        // Both components are registered before the constructor runs, because constructing the
        // detector is what logs the event. The event list is read as soon as the constructor
        // returns, with nothing else triggering a log entry.
        context.register(zza.class, new zza());
        context.register(zzeg.class, log);

        new CustomObjectDetector(context, new CustomObjectDetectorOptions());

        List<zzbh.zzad> events = log.getEvents();
        assertEquals(1, events.size());
        assertEquals(zzbs.CUSTOM_OBJECT_CREATE, events.get(0).getEventName());
        assertEquals(zzbr.NO_ERROR, events.get(0).getCustomObjectDetection().getErrorCode());
    }
}
