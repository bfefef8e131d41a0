// Stand-in for ML Kit's DetectedObject (no served package): an object found by a detector; only its type is used here.
package com.google.mlkit.vision.objects;

public class DetectedObject {
}
