/*
 * Maps delivery methods among three forms: a numeric id (0 pickup, 1 delivery, 2 mail, 3 kiosk, 4
 * curbside), a name string, and a string resource for display. Each lookup returns null or 0 for a
 * null or unknown input rather than throwing.
 */
package com.teltarel.rxpharmacy.model;

import android.text.TextUtils;

import com.teltarel.a1587993880.R;

public class DeliveryMethod {

    /**
     * True only for ids 1 and 2, delivery and mail; null and every other id give false.
     */
    public static boolean isDeliveryOrMail(Integer deliveryMethodId) {
        if (deliveryMethodId == null) {
            return false;
        }

        switch (deliveryMethodId) {
            case 1:
            case 2:
                return true;
        }

        return false;
    }

    /**
     * Matches only the capitalized or all-lowercase spelling, so "DELIVERY" returns null. Names
     * from toDeliveryMethodName always parse back, e.g. 2 gives "Mail", which gives 2.
     */
    public static Integer parseDeliveryMethodId(String deliveryMethodName) {
        if (TextUtils.isEmpty(deliveryMethodName)) {
            return null;
        }

        switch (deliveryMethodName) {
            case "Curbside":
            case "curbside":
                return 4;

            case "Delivery":
            case "delivery":
                return 1;

            case "Kiosk":
            case "kiosk":
                return 3;

            case "Mail":
            case "mail":
                return 2;

            case "Pickup":
            case "pickup":
                return 0;
        }

        return null;
    }

    public static String toDeliveryMethodName(Integer deliveryMethodId) {
        if (deliveryMethodId == null) {
            return null;
        }

        switch (deliveryMethodId) {
            case 4:
                return "Curbside";

            case 1:
                return "Delivery";

            case 3:
                return "Kiosk";

            case 2:
                return "Mail";

            case 0:
                return "Pickup";
        }

        return null;
    }

    /**
     * Returns 0, which is not a usable resource id, for null or unknown ids, so callers must check
     * before using it.
     */
    public static int getDeliveryMethodStringRes(Integer deliveryMethodId) {
        if (deliveryMethodId == null) {
            return 0;
        }

        switch (deliveryMethodId) {
            case 4:
                return R.string.curbside;
            case 1:
                return R.string.delivery;
            case 3:
                return R.string.kiosk;
            case 2:
                return R.string.mail;
            case 0:
                return R.string.pickup;
            default:
                return 0;
        }
    }
}
