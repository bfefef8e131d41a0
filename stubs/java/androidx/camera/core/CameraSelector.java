// Stand-in for CameraX's CameraSelector (no served package): the front or the back lens, each named by the system property that holds its image file.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector("ppba.camera.front");
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector("ppba.camera.back");

    /** The system property whose value is the path of the PNG or JPEG file this lens sees. */
    final String imageProperty;

    private CameraSelector(String imageProperty) {
        this.imageProperty = imageProperty;
    }
}
