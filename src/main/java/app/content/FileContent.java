package app.content;

/**
 * What is about to be sent to a chat (a file, a note, a link...): its kind, name, size and content
 * type, checked against the org's limits before it is sent, and the custom info sent with it.
 */
public interface FileContent {

    enum Type {
        File, Image, Video, Audio, Location, WebNote, Whiteboard, Url, Clip
    }

    Type getType();

    String getName();

    long getSize();

    /** The file's extension (the part of its name after the last dot), or null. */
    String getContentType();

    String getCustomInfo();

    /** Whether the custom info is to be sent with the content. */
    boolean isEnabled();

    void setType(Type type);
}
