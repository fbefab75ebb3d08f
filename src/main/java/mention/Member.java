package mention;

/** A mentioned member: its id and the kind of mention (a user, a team, ...). */
public class Member {
    private final String id;
    private final String type;

    public Member(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
