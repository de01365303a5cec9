/*
 * Checks the image picker in three ways: the thumbnail crop on striped bitmaps, the default-folder
 * preference as MainActivity opens the picker again and again, and the confirm button of a picker
 * shown on its own in a small host activity. The two picker tests fill the media store through
 * TestMediaProvider before anything queries it. The default-folder test also resets the app's
 * singletons and installs the OCR data first, because MainActivity is started in it. Each check
 * reads the picker from the latest dialog's decor view, after idling the main looper so that
 * posted work has run.
 */
package com.dalsania.imagepicker;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.ScreenshotImages;
import com.dalsania.ivcalcgo.TestMediaProvider;
import com.dalsania.ivcalcgo.TestSupport;
import com.dalsania.ivcalcgo.activities.MainActivity;
import com.dalsania.ivcalcgo.database.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

    /**
     * Fills the bitmap green, then clips to one red band. Vertical gives the middle half of the
     * columns (width/4 to 3*width/4); otherwise it is the top half of the rows. For example,
     * 200x100 vertical is red in columns 50 to 149, and 100x200 horizontal is red in rows 0 to 99.
     */
    private static Bitmap stripes(int width, int height, boolean vertical) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GREEN);
        if (vertical) {
            canvas.clipRect(width / 4, 0, width * 3 / 4, height);
        } else {
            canvas.clipRect(0, 0, width, height / 2);
        }
        canvas.drawColor(Color.RED);
        return bitmap;
    }

    @Test
    public void thePickerThumbnailKeepsTheTopOfTallImagesAndTheMiddleOfWideOnes() {
        TopCentreCropTransformation crop = new TopCentreCropTransformation(RuntimeEnvironment.getApplication());
        // The 100x200 picture has a red top half, so cropping it to 100x100 from the top leaves
        // all red. A centre crop would take rows 50 to 149, and its pixel at y=97 would come from
        // green row 147.
        Bitmap tall = crop.transform(new BitmapPoolAdapter(), stripes(100, 200, false), 100, 100);
        assertEquals(Color.RED, tall.getPixel(50, 2));
        assertEquals(Color.RED, tall.getPixel(50, 97));
        // The 200x100 picture has a red middle band in columns 50 to 149, which is exactly what a
        // 100-wide centre crop keeps. A crop from the left would make x=2 green.
        Bitmap wide = crop.transform(new BitmapPoolAdapter(), stripes(200, 100, true), 100, 100);
        assertEquals(Color.RED, wide.getPixel(2, 50));
        assertEquals(Color.RED, wide.getPixel(97, 50));
        assertEquals("top_centre_crop_transformation", crop.getId());
    }

    @Test
    public void aFolderSetAsDefaultIsWhereThePickerOpens() throws Exception {
        TestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        // The picker reads external storage, so both permissions are granted before the activity
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMediaProvider.register();
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        // Both images sit in one folder, so they share a bucket in TestMediaProvider; their
        // date-taken values are 1 and 2.
        TestMediaProvider.addImage(ScreenshotImages.make(new File(folder, "a.png"), null, null, null, null, 0, 0), 1);
        TestMediaProvider.addImage(ScreenshotImages.make(new File(folder, "b.png"), null, null, null, null, 0, 0), 2);
        ScreenshotImages.installEnglish(app.getExternalFilesDir(null));
        PreferenceStore preferences = new PreferenceStore(app);
        preferences.putBoolean("FRAGMENT_SCREENSHOT_TUTORIAL", false);
        MainActivity activity = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        // With no default folder stored yet, the picker opens at the gallery level, and its first
        // list row is the Screenshots bucket.
        activity.findViewById(R.id.fragment_screenshot_choose_images).performClick();
        TestSupport.idle(activity);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Gallery", ((TextView) picker.findViewById(R.id.directory_current_dir)).getText().toString());
        TestSupport.list(picker, R.id.directory_listview).getChildAt(0).performClick();
        picker.findViewById(R.id.image_set_default_folder).performClick();
        assertEquals(folder.getPath(), preferences.getString("Screenshot_Directory", null));
        // Setting the default has already stored the path, so closing with cancel keeps it.
        picker.findViewById(R.id.directory_picker_cancel_button).performClick();
        TestSupport.idle(activity);

        activity.findViewById(R.id.fragment_screenshot_choose_images).performClick();
        TestSupport.idle(activity);
        picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The second open starts in the stored folder and lists its two images.
        assertEquals("Screenshots", ((TextView) picker.findViewById(R.id.directory_current_dir)).getText().toString());
        assertEquals(2, TestSupport.list(picker, R.id.directory_listview).getChildCount());
        picker.findViewById(R.id.gallery).performClick();
        picker.findViewById(R.id.image_set_default_folder).performClick();
        // Setting the gallery as the default removes the stored path instead of storing one.
        assertNull(preferences.getString("Screenshot_Directory", null));
        picker.findViewById(R.id.directory_picker_cancel_button).performClick();

        // A start folder with no image, and one whose newest match lies in a folder sharing its
        // name's start: each stays the folder that is shown and set as default.
        File empty = new File(Environment.getExternalStorageDirectory(), "Pictures/Empty");
        // The folder exists on disk, but the media store has no image in it.
        empty.mkdirs();
        // The image goes into ".../Screenshots2", whose path begins with the Screenshots path and
        // whose date-taken value of 3 is the newest. A match on the path's start would land there
        // instead of in Screenshots.
        TestMediaProvider.addImage(ScreenshotImages.make(new File(folder.getPath() + "2", "c.png"), null, null, null, null, 0, 0), 3);
        for (File start : new File[]{empty, folder}) {
            // The preference is written directly, so each round opens from that folder without
            // going through the picker.
            preferences.putString("Screenshot_Directory", start.getPath());
            activity.findViewById(R.id.fragment_screenshot_choose_images).performClick();
            TestSupport.idle(activity);
            picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            picker.findViewById(R.id.image_set_default_folder).performClick();
            assertEquals(start.getPath(), preferences.getString("Screenshot_Directory", null));
            assertEquals(start.getName(), ((TextView) picker.findViewById(R.id.directory_current_dir)).getText().toString());
            picker.findViewById(R.id.directory_picker_cancel_button).performClick();
            TestSupport.idle(activity);
        }
    }

    /**
     * The picker reports its choice to the activity that hosts it. This host keeps the last folder
     * in picked for the assertion.
     */
    public static class Host extends FragmentActivity implements ImagePickerDialog.OnDirectoryPickedListener {
        File picked;

        @Override
        public void onDirectoryPicked(File dir) {
            picked = dir;
        }
    }

    @Test
    public void theFolderPickerConfirmsTheFolderItShows() throws Exception {
        TestMediaProvider.register();
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        TestMediaProvider.addImage(ScreenshotImages.make(new File(folder, "a.png"), null, null, null, null, 0, 0), 1);
        // "old/b.png" has its own parent, so it forms a second bucket below the folder. Confirming
        // must still return the folder itself.
        TestMediaProvider.addImage(ScreenshotImages.make(new File(folder, "old/b.png"), null, null, null, null, 0, 0), 2);
        Host host = Robolectric.setupActivity(Host.class);
        ImagePickerDialog.newInstance(1, 5980181, folder).show(host.getSupportFragmentManager(), "picker");
        // Showing the dialog only queues a fragment transaction; idling runs it, so the dialog
        // exists before it is read.
        shadowOf(host.getMainLooper()).idle();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Screenshots", ((TextView) picker.findViewById(R.id.directory_current_dir)).getText().toString());
        picker.findViewById(R.id.directory_picker_confirm_button).performClick();
        assertEquals(folder, host.picked);
    }
}
