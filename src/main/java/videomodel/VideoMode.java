package videomodel;

/**
 * How the meeting's video area is shown: normal (a large active video over the thumbnail strip)
 * or presenting (something is shared; only the strip is shown).
 */
public enum VideoMode {
    kAVVideoWindowModeNormal,
    kAVVideoWindowModePresenting
}
