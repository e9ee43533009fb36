/*
 * As an IntentService, it handles requests one after another on a single worker thread.
 * onHandleIntent sends the start broadcast, parses the whole feed into ContentValues, and only
 * then writes them through store, so a failure while reading leaves the provider untouched. The
 * end broadcast is sent whether or not the fetch succeeded.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a YouTube channel feed (Atom) from URL and stores its videos under CHANNEL_ID in the Feed
 * provider. With REMOVE_ITEMS_NOT_IN_FEED, the channel's videos that the feed no longer holds are
 * removed. FEED_STARTING and then FEED_PROCESSED are broadcast with URL.
 */
public class YouTubeService extends IntentService
{
	private static final String ACTION_PREFIX = "com.Talrivia.jennie.solo.offline.intent.action.";
	
	public YouTubeService()
	{
		super("YouTubeService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String url = intent.getStringExtra("URL");
		// Without CHANNEL_ID, -1 is used as the channel and the videos are stored under it.
		final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		
		broadcast("FEED_STARTING", url);
		
		HttpURLConnection connection = null;
		try
		{
			// A null or malformed URL throws here and skips straight to the end broadcast.
			connection = (HttpURLConnection) new URL(url).openConnection();
			final List<ContentValues> videos;
			try (InputStream in = connection.getInputStream())
			{
				videos = readFeed(in);
			}
			store(channelId, videos, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
		}
		catch (IOException | XmlPullParserException | RuntimeException e)
		{
			// The feed stays as it was; the screen is still told the fetch is over.
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		
		broadcast("FEED_PROCESSED", url);
	}
	
	/**
	 * The feed's entries: video_id, title, description, pubdate (as FeedDateUtils stores dates)
	 * and thumb, which is left out when the entry has no thumbnail.
	 */
	static List<ContentValues> readFeed(InputStream in) throws XmlPullParserException, IOException
	{
		final XmlPullParser parser = Xml.newPullParser();
		// Tags are matched with their prefixes, as YouTube writes them.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		final List<ContentValues> videos = new ArrayList<>();
		ContentValues video = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
		{
			final String tag = parser.getName();
			if (event == XmlPullParser.START_TAG)
			{
				if ("entry".equals(tag))
				{
					video = new ContentValues();
				}
				else if (video == null)
				{
					// Tags outside any entry, such as the feed's own title, are skipped.
					continue;
				}
				else if ("yt:videoId".equals(tag))
				{
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the loop's next() moves past it.
					video.put("video_id", parser.nextText());
				}
				else if ("title".equals(tag))
				{
					video.put("title", parser.nextText());
				}
				else if ("media:description".equals(tag))
				{
					video.put("description", parser.nextText());
				}
				else if ("published".equals(tag))
				{
					video.put("pubdate", toStoredDate(parser.nextText()));
				}
				else if ("media:thumbnail".equals(tag))
				{
					// Only the url attribute is kept, and the parser stays on the start tag.
					video.put("thumb", parser.getAttributeValue(null, "url"));
				}
			}
			else if (event == XmlPullParser.END_TAG && "entry".equals(tag))
			{
				// Entries without a yt:videoId are dropped, because store keys its updates on that
				// id.
				if (video.containsKey("video_id"))
				{
					videos.add(video);
				}
				video = null;
			}
		}
		return videos;
	}
	
	private static String toStoredDate(String published)
	{
		try
		{
			// The XXX pattern accepts a zone offset such as +00:00, or Z.
			return FeedDateUtils.format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(published));
		}
		catch (ParseException e)
		{
			// An unparseable date is stored as the feed wrote it.
			return published;
		}
	}
	
	/**
	 * Updates the channel's stored videos, adds new ones and, when asked, removes those not in the
	 * feed.
	 */
	private void store(long channelId, List<ContentValues> videos, boolean removeOthers)
	{
		final ContentResolver resolver = getContentResolver();
		final String channel = Long.toString(channelId);
		final String now = FeedDateUtils.now();
		// The delete selection grows into channel_id=? AND video_id NOT IN (?,?,...), with one
		// argument per video after the channel's.
		final StringBuilder keep = new StringBuilder("channel_id=?");
		final List<String> keepArgs = new ArrayList<>();
		keepArgs.add(channel);
		for (ContentValues video : videos)
		{
			final String videoId = video.getAsString("video_id");
			video.put("channel_id", channelId);
			video.put("last_update", now);
			// The update runs first and an insert follows only when no row matched, so a video
			// already stored is refreshed rather than added again.
			if (resolver.update(Feed.Videos.CONTENT_URI, video, "channel_id=? AND video_id=?", new String[] { channel, videoId }) == 0)
			{
				resolver.insert(Feed.Videos.CONTENT_URI, video);
			}
			// The first video opens the NOT IN list and each later one adds a placeholder, so two
			// videos give " AND video_id NOT IN (?,?".
			keep.append(keepArgs.size() == 1 ? " AND video_id NOT IN (?" : ",?");
			keepArgs.add(videoId);
		}
		if (removeOthers)
		{
			// With an empty feed no list was opened, so the delete removes every video of the
			// channel.
			if (keepArgs.size() > 1)
			{
				keep.append(')');
			}
			resolver.delete(Feed.Videos.CONTENT_URI, keep.toString(), keepArgs.toArray(new String[0]));
		}
	}
	
	private void broadcast(String name, String url)
	{
		final Intent intent = new Intent(ACTION_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Delivery is limited to receivers in this app's package.
		intent.setPackage(getPackageName());
		intent.putExtra("URL", url);
		sendBroadcast(intent);
	}
}
