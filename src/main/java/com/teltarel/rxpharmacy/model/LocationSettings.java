/*
 * Keeps the feature flags of one pharmacy location. They are loaded from a database row by the
 * cursor constructor, or built from the two IDs and filled by setters, and written back through
 * toContentValues under the same column names. Flags are nullable Boolean and Integer, so an unset
 * value can be told apart from false or 0, and each getter picks its own default for null: true
 * for comments and delivery details, false or 0 for the rest. getDeliveryOptions turns the five
 * allows flags into a list of option codes and caches it on first use.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.teltarel.rxpharmacy.barcode.camera.CameraSupport;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.ColumnUtils;
import com.teltarel.rxpharmacy.logging.RemoteLogger;

import java.util.ArrayList;
import java.util.List;

/*
 Location specific settings for a pharmacy location.
 */

public class LocationSettings {
    /**
     * pharmacyId and locationId together name the location; toContentValues writes them with plain
     * put rather than the ColumnUtils helpers.
     */
    private String pharmacyId;
    private String locationId;
    private Boolean enableScanning;
    private String barcodeScanMap;
    private Boolean firstNameRequired;
    private Boolean allowsDelivery;
    private Boolean allowsMail;
    private Boolean allowsPickup;
    private Boolean allowsKiosk;
    private Boolean allowsCurbside;
    private Boolean allowsDeliveryDetails;
    private Boolean allowsComments;
    private Integer commentCharLimit;
    private Boolean showInbox;
    private Boolean inboxCreateConversationEnabled;

    /**
     * Derived from the allows flags by getDeliveryOptions and cached there; it is neither read
     * from the cursor nor written to ContentValues.
     */
    private ArrayList<Integer> deliveryOptions;


    /**
     * Reads every persisted field by column name; deliveryOptions stays null, so the first
     * getDeliveryOptions call builds it from these values.
     */
    public LocationSettings(Cursor cursor) {
        pharmacyId = ColumnUtils.getString(cursor, "PharmacyId");
        locationId = ColumnUtils.getString(cursor, "LocationId");
        enableScanning = ColumnUtils.getBoolean(cursor, "EnableScanning");
        barcodeScanMap = ColumnUtils.getString(cursor, "BarcodeScanMap");
        firstNameRequired = ColumnUtils.getBoolean(cursor, "FirstNameRequired");
        allowsDelivery = ColumnUtils.getBoolean(cursor, "AllowsDelivery");
        allowsMail = ColumnUtils.getBoolean(cursor, "AllowsMail");
        allowsPickup = ColumnUtils.getBoolean(cursor, "AllowsPickup");
        allowsKiosk = ColumnUtils.getBoolean(cursor, "AllowsKiosk");
        allowsCurbside = ColumnUtils.getBoolean(cursor, "AllowsCurbside");
        allowsDeliveryDetails = ColumnUtils.getBoolean(cursor, "AllowsDeliveryDetails");
        allowsComments = ColumnUtils.getBoolean(cursor, "AllowsComments");
        commentCharLimit = ColumnUtils.getInteger(cursor, "CommentCharLimit");
        showInbox = ColumnUtils.getBoolean(cursor, "ShowInbox");
        inboxCreateConversationEnabled = ColumnUtils.getBoolean(cursor, "InboxCreateConversationEnabled");
    }

    /**
     * Minimum location information.  Use the setters to fill in the remainder of the data as
     * it becomes available.
     */
    public LocationSettings(String pharmacyId, String locationId) {
        // All flags stay null here, so until setters run the getters return their null defaults.
        this.pharmacyId = pharmacyId;
        this.locationId = locationId;
    }

    /**
     * A null flag counts as allowed here, unlike most other flags, which default to false.
     */
    public boolean isAllowsComments() {
        return allowsComments == null ? true : allowsComments;
    }

    public boolean isAllowsDeliveryDetails() {
        return allowsDeliveryDetails == null ? true : allowsDeliveryDetails;
    }

    /**
     * Needs both a usable camera and an explicit true flag; with no camera the stored flag is
     * ignored, and a null flag reads as false.
     */
    public boolean isScanningEnabled(Context context) {
        if (!CameraSupport.isCameraAvailable(context)) {
            return false;
        }
        return (enableScanning == null) ? false : enableScanning;
    }

    public boolean isFirstNameRequired() {
        return firstNameRequired == null ? false : firstNameRequired;
    }

    public String getBarcodeScanMap() {
        return barcodeScanMap;
    }

    /**
     * Null maps to 0, so callers see 0 both for an unset limit and for an explicit 0.
     */
    public int getCommentCharLimit() {
        return commentCharLimit == null ? 0 : commentCharLimit;
    }

    public String getLocationId() {
        return locationId;
    }

    public boolean isInboxCreateConversationEnabled() {
        return inboxCreateConversationEnabled == null ? false : inboxCreateConversationEnabled;
    }

