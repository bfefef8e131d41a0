// Stand-in for ML Kit's TextRecognition (no served package): gives the text recognizer.
package com.google.mlkit.vision.text;

import androidx.annotation.NonNull;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {
    }

    @NonNull
    public static TextRecognizer getClient(@NonNull TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
