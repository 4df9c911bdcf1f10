/*
 * Hosts the Capacitor web app in a WebView and wraps it with native behaviour: plugin
 * registration, window styling, deep links, back navigation and update checks. Two overlays share
 * the window: a startup cover shown until the page reports it is ready, and a privacy shield. The
 * shield and FLAG_SECURE go up when the activity loses focus, pauses or the user leaves, and come
 * down on focus, except while in picture-in-picture. Timed work runs as runnables on one
 * main-thread handler, and lifecycle methods cancel and repost them. The enteringPip and
 * returnToHome flags carry state between the PiP, back-navigation and resume paths.
 */
package com.lanbezo.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Order matters: plugins before super, the bridge and WebView only after super, and the
     * startup cover before the launch intent may load a page.
     */
    @Override public void onCreate(android.os.Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate().
        registerPlugin(NativeAppUpdatesPlugin.class);
        registerPlugin(NativeLocationPlugin.class);
        registerPlugin(NativeNotificationsPlugin.class);
        registerPlugin(NativeMediaPlugin.class);
        registerPlugin(NativeCalendarPlugin.class);
        super.onCreate(savedInstanceState);
        // Created after super, so permissionOffer checks for null in case focus arrives first.
        permissionSetup = new PermissionSetup(this);
        NotificationDelivery.createChannel(this);
        // Starts with capture allowed; the flag is added again whenever the shield is shown.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // From API 33 the system takes no recents thumbnail of this activity, so the task switcher
        // does not show page content.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false);
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.rgb(250,250,250)));
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setBackgroundColor(android.graphics.Color.rgb(250,250,250));
            // The probe reposts itself every second until the cover is removed.
            showStartupCover();
            updateHandler.post(startupProbe);
            // Lets media start from script without a tap.
            getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
            getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                // Only fully-qualified URLs on either domain with a canonical APK filename reach the system URL handler.
                if (!url.matches("https://(?:www\\.legacy-host\\.example|app-host\\.example)/downloads/android/(?:lanbezo|litverge)-v[0-9.]+\\.apk")) return;
                // Failures, such as no app handling the URL, are swallowed.
                try { startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))); }
                catch(Exception e) {}
            });
            // Strip any product token already in the UA before stamping the current identification.
            String existingUA = getBridge().getWebView().getSettings().getUserAgentString().replaceAll(" (?:LanbeZo|litsnap|Litverge)/[0-9.]+ Build/[0-9]+", "");
            // The stripped string is the one extended, so recreating the activity never stacks
            // several product tokens.
            getBridge().getWebView().getSettings().setUserAgentString(existingUA + " Litverge/1.0.118 Build/119");
        }
        configureSafeArea();
        // Created after the bridge; updateFallback and the public update methods check for null.
        appUpdater = new AppUpdater(this);
        // Handles the launch intent: a deep link or a tapped notification.
        openNotification(getIntent());
        // Enabled permanently, so system back never finishes the activity directly; every press
        // goes through the page script.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                MainActivity activity = MainActivity.this;
                android.webkit.WebView web = activity.getBridge() == null ? null : activity.getBridge().getWebView();
                // Without a WebView, back sends the task to the background instead of finishing.
                if (web == null) { moveTaskToBack(true); return; }
                // The script returns handled after it closes the topmost visible modal through its
                // Close-labelled button or the page's dismiss hook reports success. Otherwise it
                // returns exit for a signed-in user on the feed or root, home for a signed-in user
                // on an auth page, and back in every other case.
                String script = "(() => { const modals = Array.from(document.querySelectorAll('dialog[open], [role=\"dialog\"][aria-modal=\"true\"]')).filter(node => node.getClientRects().length); const modal = modals[modals.length - 1]; const close = modal ? modal.querySelector('button[aria-label^=\"Close\"]') : null; if (close) { close.click(); return 'handled'; } if (window.__litvergeDismissTopLayer && window.__litvergeDismissTopLayer()) return 'handled'; const signedIn = Boolean(localStorage.getItem('token') || sessionStorage.getItem('token')); const path = location.pathname; return signedIn && (path === '/feed' || path === '/') ? 'exit' : signedIn && ['/login','/signup','/verify'].includes(path) ? 'home' : 'back'; })()";
                web.evaluateJavascript(script, result -> {
                    // The result arrives asynchronously and may come after the activity is gone.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // evaluateJavascript returns JSON, so string results arrive wrapped in quotes.
                    if ("\"handled\"".equals(result)) return;
                    // The task goes to the background instead of finishing, which keeps the
                    // WebView alive; returnToHome makes onResume send the page home.
                    if ("\"exit\"".equals(result)) { returnToHome = true; moveTaskToBack(true); }
                    else if ("\"home\"".equals(result)) { web.loadUrl("https://app-host.example/feed"); web.clearHistory(); }
                    else if (web.canGoBack()) web.goBack();
                    else { returnToHome = true; moveTaskToBack(true); }
                });
            }
        });
    }
    /**
     * setIntent keeps getIntent in step with the latest delivery.
     */
    @Override protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openNotification(intent);
    }
    /**
     * Handles two intent kinds. A VIEW intent with data is loaded only as an https link to the app
     * host, or its www form, with no user info and the default port. Otherwise the intent is
     * handled as a notification carrying a path extra.
     */
    private void openNotification(android.content.Intent intent) {
        if (intent == null || getBridge() == null) return;
        if (android.content.Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            android.net.Uri uri = intent.getData();
            // An explicit :443 passes; :8443 or a user@ prefix fails.
            boolean trusted = "https".equals(uri.getScheme())
                && ("app-host.example".equals(uri.getHost()) || "www.app-host.example".equals(uri.getHost()))
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
            // A deep link overrides any pending home redirect from an earlier back-exit.
            if (trusted) { returnToHome = false; getBridge().getWebView().loadUrl(uri.toString()); }
            // The data is cleared whether or not it was loaded, so the same intent object is not
            // acted on again.
            intent.setData(null);
            return;
        }
        if (!intent.hasExtra("notification_path")) return;
        returnToHome = false;
        // The sanitised result is appended to the origin as is.
        String path = NotificationPolicy.safePath(intent.getStringExtra("notification_path"));
        // The extra is removed so a later pass over the same intent does not reload the page.
        intent.removeExtra("notification_path");
        getBridge().getWebView().loadUrl("https://app-host.example" + path);
    }
    /**
     * The reciprocal of ASPECT_MAX (1/2.39), so tall and wide videos are clamped symmetrically.
     */
    private static final double ASPECT_MIN = 0.41841004184100417;
    private static final double ASPECT_MAX = 2.39;
    /**
     * enteringPip bridges the gap between requesting PiP and the system reporting it, while
     * isInPictureInPictureMode can still be false. returnToHome is set by a back-exit and consumed
     * by the next onResume.
     */
    private boolean enteringPip = false, returnToHome = false;
    private boolean videoPip() { return enteringPip || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && isInPictureInPictureMode()); }
    /**
     * Returns false below API 26 or on devices without the PiP feature, leaving the activity
     * unchanged.
     */
    public boolean enterVideoPictureInPicture(int width, int height) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ||
            !getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false;
        // Set before the request so onUserLeaveHint and onPause, fired during the transition, skip
        // the shield.
        enteringPip = true;
        returnToHome = false;
        // The shield is removed and capture allowed so the PiP window shows the video and not the
        // shield.
        hidePrivacyShield();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Example: 1920x1080 gives 1.777…, sent as Rational(1778, 1000): thousandths round up, so the
        // clamped 0.41841… stays inside the platform's range. A zero height gives Infinity, clamped to 2.39.
        double ratio = Math.max(ASPECT_MIN, Math.min(ASPECT_MAX, (double) width / height));
        try {
            boolean entered = enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder()
                .setAspectRatio(new android.util.Rational((int) Math.ceil(ratio * 1000d), 1000)).build());
            // Resetting on failure lets later pauses show the shield again.
            if (!entered) enteringPip = false;
            return entered;
        } catch (RuntimeException ignore) { enteringPip = false; return false; }
    }
    /**
     * Clears the pending flag once the system confirms, and tells the page the new PiP state
     * through a window event.
     */
    @Override public void onPictureInPictureModeChanged(boolean active, android.content.res.Configuration config) {
        super.onPictureInPictureModeChanged(active, config);
        enteringPip = false;
        if (getBridge() != null) getBridge().getWebView().evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('litverge:pip-state',{detail:{active:" + active + "}}))", null);
        if (active) hidePrivacyShield();
    }
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread and may touch
     * views.
     */
    private final android.os.Handler updateHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Non-null means the overlay is attached; each show method does nothing while its field is
     * set.
     */
    private android.widget.FrameLayout privacyShield, startupCover;
    private PermissionSetup permissionSetup;
    private AppUpdater appUpdater;
    // Offers the permission setup; posted shortly after the activity regains window focus
    private final Runnable permissionOffer = () -> { if (permissionSetup != null) permissionSetup.offerOnce(); };
    /**
     * Posted 5 s after resume. If the activity is still focused and the page has not set its
     * update-UI flag, it runs a native check.
     */
    private final Runnable updateFallback = () -> {
        if (!isFinishing() && !isDestroyed() && hasWindowFocus() && appUpdater != null) {
            android.webkit.WebView web = getBridge() == null ? null : getBridge().getWebView();
            if (web != null) web.evaluateJavascript("Boolean(window.__clickrUpdateUIReady)", ready -> {
                // The result is the string true only when the flag is truthy; false or a null
                // result from a failed evaluation triggers the check.
                if (!"true".equals(ready) && !isFinishing() && !isDestroyed()) appUpdater.check(false);
            });
        }
    };
    /**
     * Counts the page as ready when it sets its startup flag, or when the document has loaded and
     * the body text, once trimmed, has more than 20 characters.
     */
    private final Runnable startupProbe = new Runnable() {
        @Override public void run() {
            if (isFinishing() || isDestroyed() || startupCover == null) return;
            // The repost comes before the bridge check, so a missing bridge keeps polling.
            updateHandler.postDelayed(this, 1000);
            if (getBridge() == null) return;
            getBridge().getWebView().evaluateJavascript(
                "Boolean(window.__litvergeStartupReady || (document.readyState !== 'loading' && document.body && document.body.innerText.trim().length > 20))",
                value -> { if ("true".equals(value)) hideStartupCover(); });
        }
    };
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Checked first, so PiP turns any focus change into a shield removal.
        if (videoPip()) { hidePrivacyShield(); return; } // In PiP, keep the shield hidden and skip the permission offer.
        if (focused) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            hidePrivacyShield();
            configureSafeArea();
            // Removing before posting resets the 800 ms timer, so quick focus flips cause only one
            // offer.
            updateHandler.removeCallbacks(permissionOffer);
            updateHandler.postDelayed(permissionOffer, 800);
        } else {
            updateHandler.removeCallbacks(permissionOffer);
            // On focus loss the pending offer is cancelled and the screen is covered and marked
            // secure.
            showPrivacyShield(); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
    // Draws edge-to-edge and pads the content view for system bars and cutouts; the bottom padding
    // is dropped while the keyboard is visible.
    private void configureSafeArea() {
        // The app draws behind the system bars; the inset listener below supplies the spacing
        // instead.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        android.view.View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            // This colour shows in the padded strips behind the bars.
            rootView.setBackgroundColor(android.graphics.Color.rgb(9,9,11));
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                androidx.core.graphics.Insets bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars() | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
                // For example, with a 48 px navigation bar the bottom padding is 48, and 0 while
                // the keyboard is showing.
                v.setPadding(bars.left, bars.top, bars.right, insets.isVisible(androidx.core.view.WindowInsetsCompat.Type.ime()) ? 0 : bars.bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            });
            // Forces the listener to run now, since this method is called again on focus and
            // resume.
            androidx.core.view.ViewCompat.requestApplyInsets(rootView);
        }
        androidx.core.view.WindowInsetsControllerCompat controller = androidx.core.view.WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Light appearance off gives light icons on the dark bars; a swipe brings back hidden
        // bars.
        if (controller != null) { controller.show(androidx.core.view.WindowInsetsCompat.Type.systemBars()); controller.setAppearanceLightStatusBars(false); controller.setAppearanceLightNavigationBars(false); controller.setSystemBarsBehavior(androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE); }
        getWindow().setStatusBarColor(android.graphics.Color.rgb(9,9,11));
        getWindow().setNavigationBarColor(android.graphics.Color.rgb(9,9,11));
    }
    /**
     * Covers the screen as the user leaves, unless a video is going into PiP.
     */
    @Override public void onUserLeaveHint() {
        if (videoPip()) { super.onUserLeaveHint(); return; }
        showPrivacyShield(); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE); super.onUserLeaveHint();
    }
    /**
     * Pending runnables are cancelled; onResume restarts the probe if the cover is still attached.
     */
    @Override public void onPause() {
        updateHandler.removeCallbacks(startupProbe);
        updateHandler.removeCallbacks(permissionOffer); updateHandler.removeCallbacks(updateFallback);
        if (appUpdater != null) appUpdater.onPause();
        // During PiP the activity pauses while still visible, so the shield is skipped.
        if (videoPip()) { super.onPause(); return; }
        showPrivacyShield(); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE); super.onPause();
    }
    @Override public void onResume() {
        super.onResume();
        // Restarts polling cancelled by onPause; remove-then-post keeps a single probe queued.
        if (startupCover != null) {
            updateHandler.removeCallbacks(startupProbe);
            updateHandler.post(startupProbe);
        }
        if (videoPip()) { hidePrivacyShield(); return; } // Keep the shield hidden while in PiP.
        // After backing out to the home screen, ask a signed-in web app to return to its home view.
        if (returnToHome && getBridge() != null) {
            // Cleared first so the event fires once per back-exit.
            returnToHome = false;
            getBridge().getWebView().evaluateJavascript("if (localStorage.getItem('token') || sessionStorage.getItem('token')) window.dispatchEvent(new Event('clickr:resume-home'))", null);
        }
        // onResume can run before focus returns; in that case the shield stays until
        // onWindowFocusChanged(true).
        if (hasWindowFocus()) {
            configureSafeArea();
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            hidePrivacyShield();
        } else {
            showPrivacyShield(); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (appUpdater != null) appUpdater.onResume();
        // Asks the page to recheck permissions and updates after returning.
        if (getBridge() != null) getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('clickr:permissions-changed')); window.dispatchEvent(new Event('clickr:check-app-update'));", null);
        // Restarts the 5 s fallback from this resume.
        updateHandler.removeCallbacks(updateFallback); updateHandler.postDelayed(updateFallback, 5000);
    }
    /**
     * Both do nothing until appUpdater exists; they differ only in the arguments passed to check.
     */
    public void installAppUpdate() { if (appUpdater != null) appUpdater.check(true, true); }
    public void checkAppUpdates() { if (appUpdater != null) appUpdater.check(true); }
    /**
     * Cancels every handler task and closes the updater before the activity is torn down.
     */
    @Override public void onDestroy() { updateHandler.removeCallbacks(startupProbe); hideStartupCover(); updateHandler.removeCallbacks(permissionOffer); updateHandler.removeCallbacks(updateFallback); if (appUpdater != null) appUpdater.close(); super.onDestroy(); }
    /**
     * Added to the decor view so it sits above the content and the startup cover; as clickable and
     * focusable it takes touches meant for the page.
     */
    private void showPrivacyShield() {
        if (privacyShield != null) return;
        android.widget.FrameLayout shield = new android.widget.FrameLayout(this);
        shield.setBackgroundColor(android.graphics.Color.rgb(250,250,250));
        shield.setClickable(true); shield.setFocusable(true);
        android.widget.TextView label = new android.widget.TextView(this);
        label.setText("litverge"); label.setTextColor(android.graphics.Color.rgb(24,24,27));
        label.setTextSize(24); label.setGravity(android.view.Gravity.CENTER); label.setTypeface(null, android.graphics.Typeface.BOLD);
        shield.addView(label, new android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        ((android.view.ViewGroup) getWindow().getDecorView()).addView(shield, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        privacyShield = shield;
    }
    /**
     * Attached to the content view until hideStartupCover removes it. After 8 s a still-attached
     * cover swaps the spinner for a retry message. Retry reloads the feed and shows the button
     * again after 15 s. The startupCover == cover checks stop timers from an old cover acting on a
     * newer one.
     */
    private void showStartupCover() {
        if (startupCover != null) return;
        android.widget.FrameLayout cover = new android.widget.FrameLayout(this);
        cover.setBackgroundColor(android.graphics.Color.rgb(250,250,250));
        android.widget.LinearLayout column = new android.widget.LinearLayout(this);
        column.setOrientation(android.widget.LinearLayout.VERTICAL); column.setPadding(40,40,40,40); column.setGravity(android.view.Gravity.CENTER);
        android.widget.TextView label = new android.widget.TextView(this);
        label.setText("litverge"); label.setTextColor(android.graphics.Color.rgb(24,24,27)); label.setTextSize(28); label.setGravity(android.view.Gravity.CENTER); label.setTypeface(null, android.graphics.Typeface.BOLD);
        column.addView(label);
        android.widget.ProgressBar progress = new android.widget.ProgressBar(this);
        android.widget.LinearLayout.LayoutParams progressParams = new android.widget.LinearLayout.LayoutParams(64,64); progressParams.topMargin = 32;
        column.addView(progress, progressParams);
        android.widget.TextView status = new android.widget.TextView(this);
        status.setText("Connecting…"); status.setTextColor(android.graphics.Color.rgb(82,82,91)); status.setTextSize(14); status.setGravity(android.view.Gravity.CENTER); status.setPadding(16,24,16,16);
        column.addView(status);
        android.widget.Button retry = new android.widget.Button(this);
        retry.setText("Try again"); retry.setVisibility(android.view.View.GONE);
        retry.setOnClickListener(view -> {
            retry.setVisibility(android.view.View.GONE);
            if (getBridge() != null) getBridge().getWebView().loadUrl("https://app-host.example/feed");
            updateHandler.postDelayed(() -> { if (startupCover == cover) retry.setVisibility(android.view.View.VISIBLE); }, 15000);
        });
        column.addView(retry);
        updateHandler.postDelayed(() -> { if (startupCover == cover) { progress.setVisibility(android.view.View.GONE); status.setText("Taking longer than usual. Check Wi-Fi or mobile data, then retry."); retry.setVisibility(android.view.View.VISIBLE); } }, 8000);
        cover.addView(column, new android.widget.FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        ((android.view.ViewGroup) findViewById(android.R.id.content)).addView(cover, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)); startupCover = cover;
    }
    /**
     * Public so the plugin can call it on the UI thread; it also stops the probe.
     */
    public void hideStartupCover() { if (startupCover == null) return; android.view.ViewGroup parent = (android.view.ViewGroup) startupCover.getParent(); if (parent != null) parent.removeView(startupCover); startupCover = null; updateHandler.removeCallbacks(startupProbe); }
    private void hidePrivacyShield() {
        // Safe to call repeatedly; the field is cleared whether or not a parent was found.
        if (privacyShield == null) return;
        android.view.ViewGroup parent = (android.view.ViewGroup) privacyShield.getParent();
        if (parent != null) parent.removeView(privacyShield); privacyShield = null;
    }
}
