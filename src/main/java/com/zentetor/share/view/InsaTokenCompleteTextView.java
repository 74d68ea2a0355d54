/*
 * Token field for addresses that turns each chosen AddressResponse into a text chip and works with
 * InsaAutoCompleteFilteredAdapter to look up names. Typing at or past the threshold after the last
 * comma switches the adapter back to its starting list. The done action sends that text to the
 * server search when the adapter is not already in find mode.
 */
package com.zentetor.share.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zentetor.api.response.AddressResponse;
import com.zentetor.common.R;
import com.zentetor.common.UiUtils;
import com.tokenautocomplete.TokenCompleteTextView;

public class InsaTokenCompleteTextView extends TokenCompleteTextView<AddressResponse> implements TextWatcher, TextView.OnEditorActionListener{
    private InsaAutoCompleteFilteredAdapter insaAdapter;


    public InsaTokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        allowCollapse(false);

    }

    @Override
    protected View getViewForObject(AddressResponse person) {

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView view = (TextView)inflater.inflate(R.layout.token_autocomplete_view, (ViewGroup)InsaTokenCompleteTextView.this.getParent(), false);
        view.setText(person.Name);

        return view;
    }

    /**
     * Typed text that matches the email pattern becomes an address whose name and email are both
     * that text; any other text gives null.
     */
    @Override
    protected AddressResponse defaultObject(String completionText) {
        if(Patterns.EMAIL_ADDRESS.matcher(completionText).matches()) {
            return new AddressResponse(completionText, completionText, "U");
        } else {
            return null;
        }
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        // The watcher and the editor listener are hooked up only for the Insa adapter, because
        // afterTextChanged and onEditorAction call it. Removing the watcher first keeps repeated
        // setAdapter calls from adding it twice.
        if(adapter instanceof InsaAutoCompleteFilteredAdapter) {
            insaAdapter = (InsaAutoCompleteFilteredAdapter) adapter;
            this.removeTextChangedListener(this);
            this.addTextChangedListener(this);
            setOnEditorActionListener(this);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        CharSequence accessibilityText = "";
        // If getTextForAccessibility throws NullPointerException, the empty text is measured
        // instead.
        try {
            accessibilityText = getTextForAccessibility();
        } catch (NullPointerException exc) {
        }
        String text = accessibilityText.toString();
        // Only the text after the last comma counts: "Kim, Le" gives " Le", which has length 3
        // because it is not trimmed here.
        text = text.substring(text.lastIndexOf(",") + 1);
        if (text.length() >= getThreshold()) {
            insaAdapter.changeAddresses(null);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (UiUtils.isEditActionDone(actionId ,event)) {
            String text = getTextForAccessibility().toString();
            text = text.substring(text.lastIndexOf(",") + 1).trim();
            // Here the text is trimmed. An existing find result blocks a new request until typing
            // resets find mode.
            if (text.length() >= getThreshold() && !insaAdapter.isFindMode()) {
                insaAdapter.requestAutoCompleteFind(text);
            }
            return true;
        }
        return false;
    }

}
