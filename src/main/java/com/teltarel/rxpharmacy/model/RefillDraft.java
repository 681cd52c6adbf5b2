package com.teltarel.rxpharmacy.model;

/**
 * A signed-in account's refill as built on the refill screen. It keeps its state in the
 * PrescriptionItem fields that RefillRequest reads (pharmacy is the patient profile, medication the
 * location, options the medications, quantity the delivery method, prescriber the delivery address,
 * title the phone number, subtitle the comments, policy the location settings) and adds the account
 * it is sent for.
 */
public class RefillDraft extends PrescriptionItem {

    /**
     * The account is fixed at construction and has no setter.
     */
    private final Account account;

    public RefillDraft(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
