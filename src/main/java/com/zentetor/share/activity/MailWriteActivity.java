/*
 * Hosts the mail-writing fragment in the shared sub layout and closes the screen when the fragment
 * reports a send. On first creation it reads the write mode, address, mail id and offset from the
 * launch intent and passes them to MailWriteFragment.newInstance. The fragment runs the compose
 * flow itself and calls back through MailWriteListener.
 */
package com.zentetor.share.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zentetor.api.request.MailSendRequest;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.MailWriteFragment;

/**
 * 내부 쪽지 쓰기
 */
public class MailWriteActivity extends BaseActivity implements MailWriteFragment.MailWriteListener {
    public static final String EXTRA_WRITE_MODE = "EXTRA_WRITE_MODE";
    public static final String EXTRA_MAIL_ADDRESS = "EXTRA_MAIL_ADDRESS";
    /**
     * The key string differs from the constant's name, so senders and this class must both use the
     * constant rather than a literal.
     */
    public static final String EXTRA_MAIL_ID = "EXTRA_APPROVAL_ID";
    public static final String EXTRA_OFFSET = "EXTRA_OFFSET";

    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    private MailWriteFragment.WriteMode writeMode;
    private AddressResponse address;
    private String mailId;
    private int offset;

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // Fields are read and the fragment is built only when there is no saved state. On
        // recreation the fragment manager restores the tagged fragment itself, so building a new
        // one would replace the restored one.
        if (savedInstanceState == null) {
            writeMode = (MailWriteFragment.WriteMode) getIntent().getSerializableExtra(EXTRA_WRITE_MODE);
            address = (AddressResponse) getIntent().getSerializableExtra(EXTRA_MAIL_ADDRESS);
            mailId = getIntent().getStringExtra(EXTRA_MAIL_ID);
            // A missing offset extra reads as 0.
            offset = getIntent().getIntExtra(EXTRA_OFFSET, 0);

            replaceMailWriteFragment(address, mailId, offset);
        }
    }

    @Override
    public void onMailWriteSend(MailSendRequest req) {
        // Closes without calling setResult, so the caller receives the default canceled result.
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
     * 쪽지쓰기 Fragment로 대체
     */
    private void replaceMailWriteFragment(AddressResponse address, String mailId, int offset) {
        // writeMode comes from the field, which onCreateAfter assigns before this call, while the
        // other values arrive as arguments.
        replaceContentFragment(MailWriteFragment.newInstance(writeMode, address, mailId, offset));
    }

}
