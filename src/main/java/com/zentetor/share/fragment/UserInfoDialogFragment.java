/*
 * Shows one person's details in a dialog, loaded through the InsaService UserDetail call from
 * either a UserResponse or a bare email address placed in the arguments. onCreateDialog binds the
 * views, wires the click and check listeners, builds the service and restores any cached
 * userDetail. onActivityCreated then either requests the details, keeping the content hidden until
 * they arrive, or redraws straight from the restored value. The fetched UserDetailResponse is the
 * shared state: responseUserDetail fills the fields from it, onClick uses its phone and email
 * values, and onSaveInstanceState carries it across recreation.
 */
package com.zentetor.share.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.UserDetailResponse;
import com.zentetor.api.response.UserResponse;
import com.zentetor.api.service.InsaService;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseDialogFragment;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.LinkUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

public class UserInfoDialogFragment
        extends BaseDialogFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    //<editor-fold desc="Arguments">
    private static final String ARG_USER = "ARG_USER";
    /**
     * Each factory sets only one of ARG_USER or ARG_ADDRESS, so the other reads back as null in
     * onActivityCreated.
     */
    private static final String ARG_ADDRESS = "ARG_ADDRESS";
    //</editor-fold>

    //<editor-fold desc="Interface">
    public interface UserInfoDialogListener {
        /**
         * Called from done() just before the dialog dismisses itself.
         */
        void onUserInfoDialogPositiveClick();
    }
    //</editor-fold>

    //<editor-fold desc="UI">
    private View contentLayout;
    /**
     * Its layout params are the size that zoom() multiplies, so the current size doubles as the
     * zoom state.
     */
    private ImageView photoImage;
    private CheckBox zoomCheck;
    private TextView userNameText;
    private TextView userNumberText;
    private TextView compNameText;
    private TextView deptNameText;
    private TextView levelNameText;
    private TextView positionNameText;
    private TextView locationPhoneText;
    private TextView mobilePhoneText;
    private TextView mobileSmsText;
    private TextView emailAddressText;
    private TextView workAddressText;
    private Button okButton;
    //</editor-fold>

    //<editor-fold desc="Objects">
    private Context context;
    /**
     * Null until the UserDetail response arrives or a saved copy is restored; the onClick handlers
     * read its fields.
     */
    private UserDetailResponse userDetail;
    private PreferenceHelper pref;
    private InsaService insaService;
    /**
     * Assigned only by newInstance and never put in the Bundle, so a dialog the framework
     * recreates has no listener.
     */
    private UserInfoDialogListener listener;
    //</editor-fold>

    /**
     * 팝업 다이얼로그를 생성한다.
     * @param user 사용자
     * @param listener 리스너
     * @return 다이얼로그 프래그먼트
     */
    public static UserInfoDialogFragment newInstance(UserResponse user, @NonNull UserInfoDialogListener listener) {
        UserInfoDialogFragment dialog = new UserInfoDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER, user);
        dialog.setArguments(args);
        // Kept on the instance rather than in the arguments, because an interface reference cannot
        // go into a Bundle.
        dialog.listener = listener;
        return dialog;
    }

    /**
     * 팝업 다이얼로그를 생성한다.
     * @param address 사용자 이메일 주소
     * @param listener 리스너
     * @return 다이얼로그 프래그먼트
     */
    public static UserInfoDialogFragment newInstance(String address, @NonNull UserInfoDialogListener listener) {
        UserInfoDialogFragment dialog = new UserInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS, address);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // attaches it.
        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_user_info, null);

        // 화면 구성
        {
            contentLayout = content.findViewById(R.id.layout_content);
            photoImage = content.findViewById(R.id.image_photo);
            zoomCheck = content.findViewById(R.id.button_zoom);
            userNameText = content.findViewById(R.id.text_user_name);
            userNumberText = content.findViewById(R.id.text_user_number);
            compNameText = content.findViewById(R.id.text_comp_name);
            deptNameText = content.findViewById(R.id.text_dept_name);
            levelNameText = content.findViewById(R.id.text_level_name);
            positionNameText = content.findViewById(R.id.text_position_name);
            locationPhoneText = content.findViewById(R.id.text_location_phone);
            mobilePhoneText = content.findViewById(R.id.text_mobile_phone);
            mobileSmsText = content.findViewById(R.id.text_mobile_sms);
            emailAddressText = content.findViewById(R.id.text_email_address);
            workAddressText = content.findViewById(R.id.text_work_address);
            okButton = content.findViewById(R.id.button_ok);
            // The zoom checkbox reports through onCheckedChanged, while the text rows and OK
            // button report through onClick.
            zoomCheck.setOnCheckedChangeListener(this);
            locationPhoneText.setOnClickListener(this);
            mobilePhoneText.setOnClickListener(this);
            mobileSmsText.setOnClickListener(this);
            emailAddressText.setOnClickListener(this);
            okButton.setOnClickListener(this);
        }

        // 객체 설정
        {
            // Kept in a field so the LinkUtils calls in onClick have a Context without calling
            // getContext again.
            context = getContext();
            pref = PreferenceHelper.getInstance(context);
            insaService = ServiceUtils.getInstance().getRetrofit(context).create(InsaService.class);

            // 상태값 복구
            if (savedInstanceState != null) {
                // A restored non-null value lets onActivityCreated redraw without a network call.
                userDetail = (UserDetailResponse)savedInstanceState.getSerializable(KEY_USER_INFO);
            }
        }

        // 대화상자 생성
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setView(content);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null, for example if the dialog is recreated before the request returns;
        // onActivityCreated then requests again.
        outState.putSerializable(KEY_USER_INFO, userDetail);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requests when starting fresh or when nothing was restored. Example: rotating before the
        // response gives a non-null savedInstanceState but a null userDetail, so the request is
        // sent again.
        if (savedInstanceState == null || userDetail == null) {
            UserResponse user = (UserResponse)getArguments().getSerializable(ARG_USER);
            String address = getArguments().getString(ARG_ADDRESS);

            // Hidden so the empty fields are not shown; responseUserDetail makes the content
            // visible again.
            contentLayout.setVisibility(View.GONE);
            requestUserDetail(user, address);
        } else {
            responseUserDetail();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == locationPhoneText) {
            // Each link branch reads a field of userDetail, so these rows act on the loaded
            // person's data.
            LinkUtils.call(context, userDetail.LocationPhone);
        } else if (v == mobilePhoneText) {
            LinkUtils.call(context, userDetail.MobilePhone);
        } else if (v == mobileSmsText) {
            LinkUtils.sms(context, userDetail.MobilePhone);
        } else if (v == emailAddressText) {
            // Passes the whole detail object, not just the address, to build the mail draft.
            LinkUtils.mailWrite(context, userDetail);
        } else if (v == okButton) {
            done();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == zoomCheck) {
            if (isChecked) {
                // Doubling here and halving on uncheck are inverse steps, so a 100px photo goes to
                // 200px and back to 100px.
                zoom(2.0f);
            } else {
                zoom(0.5f);
            }
        }
    }

    /**
     * Returns the placeholder string for both null and empty text, so a missing field never shows
     * as a blank row.
     */
    private CharSequence nvl(String text) {
        if (TextUtils.isEmpty(text)) {
            return getText(R.string.unknown);
        }
        return text;
    }

    /**
     * Scales the layout size, which each call leaves for the next one, so it also works before the
     * photo is laid out (a recreated dialog restores the checked box before its first layout).
     */
    private void zoom(float factor) {
        ViewGroup.LayoutParams params = photoImage.getLayoutParams();
        // The cast truncates toward zero.
        params.width = (int)(params.width * factor);
        params.height = (int)(params.height * factor);
        photoImage.setLayoutParams(params);
    }

    private void done() {
        // 재생성된 다이얼로그에는 리스너가 없다.
        if (listener != null) {
            listener.onUserInfoDialogPositiveClick();
        }
        dismiss();
    }

    /**
     * Sends the login key with either the user's department, key, company and email, or empty
     * strings plus the given address.
     */
    private void requestUserDetail(UserResponse user, String address) {
        String loginKey = pref.getLoginResponse().LoginKey;
        String deptCode = user != null ? user.DeptCode : "";
        String userKey = user != null ? user.UserKey : "";
        String compCode = user != null ? user.CompCode : "";
        // When the dialog was built from an address, user is null, so the three codes go out as ""
        // and the lookup is by address alone.
        String emailAddress = user != null ? user.EmailAddress : address;
        // ServiceCallback is given the hosting base activity; only the success path is overridden
        // here.
        insaService.UserDetail(loginKey, deptCode, userKey, compCode, emailAddress).enqueue(new ServiceCallback<ServiceResponse<UserDetailResponse>>(getBaseActivity()) {
            @Override
            public void onSuccess(ServiceResponse<UserDetailResponse> response) {
                // Stored before drawing so that onSaveInstanceState can keep the result if the
                // dialog is recreated.
                userDetail = response.value;
                responseUserDetail();
            }
        });
    }

    private void responseUserDetail() {
        // 프래그먼트가 붙어있지 않으면 무시한다.
        if (!isAdded()) {
            return;
        }

        // A missing or failed photo falls back to the no-photo drawable.
        ControlUtils.loadImage(userDetail.MyPhotoUrl).error(R.drawable.bg_user_info_no_photo).into(photoImage);
        userNameText.setText(nvl(userDetail.UserName));
        userNumberText.setText(nvl(userDetail.EmpNo));
        compNameText.setText(nvl(userDetail.CompName));
        deptNameText.setText(nvl(userDetail.DeptName));
        levelNameText.setText(nvl(userDetail.LevelName));
        positionNameText.setText(nvl(userDetail.PositionName));
        locationPhoneText.setText(nvl(userDetail.LocationPhone));
        mobilePhoneText.setText(nvl(userDetail.MobilePhone));
        // The mobile number fills both the call row and the SMS row, matching the two onClick
        // branches that use it.
        mobileSmsText.setText(nvl(userDetail.MobilePhone));
        emailAddressText.setText(nvl(userDetail.EmailAddress));
        // nvl("") always yields the placeholder, so this row never shows a real address.
        workAddressText.setText(nvl(""));
        // Reveals the content that onActivityCreated hid before the request.
        contentLayout.setVisibility(View.VISIBLE);
    }

    //<editor-fold desc="Settings">
    private static final String KEY_USER_INFO = "KEY_USER_INFO";
    //</editor-fold>
}
