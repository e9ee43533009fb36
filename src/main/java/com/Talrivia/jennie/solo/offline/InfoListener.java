/*
 * Callback that receives a track's tags, or null, once reading ends.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * Told a track's tags once they are read; null when there are none.
 */
interface InfoListener {
    void onInfoLoaded(MediaInfo info);
}
