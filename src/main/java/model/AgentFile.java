package model;

/**
 * A file on an agent (app.model2.Agent), shared into a meeting from there.
 */
public class AgentFile {
    private String id;
    private String name;

    public AgentFile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
