package ui.callback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.files.FileInfo;

/**
 * The panel under a composer that lists the files picked to go with the next message of a binder;
 * tapping one takes it out again and tells the listener (onFileRemoved). collapse() hides the
 * panel. "REQUEST_FROM" in the arguments says which screen it serves (e.g. "CHAT").
 */
public class DialogListenerHost extends Fragment {
    private static final String ARG_BINDER_ID = "binder_id";
    private static final String ARG_EXPANDED = "expanded";

    /** Told when a picked file was taken out. */
    public interface DialogListener {
        void onFileRemoved(FileInfo fileInfo);
    }

    private DialogListener listener;
    private final List<FileInfo> files = new ArrayList<>();
    private LinearLayout list;

    public static DialogListenerHost newInstance(DialogListener listener, String binderId, boolean expanded, Bundle args) {
        DialogListenerHost host = new DialogListenerHost();
        Bundle arguments = args != null ? new Bundle(args) : new Bundle();
        arguments.putString(ARG_BINDER_ID, binderId);
        arguments.putBoolean(ARG_EXPANDED, expanded);
        host.setArguments(arguments);
        host.setListener(listener);
        return host;
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public String getRequestFrom() {
        return getArguments() == null ? null : getArguments().getString("REQUEST_FROM");
    }

    /** A picked file to show. */
    public void addFile(FileInfo fileInfo) {
        if (fileInfo != null) {
            files.add(fileInfo);
            render();
        }
    }

    public List<FileInfo> getFiles() {
        return new ArrayList<>(files);
    }

    public void collapse() {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        render();
        return list;
    }

    private void render() {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        for (FileInfo file : new ArrayList<>(files)) {
            TextView row = new TextView(requireContext());
            row.setText(file.getName());
            row.setOnClickListener(v -> {
                files.remove(file);
                render();
                if (listener != null) {
                    listener.onFileRemoved(file);
                }
            });
            list.addView(row);
        }
        list.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
