/*
 * Base class for the wizard's pages: each loads the shared GuestRefill through its own loader,
 * keeps it in refill, and passes non-null results to onDataLoaded. The activity calls isValid when
 * the user leaves the page. Messages go to the host activity only when it implements MessageHost.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.rxpharmacy.database.loader.GuestRefillLoader;
import com.teltarel.rxpharmacy.model.GuestRefill;

public abstract class GuestRefillFragment extends Fragment
{
    protected GuestRefill refill;
    /**
     * Application context, set in onAttach before onActivityCreated creates the loader that uses
     * it.
     */
    protected Context     context;

    public abstract boolean isValid();

    protected void showMessage(int messageId)
    {
        FragmentActivity parent = getActivity();
        // When the activity is not a MessageHost, the message is dropped.
        if(parent instanceof MessageHost)
        { ((MessageHost) parent).showMessage(messageId); }
    }

    protected abstract void onDataLoaded(GuestRefill data);

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<GuestRefill>()
        {
            @Override
            public Loader<GuestRefill> onCreateLoader(int id, Bundle args) { return new GuestRefillLoader(context); }
            @Override
            public void onLoadFinished(Loader<GuestRefill> loader, GuestRefill data)
            {
                // refill is overwritten even with null, but onDataLoaded only receives non-null
                // data.
                refill = data;
                if(data == null)
                { return; }

                onDataLoaded(data);
            }
            @Override
            public void onLoaderReset(Loader<GuestRefill> loader){}
        });
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Keeps the application context rather than the activity.
        this.context = context.getApplicationContext();
    }
}
