/*
 * Holds per-pharmacy settings: a coupon URL and three flags for phone onboarding, cancellation and
 * inbox display, loaded from a Cursor row and written through toContentValues under the same
 * column names. Each flag is a nullable Boolean that stays null until set; the is-getters report
 * null as false, so callers cannot tell unset from false.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.database.ColumnUtils;

public class PharmacySettings {
    private String couponUrl;
    private String pharmacyId;
    private Boolean phoneOnboarding;
    private Boolean pharmacyCancelled;
    private Boolean showInbox;

    /**
     * Only the id is set; the coupon URL and all three flags stay null.
     */
    public PharmacySettings(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public PharmacySettings(Cursor cursor) {
        pharmacyId = ColumnUtils.getString(cursor, "PharmacyId");
        couponUrl = ColumnUtils.getString(cursor, "CouponUrl");
        phoneOnboarding = ColumnUtils.getBoolean(cursor, "IsPhoneOnboarding");
        pharmacyCancelled = ColumnUtils.getBoolean(cursor, "IsPharmacyCancelled");
        showInbox = ColumnUtils.getBoolean(cursor, "ShowInbox");
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public boolean isPharmacyCancelled() {
        if (pharmacyCancelled == null) {
            return false;
        }

        return pharmacyCancelled;
    }

    public boolean isPhoneOnboarding() {
        if (phoneOnboarding == null) {
            return false;
        }

        return phoneOnboarding;
    }

    public void setCouponUrl(String couponUrl) {
        this.couponUrl = couponUrl;
    }

    /**
     * Takes a primitive boolean, so unlike the other flag setters it cannot put the flag back to
     * null.
     */
    public void setPharmacyCancelled(boolean cancelled) {
        this.pharmacyCancelled = cancelled;
    }

    public void setPhoneOnboarding(Boolean phoneOnboarding) {
        this.phoneOnboarding = phoneOnboarding;
    }

    public void setShowInbox(Boolean showInbox) {
        this.showInbox = showInbox;
    }

    public boolean isShowInbox() {
        if (showInbox == null) {
            return false;
        }

        return showInbox;
    }

    /**
     * PharmacyId is put directly; the URL and flags go through ColumnUtils helpers, which receive
     * null for any flag never set.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("PharmacyId", pharmacyId);
        ColumnUtils.putString(cv, "CouponUrl", couponUrl);
        ColumnUtils.putBoolean(cv, "IsPhoneOnboarding", phoneOnboarding);
        ColumnUtils.putBoolean(cv, "IsPharmacyCancelled", pharmacyCancelled);
        ColumnUtils.putBoolean(cv, "ShowInbox", showInbox);
        return cv;
    }
}
