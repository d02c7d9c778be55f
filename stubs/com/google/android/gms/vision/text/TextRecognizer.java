// Stand-in for the Play services text recogniser, which lives in Google Play services and no host
// here has. It does the real work by handing each frame, as a PNG, to Debian's tesseract command
// (the system property "tesseract" may name another), so it is operational only where that runs.
// A block is a paragraph of tesseract's output, its lines joined by "\n".
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {
    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }

    public boolean isOperational() {
        try {
            return run(System.getProperty("tesseract", "tesseract"), "--version").exitValue == 0;
        } catch (IOException e) {
            return false;
        }
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File png = null;
        try {
            png = File.createTempFile("frame", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Result result = run(System.getProperty("tesseract", "tesseract"), png.getPath(), "stdout");
            if (result.exitValue != 0) {
                throw new IllegalStateException(result.output);
            }
            for (String paragraph : result.output.replace("\f", "").split("\n\\s*\n")) {
                if (!paragraph.trim().isEmpty()) {
                    blocks.append(blocks.size(), new TextBlock(paragraph.trim()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
        return blocks;
    }

    /** Nothing to free: each detect runs a tesseract process of its own. */
    public void release() {
    }

    private static class Result {
        int exitValue;
        String output;
    }

    private static Result run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Result result = new Result();
        result.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            result.exitValue = process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return result;
    }
}
