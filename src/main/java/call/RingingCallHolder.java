package call;

import app.model2.UserBinder;

/**
 * The meeting that is ringing on this device (the ring screen sets it).
 */
public class RingingCallHolder {
    private static final RingingCallHolder INSTANCE = new RingingCallHolder();
    private UserBinder userBinder;

    public static RingingCallHolder getInstance() {
        return INSTANCE;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    public void setUserBinder(UserBinder userBinder) {
        this.userBinder = userBinder;
    }
}
