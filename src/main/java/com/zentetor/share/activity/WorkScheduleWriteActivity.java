/*
 * Hosts the schedule-writing screen. A fresh start reads the work id, template and a Calendar date
 * from the launching Intent and hands all three to WorkScheduleWriteFragment.newInstance, which
 * fills the content container. On recreation only the work id and template are read back from
 * saved state, and the fragment manager restores the existing fragment. When the fragment reports
 * a send, the activity returns RESULT_OK with the id and template and finishes.
 */
package com.zentetor.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.zentetor.api.request.WorkEditRequest;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.WorkScheduleWriteFragment;

import java.util.Calendar;

public class WorkScheduleWriteActivity extends BaseActivity implements WorkScheduleWriteFragment.WorkScheduleWriteListener {

    public final static String EXTRA_WORK_ID = "EXTRA_WORK_ID";
    public final static String EXTRA_TEMPLATE = "EXTRA_TEMPLATE";
    public final static String EXTRA_DATE = "EXTRA_DATE";

    private String workId;
    private String template;
    /**
     * Read from the Intent only on a fresh start and used only to build the fragment.
     */
    private Calendar date;

    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // The fragment is created only on first creation; after recreation the restored fragment
        // stays in place.
        if (savedInstanceState == null) {
            // 인자
            workId = getIntent().getStringExtra(EXTRA_WORK_ID);
            template = getIntent().getStringExtra(EXTRA_TEMPLATE);
            // getSerializableExtra returns null when the extra is missing, and casting null
            // succeeds, so the fragment then receives a null date.
            date = (Calendar) getIntent().getSerializableExtra(EXTRA_DATE);

            // 컨텐츠 Fragment
            replaceWorkScheduleWriteFragment();
        }
        else {
            workId = savedInstanceState.getString(EXTRA_WORK_ID);
            template = savedInstanceState.getString(EXTRA_TEMPLATE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 현재 인자들
        outState.putString(EXTRA_WORK_ID, workId);
        // Only the id and template are written here, under the same names used for the Intent
        // extras.
        outState.putString(EXTRA_TEMPLATE, template);
    }

//region WorkScheduleWriteFragment.WorkScheduleWriteListener

    @Override
    public void onWorkScheduleWriteSend(WorkEditRequest request) {
        // The result repeats the id and template from launch; the request argument is not copied
        // into it.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_WORK_ID, workId);
        intent.putExtra(EXTRA_TEMPLATE, template);

        setResult(RESULT_OK, intent);
        finish();
    }

//endregion //WorkScheduleWriteFragment.WorkScheduleWriteListener

//region 컨텐츠 Fragment

    private void replaceContentFragment(@NonNull Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_content, fragment, TAG_CONTENT_FRAGMENT);
        transaction.commit();
    }

//endregion //컨텐츠 Fragment

//region WorkScheduleWriteFragment

    ////////////////////////////////////////
    //    WorkScheduleWriteFragment
    ///////////////////////////////////////

    private void replaceWorkScheduleWriteFragment() {
        // Reads the fields, so it must run after they are filled from the Intent.
        replaceContentFragment(WorkScheduleWriteFragment.newInstance(workId, template, date));
    }

//endregion //WorkScheduleWriteFragment
}
