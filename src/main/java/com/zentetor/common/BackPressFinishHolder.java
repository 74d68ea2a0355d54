/*
 * Implements press-back-twice-to-exit. The first back press shows a short toast and opens a 2000
 * ms window, and a second press inside that window finishes the activity.
 */
package com.zentetor.common;

import android.app.Activity;
import android.widget.Toast;

public class BackPressFinishHolder {
	private Activity activity;
	private long backKeyPressedTime = 0;
	private Toast toast;
	private int messageResId;
	
	public BackPressFinishHolder(Activity activity, int messageResId) {
		this.activity = activity;
		this.messageResId = messageResId;
	}

	public void onBackPressed() {
		// The field starts at 0, so the first press always lands here and creates the toast before
		// the finish branch can cancel it.
		if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
			backKeyPressedTime = System.currentTimeMillis();
			showGuide();
			return;
		}
		
		if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
			activity.finish();
			toast.cancel();
		}
	}
	
	private void showGuide() {
		toast = Toast.makeText(activity, activity.getText(messageResId), Toast.LENGTH_SHORT);
		toast.show();
	}
}
