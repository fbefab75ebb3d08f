package app.model2;

/** A member of a business group of an org's directory: a {@link GroupMember}. */
public class BizGroupMember extends GroupMember {

    public BizGroupMember() {
    }

    public BizGroupMember(String objectId, String id) {
        super(objectId, id);
    }
}
