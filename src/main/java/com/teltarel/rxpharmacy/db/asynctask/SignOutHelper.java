/*
 * Signs the user out in two stages. First, signOut broadcasts the local sign-out action and
 * cancels all queued network requests. Then, through RxHelper.runCompletableThen, it clears the
 * stored account and afterwards runs the completion step. That step calls the optional listener,
 * clears the AccountId notification tag and cancels refills.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.notification.NotificationHelper;
import com.teltarel.rxpharmacy.refill.RefillManager;
import com.teltarel.rxpharmacy.rx.RxHelper;

import io.reactivex.functions.Action;

public class SignOutHelper {

    public interface Listener {
        void onSignOut();
    }

    private Context context;
    /**
     * This listener is optional; the one-argument constructor leaves it null.
     */
    private Listener listener;

    public SignOutHelper(Context context) {
        this(context, null);
    }

    public SignOutHelper(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Removes the stored account and refreshes loaders. Both this method and notifySignOutComplete
     * are synchronized on this helper, so they never run at the same time on one instance.
     */
    protected synchronized Void clearAccountData() {
        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        AccountDao.clearAccount(database);
        RxDataLoader.refreshAll(context);
        return null;
    }

    /**
     * The broadcast and request cancellation happen before the account data is cleared. Listeners
     * and pending requests hear of the sign-out before the data is gone.
     */
    public void signOut() {
        // Broadcast the sign-out and cancel all pending requests
        Intent signOutIntent = new Intent("rxpharmacy.SIGN_OUT_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(signOutIntent);
        RequestManager.getInstance().cancelAll(context);

        // Clear the stored account data, then notify completion
        RxHelper.runCompletableThen(new Action() {
            @Override
            public void run() {
                clearAccountData();
            }
        }, new Action() {
            @Override
            public void run() {
                notifySignOutComplete();
            }
        });
    }

    protected synchronized void notifySignOutComplete() {
        // With no listener, the notification tag and refill cleanup still run.
        if (listener != null) {
            listener.onSignOut();
        }

        // Setting the AccountId tag to null removes it, and cancelRefills is called with null.
        NotificationHelper.setOrRemoveTag("AccountId", null);
        RefillManager manager = RefillManager.getInstance();
        manager.cancelRefills(null);
    }
}
