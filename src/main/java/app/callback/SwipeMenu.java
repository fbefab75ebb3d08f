package app.callback;

import java.util.ArrayList;
import java.util.List;

import swipe.SwipeMenuItem;

/**
 * The actions a list row offers when it is swiped, in order.
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
