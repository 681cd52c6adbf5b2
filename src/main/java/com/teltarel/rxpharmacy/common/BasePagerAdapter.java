/*
 * Batches the pager's page changes into one fragment transaction that instantiateItem and
 * destroyItem share. finishUpdate commits it at once and drops it, so the next round of changes
 * starts a fresh one. Subclasses supply new pages through getItem and may override the tag.
 */
package com.teltarel.rxpharmacy.common;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Pager of fragments that adds each page under the tag getFragmentTag gives, so a page can be
 * found with findFragmentByTag. Pages that leave the pager are detached, not removed, and are
 * attached again when they come back.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Pending transaction, null between updates; whichever of instantiateItem or destroyItem runs
     * first creates it.
     */
    private FragmentTransaction transaction;

    public BasePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    protected String getFragmentTag(int position) {
        // Position 2 gives "rxpharmacy.common.PAGE_FRAG_TAG_2"; tags must differ per position, or
        // a lookup would attach another page.
        return "rxpharmacy.common.PAGE_FRAG_TAG_" + position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        String tag = getFragmentTag(position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // An existing fragment under this tag is reattached rather than built again through
        // getItem.
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Committing now makes the fragments' views exist before isViewFromObject compares
            // them.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
