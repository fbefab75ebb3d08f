package app.model2;

/** An entry an agent offers for import into a board. */
public class Entry extends BaseObject {

    public Entry() {
    }

    public Entry(String objectId, String id) {
        super(objectId, id);
    }
}
