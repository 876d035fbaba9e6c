package com.torvenex.mfiles.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.BaseActivity;

public class QRResultActivity extends BaseActivity {

    TextView contentTextView;

    WebView contentWebView;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_scan_result);
        this.contentTextView = findViewById(R.id.content_textview);
        this.contentWebView = findViewById(R.id.content_webview);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.activity_title_scan_result);

        WebSettings webSettings = this.contentWebView.getSettings();
        // Loaded pages may run JavaScript, while from Android 5.0 on, plain-HTTP content inside an
        // HTTPS page is blocked.
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showResult();
    }

    private void showResult() {
        Intent intent = getIntent();
        String result = intent.getStringExtra("result");
        // Without the extra, nothing is loaded and neither view is made visible here.
        if (result == null) {
            return;
        }
        if (result.startsWith("http://") || result.startsWith("https://")) {
            this.contentWebView.setVisibility(View.VISIBLE);
            this.contentWebView.loadUrl(result);
        } else {
            this.contentTextView.setVisibility(View.VISIBLE);
            this.contentTextView.setText(result);
        }
    }
}
