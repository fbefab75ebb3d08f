/*
 * A concrete BaseObject that adds nothing beyond its two-id constructor.
 */
package app.model2;

public class SimpleEntity extends BaseObject {
    public SimpleEntity(String objectId, String id) {
        super(objectId, id);
    }
}
