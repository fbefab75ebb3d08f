package app.model2;

/** An agent (a bot user that imports entries into boards) of an org group. */
public class Agent extends User {

    public Agent() {
    }

    public Agent(String objectId, String id) {
        super(objectId, id);
    }
}
