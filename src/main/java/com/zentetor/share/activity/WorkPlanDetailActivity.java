/*
 * Shows one work plan, identified by a work id and a template value, in the shared sub layout.
 * Both values come from the launch intent on first creation and from the saved bundle after
 * recreation. When the fragment reports an edit or a removal, the activity returns RESULT_OK with
 * the work id and template the fragment passed, then closes. Leaving through the home button sets
 * no result.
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
import com.zentetor.share.fragment.WorkPlanDetailFragment;

/**
 * 업무계획 상세 Activity
 *
 */

public class WorkPlanDetailActivity extends BaseActivity implements WorkPlanDetailFragment.WorkPlanDetailListener {
    public static final String EXTRA_WORK_ID = "EXTRA_WORK_ID";
    public static final String EXTRA_TEMPLATE = "EXTRA_TEMPLATE";

    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    public static final String KEY_WORK_ID = "KEY_WORK_ID";
    public static final String KEY_TEMPLATE = "KEY_TEMPLATE";

    private String workId;
    private String template;   // 업무구분

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // Only first creation builds the fragment. On recreation only the two strings are
        // reloaded, because the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            workId = getIntent().getStringExtra(EXTRA_WORK_ID);
            template = getIntent().getStringExtra(EXTRA_TEMPLATE);

            replaceWorkPlanDetailFragment(workId, template);
        } else {
            workId = savedInstanceState.getString(KEY_WORK_ID);
            template = savedInstanceState.getString(KEY_TEMPLATE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // workId is stored with putSerializable and read back with getString. A String is
        // Serializable, so the same value comes back.
        outState.putSerializable(KEY_WORK_ID, workId);
        outState.putString(KEY_TEMPLATE, template);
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
    public void onWorkPlanDetailEdit(String workId, String template) {
        // The values returned are the ones the fragment passed in, not the activity's fields.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_WORK_ID, workId);
        intent.putExtra(EXTRA_TEMPLATE, template);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onWorkPlanDetailRemove(String workId, String template) {
        // Returns the same result code and extras as onWorkPlanDetailEdit.
        Intent intent = new Intent();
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
     * Builds the detail fragment from the work id and template and places it in layout_content
     * under the shared tag.
     */
    private void replaceWorkPlanDetailFragment(String workId, String template) {
        replaceContentFragment(WorkPlanDetailFragment.newInstance(workId, template));
    }

}
