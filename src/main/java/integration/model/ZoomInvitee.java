package integration.model;

/**
 * One invitee of a meeting scheduled on the connected meeting account (sent as {"email": ...}).
 */
public class ZoomInvitee {
    public String email;

    public ZoomInvitee(String email) {
        this.email = email;
    }
}
