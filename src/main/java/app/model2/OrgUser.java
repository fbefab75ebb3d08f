package app.model2;

/**
 * Org and team fields come straight from this user's own properties.
 */
public class OrgUser extends User {
    /** A user of a team: object = the team (group), item = the user. */
    public void setUserId(String userId) {
        setId(userId);
    }

    public void setGroupId(String groupId) {
        setObjectId(groupId);
    }

    @Override
    public String getOrgName() {
        return super.getStringProperty("org_name");
    }

    @Override
    public String getTeamId() {
        return super.getStringProperty("team_id");
    }

    @Override
    public String getOrgId() {
        return super.getStringProperty("org_id");
    }
}
