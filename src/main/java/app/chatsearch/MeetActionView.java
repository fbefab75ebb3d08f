/*
 * Screen contract for the meet search list: BaseView progress plus timeline events, with setters
 * for message, title, items and search key.
 */
package app.chatsearch;

import app.mvp.BaseView;

import com.belrazo.mepsdk.timeline.TimelineListener;

import java.util.ArrayList;

import com.belrazo.mepsdk.timeline.MeetItem;

public interface MeetActionView extends BaseView, TimelineListener {
    void showMessage(int resId);

    void showTitle(String title);

    void showItems(ArrayList<MeetItem> items);

    void hideItems();

    void showSearchKey(String key);
}
