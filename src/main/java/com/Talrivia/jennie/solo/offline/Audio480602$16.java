package com.Talrivia.jennie.solo.offline;

/**
 * Load listener tied to one AudioItem. Results are handed back to the outer Audio480602.
 */
final class Audio480602$16
        implements UrlFetchTask.LoadListener
{
    final Audio480602 this$0;
    final AudioItem val$currentItem;

    Audio480602$16(Audio480602 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$currentItem = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Audio480602.access$3300(this$0, val$currentItem, trackresult);
    }

    @Override
    public final void onPathReady(String s, int i) {
        // Only codes -3 and -1 keep the returned string in lastBadHtml. All other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
