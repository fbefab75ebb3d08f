/*
 * Supplies the shared parts of the roster list adapters: the ordering rule, a status-icon lookup,
 * a search by SSRC and a public sorting flag. compareParticipants is static and package-visible,
 * so subclass comparators can reuse the same order. Subclasses decide how sortItems applies an
 * order.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;

import app.res.DrawableIds;

import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.meetsdk.AudioComponent;

import java.util.Comparator;

import app.model2.SessionRoster;

public abstract class BaseParticipantAdapter extends BaseListAdapter<SessionRoster> {

    /**
     * Delegates through compareForSort to compareParticipants, so it yields exactly the
     * participant order.
     */
    private static Comparator<SessionRoster> sortComparator = (lhs, rhs) -> compareForSort(lhs, rhs);

    /**
     * Read by subclasses while binding. ParticipantAdapter dims its invite row while this is true.
     */
    public boolean sortingEnabled;

    public BaseParticipantAdapter(Context context) {
        super(context);
    }

    /**
     * Orders entries with self first, then host, then presenter, then by sort key. Entries with a
     * null key come after those with a key, and two null keys count as equal.
     */
    static int compareParticipants(SessionRoster lhs, SessionRoster rhs) {
        if (lhs.isMyRoster() && !rhs.isMyRoster()) {
            return -1;
        } else if (!lhs.isMyRoster() && rhs.isMyRoster()) {
            return 1;
        } else if (lhs.isHost() && !rhs.isHost()) {
            return -1;
        } else if (!lhs.isHost() && rhs.isHost()) {
            return 1;
        } else if (lhs.isPresenter() && !rhs.isPresenter()) {
            return -1;
        } else if (!lhs.isPresenter() && rhs.isPresenter()) {
            return 1;
        } else {
            // Reached only when both entries match on self, host and presenter. For example, two
            // plain attendees keyed "Ann" and "Bob" give a negative result, so Ann comes first. A
            // self entry beats a host before keys are ever compared.
            String nameL = lhs.getSortKey();
            String nameR = rhs.getSortKey();
            if (nameL != null && nameR != null) {
                return nameL.compareTo(nameR);
            } else if (nameL != null) {
                return -1;
            } else if (nameR != null) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private static int compareForSort(SessionRoster lhs, SessionRoster rhs) {
        return compareParticipants(lhs, rhs);
    }

    /**
     * VoIP membership is checked before telephony, so a participant in both gets the audio icon.
     * The result is a drawable id, or -1 when no icon applies. That includes a VoIP participant
     * whose mute state is neither Mute nor Unmute.
     */
    protected int getStatusIcon(SessionRoster participant, boolean isCallIn) {
        if (participant.isInVoipChannel()) {
            if (participant.getAudioStatus() == AudioComponent.MuteState.Mute) {
                return DrawableIds.audioMuted;
            } else if (participant.getAudioStatus() == AudioComponent.MuteState.Unmute) {
                return DrawableIds.audioUnmuted;
            }
        } else if (participant.isInTelephonySession()) {
            if (participant.isTelephoneMuted()) {
                return DrawableIds.phoneMuted;
            } else {
                return DrawableIds.phoneUnmuted;
            }
        }
        return -1;
    }

    public abstract void sortItems();

    /**
     * Linear scan in adapter order that skips null items. It returns the first entry whose SSRC
     * equals id, or null when none matches.
     */
    public SessionRoster findById(long id) {
        int count = super.getCount();
        for (int i = 0; i < count; i++) {
            SessionRoster item = super.getItem(i);
            if (item != null) {
                if (id == item.getSsrc()) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean isSortingEnabled() {
        return this.sortingEnabled;
    }

    public void setSortingEnabled(boolean sortingEnabled) {
        this.sortingEnabled = sortingEnabled;
    }

}
