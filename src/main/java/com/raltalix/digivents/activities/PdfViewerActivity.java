/*
 * Sets the activity title from the titolo extra and loads the pdf extra address into a WebView
 * with JavaScript enabled.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltalix.digivents.R;

/**
 * Shows the PDF address (pdf) in a WebView under the title (titolo).
 */
public class PdfViewerActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("titolo"));
        setContentView(R.layout.activity_pdf_viewer);
        WebView webView = (WebView) findViewById(R.id.wvPdf);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps followed links inside this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("pdf"));
    }
}
