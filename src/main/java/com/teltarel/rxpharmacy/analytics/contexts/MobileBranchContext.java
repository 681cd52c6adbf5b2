/*
 * Sends the two nullable flags branchOpen and branchInstall under schema mobile_branch 1-0-0, each
 * set through its own chainable setter.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import java.util.HashMap;

public class MobileBranchContext extends AnalyticsContext {
    private Boolean branchOpen = null;
    private Boolean branchInstall = null;

    @Override
    protected String getSchemaName() {
        return "mobile_branch";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        // Both keys are always present. A flag that was never set is sent as null, and setting one
        // flag leaves the other untouched.
        eventProperties.put("branchOpen", branchOpen);
        eventProperties.put("branchInstall", branchInstall);

        return eventProperties;
    }

    public MobileBranchContext setBranchInstall(Boolean branchInstall) {
        this.branchInstall = branchInstall;

        return this;
    }

    public MobileBranchContext setBranchOpen(Boolean branchOpen) {
        this.branchOpen = branchOpen;

        return this;
    }
}
