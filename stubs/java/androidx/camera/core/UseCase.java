// Stand-in for CameraX's UseCase (no served package): what a camera does while the use case is bound to it.
package androidx.camera.core;

public abstract class UseCase {
    /** The camera this use case is bound to, or null while unbound. */
    volatile Camera camera;

    void onAttach(Camera camera) {
        this.camera = camera;
    }

    void onDetach() {
        camera = null;
    }
}
