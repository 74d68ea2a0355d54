/*
 * Base activity for screens that share one toolbar with four title views, a header progress
 * indicator, a header line and two tab layouts, all driven by one registered fragment through
 * OnBaseFragmentListener. The fragment decides which title view shows and receives title clicks,
 * search submissions and back presses; fragments add or remove tabs, after which updateTabLayout
 * hides any empty tab bar. Service calls report through onCallbackBegin and onCallbackEnd, which
 * toggle the progress indicator, show a toast and, on an expired or invalid login key, send the
 * user to the login screen. Views are looked up after onCreateBefore returns, so the content view
 * must hold these ids by then.
 */
package com.zentetor.share.base;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetor.api.exception.ExpiredLoginKeyException;
import com.zentetor.api.exception.InvalidLoginKeyException;
import com.zentetor.app.AppController;
import com.zentetor.common.R;
import com.zentetor.common.StyleHelper;
import com.zentetor.common.ToolbarColorizeHelper;
import com.zentetor.common.UiUtils;
import com.zentetor.share.activity.LoginActivity;
import com.zentetor.share.listener.OnBaseActivityListener;
import com.zentetor.share.listener.OnBaseFragmentListener;
import com.zentetor.share.util.BaseServiceCallback;
import com.zentetor.share.util.ServiceCallback;

public abstract class BaseActivity extends AppCompatActivity implements OnBaseActivityListener, BaseServiceCallback.ServiceCallbackListener {
    protected Toolbar toolbar;
    protected ActionBar actionBar;
    protected TabLayout tabLayout, homeTabLayout;
    protected TextView titleText, titleBoldText, titleClickableText;
    protected EditText titleSearchEdit;
    protected View headerProgress, headerLine;
    /**
     * The one fragment this activity defers to for title type, title events and back handling;
     * null means a plain text title and default back behavior.
     */
    protected OnBaseFragmentListener fragmentListener;

    public void setOnFragmentListener(OnBaseFragmentListener listener) {
        this.fragmentListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StyleHelper.onCreateReload(this);
        onCreateBefore(savedInstanceState);

        // Task descriptions with a custom icon and color exist only from Lollipop on, so older
        // versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), AppController.getApp().getMipmapIcLauncher());

            int color = ContextCompat.getColor(this, R.color.colorActionHome);
            ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(getString(AppController.getApp().getStringAppName()), icon, color);
            setTaskDescription(td);
        }

        // Every later method uses these views; if the layout lacks the toolbar id, the following
        // findViewById calls fail with a NullPointerException.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        titleText = toolbar.findViewById(R.id.text_title);
        titleBoldText = toolbar.findViewById(R.id.text_title_bold);
        titleClickableText = toolbar.findViewById(R.id.text_title_clickable);
        titleSearchEdit = toolbar.findViewById(R.id.edit_title_search);
        // Both listeners are fields set when the object is constructed, so they are already
        // non-null here.
        titleClickableText.setOnClickListener(titleClickListener);
        titleSearchEdit.setOnEditorActionListener(titleSearchListener);

