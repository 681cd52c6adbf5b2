/*
 * Marks exceptions sent to Sentry, carrying the original throwable as its cause.
 */
package com.teltarel.rxpharmacy.logging;

public class ReportedException extends Exception {

	public ReportedException(Throwable cause) {
		super(cause);
	}
}
