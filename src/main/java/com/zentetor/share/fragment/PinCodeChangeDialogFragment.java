/*
 * Shows a dialog for a new PIN code and gives the login key from newInstance, together with the
 * typed code, to a listener, then closes. The OK button and the keyboard's done action both end in
 * done(). newInstance sets the listener directly. After the system recreates the dialog, onAttach
 * takes it back from the target fragment or the host activity.
 */
package com.zentetor.share.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.zentetor.share.util.PinCodeUtils;

public class PinCodeChangeDialogFragment extends AppCompatDialogFragment implements TextView.OnEditorActionListener, View.OnClickListener {

    private static final String ARG_LOGIN_KEY = "ARG_LOGIN_KEY";

    private PinCodeChangeDialogListener listener;

    private EditText pincodeEdit;
    private Button okButton;

    /**
     * The login key is kept in the arguments, which survive recreation. The listener field does
     * not survive, which is why onAttach looks for it again.
     */
    public static PinCodeChangeDialogFragment newInstance(String loginKey, @NonNull PinCodeChangeDialogListener listener) {
        PinCodeChangeDialogFragment fragment = new PinCodeChangeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_KEY, loginKey);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Recreated by the system, the dialog takes its listener back from the fragment or the
        // screen that showed it (each hands itself to newInstance).
        if (listener == null && getTargetFragment() instanceof PinCodeChangeDialogListener) {
            listener = (PinCodeChangeDialogListener) getTargetFragment();
        } else if (listener == null && context instanceof PinCodeChangeDialogListener) {
            listener = (PinCodeChangeDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pincode_change, null);
        this.pincodeEdit = view.findViewById(R.id.edit_pincode);
        this.okButton = view.findViewById(R.id.button_ok);
        PinCodeUtils.initPinCode(view, this.pincodeEdit, null);

        this.pincodeEdit.setOnEditorActionListener(this);
        this.okButton.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // done() runs only for the done action. Returning false leaves the action to the edit
        // text's default handling as well.
        if (UiUtils.isEditActionDone(actionId, event)) {
            done();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        done();
    }

    private void done() {
        // The login key is read from the arguments each time, so it is still there after
        // recreation.
        String loginKey = this.getArguments().getString(ARG_LOGIN_KEY);
        String pincode = this.pincodeEdit.getText().toString();
        this.listener.onPinCodeChangeDialogPositiveClick(loginKey, pincode);
        // The listener is called before the dialog is dismissed.
        dismiss();
    }

    // ********************************************************************************************
    // 리스너
    // ********************************************************************************************
    public interface PinCodeChangeDialogListener {
        void onPinCodeChangeDialogPositiveClick(String loginKey, String pincode);
    }
}
