/*
 * Exercises the FloatingHead service by reading the views it adds through its WindowManager, as
 * recorded by Robolectric's shadow. setUp stores the head size, head alpha and overlay alpha
 * before create, and the first test checks that the windows use them. Tapping the head opens the
 * web tracker overlay. The tests drive its address box, back button, WebViewClient error hooks and
 * location prompt, then the stop broadcast and destroy, checking which windows exist after each
 * step.
 */
package com.dalsania.ivcalcgo.services;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.TestSupport;
import com.dalsania.ivcalcgo.database.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingHeadTest {

    private Application app;
    /**
     * Holds the service created in setUp; only the first test stops and destroys it.
     */
    private ServiceController<FloatingHead> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        PreferenceStore preferences = new PreferenceStore(app);
        preferences.putInt("CHATHEAD_DEFAULT_SIZE", 60);
        preferences.putFloat("CHATHEAD_DEFAULT_ALPHA", 0.5f);
        preferences.putFloat("OVERLAY_DEFAULT_ALPHA", 0.8f);
        controller = Robolectric.buildService(FloatingHead.class).create();
    }

    /**
     * The views the service currently has on its WindowManager; a view drops out of this list once
     * the service removes it.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(controller.get().getSystemService(WindowManager.class))).getViews();
    }

    /**
     * Returns the first window that contains the given id, or null when none does. The tests rely
     * on the null to check that a window was removed.
     */
    private View window(int id) {
        for (View view : windows()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Clicks window 0, the head, and returns the web view found in the overlay window.
     */
    private WebView openOverlay() {
        windows().get(0).performClick();
        return (WebView) window(R.id.view_tracker_webview).findViewById(R.id.view_tracker_webview);
    }

    /**
     * A minimal request for the error callbacks. Only isForMainFrame varies, and it tells a page
     * load apart from a sub-resource.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://example.com/icon.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void theHeadOpensTheTrackerOverlayAndStopsOnTheBroadcast() {
        ImageView head = (ImageView) windows().get(0);
        float density = app.getResources().getDisplayMetrics().density;
        // The stored size of 60 is in dp: the head's width is 60 times the screen density, rounded
        // to pixels.
        assertEquals(Math.round(60 * density), head.getLayoutParams().width);
        assertEquals(0.5f, head.getAlpha(), 0);

        WebView web = openOverlay();
        WindowManager.LayoutParams overlay = (WindowManager.LayoutParams) window(R.id.view_tracker_webview).getLayoutParams();
        // The overlay window takes the stored 0.8 overlay alpha.
        assertEquals(0.8f, overlay.alpha, 0);
        // Without the overlay adjustment the overlay also covers the status bar
        assertTrue((overlay.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
        // The overlay starts on the default search home page.
        assertEquals("http://www.google.com", shadowOf(web).getLastLoadedUrl());
        EditText address = (EditText) window(R.id.view_tracker_address).findViewById(R.id.view_tracker_address);
        address.setText("example.com");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://example.com", new PreferenceStore(app).getString("VIEW_TRACKER_WEB_ADDRESS", null));

        // With no history to go back to, the back button shows a WindowToast with this message.
        window(R.id.view_tracker_back).findViewById(R.id.view_tracker_back).performClick();
        assertEquals("No more history", ((TextView) window(R.id.toast_message).findViewById(R.id.toast_message)).getText().toString());

        // hideOverlay is static and removes the overlay window, while the head stays.
        FloatingHead.hideOverlay();
        assertNull(window(R.id.view_tracker_webview));
        // A second tap shows the same page again without reloading it
        assertEquals("http://example.com", shadowOf(openOverlay()).getLastLoadedUrl());
        // A missing picture keeps the page; a page that fails falls back to a search
        WebResourceResponse missing = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // A 404 for a sub-resource leaves the loaded page alone. The same error for the main frame
        // replaces the page with a search URL.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(false), missing);
        assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(true), missing);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://www.google.com/search?q="));

        // The stop broadcast is handled on the main looper, which must be idled before the service
        // shows it stopped itself. Destroy then removes both the overlay and the head.
        app.sendBroadcast(new Intent("STOP_FLOATING_HEAD"));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertNull(window(R.id.view_tracker_webview));
        assertTrue(!windows().contains(head));
    }

    @Test
    public void aWebsiteAskingForTheLocationIsAnsweredThroughAnOverlayDialog() {
        WebView web = openOverlay();
        // Records the allow flag of each callback call, in order.
        final List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(allow);
            }
        };
        // Without the app's permission the site is refused and the user is pointed to Settings
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps.example", callback);
        // Without location permission the site is refused at once, before any button is pressed,
        // and a dialog is shown.
        assertEquals("[false]", answers.toString());
        View dialog = window(R.id.overlay_dialog_title);
        assertEquals("Location Requested", ((TextView) dialog.findViewById(R.id.overlay_dialog_title)).getText().toString());
        // Here the positive button closes the overlay and starts an activity whose extra asks for
        // the settings screen.
        dialog.findViewById(R.id.overlay_dialog_positive).performClick();
        assertNull(window(R.id.view_tracker_webview));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("LAUNCH_SETTINGS", settings.getStringExtra("MAINA_ACTIVITY_EXTRA"));

        // With the permission granted, the overlay is reopened and the dialog message names the
        // requesting origin.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        web = openOverlay();
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps.example", callback);
        dialog = window(R.id.overlay_dialog_title);
        assertEquals("http://maps.example is requesting your location.", ((TextView) dialog.findViewById(R.id.overlay_dialog_message)).getText().toString());
        // Only this click answers true; the dialog closes while the overlay stays open.
        dialog.findViewById(R.id.overlay_dialog_positive).performClick();
        assertEquals("[false, true]", answers.toString());
        assertNull(window(R.id.overlay_dialog_title));
        assertNotNull(window(R.id.view_tracker_webview));
    }
}
