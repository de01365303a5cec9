package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android-only native Tesseract library: it hands each image to the tesseract
 * program of Debian's tesseract-ocr package, with the given tessdata folder, language and
 * variables. Only the members the app calls are here.
 */
public class TessBaseAPI {

    public static final String VAR_CHAR_WHITELIST = "tessedit_char_whitelist";

    private String dataPath;
    private String language;
    private Map<String, String> variables = new LinkedHashMap<>();
    private Bitmap image;

    /**
     * dataPath is the folder that holds tessdata/; the mode is the engine's concern and unused.
     */
    public boolean init(String dataPath, String language, int mode) {
        this.dataPath = dataPath;
        this.language = language;
        // Unlike tess-two, which throws IllegalArgumentException when the path is null or lacks
        // tessdata, this stub returns false.
        return new File(dataPath, "tessdata" + File.separator + language + ".traineddata").exists();
    }

    public boolean setVariable(String name, String value) {
        variables.put(name, value);
        // Always true here, even for names the engine does not know.
        return true;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    /**
     * Reads the image as one line of text, or returns null when no language or image is set.
     */
    public String getUTF8Text() {
        if (language == null || image == null) {
            return null;
        }
        File file = null;
        try {
            file = File.createTempFile("tess", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> command = new ArrayList<>();
            command.add("tesseract");
            command.add(file.getPath());
            command.add("stdout");
            command.add("--tessdata-dir");
            command.add(new File(dataPath, "tessdata").getPath());
            command.add("-l");
            command.add(language);
            command.add("--psm");
            command.add("7");
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                command.add("-c");
                command.add(variable.getKey() + "=" + variable.getValue());
            }
            Process process = new ProcessBuilder(command).redirectError(new File("/dev/null")).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            process.waitFor();
            return text.toString("UTF-8").trim();
        } catch (IOException | InterruptedException e) {
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    public void clear() {
        image = null;
    }

    public void end() {
        clear();
        variables.clear();
    }
}
