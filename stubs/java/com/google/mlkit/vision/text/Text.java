// Stand-in for ML Kit's Text (no served package): recognised text as blocks of lines.
package com.google.mlkit.vision.text;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Keeps only blocks of line text, without ML Kit's full text, boxes or elements.
 */
public class Text {
    private final List<TextBlock> textBlocks;

    public Text(@NonNull List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    @NonNull
    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        public TextBlock(@NonNull List<Line> lines) {
            this.lines = lines;
        }

        @NonNull
        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;

        public Line(@NonNull String text) {
            this.text = text;
        }

        @NonNull
        public String getText() {
            return text;
        }
    }
}
