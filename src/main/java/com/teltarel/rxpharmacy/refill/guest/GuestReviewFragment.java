/*
 * Shows a read-only summary of a guest refill request. onCreateView inflates the layout, caches
 * each view in a field and attaches a vertical medication list. onDataLoaded, an override of the
 * base-class hook that receives the loaded GuestRefill, then fills those cached views, so it
 * depends on onCreateView having run first.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.DeliveryMethod;
import com.teltarel.rxpharmacy.model.GuestRefill;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.RefillRequest;
import com.teltarel.rxpharmacy.refill.SelectedMedicationAdapter;

import java.util.ArrayList;

public class GuestReviewFragment extends GuestRefillFragment {

    private TextView nameText;
    private TextView dateOfBirthText;
    private RecyclerView medicationList;
    private SelectedMedicationAdapter medicationAdapter;
    private View addressContainer;
    private View emailContainer;
    private View commentContainer;
    private TextView deliveryMethodText;
    private TextView emailText;
    private TextView commentText;
    private TextView addressText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_guest_review, container, false);
        nameText = view.findViewById(R.id.name);
        dateOfBirthText = view.findViewById(R.id.date_of_birth);
        medicationList = view.findViewById(R.id.selected_medication_list);
        deliveryMethodText = view.findViewById(R.id.delivery_method);
        addressContainer = view.findViewById(R.id.address_container);
        commentContainer = view.findViewById(R.id.comment_container);
        emailContainer = view.findViewById(R.id.email_container);
        addressText = view.findViewById(R.id.address);
        commentText = view.findViewById(R.id.comments);
        emailText = view.findViewById(R.id.email);

        medicationAdapter = new SelectedMedicationAdapter();

        medicationList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false));
        medicationList.setAdapter(medicationAdapter);
        // Turning off nested scrolling keeps the list from scrolling on its own, so it moves with
        // the layout around it.
        medicationList.setNestedScrollingEnabled(false);

        return view;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    protected void onDataLoaded(GuestRefill guestRefill) {
        RefillRequest request = guestRefill.getRefillRequest();
        // With no request, nothing is filled and the views keep whatever they showed before.
        if (request == null) {
            return;
        }

        Profile profile = request.getProfile();
        // needLocation stays false when there is no profile, so the address section is then hidden
        // even if the request holds an address.
        boolean needLocation = false;
        if (profile != null) {
            Integer deliveryMethod = request.getDeliveryMethod();
            String deliveryMethodName = DeliveryMethod.toDeliveryMethodName(deliveryMethod);
            // The delivery method is only read inside the profile branch; DeliveryMethod turns it
            // into both the shown name and the flag for whether an address is needed.
            needLocation = DeliveryMethod.isDeliveryOrMail(deliveryMethod);

            nameText.setText(profile.getFullName());
            dateOfBirthText.setText(profile.getDateOfBirth());
            deliveryMethodText.setText(deliveryMethodName);
        }

        ArrayList<Prescription> prescriptions = request.getPrescriptions();
        medicationAdapter.setMedications(prescriptions);

        String comments = request.getComments();
        commentText.setText(comments);
        // The comment and email rows are hidden when their text is null or empty, since
        // TextUtils.isEmpty covers both; for example "" hides the row but " " shows it.
        commentContainer.setVisibility(TextUtils.isEmpty(comments) ? View.GONE : View.VISIBLE);

        String email = request.getEmail();
        emailText.setText(email);
        emailContainer.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);

        Address address = request.getAddress();
        // A null address leaves addressText unchanged, because the container's visibility below
        // depends only on the delivery method.
        if (address != null) {
            addressText.setText(address.getDisplayAddress());
        }

        addressContainer.setVisibility(needLocation ? View.VISIBLE : View.GONE);
    }
}
