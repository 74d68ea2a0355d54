/*
 * Drives an approval page in a WebView through a set of native buttons. The constructor routes
 * each button's clicks to this object, enables JavaScript and file access, installs the two client
 * classes and loads the page. A tap reports the button's key through onApprovalCompletePrepare.
 * The caller then calls complete, which asks for confirmation in a dialog and runs the page's
 * DoApproval function. The page answers by navigating to appfunction URLs, which handleUri
 * intercepts to show or hide buttons and to report the end result to the listener.
 */
package com.zentetor.share.util;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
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
import android.widget.Button;
import android.widget.Toast;

import com.zentetor.common.R;
import com.zentetor.share.fragment.ConfirmDialogFragment;

import java.util.Map;

public class ApprovalCompleteObject implements View.OnClickListener {

	/**
	 * Keys of buttonMap; the same strings are the parameter names in logicload URLs, and without
	 * the btn prefix they become the action passed to DoApproval.
	 */
	public static final String BUTTON_APPROVAL = "btnApproval";
	public static final String BUTTON_AGREE = "btnAgree";
	public static final String BUTTON_AGAIN = "btnAgain";
	public static final String BUTTON_DIFF = "btnDiff";
	public static final String BUTTON_REJECT = "btnReject";

	public static final String BUTTON_BUDGET_CONTROL = "btnBudgetControl";
	public static final String BUTTON_BUDGET_SUPPLY = "btnBudgetSupply";

	public static final String BUTTON_ASSESS = "btnAssess";

	public static final String BUTTON_ACCEPT_DECIDE = "btnAcceptDecide";

	/**
	 * Maps each key to its native button; handleUri looks buttons up by the exact key text from
	 * the page, and onClick maps a tapped button back to its key.
	 */
	private Map<String, Button> buttonMap;

	private ApprovalCompleteListener listener;

	public ApprovalCompleteObject(WebView webView, String url, @NonNull Map<String, Button> buttonMap, @NonNull ApprovalCompleteListener listener) {
		this.buttonMap = buttonMap;
		this.listener = listener;

		for (Button button : buttonMap.values()) {
			// Registering this object replaces any click listener the buttons already had.
			button.setOnClickListener(this);
		}

		WebSettings webSettings = webView.getSettings();             // WebView의 각종 설정을 변경한다.
		{
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);   // window.open 시에 javascript 활성화 여부
			webSettings.setJavaScriptEnabled(true);                       // javascript 허용 여부
			webSettings.setDomStorageEnabled(true);                       // local storage 허용 여부
			webSettings.setAllowFileAccess(true);                         // 파일 엑세스 허용 여부
			webSettings.setAllowFileAccessFromFileURLs(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);       // NPAPI 플러그인 (플래시 등) 의 사용 여부
			webSettings.setSupportMultipleWindows(false);                 // 새창 open 여부
			webSettings.setDefaultTextEncodingName("UTF-8");
		}

