package app.model2;

/** A business group (unit) of an org: the same as {@link BizGroupUnit}, under the name the group interactor uses. */
public class OrgGroup extends BizGroupUnit {

    public OrgGroup() {
    }

    public OrgGroup(String orgId, String groupId) {
        super(orgId, groupId);
    }
}
