package com.teltarel.rxpharmacy.model;

/**
 * Coupon data for the stored pharmacy: the pharmacy properties, which hold the coupon URL.
 */
public class Coupon {

    private PharmacySettings pharmacySettings;

    public PharmacySettings getPharmacySettings() {
        return pharmacySettings;
    }

    /**
     * This sets the value that getPharmacySettings returns.
     */
    public void setProperties(PharmacySettings pharmacySettings) {
        this.pharmacySettings = pharmacySettings;
    }
}
