package app.model2;

/**
 * A bot of a board (a member that is an app, not a person): object = the board, id = the bot item.
 */
public class Bot extends BaseObject {

    public Bot() {
    }

    public Bot(String objectId, String id) {
        super(objectId, id);
    }

    public String getName() {
        return super.getString("name");
    }
}
