package com.Talrivia.jennie.solo.offline;

final class Audio480602$18
        implements Runnable
{
    final Audio480602 this$0;
    final AudioItem val$currentItem;

    Audio480602$18(Audio480602 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$currentItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio480602.access$5300(this$0);
        Audio480602.access$5500(this$0);
        this$0.trackInfoTitle = val$currentItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        Audio480602.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
