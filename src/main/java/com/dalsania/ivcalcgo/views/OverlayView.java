package com.dalsania.ivcalcgo.views;

import android.content.Context;
import android.view.View;

/**
 * A view shown in the floating head's overlay window. Subclasses inflate their layout into view.
 */
public class OverlayView {

    /**
     * Stays null until a subclass sets it, so getView() returns null before that.
     */
    protected View view;
    protected Context serviceContext;

    public OverlayView(Context context) {
        this.serviceContext = context;
    }

    public View getView() {
        return view;
    }
}
