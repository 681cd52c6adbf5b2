/*
 * Fetches the list of news categories from the frag/feed/taxonomy/list path of the news service
 * and replaces the stored categories. parseResponse reads the terms array and deletes all stored
 * categories. It then inserts one Category per entry, taken from that entry's nested term object.
 * Finally it notifies NewsFeedLoader so news views reload.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.NewsFeedLoader;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Category;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCategoryRequest extends JsonRequest<Void> {
	public NewsCategoryRequest(Context context, JsonRequest.ResponseListener<Void> listener) {
		super(
				context,
				Request.Method.GET,
				Uri.parse(
						context.getString(R.string.rx_news_url)).buildUpon()
						.appendPath("frag").appendPath("feed")
						.appendPath("taxonomy").appendPath("list").build()
						.toString(), listener);
	}

	@Override
	protected boolean isPerformanceTracked() {
		return true;
	}

	@Override
	protected Void parseResponse(String response) throws JSONException {
		JSONObject jsonObject = new JSONObject(response);
		// A missing terms array throws here, before the delete, so the stored categories stay as
		// they were.
		JSONArray list = jsonObject.getJSONArray("terms");

		SQLiteOpenHelper helper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		// Delete all previous categories
		NewsDao.deleteAllCategories(db);

		for (int i = 0; i < list.length(); i++) {
			String uuid = null;

			try {
				JSONObject categoryObject = list.getJSONObject(i);
				// Each entry wraps its fields in an inner object, as in
				// {"term":{"uuid":...,"name":...}}, and uuid and name are read from that inner
				// object.
				categoryObject = categoryObject.getJSONObject("term");
				uuid = categoryObject.getString("uuid");
				String name = JsonUtils.getRequiredString(categoryObject,
						"name");

				NewsDao.insertCategory(db, new Category(uuid, name));
			} catch (JSONException e) {
				// This was a parse error for this category. Log the message and
				// move on.
				RemoteLogger logger = RemoteLogger.getInstance();
				// A bad entry is logged at verbose level and skipped; categories inserted earlier
				// in the loop stay in place.
				logger.logVerbose("NewsCategoryRequest", "Skipped category: "
						+ uuid + " msg: " + e.getMessage());
			}
		}

		NewsFeedLoader.notifyNewsFeedChanged(context);

		return null;
	}
}
