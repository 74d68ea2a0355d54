/*
 * Shows a yes/no dialog whose title and message come from its arguments and reports the choice to
 * the ConfirmDialogListener given to newInstance. Answers come only from the layout's own buttons,
 * each of which reports and then closes the dialog.
 */
package com.zentetor.share.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentetor.common.R;

public class ConfirmDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    private ConfirmDialogListener listener;

    /**
     * Title and message go into the arguments and survive recreation; the listener is set only as
     * a field.
     */
    public static ConfirmDialogFragment newInstance(String title,
                                                    String message,
                                                    @NonNull ConfirmDialogListener listener) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);

        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public interface ConfirmDialogListener {
        void onConfirmDialogCallback(boolean positive); // 동의 여부
    }

    // <editor-fold desc="4. Views">

    private TextView titleText, messageText;
    private Button noButton, yesButton;

    // </editor-fold>

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener (kept only in a field), so it closes.
        if (listener == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the view becomes the dialog's content through the
        // builder.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm, null);

        titleText = view.findViewById(R.id.text_title);
        messageText = view.findViewById(R.id.text_message);
        noButton = view.findViewById(R.id.button_no);
        yesButton = view.findViewById(R.id.button_yes);

        titleText.setText(getArguments().getString(ARG_TITLE));
        messageText.setText(getArguments().getString(ARG_MESSAGE));

        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);

        // The layout's own buttons are used instead of builder buttons, so the dialog has no
        // positive or negative button of its own.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(view);

        return builder.create();
    }

    // <editor-fold desc="7. Event">

    @Override
    public void onClick(View v) {
        // No reports false and yes reports true, each before dismissing; closing the dialog
        // another way, such as with back, calls no listener method here.
        if (v == noButton) {
            listener.onConfirmDialogCallback(false);
            dismiss();

        } else if (v == yesButton) {
            listener.onConfirmDialogCallback(true);
            dismiss();
        }
    }

    // </editor-fold>

}
