/*
 * Supplies address suggestions to token fields, switching between a starting list and results
 * fetched from InsaService. The shown items start as the list given to the constructor.
 * requestAutoCompleteFind sends the typed name with the stored login key, and a successful reply
 * goes through changeAddresses, which replaces the shown items and turns find mode on;
 * changeAddresses(null) restores the starting list. restoreState sets one adapter on every passed
 * field, so those fields share its items and find mode.
 */
package com.zentetor.share.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.zentetor.api.common.ServiceUtils;
import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.service.InsaService;
import com.zentetor.common.R;
import com.zentetor.share.util.BaseServiceCallback;
import com.zentetor.share.util.PreferenceHelper;
import com.zentetor.share.util.ServiceCallback;
import com.tokenautocomplete.FilteredArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InsaAutoCompleteFilteredAdapter extends FilteredArrayAdapter<AddressResponse> {
    private final static String KEY_INSA_ADDRESS_ADAPTER_ADDRESSES = "KEY_INSA_ADDRESS_ADAPTER_ADDRESSES";
    private PreferenceHelper pref;
    private InsaService insaService;
    private BaseServiceCallback.ServiceCallbackListener serviceListener;
    private boolean isFindMode = false;
    /**
     * The adapter's own copy of the starting list, kept apart from the shown items that clear()
     * and addAll() change, so changeAddresses(null) can put it back.
     */
    private ArrayList<AddressResponse> addresses = new ArrayList<>();


    public InsaAutoCompleteFilteredAdapter(Context context, List<AddressResponse> addresses, BaseServiceCallback.ServiceCallbackListener listener) {
        super(context, R.layout.token_autocomplete_list_item, addresses);
        this.addresses.addAll(addresses);
        pref = PreferenceHelper.getInstance(context);
        insaService = ServiceUtils.getInstance().getRetrofit(context).create(InsaService.class);
        this.serviceListener = listener;
    }

    /**
     * Keeps an item when its name or its email address starts with the typed text, ignoring case;
     * for example "ki" keeps an item whose Name is "Kim".
     */
    @Override
    protected boolean keepObject(AddressResponse obj, String mask) {
        mask = mask.toLowerCase();
        return obj.Name.toLowerCase().startsWith(mask) ||
                obj.EmailAddress.toLowerCase().startsWith(mask);
    }

    /**
     * Stores the starting list, not any find results, in PreferenceHelper under the key that
     * restoreState reads.
     */
    public void saveState(Bundle outState){
        pref.getUtils().putSerializable(KEY_INSA_ADDRESS_ADAPTER_ADDRESSES, addresses);
    }

    public static InsaAutoCompleteFilteredAdapter restoreState(Context context, BaseServiceCallback.ServiceCallbackListener serviceCallbackListener, @NonNull Bundle savedInstanceState, InsaTokenCompleteTextView... insaTokenCompleteTextViews){
        ArrayList<AddressResponse> addressResponses = (ArrayList<AddressResponse>)PreferenceHelper.getInstance(context).getUtils().getSerializable(KEY_INSA_ADDRESS_ADAPTER_ADDRESSES);
        // Nothing is stored when no form's list had arrived before its state was saved; the names
        // typed are then still looked up by requestAutoCompleteFind.
        if (addressResponses == null) addressResponses = new ArrayList<>();
        InsaAutoCompleteFilteredAdapter adapter = new InsaAutoCompleteFilteredAdapter(context, addressResponses, serviceCallbackListener);
        for(InsaTokenCompleteTextView insaTokenCompleteTextView : insaTokenCompleteTextViews){
            insaTokenCompleteTextView.setAdapter(adapter);
        }
        return adapter;
    }

    public boolean isFindMode() {
        return isFindMode;
    }

    /**
     * Acts only when find mode changes: a non-null list enters find mode and is shown, and null
     * leaves find mode and shows the starting list again. A second non-null list that arrives
     * while already in find mode leaves the shown items as they are.
     */
    public void changeAddresses(List<AddressResponse> addresses) {
        boolean isBeforeFindMode = isFindMode;
        isFindMode = addresses != null;
        if (isBeforeFindMode == isFindMode) {
            return;
        }
        List<AddressResponse> newAddresses = isFindMode ? addresses : this.addresses;
        clear();
        addAll(newAddresses);
    }

    /**
     * The call is enqueued, so results arrive later through the callback; only onSuccess is
     * overridden here.
     */
    public void requestAutoCompleteFind(String searchName){
        String loginKey = pref.getLoginResponse().LoginKey;

            insaService.AutoCompleteFind(loginKey, searchName)
                    .enqueue(new ServiceCallback<ServiceResponse<AddressResponse[]>>(serviceListener){
                        @Override
                        public void onSuccess(ServiceResponse<AddressResponse[]> response) {
                            responseAutoCompleteFind(response.value);
                        }
                    });

    }

    private void responseAutoCompleteFind(AddressResponse[] addresses){
        changeAddresses(new ArrayList<>(Arrays.asList(addresses)));
    }

}
