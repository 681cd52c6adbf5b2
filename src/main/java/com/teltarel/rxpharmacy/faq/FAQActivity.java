/*
 * Builds the FAQ screen from its layout and wires six question views, each to show or hide its own
 * answer view. Each answer's current visibility is the only state a tap reads, and the screen
 * sends one page view on every resume.
 */
package com.teltarel.rxpharmacy.faq;

import android.os.Bundle;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

/**
 * Frequently asked questions. Tapping a question shows or hides its answer; each answer shown
 * counts as a page view of its own.
 */
public class FAQActivity extends ThemedToolbarActivity {

  @Override
  protected int getLayoutRes() {
    return R.layout.activity_faq;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarTitle(R.string.faq_title);

    // Each call pairs a question view id, its answer view id and the page name sent when that
    // answer opens, so a new question needs both views in activity_faq.
    bindQuestion(R.id.faq_setup_account_question, R.id.faq_setup_account_answer,
        PageName.PAGE_FAQ_SETUP_ACCOUNT);
    bindQuestion(R.id.faq_add_profiles_question, R.id.faq_add_profiles_answer,
        PageName.PAGE_FAQ_ADD_PROFILES);
    bindQuestion(R.id.faq_add_medications_question, R.id.faq_add_medications_answer,
        PageName.PAGE_FAQ_ADD_MEDICATIONS);
    bindQuestion(R.id.faq_reset_password_question, R.id.faq_reset_password_answer,
        PageName.PAGE_FAQ_RESET_PASSWORD);
    bindQuestion(R.id.faq_delete_medications_question, R.id.faq_delete_medications_answer,
        PageName.PAGE_FAQ_DELETE_MEDICATIONS);
    bindQuestion(R.id.faq_delete_profiles_question, R.id.faq_delete_profiles_answer,
        PageName.PAGE_FAQ_DELETE_PROFILES);
  }

  /**
   * Only opening an answer is tracked; closing it again is not.
   */
  private void bindQuestion(int questionId, int answerId, final PageName pageName) {
    final View answer = findViewById(answerId);
    findViewById(questionId).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An answer that is GONE or INVISIBLE counts as hidden, so a tap from either state shows
        // it and sends one page view; the next tap sets it GONE.
        boolean show = answer.getVisibility() != View.VISIBLE;
        answer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
          AnalyticsTracker.getInstance().trackPageView(pageName);
        }
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Sent from onResume, so coming back to this screen from another one counts as a new FAQ page
    // view.
    AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_FAQ);
  }
}
