/*
 * Shows a short message in a full-screen overlay window above other apps. create inflates the
 * layout once, setMessage fills in its text, and show or showFor adds the view to the window
 * manager. Three chained alpha animations then fade it in, hold it and fade it out, and the last
 * callback removes the view.
 */
package com.dalsania.ivcalcgo.utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;

/**
 * Toast to be created to overlay other apps
 */
public class WindowToast {

    /**
     * One instance owns one view, which show or showFor adds and the end of its animation removes.
     */
    WindowManager windowManager;
    private View toastView;

    private WindowToast(Context context) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Inflated with no parent, so its size and placement come from the LayoutParams passed to
        // addView.
        this.toastView = View.inflate(context, R.layout.toast_hack, null);
    }

    public static WindowToast create(Context context) {
        return new WindowToast(context);
    }

    /**
     * Returns this so calls chain, as in create(context).setMessage(text).show().
     */
    public WindowToast setMessage(String message) {
        TextView textView = (TextView) toastView.findViewById(R.id.toast_message);
        textView.setText(message);
        return this;
    }

    @SuppressWarnings("ResourceType")
    public void show(){

        // A full-screen, translucent system alert window; FLAG_NOT_TOUCHABLE lets touches pass to
        // whatever lies beneath. Adding a TYPE_SYSTEM_ALERT window needs the system alert window
        // permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        windowManager.addView(toastView, params);

        // Starts fully transparent so the first animation fades it from 0 to 1 over 500 ms.
        toastView.setAlpha(0f);
        toastView.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // Going from 1 to 0.97 barely changes the look, so this step acts as a
                        // 1400 ms hold; the total time on screen is 500 + 1400 + 500 = 2400 ms.
                        toastView.animate()
                                .alpha(0.97f)
                                .setDuration(1400)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        toastView.animate()
                                                .alpha(0f)
                                                .setDuration(500)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        // The overlay stays attached to the window manager
                                                        // until this last callback removes it once it is
                                                        // invisible.
                                                        windowManager.removeView(toastView);
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Works like show, but the hold lasts duration milliseconds: 3000 gives 500 + 3000 + 500 =
     * 4000 ms on screen.
     */
    @SuppressWarnings("ResourceType")
    public void showFor(final long duration){

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        windowManager.addView(toastView, params);

        toastView.setAlpha(0f);
        toastView.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        toastView.animate()
                                .alpha(0.97f)
                                .setDuration(duration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        toastView.animate()
                                                .alpha(0f)
                                                .setDuration(500)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        windowManager.removeView(toastView);
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

}
