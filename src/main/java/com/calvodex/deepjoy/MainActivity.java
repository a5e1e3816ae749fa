/*
 * Hosts the web app in an AdvancedWebView and connects it to phone features, network state and
 * push messages. The WebViewClient sends special URL schemes to system apps and Facebook login or
 * share pages to InnerBrowser. After each page load, an injected script calls JavaScriptInterface
 * with the page URL. That call remembers the last app page outside the home routes and, on home
 * routes, sends the push token into the web app's store. Network changes and page errors switch
 * between a bundled offline page and the home URL, and pushes arriving by delegate or by intent
 * extras end in a dialog. onCreate must run first, since it registers this instance as the static
 * delegate of four classes and sets the value getInstance returns.
 */
package com.calvodex.deepjoy;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.firebase.iid.FirebaseInstanceId;
import com.calvodex.AppController;
import com.calvodex.fcm.MyFirebaseMessagingService;
import com.calvodex.fcm.QuickstartPreferences;
import com.calvodex.http.ConnectionChangeReceiver;
import com.calvodex.innerBrowser.InnerBrowser;
import com.calvodex.misc.ConstVars;
import com.calvodex.misc.MyWebChromeClient;

import im.delight.android.webview.AdvancedWebView;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends AppCompatActivity implements
        AdvancedWebView.Listener,
        ConnectionChangeReceiver.NetworkStatus,
        MyFirebaseMessagingService.PushMessage,
        InnerBrowser.InnerBroswerDelegate,
        AppController.AppDelegate{
    private AdvancedWebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Starts true, so the first onResume on a live network does not reload the home page that
     * onCreate already started. Page errors and lost networks set it to false, so the next
     * available network reloads home.
     */
    private boolean is_connected = true;
    private static String TAG = "token";
    /**
     * Set at the end of onCreate and returned by getInstance; null until some instance has been
     * created.
     */
    private static MainActivity activity = null;
    /**
     * Written from the JavaScript bridge and read by onInnerBrowserDone to send the user back to
     * the page they were on.
     */
    private String oldUrl = "";

    public static MainActivity getInstance(){
        return activity;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // These static fields make this activity the callback target for the inner browser, the
        // application class and the connectivity receiver. Later instances replace earlier ones.
        InnerBrowser.delegate = this;
        AppController.delegate = this;
        ConnectionChangeReceiver.delegate = this;
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mWebView = (AdvancedWebView) findViewById(R.id.mWebView);
        mWebView.setListener(this, this);
        // The name must match the object the script at onPageFinished calls, window.M_HTMLOUT.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "M_HTMLOUT");
        mWebView.setWebChromeClient(new MyWebChromeClient(mProgressBar));
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("geo:")) {
                    Uri myUri = Uri.parse(url.replace("geo://", "geo:0,0?q="));

                    Intent mapCall = new Intent(Intent.ACTION_VIEW, myUri);
                    // Limited to the Maps package. If nothing resolves, nothing opens, but the URL
                    // is still consumed and the WebView does not load it.
                    mapCall.setPackage("com.google.android.apps.maps");
                    if (mapCall.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapCall);
                    }
                    return true;
                } else if (url.startsWith("browser:")) {
                    Uri myUri = Uri.parse(url.replaceFirst("browser", "http"));
                    try {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setData(myUri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Chrome is not installed
                        Intent i = new Intent(Intent.ACTION_VIEW, myUri);
                        startActivity(i);
                    }
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace("//", "")));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No dialer, e.g. on a tablet
                    }
                    return true;
                } else if (url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("//", "")));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No messaging app, e.g. on a tablet
                    }
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent android_mail_intent = new Intent(Intent.ACTION_SEND);
                    android_mail_intent.setType("application/octet-stream");
                    android_mail_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"email address"});
                    android_mail_intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                    android_mail_intent.putExtra(Intent.EXTRA_TEXT,
                            "Enter your Question, Enquiry or Feedback below:\n\n");
                    startActivity(android_mail_intent);
                    return true;
                } else if (url.contains("facebook.com/login.php") ||
                        url.contains("facebook.com/sharer.php") ||
                        url.contains("facebook.com/sharer/sharer.php")
                        ) {
                    Intent fbCall = new Intent(MainActivity.this, InnerBrowser.class);
                    fbCall.putExtra("url", url);
                    fbCall.putExtra("status", ConstVars.DoneType.Facebook);
                    startActivity(fbCall);
                    Log.i("Main", "Call Facebook");
                    return true;

                }
                // Any other URL, including ordinary web pages, is loaded by the WebView itself.
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load and hands the page's current URL to processHTML
                // on the bridge.
                mWebView.loadUrl("javascript:window.M_HTMLOUT.processHTML(document.URL);");
            }
        });
        mWebView.loadUrl("https://webapp.example/#/home/main");
        mWebView.getSettings().setJavaScriptEnabled(true);

        activity = this;
        MyFirebaseMessagingService.delegate = this;
        // Handles a push carried by the launching intent, so tapping a notification while the app
        // was closed still shows the dialog; a recreated activity does not show it again.
        if (savedInstanceState == null) {
            // onNewIntent only acts when the extras hold a "message", so a normal launch shows no
            // dialog.
            onNewIntent(getIntent());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opening the app clears the launcher badge and the badge preferences file. The service's
        // BADGE_COUNT then counts up again from zero.
        ShortcutBadger.applyCount(getBaseContext(), 0);
        SharedPreferences pref = getSharedPreferences(QuickstartPreferences.BADGE_NUMBER, MODE_PRIVATE);
        pref.edit().clear().apply();

    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        // Reuses onChange with the current network. A null active network counts as offline and
        // shows the offline page.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        onChange(activeNetwork);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // When the web view's handler returns false, the back press is consumed. Otherwise the
        // activity's default back handling runs.
        if (!mWebView.onBackPressed()) { return; }
        super.onBackPressed();
    }

