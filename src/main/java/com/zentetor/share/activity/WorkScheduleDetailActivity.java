/*
 * Shows the detail of one schedule entry. A first start reads the work id and template from the
 * Intent and puts a WorkScheduleDetailFragment into the content container, while a recreation
 * reloads the pair from saved state under the KEY_ names and keeps the restored fragment. The
 * fragment's edit and remove callbacks both end the screen with RESULT_OK and an Intent carrying
 * the id and template the fragment handed over, so both results carry the same extras. The Up
 * button closes the screen without this class calling setResult.
 */
package com.zentetor.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.WorkScheduleDetailFragment;

public class WorkScheduleDetailActivity extends BaseActivity implements WorkScheduleDetailFragment.WorkScheduleDetailListener {

    // 전달
    public final static String EXTRA_WORK_ID = "EXTRA_WORK_ID";
    /**
     * EXTRA_ names are used for the launch and result Intents.
     */
    public final static String EXTRA_TEMPLATE = "EXTRA_TEMPLATE";

    private String workId;
    private String template;

    // 저장
    public final static String KEY_WORK_ID = "KEY_WORK_ID";
    /**
     * KEY_ names are used only for the saved-state Bundle, kept apart from the Intent extra names.
     */
    public final static String KEY_TEMPLATE = "KEY_TEMPLATE";

    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // With no saved state this is a first creation, so the fragment is created here; on
        // recreation the fragment manager brings back the previous fragment on its own.
        if (savedInstanceState == null) {
            workId = getIntent().getStringExtra(EXTRA_WORK_ID);
            template = getIntent().getStringExtra(EXTRA_TEMPLATE);
            replaceWorkScheduleDetailFragment(workId, template);
        }
        else {
            workId = savedInstanceState.getString(KEY_WORK_ID);
            template = savedInstanceState.getString(KEY_TEMPLATE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // workId goes in through putSerializable; a String is Serializable, so the getString call
        // in onCreateAfter reads the same entry back as a String.
        outState.putSerializable(KEY_WORK_ID, workId);
        outState.putString(KEY_TEMPLATE, template);
    }

//region WorkScheduleDetailFragment.WorkScheduleDetailListener

    @Override
    public void onWorkScheduleDetailEdit(String workId, String template) {
        // The parameters shadow the fields, so the result carries the values the fragment passed
        // rather than the ones read at launch.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_WORK_ID, workId);
        intent.putExtra(EXTRA_TEMPLATE, template);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds the same result as the edit callback: RESULT_OK with id and template, then finish.
     */
    @Override
    public void onWorkScheduleDetailRemove(String workId, String template) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_WORK_ID, workId);
        intent.putExtra(EXTRA_TEMPLATE, template);

        setResult(RESULT_OK, intent);
        finish();
    }

//endregion //WorkScheduleDetailFragment.WorkScheduleDetailListener

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the Up/Home item of the action bar; returning true marks it
            // handled so the superclass does not process it too.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

//region 컨텐츠 Fragment

    private void replaceContentFragment(@NonNull Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_content, fragment, TAG_CONTENT_FRAGMENT);
        // commit schedules the transaction to run later on the main thread rather than running it
        // at once.
        transaction.commit();
    }

//endregion //컨텐츠 Fragment

//region WorkScheduleDetailFragment

    ////////////////////////////////////////
    //    WorkScheduleDetailFragment
    ///////////////////////////////////////

    private void replaceWorkScheduleDetailFragment(String workId, String template) {
        replaceContentFragment(WorkScheduleDetailFragment.newInstance(workId, template));
    }

//endregion //WorkScheduleDetailFragment
}
