package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltalix.digivents.R;

/**
 * Shows the page at "url". MOSTRA_HEADER shows the header image, LOCK_NAVIGATION keeps the view on
 * that page. Given a RETURN_TO class (the privacy page), an agree button stores the agreement and
 * returns to that class with the RETURN_EXTRAS it was given.
 */
public class HtmlActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        WebView webView = findViewById(R.id.wvHtml);
        webView.getSettings().setJavaScriptEnabled(true);
        final boolean lock = getIntent().getBooleanExtra("LOCK_NAVIGATION", false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return lock;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
        if (getIntent().hasExtra("RETURN_TO")) findViewById(R.id.btnAgree).setVisibility(View.VISIBLE);
    }

    public void agree(View view) {
        getDigiventsContext().getPrefHelper().privacyAgreed(true);
        Intent intent = new Intent().setClassName(this, getIntent().getStringExtra("RETURN_TO"));
        Bundle extras = getIntent().getBundleExtra("RETURN_EXTRAS");
        if (extras != null) intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean showHeaderImage() {
        return getIntent().getBooleanExtra("MOSTRA_HEADER", true);
    }
}
