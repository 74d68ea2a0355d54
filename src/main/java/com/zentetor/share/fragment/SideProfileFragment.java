/*
 * Side drawer panel that shows the logged-in user's profile from stored preferences and a column
 * of menu radios and buttons, and reports each choice to the host activity through
 * SideProfileListener. Radio check changes and radio clicks both go through onCheckedChanged,
 * which unchecks the other radios, drops repeats within 100 ms and posts the listener call; the
 * plain buttons call the listener directly. updateMenu hides menus by the stored company code and
 * by asynchronous membership lookups to three Retrofit services, removing a view from its parent
 * when it is set to GONE. The menu id comes from the arguments on a fresh start and from saved
 * state after recreation, and only a fresh start replays the initial selection to the host.
 */
package com.zentetor.share.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.request.QmsIsUserRequest;
import com.zentetor.api.response.GQmsIsUserResponse;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.api.response.MidashelpIsUserResponse;
import com.zentetor.api.response.ParResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.GQmsService;
import com.zentetor.api.service.LoginService;
import com.zentetor.api.service.MidashelpService;
import com.zentetor.app.AppConstants;
import com.zentetor.app.AppConstants.MenuId;
import com.zentetor.common.R;
import com.zentetor.share.base.BaseSimpleFragment;
import com.zentetor.share.util.ControlUtils;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SideProfileFragment extends BaseSimpleFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public SideProfileListener listener;

    /**
     * Receives every menu choice: radio choices arrive after a posted delay, while the Setting,
     * Hallain, GQms and Midas Help buttons report at once.
     */
    public interface SideProfileListener {
        void onSideProfileMenuSelected(AppConstants.MenuId menuId);
    }

    private static final String ARG_MENU_ID = "ARG_MENU_ID";
    private static final String KEY_MENU_ID = "KEY_MENU_ID";
    private Context context;
    private PreferenceHelper pref;

    private View profileLayout;
    private View menuLayout;
    private ImageView photoImage;
    private TextView nameText;
    private TextView partText;
    private CheckBox profileShrinkCheck;
    private View settingButton;

    private RadioButton menuNewsRadio;
    private RadioButton menuWorkRadio;

    private RadioButton menuMailRadio;
    private RadioButton menuApprovalRadio;


    private RadioButton menuBoardRadio;
    private RadioButton menuOrganRadio;

    private RadioButton menuResourceRadio;
    private RadioButton menuTimeRadio;
    private Button menuHallainButton;
    private Button menuGqmsButton;
    private Button menuMidasHelpButton;
    /**
     * Menu chosen at creation, read from the arguments on a fresh start and from saved state after
     * recreation; later selections go to the host and do not update this field.
     */
    private MenuId menuId;

    /**
     * Time of the last accepted check, used by onCheckedChanged to drop a second check within 100
     * ms, such as the check change and the click that one tap on an unchecked radio produces.
     */
    private long lastCheckedTime;
    /**
     * Set on recreation until the views have their saved state back: the restored check of the
     * menu radio then reaches onCheckedChanged, while the host has restored its content itself.
     */
    private boolean isRestoring;
    /**
     * Built in onCreateView; updateMenu uses all three, so it must run only after view creation,
     * as onActivityCreated does.
     */
    private LoginService loginService;
    private GQmsService gQmsService;
    private MidashelpService midashelpService;


    /**
     * Stores the initial menu in the arguments, which onActivityCreated reads on a fresh start
     * only.
     */
    public static SideProfileFragment newInstance(MenuId menuId) {
        SideProfileFragment fragment = new SideProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_MENU_ID, menuId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement SideProfileListener; any other host fails at attach with
        // a ClassCastException that names the required interface.
        try {
            listener = (SideProfileListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + SideProfileListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_side_profile, container, false);
        profileLayout = v.findViewById(R.id.layout_profile);
        menuLayout = v.findViewById(R.id.layout_menu);
        photoImage = v.findViewById(R.id.image_photo);
        nameText = v.findViewById(R.id.radio_name);
        partText = v.findViewById(R.id.text_part);
        profileShrinkCheck = v.findViewById(R.id.check_profile_shrink);
        settingButton = v.findViewById(R.id.button_setting);
        menuNewsRadio = v.findViewById(R.id.radio_menu_news);
        menuWorkRadio = v.findViewById(R.id.radio_menu_work);
        menuMailRadio = v.findViewById(R.id.radio_menu_mail);
        menuApprovalRadio = v.findViewById(R.id.radio_menu_approval);
        menuBoardRadio = v.findViewById(R.id.radio_menu_board);
        menuOrganRadio = v.findViewById(R.id.radio_menu_organ);
        menuResourceRadio = v.findViewById(R.id.radio_menu_resource);
        menuTimeRadio = v.findViewById(R.id.radio_menu_time);
        menuHallainButton = v.findViewById(R.id.button_menu_hallain);
        menuGqmsButton = v.findViewById(R.id.button_menu_gqms);
        menuMidasHelpButton = v.findViewById(R.id.button_menu_midashelp);

        // Radios get both listeners: a tap on an unchecked radio fires a check change, while a tap
        // on one already checked fires only the click, which onClick turns into a check change so
        // the host is told again.
        settingButton.setOnClickListener(this);
        profileShrinkCheck.setOnCheckedChangeListener(this);
        menuNewsRadio.setOnCheckedChangeListener(this);
        menuWorkRadio.setOnCheckedChangeListener(this);
        menuMailRadio.setOnCheckedChangeListener(this);
        menuApprovalRadio.setOnCheckedChangeListener(this);
        menuBoardRadio.setOnCheckedChangeListener(this);
        menuOrganRadio.setOnCheckedChangeListener(this);
        menuResourceRadio.setOnCheckedChangeListener(this);
        menuTimeRadio.setOnCheckedChangeListener(this);

        menuNewsRadio.setOnClickListener(this);
        menuWorkRadio.setOnClickListener(this);
        menuMailRadio.setOnClickListener(this);
        menuApprovalRadio.setOnClickListener(this);
        menuBoardRadio.setOnClickListener(this);
        menuOrganRadio.setOnClickListener(this);
        menuResourceRadio.setOnClickListener(this);
        menuTimeRadio.setOnClickListener(this);
        menuHallainButton.setOnClickListener(this);
        menuGqmsButton.setOnClickListener(this);
        menuMidasHelpButton.setOnClickListener(this);

        // The preference helper must exist before responseProfile, which reads the stored login
        // response to fill the header.
        context = getContext();
        pref = PreferenceHelper.getInstance(context);

        responseProfile();
        loginService = ServiceUtils.getInstance().getRetrofit(context).create(LoginService.class);
        gQmsService = ServiceUtils.getInstance().getGqmsRetrofit(context).create(GQmsService.class);
        midashelpService = ServiceUtils.getInstance().getMidashelpRetrofit(context).create(MidashelpService.class);
        // Only the menu id is restored here; the radios get their checked state back through the
        // views' own saved state.
        if (savedInstanceState != null) {
            menuId = (MenuId) savedInstanceState.getSerializable(KEY_MENU_ID);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Carries the menu id across recreation under the key onCreateView reads back.
        outState.putSerializable(KEY_MENU_ID, menuId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The initial selection runs only on a fresh start, not after recreation. The menus'
        // visibility is set on every creation, as new views show every menu again.
        if (savedInstanceState == null) {
            menuId = (MenuId) getArguments().getSerializable(ARG_MENU_ID);
            // changeMenu checks the matching radio, and that check change is what notifies the
            // host; Setting has no radio and is reported directly.
            changeMenu(menuId);
        } else {
            isRestoring = true;
        }
        updateMenu();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Called after onActivityCreated once restored view state has been applied, so from here
        // on check changes notify the host again.
        isRestoring = false;
    }

    @Override
    public void onClick(View v) {
        // The setting button is not a radio, so resetMenus unchecks all of them before the host is
        // told; the other three buttons leave the radios as they are.
        if (v == settingButton) {
            resetMenus(v);
            listener.onSideProfileMenuSelected(MenuId.Setting);
        } else if (v == menuHallainButton) {
            listener.onSideProfileMenuSelected(MenuId.Hallain);
        } else if (v == menuGqmsButton) {
            listener.onSideProfileMenuSelected(MenuId.GQms);
        } else if (v == menuMidasHelpButton) {
            listener.onSideProfileMenuSelected(MenuId.MidasHelp);
        } else if (v == menuNewsRadio) {
            onCheckedChanged(menuNewsRadio, true);
        } else if (v == menuWorkRadio) {
            onCheckedChanged(menuWorkRadio, true);
        } else if (v == menuMailRadio) {
            onCheckedChanged(menuMailRadio, true);
        } else if (v == menuApprovalRadio) {
            onCheckedChanged(menuApprovalRadio, true);
        } else if (v == menuBoardRadio) {
            onCheckedChanged(menuBoardRadio, true);
        } else if (v == menuOrganRadio) {
            onCheckedChanged(menuOrganRadio, true);
        } else if (v == menuResourceRadio) {
            onCheckedChanged(menuResourceRadio, true);
        } else if (v == menuTimeRadio) {
            onCheckedChanged(menuTimeRadio, true);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        // The shrink check only switches between the collapsed and expanded header and never
        // selects a menu.
        if (buttonView == profileShrinkCheck) {
            updateControls();
            return;
        }
        // Example: a check accepted at t=1000 sets lastCheckedTime to 1000; one at t=1050 fails
        // 1000 < 950 and is ignored, one at t=1101 passes as 1000 < 1001. Unchecks, with isChecked
        // false, never pass.
        final long time = System.currentTimeMillis();
        // ignore repeated checks within 100 ms, and the radio's restored check
        if (isChecked && !isRestoring && lastCheckedTime < time - 100) {
            lastCheckedTime = time;
            // Unchecks every other radio so only the chosen one stays checked; those unchecks come
            // back here with isChecked false and are ignored.
            resetMenus(buttonView);

            // delayed process
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Posting runs the host call on a later pass of this thread's message queue,
                    // after this check and the unchecks above have finished; buttonView is final
                    // so the runnable can read it.
                    if (buttonView == menuNewsRadio) {
                        listener.onSideProfileMenuSelected(MenuId.News);
                    } else if (buttonView == menuWorkRadio) {
                        listener.onSideProfileMenuSelected(MenuId.Work);
                    } else if (buttonView == menuMailRadio) {
                        listener.onSideProfileMenuSelected(MenuId.Mail);
                    } else if (buttonView == menuApprovalRadio) {
                        listener.onSideProfileMenuSelected(MenuId.Approval);
                    } else if (buttonView == menuBoardRadio) {
                        listener.onSideProfileMenuSelected(MenuId.Board);
                    } else if (buttonView == menuOrganRadio) {
                        listener.onSideProfileMenuSelected(MenuId.Organ);
                    } else if (buttonView == menuResourceRadio) {
                        listener.onSideProfileMenuSelected(MenuId.Resource);
                    } else if (buttonView == menuTimeRadio) {
                        listener.onSideProfileMenuSelected(MenuId.Time);
                    }
                }
            });
        }
    }

    /**
     * GONE removes the view from its parent instead of hiding it, so a later VISIBLE or INVISIBLE
     * on that view only changes a detached view and it does not come back; any other value just
     * sets the visibility.
     */
    private void visibleMenu(View v, int visibility) {
        if (visibility == View.GONE) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                parent.removeView(v);
            }
        } else {
            v.setVisibility(visibility);
        }
    }

    /**
     * Selects a menu from code: checking a radio notifies the host through onCheckedChanged, but
     * setChecked on an already checked radio fires nothing; Setting is reported directly, and null
     * or any other id does nothing.
     */
    public void changeMenu(MenuId menuId) {
        if (menuId == MenuId.Setting) {
            listener.onSideProfileMenuSelected(MenuId.Setting);
        } else if (menuId == MenuId.News) {
            menuNewsRadio.setChecked(true);
        } else if (menuId == MenuId.Work) {
            menuWorkRadio.setChecked(true);
        } else if (menuId == MenuId.Mail) {
            menuMailRadio.setChecked(true);
        } else if (menuId == MenuId.Approval) {
            menuApprovalRadio.setChecked(true);
        } else if (menuId == MenuId.Board) {
            menuBoardRadio.setChecked(true);
        } else if (menuId == MenuId.Organ) {
            menuOrganRadio.setChecked(true);
        } else if (menuId == MenuId.Resource) {
            menuResourceRadio.setChecked(true);
        } else if (menuId == MenuId.Time) {
            menuTimeRadio.setChecked(true);
        }
    }

    private void updateMenu() {
        // Company code checks run at once, but the Hallain, GQms and Midas Help buttons depend on
        // network replies that may arrive after this method returns and change them then.
        final String compCode = pref.getLoginResponse().CompCode;

        // 근태 메뉴
        if (!"00002".equals(compCode)) {
            visibleMenu(menuTimeRadio, View.GONE);
        }

        // 업무 메뉴
        if ("00008".equals(compCode)) {
            visibleMenu(menuWorkRadio, View.GONE);
        }

        // halla search
        if ("00001".equals(compCode)) {
            final String loginKey = pref.getLoginResponse().LoginKey;
            // The Hallain button shows only when the lookup reports success, and the returned
            // parameter is stored in preferences whether or not it did.
            loginService.hallasearch(loginKey)
                    .enqueue(new ServiceCallback<ServiceResponse<ParResponse>>(getBaseActivity()) {
                        @Override
                        public void onSuccess(ServiceResponse<ParResponse> response) {
                            String sabun = response.value.Par;
                            // The Hallain parameter decides the Hallain button; Midas Help has its
                            // own lookup below.
                            visibleMenu(menuHallainButton, response.success ? View.VISIBLE : View.GONE);
                            pref.setHallainPmSabun(sabun);
                        }
                    });
        } else {
            visibleMenu(menuHallainButton, View.GONE);
        }

        // gqms
        visibleMenu(menuGqmsButton, View.INVISIBLE); // default invisible
        visibleMenu(menuMidasHelpButton, View.INVISIBLE);
        // Membership lookup by user id: the button becomes visible only for a non-null body whose
        // messageKey equals the expected key, otherwise it is removed; on failure it stays
        // invisible.
        final String userId = pref.getUserId();
        QmsIsUserRequest request = new QmsIsUserRequest(userId);
        gQmsService.isUser(request).enqueue(new Callback<GQmsIsUserResponse>() {
            @Override
            public void onResponse(Call<GQmsIsUserResponse> call, Response<GQmsIsUserResponse> response) {
                GQmsIsUserResponse body = response.body();
                boolean existMember = body != null && "CM.COMM.000".equals(body.messageKey);

                visibleMenu(menuGqmsButton, existMember ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<GQmsIsUserResponse> call, Throwable t) {
            }
        });

        // This company code makes the button visible at once, but the membership reply above can
        // still remove it when it arrives later.
        if ("00005".equals(pref.getLoginResponse().CompCode))
            visibleMenu(menuGqmsButton, View.VISIBLE);

        // midas help
        final String loginKey = pref.getLoginResponse().LoginKey;
        // Three chained calls: the first gives the parameter for the membership lookup, and only a
        // non-null membership body leads to the second parameter lookup, whose success stores that
        // parameter and sets the button from the membership's success flag. A failure or null body
        // at any step leaves the button invisible.
        loginService.heissso(loginKey)
                .enqueue(new ServiceCallback<ServiceResponse<ParResponse>>(getBaseActivity()) {
                    @Override
                    public void onSuccess(ServiceResponse<ParResponse> response) {
                        final String sabun = response.value.Par;
                        Log.e("dev", "heisso pm sabun : " + sabun);
                        midashelpService.isUser(sabun).enqueue(new Callback<MidashelpIsUserResponse>() {
                            @Override
                            public void onResponse(Call<MidashelpIsUserResponse> call, Response<MidashelpIsUserResponse> response) {
                                final MidashelpIsUserResponse data = response.body();
                                if (data != null) {
                                    loginService.heissso2(loginKey)
                                            .enqueue(new ServiceCallback<ServiceResponse<ParResponse>>(getBaseActivity()) {
                                                @Override
                                                public void onSuccess(ServiceResponse<ParResponse> response) {
                                                    String sabun = response.value.Par;
                                                    Log.e("dev", "pm sabun 2 : " + sabun);
                                                    visibleMenu(menuMidasHelpButton, data.success ? View.VISIBLE : View.GONE);
                                                    pref.setMidashelpPmSabun(sabun);
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onFailure(Call<MidashelpIsUserResponse> call, Throwable t) {
                            }
                        });
                    }
                });
    }

    /**
     * Unchecks every menu radio except the given view; passing a view that is not a menu radio,
     * such as the setting button, unchecks all eight.
     */
    private void resetMenus(View selectedView) {
        if (selectedView != menuNewsRadio)
            menuNewsRadio.setChecked(false);
        if (selectedView != menuWorkRadio)
            menuWorkRadio.setChecked(false);
        if (selectedView != menuMailRadio)
            menuMailRadio.setChecked(false);
        if (selectedView != menuApprovalRadio)
            menuApprovalRadio.setChecked(false);
        if (selectedView != menuBoardRadio)
            menuBoardRadio.setChecked(false);
        if (selectedView != menuOrganRadio)
            menuOrganRadio.setChecked(false);
        if (selectedView != menuResourceRadio)
            menuResourceRadio.setChecked(false);
        if (selectedView != menuTimeRadio)
            menuTimeRadio.setChecked(false);
    }

    /**
     * Collapsed state hides the photo, setting button and menu list, paints the header black and
     * uses the shrink height; expanded state shows them again with the background drawable and the
     * expand height.
     */
    private void updateControls() {
        int id;
        if (profileShrinkCheck.isChecked()) {
            photoImage.setVisibility(View.GONE);
            settingButton.setVisibility(View.GONE);
            profileLayout.setBackgroundColor(Color.BLACK);
            menuLayout.setVisibility(View.GONE);
            id = R.dimen.profile_shrink_height;
        } else {
            photoImage.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.VISIBLE);
            profileLayout.setBackgroundResource(R.drawable.bg_side_profile);
            menuLayout.setVisibility(View.VISIBLE);
            id = R.dimen.profile_expand_height;
        }
        // The dimension resource is converted to whole pixels and set back through the layout
        // params so the new height takes effect.
        ViewGroup.LayoutParams lp = profileLayout.getLayoutParams();
        lp.height = (int) getResources().getDimension(id);
        profileLayout.setLayoutParams(lp);
    }

    /**
     * Fills the header from the stored login response: name with level, department with company,
     * and the photo, which falls back to a placeholder drawable when loading fails.
     */
    private void responseProfile() {
        LoginResponse loginResponse = pref.getLoginResponse();
        nameText.setText(String.format("%s %s", loginResponse.UserName, loginResponse.LevelName));
        partText.setText(String.format("%s / %s", loginResponse.DeptName, loginResponse.CompName));
        ControlUtils.loadImage(loginResponse.MyPhotoUrl)
                .error(R.drawable.bg_user_info_no_photo)
                .into(photoImage);
    }
}
