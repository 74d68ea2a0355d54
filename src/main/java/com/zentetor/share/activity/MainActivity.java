/*
 * Hosts every section of the app in one activity with three fragment containers: the profile
 * panel, the section's side panel and the content. start reads the intent extras and places a
 * SideProfileFragment for the requested menu. Its callback, onSideProfileMenuSelected, places the
 * matching side panel, whose selection callback in turn replaces the content and closes the
 * drawer. The sub menu, item id and mail address from the intent are each consumed by the first
 * selection that reads them. List fragments report changes back here, and the activity asks the
 * current side panel to reload. A settings change restarts the activity on Setting, and logout
 * moves to the login screen.
 */
package com.zentetor.share.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.ApprovalBoxResponse;
import com.zentetor.api.response.BoardKindResponse;
import com.zentetor.api.response.DeptResponse;
import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.api.response.SettingResponse;
import com.zentetor.api.response.WorkMenuResponse;
import com.zentetor.app.AppConstants.MenuId;
import com.zentetor.common.BackPressFinishHolder;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.ApprovalListFragment;
import com.zentetor.share.fragment.BoardHomeFragment;
import com.zentetor.share.fragment.BoardListFragment;
import com.zentetor.share.fragment.MailListFragment;
import com.zentetor.share.fragment.OrganFragment;
import com.zentetor.share.fragment.ResourceFindPossibleFragment;
import com.zentetor.share.fragment.ResourceMyListFragment;
import com.zentetor.share.fragment.SettingFragment;
import com.zentetor.share.fragment.SideApprovalFragment;
import com.zentetor.share.fragment.SideBoardFragment;
import com.zentetor.share.fragment.SideMailFragment;
import com.zentetor.share.fragment.SideOrganFragment;
import com.zentetor.share.fragment.SideProfileFragment;
import com.zentetor.share.fragment.SideResourceFragment;
import com.zentetor.share.fragment.SideWorkFragment;
import com.zentetor.share.fragment.TimeFragment;
import com.zentetor.share.fragment.WorkPlanListFragment;
import com.zentetor.share.fragment.WorkReportListFragment;
import com.zentetor.share.fragment.WorkScheduleListFragment;
import com.zentetor.share.fragment.WorkTaskListFragment;
import com.zentetor.share.util.LinkUtils;
import com.zentetor.share.util.PreferenceHelper;

/**
 * The main screen: a drawer with the profile and the section's side panel, and the section's
 * content. The profile picks the section, the side panel the content.
 */
