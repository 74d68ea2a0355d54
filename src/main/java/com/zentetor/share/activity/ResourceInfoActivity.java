/*
 * Displays one reservation record, passed in whole as a ResourceReservationResponse, in the shared
 * sub layout. The record is read from the launch intent on first creation and from the saved
 * bundle after recreation, and onSaveInstanceState writes it back. The screen closes from the
 * toolbar home button or when the fragment calls onResourceInfoClose. Neither path sets a result.
 */
package com.zentetor.share.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zentetor.api.response.ResourceReservationResponse;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.ResourceInfoFragment;

/**
 * 예약 정보 Activity
 */
public class ResourceInfoActivity extends BaseActivity implements ResourceInfoFragment.ResourceInfoListener {
    public static final String EXTRA_RESERVATION_INFO = "EXTRA_RESERVATION_INFO";

    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";
    private static final String KEY_RESERVATION_INFO = "KEY_RESERVATION_INFO";

    private ResourceReservationResponse resource;

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // Only first creation builds the fragment. After recreation the fragment manager restores
        // the existing one, and only the record field is reloaded.
        if (savedInstanceState == null) {
            resource = (ResourceReservationResponse)getIntent().getSerializableExtra(EXTRA_RESERVATION_INFO);
            replaceResourceInfoFragment(resource);
        } else {
            resource = (ResourceReservationResponse)savedInstanceState.getSerializable(KEY_RESERVATION_INFO);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_RESERVATION_INFO, resource);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; any other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResourceInfoClose() {
        finish();
    }

    /**
     * 주 컨텐츠 영역의 Fragment 교체
     */
    private void replaceContentFragment(@NonNull Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.layout_content, fragment, TAG_CONTENT_FRAGMENT);
        fragmentTransaction.commit();
    }

    /**
     * 예약 정보 Fragment로 대체
     */
    private void replaceResourceInfoFragment(ResourceReservationResponse resource) {
        // The record goes to the fragment as given, so a missing extra reaches it as null.
        replaceContentFragment(ResourceInfoFragment.newInstance(resource));
    }

}
