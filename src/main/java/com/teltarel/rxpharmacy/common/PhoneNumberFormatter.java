/*
 * Reformats what is typed into an EditText as a US-style phone number once the text has at least
 * ten characters and normalises to at least ten digits, then puts the cursor at the end.
 */
package com.teltarel.rxpharmacy.common;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Locale;

public class PhoneNumberFormatter implements TextWatcher {

    private EditText editText;

    public PhoneNumberFormatter(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (editText == null) {
            return;
        }

        String text = s.toString();
        int length = text.length();

        // Did we just add a character?
        if ((before == 0) && (length >= 10)) {
            String phoneNumber = CommonUtils.normalizePhone(text);
            if ((phoneNumber != null) && (phoneNumber.length() >= 10)) {

                // Get the formatted phone
                String countryCode = Locale.US.getCountry();
                String formattedPhone = PhoneNumberUtils.formatNumber(text, countryCode);

                // Are we missing text?
                if (TextUtils.isEmpty(formattedPhone)) {
                    return;
                }

                // Are we missing characters?
                editText.setText(formattedPhone);
                // If the field holds less than the formatted text, for example because an input
                // filter cut it, the cursor is left alone, since setSelection past the end would
                // throw.
                if (formattedPhone.length() > editText.getText().length()) {
                    return;
                }

                // Set the new selection
                editText.setSelection(formattedPhone.length());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
