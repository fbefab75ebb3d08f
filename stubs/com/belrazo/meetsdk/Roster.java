package com.belrazo.meetsdk;

/**
 * Stand-in for the meeting media SDK (not available here): a participant (roster entry) of a
 * meet session. The app's rosters (app.model2.SessionRoster) implement it.
 */
public interface Roster {
}
