/*
 * Hosts the task-writing screen. On a fresh start it reads the work id and template from the
 * launching Intent and places a WorkTaskWriteFragment built from them into the content container.
 * On recreation it takes both values from saved state and keeps the restored fragment. When the
 * fragment reports a send, the activity returns RESULT_OK with the same id and template and
 * finishes.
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
import com.zentetor.share.fragment.WorkTaskWriteFragment;

public class WorkTaskWriteActivity extends BaseActivity implements WorkTaskWriteFragment.WorkTaskWriteListener {

    public final static String EXTRA_WORK_ID = "EXTRA_WORK_ID";
    /**
     * Shared names for the Intent extras, the saved-state entries and the result extras.
     */
    public final static String EXTRA_TEMPLATE = "EXTRA_TEMPLATE";

    private String workId;
    private String template;

    /**
     * Tag for the single fragment held in the content container.
     */
    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // Building the fragment only here prevents a second replace after recreation from swapping
        // out the fragment the manager restored.
        if (savedInstanceState == null) {
            // 인자
            workId = getIntent().getStringExtra(EXTRA_WORK_ID);
            template = getIntent().getStringExtra(EXTRA_TEMPLATE);

            // 컨텐츠 Fragment
            replaceWorkTaskWriteFragment();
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
        outState.putString(EXTRA_TEMPLATE, template);
    }

//region WorkTaskWriteFragment.WorkTaskWriteListener

    @Override
    public void onWorkTaskWriteSend(WorkEditRequest request) {
        // Only the launch id and template go back to the caller; the request argument is not
        // included.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_WORK_ID, workId);
        intent.putExtra(EXTRA_TEMPLATE, template);

        setResult(RESULT_OK, intent);
        finish();
    }

//endregion //WorkTaskWriteFragment.WorkTaskWriteListener

//region 컨텐츠 Fragment

    private void replaceContentFragment(@NonNull Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace clears any fragment already in layout_content before adding this one.
        transaction.replace(R.id.layout_content, fragment, TAG_CONTENT_FRAGMENT);
        transaction.commit();
    }

//endregion //컨텐츠 Fragment

//region WorkTaskWriteFragment

    ////////////////////////////////////////
    //    WorkTaskWriteFragment
    ///////////////////////////////////////

    private void replaceWorkTaskWriteFragment() {
        replaceContentFragment(WorkTaskWriteFragment.newInstance(workId, template));
    }

//endregion //WorkTaskWriteFragment
}
