/*
 * Shows either the privacy page or the user agreement page in a WebView, chosen by the boolean
 * PrivacyFlag extra, which sets both the title in initViews and the page loaded in initWebView.
 */
package com.torvenex.mfiles.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.BaseActivity;

public class ProtocolActivity extends BaseActivity {

    WebView webView;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_protocol);
        this.webView = findViewById(R.id.content_webview);
        // 设置标题
        TextView titleTV = findViewById(R.id.title_tv);
        boolean flag = getIntent().getBooleanExtra("PrivacyFlag", false);
        if (flag) {
            titleTV.setText(R.string.activity_title_privacy);
        } else {
            titleTV.setText(R.string.activity_title_user);
        }
    }

    @Override
    protected void initEvent() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化 webview 相关
        initWebView();
    }

    private void initWebView() {
        // Returning true cancels every navigation the page asks for, so links inside the loaded
        // document don't leave it.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // initWebView uses webView, so it must run after initViews has assigned it.
        this.webView.setVisibility(View.VISIBLE);
        // A missing flag counts as false and loads the user agreement page.
        boolean flag = getIntent().getBooleanExtra("PrivacyFlag", false);
        if (flag) {
            this.webView.loadUrl("https://docs.example/privacy.html");
        } else {
            this.webView.loadUrl("https://docs.example/user.html");
        }
    }
}
