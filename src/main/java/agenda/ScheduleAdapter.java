package agenda;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;

import com.belrazo.mepsdk.calendar.EventViewHolder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.event.BusEvent;
import app.model2.BaseObject;
import app.model2.UserBinder;

import app.util2.BinderUtil;
import app.util2.DateUtils2;

import contact.MeetSlot;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static final String TAG = "fa.e0";

    private Context context;
    private List<MeetSlot> items = new ArrayList<>();
    private View.OnClickListener clickListener;
    private Map<String, List<UserBinder>> eventsByDate = new HashMap<>();
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

        // Only full notifications refresh the restart list. Range notifications such as
        // notifyItemInserted leave it unchanged.
        @Override
        public void onChanged() {
            updateRestartList();
        }

    };

    public ScheduleAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        registerAdapterDataObserver(dataObserver);
    }

    /**
     * Rebuilt on every full data-set change, before any row binds, so restart flags always match
     * the current items.
     */
    private void updateRestartList() {
        // First pass groups meeting binders by session key so that canRestartMeet sees every
        // binder sharing a session, not only those met earlier in the list.
        eventsByDate.clear();
        for (MeetSlot slot : items) {

            UserBinder item = slot.getBinder();

            if (item == null) {
                continue;
            }

            if (item.isMeet()) {
                String key = item.getMeetSessionKey();
                List<UserBinder> list = eventsByDate.get(key);
                if (list == null) {
                    list = new ArrayList<UserBinder>();
                }
                list.add(item);
                eventsByDate.put(key, list);
            }
        }

        // Second pass runs only after grouping is complete, because each binder's decision needs
        // its whole group.
        mRestartList.clear();
        for (MeetSlot slot : items) {

            UserBinder item = slot.getBinder();

            if (item == null) {
                continue;
            }

            if (item.isMeet()) {
                String key = item.getMeetSessionKey();
                if (BinderUtil.canRestartMeet(item, eventsByDate.get(key))) {
                    mRestartList.add(item);
                }
            }
        }
        // Publishes the recomputed list with event code 212, even when it is empty.
        EventBus.getDefault().post(new BusEvent(mRestartList, 212));

        Log.d(TAG, "handlerItemsMap mRestartList = {}", mRestartList);
    }

    /**
     * Return the size of this RecyclerView.Adapter.
     *
     * @return The size of this adapter.
     */
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Return the ID for the item at <code>position</code>.
     *
     * @param position Adapter position to query
     * @return the ID of the item at position
     */
    @Override
    public long getItemId(int position) {
        // Ids follow position, so an item's id changes whenever slots are inserted or removed
        // before it.
        return position;
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling.
     * <p>
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {

        // 100 is a slot carrying an event binder. 101 is a date placeholder with no binder, and is
        // also returned for an out-of-range position.
        if (getItem(position) != null && getItem(position).getBinder() != null) {
            return 100;
        } else {
            return 101;
        }
    }

    public void addItem(MeetSlot item, boolean shouldNotify) {
        if (items == null) {
            items = new ArrayList<>();
        }

        items.add(item);
        if (shouldNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Matches today by equal formatted date strings. Today's placeholders are dropped, and a new
     * one is added only when today has no event. An empty list gets nothing.
     */
    public void ensureTodayEntry() {

        if (items == null) {
            return;
        }
        Iterator<MeetSlot> itemIterator = items.iterator();
        boolean isItemFound = false;
        boolean isPlaceHolderRemoved = false;
        while (itemIterator.hasNext()) {
            MeetSlot slot = itemIterator.next();
            if (TextUtils.equals(DateUtils2.formatDate(new Date().getTime()), DateUtils2.formatDate(slot.getDate().getTime()))) {
                if (slot.getBinder() == null) {
                    itemIterator.remove();
                    isPlaceHolderRemoved = true;
                    continue;
                } else {
                    isItemFound = true;
                }
                // Stops at the first today event found after a placeholder was removed.
                if (isPlaceHolderRemoved) {
                    break;
                }
            }
        }

        if (!isItemFound && !items.isEmpty()) {
            Date date = new Date();

            String dateString = DateUtils2.formatDate(date.getTime());
            MeetSlot dateItem = new MeetSlot(date, dateString, null);

            items.add(dateItem);
            // Sorting also notifies, which refreshes the restart list.
            sortItems();
        }
    }

    public MeetSlot getItem(int position) {
        if (items != null && position > -1 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method
     * should update the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at
     * the given position.
     * <p>
     * <p>Note that unlike {@link ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself
     * is invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link RecyclerView.ViewHolder#getAdapterPosition()} which will
     * have the updated adapter position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int type = getItemViewType(position);

        // Placeholder rows need no binding.
        if (type == 100) {
            MeetSlot item = items.get(position);
            ((EventViewHolder) holder).bind(item, mRestartList.contains(item.getBinder()));
        }
    }

    /**
     * Create a new {@link RecyclerView.ViewHolder} and initialize some private fields to be used by
     * RecyclerView.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 100) {
            View view = LayoutInflater.from(context).inflate(LayoutRes.eventItem, parent, false);

            return new EventViewHolder(context, view, clickListener);
        } else {
            View view = LayoutInflater.from(context).inflate(LayoutRes.emptyDateItem, parent, false);

            return new PlaceholderViewHolder(view);
        }
    }


    /**
     * Expects items sorted by date. Returns the first slot on the same formatted date, else the
     * first later slot, else the last index. For slots on the 3rd, 5th, 9th and 10th, the 6th
     * gives 2 and the 12th gives 3. An empty list gives -1.
     */
    public int findPositionForDate(Date date) {
        if (items == null) {
            return -1;
        }
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            MeetSlot slot = items.get(i);
            if (TextUtils.equals(DateUtils2.formatDate(date.getTime()), DateUtils2.formatDate(slot.getDate().getTime()))) {
                position = i;
                break;
            }

            if (slot.getDate().getTime() > date.getTime()) {
                position = i;
                break;
            }
        }

        if (position == -1) {
            position = items.size() - 1;
        }

        return position;
    }

    /**
     * Does not notify, so the caller must. Position must be between 0 and size, or addAll throws.
     */
    public void insertItems(List<MeetSlot> slots, int position) {
        if (items == null) {
            items = new ArrayList<>();
        }

        items.addAll(position, slots);
    }

    public boolean containsEvent(UserBinder item) {
        boolean isContains = false;

        if (items != null && item != null) {
            UserBinder uBinder = null;
            for (MeetSlot ms : items) {
                uBinder = ms.getBinder();
                if (uBinder != null && item.equals(uBinder)) {
                    isContains = true;
                    break;
                }
            }
        }

        return isContains;
    }

    private List<UserBinder> mRestartList = new ArrayList<>();

    public boolean isInRestartList(UserBinder event) {
        return mRestartList.contains(event);
    }

    /**
     * Events sort by meeting sort time and placeholders by their slot date. Comparing signs keeps
     * the result to -1, 0 or 1 instead of casting a long difference to int.
     */
    private Comparator<MeetSlot> itemComparator = new Comparator<MeetSlot>() {
        @Override
        public int compare(MeetSlot lhs, MeetSlot rhs) {
            UserBinder lBinder = lhs.getBinder();
            UserBinder rBinder = rhs.getBinder();

            long left = 0, right = 0;

            if (lBinder != null) {
                left = BinderUtil.getMeetSortTime(lBinder);
            } else {
                left = lhs.getDate().getTime();
            }
            if (rBinder != null) {
                right = BinderUtil.getMeetSortTime(rBinder);
            } else {
                right = rhs.getDate().getTime();
            }

            if (left == right) {
                return 0;
            }

            long res = left - right;
            if (res > 0) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Returns the removed slot's formatted date only when it was the only slot on that date,
     * placeholders included. Otherwise, or when nothing matches, returns "". With several equal
     * binders, the last one is removed.
     */
    public String removeEvent(UserBinder binder, boolean shouldUpdate) {
        String date = "";

        if (binder == null) {
            return date;
        }

        if (items != null) {

            BaseObject tempObj = null;
            String tempDate = "";
            MeetSlot target = null;
            HashMap<String, Integer> map = new HashMap<>();
            for (MeetSlot meetSlot : items) {

                tempObj = meetSlot.getBinder();
                tempDate = DateUtils2.formatDate(meetSlot.getDate().getTime());

                int count = 1;
                if (map.containsKey(tempDate)) {
                    count = map.get(tempDate) + 1;
                }
                map.put(tempDate, count);

                if (tempObj == null) {
                    continue;
                }

                if (tempObj.equals(binder)) {
                    target = meetSlot;
                }
            }

            if (target != null) {
                date = DateUtils2.formatDate(target.getDate().getTime());
                int count = map.get(date);
                if (count > 1) {
                    date = "";
                }
                items.remove(target);
            }
        }

        // Notifies even when nothing was removed, but not when binder is null.
        if (shouldUpdate) {
            notifyDataSetChanged();
        }
        return date;
    }

    /**
     * Keeps the caller's list itself and does not notify.
     */
    public void setItems(List<MeetSlot> list) {
        items = list;
    }

    /**
     * True when no slot carries a binder, including when the list is empty.
     */
    public boolean hasNoEvents() {

        for (int i = 0, len = getItemCount(); i < len; i++) {

            if (getItemViewType(i) == 100) {

                return false;
            }
        }

        return true;

    }

    /**
     * Items must be non-null here. The notification triggers the restart-list rebuild.
     */
    public void sortItems() {
        Collections.sort(items, itemComparator);

        notifyDataSetChanged();

    }


    /**
     * The old date is returned under the same rule as removeEvent.
     */
    public String rescheduleEvent(UserBinder binder, boolean isUpdateAdapter) {
        String oldDate = "";

        if (binder == null) {
            return oldDate;
        }

        if (items != null) {

            BaseObject tempObj = null;
            String tempDate = "";
            MeetSlot target = null;

            HashMap<String, Integer> map = new HashMap<>();
            for (MeetSlot meetSlot : items) {

                tempObj = meetSlot.getBinder();
                tempDate = DateUtils2.formatDate(meetSlot.getDate().getTime());

                int count = 1;
                if (map.containsKey(tempDate)) {
                    count = map.get(tempDate) + 1;
                }
                map.put(tempDate, count);

                if (tempObj == null) {
                    continue;
                }

                if (tempObj.equals(binder)) {
                    target = meetSlot;
                }
            }

            if (target != null) {
                oldDate = DateUtils2.formatDate(target.getDate().getTime());
                int count = map.get(oldDate);
                if (count > 1) {
                    oldDate = "";
                }

                // Formatting and parsing back drops any time finer than the formatted date, so the
                // slot moves to the start of that day.
                String rescheduleDate = DateUtils2.formatDate(BinderUtil.getMeetSortTime(binder));

                target.setDate(DateUtils2.parseDate(rescheduleDate));
                target.setDateString(rescheduleDate);
            }

        }

        // Without sorting, the list can be out of order, which findPositionForDate does not
        // expect.
        if (isUpdateAdapter) {
            sortItems();
        }

        return oldDate;
    }
}
