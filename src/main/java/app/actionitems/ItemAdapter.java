/*
 * Binds a list of UserBinder to item_binder rows showing a cover, the meet title and the feed
 * unread count. Clicking a row opens that item's board by id. setItems swaps in the caller's list
 * reference, which getItemCount and binding then read directly.
 */
package app.actionitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.AppRegistry;
import app.res.LayoutRes;
import app.res.ViewIds2;

import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import java.util.ArrayList;
import java.util.List;

import app.model2.UserBinder;
import app.util2.BinderUtil;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
    private List<UserBinder> items = new ArrayList<>();
    private Context context;

    public ItemAdapter(Context context) {
        this.context = context;
    }

    private static void openItem(UserBinder item, View v) {
        AppRegistry.openBoard(item.getBoardId(), 0L, null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final UserBinder item = items.get(position);
        // Each view is checked for null, so a row layout lacking one of them still binds the rest.
        if (holder.title != null) {
            holder.title.setText(BinderUtil.getMeetTitle(item));
        }
        if (holder.cover != null) {
            ParticipantViewBinder.showBinderCoverPlain(holder.cover, item);
        }
        if (holder.unreadBadge != null) {
            holder.unreadBadge.setUnreadCount(item.getFeedUnreadCount());
        }
        // Set on every bind, so a recycled row opens the item now at its position, not the one it
        // showed before.
        holder.itemView.setOnClickListener(v -> openItem(item, v));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_binder, parent, false);
        return new ItemViewHolder(view);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private TextView title;
        private ExUnreadBadgeTextView unreadBadge;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder rather than on every bind.
            cover = itemView.findViewById(ViewIds2.cover);
            title = itemView.findViewById(ViewIds2.title);
            unreadBadge = itemView.findViewById(ViewIds2.unread_badge);
        }
    }

    public void setItems(List<UserBinder> items) {
        this.items = items;
    }
}
