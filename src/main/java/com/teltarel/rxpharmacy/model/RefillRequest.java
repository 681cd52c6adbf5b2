package com.teltarel.rxpharmacy.model;

import java.util.ArrayList;

/**
 * The guest refill draft. It keeps its state in the PrescriptionItem fields that
 * GuestRefillRequest reads (pharmacy is the patient profile, medication the location, quantity
 * the delivery type, prescriber the delivery address, subtitle the comments, policy the location
 * settings) and adds the e-mail address and the pharmacy id.
 */
public class RefillRequest extends PrescriptionItem {

    private String emailAddress;
    private String pharmacyId;

    /**
     * The profile is stored in the inherited pharmacy field.
     */
    public Profile getProfile() {
        return getPharmacy();
    }

    public void setProfile(Profile profile) {
        setPharmacy(profile);
    }

    /**
     * The location is stored in the inherited medication field.
     */
    public PharmacyLocation getLocation() {
        return getMedication();
    }

    public void setLocation(PharmacyLocation location) {
        setMedication(location);
    }

    /**
     * The prescriptions are stored in the inherited options list.
     */
    public ArrayList<Prescription> getPrescriptions() {
        return getOptions();
    }

    /**
     * Delivery type and delivery method read the same quantity field, so they are always equal.
     * setDeliveryType sets both.
     */
    public Integer getDeliveryType() {
        return getQuantity();
    }

    public Integer getDeliveryMethod() {
        return getQuantity();
    }

    public void setDeliveryType(Integer deliveryType) {
        setQuantity(deliveryType);
    }

    public void setLocationSettings(LocationSettings settings) {
        setPolicy(settings);
    }

    /**
     * Delivery details are allowed exactly when the stored location settings allow them.
     */
    public boolean allowsDeliveryDetails() {
        return isPolicyAllowed();
    }

    /**
     * The delivery address is stored in the inherited prescriber field.
     */
    public Address getAddress() {
        return getPrescriber();
    }

    public void setAddress(Address address) {
        setPrescriber(address);
    }

    /**
     * The comments are stored in the inherited subtitle.
     */
    public String getComments() {
        return getSubtitle();
    }

    public void setComments(String comments) {
        setSubtitle(comments);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Returns the same field as getEmailAddress.
     */
    public String getEmail() {
        return emailAddress;
    }

    public void setEmail(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }
}
