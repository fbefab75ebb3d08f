/*
 * Lists Reference items one per row, showing each item's URL and marking the row whose URL and
 * title both match the location and number given at construction. newView inflates the row and
 * stores a ViewHolder in the view's tag, and bindView reads that tag back to fill the row.
 */
package app.location;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.Reference;
import app.res.LayoutRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.common.BaseListAdapter;

public class ContactListAdapter extends BaseListAdapter<Reference> {
    private String selectedLocation;
    private String selectedNumber;

    public ContactListAdapter(Context context, String location, String number) {
        super(context);
        selectedLocation = location;
        selectedNumber = number;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        final Reference item = getItem(position);
        // The cast relies on newView having set the tag, so every bound row must have been created
        // by newView.
        ViewHolder vh = (ViewHolder) view.getTag();
        vh.bind(item);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(getContext()).inflate(LayoutRes.location_address_item, viewGroup, false);

        ViewHolder vh = new ViewHolder();
        vh.title = view.findViewById(ViewIds2.location_share_location_name);

        vh.selectedIndicator = view.findViewById(ViewIds2.addr_item_selection_indicator);
        view.setTag(vh);
        return view;
    }

    private class ViewHolder {
        public TextView title;
        public ImageView selectedIndicator;

        public void bind(Reference item) {
            title.setText(item.getUrl());
            // TextUtils.equals treats two nulls as equal, and both fields must match, so matching
            // only the URL or only the title leaves the indicator hidden.
            selectedIndicator.setVisibility(
                    TextUtils.equals(item.getUrl(), selectedLocation) && TextUtils.equals(item.getTitle(), selectedNumber) ? View.VISIBLE : View.GONE);
        }
    }
}
