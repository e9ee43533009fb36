package com.Talrivia.jennie.solo.offline;

import android.widget.Toast;

final class Audio480602$19
        implements Runnable
{
    final Audio480602 this$0;

    Audio480602$19(Audio480602 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
