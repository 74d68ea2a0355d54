package com.zentetor.share.activity;

import android.os.Bundle;

import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;

/**
 * The main screen: a drawer with the profile and the section's side panel, and the section's
 * content.
 */
public class MainActivity extends BaseActivity {

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
    }
}
