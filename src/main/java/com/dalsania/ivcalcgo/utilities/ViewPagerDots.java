/*
 * Builds a horizontal row of dot images in a layout inflated from a resource, with one filled dot
 * at the selected position and empty dots elsewhere. Callers set the count with setDotCount, which
 * returns the same object for chaining, then call render. Each render call clears and rebuilds the
 * row and returns the same LinearLayout instance.
 */
package com.dalsania.ivcalcgo.utilities;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalsania.ivcalcgo.R;

/**
 * Renders a dots style page indicator
 */
public class ViewPagerDots {

    private LinearLayout dotsLayout;
    private Context context;
    private int dotCount;
    private int selectedIndex;

    /**
     * Both values start at 1, but render overwrites selectedIndex, so only the dotCount default
     * matters if setDotCount is never called.
     */
    public ViewPagerDots(Context context) {
        this.dotsLayout = (LinearLayout) View.inflate(context, R.layout.viewpager_dots, null);
        this.context = context;
        this.dotCount = 1;
        this.selectedIndex = 1;
    }

    private void addEmptyDot() {
        ImageView dot = new ImageView(context);
        dot.setImageResource(R.drawable.viewpager_dot_empty);
        dot.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Each dot is 10dp square with 5dp margins on the left and right, converted to pixels for
        // the display density and truncated to int.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
        params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        dotsLayout.addView(dot, params);
    }

    /**
     * Sized like addEmptyDot; only the drawable differs.
     */
    private void addFilledDot() {
        ImageView dot = new ImageView(context);
        dot.setImageResource(R.drawable.viewpager_dot_filled);
        dot.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
        params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        dotsLayout.addView(dot, params);
    }

    public ViewPagerDots setDotCount(int dotCount) {
        this.dotCount = dotCount;
        return this;
    }

    /**
     * With dotCount 4 and selectedIndex 2, the first loop adds empty dots at 0 and 1, then the
     * filled dot, then an empty dot at 3. The filled dot is always added, so the row holds
     * max(dotCount, selectedIndex + 1) dots.
     */
    public LinearLayout render(int selectedIndex){
        this.selectedIndex = selectedIndex;

        // The layout is reused, so without this each call would append another row.
        dotsLayout.removeAllViews();
        dotsLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        for (int i = 0; i < this.selectedIndex; i++) {
            addEmptyDot();
        }
        addFilledDot();
        for (int i = this.selectedIndex + 1; i < dotCount; i++) {
            addEmptyDot();
        }

        return dotsLayout;
    }


}
