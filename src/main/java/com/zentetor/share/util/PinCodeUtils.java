/*
 * Shows PIN entry progress as six indicator images tied to an EditText. initPinCode attaches a
 * TextWatcher that refreshes the images on every edit and calls the callback when six characters
 * are present.
 */
package com.zentetor.share.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zentetor.common.R;

public class PinCodeUtils {
    public static void initPinCode(View view, EditText pinCodeEdit, Runnable limitCallback) {
        PinCodeTextWatcher textWatcher = new PinCodeTextWatcher(view, pinCodeEdit, limitCallback);
        pinCodeEdit.addTextChangedListener(textWatcher);
    }

    private static ImageView[] findPincodeCharImages(View view) {
        // The layout in view must contain all six image ids; index i maps to
        // image_pincode_char_(i+1).
        ImageView[] images = new ImageView[6];
        for (int i = 0; i < images.length; i++) {
            int id = 0;
            switch (i) {
                case 0:
                    id = R.id.image_pincode_char_1;
                    break;
                case 1:
                    id = R.id.image_pincode_char_2;
                    break;
                case 2:
                    id = R.id.image_pincode_char_3;
                    break;
                case 3:
                    id = R.id.image_pincode_char_4;
                    break;
                case 4:
                    id = R.id.image_pincode_char_5;
                    break;
                case 5:
                    id = R.id.image_pincode_char_6;
                    break;
            }
            images[i] = view.findViewById(id);
        }
        return images;
    }

    private static void updatePincodeChars(EditText pinCodeEdit, ImageView[] pinCodeImages) {
        int length = pinCodeEdit.getText().length();
        for (int i = 0; i < pinCodeImages.length; i++) {
            // Image i is enabled when more than i characters are typed. With 3 characters, images
            // 0 to 2 are enabled and 3 to 5 are disabled.
            pinCodeImages[i].setEnabled(length > i);
        }
    }

    private static class PinCodeTextWatcher implements TextWatcher {
        private ImageView[] pincodeCharImages;
        private EditText pincodeEdit;
        /**
         * Optional; a null value only turns off the completion call.
         */
        private Runnable limitCallback;

        public PinCodeTextWatcher(View view, EditText pincodeEdit, Runnable limitCallback) {
            this.pincodeEdit = pincodeEdit;
            this.pincodeCharImages = findPincodeCharImages(view);
            this.limitCallback = limitCallback;
            // Runs once at construction, so the images match any text already in the field.
            updatePincodeChars(pincodeEdit, pincodeCharImages);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updatePincodeChars(pincodeEdit, pincodeCharImages);
            // Fires on every edit that leaves exactly six characters, so replacing a character in
            // a full PIN calls it again. Text longer than six never calls it.
            if (limitCallback != null &&
                    pincodeEdit.getText().length() == 6) {
                limitCallback.run();
            }
        }
    }
}
