/*
 * An overlay panel that runs a small web browser: a JavaScript-enabled WebView with an editable
 * address bar, back and forward buttons, and in-overlay dialogs for location requests. Every
 * finished page and every typed address is saved under one preference key, and the first resume()
 * reloads that address, so browsing picks up where it was left. A typed address that fails for its
 * main frame is replaced by a Google search for the saved address. resume() and pause() pass the
 * host's lifecycle to the WebView, which the constructor leaves paused until resume() is first
 * called.
 */
package com.dalsania.ivcalcgo.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;
import com.dalsania.ivcalcgo.activities.MainActivity;
import com.dalsania.ivcalcgo.database.PreferenceStore;
import com.dalsania.ivcalcgo.services.FloatingHead;
import com.dalsania.ivcalcgo.utilities.WindowToast;
import com.dalsania.ivcalcgo.utilities.dialogs.OverlayDialogBuilder;

/**
 * Builds its whole UI and all listeners in the constructor; the host only drives it through
 * resume() and pause().
 */
public class TrackerView extends OverlayView{


    /**
     * True until the first resume() has loaded the saved address, so later resumes keep the
     * current page instead of reloading.
     */
    private boolean firstLoad;
    // Set while a user-typed address is loading, so a failed load falls back to a search
    private boolean pendingUserLoad;

    /**
     * All widgets come from the inflated view_service_tracker layout, so they are bound once and
     * never replaced.
     */
    WebView webView;
    ImageButton backButton;
    ImageButton forwardButton;
    /**
     * Shared store for the one key VIEW_TRACKER_WEB_ADDRESS, written on typed loads and on every
     * finished page.
     */
    PreferenceStore prefs;
    EditText addressField;
    /**
     * Host for the location dialogs, which are added as child views and removed again when either
     * button is pressed.
     */
    FrameLayout overlayLayout;




    public TrackerView(Context context) {
        super(context);

        view = View.inflate(context, R.layout.view_service_tracker, null);

        prefs = new PreferenceStore(serviceContext);
        firstLoad = true;


        // The client callbacks below read addressField when they run, after it is assigned further
        // down, so they see the bound widget.
        webView = view.findViewById(R.id.view_tracker_webview);
        backButton = view.findViewById(R.id.view_tracker_back);
        forwardButton = view.findViewById(R.id.view_tracker_forward);
        overlayLayout = view.findViewById(R.id.overlay_main_layout_tracker);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {



            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A page that finishes clears the flag, so an error after that no longer redirects
                // to a search.
                pendingUserLoad = false;
                addressField.setText(url);
                // Saving each finished page means links followed after a typed address also become
                // the address restored on first resume.
                prefs.putString("VIEW_TRACKER_WEB_ADDRESS", url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only errors of the typed page itself fall back; errors of its sub-resources, or
                // while browsing or going back and forward, are ignored.
                if(pendingUserLoad && request.isForMainFrame()){
                     WindowToast.create(serviceContext).setMessage("Error loading page").show();
                    String url = "http://www.google.com/search?q="+Uri.encode(prefs.getString("VIEW_TRACKER_WEB_ADDRESS", "http://google.com"));
                    addressField.setText(url);
                    // Cleared before loading the search so that a failing search page cannot
                    // trigger yet another fallback.
                    pendingUserLoad = false;
                    webView.loadUrl(url);
                }

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only an HTTP error response for the typed page itself takes this branch while
                // the flag is set; a sub-resource's does not.
                if(pendingUserLoad && request.isForMainFrame()){
                  WindowToast.create(serviceContext).setMessage("Error loading page").show();
                    // Same fallback as for network errors, so a 404 or 500 on the typed page also
                    // ends up as a search.
                    String url = "http://www.google.com/search?q="+Uri.encode(prefs.getString("VIEW_TRACKER_WEB_ADDRESS", "http://google.com"));
                    addressField.setText(url);
                    pendingUserLoad = false;
                    webView.loadUrl(url);
                }
            }
        });

        addressField = view.findViewById(R.id.view_tracker_address);


        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action starts a load; other actions return false and
                // are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) serviceContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    addressField.clearFocus();
                    String url = addressField.getText().toString();

                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                    {
                        url = "http://" + url;
                        addressField.setText(url);
                    }

                    // Saved before the load starts so that the error fallback can build its search
                    // from this exact text.
                    prefs.putString("VIEW_TRACKER_WEB_ADDRESS", url);
                    pendingUserLoad = true;
                    webView.loadUrl(url);

                    return true;
                }
                return false;
            }
        });

        // Keeps the WebView paused from construction until the host first calls resume().
        webView.onPause();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                Log.d("TrackerView", "onGeolocationPermissionsShowPrompt: ");

                // Without the app's fine-location permission the site is denied at once and the
                // dialog only offers a way to the app's settings.
                if (ContextCompat.checkSelfPermission(serviceContext, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, false, false);
                    final OverlayDialogBuilder builder = new OverlayDialogBuilder(serviceContext);
                    builder.setTitle("Location Requested")
                            .setMessage("Website is trying to use your location, enable in Settings if desired.")
                            .setPositiveButton("Go To Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    overlayLayout.removeView(builder.getView());
                                    // The overlay is hidden before the activity starts, and the
                                    // extra tells MainActivity to open its settings.
                                    FloatingHead.hideOverlay();
                                    Intent intent = new Intent(serviceContext, MainActivity.class);
                                    intent.putExtra("MAINA_ACTIVITY_EXTRA", "LAUNCH_SETTINGS");
                                    // Needed because the activity is started from a service
                                    // context rather than from an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    serviceContext.startActivity(intent);
                                }
                            }).setNegativeButton("Cancel", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overlayLayout.removeView(builder.getView());
                        }
                    });

                    overlayLayout.addView(builder.getView());
                } else {
                    final OverlayDialogBuilder builder = new OverlayDialogBuilder(serviceContext);
                    builder.setTitle("Location Requested")
                            .setMessage(origin + " is requesting your location.")
                            .setPositiveButton("Allow", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    overlayLayout.removeView(builder.getView());
                                    // The last argument is false, so the choice is not remembered
                                    // and the site will prompt again next time.
                                    callback.invoke(origin, true, false);
                                }
                            }).setNegativeButton("Deny", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            overlayLayout.removeView(builder.getView());
                            callback.invoke(origin, false, false);
                        }
                    });

                    overlayLayout.addView(builder.getView());
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When there is no history, a toast is shown instead, so the press is never
                // silently ignored.
                if(webView.canGoBack())
                webView.goBack();
                else{
                    WindowToast.create(serviceContext).setMessage("No more history").show();
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView.canGoForward())
                    webView.goForward();
                else{
                    WindowToast.create(serviceContext).setMessage("No more pages in front").show();
                }
            }
        });







    }




    /**
     * Called when the overlay is shown; any exception from the WebView's resume is swallowed so
     * the first-load step still runs.
     */
    public void resume(){
        try {
            webView.onResume();
        }catch (Exception e){}

        if(firstLoad){
            // Falls back to the Google home page when no address has been saved yet.
            String url = prefs.getString("VIEW_TRACKER_WEB_ADDRESS", "http://www.google.com");
            addressField.setText(url);
            webView.loadUrl(url);
            firstLoad = false;
        }


    }

    /**
     * Pauses the WebView when the overlay is hidden, swallowing any exception it throws.
     */
    public void pause(){
        try{webView.onPause();}
        catch (Exception e){}
    }







}
