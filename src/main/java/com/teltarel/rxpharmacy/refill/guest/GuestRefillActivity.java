/*
 * Drives a four-step guest refill wizard, with pages 0 to 3 for profile, medication, delivery and
 * review, held in a ViewPager and shown as icon tabs. A page-change listener checks the page being
 * left through GuestRefillFragment.isValid and keeps maxReachedPage as the furthest page the user
 * may enter. Any selection beyond that limit, by swipe, tab tap or the Next button, is pushed back
 * by the listener. On page 3 the button submits the GuestRefill supplied by a loader through
 * GuestRefillRequest, then opens the confirmation screen on success or shows a snackbar on error.
 * currentPage and maxReachedPage are kept in the saved instance state across recreation.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.contexts.RefillContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.BasePagerAdapter;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.database.loader.GuestRefillLoader;
import com.teltarel.rxpharmacy.model.DeliveryMethod;
import com.teltarel.rxpharmacy.model.GuestRefill;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.RefillRequest;
import com.teltarel.rxpharmacy.network.GuestRefillRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Implements MessageHost so the page fragments can raise long snackbars anchored on the tab strip.
 */
public class GuestRefillActivity extends ThemedToolbarActivity implements MessageHost
{
    private ViewPager pager;
    private TabLayout tabs;
    private View      bottomBar;
    private TextView  nextButton;
    private View      loadingSpinner;

    /**
     * Latest GuestRefill delivered by the loader; null until the first load finishes, and
     * submitRefill does nothing while it is null.
     */
    private GuestRefill refillData;
    /**
     * Set just before the listener forces the pager back, so the onPageSelected call caused by
     * that move skips validating the page being left; cleared again at the start of that call.
     */
    private boolean pendingRedirect;

    /**
     * Page last accepted by the listener; validation reads it as the page being left, before it is
     * overwritten with the new page.
     */
    private int currentPage;
    /**
     * Highest page index the user may select; raised to currentPage + 1 when the page being left
     * is valid and lowered to currentPage when it is not.
     */
    private int maxReachedPage;

    private static final String STATE_CURRENT_PAGE = "rxpharmacy.refill.guest.STATE_CURRENT_PAGE";
    private static final String STATE_MAX_REACHED_PAGE = "rxpharmacy.refill.guest.STATE_MAX_REACHED_PAGE";

    @Override
    protected int getLayoutRes() { return R.layout.activity_guest_refill; }

