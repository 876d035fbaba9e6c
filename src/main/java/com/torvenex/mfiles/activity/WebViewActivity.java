/*
 * Displays a web page inside the app, with a title bar that follows the page title. createIntent
 * stores the URL in an extra; onCreate loads it, or the help website URL when the extra is missing
 * or empty. Only http and https links stay in the WebView, and any other scheme is passed to the
 * system as a view intent. The back key goes to the previous page while there is one, and
 * onDestroy tears the WebView down.
 */
package com.torvenex.mfiles.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.BaseActivity;

public class WebViewActivity extends BaseActivity {
    private static final String EXTRA_URL = "extra_url";

    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleText;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.content_webview);
        progressBar = findViewById(R.id.loading_progress);
        titleText = findViewById(R.id.title_tv);
        ImageButton leftButton = findViewById(R.id.left_btn);
        leftButton.setImageResource(R.drawable.ic_back_dark_24dp);
        findViewById(R.id.right_btn).setVisibility(View.GONE);
    }

    @Override
    protected void initEvent() {
        findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // JavaScript and DOM storage are on, while file and content URLs are blocked from loading
        // here.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar is only ever hidden, never shown again, so it stays gone after
                // the first page finishes even when later pages load.
                progressBar.setVisibility(View.GONE);
            }

            // Both overloads route to handleUri, so links get the same scheme check whichever
            // variant the platform calls.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty titles are skipped, so the bar keeps the last non-empty title.
                if (!TextUtils.isEmpty(title)) {
                    titleText.setText(title);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            url = getString(R.string.help_website_url);
        }
        // webView is assigned only in initViews, so this line depends on initViews having run
        // inside super.onCreate.
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            // Clients are detached before destroy so no callback reaches the progress bar or title
            // after teardown.
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean onKeyBack() {
        // Returns true after going back one page; returns false when there is no history or the
        // WebView is already gone, leaving the key to the caller.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Returns false for http and https (case-insensitive), so the WebView loads them. Every other
     * scheme, e.g. mailto, and a link with no scheme at all are sent out as ACTION_VIEW and return
     * true so the WebView skips them. If starting the intent throws, the exception is printed and
     * the link is still consumed.
     */
    private boolean handleUri(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
