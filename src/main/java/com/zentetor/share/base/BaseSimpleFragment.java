/*
 * Plain fragment base whose getBaseActivity casts the host activity to BaseActivity.
 */
package com.zentetor.share.base;

import android.support.v4.app.Fragment;

public abstract class BaseSimpleFragment extends Fragment {
    public BaseActivity getBaseActivity() {
        return (BaseActivity)getActivity();
    }
}
