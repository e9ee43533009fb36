/*
 * Fills in the base activity's hooks, and refresh start and stop do nothing.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * The app's video screen. It lists the feed that the launching intent's data names, or the
 * channel feed of the youtube_feed_url setting.
 */
public class YouTubeActivity extends YouTubeActivityBase
{
	@Override
	protected String provideFeedUrl()
	{
		// A plain launch has no data, so the string resource is used.
		return getIntent().getData() != null ? getIntent().getDataString() : getString(R.string.youtube_feed_url);
	}
	
	@Override
	protected void onRefreshStart()
	{
	}
	
	@Override
	protected void onRefreshStop()
	{
	}
}
