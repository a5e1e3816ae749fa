/*
 * Drives MainActivity through Robolectric and checks how its WebView loads pages, routes links to
 * other apps, reports page URLs back through the M_HTMLOUT bridge, handles InnerBrowser results,
 * the offline page, the progress bar and the back key. Every test calls start() first, because the
 * helpers follow, bridge and close read the activity, webView and web fields it fills. Links are
 * tested through the WebView client's shouldOverrideUrlLoading, and the test then reads the intent
 * the activity started from its shadow. Work the activity posts to the main looper only runs when
 * a test idles the looper, which is why several helpers idle after acting.
 */
package com.calvodex.deepjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.calvodex.AppController;
import com.calvodex.innerBrowser.InnerBrowser;
import com.calvodex.misc.ConstVars;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * HOME is the page a launcher start loads, PAGE an ordinary in-app page, OFFLINE the bundled
     * page shown without a network.
     */
    static final String HOME = "https://webapp.example/#/home/main";
    static final String PAGE = "https://webapp.example/#/shop/7";
    static final String OFFLINE = "file:///android_asset/no_wifi.html";

    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    /**
     * Launches the activity the way the launcher does; setup() takes it through create, start and
     * resume, so the WebView has loaded its first page before the test continues.
     */
    private void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.findViewById(R.id.mWebView);
        web = shadowOf(webView);
    }

    /**
     * Fails unless the client consumes the URL. It then returns the activity started as a result,
     * or null when none was started. Reading the intent removes it from the shadow's queue, so
     * each call sees only what the latest link started.
     */
    private Intent follow(String url) {
        assertTrue(url, web.getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a fake activity with a VIEW, DEFAULT filter for the scheme, so intents for that
     * scheme resolve in the shadow package manager; before this call nothing handles them.
     */
    private void install(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Returns the object the activity registered for page JavaScript, so a test can call
     * processHTML as the page would.
     */
    private MainActivity.JavaScriptInterface bridge() {
        return (MainActivity.JavaScriptInterface) web.getJavascriptInterface("M_HTMLOUT");
    }

    /**
     * Starts an InnerBrowser with the given intent and presses its close button. The idle lets the
     * result posted to MainActivity run before the test checks it.
     */
    private InnerBrowser close(Intent intent) {
        InnerBrowser browser = Robolectric.buildActivity(InnerBrowser.class, intent).setup().get();
        browser.findViewById(R.id.inner_btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return browser;
    }

    /**
     * Sent broadcasts are delivered on the main looper, so the idle is needed before the receiver
     * has acted.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartShowsHomeAndClearsBadgeCount() {
        // A non-zero count is seeded so the test can see that start removes the key entirely, not
        // merely that it stays at zero.
        app.getSharedPreferences("badge_number", Context.MODE_PRIVATE).edit().putInt("BADGE_COUNT", 4).commit();
        start();
        assertEquals(HOME, web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(web.getJavascriptInterface("M_HTMLOUT") instanceof MainActivity.JavaScriptInterface);
        assertFalse(app.getSharedPreferences("badge_number", Context.MODE_PRIVATE).contains("BADGE_COUNT"));
    }

    @Test
    public void linksOpenTheirApps() {
        start();
        // With no maps app installed the link is still consumed but nothing is started.
        assertNull(follow("geo://Taipei"));
        install("com.google.android.apps.maps", "geo");
        Intent maps = follow("geo://Taipei");
        assertEquals(Uri.parse("geo:0,0?q=Taipei"), maps.getData());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        Intent chrome = follow("browser://shop.example/a");
        assertEquals("com.android.chrome", chrome.getComponent().getPackageName());
        assertEquals(Uri.parse("http://shop.example/a"), chrome.getData());
        install("browser.example", "http");
        // From here an intent no activity resolves is not started. The browser link now goes out
        // as plain ACTION_VIEW, and tel and smsto, with no app to handle them, give null.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent viewer = follow("browser://shop.example/a");
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("http://shop.example/a"), viewer.getData());
        assertNull(follow("tel://0223456789"));
        assertNull(follow("smsto://0912345678"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        Intent dial = follow("tel://0223456789");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0223456789"), dial.getData());
        Intent sms = follow("smsto://0912345678");
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("smsto:0912345678"), sms.getData());
        Intent mail = follow("mailto:someone@example.com");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A Facebook share link stays in the app: it opens InnerBrowser with the URL and the
        // Facebook status as extras.
        Intent facebook = follow("https://m.facebook.com/sharer.php?u=x");
        assertEquals(InnerBrowser.class.getName(), facebook.getComponent().getClassName());
        assertEquals("https://m.facebook.com/sharer.php?u=x", facebook.getStringExtra("url"));
        assertEquals(ConstVars.DoneType.Facebook, facebook.getSerializableExtra("status"));

        // An ordinary web page is not consumed, so the WebView loads it itself and no activity is
        // started.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, PAGE));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pagesAreTrackedAndHomeBindsTheDevice() {
        start();
        // When a page finishes, the activity loads a javascript: URL that makes the page report
        // its own URL through the bridge.
        web.getWebViewClient().onPageFinished(webView, HOME);
        assertEquals("javascript:window.M_HTMLOUT.processHTML(document.URL);", web.getLastLoadedUrl());
        webView.loadUrl(HOME); // Robolectric, unlike a real WebView, takes a javascript: load for the page's URL
        // Reporting HOME while the WebView is on HOME posts a load that dispatches
        // postBindingDevice with the current push token; the idle runs that posted load.
        bridge().processHTML(HOME);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:vapp.$store.dispatch('postBindingDevice','" + FirebaseInstanceId.getInstance().getToken() + "')",
                web.getLastLoadedUrl());

        // With the WebView on another URL, the same HOME report loads nothing new.
        webView.loadUrl("https://elsewhere.example/");
        bridge().processHTML(HOME);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://elsewhere.example/", web.getLastLoadedUrl());
    }

    @Test
    public void innerBrowserResultsReturnToTheRememberedPage() {
        start();
        // PAGE is remembered. The later report from another host does not replace it, as the
        // return to PAGE after closing shows.
        bridge().processHTML(PAGE);
        bridge().processHTML("https://elsewhere.example/#/shop/8");
        // Closing a Facebook InnerBrowser finishes it and makes MainActivity reload the remembered
        // page.
        InnerBrowser facebook = close(follow("https://www.facebook.com/login.php"));
        assertTrue(facebook.isFinishing());
        assertEquals(PAGE, web.getLastLoadedUrl());

        // After a Trade close the last load is still HOME, so this status does not send the
        // WebView back to PAGE.
        webView.loadUrl(HOME);
        InnerBrowser trade = close(new Intent(app, InnerBrowser.class).putExtra("url", "https://pay.example/").putExtra("status", ConstVars.DoneType.Trade));
        assertTrue(trade.isFinishing());
        assertEquals(HOME, web.getLastLoadedUrl());
    }

    @Test
    public void offlineShowsNoWifiPageUntilTheNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real active network is saved so it can be restored after the offline start.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertEquals(OFFLINE, web.getLastLoadedUrl());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The broadcast gives the restored network to the receiver's delegate, and the activity
        // leaves the offline page for HOME.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(HOME, web.getLastLoadedUrl());
        webView.loadUrl(PAGE);
        // A second broadcast while already online and on PAGE does not send the WebView home.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(PAGE, web.getLastLoadedUrl());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; that load error also switches to the offline
        // page.
        web.getWebViewClient().onReceivedError(webView, -2, "host lookup", PAGE);
        assertEquals(OFFLINE, web.getLastLoadedUrl());
    }

    @Test
    public void progressBarShowsWhileThePageLoads() {
        start();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // The bar hides at 100 and is shown again when the next page starts, then follows the
        // progress values.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        web.getWebViewClient().onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
    }

    @Test
    public void backGoesBackInHistoryThenCloses() {
        start();
        // With two history entries, the first back press calls goBack and keeps the activity open.
        // The second, with no earlier entry left, finishes it.
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory(PAGE);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void regDeviceDispatchesTheToken() {
        start();
        // The activity sets this static delegate while starting. Calling it posts the binding
        // dispatch with the given token, so the looper must be idled before the check.
        AppController.delegate.onRegDevice("some-token");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:vapp.$store.dispatch('postBindingDevice','some-token')", web.getLastLoadedUrl());
    }
}
