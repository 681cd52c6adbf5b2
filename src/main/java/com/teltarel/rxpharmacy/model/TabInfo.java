/*
 * Resolves a numeric tab type, 0 through 11, to Android string and drawable resource ids for the
 * tab's title, description and icon. Each getter runs a switch on first use and caches the result
 * in a field, where 0 means not yet resolved, and types without a case return 0. getIconRes and
 * getAltIconRes map every type to the same drawables but cache them in different fields:
 * getIconRes in altIconRes and getAltIconRes in iconRes.
 */
package com.teltarel.rxpharmacy.model;

import com.teltarel.a1587993880.R;

public class TabInfo {

    /**
     * Fixed at construction; every getter keys its switch on this value.
     */
    private int tabType;

    /**
     * Zero means unresolved. Only the switches assign these fields, and they assign resource ids,
     * which are positive, so any value above zero is a cached lookup.
     */
    private int titleRes = 0;
    private int descriptionRes = 0;
    private int iconRes = 0;
    private int altIconRes = 0;

    public TabInfo(int type){
        tabType = type;
    }

    public int getTabType(){
        return tabType;
    }

    /**
     * Only types 1, 2 and 4 have descriptions. For any other type the field stays 0, so the switch
     * runs again on each call and 0 is returned.
     */
    public int getDescriptionRes(){
        if(descriptionRes > 0){ return descriptionRes; }

        switch(tabType){
            case 1:
                descriptionRes = R.string.refills_description;
                break;
            case 2:
                descriptionRes = R.string.reminders_description;
                break;
            case 4:
                descriptionRes = R.string.locations_description;
                break;
        }

        return descriptionRes;
    }
    /**
     * Covers types 0 to 11. An unknown type leaves titleRes at 0 and returns 0, which is not a
     * valid resource id.
     */
    public int getTitleRes(){
        if(titleRes > 0){ return titleRes; }

        switch(tabType){
            case 0:
                titleRes = R.string.my_pharmacy_title;
                break;
            case 1:
                titleRes = R.string.refills_title;
                break;
            case 2:
                titleRes = R.string.reminders_title;
                break;
            case 3:
                titleRes = R.string.health_news_title;
                break;
            case 4:
                titleRes = R.string.locations_title;
                break;
            case 5:
                titleRes = R.string.coupons_title;
                break;
            case 6:
                titleRes = R.string.profiles_title;
                break;
            case 7:
                titleRes = R.string.medications_title;
                break;
            case 8:
                titleRes = R.string.find_medications_title;
                break;
            case 9:
                titleRes = R.string.settings_title;
                break;
            case 10:
                titleRes = R.string.order_history_title;
                break;
            case 11:
                titleRes = R.string.inbox_title;
                break;
        }

        return titleRes;
    }

    /**
     * Reads and fills altIconRes rather than iconRes, so its cache is separate from getAltIconRes.
     * It returns the black vector drawable for the type; for example, type 2 gives
     * vector_icon_clock_black.
     */
    public int getIconRes(){

        if(altIconRes > 0){ return altIconRes; }

        switch(tabType){
            case 0:
                altIconRes = R.drawable.vector_icon_my_pharmacy_black;
                break;
            case 1:
                altIconRes = R.drawable.vector_icon_refills_black;
                break;
            case 2:
                altIconRes = R.drawable.vector_icon_clock_black;
                break;
            case 3:
                altIconRes = R.drawable.vector_icon_news_black;
                break;
            case 4:
                altIconRes = R.drawable.vector_icon_store_black;
                break;
            case 5:
                altIconRes = R.drawable.vector_icon_coupon_black;
                break;
            case 6:
                altIconRes = R.drawable.vector_icon_group_black;
                break;
            case 7:
                altIconRes = R.drawable.vector_icon_pills_black;
                break;
            case 8:
                altIconRes = R.drawable.vector_icon_search_black;
                break;
            case 9:
                altIconRes = R.drawable.vector_icon_settings_black;
                break;
            case 10:
                altIconRes = R.drawable.vector_icon_list_black;
                break;
            case 11:
                altIconRes = R.drawable.vector_icon_inbox_black;
                break;
        }

        return altIconRes;
    }
    /**
     * Same mapping as getIconRes, cached in iconRes; unknown types return 0.
     */
    public int getAltIconRes(){

        if(iconRes > 0){ return iconRes; }

        switch(tabType){
            case 0:
                iconRes = R.drawable.vector_icon_my_pharmacy_black;
                break;
            case 1:
                iconRes = R.drawable.vector_icon_refills_black;
                break;
            case 2:
                iconRes = R.drawable.vector_icon_clock_black;
                break;
            case 3:
                iconRes = R.drawable.vector_icon_news_black;
                break;
            case 4:
                iconRes = R.drawable.vector_icon_store_black;
                break;
            case 5:
                iconRes = R.drawable.vector_icon_coupon_black;
                break;
            case 6:
                iconRes = R.drawable.vector_icon_group_black;
                break;
            case 7:
                iconRes = R.drawable.vector_icon_pills_black;
                break;
            case 8:
                iconRes = R.drawable.vector_icon_search_black;
                break;
            case 9:
                iconRes = R.drawable.vector_icon_settings_black;
                break;
            case 10:
                iconRes = R.drawable.vector_icon_list_black;
                break;
            case 11:
                iconRes = R.drawable.vector_icon_inbox_black;
                break;
        }

        return iconRes;
    }


}
