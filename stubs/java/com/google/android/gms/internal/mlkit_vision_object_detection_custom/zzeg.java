// Stand-in for ML Kit's internal event logger (no served package): keeps every logged event in memory, readable through getEvents().
package com.google.android.gms.internal.mlkit_vision_object_detection_custom;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class zzeg {
    private final List<zzbh.zzad> events = new ArrayList<>();

    public synchronized void zza(@NonNull zzbh.zzad.Builder event, @NonNull zzbs eventName) {
        events.add(event.build(eventName));
    }

    @NonNull
    public synchronized List<zzbh.zzad> getEvents() {
        return new ArrayList<>(events);
    }
}
