package model;

/** A session on a remote desktop: the address it is joined at. */
public class RemoteSession {

    private final String url;

    public RemoteSession(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
