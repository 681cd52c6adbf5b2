package com.teltarel.rxpharmacy.common;

/**
 * Marker entry at the end of a selector's list; choosing it opens the screen that adds a new
 * entry (a profile or an address).
 */
public class AddProfileItem {
}