		webView.setWebViewClient(new ApprovalWebViewClient());
		webView.setWebChromeClient(new ApprovalWebChromeClient());
		// Loaded last, after both clients are set, so the first page's appfunction URLs are
		// already intercepted.
		webView.loadUrl(url);
	}

	public void complete(FragmentManager manager, final WebView webView, final String buttonTag, final String opnion) {
		// Sending back for redrafting or rejecting requires a non-empty opinion; other actions
		// accept a null or empty one.
		if ((TextUtils.equals(buttonTag, BUTTON_DIFF) || TextUtils.equals(buttonTag, BUTTON_REJECT)) && TextUtils.isEmpty(opnion)) {
			// 반려/재기안의 경우 의견 없이는 처리할 수 없다는 Toast Message 를 출력한다.
			Toast.makeText(webView.getContext(), R.string.approval_complete_message_empty_opnion, Toast.LENGTH_SHORT).show();

		} else {
			ConfirmDialogFragment.newInstance(webView.getResources().getString(R.string.approval_complete_title_confirm), webView.getResources().getString(R.string.approval_complete_message_confirm),
					new ConfirmDialogFragment.ConfirmDialogListener() {
						@Override
						public void onConfirmDialogCallback(boolean ok) {
							if (ok) {
								// Begin fires only after the user confirms; a cancelled dialog
								// calls nothing.
								listener.onApprovalCompleteBegin(buttonTag);

								// 의견을 Javascript 문자열 리터럴로 안전하게 넣기 위해 이스케이프한다.
								String escaped = opnion == null ? null : opnion.replace("\\", "\\\\").replace("'", "\\'")
										.replace("\n", "\\n").replace("\r", "\\r");
								// E.g. tag btnApproval with opinion it's ok gives
								// javascript:DoApproval('Approval','it\'s ok'); replace removes
								// every btn in the tag, and a null opinion is formatted as the
								// text null.
								String uri = String.format("javascript:DoApproval('%s','%s');", buttonTag.replace("btn", ""), escaped);
								webView.loadUrl(uri);
							}
						}
					})
					.show(manager, ConfirmDialogFragment.class.getName());
		}
	}

	@Override
	public void onClick(View view) {
		// containsValue compares with equals while the loop compares by identity; a button stored
		// under two keys reports each key.
		if (buttonMap.containsValue(view)) {
			for (Map.Entry<String, Button> entry : buttonMap.entrySet()) {
				if (entry.getValue() == view) {
					listener.onApprovalCompletePrepare(entry.getKey());
				}
			}
		}
	}

	/**
	 * 결재 Webview 에서 로컬 전자결재 Javascript 를 실행시키는 기능을 위해 구현한 Webview Client Class.
	 * 특별히 화면에 표시되거나 서버와 교신할 필요성이 없기 때문에 모든 Callback 메소드를 구현할 필요가 없이 필요한 메소드만 구현하면 된다.
	 */
	public class ApprovalWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Both overloads funnel into handleUri; the string one serves older platforms and the
			// request one API 24 and later.
			return handleUri(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUri(view, request.getUrl());
		}

		private boolean handleUri(WebView webView, Uri uri) {
			String url = uri.toString();
			Log.i("hanmaru", "approval buttons -> " + url.toLowerCase());

			// The match is case-insensitive and may occur anywhere in the URL; each such URL is
			// consumed by returning true, while other URLs return false and load normally.
			if (url.toLowerCase().indexOf("http://appfunction") > -1) {
				String[] urlParts = url.split("[?]"); // ? 를 기준으로 Url를 파싱한다.
				String[] pathSegments = urlParts[0].split("/");

				String action = pathSegments[pathSegments.length - 1]; // 해당 정보를 가져온 주소에 현재 웹의 action 값을 가져온다.
				if (action.toLowerCase().equals("logicload")) { // 버튼의 활성화 상태를 설정한다.

					boolean isAction = false;
					// Each name=value pair sets one button: value 1 shows it, and any other value
					// or a missing value hides it; e.g. btnApproval=1&btnReject=0 shows approval,
					// hides reject and gives isAction true.
					String[] values = urlParts[1].split("&");
					for (String button : values) {
						String[] entry = button.split("=");

						if (entry.length == 2 && entry[1].equals("1")) {
							buttonMap.get(entry[0]).setVisibility(View.VISIBLE);
							isAction = true;
						} else {
							buttonMap.get(entry[0]).setVisibility(View.GONE);
						}
					}

					// isAction is true when at least one button was made visible.
					listener.onApprovalCompleteButtonState(isAction);

				} else if (action.toLowerCase().equals("passworderror")) {
					String message = webView.getResources().getString(R.string.approval_complete_message_unsupported);
					// Ends the flow as failed with the unsupported message; the success branch
					// below ends it with success true and its own message.
					listener.onApprovalCompleteEnd(false, message);

				} else if (action.toLowerCase().equals("success")) {
					String message = webView.getResources().getString(R.string.approval_complete_message_success);
					listener.onApprovalCompleteEnd(true, message);
				}

				return true;
			}

			return false;
		}
	}

	/**
	 * 결재 Webview 에서 로컬 전자결재 Javascript 를 디버깅하기 중한 용도로 구현한 Webview Client Class.
	 */
	public class ApprovalWebChromeClient extends WebChromeClient {
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			printConsoleMessage(message, lineNumber, sourceID);
		}

		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Returning true marks the message as handled after logging it with its source and
			// line.
			printConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
			return true;
		}

		private void printConsoleMessage(String message, int lineNumber, String sourceId) {
			Log.d("hanmaru", String.format("%s(Line %d) - %s", sourceId, lineNumber, message));
		}


		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Cancelling makes alert, confirm and prompt return at once without a dialog; confirm
			// yields false and prompt null.
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
			result.cancel();
			return true;
		}
	}

	/**
	 * 결재 Webview 에서 로컬 전자결재 Javascript 를 실행시키고 추가적인 기능을 수행하기 위한 Listener Interface.
	 */
	public interface ApprovalCompleteListener {
		/**
		 * Called when a native button is tapped, with its map key.
		 */
		void onApprovalCompletePrepare(String button);

		/**
		 * Called after each logicload with whether any button is now visible.
		 */
		void onApprovalCompleteButtonState(boolean isAction);

		void onApprovalCompleteBegin(String button);

		/**
		 * Follows Begin once the page reports success or a password error.
		 */
		void onApprovalCompleteEnd(boolean success, String message);
	}
}
