/*
 * Holds one notification with a type code, priority, key and a Prescription payload, and
 * classifies it by type code: 1101 to 1103 are actionable and 1103 alone is urgent, so every
 * urgent notification is also actionable.
 */
package com.teltarel.rxpharmacy.model;

import java.util.Comparator;

public class Notification {
    private Prescription payload;
    private String key;
    private int priority;
    private int typeCode;

    public Notification() {
    }

    public Prescription getPayload() {
        return payload;
    }

    public String getKey() {
        return key;
    }

    public int getPriority() {
        return priority;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public boolean isActionable() {
        switch (typeCode) {
            case 1101:
            case 1102:
            case 1103:
                return true;
        }

        return false;
    }

    public boolean isUrgent() {
        return 1103 == typeCode;
    }

    public void setPayload(Prescription payload) {
        this.payload = payload;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Orders actionable notifications, and null entries, ahead of the rest; within each group the
     * result is 0, so a stable sort keeps their existing order, and priority is not consulted.
     */
    public static class NotificationComparator implements Comparator<Notification> {

        @Override
        public int compare(Notification notification1, Notification notification2) {
            boolean na1 = notification1 == null || notification1.isActionable();
            boolean na2 = notification2 == null || notification2.isActionable();
            return Boolean.compare(na2, na1);
        }
    }

}
