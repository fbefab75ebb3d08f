/*
 * Builds its whole view in code: a vertical column holding two action rows, a progress bar and an
 * empty-state text that both start hidden, and a RecyclerView of members. Members are fetched from
 * the core manager's group store once the view exists, and again each time setStatusText changes
 * the query; each result replaces the list and re-evaluates the empty text. Callers drive it
 * through the MemberPickerView methods. Every tap is forwarded to the listener given to
 * setSelectionListener.
 */
package contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.User;
import app.res.StringRes;
import app.workspace.GroupStore;
import app.workspace.MepCoreManager;

import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import contact.ContactInfo;

import contacts2.MemberPickerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The first page of chat creation: a row for a new group chat, a row for a new social channel,
 * then the organisation's members. Tapping a member asks the listener to start a 1:1 chat with
 * them; the search text of the host narrows the members.
 */
public class ChatListBasePresenter extends Fragment implements MemberPickerView {

    public static final String TAG = "ChatListBasePresenter";

    /**
     * Null until setSelectionListener is called; every click handler checks it, so taps made
     * before then do nothing.
     */
    private MemberPickerView.MemberPickerListener selectionListener;
    /**
     * The adapter's backing list, cleared and refilled in place on each result so the adapter
     * always reads the same list object.
     */
    private final List<User> members = new ArrayList<>();
    private final MembersAdapter adapter = new MembersAdapter();
    private ProgressBar progressBar;
    private TextView emptyView;
    private View headerView;
    /**
     * Starts empty, so the first load matches every member; setStatusText stores it trimmed and
     * never null.
     */
    private String query = "";
    /**
     * The empty text shows only when this flag is set and the list is empty at the same time.
     */
    private boolean emptyVisible;

    public void setSelectionListener(MemberPickerView.MemberPickerListener listener) {
        this.selectionListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(inflater.getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        // Both header rows hand the tapped view to the listener.
        header.addView(createRow(header, getString(StringRes.titleGroup), v -> {
            if (selectionListener != null) {
                selectionListener.onCreateProjectClick(v);
            }
        }));
        header.addView(createRow(header, getString(R.string.chatset_new_social_channel), v -> {
            if (selectionListener != null) {
                selectionListener.onCreateSocialClick(v);
            }
        }));
        headerView = header;
        root.addView(header);

        progressBar = new ProgressBar(inflater.getContext());
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar);

        emptyView = new TextView(inflater.getContext());
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView);

        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        root.addView(recyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here because the adapter and empty view now exist; it uses whatever query
        // setStatusText stored earlier, or the empty one.
        loadMembers();
    }

    private TextView createRow(ViewGroup parent, CharSequence text, View.OnClickListener listener) {
        TextView row = new TextView(parent.getContext());
        // 16 density-independent pixels turned into pixels: at density 2.0 this is 16 * 2.0 = 32
        // px, applied to all four sides.
        int padding = Math.round(16 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        row.setOnClickListener(listener);
        return row;
    }

    private void loadMembers() {
        // Copied into a final local so the filter lambda tests against the query as it was at call
        // time, even if setStatusText changes it before the store runs the filter.
        final String text = query;
        GroupStore store = MepCoreManager.getInstance().getGroupStore();
        // The store applies matches to each user; hasMore and totalCount are ignored, so only the
        // users returned in this call are shown.
        store.searchMembers(user -> matches(user, text), new GroupStore.UsersCallback() {
            @Override
            public void onResult(List<User> users, boolean hasMore, long totalCount) {
                // A null list counts as no results: the list is cleared and stays empty.
                members.clear();
                if (users != null) {
                    members.addAll(users);
                }
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "loadMembers: errorCode={}, errorMsg={}", errorCode, errorMsg);
                // On error the old rows are dropped rather than kept, so the empty text can show.
                members.clear();
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });
    }

    /**
     * Case-insensitive substring test on the display name or the email, in the default locale; an
     * empty query matches everyone. Example: the query "ann" matches the display name "Joanna",
     * since "joanna" contains "ann".
     */
    private static boolean matches(User user, String text) {
        if (TextUtils.isEmpty(text)) {
            return true;
        }
        String needle = text.toLowerCase(Locale.getDefault());
        return contains(user.getDisplayName(), needle) || contains(user.getEmail(), needle);
    }

    private static boolean contains(String value, String needle) {
        // A null name or email never matches.
        return value != null && value.toLowerCase(Locale.getDefault()).contains(needle);
    }

    private void updateEmptyView() {
        // emptyView is null before onCreateView, so earlier calls only leave the stored state for
        // later.
        if (emptyView != null) {
            emptyView.setVisibility(emptyVisible && members.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** Shown while the host's search is collapsed; hidden while the user searches. */
    @Override
    public void setLoading(boolean loading) {
        // headerView is null before onCreateView, so a call made earlier has no effect and the
        // header keeps its default visible state.
        if (headerView != null) {
            headerView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setEmptyVisible(boolean visible) {
        // Stored so the value still applies once the view and the first result arrive.
        emptyVisible = visible;
        updateEmptyView();
    }

    /** The host's search text: the members list is narrowed to it. */
    @Override
    public void setStatusText(String text) {
        // Null becomes "" and surrounding spaces are trimmed, so a query of "  " matches everyone,
        // like no query at all.
        query = text == null ? "" : text.trim();
        if (emptyView != null) {
            // The empty text shows the query itself.
            emptyView.setText(query);
        }
        // Before the fragment is added the query is only stored; onViewCreated loads with it
        // later.
        if (isAdded()) {
            loadMembers();
        }
    }

    private class MembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Text and click handler stay null here; onBindViewHolder sets both for each position.
            TextView row = createRow(parent, null, null);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the row.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            User user = members.get(position);
            TextView row = (TextView) holder.itemView;
            row.setText(user.getDisplayName());
            // The handler is set again on every bind, so a recycled row sends the user now bound
            // to it, converted with ContactInfo.fromUserObject.
            row.setOnClickListener(v -> {
                if (selectionListener != null) {
                    selectionListener.onContactSelected(ContactInfo.fromUserObject(user));
                }
            });
        }

        @Override
        public int getItemCount() {
            return members.size();
        }
    }
}
