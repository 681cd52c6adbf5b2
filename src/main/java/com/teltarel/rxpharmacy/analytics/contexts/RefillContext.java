/*
 * Gathers five refill fields through chainable setters and writes them all under schema
 * mobile_refill 1-0-1. Any field left unset is sent as null.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Summarises a refill: how many medications were requested and how many succeeded, the delivery
 * method, whether comments were added, and the id of the submitted refill.
 */
public class RefillContext extends AnalyticsContext {
    /**
     * Only this field passes through an empty check on its way out; the other four are written
     * exactly as set.
     */
    private String deliveryMethod;
    /**
     * The counts are boxed Integers, so an unset count is sent as null rather than 0. For example,
     * 3 requested and 2 succeeded give medicationCount 3 and medicationSuccessCount 2.
     */
    private Integer medicationCount;
    private Integer medicationSuccessCount;
    private Boolean hasComments;
    private String refillId;

    @Override
    protected String getSchemaName() {
        return "mobile_refill";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-1";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("medicationCount", medicationCount);
        eventProperties.put("medicationSuccessCount", medicationSuccessCount);
        eventProperties.put("deliveryMethod", getDeliveryMethod());
        eventProperties.put("hasComments", hasComments);
        eventProperties.put("refillId", refillId);

        return eventProperties;
    }

    /**
     * Null and empty delivery methods both come out as null.
     */
    public String getDeliveryMethod() {
        return TextUtils.isEmpty(deliveryMethod) ? null : deliveryMethod;
    }

    public RefillContext setDeliveryMethod(String deliveryMethod) {
        this.deliveryMethod = deliveryMethod;

        return this;
    }

    public RefillContext setHasComments(Boolean hasComments) {
        this.hasComments = hasComments;

        return this;
    }

    public RefillContext setMedicationCount(Integer medicationCount) {
        this.medicationCount = medicationCount;

        return this;
    }

    /**
     * Stored as given, so unlike deliveryMethod an empty id is sent as an empty string.
     */
    public RefillContext setRefillId(String refillId) {
        this.refillId = refillId;

        return this;
    }

    public RefillContext setMedicationSuccessCount(Integer medicationSuccessCount) {
        this.medicationSuccessCount = medicationSuccessCount;

        return this;
    }
}
