package com.teltarel.rxpharmacy.landing;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.ImageLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.network.FileDownloadRequest;
import com.teltarel.rxpharmacy.network.RequestManager;

import java.io.File;

/**
 * This class is responsible for load and displaying the logo
 * for a particular pharmacy.
 */
public class LogoLoader {

    /**
     * Bundle key for the flag telling whether the logo has changed.
     */
    private static final String EXTRA_LOGO_CHANGED_KEY =
            "landing.EXTRA_LOGO_CHANGED_KEY";

    /**
     * Application for remaining context information.
     */
    private Context context;

    /**
     * View for displaying the pharmacy logo.
     */
    private ImageView imageView;

    /**
     * Whether the logo has replaced a previously displayed one.
     */
    private boolean logoChanged;

    /**
     * Creates a new loader for a pharmacy logo
     * @param context Context for data propagation
     */
    public LogoLoader(Context context, ImageView imageView) {
        // The application context is kept so Glide requests and downloads do not tie up an
        // activity.
        this.context = context.getApplicationContext();
        this.imageView = imageView;
        // Starts false so the first load may use Glide's memory cache.
        this.logoChanged = false;
    }

    /**
     * Invoked to clear the logo from the view.
     */
    private void clearLogo() {
        // Clearing the url_key tag makes the next bindLogo reload even the same URL.
        imageView.setBackground(null);
        imageView.setImageDrawable(null);
        imageView.setTag(R.id.url_key, null);
    }

    /**
     * Notify that the logo has loaded only if the views context
     * has implemented the landing listener interface.
     */
    private void notifyLogoLoaded() {
        // The view's own context is checked because the stored context is the application, which
        // never implements LandingListener.
        Context visualContext = imageView.getContext();
        if(!(visualContext instanceof LandingListener) ||
                !(visualContext instanceof Activity))
            return;

        // Fire event for callbacks
        Activity activity = (Activity)visualContext;
        // A finishing activity gets no callback.
        if(activity.isFinishing())
            return;
        LandingListener uiContext =
                (LandingListener)visualContext;
        uiContext.hideLoadingScreen();
    }

