/*
 * Collects a user id, password and domain in a dialog and passes them to a listener, which also
 * supplies the list of sites. onCreateDialog fills the spinner with one "@"-prefixed entry per
 * site, in the same order as sites, so the selected position indexes straight back into sites. The
 * spinner shows only when the app has no default domain. In that case onClick takes the domain
 * from the selected site; otherwise it uses the default domain. The listener is set by newInstance
 * or, after a recreation, taken from the host in onAttach, and it must be present before
 * onCreateDialog calls it.
 */
package com.zentetor.share.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zentetor.api.response.AppUrlSiteResponse;
import com.zentetor.app.AppController;
import com.zentetor.common.R;

/**
 * Asks for the user id, password and domain of a general login, used to reset the PIN, and hands
 * them to the listener.
 */
public class LoginDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Needed from onCreateDialog on, which asks it for the sites, and again in onClick.
     */
    private LoginDialogListener listener;

    private EditText userIdEdit;
    private EditText passwordEdit;
    private Spinner appTypeSpin;
    /**
     * Kept so onClick can turn the spinner's selected position back into a site's domain.
     */
    private AppUrlSiteResponse[] sites;

    public static LoginDialogFragment newInstance(@NonNull LoginDialogListener listener) {
        LoginDialogFragment fragment = new LoginDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Recreated by the system, the dialog takes its listener back from the screen that showed
        // it (the login screen hands itself to newInstance).
        if (listener == null && context instanceof LoginDialogListener) {
            listener = (LoginDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null because the AlertDialog becomes the view's parent through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);
        this.userIdEdit = view.findViewById(R.id.edit_user_id);
        this.passwordEdit = view.findViewById(R.id.edit_password);
        this.appTypeSpin = view.findViewById(R.id.spin_app_type);
        Button okButton = view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(this);

        // The domains are the login screen's sites, shown as on the login screen.
        this.sites = listener.onLoginDialogAppUrl();
        // When sites is null, the list is simply empty; a site with Domain "x" is shown as "@x".
        String[] items = new String[sites == null ? 0 : sites.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = "@" + sites[i].Domain;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_login_spinner_dropdown, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        appTypeSpin.setAdapter(adapter);
        // With a default domain there is nothing to choose, so the spinner is hidden and onClick
        // ignores it.
        appTypeSpin.setVisibility(TextUtils.isEmpty(AppController.getApp().getDefaultDomain()) ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        String domain = AppController.getApp().getDefaultDomain();
        // An empty spinner reports position -1 (Spinner's invalid position), so no site is indexed
        // and domain keeps the default value.
        if (TextUtils.isEmpty(domain) && appTypeSpin.getSelectedItemPosition() >= 0) {
            domain = sites[appTypeSpin.getSelectedItemPosition()].Domain;
        }
        // The texts are passed as typed, without trimming or an emptiness check, and the dialog
        // closes after the listener returns.
        listener.onLoginDialogPositiveClick(userIdEdit.getText().toString(), passwordEdit.getText().toString(), domain);
        dismiss();
    }

    // ********************************************************************************************
    // 리스너
    // ********************************************************************************************
    public interface LoginDialogListener {
        /**
         * Called from onCreateDialog; a null return gives an empty domain list.
         */
        AppUrlSiteResponse[] onLoginDialogAppUrl();

        void onLoginDialogPositiveClick(String userId, String password, String domain);
    }
}
