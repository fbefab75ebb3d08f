/*
 * Presenter contract for the presence list: loading presences, updating one with times, days and
 * meeting id, removing one, setting a message.
 */
package app.ooo;

import java.util.List;

import app.mvp.Presenter;

public interface PresenceListPresenter extends Presenter<PresenceListView, Void> {

    void loadPresences();

    List<Presence> getPresences();

    void updatePresence(long start, long end, long[] days, Presence selection, String meetId);

    void removePresence(Presence presence);

    void setCustomMessage(String message);
}
