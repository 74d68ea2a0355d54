/*
 * Shows one resource reservation, identified by seq, in the shared sub layout and reports back
 * whether it changed. The seq value and a changed flag are saved across recreation. The fragment
 * can swap in another reservation through onResourceDetailReplace, or mark a change through
 * onResourceDetailChanged, which closes the screen. finish returns RESULT_OK with the current seq
 * only when changed is set; otherwise the caller gets the default canceled result.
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
import com.zentetor.share.fragment.ResourceDetailFragment;

/**
 * 자원예약 상세화면
 *
 */

public class ResourceDetailActivity extends BaseActivity implements ResourceDetailFragment.ResourceDetailListener {
    public static final String EXTRA_SEQ = "EXTRA_SEQ";

    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    private static final String KEY_SEQ = "KEY_SEQ";
    private static final String KEY_CHANGED = "KEY_CHANGED";

    private String seq;
    private boolean changed;    // 변경하고 나갔는지 여부

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // Only first creation builds the fragment; on recreation the restored fragment stays and
        // only seq and changed are reloaded.
        if (savedInstanceState == null) {
            seq = getIntent().getStringExtra(EXTRA_SEQ);
            changed = false;
            replaceResourceDetailFragment(seq);
        } else {
            seq = savedInstanceState.getString(KEY_SEQ);
            changed = savedInstanceState.getBoolean(KEY_CHANGED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_SEQ, seq);
        outState.putBoolean(KEY_CHANGED, changed);
    }

    @Override
    public void finish() {
        // The intent is built on every finish but attached only when changed is true. On an
        // unchanged exit it is dropped.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SEQ, seq);
        if (changed) {
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through finish, so the same result rule applies there.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResourceDetailReplace(String seq) {
        // Updating seq first keeps the saved state and the returned seq pointing at the
        // reservation now shown. The changed flag is left as it was.
        this.seq = seq;
        replaceResourceDetailFragment(seq);
    }

    @Override
    public void onResourceDetailChanged(String seq) {
        // The flag must be set before finish, which reads it to decide whether to report
        // RESULT_OK.
        this.changed = true;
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
     * 자원예약 상세화면 Fragment로 대체
     */
    private void replaceResourceDetailFragment(String seq) {
        replaceContentFragment(ResourceDetailFragment.newInstance(seq));
    }

}
