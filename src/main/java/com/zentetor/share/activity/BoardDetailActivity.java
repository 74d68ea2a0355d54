/*
 * Hosts one BoardDetailFragment inside layout_content of activity_sub, chosen by a board kind, a
 * board type and a board id. These come from the launching intent on first creation and from the
 * saved bundle after recreation. The fragment can ask to show another post through
 * BoardDetailListener. The fields always hold the last board shown, and finish returns them to the
 * caller with RESULT_OK.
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

import com.zentetor.api.response.BoardKindResponse;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseActivity;
import com.zentetor.share.fragment.BoardDetailFragment;

/**
 * 게시판 상세 액티비티
 */
public class BoardDetailActivity extends BaseActivity implements BoardDetailFragment.BoardDetailListener {

    /**
     * Tag under which the hosted fragment is registered with the FragmentManager.
     */
    private final String TAG_CONTENT_FRAGMENT = "TAG_CONTENT_FRAGMENT";

    /**
     * Intent extra keys used both for launching this screen and for the result intent built in
     * finish.
     */
    public static final String EXTRA_BOARD_KIND = "EXTRA_BOARD_KIND";
    public static final String EXTRA_BOARD_TYPE = "EXTRA_BOARD_TYPE";
    public static final String EXTRA_BOARD_ID = "EXTRA_BOARD_ID";

    /**
     * Bundle keys for the same three values across recreation.
     */
    private static final String KEY_BOARD_KIND = "KEY_BOARD_KIND";
    private static final String KEY_BOARD_TYPE = "KEY_BOARD_TYPE";
    private static final String KEY_BOARD_ID = "KEY_BOARD_ID";

    private BoardKindResponse boardKind;
    private String boardType;
    private String boardId;

    @Override
    public void onCreateBefore(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sub);
    }

    @Override
    public void onCreateAfter(Bundle savedInstanceState) {
        // A new fragment is added only when there is no saved state. On recreation the
        // FragmentManager brings back the existing fragment, so only the fields are reloaded.
        if (savedInstanceState == null) {
            boardKind = (BoardKindResponse) getIntent().getSerializableExtra(EXTRA_BOARD_KIND);
            boardType = getIntent().getStringExtra(EXTRA_BOARD_TYPE);
            boardId = getIntent().getStringExtra(EXTRA_BOARD_ID);

            // Fragment 초기화
            replaceBoardDetailFragment(boardKind, boardType, boardId);
        } else {
            // Restoring the fields keeps the result intent built in finish correct after a
            // rotation or process restore.
            boardKind = (BoardKindResponse) savedInstanceState.getSerializable(KEY_BOARD_KIND);
            boardType = savedInstanceState.getString(KEY_BOARD_TYPE);
            boardId = savedInstanceState.getString(KEY_BOARD_ID);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_BOARD_KIND, boardKind);
        outState.putString(KEY_BOARD_TYPE, boardType);
        outState.putString(KEY_BOARD_ID, boardId);
    }

    @Override
    public void finish() {
        // Every way of leaving, whether Up, back or a direct call, runs through here. The caller
        // therefore always gets RESULT_OK with the board shown last, which may differ from the one
        // it launched if onBoardDetailReplace ran.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_BOARD_KIND, boardKind);
        intent.putExtra(EXTRA_BOARD_TYPE, boardType);
        intent.putExtra(EXTRA_BOARD_ID, boardId);
        // The result must be set before super.finish, because the result is delivered when the
        // activity finishes.
        setResult(Activity.RESULT_OK, intent);

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's Up button routes through finish, so it returns the same result intent as
        // the back key.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBoardDetailReplace(BoardKindResponse boardKind, String boardType, String boardId) {
        // All three fields are overwritten before the swap, so both a later state save and the
        // result intent reflect the new board.
        this.boardKind = boardKind;
        this.boardType = boardType;
        this.boardId = boardId;

        replaceBoardDetailFragment(boardKind, boardType, boardId);
    }

    /**
     * Content Fragment 교체
     * @param newFragment New Fragment Instance
     */
    private void replaceContentFragment(@NonNull Fragment newFragment) {
        // replace removes the current fragment in layout_content and adds the new one under the
        // shared tag.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout_content, newFragment, TAG_CONTENT_FRAGMENT);
        // commit is asynchronous and throws IllegalStateException if it runs after the state has
        // been saved.
        ft.commit();
    }

    /**
     * BoardDetailFragment 교체 Wrapper
     * @param boardKind  Board Kind
     * @param boardType Board Type
     * @param boardId Board Id
     */
    private void replaceBoardDetailFragment(BoardKindResponse boardKind, String boardType, String boardId) {
        // The factory is chosen by whether boardKind is present. With a null boardKind the
        // fragment is built from boardType and boardId. Otherwise it is built from boardKind and
        // boardId, and boardType is not passed on.
        Fragment boardDetailFragment = (boardKind == null) ?
                BoardDetailFragment.newInstance(boardType, boardId) :
                BoardDetailFragment.newInstance(boardKind, boardId);
        replaceContentFragment(boardDetailFragment);
    }
}
