package com.calvodex.misc;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the page's load progress in the given bar and hides the bar once the page is done.
 */
public class MyWebChromeClient extends WebChromeClient {
    private final ProgressBar progressBar;

    public MyWebChromeClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
        // Only an exact 100 hides the bar; nothing here shows it again, so whoever starts the next
        // load must.
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
