package com.teltarel.rxpharmacy.landing;

/**
 * Implemented by the screen hosting the landing page; told once the pharmacy logo has loaded
 * (or failed to), so the full screen loading view can be taken down.
 */
public interface LandingListener {

    /**
     * Invoked when the pharmacy logo has finished loading.
     */
    void hideLoadingScreen();
}
