/*
 * Abstract holder for one prescription entry's choices: prescriber, pharmacy, medication, options,
 * quantity and a location policy. These are set through setters and checked together by isValid.
 * The policy is used only to decide whether a prescriber is needed.
 */
package com.teltarel.rxpharmacy.model;

import com.teltarel.rxpharmacy.common.CommonUtils;

import java.util.ArrayList;

public abstract class PrescriptionItem {

    private Address prescriber;
    private String title;
    private String subtitle;
    private Integer quantity;
    private LocationSettings policy;
    private Profile pharmacy;
    private PharmacyLocation medication;
    private ArrayList<Prescription> options;

    public Address getPrescriber() {
        return prescriber;
    }

    public PharmacyLocation getMedication() {
        return medication;
    }

    public Profile getPharmacy() {
        return pharmacy;
    }

    /**
     * Returns the policy's flag, or true when no policy is set.
     */
    public boolean isPolicyAllowed() {
        // With no policy the flag defaults to true. In isValid, that makes a prescriber required
        // whenever the delivery check passes.
        if (this.policy != null) {
            return this.policy.isAllowsDeliveryDetails();
        }

        return true;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Nullable. A null quantity fails isValid before the delivery check is reached, so that check
     * never receives null.
     */
    public Integer getQuantity() {
        return quantity;
    }

    public ArrayList<Prescription> getOptions() {
        return options;
    }

    /**
     * Return true if pharmacy, medication, options and quantity are set, and a
     * prescriber is set where the policy and the delivery method call for one.
     */
    public boolean isValid() {
        // Pharmacy, medication, a non-empty options list and quantity must all be present. The
        // last clause asks for a prescriber only when both the policy flag and
        // DeliveryMethod.isDeliveryOrMail(quantity) are true. Example: with no policy and that
        // check true, a null prescriber makes the item invalid; with a policy whose flag is false,
        // it does not.
        return pharmacy != null &&
                medication != null &&
                !CommonUtils.isEmptyCollection(options) &&
                quantity != null &&
                (!isPolicyAllowed() || !DeliveryMethod.isDeliveryOrMail(quantity) || prescriber != null);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setPrescriber(Address prescriber) {
        this.prescriber = prescriber;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setMedication(PharmacyLocation medication) {
        this.medication = medication;
    }

    public void setPolicy(LocationSettings policy) {
        this.policy = policy;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPharmacy(Profile pharmacy) {
        this.pharmacy = pharmacy;
    }

    public void setOptions(ArrayList<Prescription> options) {
        this.options = options;
    }
}
