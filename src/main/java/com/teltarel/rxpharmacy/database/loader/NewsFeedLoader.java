/*
 * Builds a NewsFeed holding the news items for an optional category together with the full
 * category list, read on a background thread. notifyNewsFeedChanged triggers a reload through the
 * observed URI.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Category;
import com.teltarel.rxpharmacy.model.NewsFeed;

public class NewsFeedLoader extends ContentUriLoader<NewsFeed> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/news_feed");

    public static void notifyNewsFeedChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    /**
     * Category id used to filter items; null when the loader was built without a category, and
     * passed to getNewsItems as it is.
     */
    private String filterId;

    public NewsFeedLoader(Context context, Category category) {
        super(context);
        this.filterId = category == null ? null : category.getCategoryId();
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public NewsFeed loadInBackground() {
        NewsFeed newsFeed = new NewsFeed();
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();
        newsFeed.setItems(NewsDao.getNewsItems(db, filterId));
        // Categories are read without the filter, so the full list comes back whatever category is
        // selected.
        newsFeed.setCategories(NewsDao.getCategories(db));
        return newsFeed;
    }
}
