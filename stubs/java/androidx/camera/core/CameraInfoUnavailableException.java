// Stand-in for CameraX's CameraInfoUnavailableException (no served package).
package androidx.camera.core;

public class CameraInfoUnavailableException extends Exception {
}
