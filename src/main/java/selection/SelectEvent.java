package selection;

/**
 * Asks the list that shows it to select the object with this id (posted on the event bus).
 */
public class SelectEvent {
    private final String objectId;

    public SelectEvent(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }
}
