/*
 * Holds enums for the player's playback states and for the landscape or portrait orientation given
 * to the player layout.
 */
package com.fenlavik.qaapp.video.play_fullscreen;

public class VideoPlayerDef {

    public enum PlayerState {
        INIT,
        PLAYING,
        PAUSE,
        LOADING,
        END,
        ERROR
    }

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }
}