    /**
     * Loads the wrapped image URL content
     * @param logoUrl URL to load
     */
    private void loadUrl(String logoUrl) {
        // If URL is not set, then there's not any image to display,
        // so fire an event that the logo loaded
        if(TextUtils.isEmpty(logoUrl)) {
            // An empty URL still counts as loaded so listeners waiting on the logo are not left
            // hanging.
            notifyLogoLoaded();
            return;
        }

        // Load the image from the URL
        ImageLoader.with(context)
                .loadFromString(logoUrl)
                .applyListener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    /**
                     * Invoked to notify that image has failed to load.
                     * @param e Exception describing the failure if relevant
                     * @param model Model representation if available
                     * @param target Target for given request
                     * @param isFirstResource True if this is the first resource marked for loading
                     * @return Return false to continue propagating event; return true to indicate failure handled
                     */
                    @Override
                    public boolean onLoadFailed(GlideException e,
                                                 Object model,
                                                 Target<Drawable> target,
                                                 boolean isFirstResource) {
                        // Listeners are told even on failure, then the tag is cleared so a later
                        // bind retries.
                        notifyLogoLoaded();
                        clearLogo();
                        // Returning false lets Glide still apply its own error handling to the
                        // target.
                        return false;
                    }

                    /**
                     * Invoked to indicate that logo has successfully been loaded and loading
                     * activity has stopped completely.
                     * @param resource Resource to provider data for target
                     * @param model Original model data
                     * @param target Resource for display
                     * @param dataSource In memory or on disk
                     * @param isFirstResource True if first to be marked for loading
                     * @return Return false to continue propagating event; return true if event has been handled
                     */
                    @Override
                    public boolean onResourceReady(Drawable resource,
                                                 Object model,
                                                 Target<Drawable> target,
                                                 com.bumptech.glide.load.DataSource dataSource,
                                                 boolean isFirstResource) {
                        // Mark image as loaded
                        notifyLogoLoaded();

                        // Mark image as loaded with URL
                        imageView.setTag(R.id.url_key, logoUrl);
                        // The tag is set only on success, so bindLogo skips reloading just this
                        // URL.
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Loads the specified file using Glide. If null then loadUrl is performed without
     * caching
     * @param logoUrl URL to save in image view tag
     * @param logoFile Logo file to render if not null, if null the url path is used
     */
    private void loadFromFile(final String logoUrl, File logoFile) {

        // Fall back to the URL if the file is not available
        if(logoFile == null || !logoFile.exists()) {
            // A missing file is loaded from the URL directly instead.
            loadUrl(logoUrl);
            return;
        }

        // Load the image from the file
        ImageLoader.with(context)
                .loadFromFile(logoFile)
                .skipMemoryCache(logoChanged)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .applyListener(new com.bumptech.glide.request.RequestListener<Drawable>() {

                    /**
                     * Invoked to notify that image has failed to load.
                     * @param e Exception describing the failure if relevant
                     * @param model Model representation if available
                     * @param target Target for given request
                     * @param isFirstResource True if this is the first resource marked for loading
                     * @return Return false to continue propagating event; return true to indicate failure handled
                     */
                    @Override
                    public boolean onLoadFailed(GlideException e,
                                                 Object model,
                                                 Target<Drawable> target,
                                                 boolean isFirstResource) {
                        // A file that fails to decode falls back to the network URL. Glide starts
                        // no load from its own callback, so the fallback is posted.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                loadUrl(logoUrl);
                            }
                        });
                        return false;
                    }

                    /**
                     * Invoked to indicate that logo has successfully been loaded and loading
                     * activity has stopped completely.
                     * @param resource Resource to provider data for target
                     * @param model Original model data
                     * @param target Resource for display
                     * @param dataSource In memory or on disk
                     * @param isFirstResource True if first to be marked for loading
                     * @return Return false to continue propagating event; return true if event has been handled
                     */
                    @Override
                    public boolean onResourceReady(Drawable resource,
                                                 Object model,
                                                 Target<Drawable> target,
                                                 com.bumptech.glide.load.DataSource dataSource,
                                                 boolean isFirstResource) {
                        // Mark image as loaded
                        notifyLogoLoaded();

                        // Mark image as loaded using URL
                        imageView.setTag(R.id.url_key, logoUrl);
                        // The URL, not the file path, is stored so bindLogo compares against the
                        // pharmacy's URL.
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Restore the state of the logo view.
     * @param state State artifacts to bind
     */
    public void restoreState(Bundle state) {
        // If no state is available,
        // we have nothing to do
        if(state == null)
            return;
        // A missing key defaults to false, keeping memory caching on.
        logoChanged = state.getBoolean(EXTRA_LOGO_CHANGED_KEY, false);
    }

    /**
     * Save the state of the logo image view.
     * @param state Artifact bundle to store state data in
     */
    public void saveState(Bundle state) {
        // The bundle must be non-null; a null state here would throw.
        state.putBoolean(EXTRA_LOGO_CHANGED_KEY, logoChanged);
    }

    /**
     * Binds the logo associated with the specified pharmacy to the view.
     * @param pharmacy Pharmacy to display a logo for
     */
    public void bindLogo(Pharmacy pharmacy) {
        // If the image hasn't been initialized, we
        // can't communicate any information to it
        if(imageView == null)
            return;

        // If the pharmacy is not initialized,
        // then the logo must be cleared
        if(pharmacy == null) {
            // No pharmacy clears the tag too, so the next pharmacy's logo always loads.
            clearLogo();
            return;
        }

        // Get the logo URL
        final String logoUrl = pharmacy.getLogoUrl();
        // An empty URL clears any previous logo rather than leaving a stale one.
        if(TextUtils.isEmpty(logoUrl)) {
            clearLogo();
            return;
        }

        // If the existing URL matches what's currently
        // assigned to this pharmacy, we have nothing to do
        String existingUrl = (String)imageView.getTag(R.id.url_key);
        // Same URL as the last successful load means the image is already shown.
        if (logoUrl.equals(existingUrl))
            return;

        // Fetch logo file whether it exists.
        // Determine if there is a discrepancy.
        File logoFile = FileDownloadRequest.resolveFile(context, "logo");
        // A different previous URL means the cached file belongs to the old logo, so it is deleted
        // and memory caching is skipped.
        if(existingUrl != null) {
            logoChanged = true;
            logoFile.delete();
        }

        // Check local file system before requesting from server
        if(logoFile.exists()) {
            // The file on disk is from an earlier download for the current logo, so no network
            // call is needed.
            loadFromFile(logoUrl, logoFile);
            return;
        }

        // File does not exist so we must request it from the server.
        FileDownloadRequest fileRequest =
                new FileDownloadRequest(context,
                                        logoUrl,
                                        "logo",
                                        new FileDownloadRequest.FileResponseListener() {
                                            @Override
                                            public void onError(VolleyError error) {
                                                // A download failure passes a null file, which falls
                                                // back to loading the URL directly.
                                                loadFromFile(logoUrl, null);
                                            }

                                            @Override
                                            public void onResponse(File file) {
                                                loadFromFile(logoUrl, file);
                                            }
                                        });

        // Submit the file request for processing
        RequestManager.getInstance().addRequest(context, fileRequest);
    }
}
