/*
 * Shows a dialog with a title, a scrolling list of strings and an OK button that closes it. The
 * title and texts travel in the fragment arguments, so a recreated dialog can show them again.
 * onCreateDialog inflates the layout, keeps its views and wraps them in an AlertDialog.
 * onActivityCreated then puts the title in the header and binds the texts to a list adapter.
 */
package com.zentetor.share.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentetor.common.R;
import com.zentetor.share.adapter.TextListRecyclerAdapter;
import com.zentetor.share.base.BaseDialogFragment;

public class TextListDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_TEXTS = "ARG_TEXTS";

    private TextView headerLayout;
    private RecyclerView textRecyclerView;
    private Button okButton;

    /**
     * Both values are stored only in the arguments; onActivityCreated reads them back from there.
     */
    public static TextListDialogFragment newInstance(String title, String[] texts) {
        TextListDialogFragment fragment = new TextListDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_TEXTS, texts);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view;
        // No parent is given because the AlertDialog supplies the container once the view is set
        // on the builder.
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_list, null);

        headerLayout = view.findViewById(R.id.layout_header);
        textRecyclerView = view.findViewById(R.id.list_text);
        okButton = view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateDialog, so the header and list views found there are already
        // assigned. A recreated dialog has new views, so they are filled from the arguments too.
        String title = getArguments().getString(ARG_TITLE);
        headerLayout.setText(title);
        String[] texts = getArguments().getStringArray(ARG_TEXTS);
        TextListRecyclerAdapter adapter = new TextListRecyclerAdapter(texts);
        textRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Only okButton registers this listener, so any click on it closes the dialog.
        if (v == okButton) {
            dismiss();
        }
    }
}
