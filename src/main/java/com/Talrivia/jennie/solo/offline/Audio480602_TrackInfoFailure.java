/*
 * Runnable for a failed track info fetch: it removes the progress dialog and shows a long toast,
 * leaving the activity's track info fields as they were.
 */
package com.Talrivia.jennie.solo.offline;

import android.widget.Toast;

final class Audio480602_TrackInfoFailure
        implements Runnable
{
    final Audio480602 activity;

    Audio480602_TrackInfoFailure(Audio480602 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio480602.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
