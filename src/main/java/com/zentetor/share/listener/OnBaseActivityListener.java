/*
 * Hooks an activity implementer supplies: run before and after creation with the saved state, and
 * for tab layout setup.
 */
package com.zentetor.share.listener;

import android.os.Bundle;
import android.support.design.widget.TabLayout;

public interface OnBaseActivityListener {

	void onCreateBefore(Bundle savedInstanceState);

	void onCreateAfter(Bundle savedInstanceState);

	void onCreateTabLayout(TabLayout tabLayout, TabLayout homeTabLayout);
}
