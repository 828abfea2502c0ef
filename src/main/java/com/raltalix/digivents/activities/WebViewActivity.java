/*
 * Loads the page given by the PAGE_URI extra in a WebView with JavaScript enabled and caching
 * under the app's cache directory. The cached copy is preferred over the network. Whether a back
 * button shows comes from the SHOW_BACK_BUTTON extra, default false.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.raltalix.digivents.R;

public class WebViewActivity extends DeaActivity {

    private WebView _webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        _webView = (WebView) findViewById(R.id.web_view);

        WebSettings webSettings= _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getBaseContext().getCacheDir().getPath());
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    @Override
    protected void onStart() {

        super.onStart();

        String pageUri = getIntent().getStringExtra("PAGE_URI");

        // Loading in onStart rather than onCreate reloads the page each time the activity returns
        // to the foreground.
        _webView.loadUrl(pageUri);
    }

    @Override
    protected boolean showBackButton() {

        return getIntent().getBooleanExtra("SHOW_BACK_BUTTON", false);
    }
}
