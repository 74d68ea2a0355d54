/*
 * Backs a paged RecyclerView of mail items for one mail box, adding a trailing loading row while
 * another page loads, a day-group flag for each row, and an edit mode that keeps selected mails by
 * ItemId. The constructor attaches a scroll listener that calls OnLoadMoreListener near the end of
 * the list and shows the loading row. The caller then adds the page with addMails and must call
 * loaded to clear the loading flags and record the server total. Holder events return through
 * MailListItemListListener and go on to MailListAdapterListener, updating the selected ids on the
 * way.
 */
package com.zentetor.share.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.api.response.MailListItemResponse;
import com.zentetor.common.CompareUtils;
import com.zentetor.common.R;
import com.zentetor.share.holder.LoadingRecyclerViewHolder;
import com.zentetor.share.holder.MailRecyclerViewHolder;
import com.zentetor.share.listener.OnLoadMoreListener;
import com.zentetor.share.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MailListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements MailRecyclerViewHolder.MailListItemListListener {
	/**
	 * Host callbacks; each holder event is forwarded here, except that a long click is dropped
	 * while edit mode is on.
	 */
	public interface MailListAdapterListener {
		void onMailListSelected(MailListItemResponse mail, boolean isSelected);
		void onMailListClick(MailListItemResponse mail);
		void onMailListLongClick(MailListItemResponse mail);
		void onMailListToggleRead(MailListItemResponse mail);
		void onMailListRemove(MailListItemResponse mail);
	}

	private static final String KEY_MAIL_ADAPTER_TOTAL_COUNT    = "KEY_MAIL_ADAPTER_TOTAL_COUNT";
	private static final String KEY_MAIL_ADAPTER_MAIL_BOX      = "KEY_MAIL_ADAPTER_MAIL_BOX";
	private static final String KEY_MAIL_ADAPTER_MAILS          = "KEY_MAIL_ADAPTER_MAILS";
	private static final String KEY_MAIL_ADAPTER_EDIT_ITEM_IDS  = "KEY_MAIL_ADAPTER_EDIT_ITEM_IDS";
	
	private final int VIEW_TYPE_ITEM = 0;
	private final int VIEW_TYPE_LOADING = 1;

	/**
	 * Server total from the last loaded call; while it does not exceed mails.size(), the scroll
	 * listener never asks for more.
	 */
	private int totalCount = 0;
	private MailBoxResponse mailBox;
	private ArrayList<MailListItemResponse> mails;
	/**
	 * Null outside edit mode and a fresh empty set on entering it, which is why isSelected can
	 * return null.
	 */
	private HashSet<String> editItemIds;
	private MailListAdapterListener listener;

	private OnLoadMoreListener mOnLoadMoreListener;
	private boolean isRefreshLoading;
	private boolean isMoreLoading;
	/**
	 * How many rows may remain past the last visible one before more is requested: with 40 rows
	 * and row 35 the last visible, 40 <= 35 + 5 triggers a load.
	 */
	private int visibleThreshold = 5;
	private int lastVisibleItem, totalItemCount;
	
	private Context context;

	/**
	 * The RecyclerView must already have a LinearLayoutManager, since initLoadMore casts to it.
	 * The scroll listener reads mails and totalCount only when the list scrolls, after these
	 * fields are set.
	 */
	public MailListRecyclerAdapter(Context context, RecyclerView recyclerView,
								   MailBoxResponse mailBox, ArrayList<MailListItemResponse> mails,
								   @NonNull MailListAdapterListener listener) {
		initLoadMore(recyclerView);
		this.context = context;
		this.mailBox = mailBox;
		this.mails = mails;
		this.listener = listener;
	}

	@Override
	public int getItemViewType(int position) {
		// The loading row exists only while more is loading and no refresh is running, and it sits
		// one past the last mail: for 20 mails, at position 20.
		return (onlyMoreLoading() && position == mails.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM);
	}

	@Override
	public int getItemCount() {
		return mails.size() + (onlyMoreLoading() ? 1 : 0);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == VIEW_TYPE_ITEM) {
			View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_mail_list, parent, false);
			return new MailRecyclerViewHolder(parent.getContext(), view, mailBox, this);
		} else if (viewType == VIEW_TYPE_LOADING) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_loading_list, parent, false);
			return new LoadingRecyclerViewHolder(view);
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		if (viewType == VIEW_TYPE_ITEM) {
			MailListItemResponse mail = mails.get(position);
			((MailRecyclerViewHolder)holder).setMail(mail, isDayGroup(position), isSelected(mail));
		} else if (viewType == VIEW_TYPE_LOADING) {
			((LoadingRecyclerViewHolder)holder).progressBar.setIndeterminate(true);
		}
	}
	
	/**
	 * mailBox must be non-null, since its FolderId forms the preference key.
	 */
	public void saveState(Bundle outState) {
		outState.putInt(KEY_MAIL_ADAPTER_TOTAL_COUNT, totalCount);
		outState.putSerializable(KEY_MAIL_ADAPTER_MAIL_BOX, mailBox);
		// The mail list goes through PreferenceHelper, not into outState, under a key of its mail
		// box, so the lists of other boxes do not overwrite it. restoreState must read from the
		// same store.
		PreferenceHelper.getInstance(context).getUtils().putSerializable(KEY_MAIL_ADAPTER_MAILS + mailBox.FolderId, mails);
		outState.putSerializable(KEY_MAIL_ADAPTER_EDIT_ITEM_IDS, editItemIds);
	}
	
	/**
	 * The box is read from the Bundle first because its FolderId is needed to find the stored
	 * list. Loading flags are not saved, so the restored adapter starts with no loading row. It is
	 * put on the view with swapAdapter and also returned.
	 */
	public static MailListRecyclerAdapter restoreState(Context context, RecyclerView view,
													   @NonNull MailListAdapterListener listener,
													   @NonNull Bundle savedInstanceState) {
		MailBoxResponse mailBox = (MailBoxResponse) savedInstanceState.getSerializable(KEY_MAIL_ADAPTER_MAIL_BOX);
		@SuppressWarnings("unchecked")
		ArrayList<MailListItemResponse> mails = (ArrayList<MailListItemResponse>) PreferenceHelper
				.getInstance(context).getUtils().getSerializable(KEY_MAIL_ADAPTER_MAILS + mailBox.FolderId);
		MailListRecyclerAdapter adapter = new MailListRecyclerAdapter(context, view, mailBox, mails, listener);
		adapter.totalCount = savedInstanceState.getInt(KEY_MAIL_ADAPTER_TOTAL_COUNT);
		adapter.editItemIds = (HashSet<String>) savedInstanceState.getSerializable(KEY_MAIL_ADAPTER_EDIT_ITEM_IDS);
		view.swapAdapter(adapter, false);
		return adapter;
	}

	/**
	 * With top set and a non-empty list, the incoming list is cut just before the first mail whose
	 * ItemId equals the current head, so only newer mails are put in front. With head B and
	 * incoming [D, C, B, A], only [D, C] go in at index 0. If nothing matches, all of them go in
	 * front. Otherwise they are added at the end.
	 */
	public void addMails(List<MailListItemResponse> mails, boolean top) {
		int count = this.mails.size();
		if (top && count > 0) {
			MailListItemResponse comparedDateMail = this.mails.get(0);
			count = mails.size();
			for (int i = 0; i < count; i++) {
				MailListItemResponse mail = mails.get(i);
				if (TextUtils.equals(comparedDateMail.ItemId, mail.ItemId)) {
					mails = mails.subList(0, i);
					break;
				}
			}
			this.mails.addAll(0, mails);
			notifyDataSetChanged();
		} else {
			this.mails.addAll(mails);
			notifyDataSetChanged();
		}
	}

	/**
	 * The live backing list is returned, so changes made through it are not followed by
	 * notifyDataSetChanged.
	 */
	public List<MailListItemResponse> getMails() {
		return mails;
	}

	/**
	 * Walks mails in list order, so the result follows display order, not the order of selection.
	 * Call only in edit mode, because editItemIds is null otherwise.
	 */
	public List<MailListItemResponse> getSelectedMails() {
		List<MailListItemResponse> selectedMails = new ArrayList<>();
		for (MailListItemResponse mail : mails) {
			if (editItemIds.contains(mail.ItemId)) {
				selectedMails.add(mail);
			}
		}
		return selectedMails;
	}
	
	/**
	 * Entering edit mode always starts from an empty selection and leaving it drops the selection;
	 * every row is rebound so holders see the new isSelected value.
	 */
	public void setEditMode(boolean mode) {
		if (mode) {
			editItemIds = new HashSet<>();
		} else {
			editItemIds = null;
		}
		notifyDataSetChanged();
	}

	public HashSet<String> getSelectedIds() {
		return editItemIds;
	}

	public Boolean isSelected(MailListItemResponse mail) {
		if (editItemIds == null) {
			return null;
		} else {
			String id = mail.ItemId;
			return editItemIds.contains(id);
		}
	}
	
	/**
	 * A row starts a group when it is the first row or when its day offset from
	 * CompareUtils.subtractDays differs from the row above. Inbox rows use ReceivedDateTime and
	 * other boxes use SentDateTime. Offsets [0, 0, 1] give true, false, true.
	 */
	private boolean isDayGroup(int position) {
		boolean inbox = "INBOX".equals(mailBox.FolderType);
		int last = -1;
		if (position > 0) {
			MailListItemResponse mail = mails.get(position - 1);
			last = CompareUtils.subtractDays(inbox ? mail.ReceivedDateTime : mail.SentDateTime);
		}
		MailListItemResponse mail = mails.get(position);
		int current = CompareUtils.subtractDays(inbox ? mail.ReceivedDateTime : mail.SentDateTime);
		boolean result;
		if (last == -1 || last != current) {
			result = true;
		} else {
			result = false;
		}
		// With offsets [0, 8, 9], row 1 has no earlier row at 7 or more and gets true, while row 2
		// finds row 1 and gets false, even though 9 differs from 8.
		if (result && current >= 7) {
			// Mails older than a week share a single group header, shown on the first of them
			for (int i = 0; i < position; i++) {
				mail = mails.get(i);
				current = CompareUtils.subtractDays(inbox ? mail.ReceivedDateTime : mail.SentDateTime);
				if (current >= 7) {
					return false;
				}
			}
			return true;
		}
		return result;
	}

	/**
	 * Sets IsRead on every mail whose ItemId is in values. Ids not in the list are ignored, and
	 * the inner loop stops at the first matching id.
	 */
	public void readMail(String[] values, boolean read) {
		MailListItemResponse mail;
		String id;
		for (int i = 0, j, k = mails.size(), l = values.length; i < k; i++) {
			mail = mails.get(i);
			for (j = 0; j < l; j++) {
				id = values[j];
				if (id.equals(mail.ItemId)) {
					mail.IsRead = read;
					break;
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Same id matching as readMail, applied to FlagStatus.
	 */
	public void flagMail(String[] values, boolean flag) {
		MailListItemResponse mail;
		String id;
		for (int i = 0, j, k = mails.size(), l = values.length; i < k; i++) {
			mail = mails.get(i);
			for (j = 0; j < l; j++) {
				id = values[j];
				if (id.equals(mail.ItemId)) {
					mail.FlagStatus = flag;
					break;
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Matches are gathered first and removed after the loop, because removing inside the indexed
	 * loop would shift later mails while k still holds the old size.
	 */
	public void removeMail(String[] values, boolean permanente) {
		List<MailListItemResponse> removeMails = new ArrayList<>();
		MailListItemResponse mail;
		String id;
		for (int i = 0, j, k = mails.size(), l = values.length; i < k; i++) {
			mail = mails.get(i);
			for (j = 0; j < l; j++) {
				id = values[j];
				if (id.equals(mail.ItemId)) {
					removeMails.add(mail);
					break;
				}
			}
		}
		mails.removeAll(removeMails);
		notifyDataSetChanged();
	}

	/**
	 * Removes the matched mails from this list in the same way as removeMail.
	 */
	public void moveMail(String[] values, MailBoxResponse mb) {
		List<MailListItemResponse> moveMails = new ArrayList<>();
		MailListItemResponse mail;
		String id;
		for (int i = 0, j, k = mails.size(), l = values.length; i < k; i++) {
			mail = mails.get(i);
			for (j = 0; j < l; j++) {
				id = values[j];
				if (id.equals(mail.ItemId)) {
					moveMails.add(mail);
					break;
				}
			}
		}
		mails.removeAll(moveMails);
		notifyDataSetChanged();
	}

	public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
		this.mOnLoadMoreListener = mOnLoadMoreListener;
	}

	/**
	 * While a refresh runs, onlyMoreLoading is false, so no loading row appears and the scroll
	 * listener requests nothing. With clear set, the list is emptied at once.
	 */
	public void refresh(boolean clear) {
		isRefreshLoading = true;
		if (clear) {
			mails.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * Ends either kind of load; if it is not called after a refresh or a load-more, isLoading
	 * stays true and no further pages are requested.
	 */
	public void loaded(int totalCount) {
		isRefreshLoading = false;
		isMoreLoading = false;
		this.totalCount = totalCount;
		notifyDataSetChanged();
	}
	
	public boolean isLoading() {
		return isRefreshLoading || isMoreLoading;
	}
	
	private boolean onlyMoreLoading() {
		return !isRefreshLoading && isMoreLoading;
	}

	private void initLoadMore(RecyclerView recyclerView) {
		final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Before the first loaded call totalCount is 0, so no page is requested yet.
				if (totalCount <= mails.size()) {
					return;
				}
				totalItemCount = linearLayoutManager.getItemCount();
				lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
				// isLoading stops a second request while one is pending.
				if (!isLoading() && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
					if (mOnLoadMoreListener != null) {
						mOnLoadMoreListener.onLoadMore();
					}
					// The flag and the loading row are set after onLoadMore returns; loaded clears
					// them.
					isMoreLoading = true;
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onMailListItemSelect(MailListItemResponse mail, boolean isSelected) {
		// Outside edit mode the set is left alone, but the host is still told.
		if (editItemIds != null) {
			if (isSelected) {
				editItemIds.add(mail.ItemId);
			} else {
				editItemIds.remove(mail.ItemId);
			}
		}
		listener.onMailListSelected(mail, isSelected);
	}

	@Override
	public void onMailListItemClick(MailListItemResponse mail) {
		listener.onMailListClick(mail);
	}

	@Override
	public void onMailListItemLongClick(MailListItemResponse mail) {
		if (editItemIds == null) {
			listener.onMailListLongClick(mail);
		}
	}

	@Override
	public void onMailListItemToggleRead(MailListItemResponse mail) {
		listener.onMailListToggleRead(mail);
	}

	@Override
	public void onMailListItemRemove(MailListItemResponse mail) {
		listener.onMailListRemove(mail);
	}
}
