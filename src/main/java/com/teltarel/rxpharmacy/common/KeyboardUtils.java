package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

/**
 * Soft keyboard helpers: hiding the keyboard, and turning the keyboard's action key (Done, Go,
 * Search, Enter) into a callback.
 */
public class KeyboardUtils {

    /**
     * Each setter calls one of these; a caller overrides only the one it needs.
     */
    public static abstract class AutoCompleteCallback {

        /**
         * Called by setAutoCompleteCallback when the keyboard's completion action is used.
         */
        public void onAutoComplete() {
        }

        /**
         * Called by setOnEnterListener when Enter or the keyboard's action key is pressed.
         */
        public void onEnter() {
        }

        /**
         * Called by setCallback when a suggestion is picked or the keyboard's action key is
         * pressed.
         */
        public void onAction() {
        }
    }

    /**
     * Does nothing when the activity is gone, e.g. a fragment already detached.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }

        // getSystemService may return null, which is checked below.
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True for the action keys that end input: Done, Go, Search, Send, Next, or a plain Enter key
     * press (the action comes with a key event then).
     */
    private static boolean isActionKey(int actionId, KeyEvent event) {
        // With a key event, only the Enter key-down counts, so the key-up of the same press does
        // not run the callback a second time.
        if (event != null) {
            return event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
        }

        // IME_NULL is the action id that comes with an Enter key press rather than an action
        // button.
        return actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_NULL;
    }

    /**
     * A TextView holds only one editor action listener, so this replaces any listener set before,
     * including one from setOnEnterListener or setCallback on the same view.
     */
    public static void setAutoCompleteCallback(TextView view, final AutoCompleteCallback callback) {
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!isActionKey(actionId, event)) {
                    // False leaves any other action to the keyboard's default handling.
                    return false;
                }

                callback.onAutoComplete();
                // True consumes the action, so the keyboard's own handling (such as moving focus
                // on Next) does not also run.
                return true;
            }
        });
    }

    public static void setOnEnterListener(TextView view, final AutoCompleteCallback callback) {
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!isActionKey(actionId, event)) {
                    return false;
                }

                callback.onEnter();
                return true;
            }
        });
    }

    public static void setCallback(AutoCompleteTextView view, final AutoCompleteCallback callback) {
        // Picking a suggestion from the dropdown runs the same callback as the action key.
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                callback.onAction();
            }
        });
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!isActionKey(actionId, event)) {
                    return false;
                }

                callback.onAction();
                return true;
            }
        });
    }
}
