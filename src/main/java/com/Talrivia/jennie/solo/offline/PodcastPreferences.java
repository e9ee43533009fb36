/*
 * Reads the player type stored by name; a missing value defaults to STREAM.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, read from the app's default shared preferences.
 */
final class PodcastPreferences {
    private static final String PLAYER_TYPE_KEY = "PlayerType";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(final Context context) {
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
