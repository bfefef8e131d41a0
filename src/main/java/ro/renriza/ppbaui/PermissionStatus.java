/*
 * Camera permission states tracked by BaseCameraViewModel, which starts at UNKNOWN.
 */
package ro.renriza.ppbaui;

public enum PermissionStatus {
    UNKNOWN,
    GRANTED,
    DENIED,
    PERMANENTLY_DENIED;
}
