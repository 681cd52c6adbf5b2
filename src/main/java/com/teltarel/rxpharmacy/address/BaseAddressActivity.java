/*
 * Shared address form for adding or editing, with subclasses supplying the request, the Address to
 * fill, texts and analytics. onCreate binds the views, reads intent extras, wires the submit and
 * back buttons, and starts a loader for SessionData. Each loader result is stored and passed to
 * onAddressDataChanged. If it has no account, the screen closes; otherwise onAddressLoaded is
 * called. submitForm checks the required fields, copies them into the subclass's Address and sends
 * one request at a time through RequestManager. On success the screen closes; on failure an error
 * is shown and the form stays open.
 */
package com.teltarel.rxpharmacy.address;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.AddressRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.ParseFailureError;
import com.teltarel.rxpharmacy.network.RequestManager;

public abstract class BaseAddressActivity extends ThemedToolbarActivity {
    /**
     * Stays null until the loader delivers its first result, and submitForm does nothing while it
     * is null.
     */
    protected SessionData addressData;
    protected EditText nameInput;
    protected EditText cityInput;
    protected EditText line1Input;
    protected EditText line2Input;
    /**
     * The spinner's visibility also serves as the flag for a save that is still running.
     */
    private View loadingSpinner;
    private Button submitButton;
    protected EditText stateInput;
    protected EditText zipInput;

    private void submitForm() {
        if (this.addressData == null) {
            return;
        }
        Account account = this.addressData.getAccount();
        if (account == null) {
            return;
        }
        String addressName = this.nameInput.getText().toString();
        String addressLine1 = this.line1Input.getText().toString();
        String addressLine2 = this.line2Input.getText().toString();
        String city = this.cityInput.getText().toString();
        String state = this.stateInput.getText().toString();
        String zipCode = this.zipInput.getText().toString();
        // Only the first missing field is reported, in order name, line one, city, state, zip;
        // line two may be empty. For example, with both name and city empty, only the name message
        // appears.
        if (TextUtils.isEmpty(addressName)) {
            SnackbarUtils.showLong(this, this.nameInput, R.string.address_name_missing);
        } else if (TextUtils.isEmpty(addressLine1)) {
            SnackbarUtils.showLong(this, this.nameInput, R.string.address_line_one_missing);
        } else if (TextUtils.isEmpty(city)) {
            SnackbarUtils.showLong(this, this.nameInput, R.string.city_missing);
        } else if (TextUtils.isEmpty(state)) {
            SnackbarUtils.showLong(this, this.nameInput, R.string.state_missing);
        } else if (TextUtils.isEmpty(zipCode)) {
            SnackbarUtils.showLong(this, this.nameInput, R.string.zip_code_missing);
        } else {
            // A null Address from the subclass means there is nothing to save yet, so no request
            // is sent.
            Address editableAddress = getEditableAddress();
            if (editableAddress != null) {
                editableAddress.setAddressName(addressName);
                editableAddress.setAddressLine1(addressLine1);
                editableAddress.setAddressLine2(addressLine2);
                editableAddress.setCity(city);
                editableAddress.setState(state);
                editableAddress.setZipCode(zipCode);
                // A visible spinner means a save request is already running.
                if (this.loadingSpinner.getVisibility() != View.VISIBLE) {
                    this.loadingSpinner.setVisibility(View.VISIBLE);
                    RequestManager.getInstance().addRequest(this.context, createRequest(this.context, account, editableAddress, new JsonRequest.ResponseListener<Void>() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            BaseAddressActivity.this.trackSaveAction(false);
                            BaseAddressActivity.this.hideLoading();
                            // For a ParseFailureError no snackbar is shown, though the failure is
                            // still tracked and the spinner hidden.
                            if (!(volleyError instanceof ParseFailureError)) {
                                SnackbarUtils.showLong(BaseAddressActivity.this, BaseAddressActivity.this.nameInput, BaseAddressActivity.this.getErrorMessageRes());
                            }
                        }

                        @Override
                        public void onResponse(Void result) {
                            BaseAddressActivity.this.trackSaveAction(true);
                            BaseAddressActivity.this.hideLoading();
                            // Closing the screen on success returns the user to the previous
                            // screen.
                            BaseAddressActivity.this.finish();
                        }
                    }));
                }
            }
        }
    }

    private void applyButtonTint() {
        Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
        // Without a theme primary color the button keeps its layout tint; the tint is applied
        // again once session data loads.
        if (primaryColor != null) {
            this.submitButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor.intValue()));
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_edit_address;
    }

    protected abstract AddressRequest createRequest(Context context, Account account, Address address, JsonRequest.ResponseListener<Void> responseListener);

    protected abstract int getErrorMessageRes();

    protected abstract Address getEditableAddress();

    protected abstract int getSubmitLabelRes();

    protected abstract int getTitleRes();

    protected void hideLoading() {
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so nothing shifts
        // when it hides.
        this.loadingSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Hook called for every loader result, including null, before the account is checked.
     */
    protected void onAddressDataChanged() {
    }

    /**
     * Hook called only when the loaded session has an account; the form can be filled from here.
     */
    protected void onAddressLoaded() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getTitleRes());
        this.nameInput = findViewById(R.id.address_name);
        this.line1Input = findViewById(R.id.address_line_one);
        this.line2Input = findViewById(R.id.address_line_two);
        this.cityInput = findViewById(R.id.city);
        this.stateInput = findViewById(R.id.state);
        this.zipInput = findViewById(R.id.zip_code);
        this.submitButton = findViewById(R.id.edit_button);
        this.loadingSpinner = findViewById(R.id.loading_spinner);
        applyButtonTint();
        // Extras are read before the loader starts, so subclasses already have them when
        // onAddressDataChanged first runs.
        readIntentExtras();
        this.submitButton.setText(getSubmitLabelRes());
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseAddressActivity.this.submitForm();
            }
        });
        this.toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseAddressActivity.this.finish();
            }
        });
        // Loader id 0 lets the LoaderManager keep the same loader across configuration changes
        // instead of creating a new one.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>() {
            @Override
            public Loader<SessionData> onCreateLoader(int i, Bundle bundle) {
                return new RxDataLoader(BaseAddressActivity.this.context);
            }

            @Override
            public void onLoadFinished(Loader<SessionData> loader, SessionData sessionData) {
                BaseAddressActivity.this.addressData = sessionData;
                BaseAddressActivity.this.onAddressDataChanged();
                // A null session only clears the stored data; the screen stays open.
                if (sessionData != null) {
                    BaseAddressActivity.this.applyButtonTint();
                    Account account = sessionData.getAccount();
                    if (account == null) {
                        // Without an account no address can be saved, so the screen closes.
                        BaseAddressActivity.this.finish();
                    } else {
                        BaseAddressActivity.this.onAddressLoaded();
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<SessionData> loader) {
            }
        });
    }

    protected void readIntentExtras() {
    }

    protected abstract void trackSaveAction(boolean saved);
}
