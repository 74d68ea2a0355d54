package com.zentetor.share.util;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WorkBodyObject {
    public class WorkWebChromeClient extends WebChromeClient {
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            printConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.FROYO)
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Logs the message with its source and line, and returning true marks it handled.
            printConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
            return true;
        }

        private void printConsoleMessage(String message, int lineNumber, String sourceID) {
            Log.d("hanmaru", String.format("%s(Line %d) - %s", sourceID, lineNumber, message));
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Each JavaScript dialog is cancelled and marked handled, so no dialog appears; in the
            // page, confirm then yields false and prompt yields null.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            result.cancel();
            return true;
        }
    }

    public class WorkWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload serves older platforms and the WebResourceRequest overload
            // serves API 24 and up; both route to handleUri.
            return handleUri(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        private boolean handleUri(WebView view, Uri uri) {
            String value = uri.toString();
            if (value.toLowerCase().startsWith("appfunc://")) {
                String data = value.substring("appfunc://".length());
                if (listener != null) listener.onWebViewBody(data);
            } else {
                if (!LinkUtils.uri(view.getContext(), uri)) {
                    LinkUtils.web(view.getContext(), uri.toString());
                }
            }
            // Always returns true, so the WebView itself never follows a link; every navigation is
            // handled here.
            return true;
        }
    }

    public WorkBodyObject(WebView webView, String loginKey, String type, String template, String workId, boolean isWrite) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(false);
        settings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WorkWebViewClient());
        webView.setWebChromeClient(new WorkWebChromeClient());
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 가로 스크롤만 허용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Holds the vertical scroll at 0 on every change while keeping the horizontal
                    // offset. This listener exists only from API 23, so older devices scroll
                    // freely.
                    webView.scrollTo(scrollX, 0);
                }
            });
        // isWrite picks the Write variant of the page, NewWorkBodyWrite.aspx. The login key, type,
        // template and work id go into the query in that order.
        webView.loadUrl(String.format("%s%s?LoginKey=%s&Type=%s&Template=%s&WorkID=%s",
                "https://ep.portal.example", "/nmobile/page/NewWorkBody" + (isWrite ? "Write" : "") + ".aspx",
                loginKey,
                type,
                template,
                workId));
    }

    /**
     * Null until getBodyText runs; a later call replaces it.
     */
    private WorkWebViewListener listener;

    public void getBodyText(WebView webView, WorkWebViewListener listener) {
        this.listener = listener;
        webView.loadUrl("javascript:WebSave();");
    }

    public interface WorkWebViewListener {
        void onWebViewBody(String value);
    }
}
