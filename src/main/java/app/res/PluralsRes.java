/*
 * Gathers the app's plurals resource ids as int constants, each read from the R.plurals field of
 * the same name, so callers reference this class instead of R directly. Nothing is computed: every
 * field is a plain copy, and the private constructor leaves only static access.
 */
package app.res;

/**
 * Plurals resource ids under the names callers use; each reads the generated R.
 */
public final class PluralsRes {
    /**
     * Each constant must name a field that exists in R.plurals; renaming or deleting that plural
     * in the resources breaks compilation here, so both places change together.
     */
    public static final int UNREAD_MESSAGES = R.plurals.UNREAD_MESSAGES;
    public static final int acd_team_member_count = R.plurals.acd_team_member_count;
    public static final int acd_team_no_members = R.plurals.acd_team_no_members;
    public static final int assignee_count = R.plurals.assignee_count;
    public static final int broadcastMembers = R.plurals.broadcastMembers;
    public static final int client_resources_count = R.plurals.client_resources_count;
    public static final int client_team_members_count = R.plurals.client_team_members_count;
    public static final int clients_count = R.plurals.clients_count;
    public static final int countPlural = R.plurals.countPlural;
    public static final int external_members_count = R.plurals.external_members_count;
    public static final int external_shared_count = R.plurals.external_shared_count;
    public static final int f = R.plurals.f;
    public static final int g = R.plurals.g;
    /**
     * groupMembers, group_member_count and the other near-identical names below read different
     * R.plurals fields, so they are separate resources rather than aliases; keep the one a caller
     * already uses.
     */
    public static final int groupMembers = R.plurals.groupMembers;
    public static final int group_member_count = R.plurals.group_member_count;
    public static final int group_name_list_count = R.plurals.group_name_list_count;
    public static final int member_count = R.plurals.member_count;
    public static final int members_count = R.plurals.members_count;
    public static final int moreItems = R.plurals.moreItems;
    public static final int newMessagesPlural = R.plurals.newMessagesPlural;
    public static final int o = R.plurals.o;
    public static final int ongoing_meet_count = R.plurals.ongoing_meet_count;
    public static final int pinned_count = R.plurals.pinned_count;
    public static final int remaining_signatures = R.plurals.remaining_signatures;
    public static final int seconds_remaining = R.plurals.seconds_remaining;
    public static final int shared_count = R.plurals.shared_count;
    public static final int shared_team_members = R.plurals.shared_team_members;
    public static final int step_count = R.plurals.step_count;
    public static final int steps = R.plurals.steps;
    public static final int summary_count = R.plurals.summary_count;
    /**
     * teamMembers, team_member_count, team_members and team_members_count likewise each copy their
     * own R.plurals id.
     */
    public static final int teamMembers = R.plurals.teamMembers;
    public static final int team_member_count = R.plurals.team_member_count;
    public static final int team_members = R.plurals.team_members;
    public static final int team_members_count = R.plurals.team_members_count;
    public static final int team_no_members = R.plurals.team_no_members;
    public static final int unassigned_group = R.plurals.unassigned_group;
    public static final int unassigned_member = R.plurals.unassigned_member;
    public static final int viewer_count = R.plurals.viewer_count;

    /**
     * Private and empty so no instance is ever made; the class exists only for its static fields.
     */
    private PluralsRes() {
    }
}