    /**
     * Delivery options that are available at this location: 0 pickup, 1 delivery, 2 mail,
     * 3 kiosk, 4 curbside.
     *
     * @return List of delivery options.
     */
    public List<Integer> getDeliveryOptions() {
        // The list is built once per instance; setters called after the first call do not change
        // it, and callers receive the cached list itself.
        if (deliveryOptions != null) {
            return deliveryOptions;
        }

        deliveryOptions = new ArrayList<>();

        // Only an explicit TRUE adds a code, so null and false both leave it out, and codes are
        // added in ascending order. For example, pickup TRUE, mail TRUE and the rest null give [0,
        // 2].
        if (Boolean.TRUE.equals(allowsPickup)) {
            deliveryOptions.add(0);
        }
        if (Boolean.TRUE.equals(allowsDelivery)) {
            deliveryOptions.add(1);
        }
        if (Boolean.TRUE.equals(allowsMail)) {
            deliveryOptions.add(2);
        }
        if (Boolean.TRUE.equals(allowsKiosk)) {
            deliveryOptions.add(3);
        }
        if (Boolean.TRUE.equals(allowsCurbside)) {
            deliveryOptions.add(4);
        }
        // With no code at all an error is logged, but the empty list is still returned and cached,
        // so the log is written at most once per instance.
        if (CommonUtils.isEmptyCollection(deliveryOptions)) {
            RemoteLogger.getInstance()
                    .logError("LocationProperties",
                            "No delivery options for pharmacy: " +
                            pharmacyId + " at location: " + locationId);
        }
        return deliveryOptions;
    }

    /**
     * Set if orders can include comments.
     *
     * @param allowsComments -- true if comments are allowed
     */
    public void setAllowsComments(Boolean allowsComments) {
        this.allowsComments = allowsComments;
    }

    public void setAllowsCurbside(Boolean allowsCurbside) {
        this.allowsCurbside = allowsCurbside;
    }

    public void setAllowsDelivery(Boolean allowsDelivery) {
        this.allowsDelivery = allowsDelivery;
    }

    public void setAllowsDeliveryDetails(Boolean allowsDeliveryDetails) {
        this.allowsDeliveryDetails = allowsDeliveryDetails;
    }

    public void setAllowsKiosk(Boolean allowsKiosk) {
        this.allowsKiosk = allowsKiosk;
    }

    public void setAllowsMail(Boolean allowsMail) {
        this.allowsMail = allowsMail;
    }

    public void setAllowsPickup(Boolean allowsPickup) {
        this.allowsPickup = allowsPickup;
    }

    public void setBarcodeScanMap(String barcodeScanMap) {
        this.barcodeScanMap = barcodeScanMap;
    }

    public void setCommentCharLimit(Integer commentCharLimit) {
        this.commentCharLimit = commentCharLimit;
    }

    public void setEnableScanning(Boolean enableScanning) {
        this.enableScanning = enableScanning;
    }

    public void setFirstNameRequired(Boolean firstNameRequired) {
        this.firstNameRequired = firstNameRequired;
    }

    public void setInboxCreateConversationEnabled(Boolean inboxCreateConversationEnabled) {
        this.inboxCreateConversationEnabled = inboxCreateConversationEnabled;
    }

    public void setShowInbox(Boolean showInbox) {
        this.showInbox = showInbox;
    }

    /**
     * An unset flag hides the inbox.
     */
    public boolean isShowInbox() {
        return showInbox == null ? false : showInbox;
    }

    /**
     * Writes every persisted flag and the comment limit, passing the nullable values through the
     * ColumnUtils helpers; deliveryOptions is left out because it is derived.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("PharmacyId", this.pharmacyId);
        values.put("LocationId", this.locationId);
        ColumnUtils.putBoolean(values, "EnableScanning", this.enableScanning);
        ColumnUtils.putString(values, "BarcodeScanMap", this.barcodeScanMap);
        ColumnUtils.putBoolean(values, "FirstNameRequired", this.firstNameRequired);
        ColumnUtils.putBoolean(values, "AllowsDelivery", this.allowsDelivery);
        ColumnUtils.putBoolean(values, "AllowsMail", this.allowsMail);
        ColumnUtils.putBoolean(values, "AllowsPickup", this.allowsPickup);
        ColumnUtils.putBoolean(values, "AllowsKiosk", this.allowsKiosk);
        ColumnUtils.putBoolean(values, "AllowsCurbside", this.allowsCurbside);
        ColumnUtils.putBoolean(values, "AllowsComments", this.allowsComments);
        ColumnUtils.putBoolean(values, "AllowsDeliveryDetails", this.allowsDeliveryDetails);
        ColumnUtils.putInteger(values, "CommentCharLimit", this.commentCharLimit);
        ColumnUtils.putBoolean(values, "ShowInbox", this.showInbox);
        ColumnUtils.putBoolean(values, "InboxCreateConversationEnabled", this.inboxCreateConversationEnabled);
        return values;
    }
}
