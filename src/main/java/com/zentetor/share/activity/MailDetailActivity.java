/*
 * Hosts a MailDetailFragment in one content container and records what the user did to the mail:
 * read state, flag state, removal and a move to another mailbox. A fresh start reads the mailbox,
 * mail ID, offset and search or filter criteria from the launching intent and adds the fragment.
 * After recreation only the mailbox, ID, offset and recorded changes are restored, and no new
 * fragment is added. Each finish call returns these values with RESULT_OK, and the fragment
 * updates them through the MailDetailListener callbacks.
 */
package com.zentetor.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.MailDetailFragment;

import java.util.Date;

public class MailDetailActivity extends BaseActivity implements MailDetailFragment.MailDetailListener {

    /**
     * The first three are read from the launching intent; all seven are written into the result in
     * finish.
     */
    public final static String EXTRA_MAIL_BOX = "EXTRA_MAIL_BOX";
    public final static String EXTRA_MAIL_ID = "EXTRA_MAIL_ID";
    public final static String EXTRA_OFFSET = "EXTRA_OFFSET";
    public final static String EXTRA_IS_READ = "EXTRA_IS_READ";
    public final static String EXTRA_IS_FLAG = "EXTRA_IS_FLAG";
    public final static String EXTRA_IS_REMOVE_STATES = "EXTRA_IS_REMOVE_STATES";
    public final static String EXTRA_MOVE_MAILBOX  = "EXTRA_MOVE_MAILBOX";

    /**
     * Search and filter keys read only on a fresh start; the values go straight to the fragment
     * and are not kept across recreation.
     */
    private static final String EXTRA_SEARCH_FROM = "EXTRA_SEARCH_FROM";
    private static final String EXTRA_SEARCH_TO = "EXTRA_SEARCH_TO";
    private static final String EXTRA_SEARCH_TYPE = "EXTRA_SEARCH_TYPE";
    private static final String EXTRA_SEARCH_VALUE = "EXTRA_SEARCH_VALUE";
    private static final String EXTRA_FILTER_UNREAD = "EXTRA_FILTER_UNREAD";
    private static final String EXTRA_FILTER_FLAG = "EXTRA_FILTER_FLAG";
    private static final String EXTRA_FILTER_TODAY = "EXTRA_FILTER_TODAY";

    private static final String KEY_MAIL_BOX = "KEY_MAIL_BOX";
    private static final String KEY_MAIL_ID = "KEY_MAIL_ID";
    private static final String KEY_OFFSET = "KEY_OFFSET";
    private static final String KEY_IS_READ = "KEY_IS_READ";
    private static final String KEY_IS_FLAG = "KEY_IS_FLAG";
    private static final String KEY_IS_REMOVE_STATES = "KEY_IS_REMOVE_STATES";
    private static final String KEY_MOVE_MAILBOX = "KEY_MOVE_MAILBOX";

