package app.model2;

/** A user-like entity (a user, a team member, an agent): its ids. {@link User} is one. */
public interface BaseEntity {

    String getId();

    String getUserId();

    String getGroupId();

    String getTeamId();
}
