package meeting.join;

/**
 * What a guest typed to join a meeting by its session code (the join screen hands it to the
 * meeting's info screen): the code, its password, the guest's name and email.
 */
public class JoinParams {

    private final String sessionCode;
    private String password;
    private String userName;
    private String email;

    public JoinParams(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
