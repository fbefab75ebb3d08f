/*
 * Creates a holder for a CallConnection callback. Each instance stores itself in ObjectCache under
 * a null id with the key "MeetRingController".
 */
package app.meet;

import call.CallConnection;
import app.interactor.Callback;
import app.control.Releasable;
import app.core.ObjectCache;

public class RingController implements Releasable {
    private Callback<CallConnection> sessionHolder;

    public RingController() {
        ObjectCache.getInstance().put(null, "MeetRingController", this);
    }

    public Callback<CallConnection> getSessionHolder() {
        return sessionHolder;
    }
}
