package com.teltarel.rxpharmacy.model;

/**
 * Data of the "didLoadBundle" event that AnalyticsEventRequest sends once the pharmacy is loaded.
 */
public class AnalyticsEventData {

    private String pharmacyId;

    /**
     * The pharmacy's default location; the request sends it as the event's location name.
     */
    private String locationId;

    private String postalCode;

    /**
     * True when the app was installed through a Branch link; the request then reports the load
     * type "Branch.io" instead of "postalCode".
     */
    private boolean branchLoad;

    public String getPharmacyId() {
        return pharmacyId;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    /**
     * This returns locationId, so the event's location name is the location's id.
     */
    public String getLocationName() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * The zip code is stored as postalCode.
     */
    public void setZipCode(String zipCode) {
        this.postalCode = zipCode;
    }

    public boolean isBranchLoad() {
        return branchLoad;
    }

    /**
     * This sets branchLoad.
     */
    public void setBatchEnabled(boolean branchLoad) {
        this.branchLoad = branchLoad;
    }
}
