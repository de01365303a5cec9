package com.dalsania.ivcalcgo;

import com.dalsania.ivcalcgo.utilities.AngleMarker;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

/**
 * Makes 1080x1920 game screenshots for the OCR tests, with the values where ScreenshotOcr reads them,
 * and installs the English traineddata of Debian's tesseract-ocr-eng where the app looks for it.
 */
public class ScreenshotImages {

    public static void installEnglish(File externalFilesDir) throws Exception {
        File tessdata = new File(externalFilesDir, "tessdata");
        tessdata.mkdirs();
        // Searches three levels deep. Without a matching file, get() throws
        // NoSuchElementException.
        try (java.util.stream.Stream<Path> found = Files.find(Paths.get("/usr/share/tesseract-ocr"), 3,
                (path, attributes) -> path.getFileName().toString().equals("eng.traineddata"))) {
            // Overwrites any copy left by an earlier test.
            Files.copy(found.findFirst().get(), new File(tessdata, "eng.traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A screenshot of a Pokemon whose level marker sits where AngleMarker puts pokemonLevel at the
     * given trainer level; a null name makes a screenshot with nothing to read.
     */
    public static File make(File file, String cp, String hp, String dust, String name, float pokemonLevel, int trainerLevel) throws Exception {
        BufferedImage image = new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0x2A3440));
        // Dark top 700 px for the CP text and marker in white; white from y 700 to 1920 for the
        // darker texts below.
        g.fillRect(0, 0, 1080, 700);
        g.setColor(Color.WHITE);
        g.fillRect(0, 700, 1080, 1220);
        // With a null name only the two backgrounds are drawn and the other values are unused.
        if (name != null) {
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 64));
            g.drawString("CP " + cp, 360, 195);
            // The photo is read at half size: both pixels of the marker and its next point are white
            AngleMarker marker = new AngleMarker(pokemonLevel, trainerLevel, 1, 540, 960);
            // Coordinates are doubled, e.g. a marker at (100, 50) fills pixels 200 to 201, 100 to
            // 101.
            g.fillRect(marker.startX * 2, marker.startY * 2, 2, 2);
            g.fillRect(marker.nextX * 2, marker.nextY * 2, 2, 2);
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 40));
            g.drawString(hp + " HP", 400, 1055);
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 30));
            g.drawString(name + " CANDY", 560, 1434);
            g.setFont(new Font("DejaVu Sans", Font.BOLD, 40));
            g.drawString(dust, 610, 1574);
        }
        g.dispose();
        // The file must have a parent directory; it is created if missing.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }
}
