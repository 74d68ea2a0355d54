/*
 * Shows one mailbox's mails as a paged list that is fetched through a Retrofit MailService, and
 * lets the user filter, search, open, write, flag, move, delete and mark mails read or unread. A
 * single editMode value drives the screen: setEditMode is the only place that shows or hides the
 * bottom bar, the filter popup, the search panel, the selection action mode and the long-press
 * popup, and the popup and action-mode callbacks feed back into it. The four batch actions change
 * the adapter only inside their success callbacks, then return to Normal mode and report the same
 * ids and state to the host activity through MailListListener. The query fields (page, search,
 * filter) are saved in onSaveInstanceState and read back in onCreateView. The first page is
 * requested in onActivityCreated, after onCreateView has built the views, the service and the
 * adapter.
 */
package com.zentetor.share.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.api.response.MailListItemResponse;
import com.zentetor.api.response.MailListResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.MailService;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.activity.MailDetailActivity;
import com.zentetor.share.activity.MailWriteActivity;
import com.zentetor.share.activity.MainActivity;
import com.zentetor.share.adapter.MailListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.listener.OnBaseFragmentListener;
import com.zentetor.share.listener.OnLoadMoreListener;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * 메일 리스트 프래그먼트
 */
public class MailListFragment extends BaseFragment
        implements ActionMode.Callback, PopupWindow.OnDismissListener, View.OnClickListener,
        TextView.OnEditorActionListener, MailListRecyclerAdapter.MailListAdapterListener,
        SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener, MailDetailFragment.MailDetailListener {

    /**
     * Request code that detailMail passes to startActivityForResult; onActivityResult matches it
     * and applies the detail screen's result extras to the list.
     */
    public static final int REQUEST_MAIL_DETAIL = 10001;

    /**
     * The one UI state at a time. Normal shows the bottom bar with only the write button. Edit
     * shows the flag, move and remove buttons and starts an action mode for selection. Filter
     * shows the filter popup, Search shows the search panel, and Context shows the popup for one
     * long-pressed mail; all three hide the bottom bar.
     */
    private enum EditMode {
        Normal, Filter, Search, Edit, Context
    }

    /**
     * True when the inflated layout contains mail_detail_container. It decides whether a mail
     * opens in a child fragment or in a separate activity, and whether detail callbacks also go
     * through changeMailList.
     */
    private boolean isTwoPane;
    private Context context;
    /**
     * Starts as null, so the first setEditMode(Normal) call from onCreateView is not skipped by
     * the same-mode check and runs the full show/hide pass.
     */
    private EditMode editMode;

    /**
     * Set when Edit mode starts. Finishing it triggers onDestroyActionMode, which calls
     * setEditMode(Normal) again; that call returns early once editMode is already Normal.
     */
    private ActionMode actionMode;
    /**
     * Created in onCreateActionMode. selectedMail writes the selection count here, so it is filled
     * only after Edit mode has started an action mode.
     */
    private TextView actionTitleText;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView mailRecyclerView;

    /**
     * Hidden at start. It is shown after a successful page load only when the adapter holds no
     * mails at all.
     */
    private View warnEmptyText;

    /**
     * The checkboxes are loaded from the committed filter fields each time Filter mode opens. They
     * are copied back only by the filter button, so checkbox changes made without that button are
     * discarded.
     */
    private PopupWindow filterPopup;
    private CheckBox filterUnreadCheck;
    private CheckBox filterFlagCheck;
    private CheckBox filterTodayCheck;
    private Button filterButton;

    /**
     * A full-screen transparent popup for one mail. Tapping its background dismisses it, and any
     * dismissal runs onDismiss, which returns to Normal mode.
     */
    private PopupWindow contextPopup;
    private Button contextReplyButton;
    private Button contextTransferButton;
    private Button contextMoveButton;
    private Button contextFlagButton;
    private Button contextReadButton;

    /**
     * The search inputs hold draft values. Picked dates are stored in the tags of the from/to
     * buttons and become searchFrom/searchTo only in searchComplete or onFragmentBackPressed.
     */
    private View searchLayout;
    private View searchCoverLayout;
    private Button searchFromButton;
    private Button searchToButton;
    private Spinner searchTypeSpinner;
    private EditText searchValueEdit;
    private View searchButton;

    private View bottomAppBar;
    private Button flagButton;
    private Button moveButton;
    private Button removeButton;
    private Button writeButton;

    /**
     * Every server request reads its login key from pref. mailService is created from the shared
     * Retrofit instance in onCreateView, before any request is made.
     */
    private PreferenceHelper pref;
    private MailService mailService;
    private MailListRecyclerAdapter mailAdapter;

    /**
     * Query state that is saved and restored across recreation. pageNumber is the last page
     * received (1-based) and totalCount is the server's total, which is handed to the adapter
     * after each load.
     */
    private int pageSize = 20;
    private int pageNumber = 1;
    private int totalCount = 0;
    private Date searchFrom;
    private Date searchTo;
    /**
     * Holds one of searchTypeKeys and is sent to the server as is; the spinner position maps to it
     * by index.
     */
    private String searchType = "subject";
    private String searchValue = "";
    /**
     * searchTypeKeys and searchTypeNames are parallel arrays: spinner position i shows names[i]
     * and sends keys[i]. A new search type needs an entry at the same index in both.
     */
    private String[] searchTypeKeys;
    private String[] searchTypeNames;
    private boolean filterUnread = false;
    private boolean filterFlag = false;
    private boolean filterToday = false;

    /**
     * The long-pressed mail. It must be set before switching to Context mode, because setEditMode
     * reads its FlagStatus and IsRead to label the popup buttons, and each context button acts on
     * its ItemId.
     */
    private MailListItemResponse contextMail;

    /**
     * The mailbox argument is always present. The mail id with its offset, or the address, asks
     * nextAction to open that mail or a write screen after the first page arrives; nextAction
     * removes each one so it runs only once.
     */
    private static final String ARG_MAIL_BOX = "ARG_MAIL_BOX";
    private static final String ARG_MAIL_ADDRESS = "ARG_MAIL_ADDRESS";
    private static final String ARG_MAIL_ID = "ARG_MAIL_ID";
    private static final String ARG_OFFSET = "ARG_OFFSET";

    /**
     * Bundle keys for the query state. onSaveInstanceState and onCreateView must use the same
     * keys.
     */
    private static final String KEY_PAGE_SIZE = "KEY_PAGE_SIZE";
    private static final String KEY_PAGE_NUMBER = "KEY_PAGE_NUMBER";
    private static final String KEY_TOTAL_COUNT = "KEY_TOTAL_COUNT";
    private static final String KEY_SEARCH_FROM = "KEY_SEARCH_FROM";
    private static final String KEY_SEARCH_TO = "KEY_SEARCH_TO";
    private static final String KEY_SEARCH_TYPE = "KEY_SEARCH_TYPE";
    private static final String KEY_SEARCH_VALUE = "KEY_SEARCH_VALUE";
    private static final String KEY_FILTER_UNREAD = "KEY_FILTER_UNREAD";
    private static final String KEY_FILTER_FLAG = "KEY_FILTER_FLAG";
    private static final String KEY_FILTER_TODAY = "KEY_FILTER_TODAY";

    /**
     * The host activity, cast in onAttach. It is told about each change so that views outside this
     * list can follow.
     */
    public MailListListener listener;

    /**
     * Callbacks to the host. onMailListChanged follows a swipe refresh or a change applied through
     * changeMailList. The other four follow a confirmed server action and carry the affected ids
     * and the new state.
     */
    public interface MailListListener {
        void onMailListChanged();

        void onMailListRemove(String[] mailIds, boolean isRemove);

        void onMailListMove(String[] mailIds, MailBoxResponse mailBox);

        void onMailListFlag(String[] mailIds, boolean isFlag);

        void onMailListRead(String[] mailIds, boolean isRead);
    }

    /**
     * Stores the mailbox as a Serializable argument. Later code rereads it from the arguments and
     * dereferences it, so it must not be null.
     */
    public static MailListFragment newInstance(MailBoxResponse mailBox) {
        MailListFragment fragment = new MailListFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_MAIL_BOX, mailBox);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a list that opens the given mail, at the given offset, once its first page has loaded
     * successfully (see nextAction).
     */
    public static MailListFragment newInstanceForDetail(MailBoxResponse mailBox, String mailId, int offset) {
        MailListFragment fragment = newInstance(mailBox);
        fragment.getArguments().putString(ARG_MAIL_ID, mailId);
        fragment.getArguments().putInt(ARG_OFFSET, offset);
        return fragment;
    }

    /**
     * Builds a list that opens the write screen with this address once its first page has loaded.
     * If a mail id is also present, nextAction handles the address first.
     */
    public static MailListFragment newInstanceForWrite(MailBoxResponse mailBox, AddressResponse address) {
        MailListFragment fragment = newInstance(mailBox);
        fragment.getArguments().putSerializable(ARG_MAIL_ADDRESS, address);
        return fragment;
    }

    /**
     * Fails at attach time with a clearer message when the host does not implement
     * MailListListener, instead of failing at the first callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (MailListListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + MailListListener.class
                    .getSimpleName());
        }
    }

    /**
     * The order matters. Views and popups come first, then context and the service, then the
     * adapter, which has to exist before setEditMode(Normal) because setEditMode calls
     * mailAdapter.setEditMode. Saved state then overrides the field defaults.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View layout = inflater.inflate(R.layout.fragment_mail_list, container, false);

        // The detail container only exists in the two-pane layout, so its presence alone selects
        // two-pane behaviour.
        isTwoPane = layout.findViewById(R.id.mail_detail_container) != null;

        swipeRefreshLayout = layout.findViewById(R.id.refresh);
        mailRecyclerView = layout.findViewById(R.id.list_email);

        warnEmptyText = layout.findViewById(R.id.text_warn_empty);
        warnEmptyText.setVisibility(View.GONE);

        swipeRefreshLayout.setOnRefreshListener(this);

        createFilterPopup();
        createContextPopup();
        createSearchView(layout);
        createBottomView(layout);

        MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
        // The title shows the mailbox's DisplayName. It is clickable (see onFragmentTitleType) and
        // toggles the filter popup.
        setTitle(mailBox.DisplayName);

        // Must be assigned before createMailListAdapter, which passes this field to the adapter.
        context = getContext();
        pref = PreferenceHelper.getInstance(context);

        ServiceUtils serviceUtils = ServiceUtils.getInstance();
        Retrofit retrofit = serviceUtils.getRetrofit(context);
        mailService = retrofit.create(MailService.class);

        createMailListAdapter(mailRecyclerView);

        // Runs with editMode still null: the bottom bar is shown with only the write button, the
        // popups are dismissed and the search panel is hidden.
        setEditMode(EditMode.Normal);

        // On recreation, the adapter built above is replaced by one restored from the bundle, and
        // the query fields take their saved values. onActivityCreated then skips the first
        // request, so the restored rows are not fetched again.
        if (savedInstanceState != null) {
            pageSize = savedInstanceState.getInt(KEY_PAGE_SIZE);
            pageNumber = savedInstanceState.getInt(KEY_PAGE_NUMBER);
            totalCount = savedInstanceState.getInt(KEY_TOTAL_COUNT);
            searchFrom = (Date) savedInstanceState.getSerializable(KEY_SEARCH_FROM);
            searchTo = (Date) savedInstanceState.getSerializable(KEY_SEARCH_TO);
            searchType = savedInstanceState.getString(KEY_SEARCH_TYPE);
            searchValue = savedInstanceState.getString(KEY_SEARCH_VALUE);
            filterUnread = savedInstanceState.getBoolean(KEY_FILTER_UNREAD);
            filterFlag = savedInstanceState.getBoolean(KEY_FILTER_FLAG);
            filterToday = savedInstanceState.getBoolean(KEY_FILTER_TODAY);
            mailAdapter = MailListRecyclerAdapter.restoreState(context, mailRecyclerView,
                    this, savedInstanceState);
            // The restored adapter asks this list for its next pages, as the first one did.
            mailAdapter.setOnLoadMoreListener(this);
        }

        return layout;
    }

    /**
     * mailAdapter.saveState writes the adapter's own entries into the same bundle that
     * restoreState reads in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mailAdapter.saveState(outState);
        outState.putInt(KEY_PAGE_SIZE, pageSize);
        outState.putInt(KEY_PAGE_NUMBER, pageNumber);
        outState.putInt(KEY_TOTAL_COUNT, totalCount);
        outState.putSerializable(KEY_SEARCH_FROM, searchFrom);
        outState.putSerializable(KEY_SEARCH_TO, searchTo);
        outState.putString(KEY_SEARCH_TYPE, searchType);
        outState.putString(KEY_SEARCH_VALUE, searchValue);
        outState.putBoolean(KEY_FILTER_UNREAD, filterUnread);
        outState.putBoolean(KEY_FILTER_FLAG, filterFlag);
        outState.putBoolean(KEY_FILTER_TODAY, filterToday);
    }

    /**
     * Only a fresh creation loads page 1, with the adapter state cleared; a recreated fragment
     * keeps its restored rows.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            requestMailList(true, true);
        }
    }

    /**
     * On RESULT_OK the detail activity's extras are read as nullable Booleans and a mailbox; an
     * extra that is missing yields null, and changeMailList skips each null change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MAIL_DETAIL && resultCode == Activity.RESULT_OK) {
            changeMailList(new String[] {data.getStringExtra("EXTRA_MAIL_ID")},
                    (Boolean) data.getSerializableExtra("EXTRA_IS_READ"),
                    (Boolean) data.getSerializableExtra("EXTRA_IS_FLAG"),
                    (Boolean) data.getSerializableExtra("EXTRA_IS_REMOVE_STATES"),
                    (MailBoxResponse) data.getSerializableExtra("EXTRA_MOVE_MAILBOX"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when the back press was consumed. Order: close the context popup, else leave
     * any non-Normal mode, else clear an active search and reload. Example: in Normal mode with a
     * from-date picked, back clears the inputs, reloads page 1 and returns true; a second back
     * finds no search and returns false.
     */
    @Override
    public boolean onFragmentBackPressed() {
        if (contextPopup.isShowing()) {
            contextPopup.dismiss();
            return true;
        } else if (editMode != EditMode.Normal) {
            setEditMode(EditMode.Normal);
            return true;
        } else {
            // The panel's current inputs are copied into the committed fields so that isSearch
            // reflects what is entered right now.
            searchFrom = (Date) searchFromButton.getTag();
            searchTo = (Date) searchToButton.getTag();
            searchValue = searchValueEdit.getText().toString();

            boolean isSearch = searchFrom != null || searchTo != null || !TextUtils.isEmpty(searchValue);
            if (isSearch) {
                searchFromButton.setTag(null);
                searchToButton.setTag(null);
                searchValueEdit.setText("");
                searchComplete();
            }

            return isSearch;
        }
    }

    @Override
    public OnBaseFragmentListener.TitleType onFragmentTitleType() {
        return OnBaseFragmentListener.TitleType.Clickable;
    }

    /**
     * A title tap toggles between Filter and Normal.
     */
    @Override
    public void onFragmentTitleClick() {
        setEditMode(editMode == EditMode.Filter ? EditMode.Normal : EditMode.Filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mail_list, menu);
    }

    /**
     * The search item toggles Search mode and the edit item enters Edit mode. The result of super
     * is returned in both cases.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            setEditMode(editMode == EditMode.Search ? EditMode.Normal : EditMode.Search);
        } else if (id == R.id.action_edit) {
            setEditMode(EditMode.Edit);
        }

        return super.onOptionsItemSelected(item);
    }

    // ActionMode.Callback start

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_cancel, menu);

        actionTitleText = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.include_title, null);
        mode.setCustomView(actionTitleText);

        getParentActivity().setDrawerLock(true);

        return true;
    }

    /**
     * Returns false because nothing in the menu changes after creation.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * The cancel item returns to Normal, which finishes the action mode through setEditMode.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_cancel) {
            setEditMode(EditMode.Normal);
            return true;
        }
        return false;
    }

    /**
     * Also runs when the system closes the action mode, so selection mode and the bottom bar are
     * reset. The drawer lock taken in onCreateActionMode is released here.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        setEditMode(EditMode.Normal);
        getParentActivity().setDrawerLock(false);
    }
    // ActionMode.Callback end

    // PopupWindow.OnDismissListener start

    @Override
    public void onDismiss() {
        setEditMode(EditMode.Normal);
    }

    // PopupWindow.OnDismissListener end

    // View.OnClickListener start

    @Override
    public void onClick(View v) {
        if (v == filterButton) {
            filterComplete();
            filterPopup.dismiss();
        } else if (v == searchCoverLayout) {
            setEditMode(EditMode.Normal);
        } else if (v == searchFromButton) {
            searchFromCalendar();
        } else if (v == searchToButton) {
            searchToCalendar();
        } else if (v == searchButton) {
            searchComplete();
        } else if (v == flagButton) {
            flagToggleMails();
        } else if (v == moveButton) {
            moveMails(null);
        } else if (v == removeButton) {
            removeMails(null);
        } else if (v == writeButton) {
            writeMail();
        } else if (v == contextReplyButton) {
            writeMail(MailWriteFragment.WriteMode.Reply, contextMail);
            contextPopup.dismiss();
        } else if (v == contextTransferButton) {
            writeMail(MailWriteFragment.WriteMode.Transfer, contextMail);
            contextPopup.dismiss();
        } else if (v == contextMoveButton) {
            moveMails(contextMail.ItemId);
            contextPopup.dismiss();
        } else if (v == contextFlagButton) {
            flagMails(contextMail.ItemId, !contextMail.FlagStatus);
            contextPopup.dismiss();
        } else if (v == contextReadButton) {
            readMails(contextMail.ItemId, !contextMail.IsRead);
            contextPopup.dismiss();
        }
    }

    // View.OnClickListener end

    // TextView.OnEditorActionListener start

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == searchValueEdit && UiUtils.isEditActionDone(actionId, event)) {
            searchComplete();
        }
        return false;
    }

    // TextView.OnEditorActionListener end

    // MailListAdapterListener start

    @Override
    public void onMailListClick(MailListItemResponse listItem) {
        detailMail(listItem.ItemId, listItem.OffSet);
    }

    /**
     * The count is reread from the adapter's selected ids rather than tracked from the selected
     * flag.
     */
    @Override
    public void onMailListSelected(MailListItemResponse listItem, boolean selected) {
        selectedMail();
    }

    /**
     * contextMail is stored before the mode change because setEditMode(Context) reads it.
     */
    @Override
    public void onMailListLongClick(MailListItemResponse listItem) {
        contextMail = listItem;
        setEditMode(EditMode.Context);
    }

    /**
     * Sends the opposite of the row's current read state to the server.
     */
    @Override
    public void onMailListToggleRead(MailListItemResponse listItem) {
        readMails(listItem.ItemId, !listItem.IsRead);
    }

    /**
     * Asks for confirmation through a child dialog. Only a confirmed dialog removes this single
     * mail.
     */
    @Override
    public void onMailListRemove(final MailListItemResponse listItem) {
        ConfirmDialogFragment.newInstance(getString(R.string.remove), getString(R.string.remove_message),
                new ConfirmDialogFragment.ConfirmDialogListener() {
                    @Override
                    public void onConfirmDialogCallback(boolean confirmed) {
                        if (confirmed) {
                            removeMails(listItem.ItemId);
                        }
                    }
                }).show(getChildFragmentManager(), ConfirmDialogFragment.class.getName());
    }

    // MailListAdapterListener end

    // SwipeRefreshLayout.OnRefreshListener start

    @Override
    public void onRefresh() {
        requestMailList(true, false);
        listener.onMailListChanged();
    }

    // SwipeRefreshLayout.OnRefreshListener end

    // OnLoadMoreListener start

    @Override
    public void onLoadMore() {
        requestMailList(false, false);
    }

    // OnLoadMoreListener end

    // MailDetailFragment.MailDetailListener start

    @Override
    public void onMailDetailDone() {

    }

    /**
     * The detail asks to show another mail; it opens through the same path as a row click.
     */
    @Override
    public void onMailDetailReplace(MailBoxResponse mailBox, String itemId, int offset) {
        detailMail(itemId, offset);
    }

    /**
     * The embedded detail reports a change: the row is updated here, and in two-pane layout
     * changeMailList also tells the host through onMailListChanged. The flag, remove and move
     * callbacks below follow the same pattern.
     */
    @Override
    public void onMailDetailRead(String itemId, boolean isRead) {
        String[] mailIds = {itemId};
        mailAdapter.readMail(mailIds, isRead);
        if (isTwoPane) {
            changeMailList(new String[]{itemId}, isRead, null, null, null);
        }
    }

    @Override
    public void onMailDetailFlag(String itemId, boolean isFlag) {
        String[] mailIds = {itemId};
        mailAdapter.flagMail(mailIds, isFlag);
        if (isTwoPane) {
            changeMailList(new String[]{itemId}, null, isFlag, null, null);
        }
    }

    @Override
    public void onMailDetailRemove(String mailId, boolean isRemove) {
        String[] mailIds = {mailId};
        mailAdapter.removeMail(mailIds, isRemove);
        if (isTwoPane) {
            changeMailList(new String[]{mailId}, null, null, isRemove, null);
        }
    }

    @Override
    public void onMailDetailMove(String mailId, MailBoxResponse mailBox) {
        String[] mailIds = {mailId};
        mailAdapter.moveMail(mailIds, mailBox);
        if (isTwoPane) {
            changeMailList(new String[]{mailId}, null, null, null, mailBox);
        }
    }

    // MailDetailFragment.MailDetailListener end

    private MainActivity getParentActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * A wrap-content popup with a transparent background and outside touch enabled, so a tap
     * outside closes it and triggers onDismiss.
     */
    private void createFilterPopup() {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.popup_mail_filter, null);
        filterUnreadCheck = layout.findViewById(R.id.check_unread);
        filterFlagCheck = layout.findViewById(R.id.check_flag);
        filterTodayCheck = layout.findViewById(R.id.check_today);
        filterButton = layout.findViewById(R.id.button_filter);

        filterPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        filterPopup.setOutsideTouchable(true);
        filterPopup.setOnDismissListener(this);

        filterButton.setOnClickListener(this);
    }

    /**
     * Covers the whole screen. A tap on the root layout outside the buttons dismisses it, and the
     * buttons are routed to onClick.
     */
    private void createContextPopup() {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.popup_mail_context, null);
        contextReplyButton = layout.findViewById(R.id.button_context_reply);
        contextTransferButton = layout.findViewById(R.id.button_context_forward);
        contextMoveButton = layout.findViewById(R.id.button_context_move);
        contextFlagButton = layout.findViewById(R.id.button_context_flag);
        contextReadButton = layout.findViewById(R.id.button_context_read);

        contextPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contextPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        contextPopup.setOutsideTouchable(true);
        contextPopup.setOnDismissListener(this);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contextPopup.dismiss();
            }
        });

        contextReplyButton.setOnClickListener(this);
        contextTransferButton.setOnClickListener(this);
        contextMoveButton.setOnClickListener(this);
        contextFlagButton.setOnClickListener(this);
        contextReadButton.setOnClickListener(this);
    }

    /**
     * The spinner starts at position 0, which is "subject", matching the default searchType.
     */
    private void createSearchView(View layout) {
        searchLayout = layout.findViewById(R.id.layout_search);
        searchCoverLayout = layout.findViewById(R.id.layout_search_cover);
        searchFromButton = layout.findViewById(R.id.button_search_from);
        searchToButton = layout.findViewById(R.id.button_search_to);
        searchTypeSpinner = layout.findViewById(R.id.spin_search_type);
        searchValueEdit = layout.findViewById(R.id.edit_search_value);
        searchButton = layout.findViewById(R.id.button_search);

        searchTypeKeys = new String[]{"subject", "body", "sender", "receive", "subjectbody"};
        searchTypeNames = new String[] {
                getString(R.string.subject),
                getString(R.string.body),
                getString(R.string.sender),
                getString(R.string.receive),
                getString(R.string.subjectbody)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, searchTypeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        searchTypeSpinner.setAdapter(adapter);
        searchTypeSpinner.setSelection(0);

        searchCoverLayout.setOnClickListener(this);
        searchFromButton.setOnClickListener(this);
        searchToButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchValueEdit.setOnEditorActionListener(this);
    }

    /**
     * All four bottom buttons go to onClick; setEditMode decides which of them are visible.
     */
    private void createBottomView(View layout) {
        bottomAppBar = layout.findViewById(R.id.appbar_bottom);
        flagButton = layout.findViewById(R.id.button_flag);
        moveButton = layout.findViewById(R.id.button_move);
        removeButton = layout.findViewById(R.id.button_remove);
        writeButton = layout.findViewById(R.id.button_write);

        flagButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        writeButton.setOnClickListener(this);
    }

    /**
     * The adapter starts with an empty list; rows arrive through addMails after each request.
     * Load-more events come back to onLoadMore.
     */
    private void createMailListAdapter(@NonNull RecyclerView mailRecyclerView) {
        ArrayList<MailListItemResponse> mails = new ArrayList<>();
        MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);

        mailAdapter = new MailListRecyclerAdapter(context, mailRecyclerView,
                mailBox, mails, this);

        mailRecyclerView.setAdapter(mailAdapter);
        mailAdapter.setOnLoadMoreListener(this);
    }

    /**
     * A null id set counts as zero. With three mails selected, selected_message is formatted with
     * 3.
     */
    private void selectedMail() {
        Set<String> ids = mailAdapter.getSelectedIds();
        int cnt = ids == null ? 0 : ids.size();
        String format = getString(R.string.selected_message);
        String msg = String.format(format, cnt);
        actionTitleText.setText(msg);
    }

    /**
     * The picker opens on the committed searchFrom, not on the draft date. The picked date goes
     * only to the button's text and tag until the search is committed.
     */
    private void searchFromCalendar() {
        ControlUtils.dialogDate(this, searchFrom, null, new MonthAdapter.CalendarDay(),
                new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                        String text = FormatUtils.date2string(date, DateFormat.MEDIUM);
                        searchFromButton.setText(text);
                        searchFromButton.setTag(date);
                    }
                });
    }

    /**
     * Same as searchFromCalendar, for the end date.
     */
    private void searchToCalendar() {
        ControlUtils.dialogDate(this, searchTo, null, new MonthAdapter.CalendarDay(),
                new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        Date date = FormatUtils.createDate(year, monthOfYear, dayOfMonth);
                        String text = FormatUtils.date2string(date, DateFormat.MEDIUM);
                        searchToButton.setText(text);
                        searchToButton.setTag(date);
                    }
                });
    }

    /**
     * The only place that applies a mode. A call with the current mode returns at once, which
     * stops the re-entrant calls from popup dismissals and action-mode teardown from looping. Each
     * section below shows its own UI for the matching mode and hides it otherwise, and the
     * keyboard is hidden on every change.
     */
    private void setEditMode(EditMode mode) {
        if (mode == editMode) {
            return;
        } else {
            editMode = mode;
        }

        UiUtils.hideKeyboard(getActivity());

        // The adapter's selection mode is on only in Edit.
        mailAdapter.setEditMode(editMode == EditMode.Edit);

        // normal, edit
        if (editMode == EditMode.Normal || editMode == EditMode.Edit) {
            bottomAppBar.setVisibility(View.VISIBLE);

            if (editMode == EditMode.Normal) {
                flagButton.setVisibility(View.GONE);
                moveButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                writeButton.setVisibility(View.VISIBLE);
            } else if (editMode == EditMode.Edit) {
                flagButton.setVisibility(View.VISIBLE);
                moveButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.VISIBLE);
                writeButton.setVisibility(View.GONE);
            }
        } else {
            bottomAppBar.setVisibility(View.GONE);
        }

        // filter
        if (editMode == EditMode.Filter) {
            // The checkboxes are set from the committed filter fields each time the popup opens.
            filterPopup.showAsDropDown(getBaseActivity().getTitleView());
            filterUnreadCheck.setChecked(filterUnread);
            filterFlagCheck.setChecked(filterFlag);
            filterTodayCheck.setChecked(filterToday);
        } else {
            filterPopup.dismiss();
        }

        // search
        if (editMode == EditMode.Search) {
            searchLayout.setVisibility(View.VISIBLE);
            // The date buttons show the committed dates, formatted in medium style, or stay empty
            // when a date is null.
            searchFromButton.setText(searchFrom == null ? "" : FormatUtils.date2string(searchFrom, DateFormat.MEDIUM));
            searchToButton.setText(searchTo == null ? "" : FormatUtils.date2string(searchTo, DateFormat.MEDIUM));
            // the key list is not sorted, so look the index up linearly
            searchTypeSpinner.setSelection(Arrays.asList(searchTypeKeys).indexOf(searchType));
            searchValueEdit.setText(searchValue);
        } else {
            searchLayout.setVisibility(View.GONE);
        }

        // edit
        if (editMode == EditMode.Edit) {
            // startSupportActionMode runs onCreateActionMode, which creates actionTitleText, so
            // selectedMail can write the count right after.
            actionMode = getBaseActivity().startSupportActionMode(this);
            selectedMail();
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        // context
        if (editMode == EditMode.Context) {
            // The labels offer the opposite of the mail's current state, matching onClick, which
            // sends the inverted value.
            contextFlagButton.setText(contextMail.FlagStatus ? R.string.clear_flag : R.string.set_flag);
            contextReadButton.setText(contextMail.IsRead ? R.string.set_unread : R.string.set_read);
            contextPopup.showAtLocation(mailRecyclerView, Gravity.CENTER, 0, 0);
        } else {
            contextPopup.dismiss();
        }
    }

    /**
     * Applies each non-null change to the given ids; null means "unchanged". The host is told once
     * if anything was applied. Example: a detail result with isRead true and the rest null runs
     * only readMail, then a single onMailListChanged.
     */
    private void changeMailList(String[] mailIds, Boolean isRead, Boolean isFlag,
                                Boolean isRemove, MailBoxResponse mailBox) {
        if (isRead != null) {
            mailAdapter.readMail(mailIds, isRead);
        }

        if (isFlag != null) {
            mailAdapter.flagMail(mailIds, isFlag);
        }

        if (isRemove != null) {
            mailAdapter.removeMail(mailIds, isRemove);
        }

        if (mailBox != null) {
            mailAdapter.moveMail(mailIds, mailBox);
        }

        if (isRead != null || isFlag != null || isRemove != null || mailBox != null) {
            listener.onMailListChanged();
        }
    }

    /**
     * Commits the draft inputs, reloads page 1 with the adapter state cleared, then returns to
     * Normal, which hides the search panel.
     */
    private void searchComplete() {
        searchFrom = (Date) searchFromButton.getTag();
        searchTo = (Date) searchToButton.getTag();
        searchType = searchTypeKeys[searchTypeSpinner.getSelectedItemPosition()];
        searchValue = searchValueEdit.getText().toString();
        requestMailList(true, true);
        setEditMode(EditMode.Normal);
    }

    /**
     * Commits the checkboxes, reloads page 1 from scratch and returns to Normal, which dismisses
     * the popup.
     */
    private void filterComplete() {
        filterUnread = filterUnreadCheck.isChecked();
        filterFlag = filterFlagCheck.isChecked();
        filterToday = filterTodayCheck.isChecked();
        requestMailList(true, true);
        setEditMode(EditMode.Normal);
    }

    /**
     * A null id means every id selected in the adapter; otherwise it is a one-element array with
     * that id. When nothing is selected the array is empty.
     */
    private String[] getMailIds(String mailId) {
        Set<String> mailIds;
        if (mailId == null) {
            mailIds = mailAdapter.getSelectedIds();
        } else {
            mailIds = new HashSet<>();
            mailIds.add(mailId);
        }
        return mailIds.toArray(new String[0]);
    }

    private void readMails(String mailId, boolean states) {
        requestMailRead(getMailIds(mailId), states);
    }

    private void flagMails(String mailId, boolean states) {
        requestMailFlag(getMailIds(mailId), states);
    }

    /**
     * Unflags all selected mails when every one of them is flagged, and flags all of them
     * otherwise. Example: two selected, one flagged, gives isAll false, so both are flagged. With
     * an empty selection isAll stays true, so the request sends false.
     */
    private void flagToggleMails() {
        List<MailListItemResponse> selectedMails = mailAdapter.getSelectedMails();

        boolean isAll = true;
        for (MailListItemResponse response : selectedMails) {
            if (!response.FlagStatus) {
                isAll = false;
                break;
            }
        }

        flagMails(null, !isAll);
    }

    /**
     * The dialog gets the current folder id and the ids. The server request runs only when its
     * positive button is clicked, with the ids and mailbox it returns.
     */
    private void moveMails(String mailId) {
        MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
        MailMoveDialogFragment
                .newInstance(mailBox.FolderId, getMailIds(mailId),
                        new MailMoveDialogFragment.MailMoveDialogListener() {
                            @Override
                            public void onMailMoveDialogPositiveClick(String[] mailIds, MailBoxResponse mailBox) {
                                requestMailMove(mailIds, mailBox);
                            }
                        })
                .show(getFragmentManager(), MailMoveDialogFragment.class.getName());
    }

    /**
     * states is true only when the current folder's type is DELETEDITEMS. The same value goes to
     * the server, the adapter and the host as the remove flag.
     */
    private void removeMails(String mailId) {
        MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
        boolean states = "DELETEDITEMS".equals(mailBox.FolderType);
        requestMailDelete(getMailIds(mailId), states);
    }

    /**
     * Pages are 1-based. A refresh clears the adapter and asks for page 1; each load-more asks for
     * the next page. With pageSize 20, the third request returns rows 41 to 60. Calls made while
     * the adapter is loading are ignored, so the same page is not asked for twice.
     */
    private void requestMailList(final boolean isRefresh, boolean isStateClear) {
        if (mailAdapter.isLoading()) {
            return;
        }

        if (isRefresh) {
            mailAdapter.refresh(isStateClear);
        }

        // Every request reads the login key from the stored login response at call time.
        String loginKey = pref.getLoginResponse().LoginKey;

        MailBoxResponse mailBoxResponse = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
        String folderId = mailBoxResponse.FolderId;
        String folderType = mailBoxResponse.FolderType;
        // The dates are sent as yyyy-MM-dd strings.
        String fromDate = FormatUtils.date2string(searchFrom, "yyyy-MM-dd");
        String toDate = FormatUtils.date2string(searchTo, "yyyy-MM-dd");

        // The page number advances only when the page arrives, so a failed load-more asks for the
        // same page again.
        final int page = isRefresh ? 1 : pageNumber + 1;

        Call<ServiceResponse<MailListResponse>> call = mailService.MailList(loginKey, pageSize, page,
                folderId, searchType, searchValue, filterUnread, filterFlag, filterToday, folderType,
                fromDate, toDate);
        call.enqueue(new ServiceCallback<ServiceResponse<MailListResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<MailListResponse> response) {
                MailListResponse value = response.value;

                // The page becomes current only here, on success.
                pageNumber = page;
                totalCount = value.TotalCount;
                List<MailListItemResponse> mails = value.Mails;

                mailAdapter.addMails(mails, isRefresh);

                // Checks the adapter's whole list, not this page, so an empty load-more page after
                // earlier rows keeps the warning hidden.
                warnEmptyText.setVisibility(mailAdapter.getMails().size() == 0 ? View.VISIBLE : View.GONE);

                // Runs after each successful page, but nextAction removes the arguments it uses,
                // so a pending open or write happens once, after the first page.
                nextAction();
            }

            @Override
            public void onComplete() {
                // The adapter gets the latest totalCount when the call completes, and the swipe
                // spinner is stopped.
                mailAdapter.loaded(totalCount);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The list changes only inside onSuccess. The mode then returns to Normal, ending any
     * selection, and the host gets the same ids and state. The flag, delete and move requests
     * below follow this pattern.
     */
    private void requestMailRead(final String[] mailIds, final boolean states) {
        String loginKey = pref.getLoginResponse().LoginKey;
        Call<ServiceResponse<Void>> call = mailService.MailRead(loginKey, states, mailIds);
        call.enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<Void> response) {
                mailAdapter.readMail(mailIds, states);
                setEditMode(EditMode.Normal);
                listener.onMailListRead(mailIds, states);
            }
        });
    }

    private void requestMailFlag(final String[] mailIds, final boolean states) {
        String loginKey = pref.getLoginResponse().LoginKey;
        Call<ServiceResponse<Void>> call = mailService.MailFlag(loginKey, states, mailIds);
        call.enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<Void> response) {
                mailAdapter.flagMail(mailIds, states);
                setEditMode(EditMode.Normal);
                listener.onMailListFlag(mailIds, states);
            }
        });
    }

    private void requestMailDelete(final String[] mailIds, final boolean states) {
        String loginKey = pref.getLoginResponse().LoginKey;
        Call<ServiceResponse<Void>> call = mailService.MailDelete(loginKey, states, mailIds);
        call.enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<Void> response) {
                mailAdapter.removeMail(mailIds, states);
                setEditMode(EditMode.Normal);
                listener.onMailListRemove(mailIds, states);
            }
        });
    }

    /**
     * The server receives only the target folder id, while the adapter and the host receive the
     * whole mailbox.
     */
    private void requestMailMove(final String[] mailIds, final MailBoxResponse mailBox) {
        String loginKey = pref.getLoginResponse().LoginKey;

        String folderId = mailBox.FolderId;
        Call<ServiceResponse<Void>> call = mailService.MailMove(loginKey, folderId, mailIds);
        call.enqueue(new ServiceCallback<ServiceResponse<Void>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<Void> response) {
                mailAdapter.moveMail(mailIds, mailBox);
                setEditMode(EditMode.Normal);
                listener.onMailListMove(mailIds, mailBox);
            }
        });
    }

    /**
     * In two-pane layout the child fragment in the detail container is replaced. Otherwise the
     * detail activity is started for a result, and its extra keys must match those read there and
     * in onActivityResult.
     */
    private void detailMail(String mailId, int offset) {
        MailBoxResponse mailBox = (MailBoxResponse) getArguments().getSerializable(ARG_MAIL_BOX);
        if (isTwoPane) {
            MailDetailFragment fragment = MailDetailFragment.newInstance(mailBox, mailId, offset);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mail_detail_container, fragment)
                    .commit();
        } else {
            Intent intent = new Intent(getActivity(), MailDetailActivity.class);
            intent.putExtra("EXTRA_MAIL_BOX", mailBox);
            intent.putExtra("EXTRA_MAIL_ID", mailId);
            intent.putExtra("EXTRA_OFFSET", offset);
            startActivityForResult(intent, REQUEST_MAIL_DETAIL);
        }
    }

    /**
     * Shared by every write path; each one adds its own extras to this intent.
     */
    private Intent getWriteMailIntent(MailWriteFragment.WriteMode writeMode) {
        Intent intent = new Intent(getActivity(), MailWriteActivity.class);
        intent.putExtra("EXTRA_WRITE_MODE", writeMode);
        return intent;
    }

    private void writeMail() {
        startActivity(getWriteMailIntent(MailWriteFragment.WriteMode.Write));
    }

    private void writeMail(AddressResponse address) {
        Intent intent = getWriteMailIntent(MailWriteFragment.WriteMode.Write);
        intent.putExtra("EXTRA_MAIL_ADDRESS", address);
        startActivity(intent);
    }

    /**
     * Reply and forward pass the mail's ItemId under EXTRA_APPROVAL_ID, together with its offset.
     */
    private void writeMail(MailWriteFragment.WriteMode writeMode, MailListItemResponse listItem) {
        Intent intent = getWriteMailIntent(writeMode);
        intent.putExtra("EXTRA_APPROVAL_ID", listItem.ItemId);
        intent.putExtra("EXTRA_OFFSET", listItem.OffSet);
        startActivity(intent);
    }

    /**
     * Runs any open or write action that was passed as an argument. The address is checked before
     * the mail id, and each argument is removed before acting so that later page loads do not
     * repeat it. A missing offset reads as 0.
     */
    private void nextAction() {
        AddressResponse address =
                (AddressResponse) getArguments().getSerializable(ARG_MAIL_ADDRESS);
        if (address != null) {
            getArguments().remove(ARG_MAIL_ADDRESS);
            writeMail(address);
            return;
        }

        String mailId = getArguments().getString(ARG_MAIL_ID);
        int offset = getArguments().getInt(ARG_OFFSET);
        if (!TextUtils.isEmpty(mailId)) {
            getArguments().remove(ARG_MAIL_ID);
            getArguments().remove(ARG_OFFSET);
            detailMail(mailId, offset);
            return;
        }
    }
}
