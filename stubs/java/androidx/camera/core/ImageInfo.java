// Stand-in for CameraX's ImageInfo (no served package): what is known about a frame beside its pixels.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