    protected void hideLoading() { loadingSpinner.setVisibility(View.GONE); }
    @Override
    public void showMessage(int messageResId) { SnackbarUtils.showLong(this, tabs, messageResId); }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.guest_refill_title);

        pager = findViewById(R.id.pager);
        tabs = findViewById(R.id.tabs);
        bottomBar = findViewById(R.id.bottom_bar);
        nextButton = findViewById(R.id.next_button);
        loadingSpinner = findViewById(R.id.loading_spinner);

        RefillPagerAdapter adapter = new RefillPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);

        // Icons are set after setupWithViewPager has built the tabs from the adapter; setTabBadge
        // skips any index with no tab.
        setTabBadge(0, R.drawable.vector_icon_group_black);
        setTabBadge(1, R.drawable.vector_icon_pills_black);
        setTabBadge(2, R.drawable.vector_icon_truck_tab);
        setTabBadge(3, R.drawable.vector_icon_check_circle_tab);

        // With no saved state, both counters start at 0, so only the profile page is reachable.
        maxReachedPage = savedInstanceState != null ? savedInstanceState.getInt(STATE_MAX_REACHED_PAGE, 0) : 0;
        currentPage = savedInstanceState != null ? savedInstanceState.getInt(STATE_CURRENT_PAGE, 0) : 0;
        pendingRedirect = false;

        // Runs after the icons are set, because it tints the icons already on the tabs.
        applyBranding();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

            @Override
            public void onPageSelected(int newPage)
            {
                // Validation runs only for a change the user made, not for the bounce-back issued
                // further down.
                if(!pendingRedirect)
                {
                    // Check whether the page being left is valid
                    Fragment fragment = null;
                    // The page after a valid page becomes reachable; for example, leaving a valid
                    // page 1 allows page 2, while an invalid page 1 caps the user at page 1.
                    int validPage = currentPage + 1;
                    // Only pages 0 to 2 are checked; leaving the review page finds no fragment, so
                    // the limit stays as it was.
                    switch(currentPage)
                    {
                        case 0:
                        {
                            fragment = getSupportFragmentManager().findFragmentByTag("rxpharmacy.refill.guest.PROFILE_FRAG_TAG");
                        } break;
                        case 1:
                        {
                            fragment = getSupportFragmentManager().findFragmentByTag("rxpharmacy.refill.guest.MEDICATION_FRAG_TAG");
                        } break;
                        case 2:
                        {
                            fragment = getSupportFragmentManager().findFragmentByTag("rxpharmacy.refill.guest.DELIVERY_FRAG_TAG");
                        } break;
                    }

                    // A tag with no fragment attached gives null, which fails this test and leaves
                    // maxReachedPage unchanged.
                    if(fragment instanceof GuestRefillFragment)
                    {
                        GuestRefillFragment refillFragment = (GuestRefillFragment) fragment;
                        if(refillFragment.isValid())
                        {
                            // A valid page never lowers the limit, so going back to an earlier
                            // valid page keeps the later pages open.
                            if(validPage > maxReachedPage)
                            { maxReachedPage = validPage; }
                        }
                        else { maxReachedPage = currentPage; }
                    }
                }

                pendingRedirect = false;
                // Example: on page 0 with limit 0, a valid profile raises the limit to 1; a tap
                // straight to page 2 is above 1 and is sent back to page 1.
                if(newPage > maxReachedPage)
                {
                    // They are trying to skip a page, push them back to the last valid page
                    pendingRedirect = true;
                    // currentPage is left alone here; the forced move arrives as its own
                    // onPageSelected call with pendingRedirect set, and that call updates it.
                    pager.setCurrentItem(maxReachedPage, true);
                }
                else
                {
                    // Skips a second page view when the page selected is the one already recorded
                    // as current.
                    if(newPage != currentPage)
                    { trackPageView(newPage); }
                    // Update the UI with the new page range
                    boolean isLastPage = newPage == 3;
                    if(isLastPage)
                    { KeyboardUtils.hideKeyboard(GuestRefillActivity.this, nextButton); }
                    nextButton.setText(isLastPage ? R.string.submit : R.string.next);

                    // Updated last, so the next selection validates this page as the one being
                    // left.
                    currentPage = newPage;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int currentItem = pager.getCurrentItem();

                // On the review page the click submits; on other pages it asks for the next page,
                // which the listener may refuse and reverse.
                if(currentItem == 3)
                {
                    submitRefill();
                }
                else
                {
                    pager.setCurrentItem(currentItem + 1, true);
                }
            }
        });

        // Loader 0 supplies the stored GuestRefill, and each delivered result replaces refillData
        // for submitRefill to read.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<GuestRefill>()
        {
            @Override
            public Loader<GuestRefill> onCreateLoader(int id, Bundle args) { return new GuestRefillLoader(context); }
            @Override
            public void onLoadFinished(Loader<GuestRefill> loader, GuestRefill data)
            { refillData = data; }
            @Override
            public void onLoaderReset(Loader<GuestRefill> loader){}
        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, including the first after onCreate, and records the visible page;
        // later page switches are recorded by the listener.
        trackPageView(pager.getCurrentItem());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_PAGE, currentPage);
        outState.putInt(STATE_MAX_REACHED_PAGE, maxReachedPage);
    }

    /**
     * Returns silently unless there is loaded data, a pharmacy, a non-empty pharmacy id and a
     * refill request.
     */
    private void submitRefill()
    {
        if(refillData == null)
        { return; }

        Pharmacy pharmacy = refillData.getPharmacy();
        if(pharmacy == null)
        { return; }

        String pharmacyId = pharmacy.getPharmacyId();
        if(TextUtils.isEmpty(pharmacyId))
        { return; }

        RefillRequest request = refillData.getRefillRequest();
        if(request == null)
        { return; }

        // Stores the id on the request as well as passing it to GuestRefillRequest below; the
        // confirmation screen's resend path reads the id from a RefillRequest.
        request.setPharmacyId(pharmacyId);

        // A visible spinner means a submission is already in flight, so repeated taps send no
        // second request.
        if(loadingSpinner.getVisibility() == View.VISIBLE)
        { return;  }

        loadingSpinner.setVisibility(View.VISIBLE);

        final LocationContext locationContext = new LocationContext();
        final RefillContext refillContext = new RefillContext();
        ArrayList<Prescription> prescriptions = request.getPrescriptions();

        refillContext.setDeliveryMethod(DeliveryMethod.toDeliveryMethodName(request.getDeliveryMethod()));
        refillContext.setHasComments(!TextUtils.isEmpty(request.getComments()));
        // Medication count is 0 when the request has no prescription list.
        refillContext.setMedicationCount(prescriptions != null ? prescriptions.size() : 0);

        PharmacyLocation pharmacyLocation = request.getLocation();
        // The location id is added only when the request names a location.
        if(pharmacyLocation != null)
        { locationContext.setLocationId(pharmacyLocation.getLocationId()); }

        // Submit the refill through the API
        GuestRefillRequest requestTask = new GuestRefillRequest(context, pharmacyId, request, new JsonRequest.ResponseListener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Take them to the refill confirmation page
                int successCount = GuestRefillManager.getInstance().getSuccessCount();
                refillContext.setMedicationSuccessCount(successCount);
                AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.GUEST_REFILL, new ProfileContext(), locationContext, refillContext);

                hideLoading();

                // The response string is passed on as the submitted refill id; start launches
                // nothing when it is empty, and this screen closes either way.
                GuestRefillConfirmationActivity.start(GuestRefillActivity.this, response);
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // The failure path uses the synchronous tracking call and keeps the user on the
                // review page.
                AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.GUEST_REFILL, new ProfileContext(), locationContext, refillContext);

                // Hiding the spinner lets the user submit again, because submitRefill treats a
                // visible spinner as a request in progress.
                hideLoading();

                int message = R.string.refill_network_error;
                showMessage(message);
            }
        });

        // Queues the request; the listener above runs when the response or the error arrives.
        RequestManager.getInstance().addRequest(context, requestTask);
    }

    /**
     * Ignores a missing tab and a resource id of 0 or less.
     */
    private void setTabBadge(int tab, int badgeRes)
    {
        if(tabs == null)
        { return; }

        TabLayout.Tab indicatorTab = tabs.getTabAt(tab);
        if(indicatorTab != null && badgeRes > 0)
        { indicatorTab.setIcon(badgeRes); }
    }

    /**
     * Maps page indexes 0 to 3 to page names; any other index records nothing.
     */
    private void trackPageView(int tab)
    {
        PageName pageName = null;

        switch(tab)
        {
            case 0: pageName = PageName.PAGE_GUEST_TAB_PROFILE; break;
            case 1: pageName = PageName.PAGE_GUEST_TAB_MEDICATION; break;
            case 2: pageName = PageName.PAGE_GUEST_TAB_DELIVERY; break;
            case 3: pageName = PageName.PAGE_GUEST_TAB_REVIEW; break;
        }

        if(pageName != null)
        { AnalyticsTracker.getInstance().trackPageView(pageName); }
    }

    /**
     * Nothing is themed without a primary color, and the tabs, button text and icon tints also
     * need both tab colors.
     */
    private void applyBranding()
    {
        Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
        if(primaryColor == null)
        { return; }

        bottomBar.setBackgroundColor(primaryColor);

        Integer tabBackgroundColor = ThemeManager.getInstance().getTabBackgroundColor();
        Integer tabIndicatorColor = ThemeManager.getInstance().getTabIndicatorColor();
        if(tabBackgroundColor == null || tabIndicatorColor == null)
        { return; }

        tabs.setBackgroundColor(tabBackgroundColor);
        tabs.setSelectedTabIndicatorColor(tabIndicatorColor);
        nextButton.setTextColor(tabIndicatorColor);

        // The selected state and the empty default state both map to the indicator color, so every
        // icon has the same tint whether or not its tab is selected.
        int[][] states = new int[][]
                {
                        new int[]{android.R.attr.state_selected}, // Selected tab
                        new int[]{}
                };
        int[] colors = new int[]
                {
                        tabIndicatorColor, // Selected color
                        tabIndicatorColor
                };
        ColorStateList tintList = new ColorStateList(states, colors);
        for (int i = 0; i < tabs.getTabCount(); i++)
        {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if(tab == null)
            { continue; }

            // Make sure the icon exists
            final Drawable icon = tab.getIcon();
            if(icon == null)
            { continue; }

            // The icon is wrapped with DrawableCompat so the tint list can be applied through the
            // support library.
            Drawable iconWrapped = DrawableCompat.wrap(icon);
            DrawableCompat.setTintList(iconWrapped, tintList);
        }
    }

    /**
     * Supplies the four wizard pages; its tags repeat the strings the page listener looks up, so
     * each page's index, fragment and tag must stay in step.
     */
    public static class RefillPagerAdapter extends BasePagerAdapter
    {
        RefillPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount() { return 4; }

        /**
         * No titles are given; the tabs show only the icons set by setTabBadge.
         */
        @Override
        public CharSequence getPageTitle(int position) { return null; }

        @Override
        public Fragment getItem(int position)
        {
            Fragment pageFrag = null;
            switch(position)
            {
                case 0: pageFrag = new GuestProfileFragment(); break;
                case 1: pageFrag = new GuestMedicationFragment(); break;
                case 2: pageFrag = new GuestDeliveryFragment(); break;
                case 3: pageFrag = new GuestReviewFragment(); break;
            }
            return pageFrag;
        }

        @Override
        protected String getFragmentTag(int position)
        {
            String fragmentTag = null;
            switch(position)
            {
                case 0: fragmentTag = "rxpharmacy.refill.guest.PROFILE_FRAG_TAG";  break;
                case 1: fragmentTag = "rxpharmacy.refill.guest.MEDICATION_FRAG_TAG";  break;
                case 2: fragmentTag = "rxpharmacy.refill.guest.DELIVERY_FRAG_TAG";  break;
                case 3: fragmentTag = "rxpharmacy.refill.guest.REVIEW_FRAG_TAG";  break;
                // Indexes outside 0 to 3 fall back to the base adapter's tag.
                default: fragmentTag = super.getFragmentTag(position); break;
            }
            return fragmentTag;
        }
    }
}
