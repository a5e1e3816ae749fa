/*
 * Shows a web page inside the app and reports how the visit ended to a static delegate. onCreate
 * reads the "url" and "status" extras, sets up the web client, the HTMLOUT script bridge and the
 * close button, then loads the page. One second after each page finishes, a script sends the body
 * HTML to processHTML. processHTML scans it for result markers and calls the delegate. The close
 * button also calls the delegate, so the delegate must be assigned before this activity starts.
 */
package com.calvodex.innerBrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.calvodex.deepjoy.R;
import com.calvodex.misc.ConstVars;

import im.delight.android.webview.AdvancedWebView;

public class InnerBrowser extends AppCompatActivity implements AdvancedWebView.Listener {

    /**
     * Shared by every instance of this activity; all results, from either the page scan or the
     * close button, go through this one delegate.
     */
    public static InnerBroswerDelegate delegate;

    private AdvancedWebView mWebView;
    private Button mButtonClose;
    private ProgressBar mProgressBar;

    public String url;
    public ConstVars.DoneType status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inner_browser);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a "url" extra; whatever object it holds is turned into a
        // string.
        url = bundle.get("url").toString();

        // Expected to be a DoneType; the close button's switch reads it, and processHTML compares
        // against it for empty pages.
        status = (ConstVars.DoneType)bundle.get("status");
        mProgressBar = (ProgressBar) findViewById(R.id.inner_progressBar);
        mWebView = (AdvancedWebView) findViewById(R.id.inner_mWebView);
        mWebView.setListener(this, this);
        // Exposes the inner class to page script as window.HTMLOUT, the name the delayed script
        // calls.
        mWebView.addJavascriptInterface(new InnerJavaScriptInterface(), "HTMLOUT");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // market: links open through the system with ACTION_VIEW, and returning true stops
                // the WebView from loading them; any other URL loads in place.
                if (url.startsWith("market:")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, final String url) {

                // The one-second delay lets scripts that change the page after load run before the
                // body is read.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                mWebView.loadUrl("javascript:window.HTMLOUT.processHTML(document.body.innerHTML);");
                            }
                        },
                        1000);

            }

        });

        // Needed both for the javascript: URL and for the HTMLOUT bridge to run.
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.getSettings().setDomStorageEnabled(true);

        // close
        mButtonClose = (Button) findViewById(R.id.inner_btn_close);
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trade is reported as TradeCancel with "cancel", Facebook as Facebook with
                // "facebook", and any other status as None with "none".
                switch (status) {
                    case Trade:
                        delegate.onInnerBrowserDone("cancel", ConstVars.DoneType.TradeCancel, InnerBrowser.this);
                        break;
                    case Facebook:
                        delegate.onInnerBrowserDone("facebook", ConstVars.DoneType.Facebook, InnerBrowser.this);
                        break;
                    default:
                        delegate.onInnerBrowserDone("none", ConstVars.DoneType.None, InnerBrowser.this);
                }
            }
        });

        mWebView.loadUrl(url);
    }

    /**
     * Markers are checked in order and the first match wins. For example, a body containing
     * "Status":"S" reports Trade with the full HTML, so the delegate must read the status itself.
     * A non-empty body with no marker reports nothing.
     */
    class InnerJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html)
        {
            Log.i("HTML",html);
            if (html.contains("\"Status\":\"S\""))
            {
                delegate.onInnerBrowserDone(html, ConstVars.DoneType.Trade, InnerBrowser.this);
            }
            else if (html.contains("\"Status\":\"F\""))
            {
                //交易失敗
                delegate.onInnerBrowserDone(html, ConstVars.DoneType.Trade, InnerBrowser.this);
            }
            else if(html.contains("window.close()"))
            {
                delegate.onInnerBrowserDone("none", ConstVars.DoneType.None, InnerBrowser.this);
            }
            else if (html.isEmpty()) {
                // empty page closes the browser unless a trade is in progress
                if (status != ConstVars.DoneType.Trade) {
                    delegate.onInnerBrowserDone("none", ConstVars.DoneType.None, InnerBrowser.this);
                }
            }
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {
        // Only logs the URL; the other listener callbacks do nothing.
        Log.i("URL", url);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    /**
     * The first argument carries either the page HTML or a fixed word such as "none", depending on
     * the result type.
     */
    public interface InnerBroswerDelegate {
        void onInnerBrowserDone(String url, ConstVars.DoneType type, InnerBrowser innerBrowser);
    }
}
