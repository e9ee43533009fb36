/*
 * Base screen for a video feed list. It makes sure a channel row exists for the subclass's feed
 * URL, starts YouTubeService to fetch the feed when the cached copy is stale or a refresh is asked
 * for, and lists the channel's stored videos through a cursor loader. Two broadcast receivers
 * follow the service: one shows the refresh action view when loading starts, and the other ends it
 * and stamps last_update when the feed is processed. onPause drops the receivers and stops the
 * service.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	int themeRes = -1;
	private long channelId = -1;
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh begins before the options menu exists, so that onCreateOptionsMenu can
	 * show the refresh view once the item is there.
	 */
	private boolean refreshPending;
	
	/**
	 * This screen's URL, set in onCreate. Both receivers compare against it.
	 */
	private String feedUrl;
	
	protected abstract String provideFeedUrl();
	
	public final void loadFeed(boolean overrideRefreshDate, boolean nextPage)
	{
		// A non-null responseReceiver means a load is already running, so a second call does
		// nothing until that load finishes. A null or empty URL also does nothing.
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals(""))
		{
			ContentResolver resolver = getContentResolver();
			boolean performLoad = false;
			
			ContentValues channel = new ContentValues();
			channel.put("title", feedUrl);
			channel.put("link", feedUrl);
			
			// The returned row URI gives channelId, but only once the query below finds the row.
			// If it does not, channelId keeps its old value and no load starts.
			Uri uri = resolver.insert(Feed.Channels.CONTENT_URI, channel);
			String update = FeedDateUtils.now();
			
			Cursor c = resolver.query(uri, null, null, null, null);
			
			if (c != null && c.moveToFirst())
			{
				channelId = ContentUris.parseId(uri);
				
				performLoad = true;
				
				// A forced load skips the age check. Otherwise an empty last_update, an
				// unparseable date, or a date more than five minutes old each lead to a load.
				if (!overrideRefreshDate)
				{
					String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
					
					if (lastUpdate != null && !lastUpdate.equals(""))
					{
						Date cachedDate = FeedDateUtils.parse(lastUpdate);
						
						if (cachedDate != null)
						{
							// Only reload once the last update is more than five minutes old
							Calendar cal = Calendar.getInstance();
							cal.setTime(cachedDate);
							cal.add(Calendar.MINUTE, 5);
							
							Date nextDate = cal.getTime();
							Date currentDate = FeedDateUtils.parse(update);
							
							// Stays -1 if either date fails to parse, which forces a load. For
							// example, a last update at 10:00 gives a nextDate of 10:05. At 10:03
							// compareTo is positive and nothing loads; at 10:06 it is negative and
							// the load goes ahead.
							int dateCompare = -1;
							if (nextDate != null && currentDate != null)
							{
								dateCompare = nextDate.compareTo(currentDate);
							}
							
							performLoad = dateCompare < 0;
						}
					}
				}
				
				c.close();
			}
			
			if (performLoad)
			{
				if (!overrideRefreshDate)
				{
					onRefreshStart();
				}
				
				IntentFilter filter = new IntentFilter("com.Talrivia.jennie.solo.offline.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				// The receiver is registered before the service starts, so a FEED_PROCESSED
				// broadcast cannot arrive before anything listens.
				responseReceiver = new YouTubeResponseReceiver();
				registerReceiver(responseReceiver, filter);
				
				ContentValues values = new ContentValues();
				// last_update is emptied while loading. If the load is cut short, for example by
				// onPause stopping the service, the empty value makes the next loadFeed reload
				// instead of trusting the cache.
				values.put("last_update", "");
				resolver.update(Feed.Channels.CONTENT_URI, values, "_id=?", new String[] { channelId + "" });
				
				Intent svcIntent = new Intent(this, YouTubeService.class);
				svcIntent.putExtra("URL", feedUrl);
				svcIntent.putExtra("CHANNEL_ID", channelId);
				svcIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
				svcIntent.putExtra("NEXT_PAGE", nextPage);
				startService(svcIntent);
			}
			else unregisterResponseReceiver();
		}
	}
	
	protected abstract void onRefreshStop();
	
	protected abstract void onRefreshStart();
	
	protected final void unregisterResponseReceiver()
	{
		if (responseReceiver != null)
		{
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	public final void refresh()
	{
		loadFeed(true, false);
	}
	
	protected final void beginRefresh()
	{
		// Before the menu is created there is no item to expand, so the request is kept in
		// refreshPending.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else refreshPending = true;
	}
	
	protected final void endRefresh()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		onRefreshStop();
		
		refreshPending = false;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		feedUrl = provideFeedUrl();
		
		if (themeRes == -1)
		{
			themeRes = ThemeResolver.resolve(this);
		}
		
		registerStartReceiver();
		
		// loadFeed runs before initLoader so that channelId holds this feed's row id when
		// onCreateLoader builds its query, rather than -1.
		loadFeed(false, false);
		
		if (feedUrl != null && !feedUrl.equals(""))
		{
			getSupportLoaderManager().initLoader(1, null, this);
		}
		
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Get parameters
		String[] projection = new String[] { "_id", "title", "video_id", "description", "pubdate", "thumb" };
		String feedId = Long.toString(channelId);
		String selection = "channel_id = ?";
		String[] selectionArgs = new String[] { feedId };
		
		SharedPreferences refreshDatePreferences = getSharedPreferences("com.Talrivia.jennie.solo.offline.YouTubeRefreshDates", MODE_PRIVATE);
		
		if (refreshDatePreferences != null)
		{
			// When these preferences hold a date under this channel's id, only videos whose
			// last_update is at or after that date are listed.
			String date = refreshDatePreferences.getString(feedId, null);
			if (date != null)
			{
				selection += " AND last_update >= ?";
				selectionArgs = new String[] { feedId, date };
			}
		}
		
		return new android.support.v4.content.CursorLoader(this, Feed.Videos.CONTENT_URI, projection, selection, selectionArgs, null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.youtube_menu, menu);
		
		refreshMenuItem = menu.findItem(R.id.refresh);
		
		if (refreshPending)
		{
			beginRefresh();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data)
	{
		switch (loader.getId())
		{
			case 1:
				swapCursor(data);
				break;
		}
	}
	
	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader)
	{
		swapCursor(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				loadFeed(true, false);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Both receivers are dropped and the service is stopped, so no broadcast reaches a paused
		// screen. onResume registers the start receiver again and calls loadFeed.
		if (startReceiver != null)
		{
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		
		unregisterResponseReceiver();
		endRefresh();
		
		Intent intent = new Intent(this, YouTubeService.class);
		stopService(intent);
	}
	
	private void registerStartReceiver()
	{
		if (startReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Talrivia.jennie.solo.offline.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		registerStartReceiver();
		
		loadFeed(false, false);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	public class YouTubeResponseReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String receivedUrl = intent.getStringExtra("URL");
			boolean feedLoading = intent.getBooleanExtra("STARTING", false);
			
			// Broadcasts for a missing or different URL are ignored, except FEED_STARTING, which
			// is handled whatever its URL.
			if (!intent.getAction().equals("com.Talrivia.jennie.solo.offline.intent.action.FEED_STARTING") && (receivedUrl == null || !receivedUrl.equals(feedUrl)))
			{
				return;
			}
			
			// A start notice, or a processed broadcast flagged STARTING, only shows the refresh
			// view and keeps the receiver registered for the final broadcast.
			if (intent.getAction().equals("com.Talrivia.jennie.solo.offline.intent.action.FEED_STARTING") || feedLoading)
			{
				beginRefresh();
				return;
			}
			
			endRefresh();
			unregisterResponseReceiver();
			
			// This timestamp is what the five-minute check in loadFeed reads next time.
			String date = FeedDateUtils.now();
			ContentResolver resolver = getContentResolver();
			
			ContentValues values = new ContentValues();
			values.put("last_update", date);
			resolver.update(Feed.Channels.CONTENT_URI, values, "_id=?", new String[] { channelId + "" });
		}
	}
	
	public class YouTubeStartReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String receivedUrl = intent.getStringExtra("URL");
			
			// Shows the refresh view only for broadcasts about this screen's URL.
			if (receivedUrl != null && receivedUrl.equals(feedUrl))
			{
				beginRefresh();
			}
		}
	}
}
