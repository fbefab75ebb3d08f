/*
 * Mutable holder for paging counters (count, offset, limit), a retry count, and member lists
 * grouped by role and by added or removed.
 */
package app.actionitems;

import app.model2.FormWidget;

import java.util.List;

public class ChatPagingState {

    public int count = 0;
    public int offset = 0;
    public int limit = 0;

    public List<FormWidget> addedMembers;
    public List<FormWidget> removedMembers;
    public List<FormWidget> admins;
    public List<FormWidget> boardMembers;
    public List<FormWidget> guests;
    public int retryCount = 0;
}
