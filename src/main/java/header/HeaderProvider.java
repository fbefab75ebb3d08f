package header;

import android.view.View;

/**
 * The section headers of a list: the name of the section an item is in (items with the same name
 * share one header; null: no header) and the view drawn for it.
 */
public interface HeaderProvider {
    String getHeaderName(int position);

    View getHeaderView(int position);
}
