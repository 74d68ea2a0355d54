/*
 * Starts file downloads and opens finished files. download checks storage write permission, then
 * hands off to downloadInternal. downloadInternal opens pathless or non-HTTP URLs directly through
 * downloadFile and queues HTTP and HTTPS URLs with the system DownloadManager. When a download
 * broadcast arrives, onReceive looks the download up by id. If it succeeded, onReceive passes its
 * local URI to downloadFile, which starts a viewing activity chosen by the file's MIME type.
 */
package com.zentetor.share.receiver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zentetor.common.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 다운로드를 지원하는 Receiver.
 */
public class DownloadReceiver extends BroadcastReceiver {

	/**
	 * 다운로드를 실행한다.
	 *
	 * @param activity 실행하고자 하는 액티비티
	 * @param url 다운로드를 실행할 URL
	 * @param filename DownloadManager 를 사용할 경우 다운로드 될 파일명
	 */
	public static void download(Activity activity, String url, String filename) {
		int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Without the permission nothing is downloaded on this call; the system prompt is
			// shown, and its result goes back to the activity tagged with request code 0.
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		} else {
			downloadInternal(activity, url, filename);
		}
	}

	public static void downloadInternal(Context context, String url, String filename) {
		Uri uri = Uri.parse(url);
		// A URL with no path segments, such as one made only of scheme and host, is URL-decoded
		// and opened directly instead of downloaded; if decoding fails it falls through to the
		// scheme check.
		if (uri.getPathSegments().size() == 0) {
			try {
				url = URLDecoder.decode(url, "UTF-8");
				downloadFile(context, url);
				return;
			} catch (UnsupportedEncodingException e) {
				Log.w("hanmaru", e.getMessage(), e);
			}
		}

		String scheme = uri.getScheme();
		// DownloadManager.Request accepts only http and https URIs, so any other scheme, such as
		// file or content, goes straight to the viewer.
		if (!TextUtils.equals(scheme, "http") && !TextUtils.equals(scheme, "https")) {
			downloadFile(context, url);
			return;
		}

		DownloadManager.Request request = new DownloadManager.Request(uri);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Copies the WebView's cookies for this URL into the request so the server sees the
			// same session cookies.
			String cookie = CookieManager.getInstance().getCookie(url);
			request.addRequestHeader("Cookie", cookie);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		// Saves into the public Downloads folder under the given filename, which is used only on
		// this route.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(request);
	}

	/**
	 * Opens path with an app that handles its MIME type; used both for direct URLs and for
	 * finished downloads.
	 */
	public static void downloadFile(Context context, String path) {
		try {
			if (path.startsWith("/")) {
				path = "file://" + path;
			}
			try {
				path = URLDecoder.decode(path, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.w("hanmaru", e.getMessage(), e);
			}

			String extension = MimeTypeMap.getFileExtensionFromUrl(path);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The extension is lowercased before lookup, so report.PDF and report.pdf resolve to
			// the same type; an unknown extension gives a null type.
			String type = mime.getMimeTypeFromExtension(extension.toLowerCase());

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Needed because context may be a receiver or application context rather than an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse(path), type);

			context.startActivity(intent);
		} catch (Exception e) {
			// Any failure, including no installed app able to view the type, ends in a log entry
			// and a long toast instead of a crash.
			Log.w("hanmaru", "Don't Open File", e);
			Toast.makeText(context, R.string.message_dont_open_file, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	@SuppressLint({"DefaultLocale", "InlinedApi", "NewApi"})
	public void onReceive(Context context, Intent intent) {
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);

		Cursor cursor = manager.query(query);
		int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		if (cursor.moveToFirst()) {
			int status = cursor.getInt(columnIndex);
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				String path = cursor.getString(columnIndex);
				// Only successful downloads are opened; other statuses, or no matching row, just
				// close the cursor.
				downloadFile(context, path);
			}
		}
		cursor.close();
	}
}
