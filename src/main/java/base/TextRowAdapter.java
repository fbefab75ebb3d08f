/*
 * Makes one padded TextView per item, created in code without a layout. At bind time it sets the
 * row's text from the name function and a click listener passing that item to onTap. The list is
 * kept by reference, so the caller changes it and notifies the adapter itself.
 */
package base;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Plain text rows, one for each item of the list it is given: the row shows the item's name, and a
 * tap hands the item on.
 */
public class TextRowAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<T> items;
    private final Function<T, CharSequence> name;
    private final Consumer<T> onTap;

    public TextRowAdapter(List<T> items, Function<T, CharSequence> name, Consumer<T> onTap) {
        this.items = items;
        this.name = name;
        this.onTap = onTap;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        // 16dp converted to pixels and truncated by the cast: density 2.0 gives 32px, density 1.5
        // gives 24px.
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(text) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        T item = items.get(position);
        ((TextView) holder.itemView).setText(name.apply(item));
        // Rebound on every bind, so a recycled row never taps its previous item.
        holder.itemView.setOnClickListener(v -> onTap.accept(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
