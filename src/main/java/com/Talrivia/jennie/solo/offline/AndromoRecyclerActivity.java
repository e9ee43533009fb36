/*
 * Lists the rows of a database cursor in a vertical RecyclerView. onCreate attaches the adapter
 * once the base class has set the layout, and swapCursor gives the adapter a new cursor and
 * redraws every row. Each bound row shows the title, the pubdate formatted in the device's date
 * style, and a placeholder. A background ThumbnailTask later replaces the placeholder with the
 * downloaded image. The view's tag holds the row's current thumbnail URL, so a late download for a
 * recycled view is dropped.
 */
package com.Talrivia.jennie.solo.offline;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

/**
 * A screen that lists the rows of a cursor, each with its title, date and thumbnail. swapCursor
 * changes what it lists.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity
{
	private final RowAdapter adapter = new RowAdapter();
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.youtube_main);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate must come first, because it sets youtube_main as the content view and the
		// recycler is looked up in it.
		super.onCreate(savedInstanceState);
		
		final RecyclerView recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
	}
	
	/**
	 * The old cursor is not closed here, so the caller still owns it. A null cursor shows an empty
	 * list.
	 */
	protected void swapCursor(Cursor cursor)
	{
		adapter.cursor = cursor;
		adapter.notifyDataSetChanged();
	}
	
	static final class RowHolder extends RecyclerView.ViewHolder
	{
		final ImageView thumbnail;
		final TextView title;
		final TextView date;
		
		RowHolder(View itemView)
		{
			super(itemView);
			thumbnail = itemView.findViewById(R.id.thumbnail);
			title = itemView.findViewById(R.id.title);
			date = itemView.findViewById(R.id.date);
		}
	}
	
	final class RowAdapter extends RecyclerView.Adapter<RowHolder>
	{
		Cursor cursor;
		
		@Override
		public int getItemCount()
		{
			// A closed cursor counts as empty, so the list stays usable after its cursor is closed
			// elsewhere.
			return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
		}
		
		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_row, parent, false));
		}
		
		@Override
		public void onBindViewHolder(RowHolder holder, int position)
		{
			cursor.moveToPosition(position);
			holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			// String.valueOf turns a null pubdate into "null" before parsing. A null parse result
			// leaves the date blank.
			final Date date = FeedDateUtils.parse(String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("pubdate"))));
			holder.date.setText(date != null ? DateFormat.getDateInstance().format(date) : "");
			final String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
			// The placeholder and the new tag are set before the task starts. A recycled view
			// therefore never keeps the previous row's image, and an earlier task's URL no longer
			// matches the tag.
			holder.thumbnail.setImageResource(R.drawable.video_placeholder);
			holder.thumbnail.setTag(thumb);
			if (thumb != null)
			{
				// THREAD_POOL_EXECUTOR lets thumbnails load in parallel instead of one by one on
				// the default serial executor.
				new ThumbnailTask(holder.thumbnail, thumb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	/**
	 * Fetches a thumbnail and shows it, unless its row shows another video by then.
	 */
	static final class ThumbnailTask extends AsyncTask<Void, Void, Bitmap>
	{
		private final ImageView view;
		private final String url;
		
		ThumbnailTask(ImageView view, String url)
		{
			this.view = view;
			this.url = url;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			try (InputStream in = new URL(url).openStream())
			{
				return BitmapFactory.decodeStream(in);
			}
			catch (IOException e)
			{
				// Any read failure gives null, and the placeholder stays.
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// Tasks start only for non-null thumbs, so url is never null here. A view now tagged
			// for another row ignores this bitmap.
			if (bitmap != null && url.equals(view.getTag()))
			{
				view.setImageBitmap(bitmap);
			}
		}
	}
}
