package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.raltalix.digivents.R;

/**
 * Shows the title (titolo) and the PDF address (pdf) in a WebView.
 */
public class PdfViewerActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        ((TextView) findViewById(R.id.tvTitoloPdf)).setText(getIntent().getStringExtra("titolo"));
        WebView webView = (WebView) findViewById(R.id.wvPdf);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("pdf"));
    }
}
