package contact;

/**
 * What a voice message row is doing: nothing, downloading its audio, playing it, or recording.
 */
public enum PlaybackState {
    NORMAL,
    DOWNLOAD,
    PLAYING,
    RECORDING
}
