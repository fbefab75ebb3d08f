package com.belrazo.binder.ui.meet.participant;

import java.util.List;

import app.model2.SessionRoster;

/**
 * A group of the participant list: its type (1 waiting, 2 in the meeting, 3 not joined), its
 * title and its participants.
 */
public class ParticipantSection {
    private final int type;
    private final String title;
    private final List<SessionRoster> participants;

    public ParticipantSection(int type, String title, List<SessionRoster> participants) {
        this.type = type;
        this.title = title;
        this.participants = participants;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public List<SessionRoster> getParticipants() {
        return participants;
    }
}
