package com.teltarel.rxpharmacy.refill.guest;

/**
 * An activity that shows the messages its guest refill pages report.
 */
public interface MessageHost
{
    /**
     * The argument is a string resource id, not the message text.
     */
    void showMessage(int messageResId);
}
