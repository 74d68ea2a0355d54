/*
 * Hosts the organization-chart fragment and carries three recipient sets, to, cc and bcc, between
 * the caller, the fragment and the returned result. The sets come from the launch intent on first
 * creation or from the saved bundle after recreation, and onSaveInstanceState writes them back.
 * Each call to finish, including the one made from onOrganSelected, returns them with RESULT_OK.
 * LinkedHashSet keeps insertion order and holds each address only once, as judged by
 * MailAddressResponse equality.
 */
package com.zentetor.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zentetor.api.response.MailAddressResponse;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.OrganFragment;

import java.util.LinkedHashSet;

/**
 * 조직도
 *
 */

public class OrganActivity extends BaseActivity implements OrganFragment.OrganListener {
    /**
     * Read straight from the launch intent when the fragment is built; it is false when absent.
     */
    public static final String EXTRA_CHOICE_USER = "EXTRA_CHOICE_USER";
    public static final String EXTRA_TO = "EXTRA_TO";
    public static final String EXTRA_CC = "EXTRA_CC";
    public static final String EXTRA_BCC = "EXTRA_BCC";

    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";
    public static final String KEY_TO = "KEY_TO";
    public static final String KEY_CC = "KEY_CC";
    public static final String KEY_BCC = "KEY_BCC";

    /**
     * Any of the three sets is null if the caller omitted that extra. A null set is then saved and
     * returned as null.
     */
    private LinkedHashSet<MailAddressResponse> toSet;
    private LinkedHashSet<MailAddressResponse> ccSet;
    private LinkedHashSet<MailAddressResponse> bccSet;

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // Only first creation builds the fragment. After recreation just the sets are reloaded,
        // because the fragment manager restores the fragment it already holds.
        if (savedInstanceState == null) {
            toSet = (LinkedHashSet<MailAddressResponse>)getIntent().getSerializableExtra(EXTRA_TO);
            ccSet = (LinkedHashSet<MailAddressResponse>)getIntent().getSerializableExtra(EXTRA_CC);
            bccSet = (LinkedHashSet<MailAddressResponse>)getIntent().getSerializableExtra(EXTRA_BCC);

            replaceOrganFragment(toSet, ccSet, bccSet);
        } else {
            toSet = (LinkedHashSet<MailAddressResponse>)savedInstanceState.getSerializable(KEY_TO);
            ccSet = (LinkedHashSet<MailAddressResponse>)savedInstanceState.getSerializable(KEY_CC);
            bccSet = (LinkedHashSet<MailAddressResponse>)savedInstanceState.getSerializable(KEY_BCC);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_TO, toSet);
        outState.putSerializable(KEY_CC, ccSet);
        outState.putSerializable(KEY_BCC, bccSet);
    }

    @Override
    public void finish() {
        // Every call to finish reports RESULT_OK with the current sets, so the caller always gets
        // the three extras back.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TO, toSet);
        intent.putExtra(EXTRA_CC, ccSet);
        intent.putExtra(EXTRA_BCC, bccSet);
        setResult(RESULT_OK, intent);

        super.finish();
    }

    @Override
    public void onOrganSelected() {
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
     * 조직도 Fragment로 대체
     */
    private void replaceOrganFragment(LinkedHashSet<MailAddressResponse> toSet,
                                      LinkedHashSet<MailAddressResponse> ccSet,
                                      LinkedHashSet<MailAddressResponse> bccSet) {
        // EXTRA_CHOICE_USER is taken from the launch intent on each call, with false as the
        // default, and is not kept in a field.
        replaceContentFragment(OrganFragment.newInstance(getIntent().getBooleanExtra(EXTRA_CHOICE_USER, false), toSet, ccSet, bccSet));
    }
}
