// Stand-in for the meeting media SDK's session parts (the SDK is a device/media service that can't be
// had here): the components a meeting can share.
package com.belrazo.meetsdk;

public interface Session {

    enum ComponentType implements MeetShare.ShareInfo {
        ScreenShare,
        CoBrowse,
        FilePresenting,
        Video,
        Audio,
        Chat
    }
}
