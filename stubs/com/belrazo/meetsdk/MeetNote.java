// Stand-in for the meeting media SDK's meeting note (the SDK is a device/media service that can't be
// had here): a note posted in a live meeting, with its title and text.
package com.belrazo.meetsdk;

public class MeetNote {
    private final String title;
    private final String content;

    public MeetNote(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
