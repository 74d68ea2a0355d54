/*
 * Opens the system document picker from a fragment, asking first for permission to read external
 * storage when it is missing, and hands each picked file's Uri to a listener. Callers call
 * openFilePicker, forward the permission result to onRequestPermissionsResult with the same type
 * and request code, and then forward the fragment's activity result to
 * openFilePickerActivityResult.
 */
package com.zentetor.common;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class FileChooserUtils {
	public interface OnFilePickerListener {
		public void onFilePickerListener(Uri uri);
	}
	
	public static void openFilePicker(final Activity mActivity, final Fragment mFragment, final String type, final int requestCode) {
		int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The request goes through the activity, so its permission callback arrives there, and
			// the picker opens only after that callback is forwarded.
			ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode);
		} else {
			FileChooserUtils.openFilePickerInternal(mFragment, type, requestCode);
		}
	}
	
    public static void onRequestPermissionsResult(Fragment mFragment, String type, int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is read because only one permission was requested; an empty
		// array, as from a cancelled request, opens nothing.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        	FileChooserUtils.openFilePickerInternal(mFragment, type, requestCode);
        }
    }
	
	public static void openFilePickerInternal(Fragment mFragment, String type, int requestCode) {
		String action = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT;
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		// With multiple selection allowed, a result holding several files carries them as ClipData
		// instead of a single data Uri.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.setType(type);
		mFragment.startActivityForResult(intent, requestCode);
	}
	
	public static void openFilePickerActivityResult(int resultCode, Intent data, @NonNull OnFilePickerListener listener) {
		if(resultCode == Activity.RESULT_OK) {
			ClipData clipData = data.getClipData();
            // Without ClipData, the single Uri from getData is reported; otherwise the Uri of each
            // ClipData item is reported in order.
            if(clipData == null) {
            	Uri uri = data.getData();
            	listener.onFilePickerListener(uri);
            } else if(clipData != null) {
            	for(int i=0; i<clipData.getItemCount(); i++) {
            		ClipData.Item item = clipData.getItemAt(i);
            		Uri uri = item.getUri();
            		listener.onFilePickerListener(uri);
            	}
            }
		}
	}
}
