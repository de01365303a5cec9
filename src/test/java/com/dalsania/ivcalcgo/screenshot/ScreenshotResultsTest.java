/*
 * Drives the screenshot results screen of MainActivity: trainer-level input, the first-run
 * tutorial, expanding and previewing a row, the sort menu and batch deletion. Most tests store two
 * scans in the database before starting the activity, so ResultList holds them when the list
 * renders. The tests then read ResultList's order and the database to check what the UI did. Image
 * loading and database deletes finish later, so those tests poll while idling the main looper.
 */
package com.dalsania.ivcalcgo.screenshot;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.ScreenshotImages;
import com.dalsania.ivcalcgo.TestSupport;
import com.dalsania.ivcalcgo.activities.MainActivity;
import com.dalsania.ivcalcgo.database.PokemonDatabase;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.fragments.ScreenshotFragment;
import com.dalsania.ivcalcgo.utilities.ResultList;
import com.dalsania.ivcalcgo.utilities.dialog.ScreenshotPreviewDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotResultsTest {

    private Application app;
    private PreferenceStore preferences;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        preferences = new PreferenceStore(app);
    }

    /**
     * Turns the tutorial preference off first, since the tutorial shows on open while it is unset.
     * It stores two scans whose HP, CP and timestamp are 48, 432, 1 and 49, 443, 2, as the sort
     * test reads them back. Both must be in the database before the activity starts.
     */
    private MainActivity startWithScans() {
        preferences.putBoolean("FRAGMENT_SCREENSHOT_TUTORIAL", false);
        PokemonDatabase database = new PokemonDatabase(app);
        TestSupport.storeScan(database, 48, 432, 1);
        TestSupport.storeScan(database, 49, 443, 2);
        return TestSupport.start(new Intent(Intent.ACTION_MAIN));
    }

    private static RecyclerView results(MainActivity activity) {
        return TestSupport.list(activity.getWindow().getDecorView(), R.id.fragment_screenshot_results_recyclerview);
    }

    /**
     * Calls the fragment's onOptionsItemSelected directly with the toolbar's menu item, so the
     * toolbar menu must already hold that id.
     */
    private static void sort(MainActivity activity, int item) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((ScreenshotFragment) TestSupport.screen(activity)).onOptionsItemSelected(toolbar.getMenu().findItem(item));
    }

    @Test
    public void theTrainerLevelKeepsOneToFortyAndZeroMeansUnknown() {
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        TextView label = (TextView) activity.findViewById(R.id.fragment_screenshot_trainer_input_text);
        EditText input = (EditText) activity.findViewById(R.id.fragment_screenshot_trainer_input);
        // Each index is one round. 12 is accepted. 45 is above 40, so the label and the stored
        // value stay at 12. 0 and -3 both show "?" and store 0. The -1 default in the stored check
        // proves a value was actually written.
        String[] typed = {"12", "45", "0", "-3"};
        String[] shown = {"Trainer Level : 12", "Trainer Level : 12", "Trainer Level ?", "Trainer Level ?"};
        int[] stored = {12, 12, 0, 0};
        for (int i = 0; i < typed.length; i++) {
            // Tapping the label opens the input each round, and the done action hides it again.
            label.performClick();
            assertEquals(View.VISIBLE, input.getVisibility());
            input.setText(typed[i]);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(shown[i], label.getText().toString());
            assertEquals(stored[i], preferences.getInt("SCREENSHOT_FRAGMENT_TRAINER_LEVEL", -1));
            assertEquals(View.INVISIBLE, input.getVisibility());
        }
    }

    @Test
    public void theFirstOpenShowsTheTutorialUntilItIsClosed() {
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        FrameLayout frame = (FrameLayout) activity.findViewById(R.id.fragment_screenshot_frame_layout);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.screenshot_tutorial_pager);
        // The preference already reads false while the tutorial is still showing, so it is cleared
        // when the tutorial opens, not when it closes. After closing, only one child remains in
        // the frame.
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(preferences.getBoolean("FRAGMENT_SCREENSHOT_TUTORIAL", true));
        activity.findViewById(R.id.screenshot_tutorial_close).performClick();
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void aRowExpandsItsCombinationsAndPreviewsItsScreenshot() throws Exception {
        MainActivity activity = startWithScans();
        // Writes a picture at the first entry's copy path so the preview has an image to load.
        ScreenshotImages.make(new File(ResultList.getInstance().get(0).screenshotCopyPath), null, null, null, null, 0, 0);
        View row = results(activity).getChildAt(0);
        ListView combos = (ListView) row.findViewById(R.id.screenshot_row_123_listview);
        assertEquals(View.GONE, combos.getVisibility());
        // The IV percent view toggles the combination list: the first tap shows it, the second
        // hides it.
        row.findViewById(R.id.screenshot_row_123_IVpercent).performClick();
        assertEquals(View.VISIBLE, combos.getVisibility());
        // One header row above the combinations
        assertEquals(ResultList.getInstance().get(0).pokemon.getMatchCount() + 1, combos.getAdapter().getCount());
        row.findViewById(R.id.screenshot_row_123_IVpercent).performClick();
        assertEquals(View.GONE, combos.getVisibility());

        row.findViewById(R.id.screenshot_row_123_image).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof ScreenshotPreviewDialog);
        assertTrue(preview.isShowing());
        // The picture loads the 1080x1920 copy in its proportions
        ImageView picture = (ImageView) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        // The picture loads asynchronously. The loop polls up to 100 times at 20 ms, about two
        // seconds, idling the activity each round until a drawable arrives.
        for (int i = 0; i < 100 && picture.getDrawable() == null; i++) {
            Thread.sleep(20);
            TestSupport.idle(activity);
        }
        // 1920 / 1080 is about 1.778; the drawable's height over width must match it within 0.01.
        assertEquals(1920f / 1080, (float) picture.getDrawable().getIntrinsicHeight() / picture.getDrawable().getIntrinsicWidth(), 0.01f);
    }

    @Test
    public void theSortMenuOrdersTheResultsAndReverseFlipsThem() {
        MainActivity activity = startWithScans();
        // Sorting by CP puts 443 first, so sorting starts highest first. Reverse flips that to
        // 432, and a second reverse restores 443. The HP sort puts 49 first, the time sort puts
        // timestamp 2 first, and reverse then brings timestamp 1 to the top.
        sort(activity, R.id.sort_screenshots_CP);
        assertEquals(443, ResultList.getInstance().get(0).pokemon.getCp());
        sort(activity, R.id.sort_screenshots_reverse);
        assertEquals(432, ResultList.getInstance().get(0).pokemon.getCp());
        sort(activity, R.id.sort_screenshots_reverse);
        assertEquals(443, ResultList.getInstance().get(0).pokemon.getCp());
        sort(activity, R.id.sort_screenshots_HP);
        assertEquals(49, ResultList.getInstance().get(0).pokemon.getHp());
        sort(activity, R.id.sort_screenshots_time);
        assertEquals(2, ResultList.getInstance().get(0).timestamp);
        sort(activity, R.id.sort_screenshots_reverse);
        assertEquals(1, ResultList.getInstance().get(0).timestamp);
    }

    @Test
    public void batchModeSelectsAllAndDeletesRowsAndCopies() throws Exception {
        MainActivity activity = startWithScans();
        File copy = new File(ResultList.getInstance().get(0).screenshotCopyPath);
        // Creates the copy file so its removal can be checked at the end; createNewFile returns
        // false if the file already existed.
        assertTrue(copy.createNewFile());
        // Ticking one row's checkbox enters batch mode, after which select-all and delete act on
        // every row. The delete happens only when the confirmation dialog's positive button is
        // pressed.
        results(activity).getChildAt(0).findViewById(R.id.screenshot_row_123_checkbox).performClick();
        activity.findViewById(R.id.batch_select_all_screenshots).performClick();
        activity.findViewById(R.id.batch_delete_screenshots).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(activity);

        // The list empties at once, but the database rows go later, so the loop polls for about
        // two seconds.
        assertEquals(0, ResultList.getInstance().size());
        PokemonDatabase database = new PokemonDatabase(app);
        for (int i = 0; i < 100 && database.getScreenshotCombos().size() > 0; i++) {
            Thread.sleep(20);
            TestSupport.idle(activity);
        }
        assertEquals(0, database.getScreenshotCombos().size());
        assertFalse(copy.exists());
    }
}
