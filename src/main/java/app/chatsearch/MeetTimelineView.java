/*
 * Presenter contract bound to a MeetActionView. It covers title and member search, paging, filter
 * and mode state, and per-item read, detail, snooze and removal actions.
 */
package app.chatsearch;

import com.belrazo.mepsdk.timeline.ChatItem;

import app.mvp.Presenter;

import com.belrazo.mepsdk.timeline.MeetItem;

public interface MeetTimelineView extends Presenter<MeetActionView, Void> {
    void searchMoreTitles();

    void addTimelineEntry(ChatItem chatItem);

    void setTimelineMode(int mode);

    void loadNextPage();

    void removeTimelineItem(MeetItem meetItem);

    /**
     * Keeps the store and loads the saved filter and timeline mode from it.
     */
    void restoreFilterAndMode(TimelineFilterStore timelineFilterStore);

    /**
     * Returns the mode set by setTimelineMode or loaded by restoreFilterAndMode.
     */
    int getTimelineMode();

    void setFilter(ChatFilter chatFilter);

    ChatFilter getFilter();

    void search(String title, boolean enabled);

    void markItemRead(MeetItem meetItem);

    void showItemDetails(MeetItem meetItem);

    void setVisible(boolean visible);

    void searchMoreMembers();

    void snoozeItem(MeetItem meetItem, long time);

    void unsnoozeItem(MeetItem meetItem);
}
