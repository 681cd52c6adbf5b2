package com.teltarel.rxpharmacy.news;

import android.os.Bundle;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

/**
 * The activity containing news articles.
 */
public class NewsActivity extends ThemedToolbarActivity
{

	/**
	 * The base activity inflates this layout.
	 */
	@Override
	protected int getLayoutRes()
	{
		return R.layout.activity_news;
	}//End getLayoutRes() method


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set after super.onCreate so the toolbar already exists.
		setActionBarTitle(R.string.health_news_title);
	}//End onCreate() method
}//End NewsActivity class
