/*
 * Player modes stored by name in preferences; only STREAM exists.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * How the player gets its audio: streamed from where the track lives.
 */
enum PlayerType {
    STREAM
}
