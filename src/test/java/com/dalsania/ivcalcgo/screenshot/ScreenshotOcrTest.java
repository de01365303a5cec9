/*
 * Checks text recognition on generated screenshots. Each test draws an image with
 * ScreenshotImages.make and runs it through the ScreenshotOcr singleton at trainer level 25, then
 * inspects the OcrResult fields and the entries it built. setUp must finish before recognize is
 * called: it resets singletons, grants storage permissions, installs the English language file and
 * stores "eng" as the selected language.
 */
package com.dalsania.ivcalcgo.screenshot;

import android.Manifest;
import android.app.Application;

import com.dalsania.ivcalcgo.ScreenshotImages;
import com.dalsania.ivcalcgo.TestSupport;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.utilities.CalcEntry;
import com.dalsania.ivcalcgo.utilities.ScreenshotOcr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets Robolectric draw and decode real bitmap pixels, which the generated
 * screenshots need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotOcrTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreenshotImages.installEnglish(app.getExternalFilesDir(null));
        new PreferenceStore(app).putString("SCREENSHOT_DEFAULT_LANGUAGE", "eng");
    }

    @Test
    public void recognizeReadsHpAfterTheSlashAndRetriesTheCpWithoutItsFirstDigit() throws Exception {
        // The CP reads with a stray leading digit: only 432 fits a level 20 Pikachu
        File screenshot = ScreenshotImages.make(new File(app.getCacheDir(), "stray.png"), "7432", "12 / 48", "2500", "PIKACHU", 20, 25);
        // The image reads CP 7432 and HP "12 / 48". The result keeps 7432 as cp and puts the
        // digits after the first one in cpAltA (432). It takes 48, the number after the slash, as
        // hp, and builds exactly one entry, from 432 rather than 7432.
        ScreenshotOcr.OcrResult result = ScreenshotOcr.getInstance(app).recognize(screenshot, 25);
        assertEquals("PIKACHU", result.pokemonName);
        assertEquals(7432, result.cp);
        assertEquals(432, result.cpAltA);
        assertEquals(48, result.hp);
        assertEquals(2500, result.dust);
        assertEquals(19, result.level);
        assertEquals(1, result.entries.size());
        CalcEntry entry = result.entries.get(0);
        assertEquals(432, entry.pokemon.getCp());
        assertEquals(39, entry.pokemon.getKnownLevel());
        assertEquals(25, entry.trainerLevel);
        boolean found = false;
        // Passes if any IV row holds 12, 15 and 10 at indices 1 to 3; index 0 is not checked.
        for (double[] iv : entry.pokemon.getIvList()) {
            found |= iv[1] == 12 && iv[2] == 15 && iv[3] == 10;
        }
        assertTrue(found);
    }

    @Test
    public void aScreenshotWithNothingToReadGivesNoEntry() throws Exception {
        File blank = ScreenshotImages.make(new File(app.getCacheDir(), "blank.png"), null, null, null, null, 0, 0);
        ScreenshotOcr.OcrResult result = ScreenshotOcr.getInstance(app).recognize(blank, 25);
        // -1 marks a value that could not be read, and with nothing read the result holds no
        // entries.
        assertEquals(-1, result.cp);
        assertEquals(-1, result.hp);
        assertEquals(0, result.entries.size());
    }
}
