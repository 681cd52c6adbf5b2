/*
 * Adds tap feedback by shrinking a view to 90% with ViewPropertyAnimator on press and animating it
 * back to full size on release or cancel. Setting this listener replaces any touch listener
 * already on the view.
 */
package com.teltarel.rxpharmacy.common;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class PressFeedback {
    @SuppressLint("ClickableViewAccessibility")
    public static void attachPressFeedback(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final float scale = 0.9f;
                final float reset = 1.0f;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(scale);
                        view.animate().scaleY(scale);
                        break;

                    case MotionEvent.ACTION_UP:
                    // Cancel resets the scale as well, so a press interrupted by scrolling does
                    // not leave the view shrunk.
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(reset);
                        view.animate().scaleY(reset);
                        break;

                }
                // Returning false leaves the event unconsumed, so the view's own press and click
                // handling still runs.
                return false;
            }
        });
    }
}
