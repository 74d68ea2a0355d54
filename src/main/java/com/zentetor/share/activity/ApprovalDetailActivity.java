/*
 * Hosts one ApprovalDetailFragment inside layout_content of activity_sub, driven by an approval
 * box and an approval id. On first creation both come from the launching intent. After recreation
 * they come from the saved bundle. The fragment talks back through ApprovalDetailListener: a
 * replace request stores the new pair and swaps in a new fragment, and a completed approval sets
 * RESULT_OK and closes the screen.
 */
package com.zentetor.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zentetor.api.response.ApprovalBoxResponse;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.ApprovalDetailFragment;

/**
 * 전자결재 상세 액티비티
 */
public class ApprovalDetailActivity extends BaseActivity implements ApprovalDetailFragment.ApprovalDetailListener {

    /**
     * Tag under which the hosted fragment is registered with the FragmentManager.
     */
    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    /**
     * EXTRA_ keys name values in the launching intent. The KEY_ constants below name the same
     * values in the saved-instance bundle.
     */
    public static final String EXTRA_APPROVAL_BOX = "EXTRA_APPROVAL_BOX";
    public static final String EXTRA_APPROVAL_ID = "EXTRA_APPROVAL_ID";

    private static final String KEY_APPROVAL_BOX = "KEY_APPROVAL_BOX";
    private static final String KEY_APPROVAL_ID = "KEY_APPROVAL_ID";

    private ApprovalBoxResponse approvalBox;
    private String approvalId;

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // A fragment is created only on a fresh start. After recreation the FragmentManager
        // restores the earlier fragment itself, and replacing it again would drop that fragment's
        // restored state.
        if (savedInstanceState == null) {
            approvalBox = (ApprovalBoxResponse) getIntent().getSerializableExtra(EXTRA_APPROVAL_BOX);
            approvalId = getIntent().getStringExtra(EXTRA_APPROVAL_ID);

            // Fragment 초기화
            replaceApprovalDetailFragment(approvalBox, approvalId);
        } else {

            // Only the fields are restored here, so onSaveInstanceState and later callbacks see
            // the same box and id as before recreation.
            approvalBox = (ApprovalBoxResponse) savedInstanceState.getSerializable(KEY_APPROVAL_BOX);
            approvalId = savedInstanceState.getString(KEY_APPROVAL_ID);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_APPROVAL_BOX, approvalBox);
        outState.putString(KEY_APPROVAL_ID, approvalId);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_APPROVAL_BOX, approvalBox);
        intent.putExtra(EXTRA_APPROVAL_ID, approvalId);
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the toolbar's Up button. It closes the screen, and returning true
        // marks the item as handled.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onApprovalDetailReplace(ApprovalBoxResponse approvalBox, String approvalId) {
        // The fields are updated before the swap, so a state save after this point records the
        // item now shown.
        this.approvalBox = approvalBox;
        this.approvalId = approvalId;

        replaceApprovalDetailFragment(approvalBox, approvalId);
    }

    @Override
    public void onApprovalDetailComplete(boolean approved, String message) {
        // When approved is false nothing happens: the screen stays open and no result is set.
        if (approved == true) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Content Fragment 교체
     * @param newFragment New Fragment Instance
     */
    private void replaceContentFragment(@NonNull Fragment newFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever fragment is in layout_content and adds the new one under the
        // shared tag, so the container only ever holds this tag's latest fragment.
        ft.replace(R.id.layout_content, newFragment, TAG_CONTENT_FRAGMENT);
        // commit only schedules the transaction on the main thread. Committing after the
        // activity's state has been saved throws IllegalStateException.
        ft.commit();
    }

    /**
     * ApprovalDetailFragment 교체 Wrapper
     * @param approvalBox ApprovalBox
     * @param approvalId Approval Id
     */
    private void replaceApprovalDetailFragment(ApprovalBoxResponse approvalBox, String approvalId) {
        Fragment approvalDetailFragment = ApprovalDetailFragment.newInstance(approvalBox, approvalId);
        replaceContentFragment(approvalDetailFragment);
    }
}
