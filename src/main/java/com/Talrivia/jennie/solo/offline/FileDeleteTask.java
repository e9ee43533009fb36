/*
 * Deletes the given paths on a background thread and passes one combined result to the callback on
 * the main thread.
 */
package com.Talrivia.jennie.solo.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onComplete( boolean success );
    }

    private final Callback callback;

    public FileDeleteTask( final Callback callback )
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground( final String... paths )
    {
        boolean success = true;

        for( final String path : paths )
        {
            final File file = new File( path );

            // A path counts as done if it was deleted or no longer exists, so already-missing
            // files succeed; with no paths at all the result is true.
            success &= file.delete() || !file.exists();
        }

        return success;
    }

    @Override
    protected void onPostExecute( final Boolean success )
    {
        // Runs on the main thread; callback is called without a null check, so it must be set.
        callback.onComplete( success );
    }
}
