/*
 * Runs the whole screenshot scan, from choosing images to saved results. setUp grants storage
 * permissions, skips the tutorial and registers TestMediaProvider, from which the picker lists
 * images. The main test adds two generated images, types a trainer level, ticks both images in the
 * picker and waits until ResultList holds two entries. It then checks the recognised entry, the
 * failed one, the saved copy, the database and the row texts. The other tests pass an undecodable
 * file straight to onImagesPicked and check the dialogs shown when no language file or no language
 * is chosen.
 */
package com.dalsania.ivcalcgo.screenshot;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.ScreenshotImages;
import com.dalsania.ivcalcgo.TestMediaProvider;
import com.dalsania.ivcalcgo.TestSupport;
import com.dalsania.ivcalcgo.activities.MainActivity;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.fragments.SettingsFragment;
import com.dalsania.ivcalcgo.utilities.CalcEntry;
import com.dalsania.ivcalcgo.utilities.ResultList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotScanTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new PreferenceStore(app).putBoolean("FRAGMENT_SCREENSHOT_TUTORIAL", false);
        TestMediaProvider.register();
    }

    /**
     * Reads the message text of a shown dialog through the standard android.R.id.message view.
     */
    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pickedScreenshotsAreReadAndListedAndSaved() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        // One image carries readable values and one is blank, so the scan yields one success and
        // one failure.
        TestMediaProvider.addImage(ScreenshotImages.make(new File(folder, "pikachu.png"), "432", "48 / 48", "2500", "PIKACHU", 20, 25), 2);
        TestMediaProvider.addImage(ScreenshotImages.make(new File(folder, "blank.png"), null, null, null, null, 0, 0), 1);
        // The language file is installed before the activity starts; without it the choose-images
        // button only shows a dialog, as the last test shows.
        ScreenshotImages.installEnglish(app.getExternalFilesDir(null));
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        // Trainer level typed into its field
        activity.findViewById(R.id.fragment_screenshot_trainer_input_text).performClick();
        EditText level = (EditText) activity.findViewById(R.id.fragment_screenshot_trainer_input);
        level.setText("25");
        level.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Trainer Level : 25", ((TextView) activity.findViewById(R.id.fragment_screenshot_trainer_input_text)).getText().toString());
        // This test never writes the language preference, yet it reads eng once the screen has
        // opened with only the English file installed.
        assertEquals("eng", new PreferenceStore(app).getString("SCREENSHOT_DEFAULT_LANGUAGE", null));

        // The picker lists the folder, then its images; both are ticked and confirmed
        activity.findViewById(R.id.fragment_screenshot_choose_images).performClick();
        shadowOf(activity.getMainLooper()).idle();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Tapping the first folder row refills the same list id with that folder's images, which
        // is why the list is looked up again.
        TestSupport.list(picker, R.id.directory_listview).getChildAt(0).performClick();
        RecyclerView images = TestSupport.list(picker, R.id.directory_listview);
        assertEquals(2, images.getChildCount());
        images.getChildAt(0).performClick();
        images.getChildAt(1).performClick();
        picker.findViewById(R.id.directory_picker_confirm_button).performClick();

        // Recognition finishes later than the confirm click. The loop polls every 100 ms for up to
        // 600 rounds, about a minute, idling the looper so that results reach ResultList.
        for (int i = 0; i < 600 && ResultList.getInstance().size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(activity.getMainLooper()).idle();
        }
        assertEquals(2, ResultList.getInstance().size());
        // The two entries may arrive in either order, so the scanned one is picked by state 1 and
        // the other is taken as the failed one.
        CalcEntry scanned = ResultList.getInstance().get(0).getState() == 1 ? ResultList.getInstance().get(0) : ResultList.getInstance().get(1);
        CalcEntry failed = ResultList.getInstance().get(0) == scanned ? ResultList.getInstance().get(1) : ResultList.getInstance().get(0);
        // Text read as PIKACHU is stored with the name in title case, and the level as 20.0.
        assertEquals("Pikachu", scanned.pokemon.getName());
        assertEquals(432, scanned.pokemon.getCp());
        assertEquals(48, scanned.pokemon.getHp());
        assertEquals(20.0, scanned.pokemon.getLevel(), 0);
        // State 4 with a null pokemon marks an image whose values could not be read.
        assertEquals(4, failed.getState());
        assertNull(failed.pokemon);
        // The copy sits in a folder whose path ends in Screenshots and exists on disk. The
        // database holds one combo row per entry, the failed one included, so two in all.
        assertTrue(new File(scanned.screenshotCopyPath).getParentFile().getPath().endsWith("Screenshots"));
        assertTrue(new File(scanned.screenshotCopyPath).exists());
        assertEquals(2, new PokemonDatabase(app).getScreenshotCombos().size());

        RecyclerView results = TestSupport.list(activity.getWindow().getDecorView(), R.id.fragment_screenshot_results_recyclerview);
        // Rows follow ResultList order, so the scanned entry's row is found by its index.
        View row = results.getChildAt(ResultList.getInstance().indexOf(scanned));
        assertEquals("Pikachu", ((TextView) row.findViewById(R.id.screenshot_row_123_pokename)).getText().toString());
        // CP and HP share one line, separated by four spaces, with dust on the next line.
        assertEquals("CP : 432    HP : 48\nDust : 2500", ((TextView) row.findViewById(R.id.screenshot_row_123_CPHPDust)).getText().toString());
        assertEquals("Trainer Level 25", ((TextView) row.findViewById(R.id.screenshot_row_123_trainerlvl)).getText().toString());
    }

    @Test
    public void aFileTheDecoderCannotOpenIsListedAsFailed() throws Exception {
        File broken = new File(app.getExternalFilesDir(null), "broken.png");
        // The file holds plain text bytes, so the image decoder cannot open it.
        Files.write(broken.toPath(), "no image".getBytes());
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        // Skips the picker and hands the file straight to the activity's callback; no language
        // file is installed in this test.
        activity.onImagesPicked(831931, new ArrayList<>(Arrays.asList(broken)));
        for (int i = 0; i < 300 && ResultList.getInstance().size() < 1; i++) {
            Thread.sleep(100);
            shadowOf(activity.getMainLooper()).idle();
        }
        // A file that cannot be decoded still gets an entry, in state 4, that keeps its original
        // path.
        assertEquals(1, ResultList.getInstance().size());
        assertEquals(4, ResultList.getInstance().get(0).getState());
        assertEquals(broken.getPath(), ResultList.getInstance().get(0).screenshotOriginalPath);
    }

    @Test
    public void choosingImagesNeedsALanguageFileAndASelectedLanguage() throws Exception {
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        // With no language file the button shows a dialog, and its positive button opens
        // SettingsFragment.
        activity.findViewById(R.id.fragment_screenshot_choose_images).performClick();
        Dialog noFile = ShadowDialog.getLatestDialog();
        assertEquals("You need to download a language file in Settings.", dialogText(noFile));
        ((android.support.v7.app.AlertDialog) noFile).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof SettingsFragment);

        ScreenshotImages.installEnglish(app.getExternalFilesDir(null));
        activity.findViewById(R.id.navigation_screenshots).performClick();
        shadowOf(activity.getMainLooper()).idle();
        android.widget.Spinner languages = (android.widget.Spinner) activity.findViewById(R.id.fragment_screenshot_language);
        // Spinner position 0 shows the installed language in capitals. Choosing position 1 stores
        // "blah", after which the button refuses with the select-a-language message.
        assertEquals("ENG", languages.getItemAtPosition(0));
        languages.setSelection(1);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("blah", new PreferenceStore(app).getString("SCREENSHOT_DEFAULT_LANGUAGE", null));
        activity.findViewById(R.id.fragment_screenshot_choose_images).performClick();
        assertEquals("You must select a language above.", dialogText(ShadowDialog.getLatestDialog()));
    }
}
