/*
 * Describes one fulfillment option for a pharmacy: name, label, description, ordering sequence,
 * delivery method name, pickup and delivery locations, and groups of prescription items that can
 * be ticked. Fields are set through setters and read through getters; the legacy setters accept a
 * value and drop it, so those inputs leave no trace. The nested FulfillmentGroup and
 * FulfillmentItem form the group-to-items tree that Order also uses for its fulfillments.
 */
package com.teltarel.rxpharmacy.model;

import android.text.TextUtils;

import java.util.List;

public class Fulfillment {

    private List<FulfillmentGroup> groups;
    private String description;
    private String label;
    private String name;
    private String deliveryMethodName;
    private PharmacyLocation deliveryLocation;
    private String fulfillmentId;
    private Integer sequence;
    private String pharmacyId;
    private PharmacyLocation pickupLocation;

    public String getName() {
        return name;
    }

    public PharmacyLocation getDeliveryLocation() {
        return deliveryLocation;
    }

    /**
     * Keeps the method as a name and converts it on each call through
     * DeliveryMethod.parseDeliveryMethodId, so an unrecognized or wrongly cased name yields null
     * just as a missing one does.
     */
    public Integer getDeliveryMethodId() {
        if (TextUtils.isEmpty(deliveryMethodName)) {
            return null;
        }

        return DeliveryMethod.parseDeliveryMethodId(deliveryMethodName);
    }

    public String getFulfillmentId() {
        return fulfillmentId;
    }

    public Integer getSequence() {
        return sequence;
    }

    public PharmacyLocation getPickupLocation() {
        return pickupLocation;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getDescription() {
        return description;
    }

    public List<FulfillmentGroup> getGroups() {
        return groups;
    }

    public String getLabel() {
        return label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeliveryLocation(PharmacyLocation deliveryLocation) {
        this.deliveryLocation = deliveryLocation;
    }

    public void setDeliveryMethodName(String deliveryMethodName) {
        this.deliveryMethodName = deliveryMethodName;
    }

    public void setFulfillmentId(String fulfillmentId) {
        this.fulfillmentId = fulfillmentId;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public void setLegacyText(String legacyText) {
        // Value is ignored
    }

    public void setLegacyAmount(Double legacyAmount) {
        // Value is ignored
    }

    public void setPickupLocation(PharmacyLocation pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stores the given list reference itself; despite the parameter name it fills groups.
     */
    public void setGroups(List<FulfillmentGroup> profiles) {
        this.groups = profiles;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * A named group holding the items of one fulfillment; its legacy label setter drops its value
     * like the outer legacy setters.
     */
    public static class FulfillmentGroup {
        private List<FulfillmentItem> items;
        private String name;

        public List<FulfillmentItem> getItems() {
            return items;
        }

        public String getName() {
            return name;
        }

        public void setItems(List<FulfillmentItem> items) {
            this.items = items;
        }

        public void setLegacyLabel(String legacyLabel) {
            // Value is ignored
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * A Prescription with an added checked flag that starts false until setChecked is called.
     */
    public static class FulfillmentItem extends Prescription {

        private boolean checked;

        public boolean isChecked() {
            return checked;
        }

        public void setLegacyText(String legacyText) {
            // Value is ignored
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
