package model;

/** A remote desktop a link file can be made for in a chat: its name names the file. */
public class RemoteDesktop {

    private final String name;

    public RemoteDesktop(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
