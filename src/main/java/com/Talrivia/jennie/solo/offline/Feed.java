/*
 * Declares the content URIs of a channels table and a videos table, and the ContentProvider that
 * serves both from one SQLite file. Every call sends its URI through one UriMatcher to pick the
 * table and, for a single-row URI, an _id filter, so query, update, insert and delete share that
 * routing. Writes then notify observers of the URI given, and query registers its cursor for those
 * notifications, which keeps the two sides in step.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The video feeds: channels, each with its feed link and last update, and their videos.
 */
public final class Feed
{
	static final String AUTHORITY = "com.Talrivia.jennie.solo.offline.feed";
	
	private Feed()
	{
	}
	
	public static final class Channels
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
		static final String TABLE = "channels";
		
		private Channels()
		{
		}
	}
	
	public static final class Videos
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
		static final String TABLE = "videos";
		
		private Videos()
		{
		}
	}
	
	/**
	 * Channels and videos over SQLite. Inserting a channel whose link is stored gives that row's
	 * URI, so the row and its last update are kept.
	 */
	public static class FeedProvider extends ContentProvider
	{
		private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		static
		{
			// Codes 1 and 2 are channels, 3 and 4 are videos, and the even codes name one row by
			// numeric id; table(), where() and getType() all rely on this numbering.
			matcher.addURI(AUTHORITY, Channels.TABLE, 1);
			matcher.addURI(AUTHORITY, Channels.TABLE + "/#", 2);
			matcher.addURI(AUTHORITY, Videos.TABLE, 3);
			matcher.addURI(AUTHORITY, Videos.TABLE + "/#", 4);
		}
		
		private SQLiteOpenHelper helper;
		
		@Override
		public boolean onCreate()
		{
			helper = new SQLiteOpenHelper(getContext(), "feed.db", null, 1)
			{
				@Override
				public void onCreate(SQLiteDatabase db)
				{
					// link is UNIQUE, so at most one channel row holds a given link; insert()
					// looks a channel up by link before it writes.
					db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
					db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT, "
							+ "description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
				}
				
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				{
				}
			};
			return true;
		}
		
		private static String table(Uri uri)
		{
			final int match = matcher.match(uri);
			// UriMatcher.NO_MATCH is -1, so any unknown path throws here, before the database is
			// opened.
			if (match < 0)
			{
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			return match <= 2 ? Channels.TABLE : Videos.TABLE;
		}
		
		/** The selection, narrowed to the row when the URI names one. */
		private static String where(Uri uri, String selection)
		{
			final int match = matcher.match(uri);
			if (match != 2 && match != 4)
			{
				return selection;
			}
			// For …/channels/5 with selection "title=?" this yields "_id=5 AND (title=?)"; the
			// parentheses stop an OR in the caller's selection from escaping the row filter.
			final String row = "_id=" + ContentUris.parseId(uri);
			return selection == null ? row : row + " AND (" + selection + ")";
		}
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			final String table = table(uri);
			// Videos with no sort order come newest first by pubdate, while channels keep SQLite's
			// default order.
			final Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection), selectionArgs,
					null, null, sortOrder == null && table.equals(Videos.TABLE) ? "pubdate DESC" : sortOrder);
			// Lets whoever holds this cursor learn of the notifyChange calls that insert, update
			// and delete make for this URI.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}
		
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			final String table = table(uri);
			final SQLiteDatabase db = helper.getWritableDatabase();
			if (table.equals(Channels.TABLE))
			{
				// Looks for a channel that already has this link, so a feed added twice keeps one
				// row.
				final Cursor existing = db.query(table, new String[] { "_id" }, "link=?", new String[] { values.getAsString("link") },
						null, null, null);
				try
				{
					if (existing.moveToFirst())
					{
						// Returns the stored row's URI without writing or notifying, so its title
						// and last_update stay as they were.
						return ContentUris.withAppendedId(Channels.CONTENT_URI, existing.getLong(0));
					}
				}
				finally
				{
					// Runs on the early return too, so the lookup cursor is always closed.
					existing.close();
				}
			}
			// db.insert returns -1 when the row is refused, and the method then returns null;
			// observers are notified either way.
			final long id = db.insert(table, null, values);
			notifyChange(uri);
			return id < 0 ? null : ContentUris.withAppendedId(table.equals(Channels.TABLE) ? Channels.CONTENT_URI : Videos.CONTENT_URI, id);
		}
		
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			final int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
			// Observers hear of the URI as given, even when no row changed.
			notifyChange(uri);
			return count;
		}
		
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			final int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
			notifyChange(uri);
			return count;
		}
		
		@Override
		public String getType(Uri uri)
		{
			final int match = matcher.match(uri);
			// For videos/4 this gives
			// "vnd.android.cursor.item/com.Talrivia.jennie.solo.offline.feed.videos"; table(uri)
			// throws for an unknown URI, so no type is ever returned for one.
			return (match == 2 || match == 4 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + AUTHORITY + "." + table(uri);
		}
		
		private void notifyChange(Uri uri)
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}
