/*
 * Dialog fragment base whose getBaseActivity casts the host activity to BaseActivity.
 */
package com.zentetor.share.base;

import android.support.v7.app.AppCompatDialogFragment;

public abstract class BaseDialogFragment extends AppCompatDialogFragment {
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
