/*
 * Runs a started service that places a tappable head image in a system overlay window. The first
 * tap lazily builds a TrackerView, adds it as a full-screen window and re-adds the head above it;
 * the next tap removes the view again. A static reference to the running instance lets other code
 * hide the overlay through hideOverlay. Sizes and alphas come from PreferenceStore and are read
 * when the head is created or the overlay is shown.
 */
package com.dalsania.ivcalcgo.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.views.TrackerView;

/**
 * Shows a floating head over other apps; tapping it opens or closes the overlay with the
 * TrackerView. The broadcast STOP_FLOATING_HEAD stops the service and removes its windows.
 */
public class FloatingHead extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service runs.
     */
    private static FloatingHead instance;

    private WindowManager windowManager;
    private PreferenceStore prefs;
    private ImageView head;
    private WindowManager.LayoutParams headParams;
    private TrackerView trackerView;
    private boolean overlayShown;

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started with startService.
        return null;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        prefs = new PreferenceStore(this);

        // The stored size is in dp and is converted to pixels for the window, defaulting to 85 dp.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                prefs.getInt("CHATHEAD_DEFAULT_SIZE", 85), getResources().getDisplayMetrics());
        head = new ImageView(this);
        head.setImageResource(R.drawable.floating_head);
        head.setAlpha(prefs.getFloat("CHATHEAD_DEFAULT_ALPHA", 1f));
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayShown) {
                    hideOverlay();
                } else {
                    showOverlay();
                }
            }
        });
        // TYPE_SYSTEM_ALERT windows need the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE
        // leaves key input with the app underneath.
        headParams = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With x and y left at 0, the head sits in the top-start corner.
        headParams.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(head, headParams);

        registerReceiver(stopReceiver, new IntentFilter("STOP_FLOATING_HEAD"));
    }

    @SuppressWarnings("ResourceType")
    private void showOverlay() {
        // The TrackerView is built once and reused on every later show.
        if (trackerView == null) {
            trackerView = new TrackerView(this);
        }
        // Without the adjustment the overlay also covers the status bar
        int flags = prefs.getBoolean("overlayadjusted", false) ? 0 : WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags,
                PixelFormat.TRANSLUCENT);
        // This alpha applies to the whole overlay window, not to the head.
        params.alpha = prefs.getFloat("OVERLAY_DEFAULT_ALPHA", 1f);
        windowManager.addView(trackerView.getView(), params);
        // The head goes back on top so that it can close the overlay again
        windowManager.removeView(head);
        windowManager.addView(head, headParams);
        // Resumed only after its view is attached; hideOverlay pauses it before detaching.
        trackerView.resume();
        overlayShown = true;
    }

    /**
     * Hides the overlay of the running service, if any.
     */
    public static void hideOverlay() {
        // Does nothing when the service is not running or the overlay is hidden, so any caller may
        // use it at any time.
        if (instance != null && instance.overlayShown) {
            instance.trackerView.pause();
            instance.windowManager.removeView(instance.trackerView.getView());
            instance.overlayShown = false;
        }
    }

    @Override
    public void onDestroy() {
        // Must run before instance is cleared, because hideOverlay reaches the view through
        // instance.
        hideOverlay();
        windowManager.removeView(head);
        unregisterReceiver(stopReceiver);
        instance = null;
        super.onDestroy();
    }
}
