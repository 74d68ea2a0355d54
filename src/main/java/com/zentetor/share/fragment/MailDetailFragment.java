/*
 * Shows one mail fetched from the mail service and lets the user flag, move, delete, reply to,
 * forward or write mail from it. The newInstance methods store the mailbox, mail id, list offset
 * and optional search filters as arguments. onActivityCreated sends the read mark and the fetch,
 * and responseMail fills every view from the single mail field, which is saved across re-creation.
 * Each action calls the service with the stored login key and a one-element id array, and on
 * success reports to the host through MailDetailListener, which onAttach requires the host to
 * implement. The mail layout and bottom bar stay hidden until the first render.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.AttachmentResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.api.response.MailResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.MailService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.activity.MailWriteActivity;
import com.zentetor.share.adapter.AttachListRecyclerAdapter;
import com.zentetor.share.adapter.MailAddressListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.receiver.DownloadReceiver;
import com.zentetor.share.util.BodyWebViewUtils;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.DateUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.util.Date;

public class MailDetailFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MailAddressListRecyclerAdapter.MailAddressListAdapterListener, AttachListRecyclerAdapter.AttachListAdapterListener, UserInfoDialogFragment.UserInfoDialogListener {

	// MARK:- Constants

	private static final String ARG_MAIL_BOX = "ARG_MAIL_BOX";
	private static final String ARG_MAIL_ID = "ARG_MAIL_ID";
	private static final String ARG_OFFSET = "ARG_OFFSET";
	private static final String ARG_SEARCH_FROM = "ARG_SEARCH_FROM";
	private static final String ARG_SEARCH_TO = "ARG_SEARCH_TO";
	private static final String ARG_SEARCH_TYPE = "ARG_SEARCH_TYPE";
	private static final String ARG_SEARCH_VALUE = "ARG_SEARCH_VALUE";
	private static final String ARG_FILTER_UNREAD = "ARG_FILTER_UNREAD";
	private static final String ARG_FILTER_FLAG = "ARG_FILTER_FLAG";
	private static final String ARG_FILTER_TODAY = "ARG_FILTER_TODAY";

	/**
	 * Bundle key under which the fetched mail survives re-creation; it is read back in
	 * onCreateView before onActivityCreated decides whether to fetch again.
	 */
	private static final String KEY_MAIL = "KEY_MAIL";

	// MARK:- Properties

	private Context context;
	private PreferenceHelper pref;
	private MailService mailService;

	/**
	 * Null until the first fetch answers or a saved copy is restored; responseMail and every
	 * action that reads it rely on it being set.
	 */
	private MailResponse mail;

	private View mailLayout;

	private TextView subjectText;
	private ImageView flagMarkImage;
	private ImageView replyMarkImage;
	private TextView dtText;
	private CheckBox viewAddressCheck;
	private CheckBox viewAttachsCheck;

	private View addressLayout;

	private ImageView photoImage;
	private View fromLayout;
	private View toLayout;
	private View ccLayout;
	private View bccLayout;
	private TextView fromText;
	private RecyclerView toRecyclerView;
	private RecyclerView ccRecyclerView;
	private RecyclerView bccRecyclerView;
	private RecyclerView attachRecyclerView;

	private WebView bodyWebView;

	private View bottomAppBar;

	private View flagButton;
	private View moveButton;
	private View removeButton;
	private View replyButton;
	private View writeButton;

	private PopupWindow replyPopup;
	private View buttonMenuReply;
	private View buttonMenuReplyAll;
	private View buttonMenuTransfer;
	private View buttonMenuTransferAll;

	/**
	 * Number of visible entries in the reply popup, used to lift the popup above the reply button;
	 * it must match the buttons left visible in createReplyPopup.
	 */
	private int replyMenuCount;

	private MailDetailListener listener;

	// MARK:- Initialize

	public static MailDetailFragment newInstance(MailBoxResponse mailBox, String mailId, int offset) {
		MailDetailFragment fragment = new MailDetailFragment();

		Bundle args = new Bundle();
		args.putSerializable(ARG_MAIL_BOX, mailBox);
		args.putString(ARG_MAIL_ID, mailId);
		args.putInt(ARG_OFFSET, offset);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Builds on the three-argument overload and adds the search and filter values to the same
	 * Bundle. With the shorter overload these keys are absent, so requestMail reads null for the
	 * dates and strings and false for the flags.
	 */
	public static MailDetailFragment newInstance(MailBoxResponse mailBox, String mailId, int offset, Date from, Date to,
																								String searchType, String searchValue,
																								boolean unread, boolean flag, boolean today) {
		MailDetailFragment fragment = newInstance(mailBox, mailId, offset);

		Bundle args = fragment.getArguments();
		args.putSerializable(ARG_SEARCH_FROM, from);
		args.putSerializable(ARG_SEARCH_TO, to);
		args.putString(ARG_SEARCH_TYPE, searchType);
		args.putString(ARG_SEARCH_VALUE, searchValue);
		args.putBoolean(ARG_FILTER_UNREAD, unread);
		args.putBoolean(ARG_FILTER_FLAG, flag);
		args.putBoolean(ARG_FILTER_TODAY, today);

		return fragment;
	}

	// MARK:- Lifecycle

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// The host activity receives every result callback, so a host without the interface
			// fails at attach time with a message naming it.
			listener = (MailDetailListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + MailDetailListener.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_mail_detail, container, false);
		createMailView(view);
		createBottomView(view);
		createReplyPopup();

		setTitle(R.string.view_mail);

		context = getContext();
		pref = PreferenceHelper.getInstance(context);
		// The service, preferences and context are created here rather than in onAttach, so any
		// request must come after onCreateView, as onActivityCreated ensures.
		mailService = ServiceUtils.getInstance().getRetrofit(context).create(MailService.class);

		if (savedInstanceState != null) {
			mail = (MailResponse) savedInstanceState.getSerializable(KEY_MAIL);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// May store null when the fetch has not answered yet; onActivityCreated treats that case
		// as a first creation.
		outState.putSerializable(KEY_MAIL, mail);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On first creation, the read mark and the mail fetch are sent together; neither waits for
		// the other. On re-creation, the saved mail is rendered again with no network call; a null
		// saved mail means the first fetch had not answered, so both are sent as on first creation.
		if (savedInstanceState == null || mail == null) {
			String mailId = getArguments().getString(ARG_MAIL_ID);
			int offset = getArguments().getInt(ARG_OFFSET);

			requestMailRead(mailId, true);
			requestMail(mailId, offset);
		} else {
			responseMail();
		}
	}

	@Override
	public boolean onFragmentBackPressed() {
		// Returning true tells the caller the back press was used to close the reply popup, so the
		// screen stays open.
		if (replyPopup.isShowing()) {
			replyPopup.dismiss();
			return true;
		}

		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.mail_detail, menu);

		MenuItem prevItem = menu.findItem(R.id.action_prev);
		MenuItem nextItem = menu.findItem(R.id.action_next);

		// Prev and Next come from the fetched mail, so both items stay hidden until it arrives;
		// updateControls invalidates the menu after each render so this runs again with the mail
		// set.
		prevItem.setVisible(mail != null && !TextUtils.isEmpty(mail.Prev));
		nextItem.setVisible(mail != null && !TextUtils.isEmpty(mail.Next));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_prev) {
			MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
			// The host replaces this screen with the neighbouring mail in the same mailbox, using
			// the id and offset the server returned with this mail.
			listener.onMailDetailReplace(mailBox, mail.Prev, mail.PrevOffSet);
		} else if (id == R.id.action_next) {
			MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
			listener.onMailDetailReplace(mailBox, mail.Next, mail.NextOffSet);
		}

		return super.onOptionsItemSelected(item);
	}

	// MARK:- Listener

	@Override
	public void onClick(View v) {
		if (v == fromText) {
			popupFromEmailAddress();
		} else if (v == flagButton) {
			// Toggles against the current local state; the bottom bar holding this button is only
			// shown after responseMail, so mail is set here.
			boolean flag = !mail.FlagStatus;
			flagMails(flag);
		} else if (v == moveButton) {
			moveMails();
		} else if (v == removeButton) {
			removeMails();
		} else if (v == replyButton) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonMenuReply.getLayoutParams();
			// One row's height is taken as the reply button's minimum height plus its vertical
			// margins, and all rows are assumed equal.
			int height = buttonMenuReply.getMinimumHeight() + params.topMargin + params.bottomMargin;
			int x = UiUtils.dp2px(context, 15);
			// A negative y moves the popup up from the anchor's bottom edge. Example: a 48px
			// minimum height with 4px top and bottom margins gives 56px, and three rows give y =
			// -168, placing the menu above the reply button.
			int y = -(height * replyMenuCount);
			replyPopup.showAsDropDown(replyButton, x, y);
		} else if (v == writeButton) {
			writeMail(MailWriteFragment.WriteMode.Write);
		} else if (v == buttonMenuReply) {
			replyPopup.dismiss();
			writeMail(MailWriteFragment.WriteMode.Reply);
		} else if (v == buttonMenuReplyAll) {
			replyPopup.dismiss();
			writeMail(MailWriteFragment.WriteMode.ReplyAll);
		} else if (v == buttonMenuTransfer) {
			replyPopup.dismiss();
			writeMail(MailWriteFragment.WriteMode.Transfer);
		} else if (v == buttonMenuTransferAll) {
			replyPopup.dismiss();
			writeMail(MailWriteFragment.WriteMode.TransferAll);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both checkboxes lead to the same refresh, since updateControls reads both states each
		// time.
		if (buttonView == viewAddressCheck) {
			updateControls();
		} else if (buttonView == viewAttachsCheck) {
			updateControls();
		}
	}

	@Override
	public void onUserInfoDialogPositiveClick() {}

	@Override
	public void onMailAddressListClick(MailAddressResponse mailAddress) {
		// Opens the user info dialog for the tapped recipient, with this fragment as its listener,
		// in the child fragment manager.
		UserInfoDialogFragment.newInstance(mailAddress.EMailAddress, this).show(getChildFragmentManager(), UserInfoDialogFragment.class.getName());
	}

	@Override
	public void onAttachListClick(AttachmentResponse attachment) {
		// The download is handed off with the attachment's URL and file name; nothing in this
		// fragment tracks its progress.
		DownloadReceiver.download(getActivity(), attachment.FileURL, attachment.FileName);
	}

	// MARK:- Other methods

	private void createMailView(View root) {
		mailLayout = root.findViewById(R.id.layout_mail);
		// Hidden until responseMail has content to show, so an empty layout never appears while
		// the fetch is pending.
		mailLayout.setVisibility(View.GONE);

		subjectText = root.findViewById(R.id.text_subject);
		flagMarkImage = root.findViewById(R.id.image_flag_mark);
		replyMarkImage = root.findViewById(R.id.image_reply_mark);
		dtText = root.findViewById(R.id.text_dt);
		viewAddressCheck = root.findViewById(R.id.check_view_address);
		viewAttachsCheck = root.findViewById(R.id.check_view_attachs);

		addressLayout = root.findViewById(R.id.layout_address);

		photoImage = root.findViewById(R.id.image_photo);
		fromLayout = root.findViewById(R.id.layout_from);
		toLayout = root.findViewById(R.id.layout_to);
		ccLayout = root.findViewById(R.id.layout_cc);
		bccLayout = root.findViewById(R.id.layout_bcc);
		fromText = root.findViewById(R.id.text_from);
		toRecyclerView = root.findViewById(R.id.list_to);
		ccRecyclerView = root.findViewById(R.id.list_cc);
		bccRecyclerView = root.findViewById(R.id.list_bcc);
		attachRecyclerView = root.findViewById(R.id.list_attach);

		bodyWebView = root.findViewById(R.id.webview_body);

		fromText.setOnClickListener(this);
		viewAddressCheck.setOnCheckedChangeListener(this);
		viewAttachsCheck.setOnCheckedChangeListener(this);
	}

	private void createBottomView(View root) {
		bottomAppBar = root.findViewById(R.id.appbar_bottom);
		flagButton = root.findViewById(R.id.button_flag);
		moveButton = root.findViewById(R.id.button_move);
		removeButton = root.findViewById(R.id.button_remove);
		replyButton = root.findViewById(R.id.button_reply);
		writeButton = root.findViewById(R.id.button_write);

		// Hidden for the same reason as the mail layout; the flag, move, remove, reply and write
		// buttons cannot be tapped before mail is set.
		bottomAppBar.setVisibility(View.GONE);

		flagButton.setOnClickListener(this);
		moveButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
		replyButton.setOnClickListener(this);
		writeButton.setOnClickListener(this);
	}

	private void createReplyPopup() {
		// Inflated with no parent because the view belongs to a PopupWindow, not to the fragment's
		// layout.
		View replyPopupView = getActivity().getLayoutInflater().inflate(R.layout.popup_mail_reply, null);
		buttonMenuReply = replyPopupView.findViewById(R.id.button_menu_reply);
		buttonMenuReplyAll = replyPopupView.findViewById(R.id.button_menu_reply_all);
		buttonMenuTransfer = replyPopupView.findViewById(R.id.button_menu_forward);
		buttonMenuTransferAll = replyPopupView.findViewById(R.id.button_menu_forward_all);
		replyPopup = new PopupWindow(replyPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with outside-touchable lets a touch outside the popup
		// close it.
		replyPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		replyPopup.setOutsideTouchable(true);

		buttonMenuReply.setOnClickListener(this);
		buttonMenuReplyAll.setOnClickListener(this);
		buttonMenuTransfer.setOnClickListener(this);
		buttonMenuTransferAll.setOnClickListener(this);

		// The forward-to-all entry stays hidden, which is why replyMenuCount below is 3 and not 4.
		buttonMenuTransferAll.setVisibility(View.GONE);

		replyMenuCount = 3;
	}

	private void updateControls() {
		boolean viewDetail = viewAddressCheck.isChecked();
		// When checked, the address block is expanded and the label offers the summary view; when
		// unchecked, it is collapsed and the label offers the detail view.
		viewAddressCheck.setText(viewDetail ? R.string.view_summary : R.string.view_detail);
		addressLayout.setVisibility(viewDetail ? View.VISIBLE : View.GONE);

		boolean viewAttachs = viewAttachsCheck.isChecked();
		attachRecyclerView.setVisibility(viewAttachs ? View.VISIBLE : View.GONE);

		FragmentActivity activity = getActivity();

		// The activity can be null if this runs while the fragment is detached, so the menu
		// refresh is skipped then.
		if (activity != null) {
			activity.supportInvalidateOptionsMenu();
		}
	}

	private void popupFromEmailAddress() {
		// A mail without a sender address opens no dialog.
		if (!TextUtils.isEmpty(mail.FromEmailAddress)) {
			UserInfoDialogFragment.newInstance(mail.FromEmailAddress, this).show(getChildFragmentManager(), UserInfoDialogFragment.class.getName());
		}
	}

	private void flagMails(boolean flag) {
		// Uses the mail id from the arguments, which is the mail this screen was opened with.
		String mailId = getArguments().getString(ARG_MAIL_ID);
		requestMailFlag(mailId, flag);
	}

	private void moveMails() {
		MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
		String parentFolderId = mailBox.FolderId;

		final String mailId = getArguments().getString(ARG_MAIL_ID);
		// The dialog receives the current folder id and this single id; its callback ignores the
		// ids it hands back and uses the captured mailId.
		final String[] mailIds = { mailId };

		MailMoveDialogFragment.MailMoveDialogListener listener = new MailMoveDialogFragment.MailMoveDialogListener() {

			@Override
			public void onMailMoveDialogPositiveClick(String[] mailIds, MailBoxResponse mailBox) {
				requestMailMove(mailId, mailBox);
			}

		};

		// Shown in the fragment manager given by getFragmentManager, unlike the other dialogs
		// here, which use the child fragment manager.
		MailMoveDialogFragment.newInstance(parentFolderId, mailIds, listener).show(getFragmentManager(), MailMoveDialogFragment.class.getName());
	}

	private void removeMails() {
		MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
		String folderType = mailBox.FolderType;
		// True only when the current mailbox's folder type equals DELETEDITEMS; the value is
		// passed to the service and to the host as is.
		final boolean itemsMove = "DELETEDITEMS".equals(folderType);

		final String mailId = getArguments().getString(ARG_MAIL_ID);

		String title = getString(R.string.remove);
		String message = getString(R.string.remove_message);
		ConfirmDialogFragment.ConfirmDialogListener dialogListener = new ConfirmDialogFragment.ConfirmDialogListener() {

			@Override
			public void onConfirmDialogCallback(boolean positive) {
				if (positive) {
					requestMailDelete(mailId, itemsMove);
				}
			}

		};

		// The delete request is sent only on a positive answer; a negative answer or a dismissed
		// dialog changes nothing.
		ConfirmDialogFragment.newInstance(title, message, dialogListener).show(getChildFragmentManager(), ConfirmDialogFragment.class.getName());
	}

	private void requestMailRead(final String mailId, final boolean read) {
		// Every request reads the login key from the stored login response at call time, so a
		// login response must already be stored.
		String loginKey = pref.getLoginResponse().LoginKey;
		String[] mailIds = { mailId };

		mailService.MailRead(loginKey, read, mailIds).enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {

			@Override
			public void onSuccess(ServiceResponse<Void> response) {
				// The host is told on success only; a failed request leaves the host's list as it
				// was.
				listener.onMailDetailRead(mailId, true);
			}

		});
	}

	private void requestMailFlag(final String mailId, final boolean flag) {
		String loginKey = pref.getLoginResponse().LoginKey;
		String[] mailIds = { mailId };

		mailService.MailFlag(loginKey, flag, mailIds).enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {

			@Override
			public void onSuccess(ServiceResponse<Void> response) {
				// The local copy is updated before re-rendering so the flag mark matches the
				// server. Re-rendering also resets the checkboxes, collapsing the addresses and
				// expanding the attachments.
				mail.FlagStatus = flag;
				responseMail();

				listener.onMailDetailFlag(mailId, flag);

				int messageId = flag ? R.string.set_flag_message : R.string.clear_flag_message;
				Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
			}

		});
	}

	private void requestMailDelete(final String mailId, final boolean itemsMove) {
		String loginKey = pref.getLoginResponse().LoginKey;
		String[] mailIds = { mailId };

		mailService.MailDelete(loginKey, itemsMove, mailIds).enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {

			@Override
			public void onSuccess(ServiceResponse<Void> response) {
				// Only the host is told; the screen itself does not change, and the host decides
				// what to show next.
				listener.onMailDetailRemove(mailId, itemsMove);
			}

		});
	}

	private void requestMailMove(final String mailId, final MailBoxResponse mailBox) {
		String loginKey = pref.getLoginResponse().LoginKey;
		String targetFolderId = mailBox.FolderId;
		String[] mailIds = { mailId };

		mailService.MailMove(loginKey, targetFolderId, mailIds).enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {

			@Override
			public void onSuccess(ServiceResponse<Void> response) {
				// The chosen target mailbox is passed on to the host.
				listener.onMailDetailMove(mailId, mailBox);
			}

		});
	}

	private void requestMail(String mailId, int offset) {
		// All search and filter arguments are sent with the fetch along with the offset, and the
		// dates go out formatted as yyyy-MM-dd.
		MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
		String loginKey = pref.getLoginResponse().LoginKey;
		String parentFolderId = mailBox.FolderId;
		String folderType = mailBox.FolderType;
		Date from = (Date) getArguments().getSerializable(ARG_SEARCH_FROM);
		Date to = (Date) getArguments().getSerializable(ARG_SEARCH_TO);
		String searchType = getArguments().getString(ARG_SEARCH_TYPE);
		String searchValue = getArguments().getString(ARG_SEARCH_VALUE);
		boolean unread = getArguments().getBoolean(ARG_FILTER_UNREAD);
		boolean flag = getArguments().getBoolean(ARG_FILTER_FLAG);
		boolean today = getArguments().getBoolean(ARG_FILTER_TODAY);
		String startDt = FormatUtils.date2string(from, "yyyy-MM-dd");
		String endDt = FormatUtils.date2string(to, "yyyy-MM-dd");

		mailService.Mail(loginKey, offset, parentFolderId, mailId, searchType, searchValue, unread, flag, today, folderType, startDt, endDt).enqueue(new ServiceCallback<ServiceResponse<MailResponse>>(getBaseActivity()) {

			@Override
			public void onSuccess(ServiceResponse<MailResponse> response) {
				// The answer can arrive after the user has left the screen.
				if (!isAdded()) return;

				// The returned mail replaces any earlier one, including its Prev and Next values
				// that drive the menu.
				mail = response.value;
				responseMail();
			}

		});
	}

	/**
	 * Requires mail to be set and its recipient and attachment arrays to be non-null, since their
	 * lengths are read directly.
	 */
	private void responseMail() {
		mailLayout.setVisibility(View.VISIBLE);
		bottomAppBar.setVisibility(View.VISIBLE);

		String subject = mail.Subject == null ? "" : mail.Subject;
		subjectText.setText(subject);
		flagMarkImage.setVisibility(mail.FlagStatus ? View.VISIBLE : View.INVISIBLE);
		replyMarkImage.setVisibility(View.VISIBLE);

		MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
		String folderType = mailBox.FolderType;
		// Only the INBOX folder type shows the received time; every other folder type, including a
		// null one, shows the sent time.
		boolean inbox = "INBOX".equals(folderType);
		Date sendDt = inbox ? mail.ReceivedDateTime : mail.SentDateTime;
		dtText.setText(DateUtils.formatDetail(context, sendDt));

		// 150 sets the body's initial zoom, as a percentage, before the body is loaded.
		bodyWebView.setInitialScale(150);
		BodyWebViewUtils.body(bodyWebView, mail.Body, mail.Attachments);

		// If the photo fails to load, the placeholder drawable is shown instead.
		ControlUtils.loadImage(mail.PhotoUrl).error(R.drawable.bg_user_info_no_photo).into(photoImage);
		fromLayout.setVisibility(TextUtils.isEmpty(mail.FromName) ? View.GONE : View.VISIBLE);
		// Each recipient section is hidden when its list is empty; for example, a mail with no Cc
		// and no Bcc shows only the from and to rows.
		toLayout.setVisibility(mail.ToRecipients.length == 0 ? View.GONE : View.VISIBLE);
		ccLayout.setVisibility(mail.CcRecipients.length == 0 ? View.GONE : View.VISIBLE);
		bccLayout.setVisibility(mail.BccRecipients.length == 0 ? View.GONE : View.VISIBLE);
		fromText.setText(mail.FromName);
		toRecyclerView.setAdapter(new MailAddressListRecyclerAdapter(mail.ToRecipients, this));
		ccRecyclerView.setAdapter(new MailAddressListRecyclerAdapter(mail.CcRecipients, this));
		bccRecyclerView.setAdapter(new MailAddressListRecyclerAdapter(mail.BccRecipients, this));
		attachRecyclerView.setAdapter(new AttachListRecyclerAdapter(mail.Attachments, this));

		int attachCount = mail.Attachments.length;
		// The attachment toggle shows the attachment count as its label and is hidden when there
		// are none.
		viewAttachsCheck.setVisibility(attachCount > 0 ? View.VISIBLE : View.GONE);
		viewAttachsCheck.setText(String.valueOf(attachCount));
		// setChecked fires onCheckedChanged only when the state changes, so the explicit
		// updateControls call below makes sure the layout and menu refresh every time.
		viewAddressCheck.setChecked(false);
		viewAttachsCheck.setChecked(true);

		updateControls();
	}

	private void writeMail(final MailWriteFragment.WriteMode writeMode) {
		final String mailId = getArguments().getString(ARG_MAIL_ID);

		Intent intent = new Intent(getActivity(), MailWriteActivity.class);
		intent.putExtra("EXTRA_WRITE_MODE", writeMode);
		// The mail id goes under EXTRA_APPROVAL_ID together with the mode and the mail's own
		// offset; the write screen is expected to read these keys.
		intent.putExtra("EXTRA_APPROVAL_ID", mailId);
		intent.putExtra("EXTRA_OFFSET", mail.OffSet);
		startActivity(intent);

		// The host is told this screen is finished as soon as the write screen starts.
		listener.onMailDetailDone();
	}

	// MARK:- Interface

	public interface MailDetailListener {
		void onMailDetailFlag(String mailId, boolean flag);
		void onMailDetailRemove(String mailId, boolean itemsMove);
		void onMailDetailMove(String mailId, MailBoxResponse mailBox);
		void onMailDetailRead(String mailId, boolean read);
		void onMailDetailReplace(MailBoxResponse mailBox, String mailId, int offset);
		void onMailDetailDone();
	}

}
