/*
 * Hosts the work-plan writing fragment for a work id and template value taken from the launch
 * intent. Both are saved across recreation under the same key names as the intent extras. When the
 * fragment reports a send, the activity returns RESULT_OK with its stored work id and template and
 * then closes. The request object itself is not passed back.
 */
package com.zentetor.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zentetor.api.request.WorkEditRequest;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.WorkPlanWriteFragment;

/**
 * 업무계획 작성 Activity
 *
 */

public class WorkPlanWriteActivity extends BaseActivity implements WorkPlanWriteFragment.WorkPlanWriteListener {
    public static final String EXTRA_WORK_ID = "EXTRA_WORK_ID";
    public static final String EXTRA_TEMPLATE = "EXTRA_TEMPLATE";

    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    private String workId;
    private String template;    // 업무구분

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // Only first creation builds the fragment. After recreation the fragment manager restores
        // it, and only the two fields are reloaded.
        if (savedInstanceState == null) {
            workId = getIntent().getStringExtra(EXTRA_WORK_ID);
            template = getIntent().getStringExtra(EXTRA_TEMPLATE);
            replaceWorkPlanWriteFragment();
        } else {
            workId = savedInstanceState.getString(EXTRA_WORK_ID);
            template = savedInstanceState.getString(EXTRA_TEMPLATE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_WORK_ID, workId);
        outState.putString(EXTRA_TEMPLATE, template);
    }

    @Override
    public void onWorkPlanWriteSend(WorkEditRequest req) {
        Intent intent = new Intent();
        // The returned values are the activity's fields, not values read from req, so they are the
        // ones the screen was opened or restored with.
        intent.putExtra(EXTRA_WORK_ID, workId);
        intent.putExtra(EXTRA_TEMPLATE, template);
        setResult(RESULT_OK, intent);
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
     * Reads the fields instead of taking arguments, so it must run after onCreateAfter has
     * assigned them.
     */
    private void replaceWorkPlanWriteFragment() {
        replaceContentFragment(WorkPlanWriteFragment.newInstance(workId, template));
    }

}
