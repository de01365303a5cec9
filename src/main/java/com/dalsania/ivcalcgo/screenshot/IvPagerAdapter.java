/*
 * Supplies ViewPager pages, one per layout resource id in the list. instantiateItem wraps each
 * inflated layout in a full-size RelativeLayout, overlays a row of page-indicator dots near the
 * bottom, adds the wrapper to the container and returns that same wrapper as the page key. That is
 * why isViewFromObject compares by identity and destroyItem removes the key as a view.
 */
package com.dalsania.ivcalcgo.screenshot;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalsania.ivcalcgo.utilities.ViewPagerDots;

import java.util.List;

public class IvPagerAdapter extends PagerAdapter {
    private Context context;
    private List<Integer> layoutIds;

    /**
     * Leaves both fields null, and getCount dereferences layoutIds, so only the public constructor
     * yields a usable adapter.
     */
    private IvPagerAdapter(){
        super();
    }

    public IvPagerAdapter(Context context, List<Integer> layoutIds){
        this.context=context;
        this.layoutIds=layoutIds;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return layoutIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }

    @Override
    public Object instantiateItem (final ViewGroup container, final int position) {

        RelativeLayout pager = new RelativeLayout(context);
        RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pager.addView(View.inflate(context , layoutIds.get(position), null), pageParams);

        // Page indicator dots pinned to the bottom of each page
        RelativeLayout.LayoutParams dotsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 40dp is converted to pixels for the screen density and then truncated, e.g. 40 at
        // density 2.0 gives 80px.
        dotsParams.bottomMargin= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                context.getResources().getDisplayMetrics());
        dotsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pager.addView(new ViewPagerDots(context).setDotCount(layoutIds.size()).render(position), dotsParams);

        container.addView(pager);
        return pager;
    }



}
