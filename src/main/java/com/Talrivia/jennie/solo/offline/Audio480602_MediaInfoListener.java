/*
 * Receives the fetched MediaInfo for one AudioItem and shows it in the host activity's track info
 * dialog. The title and description always come from the AudioItem. Artist, album and year come
 * from the MediaInfo, and are blank when it is null. The shoutcast field is blanked and the scroll
 * reset, so the dialog opens at the top.
 */
package com.Talrivia.jennie.solo.offline;

final class Audio480602_MediaInfoListener
    implements InfoListener
{
    final Audio480602 activity;
    final AudioItem currentItem;

    Audio480602_MediaInfoListener(Audio480602 activity, AudioItem currentItem) {
        this.activity = activity;
        this.currentItem = currentItem;
    }

    /**
     * Removes the progress dialog, fills every track info field, then shows the track info dialog.
     * All fields are set before showDialog is called.
     */
    @Override
    public final void onInfoLoaded(MediaInfo mediaInfo) {
        activity.removeDialog(Audio480602.DIALOG_GETTING_TRACK_INFO);
        activity.infoTask = null;
        activity.trackInfoTitle = currentItem.title;
        // A null result still opens the dialog, showing only the item's own title and description.
        if (mediaInfo != null) {
            activity.trackInfoArtist = mediaInfo.artist;
            activity.trackInfoAlbum = mediaInfo.album;
            activity.trackInfoYear = mediaInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = currentItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(Audio480602.DIALOG_TRACK_INFO);
    }
}
