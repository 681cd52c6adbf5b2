package com.teltarel.rxpharmacy.model;

/**
 * One pharmacy search result: the pharmacy together with the location that was found.
 */
public class PharmacySearchResult {

    private Pharmacy pharmacy;
    private PharmacyLocation location;

    public PharmacyLocation getLocation() {
        return location;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }

    /**
     * This sets the location returned by getLocation.
     */
    public void setPharmacyLocation(PharmacyLocation location) {
        this.location = location;
    }
}
