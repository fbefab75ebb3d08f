// Stand-in for the meeting media SDK's video track (the SDK is a device/media service that can't be
// had here): one participant's camera or screen video. No frames flow; a track is ready once a
// render view subscribed to it, and its dimension is the one last reported for it.
package com.belrazo.meetsdk;

public class VideoTrack {

    public enum Quality {
        Low, HD
    }

    /** The size of the video in pixels. */
    public static class Dimension {
        public int width;
        public int height;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final ComposerView participant;
    private RenderViewGroup renderView;
    private Quality quality;

    public VideoTrack(ComposerView participant) {
        this.participant = participant;
    }

    public ComposerView getParticipant() {
        return participant;
    }

    public boolean isReady() {
        return renderView != null;
    }

    public void subscribe(RenderViewGroup view, Quality quality) {
        this.renderView = view;
        this.quality = quality;
    }

    public void unsubscribe(RenderViewGroup view) {
        if (renderView == view) {
            renderView = null;
        }
    }

    public Quality getQuality() {
        return quality;
    }
}
