/*
 * Wraps a WebView so it can show pages or an embedded YouTube player inside the app. The
 * constructor sets up the view once: scrollbars on, wide viewport, JavaScript on, and all cookies
 * removed and then refused. When a ProgressBar is also given, it installs clients that drive the
 * bar and keep link clicks inside the view. Both load methods return at once for a null view or a
 * null or empty URL. Otherwise they defer the load through a Handler post, so it runs on a later
 * pass of the calling thread's message loop.
 */
package com.velnodex.qts.androidapp.landscape.views.helper;

import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewHelper {

    private WebView mWebView;
    private ProgressBar progressBar;

    public WebViewHelper(WebView webview, ProgressBar progressBar) {
        mWebView = webview;
        this.progressBar = progressBar;

        // A null WebView leaves the helper inert, because every method checks this field and does
        // nothing when it is null.
        if (mWebView == null)
            return;

        initWebView();

        if (progressBar != null)
            initChromeClientWithProgressBar();
    }

    private void initWebView() {
        if (mWebView == null)
            return;

        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        WebSettings settings = mWebView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Enable javascript
        settings.setJavaScriptEnabled(true);
        // Clean cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // On Lollipop and later the callback-based call clears the cookies, and below that the
        // older call does. Cookies are then refused, so pages loaded here store none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
        cookieManager.setAcceptCookie(false);
    }

    protected void initChromeClientWithProgressBar() {
        if (mWebView == null || progressBar == null)
            return;

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                // The bar comes back whenever a new load starts after it was hidden, and it is
                // hidden once progress reaches 100.
                if (progress < 100 && progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);

                progressBar.setProgress(progress);

                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // prevent launch intent
        mWebView.setWebViewClient(new WebViewClient() {
            // Loading the URL in this view and returning true keeps link navigation inside this
            // WebView instead of handing it to another app. This client is installed only when a
            // progress bar was supplied.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * Method for loading youtube video instead of redirect
     * @param url - url for Youtube link (could be short)
     */
    public void loadYoutubeUrl(final String url) {
        if (mWebView == null || url == null || url.isEmpty())
            return;

        // A new Handler binds to the calling thread's looper, so the caller must be on a thread
        // that has one, normally the main thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String cleanHtml = url.replaceAll("&nbsp;", " ");
                String expression = "http[s]?://[a-zA-Z./]+/" + "[a-zA-Z0-9-_]+";
                Pattern pattern = Pattern.compile(expression);
                Matcher matcher = pattern.matcher(cleanHtml);
                String siteUrl = "";

                // Find website url in html content
                if (matcher.find()) {
                    siteUrl = matcher.group(0);
                }
                Log.d("WebViewFrag", "url:" + siteUrl);

                // prepare html snippet
                String[] splitedUrl = siteUrl.split("/");
                // The id defaults to the last path segment of the first link found. For example, a
                // short link whose path is just abc123 gives abc123. For a watch link with a v=XYZ
                // query, the first pattern stops at the segment watch, and the v= pattern below
                // replaces the id with XYZ. If neither pattern matches, siteUrl stays empty,
                // splitting it yields one empty string, and the embed is built with an empty id.
                String videoId = splitedUrl[splitedUrl.length - 1];
                Matcher idMatcher = Pattern.compile("[?&;]v=([a-zA-Z0-9_-]+)").matcher(cleanHtml);
                if (idMatcher.find()) {
                    videoId = idMatcher.group(1);
                }
                Log.d("WebViewFrag", "videoId:" + videoId);

                String newHtml = "<html><body style='margin:0;padding:0;rightmargin:0'>"
                        + "<iframe width=\"100%\" height=\"100%\" src=\"http://www.youtube.com/embed/" + videoId + "?rel=0\" frameborder=\"0\" allowfullscreen></iframe>"
                        + "</body></html>";
                Log.d("WebViewFrag", "newHtml:" + newHtml);
                mWebView.loadDataWithBaseURL("http://www.survey-app.example", newHtml, "text/html", "utf-8", null);
            }
        });
    }

    public void loadWebView(final String url) {
        if (mWebView == null || url == null || url.isEmpty())
            return;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

}
