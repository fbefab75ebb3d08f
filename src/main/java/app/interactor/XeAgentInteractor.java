/*
 * Imports an entry through an agent into a destination binder, with setAgent binding an agent and
 * a listener.
 */
package app.interactor;

import app.model2.Agent;
import app.model2.BaseEntity;
import app.model2.Entry;

public interface XeAgentInteractor {
    void release();

    void importEntryTo(Agent agent, Entry entry, String destBinderId, ResultCallback<Void> callback);

    interface XeAgentListener {
    }

    void setAgent(BaseEntity agent, XeAgentListener listener);
}
