/*
 * Gives a finished load's metadata to Audio480602.showTrackInfo together with the AudioItem the
 * load was started for. The dialog therefore describes that track, whatever is current by then.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * Load listener tied to one AudioItem. Results are handed back to its Audio480602.
 */
final class Audio480602_TrackResultListener
        implements UrlFetchTask.LoadListener
{
    final Audio480602 activity;
    final AudioItem currentItem;

    Audio480602_TrackResultListener(Audio480602 activity, AudioItem currentItem) {
        this.activity = activity;
        this.currentItem = currentItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        // result must not be null, since its metadata is read directly.
        activity.showTrackInfo(currentItem, result.metadata);
    }

    @Override
    public final void onPathReady(String path, int code) {
        // Only codes -3 and -1 keep the returned string in lastBadHtml. All other codes are
        // ignored.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = path;
        }
    }
}
