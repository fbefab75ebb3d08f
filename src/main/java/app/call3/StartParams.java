package app.call3;

import app.model2.UserBinder;

/**
 * How a call with one person is started (CallController.startCall).
 */
public class StartParams {
    /** The call's type (the meet board's type). */
    public int type;
    /** The meet the call belongs to, bound once the call's meet has started; null for none. */
    public String meetId;
    /** The meet board's flags. */
    public int flags;
    /** The chat the call is started in; null: the private chat with the peer. */
    public UserBinder binder;
    /** The private chat with the peer is created when there is none yet. */
    public boolean privateChat;
}
