/*
 * Starts MainActivity with a launcher intent and visits the four bottom tabs in order. For each
 * tab it clicks, idles the main looper, and draws the whole decor view into a bitmap of its
 * laid-out size. The bitmap is saved as a PNG named from the matching entry of names. Then it
 * walks the fragment container's view tree, collecting visible texts for one printed line per
 * screen.
 */
package com.dalsania.ivcalcgo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsania.ivcalcgo.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as the launcher does: shows each screen in turn, writes it
 * as a PNG under target/screens/ and prints its texts. Run with mvn -B test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so the views have a size before anything is
        // drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        // tabs and names are paired by index, so they must keep the same length and order.
        int[] tabs = {R.id.navigation_screenshots, R.id.navigation_pokebox, R.id.navigation_pokedex, R.id.navigation_settings};
        String[] names = {"screenshots", "pokebox", "pokedex", "settings"};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // The click only posts the fragment change; idling applies it, so the new screen is
            // what gets drawn.
            shadowOf(activity.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // createBitmap throws on a width or height of zero, so this needs the decor view to be
            // laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, names[i] + ".png"))) {
                // PNG is lossless, so the quality value of 100 has no effect on the written file.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder texts = new StringBuilder();
            // Only the fragment container is walked, so the bottom navigation labels stay out of
            // the printed text.
            collectTexts(activity.findViewById(R.id.main_fragment_container), texts);
            System.out.println("== " + names[i] + " (target/screens/" + names[i] + ".png)" + texts);
        }
    }

    /**
     * Walks the tree depth first in pre-order. An invisible or gone view is skipped together with
     * all its children. A non-empty TextView, which includes buttons, adds its text on a new
     * indented line, and a Toolbar with a title adds that title in brackets.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        } else if (view instanceof android.support.v7.widget.Toolbar && ((android.support.v7.widget.Toolbar) view).getTitle() != null) {
            texts.append("\n  [").append(((android.support.v7.widget.Toolbar) view).getTitle()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