public class MainActivity extends BaseActivity implements SideProfileFragment.SideProfileListener,
        SideBoardFragment.SideBoardListener, SideMailFragment.SideMailListener,
        SideApprovalFragment.SideApprovalListener, SideWorkFragment.SideWorkListener,
        SideResourceFragment.SideResourceListener, SideOrganFragment.SideOrganListener,
        BoardListFragment.BoardListListener, MailListFragment.MailListListener,
        ApprovalListFragment.ApprovalListListener, WorkScheduleListFragment.WorkScheduleListListener,
        WorkTaskListFragment.WorkTaskListListener, WorkReportListFragment.WorkReportListListener,
        WorkPlanListFragment.WorkPlanListListener, ResourceMyListFragment.ResourceMyListListener,
        ResourceFindPossibleFragment.ResourceFindPossibleListener, OrganFragment.OrganListener,
        TimeFragment.TimeListener, SettingFragment.SettingListener {

    /**
     * Extra keys used by the starters of this activity. EXTRA_MENU_ID holds a MenuId and
     * EXTRA_MAIL_ADDRESS an AddressResponse, and both are read back as Serializable.
     */
    public static final String EXTRA_MENU_ID = "EXTRA_MENU_ID";
    public static final String EXTRA_SUB_MENU_ID = "EXTRA_SUB_MENU_ID";
    public static final String EXTRA_ITEM_ID = "EXTRA_ITEM_ID";
    public static final String EXTRA_MAIL_ADDRESS = "EXTRA_MAIL_ADDRESS";

    /**
     * Holds the profile and side panels. It is closed whenever new content is shown.
     */
    private DrawerLayout drawerLayout;
    private BackPressFinishHolder backPressFinishHolder;

    /**
     * The intent's sub menu, item and mail address. Each is cleared once the first selection has
     * used it.
     */
    private String subMenuId;
    private String itemId;
    private AddressResponse mailAddress;

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        drawerLayout = findViewById(R.id.layout_drawer);
        backPressFinishHolder = new BackPressFinishHolder(this, R.string.back_press_finish);

        // On recreation the fragment manager restores the fragments itself, so start runs only on
        // a fresh launch. Calling it here again would replace the restored panels and reapply the
        // intent's menu.
        if (savedInstanceState == null) {
            start();
        }
    }

    /**
     * LinkUtils.boardList and boardMain start this single-top activity again: the new intent's
     * section replaces the current one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because start reads getIntent(). Without it the old extras
        // would be used again.
        setIntent(intent);
        start();
    }

    /**
     * A new profile checks the intent's menu, which brings its side panel and then its content.
     */
    private void start() {
        subMenuId = getIntent().getStringExtra(EXTRA_SUB_MENU_ID);
        itemId = getIntent().getStringExtra(EXTRA_ITEM_ID);
        mailAddress = (AddressResponse) getIntent().getSerializableExtra(EXTRA_MAIL_ADDRESS);
        MenuId menuId = (MenuId) getIntent().getSerializableExtra(EXTRA_MENU_ID);
        // The profile panel is replaced even when one is already shown, so a new intent restarts
        // the chain from the profile down.
        replace(R.id.layout_side_profile, SideProfileFragment.newInstance(menuId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens and closes the drawer instead of finishing.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The current fragment's back handler, when set, acts first. If it does not consume the
        // press, an open drawer is closed, and only with the drawer closed does the holder handle
        // the press.
        if (fragmentListener != null && fragmentListener.onFragmentBackPressed()) {
            return;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            backPressFinishHolder.onBackPressed();
        }
    }

    public void setDrawerLock(boolean lock) {
        // Locked closed, the drawer ignores swipes as well as staying shut. Unlocking allows both
        // opening and closing again.
        drawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onSideProfileMenuSelected(MenuId menuId) {
        // The sub menu is read and cleared before the switch, so only the first section chosen
        // after start gets it, even when that section (Organ, Time, Setting or an external one)
        // ignores it.
        String subMenuId = this.subMenuId;
        this.subMenuId = null;
        switch (menuId) {
            case News:
            case Board:
                // News and Board share SideBoardFragment, and the flag tells it which of the two
                // it shows.
                replace(R.id.layout_side_menu, SideBoardFragment.newInstance(subMenuId, menuId == MenuId.News));
                break;
            case Mail:
                replace(R.id.layout_side_menu, SideMailFragment.newInstance(subMenuId));
                break;
            case Approval:
                replace(R.id.layout_side_menu, SideApprovalFragment.newInstance(subMenuId));
                break;
            case Work:
                replace(R.id.layout_side_menu, SideWorkFragment.newInstance(subMenuId));
                break;
            case Resource:
                replace(R.id.layout_side_menu, SideResourceFragment.newInstance(subMenuId));
                break;
            case Organ:
                replace(R.id.layout_side_menu, SideOrganFragment.newInstance());
                break;
            case Time:
                // Time and Setting have no side panel, so the previous section's panel is removed
                // before their content is shown.
                removeSideMenu();
                replaceContent(TimeFragment.newInstance());
                break;
            case Setting:
                removeSideMenu();
                replaceContent(SettingFragment.newInstance());
                break;
            case Hallain:
            case GQms:
            case MidasHelp:
                // External systems leave the side panel and the content as they were.
                openExternal(menuId);
                break;
        }
    }

    /**
     * The system's SSO page (string resources) with the parameter kept for it: the stored Par, or
     * for GQms, which has none, the login's 3DES parameter.
     */
    private void openExternal(MenuId menuId) {
        PreferenceHelper pref = PreferenceHelper.getInstance(this);
        if (menuId == MenuId.Hallain) {
            // Hallain and MidasHelp read their parameter from the preferences and URL-encode it
            // before it is put into the page address.
            LinkUtils.web(this, getString(R.string.hallain_sso_url, Uri.encode(pref.getHallainPmSabun())));
        } else if (menuId == MenuId.MidasHelp) {
            LinkUtils.web(this, getString(R.string.midashelp_sso_url, Uri.encode(pref.getMidashelpPmSabun())));
        } else {
            // For GQms the parameter is built by the login response from the system, contents and
            // key string resources.
            LinkUtils.web(this, getString(R.string.gqms_sso_url, pref.getLoginResponse().getPmSabun(this,
                    getString(R.string.gqms_sso_system), getString(R.string.gqms_sso_contents), getString(R.string.gqms_sso_key), true)));
        }
    }

    @Override
    public void onSideBoardHomeSelected() {
        replaceContent(BoardHomeFragment.newInstance());
    }

    @Override
    public void onSideBoardKindSelected(BoardKindResponse boardKind) {
        // Only the first board list after start receives the intent's item id, because takeItemId
        // clears it.
        replaceContent(BoardListFragment.newInstance(boardKind, takeItemId()));
    }

    @Override
    public void onSideMailBoxSelected(MailBoxResponse value) {
        // A mail address opens the write screen and a mail id that mail, each once; without
        // either, this is the plain list. The offset of a mail opened by id is not known.
        AddressResponse address = mailAddress;
        mailAddress = null;
        String mailId = takeItemId();
        replaceContent(address != null ? MailListFragment.newInstanceForWrite(value, address) : MailListFragment.newInstanceForDetail(value, mailId, -1));
    }

    @Override
    public void onSideApprovalBoxSelected(ApprovalBoxResponse approvalBox) {
        replaceContent(ApprovalListFragment.newInstance(approvalBox, takeItemId()));
    }

    /**
     * Work lists open an item only with its template, which no starter sends, so they open plain.
     */
    @Override
    public void onSideWorkMenuSelected(WorkMenuResponse menu) {
        // A MenuKey that matches none of the four constants changes nothing: the content stays and
        // the drawer stays open.
        if (WorkMenuResponse.SCHEDULE.equals(menu.MenuKey)) {
            replaceContent(WorkScheduleListFragment.newInstance());
        } else if (WorkMenuResponse.TASK.equals(menu.MenuKey)) {
            replaceContent(WorkTaskListFragment.newInstance());
        } else if (WorkMenuResponse.REPORT.equals(menu.MenuKey)) {
            replaceContent(WorkReportListFragment.newInstance());
        } else if (WorkMenuResponse.PLAN.equals(menu.MenuKey)) {
            replaceContent(WorkPlanListFragment.newInstance());
        }
    }

    @Override
    public void onSideResourceSubMenuSelected(String subMenuId) {
        // Any sub menu id other than SUB_MENU_RESERVE, including null, opens the user's own list.
        if (SideResourceFragment.SUB_MENU_RESERVE.equals(subMenuId)) {
            replaceContent(ResourceFindPossibleFragment.newInstance());
        } else {
            replaceContent(ResourceMyListFragment.newInstance());
        }
    }

    @Override
    public void onSideOrganDeptSelected(DeptResponse value) {
        replaceContent(OrganFragment.newInstance(value));
    }

    @Override
    public void onMailListChanged() {
        // Every mail-list callback ends here. The ids, flags and target box are not needed,
        // because the side panel reloads all folders.
        requestMailBoxs();
    }

    @Override
    public void onMailListRemove(String[] mailIds, boolean isRemove) {
        requestMailBoxs();
    }

    @Override
    public void onMailListMove(String[] mailIds, MailBoxResponse mailBox) {
        requestMailBoxs();
    }

    @Override
    public void onMailListFlag(String[] mailIds, boolean isFlag) {
        requestMailBoxs();
    }

    @Override
    public void onMailListRead(String[] mailIds, boolean isRead) {
        requestMailBoxs();
    }

    /**
     * Refreshes the folders' counts; the side panel keeps its folder selected without a new list.
     */
    private void requestMailBoxs() {
        // Does nothing when the side container holds another section's panel or no panel.
        Fragment sideMenu = getSideMenu();
        if (sideMenu instanceof SideMailFragment) {
            ((SideMailFragment) sideMenu).requestMailBoxs(true);
        }
    }

    /**
     * The refreshed boxes select the current box again, which reloads the list.
     */
    @Override
    public void onApprovalListChanged() {
        Fragment sideMenu = getSideMenu();
        if (sideMenu instanceof SideApprovalFragment) {
            ((SideApprovalFragment) sideMenu).requestApprovalBoxs(true);
        }
    }

    @Override
    public void onResourceMyListReserve() {
        changeResourceSubMenu(SideResourceFragment.SUB_MENU_RESERVE);
    }

    @Override
    public void onResourceFindPossibleMyList() {
        changeResourceSubMenu(SideResourceFragment.SUB_MENU_LIST);
    }

    private void changeResourceSubMenu(String subMenuId) {
        Fragment sideMenu = getSideMenu();
        // Acts only while the resource panel is shown; otherwise the request is dropped.
        if (sideMenu instanceof SideResourceFragment) {
            ((SideResourceFragment) sideMenu).changeSubMenu(subMenuId);
        }
    }

    /**
     * A single setting change needs nothing from the activity.
     */
    @Override
    public void onSettingChanged(SettingResponse setting, int position) {
    }

    /**
     * A new language or company changes the menus and the data, so the main screen starts afresh
     * on the settings.
     */
    @Override
    public void onSettingConfigChanged() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK finishes every activity in the task, this one
        // included, so the fresh instance is alone and opens on Setting.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_MENU_ID, MenuId.Setting);
        startActivity(intent);
    }

    @Override
    public void onSettingLogout() {
        // The main screen is finished so that Back on the login screen does not return to it.
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * These remaining listener methods are required by the interfaces but take no action.
     */
    @Override
    public void onBoardListTest() {
    }

    @Override
    public void onWorkScheduleListTest() {
    }

    @Override
    public void onWorkTaskListTest() {
    }

    @Override
    public void onWorkReportListTest() {
    }

    @Override
    public void onWorkPlanListTest() {
    }

    @Override
    public void onTimeTest() {
    }

    @Override
    public void onOrganSelected() {
    }

    private String takeItemId() {
        // Read once: the first caller gets the intent's item id, and every later caller gets null.
        String itemId = this.itemId;
        this.itemId = null;
        return itemId;
    }

    private Fragment getSideMenu() {
        return getSupportFragmentManager().findFragmentById(R.id.layout_side_menu);
    }

    private void removeSideMenu() {
        Fragment sideMenu = getSideMenu();
        if (sideMenu != null) {
            // commit is asynchronous, so the removed fragment can still be found until the
            // transaction runs.
            getSupportFragmentManager().beginTransaction().remove(sideMenu).commit();
        }
    }

    /**
     * New content closes the drawer.
     */
    private void replaceContent(Fragment fragment) {
        replace(R.id.layout_content, fragment);
        // Closing the drawer reveals the new content at once. When the drawer is already closed
        // this does nothing.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void replace(int containerId, Fragment fragment) {
        // commit throws IllegalStateException after the activity's state has been saved, so
        // replacements must happen while the activity is active.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }
}
