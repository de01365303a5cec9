/*
 * Opens MainActivity straight on the settings screen through the LAUNCH_SETTINGS extra and checks
 * what each control stores or triggers. The tests cover checkboxes and seek bars with the floating
 * head restart, the screenshot folder picker, clearing the database, sprite and OCR downloads, the
 * location permission, and the remove-ads answer. setUp resets singletons, grants both storage
 * permissions and opens the preference store that the assertions read. tearDown clears the billing
 * paid flag, a static flag that the remove-ads test sets.
 */
package com.dalsania.ivcalcgo.fragments;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.ScreenshotImages;
import com.dalsania.ivcalcgo.TestMediaProvider;
import com.dalsania.ivcalcgo.TestSupport;
import com.dalsania.ivcalcgo.activities.MainActivity;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.services.FloatingHead;
import com.dalsania.ivcalcgo.utilities.Appraisal;
import com.dalsania.ivcalcgo.utilities.GroupList;
import com.dalsania.ivcalcgo.utilities.Pokemon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import billing.BillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private PreferenceStore preferences;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so each test runs with storage access already
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preferences = new PreferenceStore(app);
    }

    @After
    public void tearDown() {
        // The paid flag is static, so it is cleared after each test to keep
        // removeAdsShowsTheStoresAnswer from affecting later tests.
        BillingStandIn.setPaidForTest(false);
    }

    private void openSettings() {
        activity = TestSupport.start(new Intent(app, MainActivity.class).putExtra("MAINA_ACTIVITY_EXTRA", "LAUNCH_SETTINGS"));
    }

    /**
     * Presses the positive button of the most recent AlertDialog, then idles so the action's
     * results are visible to the next assertion.
     */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(activity);
    }

    /**
     * Assumes the view's background is a ColorDrawable; any other drawable makes the cast throw.
     */
    private int background(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void checkBoxesAndSeekBarsStoreTheirValuesAndRestartTheFloatingHead() {
        openSettings();
        assertEquals("85", ((TextView) activity.findViewById(R.id.settings_text_floatingicon_size)).getText().toString());
        assertEquals("1.9.3.3", ((TextView) activity.findViewById(R.id.version_number)).getText().toString());
        // Started services are cleared here so getNextStartedService below sees only the restart
        // caused by the overlay checkbox.
        shadowOf(app).clearStartedServices();

        // The overlay checkbox stores overlayadjusted, broadcasts STOP_FLOATING_HEAD and disables
        // the size seek bar until the floating head restarts.
        activity.findViewById(R.id.settings_adjust_overlay_checkbox).performClick();
        assertTrue(preferences.getBoolean("overlayadjusted", false));
        assertEquals("STOP_FLOATING_HEAD", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        SeekBar size = (SeekBar) activity.findViewById(R.id.settings_seekbar_floatingicon_size);
        assertFalse(size.isEnabled());
        // After 600 ms the seek bar is enabled again and the FloatingHead service has been
        // started.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(size.isEnabled());
        assertEquals(FloatingHead.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Values are checked only after the listener's onStopTrackingTouch is called directly;
        // progress 40 stores size 70 and updates the label to "70".
        size.setProgress(40);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals(70, preferences.getInt("CHATHEAD_DEFAULT_SIZE", 0));
        assertEquals("70", ((TextView) activity.findViewById(R.id.settings_text_floatingicon_size)).getText().toString());
        SeekBar alpha = (SeekBar) activity.findViewById(R.id.settings_seekbar_floatingicon_alpha);
        // Progress 40 on the icon alpha bar stores 0.7, and progress 25 on the overlay bar stores
        // 0.55.
        alpha.setProgress(40);
        shadowOf(alpha).getOnSeekBarChangeListener().onStopTrackingTouch(alpha);
        assertEquals(0.7f, preferences.getFloat("CHATHEAD_DEFAULT_ALPHA", 0), 1e-6);
        SeekBar overlay = (SeekBar) activity.findViewById(R.id.settings_seekbar_overlay_alpha);
        overlay.setProgress(25);
        shadowOf(overlay).getOnSeekBarChangeListener().onStopTrackingTouch(overlay);
        assertEquals(0.55f, preferences.getFloat("OVERLAY_DEFAULT_ALPHA", 0), 1e-6);

        // Each checkbox click stores true under its own key.
        activity.findViewById(R.id.settings_delete_original_screenshots_checkbox).performClick();
        activity.findViewById(R.id.settings_delete_screenshots_after_adding_checkbox).performClick();
        assertTrue(preferences.getBoolean("DELETE_ORIGINAL_SCREENSHOT", false));
        assertTrue(preferences.getBoolean("DELETE_AFTER_ADDING", false));
    }

    @Test
    public void theScreenshotFolderIsPickedFromTheGallery() throws Exception {
        TestMediaProvider.register();
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Game");
        // A single image in DCIM/Game is registered with the test media provider, so the picker
        // lists that folder.
        TestMediaProvider.addImage(ScreenshotImages.make(new File(folder, "a.png"), null, null, null, null, 0, 0), 1);
        openSettings();
        // "--" is shown while no folder has been chosen.
        assertEquals("--", ((TextView) activity.findViewById(R.id.settings_screenshot_dir_text)).getText().toString());
        activity.findViewById(R.id.settings_screenshot_dir).performClick();
        TestSupport.idle(activity);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Confirm stays disabled until a row is picked; choosing the first row saves its path
        // under Screenshot_Directory and shows it in the settings text.
        assertFalse(picker.findViewById(R.id.directory_picker_confirm_button).isEnabled());
        TestSupport.list(picker, R.id.directory_listview).getChildAt(0).performClick();
        picker.findViewById(R.id.directory_picker_confirm_button).performClick();
        TestSupport.idle(activity);
        assertEquals(folder.getPath(), preferences.getString("Screenshot_Directory", null));
        assertEquals(folder.getPath(), ((TextView) activity.findViewById(R.id.settings_screenshot_dir_text)).getText().toString());
    }

    @Test
    public void deletingTheDatabaseEmptiesTheBoxAndTheResults() {
        // One stored ball and one stored scan, so clearing the database must empty both the box
        // and the screenshot results.
        new PokemonDatabase(app).insertPokemons(new ArrayList<>(Arrays.asList(new Pokemon("Pikachu", 48, 432, 2500, false, 0, Appraisal.empty()))),
                new ArrayList<>(Arrays.asList(1L)), new ArrayList<>(Arrays.asList(0L)));
        TestSupport.storeScan(new PokemonDatabase(app), 48, 432, 1);
        openSettings();
        // Opening settings loads the stored ball into GroupList, so the later size of 0 shows that
        // the in-memory list was cleared too.
        assertEquals(1, GroupList.getInstance().size());
        activity.findViewById(R.id.nuke_database).performClick();
        confirm();
        assertEquals(0, GroupList.getInstance().size());
        assertEquals(0, new PokemonDatabase(app).getPokeballs().size());

        activity.findViewById(R.id.navigation_screenshots).performClick();
        TestSupport.idle(activity);
        assertEquals(0, TestSupport.list(activity.getWindow().getDecorView(), R.id.fragment_screenshot_results_recyclerview).getAdapter().getItemCount());
    }

    @Test
    public void downloadedSpritesAreUnpackedAndLanguageFilesComeAndGo() throws Exception {
        openSettings();
        DownloadManager downloads = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.settings_download_sprites_successful).getVisibility());
        activity.findViewById(R.id.settings_download_sprites).performClick();
        confirm();
        // Confirming the sprite download queues exactly one request with the download manager.
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // The download manager puts the zip in place and announces it
        File sprites = new File(app.getExternalFilesDir(null), "pokemonsprites");
        // The test writes the zip where the download lands; FileOutputStream needs the
        // pokemonsprites folder to exist already at this point.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sprites, "pokemonsprites.zip")))) {
            zip.putNextEntry(new ZipEntry("pokemonsprites/xxx1.png"));
            zip.write(new byte[]{1, 2, 3});
        }
        // The completion broadcast makes the app unpack the zip: the entry pokemonsprites/xxx1.png
        // ends up as xxx1.png in the sprites folder, the zip is deleted and the success view
        // becomes VISIBLE.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestSupport.idle(activity);
        assertTrue(new File(sprites, "xxx1.png").exists());
        assertFalse(new File(sprites, "pokemonsprites.zip").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_download_sprites_successful).getVisibility());

        // The English OCR button is red while its data is absent; confirming queues a second
        // download request.
        assertEquals(ContextCompat.getColor(app, R.color.red), background(R.id.settings_download_ocr_en));
        activity.findViewById(R.id.settings_download_ocr_en).performClick();
        confirm();
        assertEquals(2, shadowOf(downloads).getRequestCount());
        // Installs the English data before the completion broadcast, after which the button turns
        // green.
        ScreenshotImages.installEnglish(app.getExternalFilesDir(null));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        TestSupport.idle(activity);
        assertEquals(ContextCompat.getColor(app, R.color.green), background(R.id.settings_download_ocr_en));
        // Clicking the installed language and confirming deletes tessdata/eng.traineddata and
        // turns the button red again.
        activity.findViewById(R.id.settings_download_ocr_en).performClick();
        confirm();
        assertFalse(new File(app.getExternalFilesDir(null), "tessdata/eng.traineddata").exists());
        assertEquals(ContextCompat.getColor(app, R.color.red), background(R.id.settings_download_ocr_en));
    }

    @Test
    public void websiteLocationFollowsThePermissionAndTheUsersChoice() {
        openSettings();
        CheckBox location = (CheckBox) activity.findViewById(R.id.settings_website_location_checkbox);
        location.performClick();
        // Only the low 16 bits are compared because requests made through a support fragment carry
        // extra bits above them; the request code is 20.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode & 0xffff);
        SettingsFragment settings = (SettingsFragment) TestSupport.screen(activity);
        // Results are delivered straight to the fragment: a denial leaves the box unchecked, and a
        // grant checks it and stores LOCATION_STATUS as true.
        settings.onRequestPermissionsResult(20, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(location.isChecked());
        settings.onRequestPermissionsResult(20, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(location.isChecked());
        assertTrue(preferences.getBoolean("LOCATION_STATUS", false));

        // With the permission granted, clicks toggle the box and the stored value directly, first
        // off and then on, with no new request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.performClick();
        assertFalse(location.isChecked());
        assertFalse(preferences.getBoolean("LOCATION_STATUS", true));
        location.performClick();
        assertTrue(preferences.getBoolean("LOCATION_STATUS", false));
    }

    @Test
    public void removeAdsShowsTheStoresAnswer() {
        openSettings();
        activity.findViewById(R.id.settings_remove_ads).performClick();
        assertEquals("Remove ads is not purchased", ShadowToast.getTextOfLatestToast());
        BillingStandIn.setPaidForTest(true);
        activity.findViewById(R.id.settings_remove_ads).performClick();
        assertEquals("Ads removed", ShadowToast.getTextOfLatestToast());
    }
}
