// Stand-in for ML Kit's internal event-log records (no served package): a logged event, its custom-object-detection entry and the options in it, with their builders.
package com.google.android.gms.internal.mlkit_vision_object_detection_custom;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class zzbh {
    private zzbh() {
    }

    /** A logged event. */
    public static final class zzad {
        private final zzbs eventName;
        private final zzav customObjectDetection;

        private zzad(zzbs eventName, zzav customObjectDetection) {
            this.eventName = eventName;
            this.customObjectDetection = customObjectDetection;
        }

        @NonNull
        public static Builder zzb() {
            return new Builder();
        }

        public zzbs getEventName() {
            return eventName;
        }

        public zzav getCustomObjectDetection() {
            return customObjectDetection;
        }

        public static final class Builder {
            private zzav customObjectDetection;

            public Builder zza(@NonNull zzav.Builder customObjectDetection) {
                this.customObjectDetection = customObjectDetection.build();
                return this;
            }

            zzad build(zzbs eventName) {
                return new zzad(eventName, customObjectDetection);
            }
        }
    }

    /** The custom object detection entry of an event: its outcome (the options are not kept). */
    public static final class zzav {
        private final zzbr errorCode;

        private zzav(zzbr errorCode) {
            this.errorCode = errorCode;
        }

        @NonNull
        public static Builder zza() {
            return new Builder();
        }

        public zzbr getErrorCode() {
            return errorCode;
        }

        public static final class Builder {
            private zzbr errorCode;

            public Builder zza(@NonNull zzau options) {
                return this;
            }

            public Builder zza(@NonNull zzbr errorCode) {
                this.errorCode = errorCode;
                return this;
            }

            zzav build() {
                return new zzav(errorCode);
            }
        }
    }

    /** A detector's options as logged. */
    public static final class zzau {
        public zzau(@Nullable String modelInfo) {
        }
    }
}
