package com.Talrivia.jennie.solo.offline;

final class Audio480602$17
    implements InfoListener
{
    final Audio480602 this$0;
    final AudioItem val$currentItem;

    Audio480602$17(Audio480602 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$currentItem = audioitem;
    }

    /**
     * Removes dialog 3, fills every track info field, then shows dialog 2. All fields are set
     * before showDialog(2) is called.
     */
    @Override
    public final void onInfoLoaded(MediaInfo mediainfo) {
        this$0.removeDialog(3);
        Audio480602.access$5300(this$0);
        this$0.trackInfoTitle = val$currentItem.title;
        if (mediainfo != null) {
            this$0.trackInfoArtist = mediainfo.artist;
            this$0.trackInfoAlbum = mediainfo.album;
            this$0.trackInfoYear = mediainfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        Audio480602.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio480602.access$5500(this$0);
        this$0.showDialog(2);
    }
}
