package com.teltarel.rxpharmacy.landing;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Pharmacy;

/**
 * This class is responsible for displaying a pharmacy logo inside of
 * a RecyclerView item.
 */
public class LogoViewHolder extends RecyclerView.ViewHolder {

    /**
     * View for displaying the pharmacy logo.
     */
    private ImageView logoView;

    /**
     * Object responsible for retrieving the logo and loading
     * it into view.
     */
    private LogoLoader logoLoader;

    /**
     * Creates a new holder for viewing a pharmacy logo
     * @param itemView Item view to outfit
     */
    public LogoViewHolder(View itemView) {
        // Each holder owns its own LogoLoader bound to this logo view.
        super(itemView);

        // Find views of interest
        logoView = itemView.findViewById(R.id.logo);

        // Create a handler for downloading and displaying
        // the logo image initially.
        Context context = itemView.getContext();
        // The application context is passed so the loader outlives no activity reference.
        logoLoader = new LogoLoader(context.getApplicationContext(), logoView);
    }

    /**
     * Restore the state of the logo view.
     * @param state State artifacts to bind
     */
    public void restoreState(Bundle state) {
        // The state may be null; LogoLoader ignores a null bundle.
        logoLoader.restoreState(state);
    }

    /**
     * Save the state of the logo image view.
     * @param state Artifact bundle to store state data in
     */
    public void saveState(Bundle state) {
        // Only the logo-changed flag is written to the bundle.
        logoLoader.saveState(state);
    }

    /**
     * Binds the logo associated with the specified pharmacy to the view.
     * @param pharmacy Pharmacy to display a logo for
     */
    public void bindLogo(Pharmacy pharmacy) {
        // Repeated binds with the same URL are skipped by the loader.
        logoLoader.bindLogo(pharmacy);
    }
}
