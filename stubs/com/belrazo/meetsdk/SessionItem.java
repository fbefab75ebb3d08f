package com.belrazo.meetsdk;

/**
 * Stand-in for the meeting media SDK (not available here): an item shared in a meet session
 * (a file or a comment), ordered by its creation time.
 */
public interface SessionItem {

    long getCreatedTime();
}
