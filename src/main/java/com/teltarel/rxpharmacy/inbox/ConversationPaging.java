package com.teltarel.rxpharmacy.inbox;

/**
 * Paging state of one conversation or message list: the page to ask for next, starting at page 1
 * and moving on once a page has been loaded. A request reads the page on the UI thread and moves
 * it on while parsing on a network thread, so both methods are synchronized.
 */
public class ConversationPaging {
    /**
     * Pages count from 1, so the first request asks for page 1.
     */
    private int page = 1;

    public synchronized int getPage() {
        return page;
    }

    public synchronized void onPageLoaded() {
        // Called once per loaded page; each call moves on by exactly one page.
        page++;
    }
}
