/*
 * Fills in what RecyclerListFragment asks of a list screen: the header text, the description for
 * both the registered and unregistered states, the action label, the icon, the screen that the
 * action opens and the list adapter. When the base class hands over loaded session data, its
 * reminders go to the adapter created here.
 */
package com.teltarel.rxpharmacy.reminder;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.RecyclerListFragment;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.model.SessionData;

/**
 * Lists the stored dose and refill reminders; the add button and the empty state's button open a
 * new reminder. Reminders are kept on the device, so no account is needed for them.
 */
public class ReminderFragment extends RecyclerListFragment {
    private ReminderAdapter reminderAdapter;

    @Override
    protected int getHeaderTextRes() {
        return R.string.reminders_title;
    }

    @Override
    protected int getRegisteredMessageRes() {
        return R.string.reminders_description;
    }

    @Override
    protected int getUnregisteredMessageRes() {
        return R.string.reminders_description;
    }

    @Override
    protected int getUnregisteredActionRes() {
        return R.string.add_reminder;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.vector_icon_clock_black;
    }

    @Override
    protected boolean isAccessAllowed() {
        return false;
    }

    @Override
    protected Class<?> getTargetActivityClass() {
        return UpdateReminderActivity.class;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Kept in a field because onDataLoaded feeds this same adapter, so createAdapter must run
        // before any data arrives.
        reminderAdapter = new ReminderAdapter();
        return reminderAdapter;
    }

    @Override
    protected void onDataLoaded(SessionData sessionData) {
        // Each delivery replaces the adapter's reminders with the session's current list.
        reminderAdapter.setReminders(sessionData.getReminders());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, so returning from the edit screen counts as another view.
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_REMINDERS);
    }
}