/*
 * AdvancedWebView.Listener methods
 */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(String url) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Any load error shows the offline page and marks the state disconnected. The next
        // onResume or network change with a working network then reloads home.
        mWebView.loadUrl("file:///android_asset/no_wifi.html");
        is_connected = false;
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    /*
Network status change
 */
    @Override
    public void onChange(NetworkInfo info) {
        // Example: going offline then online loads the offline page and then home once. Repeated
        // "available" events while connected do nothing.
        if (info != null && info.isAvailable()) {
            if (! is_connected) {
                mWebView.loadUrl("https://webapp.example/#/home/main");
                is_connected = true;
            }
        } else {
            mWebView.loadUrl("file:///android_asset/no_wifi.html");
            is_connected = false;
        }
    }

    /*
Push message carried by the launching intent
 */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notification taps deliver "title" and "message" extras here. The title may be absent and
        // is then passed as null.
        Bundle bundle = intent.getExtras();

        if (bundle != null && bundle.containsKey("message")) {
            onReceivePush(intent.getExtras().getString("title"), intent.getExtras().getString("message"));
        }
    }

    class JavaScriptInterface {
        JavaScriptInterface() {
        }

        @JavascriptInterface
        public void processHTML(final String url) {
            Log.i("HTML", url);
            if (!url.startsWith("https://webapp.example/#/home/")) {
                if (url.startsWith("https://webapp.example")) {
                    oldUrl = url;
                }
            }
            // On home routes, sends the current push token to the web app's store; this runs on
            // each home load, and only when the WebView itself shows the app's home, whatever URL
            // the calling page passed.
            if (url.startsWith("https://webapp.example/#/home/")) {

                // The token is formatted into a store dispatch call. Bridge methods do not run on
                // the UI thread, so the WebView is only used inside post.
                final String jsCall = String.format("vapp.$store.dispatch('postBindingDevice','%s')", FirebaseInstanceId.getInstance().getToken());
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        String currentUrl = mWebView.getUrl();
                        if (currentUrl != null && currentUrl.startsWith("https://webapp.example/#/home/")) {
                            mWebView.loadUrl("javascript:" + jsCall);
                        }
                    }
                });
            }

        }
    }

    public AlertDialog openDialog(final String title, String message) {
        // Wraps the activity in MyDialogTheme so the dialog takes that style.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.MyDialogTheme));
        // Add the buttons
        builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                String url = "";

                // Titles containing this text open the contact page; all other titles, or none,
                // open the push page.
                if (title != null && title.contains("\u5edf\u4fe1\u5373\u6642\u901a")) {
                    url = "https://webapp.example/#/contact/main";
                } else {
                    url = "https://webapp.example/#/push/main";
                }
                mWebView.loadUrl(url);
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        builder.setMessage(message)
                .setTitle(title);

        // Returns the dialog without showing it; onReceivePush shows it.
        return builder.create();
    }

    @Override
    public void onReceivePush(final String title, final String message) {

        // The messaging service calls this from its own thread, so the dialog is built and shown
        // on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                openDialog(title, message).show();
            }
        });

    }

    @Override
    public void onInnerBrowserDone(String url, ConstVars.DoneType type, InnerBrowser innerBrowser) {
        Log.i("BrowserDone", url);
        // Both Facebook and None return the main WebView to the app. Other types only close the
        // inner browser.
        switch (type) {
            case Facebook:
            case None: {

                //Home
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("https://webapp.example/#/home/main");
                        //back to previous page
                        mWebView.loadUrl(oldUrl);
                    }
                });

                break;
            }
            default: {
                break;
            }

        }
        // Runs for every type, so the inner browser always closes once it reports done.
        innerBrowser.finish();
    }

    @Override
    public void onRegDevice(String token) {

        // Sends the given token the same way processHTML does, but without checking which page is
        // showing.
        final String jsCall = String.format("vapp.$store.dispatch('postBindingDevice','%s')", token);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:" + jsCall);
            }
        });
    }
}
