// Stand-in for ML Kit's TextRecognizer (no served package): recognises text with Debian's tesseract, run as a process on the image written to a temporary PNG.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer {

    TextRecognizer() {
    }

    /**
     * Completes on ML Kit's worker thread with the recognised text (empty when there is none), or
     * fails when the engine can't be run or fails.
     */
    @NonNull
    public Task<Text> process(@NonNull InputImage image) {
        return Tasks.call(MLTaskExecutor.workerThreadExecutor(), () -> recognize(image));
    }

    private static Text recognize(InputImage image) throws IOException, InterruptedException {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            throw new IllegalArgumentException("Text recognition reads Bitmap images only");
        }

        File png = File.createTempFile("mlkit-text", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // --psm 6: the image is read as one uniform block of text.
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "--psm", "6").start();
            String output = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String errors = new String(tesseract.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            int exitCode = tesseract.waitFor();
            if (exitCode != 0) {
                throw new IOException("tesseract exited with " + exitCode + ": " + errors.trim());
            }
            return toText(output);
        } finally {
            png.delete();
        }
    }

    /** Blank lines in tesseract's output separate blocks. */
    private static Text toText(String output) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        for (String outputLine : output.split("\n", -1)) {
            String line = outputLine.replace("\f", "").trim();
            if (!line.isEmpty()) {
                lines.add(new Text.Line(line));
            } else if (!lines.isEmpty()) {
                blocks.add(new Text.TextBlock(lines));
                lines = new ArrayList<>();
            }
        }
        if (!lines.isEmpty()) {
            blocks.add(new Text.TextBlock(lines));
        }
        return new Text(blocks);
    }
}
