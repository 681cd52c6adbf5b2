package com.teltarel.rxpharmacy.model;

import java.util.ArrayList;

/**
 * The outcome of a refill submission as the confirmation screen shows it: one notification per
 * medication, in the order the refill request sorted them.
 */
public class RefillResult {

    /**
     * Held as passed in, not copied; may be null.
     */
    private final ArrayList<Notification> notifications;
    private final int successCount;
    private final boolean resubmittable;

    /**
     * A notification that needs no action counts as a filled medication, as in the refill
     * request; an urgent one can be corrected and sent again.
     */
    public RefillResult(ArrayList<Notification> notifications) {
        this.notifications = notifications;

        int successCount = 0;
        boolean resubmittable = false;
        if (notifications != null) {
            for (Notification notification : notifications) {
                // Null entries count neither as filled nor as urgent.
                if (notification == null) {
                    continue;
                }
                if (!notification.isActionable()) {
                    successCount++;
                }
                // One urgent notification is enough to make the whole result resubmittable.
                if (notification.isUrgent()) {
                    resubmittable = true;
                }
            }
        }

        this.successCount = successCount;
        this.resubmittable = resubmittable;
    }

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }

    public int getSuccessCount() {
        return successCount;
    }

    /**
     * True when no medication went through.
     */
    public boolean isFailed() {
        // A null or empty list also counts as failed, since successCount stays 0.
        return successCount == 0;
    }

    /**
     * True when some medications can be corrected and submitted again.
     */
    public boolean isResubmitted() {
        return resubmittable;
    }
}
