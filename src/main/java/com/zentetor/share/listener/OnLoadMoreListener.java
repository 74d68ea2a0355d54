/*
 * A single no-argument callback an implementer receives when more should be loaded.
 */
package com.zentetor.share.listener;

public interface OnLoadMoreListener {
	void onLoadMore();
}
