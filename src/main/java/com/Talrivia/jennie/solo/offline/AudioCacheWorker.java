/*
 * Shared base of the loader, saver and updater. IntentService runs each request in turn on one
 * worker thread. onDestroy runs on the main thread and sets the volatile cancelled flag, so the
 * worker sees it between steps. report turns a result word into a local broadcast whose action is
 * named after the concrete worker class.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write cache files for AudioCacheService, one request at a
 * time. A worker stopped before it is done counts as cancelled.
 */
abstract class AudioCacheWorker extends IntentService
{
    volatile boolean cancelled;

    AudioCacheWorker( final String name )
    {
        super( name );
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;

        super.onDestroy();
    }

    /**
     * Broadcasts a result locally, as "com.Talrivia.jennie.solo.offline.<worker>.broadcast.<result>",
     * with the extras given.
     */
    final void report( final String result, final Bundle extras )
    {
        final Intent broadcast = new Intent( "com.Talrivia.jennie.solo.offline." + getClass().getSimpleName() + ".broadcast." + result );

        // Receivers' filters must list CATEGORY_DEFAULT too, since every category of an intent has
        // to be in a filter for it to match.
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtras( extras );

        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
    }
}