        headerLine = findViewById(R.id.line_header);
        headerProgress = findViewById(R.id.progress_header);
        // Progress starts hidden; beginProgress and endProgress toggle it.
        headerProgress.setVisibility(View.GONE);
        tabLayout = findViewById(R.id.layout_tab);
        homeTabLayout = findViewById(R.id.layout_home_tab);
        // The default onCreateTabLayout clears both layouts, and updateTabLayout then hides any
        // layout left with zero tabs.
        onCreateTabLayout(tabLayout, homeTabLayout);
        updateTabLayout();

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);      //Back 버튼
        }

        onCreateAfter(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Re-checks tab visibility whenever the menu is rebuilt, since fragments may have changed
        // the tabs in between.
        updateTabLayout();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The activity finishes first and then navigates up only if a parent activity is
                // declared; with no parent it just closes. When shouldUpRecreateTask is true the
                // parent is not in this task, so a fresh back stack is built for it.
                finish();

                // Respond to the action bar's Up/Home button
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null) {
                    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        TaskStackBuilder.create(this)
                                .addNextIntentWithParentStack(upIntent)
                                .startActivities();
                    } else {
                        NavUtils.navigateUpTo(this, upIntent);
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Clears the ActionBar's own title so only the custom toolbar views show text.
        super.setTitle("");

        titleText.setText(title);
        titleBoldText.setText(title);
        titleClickableText.setText(title);

        // All three text views hold the title, and visibility alone decides which one shows. With
        // no listener only the plain text view shows; for example, a listener returning Search
        // shows only titleSearchEdit, which does not receive the title text.
        boolean bText = fragmentListener == null || fragmentListener.onFragmentTitleType() == OnBaseFragmentListener.TitleType.Text;
        boolean bBold = fragmentListener != null && fragmentListener.onFragmentTitleType() == OnBaseFragmentListener.TitleType.Bold;
        boolean bClickable = fragmentListener != null && fragmentListener.onFragmentTitleType() == OnBaseFragmentListener.TitleType.Clickable;
        boolean bSearch = fragmentListener != null && fragmentListener.onFragmentTitleType() == OnBaseFragmentListener.TitleType.Search;
        titleText.setVisibility(bText ? View.VISIBLE : View.GONE);
        titleBoldText.setVisibility(bBold ? View.VISIBLE : View.GONE);
        titleClickableText.setVisibility(bClickable ? View.VISIBLE : View.GONE);
        titleSearchEdit.setVisibility(bSearch ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource and goes through the CharSequence overload so the same visibility
        // rules apply.
        setTitle(getText(titleId));
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first; returning true consumes it.
        if (fragmentListener == null || !fragmentListener.onFragmentBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCallbackBegin() {
        beginProgress();
    }

    @Override
    public void onCallbackEnd(boolean result, String msg, Throwable exception) {
        // Progress is hidden and a toast shown for every result; only a failure caused by an
        // expired or invalid login key also leads to the login screen.
        endProgress();
        ServiceCallback.toastCallback(this, result, msg, exception);

        if (!result && (exception instanceof ExpiredLoginKeyException || exception instanceof InvalidLoginKeyException)) {
            onCallbackLogin();
        }

    }

    private void onCallbackLogin() {
        // This screen is finished so going back from the login screen does not return to it.
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Forwards clicks on the clickable title to the registered fragment; with none
            // registered the click is ignored.
            if (v == titleClickableText) {
                if (fragmentListener != null) {
                    fragmentListener.onFragmentTitleClick();
                }
            }
        }
    };

    private TextView.OnEditorActionListener titleSearchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // On the done action as judged by UiUtils, the fragment receives the current search
            // text; returning false lets the editor's default handling still run.
            if (UiUtils.isEditActionDone(actionId, event)) {
                if (fragmentListener != null) {
                    fragmentListener.onFragmentTitleSearch(titleSearchEdit.getText().toString());
                }
            }
            return false;
        }
    };

    public void changeHeader(OnBaseFragmentListener.HeaderType headerType) {
        // Normal and NoHorizontalLine share the same colors and differ only in the header line;
        // Home uses the home colors without the line, and any other type leaves the toolbar
        // unchanged.
        if (headerType == OnBaseFragmentListener.HeaderType.Normal) {
            ToolbarColorizeHelper.colorizeToolbar(this, toolbar, R.color.colorActionNormal, R.color.colorMenu);
            headerLine.setVisibility(View.VISIBLE);
        } else if (headerType == OnBaseFragmentListener.HeaderType.NoHorizontalLine) {
            ToolbarColorizeHelper.colorizeToolbar(this, toolbar, R.color.colorActionNormal, R.color.colorMenu);
            headerLine.setVisibility(View.GONE);
        } else if (headerType == OnBaseFragmentListener.HeaderType.Home) {
            ToolbarColorizeHelper.colorizeToolbar(this, toolbar, R.color.colorActionHome, R.color.colorPrimary);
            headerLine.setVisibility(View.GONE);
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public TabLayout getHomeTabLayout() {
        return homeTabLayout;
    }

    @Override
    public void onCreateTabLayout(TabLayout layout, TabLayout homeLayout) {
        // By default both tab layouts start out empty.
        layout.removeAllTabs();
        homeLayout.removeAllTabs();
    }

    public void updateTabLayout() {
        // A layout is shown only while it holds at least one tab; for example, 0 tabs gives GONE
        // and 2 tabs gives VISIBLE.
        tabLayout.setVisibility(tabLayout.getTabCount() > 0 ? View.VISIBLE : View.GONE);
        homeTabLayout.setVisibility(homeTabLayout.getTabCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public View getTitleView() {
        // Mirrors the visibility choice in setTitle so callers get the title view currently shown,
        // with the plain text view as the default.
        if (fragmentListener != null) {
            if (fragmentListener.onFragmentTitleType() == OnBaseFragmentListener.TitleType.Bold) {
                return titleBoldText;
            } else if (fragmentListener.onFragmentTitleType() == OnBaseFragmentListener.TitleType.Clickable) {
                return titleClickableText;
            } else if (fragmentListener.onFragmentTitleType() == OnBaseFragmentListener.TitleType.Search) {
                return titleSearchEdit;
            }
        }
        return titleText;
    }

    public String getSearchText() {
        // Reads the field whether or not the search view is visible.
        return titleSearchEdit.getText().toString();
    }

    public void beginProgress() {
        headerProgress.setVisibility(View.VISIBLE);
    }

    public void endProgress() {
        headerProgress.setVisibility(View.GONE);
    }
}
