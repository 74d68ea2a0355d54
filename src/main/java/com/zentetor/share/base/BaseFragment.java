/*
 * Fragment base that ties a top-level fragment to its BaseActivity. On creation it registers
 * itself as the activity's fragment listener; each time its view is created it sets the header
 * style and adds its tabs, and when the view is destroyed it removes them, refreshing tab-bar
 * visibility both times. The defaults give a normal header, a plain text title, no title actions
 * and unhandled back presses. Child fragments skip both registration and title changes, so only
 * the outermost fragment controls the toolbar.
 */
package com.zentetor.share.base;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.share.listener.OnBaseFragmentListener;

public abstract class BaseFragment extends BaseSimpleFragment implements OnBaseFragmentListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The header is set before the tabs are added, and both happen on every view creation, for
        // example after returning from the back stack.
        HeaderType headerType = onFragmentHeaderType();
        getBaseActivity().changeHeader(headerType);

        onCreateTab();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        onDestroyTab();

        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Nested fragments do not register, so the activity's listener stays the outermost
        // fragment.
        if (getParentFragment() == null) {
            getBaseActivity().setOnFragmentListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Refreshes tab visibility after the menu is rebuilt.
        getBaseActivity().updateTabLayout();
    }

    @Override
    public HeaderType onFragmentHeaderType() {
        return HeaderType.Normal;
    }

    @Override
    public TitleType onFragmentTitleType() {
        return TitleType.Text;
    }

    public void onCreateTab() {
        BaseActivity baseActivity = getBaseActivity();
        onFragmentCreateTabLayout(baseActivity.getTabLayout(), baseActivity.getHomeTabLayout());

        baseActivity.updateTabLayout();
    }

    @Override
    public void onFragmentCreateTabLayout(TabLayout layout, TabLayout homeLayout) {
    }

    public void onDestroyTab() {
        BaseActivity baseActivity = getBaseActivity();
        onFragmentDestroyTabLayout(baseActivity.getTabLayout(), baseActivity.getHomeTabLayout());

        baseActivity.updateTabLayout();
    }

    @Override
    public void onFragmentDestroyTabLayout(TabLayout layout, TabLayout homeLayout) {
    }

    @Override
    public void onFragmentTitleClick() {
        // Nothing.
    }

    @Override
    public void onFragmentTitleSearch(String title) {
        // Nothing.
    }

    @Override
    public boolean onFragmentBackPressed() {
        // False lets the activity run its default back handling.
        return false;
    }

    public void setTitle(CharSequence title) {
        // Titles from nested fragments are dropped so they cannot override the top-level title.
        if (getParentFragment() == null) {
            getBaseActivity().setTitle(title);
        }
    }

    public void setTitle(int titleId) {
        if (getParentFragment() == null) {
            getBaseActivity().setTitle(getText(titleId));
        }
    }
}
