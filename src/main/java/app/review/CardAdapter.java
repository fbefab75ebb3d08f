/*
 * Shows transactions as rendered cards, newest first. setItems sorts the given list by created
 * time and rebinds. Each bind parses the item's JSON component array, renders it with CardRenderer
 * and sets an expired flag. readOnly decides at bind time whether rendered cards are editable, and
 * at click time whether a tap opens the transaction.
 */
package app.review;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.ViewIds2;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.cards.entity.ComponentEntity;

import app.call.util.BinderTransactionUtil;

import app.cards.CardRenderer;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model2.FormWidget;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardHolder> {

    private Context context;
    private List<FormWidget> items;
    private boolean readOnly = false;

    /**
     * Orders by descending created time: times 100, 300, 200 sort to 300, 200, 100. Equal times
     * keep their relative order, since Collections.sort is stable.
     */
    private final Comparator<FormWidget> byCreatedTime = new Comparator<FormWidget>() {
        @Override
        public int compare(FormWidget o1, FormWidget o2) {
            long created1 = o1.getCreatedTime();
            long created2 = o2.getCreatedTime();
            if (created1 > created2) {
                return -1;
            } else if (created1 == created2) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    public CardAdapter(Context context) {
        this.context = context;
    }

    /**
     * Sorts the caller's list in place, so items must be non-null and the caller sees the new
     * order.
     */
    private void sortItems() {
        Collections.sort(items, byCreatedTime);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class CardHolder extends RecyclerView.ViewHolder {

        private LinearLayout container;
        private View flagView;

        public CardHolder(View view) {
            super(view);
            container = view.findViewById(ViewIds2.card_container);
            flagView = view.findViewById(ViewIds2.expired_flag);
        }
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {

        FormWidget item = items.get(position);
        String cardJson = item.getData();
        // Empty card data clears the container and also the tag and click listener, so a recycled
        // holder does not keep the previous card's tap action.
        if (StringUtils.isEmpty(cardJson)) {
            holder.container.removeAllViews();
            if (holder.flagView != null)
                holder.flagView.setVisibility(item.isExpired() ? View.VISIBLE : View.GONE);
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
            return;
        }

        // parsing json
        JsonParser parser = new JsonParser();
        // The data must be a JSON array; each element becomes one ComponentEntity.
        JsonArray comps = parser.parse(cardJson).getAsJsonArray();
        Gson gson = new Gson();
        List<ComponentEntity> entities = new ArrayList<>();
        for (JsonElement comp : comps) {
            ComponentEntity entity = gson.fromJson(comp, ComponentEntity.class);
            entities.add(entity);
        }
        // set version label
        if (!entities.isEmpty()) {
            ComponentEntity ver = entities.get(0);
            // When the first component's id is "BE4", its label is replaced by the form version,
            // so version 3 shows "3".
            if (ver.getId().equals("BE4")) {
                ver.setLabel(String.valueOf(item.getFormVersion()));
            }
        }
        // create view
        View rootView = CardRenderer.render(context, entities, !readOnly, null);
        // replace card view
        holder.container.removeAllViews();
        holder.container.addView(rootView);
        // set expired flag
        if (holder.flagView != null)
            holder.flagView.setVisibility(item.isExpired() ? View.VISIBLE : View.GONE);
        // set open card action
        holder.itemView.setTag(position);
        // The click reads the bind-time position from the tag; setItems rebinds all rows, so the
        // tags follow the sorted order.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checked on each click, so setReadOnly affects taps at once, while already
                // rendered cards keep their editable state until they are rebound.
                if (readOnly)
                    return;
                int index = (Integer) view.getTag();
                FormWidget item = items.get(index);
                BinderTransactionUtil.openTransaction(context, item);
            }
        });
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(LayoutRes.item_card, parent, false);
        return new CardHolder(v);
    }

    public void setItems(List<FormWidget> items) {
        this.items = items;
        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Does not rebind; call it before setItems, or refresh afterwards, to change how cards render.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
