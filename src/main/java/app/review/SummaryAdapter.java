/*
 * Lists labelled amounts from an insertion-ordered map. setEntries copies the keys and values into
 * two parallel lists and rebinds. Each row shows a field title, the key as detail text, and the
 * amount with two decimals.
 */
package app.review;

import core.AppContext;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SummaryAdapter extends RecyclerView.Adapter<SummaryAdapter.SummaryHolder> {

    /**
     * Kept index-aligned with amounts; both lists are cleared and refilled together.
     */
    private List<String> values = new ArrayList<>();
    private List<Double> amounts = new ArrayList<>();

    public SummaryAdapter(Context context) {

    }

    @Override
    public int getItemCount() {
        // Counts only values, which setEntries keeps the same length as amounts.
        return values != null ? values.size() : 0;
    }

    @Override
    public void onBindViewHolder(SummaryHolder holder, int position) {

        String value = values.get(position);
        Double amount = amounts.get(position);
        // An empty or null key shows just the field title and hides the detail. Otherwise the key
        // also appears in brackets after the title, so key "North" adds " (North)" and shows
        // "North" as the detail.
        if (TextUtils.isEmpty(value)) {
            holder.titleView.setText(StringRes.field_title);
            holder.detailView.setVisibility(View.GONE);

        } else {
            String fieldTitle = AppContext.getString(StringRes.field_title) + " (" + value + ")";
            holder.titleView.setText(fieldTitle);
            holder.detailView.setVisibility(View.VISIBLE);
            holder.detailView.setText(value);
        }
        // Grouping is off and two decimals are forced: 1234.5 shows "1234.50" and 7 shows "7.00".
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        decimalFormat.setGroupingUsed(false);
        holder.amountView.setText(decimalFormat.format(amount));
    }

    @Override
    public SummaryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(LayoutRes.item_summary, parent, false);
        SummaryHolder holder = new SummaryHolder(v);
        return holder;
    }

    public void setEntries(LinkedHashMap<String, Double> entries) {
        values.clear();
        amounts.clear();
        // Row order follows the map's insertion order.
        for (Map.Entry<String, Double> entry : entries.entrySet()) {
            values.add(entry.getKey());
            amounts.add(entry.getValue());
        }
        notifyDataSetChanged();
    }

    class SummaryHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView amountView;
        private TextView detailView;

        public SummaryHolder(View view) {
            super(view);
            titleView = view.findViewById(ViewIds2.tv_title);
            amountView = view.findViewById(ViewIds2.tv_amount);
            detailView = view.findViewById(ViewIds2.tv_detail);

        }
    }
}
