/*
 * Tests how InnerBrowser reports its outcome to the static delegate, which recordReports points at
 * a list that stores each call as type and URL. Closing reports a value chosen by the status
 * extra. After a page finishes, the page body comes back through the HTMLOUT bridge and some
 * bodies are reported. A market: link is opened outside the browser.
 */
package com.calvodex.innerBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.calvodex.deepjoy.R;
import com.calvodex.misc.ConstVars.DoneType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InnerBrowserTest {
    private final List<String> reports = new ArrayList<>();
    private InnerBrowser browser;
    private WebView webView;

    private void start(DoneType status) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InnerBrowser.class)
                .putExtra("url", "https://pay.example/order").putExtra("status", status);
        browser = Robolectric.buildActivity(InnerBrowser.class, intent).setup().get();
        webView = browser.findViewById(R.id.inner_mWebView);
    }

    private InnerBrowser.InnerJavaScriptInterface bridge() {
        return (InnerBrowser.InnerJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT");
    }

    /**
     * The delegate is static, so one assignment covers every browser started later in the same
     * test.
     */
    private void recordReports() {
        InnerBrowser.delegate = (url, type, innerBrowser) -> reports.add(type + " " + url);
    }

    @Test
    public void closeReportsByStatus() {
        recordReports();
        // Trade closes as TradeCancel cancel, Facebook as Facebook facebook and Browser as None
        // none.
        for (DoneType status : new DoneType[]{DoneType.Trade, DoneType.Facebook, DoneType.Browser}) {
            start(status);
            browser.findViewById(R.id.inner_btn_close).performClick();
        }
        // webView now belongs to the last browser, which loaded the URL given in its intent.
        assertEquals("https://pay.example/order", shadowOf(webView).getLastLoadedUrl());
        assertEquals(List.of("TradeCancel cancel", "Facebook facebook", "None none"), reports);
    }

    @Test
    public void pageContentReportsTheResult() {
        recordReports();
        start(DoneType.Trade);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://pay.example/order");
        // The read of the page body runs from the main looper; one second of looper time lets that
        // javascript: load happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:window.HTMLOUT.processHTML(document.body.innerHTML);", shadowOf(webView).getLastLoadedUrl());
        // Six bodies give four reports. The two Status bodies are passed on whole as Trade, and
        // two of the other four give None none.
        bridge().processHTML("{\"Status\":\"S\"}");
        bridge().processHTML("{\"Status\":\"F\"}");
        bridge().processHTML("<script>window.close()</script>");
        bridge().processHTML("");
        start(DoneType.Facebook);
        bridge().processHTML("");
        bridge().processHTML("<p>Pay</p>");
        assertEquals(List.of("Trade {\"Status\":\"S\"}", "Trade {\"Status\":\"F\"}", "None none", "None none"), reports);

        // A market: link is consumed and handed to another app as an ACTION_VIEW for the same URI.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        Intent market = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=x"), market.getData());
    }
}
