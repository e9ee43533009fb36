/*
 * Runnable that opens the track info dialog for a track without fetched metadata. It drops the
 * progress dialog and clears the pending task and item. It takes the title and description from
 * the AudioItem, blanks the other fields and resets the scroll to the top. showDialog comes last,
 * so the dialog is built from fields that are already set.
 */
package com.Talrivia.jennie.solo.offline;

final class Audio480602_EmptyTrackInfo
        implements Runnable
{
    final Audio480602 activity;
    final AudioItem currentItem;

    Audio480602_EmptyTrackInfo(Audio480602 activity, AudioItem currentItem) {
        this.activity = activity;
        this.currentItem = currentItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio480602.DIALOG_GETTING_TRACK_INFO);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = currentItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = currentItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio480602.DIALOG_TRACK_INFO);
    }
}
