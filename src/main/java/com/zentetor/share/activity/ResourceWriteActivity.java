/*
 * Hosts the reservation-writing fragment, seeded from four intent strings: area code, resource
 * code, start date-time and end date-time. The fragment signals a finished reservation through
 * onResourceWriteReserved, which sets the reserved flag and closes the screen. finish then reports
 * RESULT_OK with an empty intent. Any other exit, such as the toolbar home button, leaves the
 * default canceled result.
 */
package com.zentetor.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.ResourceWriteFragment;

/**
 * 자원예약 작성
 *
 */

public class ResourceWriteActivity extends BaseActivity implements ResourceWriteFragment.ResourceWriteListener {
    public static final String EXTRA_AREA_CODE = "EXTRA_AREA_CODE";
    public static final String EXTRA_RESOURCE_CODE = "EXTRA_RESOURCE_CODE";
    public static final String EXTRA_STARTDATE_TIME = "EXTRA_STARTDATE_TIME";
    public static final String EXTRA_ENDDATE_TIME = "EXTRA_ENDDATE_TIME";

    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    /**
     * Key under which the reserved flag is written to the saved-state bundle.
     */
    private static final String KEY_RESERVED = "KEY_RESERVED";

    private String areaCode;
    private String resourceCode;
    private String startdateTime;
    private String enddateTime;

    private boolean reserved;   // 예약했는지 여부

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // The four strings are read only on first creation, and only then do they go into the
        // fragment. After recreation these fields are not reloaded and stay null.
        if (savedInstanceState == null) {
            areaCode = getIntent().getStringExtra(EXTRA_AREA_CODE);
            resourceCode = getIntent().getStringExtra(EXTRA_RESOURCE_CODE);
            startdateTime = getIntent().getStringExtra(EXTRA_STARTDATE_TIME);
            enddateTime = getIntent().getStringExtra(EXTRA_ENDDATE_TIME);

            replaceResourceWriteFragment(areaCode, resourceCode, startdateTime, enddateTime);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_RESERVED, reserved);
    }

    @Override
    public void finish() {
        // The intent carries no extras. The caller learns only from the result code that a
        // reservation was made.
        Intent intent = new Intent();
        if (reserved) {
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResourceWriteReserved() {
        // The flag must be set before finish, which reads it to choose the result.
        reserved = true;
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
     * 자원예약 작성 Fragment로 대체
     */
    private void replaceResourceWriteFragment(String areaCode, String resourceCode, String startdateTime, String enddateTime) {
        replaceContentFragment(ResourceWriteFragment.newInstance(areaCode, resourceCode, startdateTime, enddateTime));
    }

}
