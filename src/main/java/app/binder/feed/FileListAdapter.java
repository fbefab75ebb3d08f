/*
 * The rows are held in one list of files. loadItems rebuilds that list, while refreshItems and
 * appendItems both go through merge, which matches each incoming file to a row by id with a linear
 * scan. Every change ends in a full notifyDataSetChanged. Each bound row opens its file through a
 * board built from the file's board id.
 */
package app.binder.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;

import java.util.ArrayList;
import java.util.List;

import app.model2.Board;
import app.model2.Document2;
import app.res.LayoutRes;
import app.res.ViewIds2;
import app.util2.DateFormatter;

/**
 * The files of a service request binder (ServiceRequestFragment): one row per file with its name
 * and last change; a tap opens the file. A load replaces the list; refreshed or changed files
 * replace the row of the same id, or are added at the end; deleted files are removed.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ItemHolder> {

    private final Context context;
    private final List<Document2> items = new ArrayList<>();

    public FileListAdapter(Context context) {
        this.context = context;
    }

    /** The first load: null (an error) leaves the list empty. */
    public void loadItems(List<Document2> files) {
        items.clear();
        if (files != null) {
            for (Document2 file : files) {
                // Files already marked deleted never get a row.
                if (!file.isDeleted()) {
                    items.add(file);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void refreshItems(List<Document2> files) {
        merge(files);
    }

    public void appendItems(List<Document2> files) {
        merge(files);
    }

    private void merge(List<Document2> files) {
        if (files == null) {
            return;
        }
        for (Document2 file : files) {
            // The lookup comes before the deleted check, so one scan serves all three cases. A
            // deleted file that has no row is simply ignored.
            int index = indexOf(file);
            if (file.isDeleted()) {
                if (index >= 0) {
                    items.remove(index);
                }
            } else if (index >= 0) {
                items.set(index, file);
            } else {
                // Example: rows [a, b] merged with [b', c, a(deleted)]. First b' replaces b in
                // place, giving [a, b']. Then c is appended, giving [a, b', c]. Finally a is
                // removed, leaving [b', c].
                items.add(file);
            }
        }
        notifyDataSetChanged();
    }

    private int indexOf(Document2 file) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals compares the ids null-safely, so two files with null ids count as
            // the same row.
            if (TextUtils.equals(items.get(i).getId(), file.getId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.fileItem, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        final Document2 file = items.get(position);
        holder.title.setText(file.getName());
        holder.detail.setText(DateFormatter.format(file.getUpdatedTime()));
        holder.itemView.setOnClickListener(v -> {
            // Only the object id is set on this board; it carries the file's board id to the
            // navigator.
            Board board = new Board();
            board.setObjectId(file.getBoardId());
            Navigator.openBinderFile(context, board, file);
        });
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;

        ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(ViewIds2.itemTitle);
            detail = itemView.findViewById(ViewIds2.itemDetail);
        }
    }
}
