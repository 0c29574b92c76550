/*
 * Runs a browser-style authorization flow inside a WebView. onCreate enables JavaScript and
 * installs a client that sends every navigation through one handler. It then loads the
 * authorization URL from Const, passing the current time in milliseconds. Each navigation is
 * reloaded in the same WebView. When the page is http or https on medium.com or a subdomain, its
 * query is read: a code goes back to the caller as the CODE extra with RESULT_OK and the activity
 * finishes, while error parameters are only logged and the activity stays open.
 */
package com.lorneza.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.lorneza.R;
import com.lorneza.util2.Const;

import java.util.HashMap;
import java.util.Locale;

public final class LinkedinWebViewActivity extends BaseActivity {

    public static final Companion companion = new Companion(null);
    private static String TAG = "LinkedinWebViewActivity";
    /**
     * Created on first use. It maps a view id to the View found for it and is shared by every
     * findCachedView call.
     */
    private HashMap viewCache;

    public static final String getTag() {
        return TAG;
    }

    /**
     * Passes the URI straight to the activity's private handleAuthResult, so the anonymous
     * WebViewClient can deliver results.
     */
    public static final void forwardAuthResult(LinkedinWebViewActivity activity, Uri uri) {
        activity.handleAuthResult(uri);
    }

    @Override
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(viewId));
        // A stored null also reads back as null, so an id with no view is searched again with
        // findViewById on every call.
        if (view == null) {
            view = findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkedin_web_view);
        WebView webView = (WebView) findCachedView(R.id.webview);
        Intrinsics.checkExpressionValueIsNotNull(webView, "webview");
        WebSettings webSettings = webView.getSettings();
        Intrinsics.checkExpressionValueIsNotNull(webSettings, "webview.settings");
        webSettings.setJavaScriptEnabled(true);
        WebView webView2 = (WebView) findCachedView(R.id.webview);
        Intrinsics.checkExpressionValueIsNotNull(webView2, "webview");
        webView2.setWebViewClient(new WebViewClient() {
            // Loads every URL in this WebView and picks up the auth result from the redirect
            private final boolean handleUrl(String url) {
                Log.v(LinkedinWebViewActivity.getTag(), "shouldOverrideUrlLoading: URL : " + url);
                WebView view = (WebView) LinkedinWebViewActivity.this.findCachedView(R.id.webview);
                if (view != null) {
                    view.loadUrl(url);
                }
                if (StringsKt.contains(url, "medium.com", false)) {
                    LinkedinWebViewActivity activity = LinkedinWebViewActivity.this;
                    Uri uri = Uri.parse(url);
                    Intrinsics.checkExpressionValueIsNotNull(uri, "Uri.parse(url)");
                    if (isRedirectHost(uri)) {
                        LinkedinWebViewActivity.forwardAuthResult(activity, uri);
                    }
                }
                // Returning true tells the WebView the client took over the navigation, which it
                // did through loadUrl above.
                return true;
            }

            private boolean isRedirectHost(Uri uri) {
                String host = uri.getHost();
                if (host == null) {
                    return false;
                }
                String scheme = uri.getScheme();
                // Only web schemes count, so a custom-scheme or file URI naming the same host is
                // rejected.
                if (scheme == null || !(scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))) {
                    return false;
                }
                String lower = host.toLowerCase(Locale.ROOT);
                return lower.equals("medium.com") || lower.endsWith(".medium.com");
            }

            @Override
            @TargetApi(24)
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                Intrinsics.checkParameterIsNotNull(webView, "webView");
                Intrinsics.checkParameterIsNotNull(request, "request");
                String url = request.getUrl().toString();
                Intrinsics.checkExpressionValueIsNotNull(url, "uri.toString()");
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Intrinsics.checkParameterIsNotNull(webView, "webView");
                Intrinsics.checkParameterIsNotNull(url, "url");
                return handleUrl(url);
            }
        });
        WebView webView3 = (WebView) findCachedView(R.id.webview);
        if (webView3 != null) {
            // The argument is the current time in milliseconds as a decimal string, e.g.
            // "1700000000000".
            webView3.loadUrl(Const.Companion.getInstance().getLinkedinAuthorizationUrl(String.valueOf(System.currentTimeMillis())));
        }
    }

    private final void handleAuthResult(Uri uri) {
        String code = uri.getQueryParameter("code");
        if (code != null) {
            // A fresh Intent replaces the launch intent, so the result carries only the CODE
            // extra.
            setIntent(new Intent());
            getIntent().putExtra("CODE", code);
            setResult(RESULT_OK, getIntent());
            finish();
            Log.v(TAG, "getCode: " + code);
        } else if (uri.getQueryParameter("error") != null) {
            String errorDescription = uri.getQueryParameter("error_description");
            String tag = TAG;
            StringBuilder message = new StringBuilder().append("getCode: error ");
            // Falls back to the bare error value when no description is given.
            if (errorDescription == null) {
                errorDescription = uri.getQueryParameter("error");
            }
            Log.v(tag, message.append(errorDescription).toString());
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
