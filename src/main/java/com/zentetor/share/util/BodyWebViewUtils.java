package com.zentetor.share.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetor.api.response.AttachmentResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Body Webview Javascript 를 실행시키기 위한 Webview 설정을 처리한다.
 */
public class BodyWebViewUtils {

	private static String VIEWPORT_TAG = "<meta name='viewport' content='width=640px;initial-scale=1.0;'/>";

	/**
	 * Webview 작업에 설정되어야 하는 Webview 의 적용한다.
	 */
	private static void beforeWebView(WebView webView) {
		WebSettings webSettings = webView.getSettings();             // WebView의 각종 설정을 변경한다.
		{
			webSettings.setLoadWithOverviewMode(true);                    // fit a web page's width to the device screen
			webSettings.setUseWideViewPort(true);                         // mobile web page 의 호환성 허용여부
			webSettings.setSupportZoom(true);                           // zoom enable/disable
			webSettings.setBuiltInZoomControls(true);                     // 화면 확대/축소를 terminal 에 다른 표시없이 bulit-in을 사용할 때 사용
			webSettings.setDisplayZoomControls(false);                    // taplet의 경우 위/아래에 zoom button 이 표시된다. 이 display를 보여줄지 말지에 대한 설정

			webSettings.setJavaScriptEnabled(true);                       // javascript 허용 여부
			webSettings.setSupportMultipleWindows(false);                 // 새창 open 여부
			webSettings.setDefaultTextEncodingName("UTF-8");

		}

		webView.setVerticalScrollBarEnabled(false); // 스크롤시 우측에 나타나는 바를 없애기 위함
		webView.setHorizontalScrollBarEnabled(false); // 스크롤시 하단에 나타나는 바를 없애기 위함

		webView.setWebViewClient(new CustomWebViewClient());
		webView.setWebChromeClient(new BodyWebChromeClient());

		webView.addJavascriptInterface(new HanmaruInterface(webView), "hanmaru");

		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					webView.scrollTo(scrollX, 0);
				}
			});
		}
	}

	/**
	 * Webview 작업에 설정되어야 하는 Webview 의 해제한다.
	 */
	private static void afterWebView(WebView webView)
	{
		Log.e("hanmaru", "afterWebView:");
	}

	/**
	 * HanMaru 애플리케이션에서 전자결재 Javascript 를 실행하기 위한 Interface Class.
	 */
	static class HanmaruInterface {
		private final WebView webView;

		public HanmaruInterface(WebView webView) {
			this.webView = webView;
		}

		@JavascriptInterface
		public void test() {
		}
	}

	/**
	 * 본문 Webview 에서 Javascript 서비스를 실행하면서 발생하는 이벤트 관련 처리.
	 * 특별한 이벤트 처리를 의미하는 것이 아니라 화면에 표시하고 서버와 교신할 일이 없기 때문에 구현할 필요성이 없다. (alert window 안 나오는 것만 확인)
	 */
	public static class BodyWebChromeClient extends WebChromeClient {
		// Javascript 의 Console 메시지를 핸들링하기 위한 메소드.
		// Android 버전이 2.2 미만일 경우에는 이 메소드가 사용되고 Android 버전이 2.2 이상이면 ConsoleMessage 를 받는 onConsoleMessage 메소드가 사용.
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			printConsoleMessage(message, lineNumber, sourceID);
		}

		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			printConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
			return true;
		}

		private void printConsoleMessage(String message, int lineNumber, String sourceId) {
			Log.d("hanmaru", String.format("%s(Line %d) - %s", sourceId, lineNumber, message));
		}
	}

	/**
	 * 결재 본문 Webview Client Class.
	 * 이 Class 안에서 Javascript Interface 의 각종 Callback 함수들을 사용하여 추가적인 전자결재 기능을 구현할수 있는 기능을 추가할 수 있다.
	 * Javascript Error 처리나 URL 처리에 관련된 부분들도 모두 구현 가능하다.
	 */
	public static class CustomWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			afterWebView(view);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				CookieSyncManager.getInstance().sync();
			} else {
				CookieManager.getInstance().flush();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			return handleUri(webView, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webRequest) {
			return handleUri(webView, webRequest.getUrl());
		}

		private boolean handleUri(WebView webView, Uri uri) {
			if (!LinkUtils.uri(webView.getContext(), uri)) {
				LinkUtils.web(webView.getContext(), uri.toString());
			}
			return true;
		}
	}

	public static void image(WebView webView, byte[] imageData) {
		beforeWebView(webView);

		// data:image/jpeg;base64
		String image = "<img src=\"data:image/jpeg;base64," + Base64.encodeToString(imageData, Base64.DEFAULT) + "\" />";
		String data = "<head><meta name='viewport' content='width=device-width;initial-scale=1.0;'/></head>" + "<body>" + image + "</body>";
		webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}

	public static void body(WebView webView, String body, AttachmentResponse[] attachments) {
		beforeWebView(webView);

		if (TextUtils.isEmpty(body)) {
			return;
		}

		// meta name=viewport 확인
		String replaced;
		Pattern pattern = Pattern.compile("<meta.*name=\"viewport\"[^>]*>", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(body);
		if (matcher.find()) {
			replaced = matcher.replaceFirst(VIEWPORT_TAG);
		} else {
			pattern = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(body);
			if (matcher.find()) {
				replaced = matcher.replaceFirst("<head>" + VIEWPORT_TAG);
			} else {
				replaced = "<head>" + VIEWPORT_TAG + "</head>" + body + "</body>";
			}
		}

		// 비동기로 가져온 첨부파일로 교체
		if (attachments != null) {
			for (AttachmentResponse attachment : attachments) {
				pattern = Pattern.compile(String.format("src=\"cid:%s[^\"]*\"", Pattern.quote(attachment.FileName)));
				replaced = pattern.matcher(replaced).replaceFirst(Matcher.quoteReplacement(String.format("src=\"%s\"", attachment.FileURL)));
			}
		}

		// 화면 표시
		webView.loadDataWithBaseURL(null, replaced, "text/html", "UTF-8", null);
		afterWebView(webView);
	}
}
