/*
 * Lets the user browse an organisation tree, search the mail address book and the employee
 * directory, and, when recipient sets are supplied, pick people or departments into To, Cc and Bcc
 * sets. Three tabs switch between address results, employee results and the organisation tree, and
 * updateControls redraws layouts, warnings and buttons from the selected tab and the three sets.
 * search starts a paged address-book request and an employee lookup; the organisation tree is
 * filled first from the user's own organisation chain (or a given department's children), then
 * lazily as departments expand. Checks cascade down through selectedOrganDept, are summarised
 * upward by updateOrganTree, and are gathered into a recipient set by addMailAddresses. The host
 * context must implement OrganListener, and onFragmentCreateTabLayout must run before any tab
 * event or search reaches updateControls, which reads the tab fields.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.AddressBookResponse;
import com.zentetor.api.response.DeptResponse;
import com.zentetor.api.response.InsaListResponse;
import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.UserResponse;
import com.zentetor.api.service.InsaService;
import com.zentetor.api.service.MailService;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.adapter.OrganAddressListRecyclerAdapter;
import com.zentetor.share.base.BaseFragment;
import com.zentetor.share.holder.OrganDeptTreeItemHolder;
import com.zentetor.share.holder.OrganUserTreeItemHolder;
import com.zentetor.share.listener.OnBaseFragmentListener;
import com.zentetor.share.listener.OnLoadMoreListener;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * Fragment backing the organisation picker; acts as the listener for tabs, bottom buttons, list
 * paging, tree rows and the user info dialog.
 */
