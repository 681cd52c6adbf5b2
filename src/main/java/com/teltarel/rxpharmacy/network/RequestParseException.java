/*
 * Checked exception that parseResponse throws to reject a reply; JsonRequest turns it into a
 * VolleyError.
 */
package com.teltarel.rxpharmacy.network;

public class RequestParseException extends Exception {
    public RequestParseException(String message)
    {
        super(message);
    }
}
