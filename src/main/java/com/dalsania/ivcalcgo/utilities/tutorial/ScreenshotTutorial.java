package com.dalsania.ivcalcgo.utilities.tutorial;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.screenshot.IvPagerAdapter;

import java.util.Arrays;

/**
 * First-open tutorial of the Screenshots screen: swipeable pages with dots and a close button.
 */
public class ScreenshotTutorial {

    private View view;

    public ScreenshotTutorial(Context context) {
        view = View.inflate(context, R.layout.screenshot_tutorial, null);
        ViewPager pager = (ViewPager) view.findViewById(R.id.screenshot_tutorial_pager);
        // Pages show in the order of this list: trainer level, language, choose, results.
        pager.setAdapter(new IvPagerAdapter(context, Arrays.asList(R.layout.tutorial_trainer_level,
                R.layout.tutorial_language, R.layout.tutorial_choose, R.layout.tutorial_results)));
    }

    public View getView() {
        return view;
    }

    // The listener runs when the user closes the tutorial
    public void setOnClickListener(View.OnClickListener listener) {
        // A later call replaces the earlier listener; closing does not remove the view itself.
        view.findViewById(R.id.screenshot_tutorial_close).setOnClickListener(listener);
    }
}
