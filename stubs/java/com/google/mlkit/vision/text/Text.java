// Stand-in for ML Kit's Text (no served package): recognised text as blocks of lines.
package com.google.mlkit.vision.text;

import androidx.annotation.NonNull;

import java.util.List;

public class Text {
    private final String text;
    private final List<TextBlock> textBlocks;

    public Text(@NonNull String text, @NonNull List<TextBlock> textBlocks) {
        this.text = text;
        this.textBlocks = textBlocks;
    }

    /** All blocks' text, joined with newlines; empty when nothing was recognised. */
    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final String text;
        private final List<Line> lines;

        public TextBlock(@NonNull String text, @NonNull List<Line> lines) {
            this.text = text;
            this.lines = lines;
        }

        /** The block's lines joined with newlines. */
        @NonNull
        public String getText() {
            return text;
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
