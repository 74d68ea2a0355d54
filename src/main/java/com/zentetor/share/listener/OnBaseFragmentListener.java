/*
 * Callbacks a fragment implements so its host can choose header and title styles, forward title
 * taps, search text and back presses, and set up or tear down tabs.
 */
package com.zentetor.share.listener;

import android.support.design.widget.TabLayout;

public interface OnBaseFragmentListener {

	HeaderType onFragmentHeaderType();

	TitleType onFragmentTitleType();

	void onFragmentTitleClick();

	void onFragmentTitleSearch(String searchText);

	boolean onFragmentBackPressed();

	void onFragmentCreateTabLayout(TabLayout tabLayout, TabLayout homeTabLayout);

	void onFragmentDestroyTabLayout(TabLayout tabLayout, TabLayout homeTabLayout);

	enum TitleType {
		Text,
		Bold,
		Clickable,
		Search
	}

	enum HeaderType {
		Normal,
		NoHorizontalLine,
		Home
	}
}