    private MailBoxResponse mailBox;
    private String mailId;
    private int offset;
    /**
     * Null until the fragment reports a change, and returned as null when none was reported.
     */
    private Boolean isRead;
    private Boolean isFlag;
    private Boolean isRemoveStates;
    private MailBoxResponse moveMailBox;


    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {

        // After recreation no fragment is added here; the fragment manager restores the one
        // already there.
        if (savedInstanceState == null) {
            this.mailBox = (MailBoxResponse) getIntent().getSerializableExtra(EXTRA_MAIL_BOX);
            this.mailId = getIntent().getStringExtra(EXTRA_MAIL_ID);
            // -1 when the launching intent has no offset.
            this.offset = getIntent().getIntExtra(EXTRA_OFFSET, -1);

            Date searchFrom = (Date) getIntent().getSerializableExtra(EXTRA_SEARCH_FROM);
            Date searchTo = (Date) getIntent().getSerializableExtra(EXTRA_SEARCH_TO);
            String searchType = getIntent().getStringExtra(EXTRA_SEARCH_TYPE);
            String searchValue = getIntent().getStringExtra(EXTRA_SEARCH_VALUE);
            boolean unread = getIntent().getBooleanExtra(EXTRA_FILTER_UNREAD, false);
            boolean flag = getIntent().getBooleanExtra(EXTRA_FILTER_FLAG, false);
            boolean today = getIntent().getBooleanExtra(EXTRA_FILTER_TODAY, false);
            replaceMailDetailFragment(mailBox, mailId, offset, searchFrom, searchTo, searchType, searchValue, unread, flag, today);
        } else {
            this.mailBox = (MailBoxResponse) savedInstanceState.getSerializable(KEY_MAIL_BOX);
            this.mailId = savedInstanceState.getString(KEY_MAIL_ID);
            this.offset = savedInstanceState.getInt(KEY_OFFSET, -1);
            this.isRead = (Boolean) savedInstanceState.getSerializable(KEY_IS_READ);
            this.isFlag = (Boolean) savedInstanceState.getSerializable(KEY_IS_FLAG);
            this.isRemoveStates = (Boolean) savedInstanceState.getSerializable(KEY_IS_REMOVE_STATES);
            this.moveMailBox = (MailBoxResponse) savedInstanceState.getSerializable(KEY_MOVE_MAILBOX);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_MAIL_BOX, mailBox);
        outState.putString(KEY_MAIL_ID, mailId);
        outState.putInt(KEY_OFFSET, offset);
        outState.putSerializable(KEY_IS_READ, isRead);
        outState.putSerializable(KEY_IS_FLAG, isFlag);
        outState.putSerializable(KEY_IS_REMOVE_STATES, isRemoveStates);
        outState.putSerializable(KEY_MOVE_MAILBOX, moveMailBox);
    }

    @Override
    public void finish() {
        // Built on each finish, including fields that are still null.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MAIL_BOX, mailBox);
        intent.putExtra(EXTRA_MAIL_ID, mailId);
        intent.putExtra(EXTRA_OFFSET, offset);
        intent.putExtra(EXTRA_IS_READ, isRead);
        intent.putExtra(EXTRA_IS_FLAG, isFlag);
        intent.putExtra(EXTRA_IS_REMOVE_STATES, isRemoveStates);
        intent.putExtra(EXTRA_MOVE_MAILBOX, moveMailBox);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        // The home button goes through the overridden finish, so the result is set there too.
        if (itemID == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMailDetailReplace(MailBoxResponse mailBox, String mailId, int offset) {
        // Switching mail passes only mailbox, ID and offset, not the search criteria. The recorded
        // read, flag, remove and move values are not reset, so they carry over to the new mail.
        this.mailBox = mailBox;
        this.mailId = mailId;
        this.offset = offset;
        replaceMailDetailFragment(mailBox, mailId, offset);
    }

    @Override
    public void onMailDetailRead(String mailId, boolean isRead) {
        // Only the last reported value is kept, and the result pairs it with the current mailId
        // field.
        this.isRead = isRead;
    }

    @Override
    public void onMailDetailFlag(String mailId, boolean isFlag) {
        this.isFlag = isFlag;
    }

    @Override
    public void onMailDetailRemove(String mailId, boolean isRemoveStates) {
        // Removal ends the screen at once and returns the result.
        this.isRemoveStates = isRemoveStates;
        finish();
    }

    @Override
    public void onMailDetailMove(String mailId, MailBoxResponse moveMailBox) {
        this.moveMailBox = moveMailBox;
    }

    @Override
    public void onMailDetailDone() {
        finish();
    }

    /**
     * Each replace swaps out whatever fragment sits in layout_content under this tag.
     */
    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    private void replaceContentFragment(@NonNull Fragment contentFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.layout_content, contentFragment, TAG_CONTENT_FRAGMENT);
        transaction.commit();
    }

    private void replaceMailDetailFragment(MailBoxResponse mailBox, String mailId, int offset) {
        MailDetailFragment fragment = MailDetailFragment.newInstance(mailBox, mailId, offset);
        replaceContentFragment(fragment);
    }

    /**
     * Overload with search and filter criteria, used only on a fresh start.
     */
    private void replaceMailDetailFragment(MailBoxResponse mailBox, String mailId, int offset,
                                           Date searchFrom, Date searchTo, String searchType, String searchValue,
                                           boolean unread, boolean flag, boolean today) {
        MailDetailFragment fragment = MailDetailFragment.newInstance(mailBox, mailId, offset, searchFrom, searchTo,
                searchType, searchValue, unread, flag, today);
        replaceContentFragment(fragment);
    }
}
