package app.model2;

/** A business group (unit) of an org's directory: object = the org, id = the group. */
public class BizGroupUnit extends BaseObject {

    public BizGroupUnit() {
    }

    public BizGroupUnit(String orgId, String groupId) {
        super(orgId, groupId);
    }

    public String getName() {
        return super.getString("name");
    }

    public int getSortWeight() { return getInt("sort_weight"); }
}