public class OrganFragment extends BaseFragment implements
		TabLayout.OnTabSelectedListener,
		View.OnClickListener,
		OnLoadMoreListener,
		OrganAddressListRecyclerAdapter.AddressListAdapterListener,
		OrganDeptTreeItemHolder.DeptTreeItemListener,
		OrganUserTreeItemHolder.UserTreeItemListener,
		UserInfoDialogFragment.UserInfoDialogListener {

	/**
	 * Keys under which onSaveInstanceState stores the tree states, the recipient sets and the
	 * address paging state.
	 */
	private static final String KEY_EMPLOYEE_TREEVIEW = "KEY_EMPLOYEE_TREEVIEW";
	private static final String KEY_ORGAN_TREEVIEW = "KEY_ORGAN_TREEVIEW";
	public static final String KEY_TO = "KEY_TO";
	public static final String KEY_CC = "KEY_CC";
	public static final String KEY_BCC = "KEY_BCC";
	private static final String KEY_ADDRESS_PAGE_SIZE = "KEY_ADDRESS_PAGE_SIZE";
	private static final String KEY_ADDRESS_PAGE_NUMBER = "KEY_ADDRESS_PAGE_NUMBER";
	private static final String KEY_ADDRESS_TOTAL_COUNT = "KEY_ADDRESS_TOTAL_COUNT";
	private static final String KEY_ADDRESS_SEARCH = "KEY_ADDRESS_SEARCH";

	/**
	 * Argument keys read back in onActivityCreated, requestFind, responseMyOrg and
	 * requestDeptChild.
	 */
	public static final String ARG_CHOICE_USER = "ARG_CHOICE_USER";
	public static final String ARG_TO = "ARG_TO";
	public static final String ARG_CC = "ARG_CC";
	public static final String ARG_BCC = "ARG_BCC";
	public static final String ARG_DEPT = "ARG_DEPT";

	/**
	 * Picking mode: any set passed as null hides its bottom button, and at least one non-null set
	 * turns on select mode. With only a To set, the To button finishes the pick directly instead
	 * of showing a list.
	 */
	public static OrganFragment newInstance(boolean choiceUser,
	                                        LinkedHashSet<MailAddressResponse> to,
	                                        LinkedHashSet<MailAddressResponse> cc,
	                                        LinkedHashSet<MailAddressResponse> bcc) {

		OrganFragment f = new OrganFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_CHOICE_USER, choiceUser);
		args.putSerializable(ARG_TO, to);
		args.putSerializable(ARG_CC, cc);
		args.putSerializable(ARG_BCC, bcc);
		f.setArguments(args);
		return f;
	}

	/**
	 * Browsing mode: no recipient sets, so select mode stays off and ARG_CHOICE_USER reads as
	 * false; the tree starts at this dept's children and DeptChild is called with type "2".
	 */
	public static OrganFragment newInstance(DeptResponse dept) {
		OrganFragment f = new OrganFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_DEPT, dept);
		f.setArguments(args);
		return f;
	}

	private View rootView;
	private View warnInputText;
	private View warnEmptyText;
	private OrganListener listener;
	private ViewGroup addressLayout;
	private RecyclerView addressRecyclerView;
	private OrganAddressListRecyclerAdapter addressAdapter;
	private AndroidTreeView employeeTreeView;
	private TreeNode employeeRootNode;
	private ViewGroup employeeLayout;
	private AndroidTreeView organTreeView;
	private TreeNode organRootNode;
	private ViewGroup organLayout;
	private View bottomAppBar;
	private Button addToButton;
	private Button addCcButton;
	private Button addBccButton;
	private LinkedHashSet<MailAddressResponse> toSet;
	private LinkedHashSet<MailAddressResponse> ccSet;
	private LinkedHashSet<MailAddressResponse> bccSet;
	private TabLayout.Tab addressTab;
	private TabLayout.Tab employeeTab;
	private TabLayout.Tab organTab;
	/**
	 * Address-book paging: page numbers start at 1, and the total count from the last reply tells
	 * the adapter when to stop asking for more.
	 */
	private int addressPageSize = 20;
	private int addressPageNumber = 1;
	private int addressTotalCount = 0;
	/**
	 * Starts empty so updateControls shows the input warning (length under 2) before any search.
	 */
	private String addressSearch = "";
	/**
	 * Created on the main thread here, so posted runnables run after the current tab setup
	 * finishes.
	 */
	private Handler handler = new Handler();
	private Context context;
	private PreferenceHelper pref;
	private MailService mailService;
	private InsaService insaService;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// Fails fast at attach time with a readable message if the host cannot receive
			// onOrganSelected.
			listener = (OrganListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement " + OrganListener.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_organ, container, false);

		warnInputText = rootView.findViewById(R.id.text_warn_input);
		warnEmptyText = rootView.findViewById(R.id.text_warn_empty);

		// The list, trees and buttons are built before the restore below, because the restore
		// writes into organTreeView, employeeTreeView and addressRecyclerView.
		createAddressListAdapter(rootView);
		createEmployeeTreeView(rootView);
		createOrganTreeView(rootView);
		createBottomView(rootView);
		setTitle("");

		context = getContext();

		pref = PreferenceHelper.getInstance(context);

		Retrofit retrofit = ServiceUtils.getInstance().getRetrofit(context);
		mailService = retrofit.create(MailService.class);
		insaService = retrofit.create(InsaService.class);

		// On recreation the sets, paging and tree states come from the saved bundle; the arguments
		// are read only when there is no saved state.
		if (savedInstanceState != null) {
			//noinspection unchecked
			toSet = (LinkedHashSet<MailAddressResponse>) savedInstanceState.getSerializable(KEY_TO);
			//noinspection unchecked
			ccSet = (LinkedHashSet<MailAddressResponse>) savedInstanceState.getSerializable(KEY_CC);
			//noinspection unchecked
			bccSet = (LinkedHashSet<MailAddressResponse>) savedInstanceState.getSerializable(KEY_BCC);

			addressPageSize = savedInstanceState.getInt(KEY_ADDRESS_PAGE_SIZE);
			addressPageNumber = savedInstanceState.getInt(KEY_ADDRESS_PAGE_NUMBER);
			addressTotalCount = savedInstanceState.getInt(KEY_ADDRESS_TOTAL_COUNT);
			// Restores whatever search was saved, so the length check in updateControls sees the
			// earlier query.
			addressSearch = savedInstanceState.getString(KEY_ADDRESS_SEARCH);

			String organState = savedInstanceState.getString(KEY_ORGAN_TREEVIEW);
			// An empty or missing state string leaves the freshly built tree as it is.
			if (!TextUtils.isEmpty(organState)) organTreeView.restoreState(organState);

			String employeeState = savedInstanceState.getString(KEY_EMPLOYEE_TREEVIEW);
			if (!TextUtils.isEmpty(employeeState)) employeeTreeView.restoreState(employeeState);

			// Replaces the empty adapter made in createAddressListAdapter with one rebuilt from
			// the bundle written by saveState.
			addressAdapter = OrganAddressListRecyclerAdapter.restoreState(addressRecyclerView, this, savedInstanceState);
			// The restored adapter asks this list for its next pages, as the first one did.
			addressAdapter.setOnLoadMoreListener(this);
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Lets the adapter write its own rows and selection next to the keys written below.
		if (addressAdapter != null) addressAdapter.saveState(outState);

		outState.putSerializable(KEY_TO, toSet);
		outState.putSerializable(KEY_CC, ccSet);
		outState.putSerializable(KEY_BCC, bccSet);

		outState.putInt(KEY_ADDRESS_PAGE_SIZE, addressPageSize);
		outState.putInt(KEY_ADDRESS_PAGE_NUMBER, addressPageNumber);
		outState.putInt(KEY_ADDRESS_TOTAL_COUNT, addressTotalCount);
		outState.putString(KEY_ADDRESS_SEARCH, addressSearch);

		// If the tree views do not exist yet, the NullPointerException is only logged, the tree
		// keys stay unset, and the restore in onCreateView skips them as empty.
		try {
			outState.putString(KEY_EMPLOYEE_TREEVIEW, employeeTreeView.getSaveState());
			outState.putString(KEY_ORGAN_TREEVIEW, organTreeView.getSaveState());
		} catch (NullPointerException e) {
			Log.w("hanmaru", e);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// First creation: the sets come from the arguments, and every layout and warning stays
		// hidden until the organ tab selection posted in onFragmentCreateTabLayout triggers
		// updateControls.
		if (savedInstanceState == null) {
			//noinspection unchecked
			toSet = (LinkedHashSet<MailAddressResponse>) getArguments().getSerializable(ARG_TO);
			//noinspection unchecked
			ccSet = (LinkedHashSet<MailAddressResponse>) getArguments().getSerializable(ARG_CC);
			//noinspection unchecked
			bccSet = (LinkedHashSet<MailAddressResponse>) getArguments().getSerializable(ARG_BCC);

			addressLayout.setVisibility(View.GONE);
			employeeLayout.setVisibility(View.GONE);
			organLayout.setVisibility(View.GONE);
			warnInputText.setVisibility(View.GONE);
			warnEmptyText.setVisibility(View.GONE);
		}

		// Opened with a dept, the fragment lists that dept's children under the root.
		// Otherwise it loads the user's own organisation chain. A recreated tree starts empty,
		// so this runs on every creation.
		DeptResponse deptResponse = (DeptResponse)getArguments().getSerializable(ARG_DEPT);
		if(deptResponse == null)
			requestMyOrg();
		else
			requestDeptChild(organRootNode, deptResponse.DeptCode);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.organ, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The search action reads the query from the activity's search box and runs the same path
		// as onFragmentTitleSearch.
		if (id == R.id.action_search) {
			String search = getBaseActivity().getSearchText();
			search(search);
		} else if (id == R.id.action_choice) {
			// The choice action hands control back to the host, which reads the sets it passed in.
			listener.onOrganSelected();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public OnBaseFragmentListener.TitleType onFragmentTitleType() {
		return OnBaseFragmentListener.TitleType.Search;
	}

	@Override
	public void onFragmentTitleSearch(String search) {
		search(search);
	}

	@Override
	public void onFragmentCreateTabLayout(final TabLayout tabLayout, TabLayout homeTabLayout) {
		addressTab = tabLayout.newTab().setText(R.string.address_result);
		employeeTab = tabLayout.newTab().setText(R.string.employee_result);
		organTab = tabLayout.newTab().setText(R.string.organ);

		tabLayout.addTab(addressTab, false);
		tabLayout.addTab(employeeTab, false);
		tabLayout.addTab(organTab, false);
		tabLayout.addOnTabSelectedListener(this);

		// Select the organ tab once the tabs have been added
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Index 2 is the organ tab, the third tab added above.
				tabLayout.getTabAt(2).select();
			}
		});
	}

	@Override
	public void onFragmentDestroyTabLayout(TabLayout tabLayout, TabLayout homeTabLayout) {
		// The listener is removed first, so removing the tabs cannot call updateControls on this
		// fragment.
		tabLayout.removeOnTabSelectedListener(this);
		tabLayout.removeTab(addressTab);
		tabLayout.removeTab(employeeTab);
		tabLayout.removeTab(organTab);
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		updateControls();
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	@Override
	public void onClick(View v) {
		// Each button first moves the current selection into its set. With only a To set, the pick
		// ends through the host; otherwise the set's names are listed so the user can see what was
		// added.
		if (v == addToButton) {
			addMailAddresses(toSet);

			if (toSet != null && ccSet == null && bccSet == null) {
				listener.onOrganSelected();
			} else {
				openSelectPopup(R.string.to_address, toSet);
			}
		} else if (v == addCcButton) {
			addMailAddresses(ccSet);
			openSelectPopup(R.string.cc_address, ccSet);
		} else if (v == addBccButton) {
			addMailAddresses(bccSet);
			openSelectPopup(R.string.bcc_address, bccSet);
		}
	}

	/**
	 * An empty set shows no dialog. Names appear in insertion order because the set is a
	 * LinkedHashSet.
	 */
	private void openSelectPopup(int title, LinkedHashSet<MailAddressResponse> inList) {
		if (inList.isEmpty()) return;

		String titleText = getString(title);
		List<String> texts = new ArrayList<>();
		for (MailAddressResponse response : inList)
			texts.add(response.DisplayName);

		String TAG = UserInfoDialogFragment.class.getName();
		TextListDialogFragment.newInstance(titleText, texts.toArray(new String[]{}))
				.show(getChildFragmentManager(), TAG);
	}

	@Override
	public void onLoadMore() {
		requestAddressBook(false, false);
	}

	@Override
	public void onAddressListUserClick(UserResponse response) {
		UserInfoDialogFragment f = UserInfoDialogFragment.newInstance(response, this);
		String TAG = UserInfoDialogFragment.class.getName();
		f.show(getChildFragmentManager(), TAG);
	}

	@Override
	public void onAddressListUserSelected(UserResponse response, boolean checked) {
	}

	@Override
	public void onDeptTreeItemSelected(TreeNode parent, DeptResponse dept, boolean checked) {
		selectedOrganDept(parent, checked);
		updateControls();
	}

	@Override
	public void onDeptTreeItemExpanded(TreeNode parent, DeptResponse dept, boolean expanded) {
		requestDeptChild(parent, dept.DeptCode);
	}

	@Override
	public void onUserTreeItemDetail(TreeNode parent, UserResponse user) {
		UserInfoDialogFragment f = UserInfoDialogFragment.newInstance(user, this);
		String TAG = UserInfoDialogFragment.class.getName();
		f.show(getChildFragmentManager(), TAG);
	}

	@Override
	public void onUserInfoDialogPositiveClick() {

	}

	@Override
	public void onUserTreeItemSelected(TreeNode parent, UserResponse user, boolean checked) {
		// User checks change only counts and dept marks, so the controls are redrawn.
		updateControls();
	}

	/**
	 * Select mode is on when any of the three recipient sets exists; it drives the bottom bar, the
	 * check boxes and the tree summaries.
	 */
	private boolean isSelectMode() {
		return toSet != null || ccSet != null || bccSet != null;
	}

	private void createAddressListAdapter(View root) {
		addressLayout = root.findViewById(R.id.layout_address);
		addressRecyclerView = root.findViewById(R.id.list_address);

		// The list starts empty and fills only after a search.
		ArrayList<UserResponse> users = new ArrayList<>();
		addressAdapter = new OrganAddressListRecyclerAdapter(addressRecyclerView, users, this);
		addressRecyclerView.setAdapter(addressAdapter);
		addressAdapter.setOnLoadMoreListener(this);
	}

	private void createEmployeeTreeView(View root) {
		employeeLayout = root.findViewById(R.id.layout_employee);
		// A new root each time, so rebuilding from requestFind drops every earlier result node.
		employeeRootNode = TreeNode.root();
		employeeTreeView = new AndroidTreeView(getActivity(), employeeRootNode);
		employeeTreeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
		// Clears the previous tree view before adding the new one, so repeated searches never
		// stack trees in the layout.
		employeeLayout.removeAllViews();
		employeeLayout.addView(employeeTreeView.getView());
	}

	private void createOrganTreeView(View root) {
		organLayout = root.findViewById(R.id.layout_organ);
		organRootNode = TreeNode.root();
		organTreeView = new AndroidTreeView(getActivity(), organRootNode);
		organTreeView.setRoot(organRootNode);
		organTreeView.setDefaultContainerStyle(R.style.TreeNodeStyleNone);
		organLayout.removeAllViews();
		organLayout.addView(organTreeView.getView());
	}

	private void createBottomView(View root) {
		bottomAppBar = root.findViewById(R.id.appbar_bottom);

		addToButton = bottomAppBar.findViewById(R.id.button_add_to);
		addCcButton = bottomAppBar.findViewById(R.id.button_add_cc);
		addBccButton = bottomAppBar.findViewById(R.id.button_add_bcc);

		addToButton.setOnClickListener(this);
		addCcButton.setOnClickListener(this);
		addBccButton.setOnClickListener(this);
	}

	/**
	 * Returns early when detached, because the asynchronous callbacks may finish after the
	 * fragment has gone.
	 */
	private void updateControls() {
		if (!isAdded()) return;

		addressLayout.setVisibility(addressTab.isSelected() ? View.VISIBLE : View.GONE);
		employeeLayout.setVisibility(employeeTab.isSelected() ? View.VISIBLE : View.GONE);
		organLayout.setVisibility(organTab.isSelected() ? View.VISIBLE : View.GONE);

		// Address and employee tabs need a query of at least two characters: after searching "k"
		// the input warning shows and the empty warning is suppressed even when no rows came back.
		boolean warnInput = (addressTab.isSelected() || employeeTab.isSelected()) && addressSearch.length() < 2;
		boolean empty = (addressTab.isSelected() && addressAdapter.getUsers().size() == 0) ||
				(employeeTab.isSelected() && (employeeRootNode.getChildren().size() == 0));
		boolean warnEmpty = !warnInput && empty;
		warnInputText.setVisibility(warnInput ? View.VISIBLE : View.GONE);
		warnEmptyText.setVisibility(warnEmpty ? View.VISIBLE : View.GONE);

		// Each button is shown only when its set exists, so a null set can never reach
		// addMailAddresses or openSelectPopup from a click.
		bottomAppBar.setVisibility(isSelectMode() ? View.VISIBLE : View.GONE);
		addToButton.setVisibility(toSet == null ? View.GONE : View.VISIBLE);
		addCcButton.setVisibility(ccSet == null ? View.GONE : View.VISIBLE);
		addBccButton.setVisibility(bccSet == null ? View.GONE : View.VISIBLE);

		// A lone To set turns the To button into a plain choice button; otherwise each button
		// shows its running count.
		if (toSet != null && ccSet == null && bccSet == null) {
			addToButton.setText(R.string.choice);
		} else {
			int toCount = toSet == null ? 0 : toSet.size();
			int ccCount = ccSet == null ? 0 : ccSet.size();
			int bccCount = bccSet == null ? 0 : bccSet.size();

			Spanned to = getHtmlCount(R.string.to_address_count, toCount);
			Spanned cc = getHtmlCount(R.string.cc_address_count, ccCount);
			Spanned bcc = getHtmlCount(R.string.bcc_address_count, bccCount);

			addToButton.setText(to);
			addCcButton.setText(cc);
			addBccButton.setText(bcc);
		}

		// Select mode is pushed to the list and both trees, then the organ tree marks are
		// recomputed from the current checks.
		addressAdapter.setSelectMode(isSelectMode());
		employeeTreeView.setSelectionModeEnabled(isSelectMode());
		organTreeView.setSelectionModeEnabled(isSelectMode());

		updateOrganTree(null);
		updateOrganTree(null);
		updateOrganTree(null);
	}

	/**
	 * Wraps the number in a font tag and places it into the resource string's format. A count of 3
	 * becomes <font color='#4084C5'>3</font>; a count of 0 keeps the first colour.
	 */
	private Spanned getHtmlCount(int resId, int number) {
		String color = "#000000";
		if (number > 0) color = "#4084C5";
		String format = "<font color='%s'>%d</font>";
		String str = String.format(format, color, number);
		return Html.fromHtml(String.format(getString(resId), str));
	}

	private void addMailAddresses(LinkedHashSet<MailAddressResponse> inList) {

		// Collects the selection from all three places: checked address rows, checked
		// employee-tree users and depts, and the organ tree reduced by selectedOrganData.
		LinkedHashSet<UserResponse> addressSet = addressAdapter.getSelectedUsers();
		List<UserResponse> employeeUsers = employeeTreeView.getSelectedValues(UserResponse.class);
		List<DeptResponse> employeeDepts = employeeTreeView.getSelectedValues(DeptResponse.class);

		HashSet<DeptResponse> organDepts = new HashSet<>();
		HashSet<UserResponse> organUsers = new HashSet<>();
		// Starting from null walks every top-level node under the organ root.
		selectedOrganData(null, organDepts, organUsers);

		List<MailAddressResponse> items = new ArrayList<>();
		items.addAll(UserResponse.toMailAddressList(addressSet));
		items.addAll(UserResponse.toMailAddressList(employeeUsers));
		items.addAll(DeptResponse.toMailAddressList(employeeDepts));
		items.addAll(UserResponse.toMailAddressList(organUsers));
		items.addAll(DeptResponse.toMailAddressList(organDepts));

		// Because the target is a set, a person picked in two places is added once only as far as
		// MailAddressResponse equality merges them; insertion order is kept.
		inList.addAll(items);

		// Clears the tree checks after adding, so the next button press adds only new picks, then
		// refreshes the counts on the buttons.
		employeeTreeView.deselectAll();
		organTreeView.deselectAll();
		updateControls();
	}

	/**
	 * Resets the address book to page 1 of the new query, rebuilds the employee tree for it, and
	 * moves from the organ tab to the employee tab so results are visible.
	 */
	private void search(String search) {
		UiUtils.hideKeyboard(getActivity());
		addressSearch = search;
		requestAddressBook(true, true);
		requestFind(search);

		if (organTab.isSelected()) employeeTab.select();
	}

	/**
	 * Returns without a request while the adapter reports loading. A reset clears the list before
	 * the call; otherwise the page number advances, so after page 2 a load-more asks for page 3
	 * with 20 rows.
	 */
	private void requestAddressBook(final boolean reset, boolean page) {
		if (addressAdapter.isLoading()) return;
		if (reset) addressAdapter.refresh(page);

		String loginKey = pref.getLoginResponse().LoginKey;
		addressPageNumber = reset ? 1 : addressPageNumber + 1;

		Call<ServiceResponse<AddressBookResponse>> call =
				mailService.AddressBook(loginKey, addressPageSize, addressPageNumber, addressSearch);

		call.enqueue(new ServiceCallback<ServiceResponse<AddressBookResponse>>(getBaseActivity()) {

			@Override
			public void onSuccess(ServiceResponse<AddressBookResponse> response) {
				AddressBookResponse value = response.value;
				// Keeps the server's total, which onComplete passes to the adapter to decide
				// whether more pages remain.
				addressTotalCount = value.TotalCount;
				List<UserResponse> users = value.Users;
				addressAdapter.addUsers(users, reset);
			}

			@Override
			public void onComplete() {
				// Runs after the request finishes, so the adapter leaves its loading state and the
				// empty warning is re-evaluated.
				addressAdapter.loaded(addressTotalCount);
				updateControls();
			}
		});
	}

	private void requestFind(String search) {
		String loginKey = pref.getLoginResponse().LoginKey;
		// The tree is rebuilt before the call, so old results disappear at once and the reply
		// fills the new root.
		createEmployeeTreeView(rootView);
		Call<ServiceResponse<InsaListResponse>> call = insaService.Find(loginKey, search);
		call.enqueue(new ServiceCallback<ServiceResponse<InsaListResponse>>(getBaseActivity()) {

			@Override
			public void onSuccess(ServiceResponse<InsaListResponse> response) {
				boolean choiceUser = getArguments().getBoolean(ARG_CHOICE_USER);
				// The choice-user argument is passed through to the node builder for each node it
				// adds.
				ControlUtils.addOrganChildrenTreeNode(context, employeeRootNode, response.value, choiceUser, OrganFragment.this, OrganFragment.this);
				employeeTreeView.expandNode(employeeRootNode);
				updateControls();
			}
		});
	}

	private void requestMyOrg() {
		String loginKey = pref.getLoginResponse().LoginKey;
		Call<ServiceResponse<InsaListResponse>> call = insaService.MyOrg(loginKey);
		call.enqueue(new ServiceCallback<ServiceResponse<InsaListResponse>>(getBaseActivity()) {

			@Override
			public void onSuccess(ServiceResponse<InsaListResponse> response) {
				responseMyOrg(response.value);
			}
		});
	}

	/**
	 * The MyOrg reply is a chain: each dept is added under the previous one, so [A, B, C] builds
	 * root→A→B→C. Users go under the deepest node (C here, or the root when there are no depts),
	 * and every node on the chain is expanded.
	 */
	private void responseMyOrg(InsaListResponse value) {

		List<TreeNode> list = new ArrayList<>();
		list.add(organRootNode);

		for (DeptResponse item : value.Depts) {
			TreeNode node = list.get(list.size() - 1);
			boolean choiceUser = getArguments().getBoolean(ARG_CHOICE_USER);
			// Dept nodes here get the negation of ARG_CHOICE_USER.
			TreeNode child = ControlUtils.addDeptTreeNode(context, node, item, !choiceUser, this);
			list.add(child);
		}

		TreeNode node = list.get(list.size() - 1);
		for (UserResponse item : value.Users) {
			ControlUtils.addUserTreeNode(context, node, item, this);
		}

		for (int i = 0; i < list.size(); i++) {
			organTreeView.expandNode(list.get(i));
		}
	}

	/**
	 * Loads one dept's children under the given node. DeptChild gets type "0" when the fragment
	 * was opened without a dept and "2" when it was opened with one.
	 */
	private void requestDeptChild(final TreeNode parent, String deptCode) {
		DeptResponse deptResponse = (DeptResponse)getArguments().getSerializable(ARG_DEPT);

		String loginKey = pref.getLoginResponse().LoginKey;
		String deptType = deptResponse == null ? "0" : "2";
		Call<ServiceResponse<InsaListResponse>> call = insaService.DeptChild(loginKey, deptCode, deptType);
		call.enqueue(new ServiceCallback<ServiceResponse<InsaListResponse>>(getBaseActivity()) {

			@Override
			public void onSuccess(ServiceResponse<InsaListResponse> response) {
				// Counted before adding, to tell a first load from a repeat one.
				int oldCount = parent.getChildren().size();
				boolean choiceUser = getArguments().getBoolean(ARG_CHOICE_USER);
				ControlUtils.addOrganChildrenTreeNode(context, parent, response.value, choiceUser, OrganFragment.this, OrganFragment.this);
				// Re-applies the node's current expanded or collapsed state so the view redraws
				// with the new children.
				if (parent.isExpanded())
					organTreeView.expandNode(parent);
				else
					organTreeView.collapseNode(parent);

				// On a first load only, the parent's check state is copied down to the new
				// children, so children loaded under a checked dept appear checked.
				if (oldCount == 0) {
					selectedOrganDept(parent, parent.isSelected());
					updateControls();
				}
			}
		});
	}

	/**
	 * Requires parent to have an OrganDeptTreeItemHolder, since it is cast without a check. Clears
	 * the parent's partial mark, then sets every loaded child and, recursively, every deeper node
	 * to checked.
	 */
	private void selectedOrganDept(TreeNode parent, boolean checked) {
		if (!isSelectMode()) return;

		OrganDeptTreeItemHolder deptHolder = (OrganDeptTreeItemHolder) parent.getViewHolder();
		deptHolder.anyStyle(false);

		for (TreeNode treeNode : parent.getChildren()) {
			TreeNode.BaseNodeViewHolder holder = treeNode.getViewHolder();
			if (holder instanceof OrganDeptTreeItemHolder) {
				OrganDeptTreeItemHolder childDeptHolder = (OrganDeptTreeItemHolder) holder;
				// Recurses before checking the child dept itself, so the whole subtree is updated
				// before the child is marked.
				selectedOrganDept(treeNode, checked);
				childDeptHolder.setChecked(checked);
			} else if (holder instanceof OrganUserTreeItemHolder) {
				OrganUserTreeItemHolder userHolder = (OrganUserTreeItemHolder) holder;
				userHolder.setChecked(checked);
			}
		}
	}

	/**
	 * Reduces the organ tree to the smallest list to send: a fully checked dept adds itself and
	 * none of its members, a partly checked dept adds its selected descendants, and a selected
	 * user adds itself.
	 */
	private void selectedOrganData(TreeNode parent, Collection<DeptResponse> depts, Collection<UserResponse> users) {
		if (!isSelectMode()) return;

		if (parent == null) {
			for (TreeNode node : organRootNode.getChildren()) {
				selectedOrganData(node, depts, users);
			}
		} else {

			// An unselected node is skipped together with its whole subtree.
			if (!parent.isSelected()) return;

			TreeNode.BaseNodeViewHolder holder = parent.getViewHolder();
			if (holder instanceof OrganDeptTreeItemHolder) {
				OrganDeptTreeItemHolder deptHolder = (OrganDeptTreeItemHolder) holder;
				if (deptHolder.isAnyStyle()) {
					for (TreeNode node : parent.getChildren()) {
						selectedOrganData(node, depts, users);
					}
				} else {
					depts.add(deptHolder.getDept());
				}
			} else if (holder instanceof OrganUserTreeItemHolder) {
				OrganUserTreeItemHolder userHolder = (OrganUserTreeItemHolder) holder;
				users.add(userHolder.getUser());
			}
		}
	}

	// Returns 1 when the dept is partly checked and 2 when every child is checked
	private int updateOrganTree(TreeNode parent) {
		// Outside select mode no marks are drawn and every node reports 0.
		if (!isSelectMode()) return 0;

		if (parent == null) {
			for (TreeNode node : organRootNode.getChildren()) {
				updateOrganTree(node);
			}
		} else {
			// The result is checked plus fully checked: 0 for nothing checked, 1 for partly, 2 for
			// fully.
			int state = 0;

			boolean boldDown = false;
			boolean anyStyle = false;
			boolean allChecked = false;

			TreeNode.BaseNodeViewHolder holder = parent.getViewHolder();
			boolean isDept = holder instanceof OrganDeptTreeItemHolder;

			if (isDept) {
				boolean first = true;
				boolean checked = false;
				boolean fullyChecked = false;

				List<TreeNode> children = parent.getChildren();

				// A dept with no loaded children takes its own selection for both values, so a
				// selected unloaded dept returns 2 and an unselected one returns 0.
				if (children.size() == 0) {
					checked = parent.isSelected();
					fullyChecked = checked;
				}

				for (TreeNode node : children) {
					boolean childChecked = node.isSelected();
					TreeNode.BaseNodeViewHolder childHolder = node.getViewHolder();

					if (childHolder instanceof OrganDeptTreeItemHolder) {
						// Recurses first, so the child's marks are settled before its state is
						// used here.
						int childState = updateOrganTree(node);

						// A child dept counts as checked for this dept when it is selected or
						// partly checked underneath (childState > 0). It counts toward "all checked"
						// only when it is fully checked (childState == 2).
						if (childChecked) {
							checked = true;
						} else if (childState > 0) {
							childChecked = true;
							checked = true;
						}

						// Once one child is found not fully checked, fullyChecked stays false for the
						// rest of the loop. The first child only seeds it.
						if (first || fullyChecked) {
							fullyChecked = childChecked && childState == 2;
						}
					} else if (childHolder instanceof OrganUserTreeItemHolder) {

						// A checked user marks the dept as checked; an unchecked one clears
						// fullyChecked for the rest of the loop.
						if (childChecked) {
							checked = true;
						}

						if (first || fullyChecked) {
							fullyChecked = childChecked;
						}
					}

					first = false;
				}

				// For a dept with users u1 checked and u2 not: checked is true, fullyChecked is
				// seeded true by u1 and then cleared by u2, so the dept shows the partial style
				// and returns 1.
				boldDown = checked;
				anyStyle = checked && !fullyChecked;
				allChecked = fullyChecked;
			}

			if (isDept) {
				OrganDeptTreeItemHolder deptHolder = (OrganDeptTreeItemHolder) holder;
				// The dept row is shown checked and bold whenever anything under it is checked;
				// the partial style separates the partly checked case.
				deptHolder.bold(boldDown);
				deptHolder.setChecked(boldDown);
				deptHolder.anyStyle(anyStyle);
			}

			if (boldDown) state++;
			if (allChecked) state++;
			return state;
		}

		return 0;
	}
	
	/**
	 * Implemented by the host activity, which is told when the user finishes picking through the
	 * menu action or the single To button.
	 */
	public interface OrganListener {

		void onOrganSelected();
	}
}
