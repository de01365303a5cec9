/*
 * Checks small custom views and helpers, built directly on the Robolectric application, with
 * native graphics so drawing produces real pixels. TypeTextView, ViewPagerDots and WindowToast are
 * checked through their text, children and the window manager shadow. LevelAngle is checked
 * through a rendered bitmap, and AngleMarker through its computed fields and the number of markers
 * createForLevels returns.
 */
package com.dalsania.ivcalcgo.utilities;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalsania.ivcalcgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void typeTextViewShowsTheTypeInItsColourAndHidesForMinusOne() {
        TypeTextView type = new TypeTextView(app);
        // Type 1 shows FIRE in white on the fire colour.
        type.setType(1, 4, 13);
        assertEquals("FIRE", type.getText().toString());
        assertEquals(Color.WHITE, type.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(app, R.color.type_fire), ((GradientDrawable) type.getBackground()).getColor().getDefaultColor());
        // A second label of another type leaves the first one's colour alone
        new TypeTextView(app).setType(2, 4, 13);
        assertEquals(ContextCompat.getColor(app, R.color.type_fire), ((GradientDrawable) type.getBackground()).getColor().getDefaultColor());
        type.setType(17, 4, 13);
        assertEquals("FAIRY", type.getText().toString());
        // -1 hides the label instead of showing a type.
        type.setType(-1, 1, 1);
        assertEquals(View.INVISIBLE, type.getVisibility());
    }

    @Test
    public void viewPagerDotsFillOnlyTheSelectedDot() {
        ViewPagerDots dots = new ViewPagerDots(app).setDotCount(4);
        // Rendering twice must replace the dots rather than add to them: there are still four
        // children, and only index 1 is filled.
        dots.render(3);
        LinearLayout layout = dots.render(1);
        assertEquals(4, layout.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 1 ? R.drawable.viewpager_dot_filled : R.drawable.viewpager_dot_empty,
                    shadowOf(((ImageView) layout.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void windowToastShowsItsMessageThenRemovesItself() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        WindowToast.create(app).setMessage("No more pages in front").show();
        assertEquals(1, windows.getViews().size());
        // idleFor advances the looper clock by three seconds, long enough for the toast to remove
        // its window.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, windows.getViews().size());
    }

    /**
     * Lays the view out at 200 by 100 and draws it into a bitmap. It then reports whether pixel
     * (150, 95), low on the right, has the colour checked for the needle.
     */
    private static boolean needleRight(int trainerLevel, float pokemonLevel) {
        LevelAngle angle = new LevelAngle(RuntimeEnvironment.getApplication(), null);
        angle.setTrainerLevel(trainerLevel);
        angle.setPokemonLevel(pokemonLevel);
        angle.layout(0, 0, 200, 100);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        angle.draw(new Canvas(bitmap));
        return bitmap.getPixel(150, 95) == Color.parseColor("#1565C0");
    }

    @Test
    public void levelAngleTurnsTheNeedleUpToTheTrainersMaximum() {
        // A Pokemon at the trainer's maximum level, 2 above it, points the needle to the right
        assertTrue(needleRight(40, 42));
        assertTrue(needleRight(20, 22));
        // At level 1 with trainer level 20, that pixel is not painted in the needle colour.
        assertFalse(needleRight(20, 1));
    }

    @Test
    public void angleMarkersStopAtLimitLevelsAndAtHalfACircle() {
        // At level 21.5 with trainer level 20, the marker is a limit and has no next point, so
        // nextX is -1.
        AngleMarker limit = new AngleMarker(21.5f, 20, 1, 1080, 1920);
        assertTrue(limit.isLimit);
        assertEquals(-1, limit.nextX);
        assertTrue(new AngleMarker(40f, 39, 1, 1080, 1920).isLimit);
        // A marker for level 20 with trainer level 25 is not a limit, and its angle lies strictly
        // between 0 and 180 degrees.
        AngleMarker marker = new AngleMarker(20f, 25, 1, 1080, 1920);
        assertFalse(marker.isLimit);
        assertTrue(marker.angle > 0 && marker.angle < 180);
        // Level 40 with trainer level 10 pins the angle at 180. The startX check scales 583 from a
        // 1440 width to 1080, giving 437.25; 540 plus that rounds to 977, and minus 1 gives 976.
        assertEquals(180, new AngleMarker(40f, 10, 1, 1080, 1920).angle, 0);
        // At 180 degrees the marker sits a radius right of the dial's centre
        assertEquals(Math.round(540 + 583 * 1080 / 1440.0) - 1, new AngleMarker(40f, 10, 1, 1080, 1920).startX);

        // The number of markers depends on the starting level: 22 from level 20 and 40 from level
        // 1.
        assertEquals(22, AngleMarker.createForLevels(new ArrayList<>(Arrays.asList(20f)), 1, 1080, 1920).size());
        assertEquals(40, AngleMarker.createForLevels(new ArrayList<>(Arrays.asList(1f)), 1, 1080, 1920).size());
    }
}
