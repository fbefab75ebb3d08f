/*
 * Renders one row per pending join request, inflated from the invite item layout. Each row shows
 * the user's display name and wires approve to listener.onAccept and deny to listener.onDecline.
 * The adapter keeps its own copy of the users, filled by setMembers; the context, board and
 * listener are fixed at construction.
 */
package binder.members;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model2.Board;
import app.model2.BoardUser;
import app.res.LayoutRes;
import app.res.ViewIds2;
import app.util2.DisplayNameUtils;

/**
 * The users waiting to join a conversation, each with approve and deny buttons.
 */
public class BinderMembersAdapter extends RecyclerView.Adapter<BinderMembersAdapter.RequestViewHolder> {

    private final Context context;
    private final Board board;
    private final BinderMemberActionListener listener;
    /**
     * Owned by the adapter; setMembers copies into it, so the caller's list can change without
     * affecting the rows.
     */
    private final List<BoardUser> members = new ArrayList<>();

    public BinderMembersAdapter(Context context, Board board, BinderMemberActionListener listener) {
        this.context = context;
        this.board = board;
        this.listener = listener;
    }

    /**
     * A null list empties the rows. The adapter is not notified here, so the caller triggers the
     * redraw after calling this.
     */
    public void setMembers(List<BoardUser> users) {
        members.clear();
        if (users != null) {
            members.addAll(users);
        }
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(LayoutRes.PENDING_INVITE_ITEM, parent, false);
        return new RequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RequestViewHolder holder, int position) {
        holder.bind(members.get(position));
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    class RequestViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final Button approveButton;
        private final Button denyButton;

        RequestViewHolder(View view) {
            super(view);
            titleView = view.findViewById(ViewIds2.TITLE);
            approveButton = view.findViewById(ViewIds2.APPROVE_BUTTON);
            denyButton = view.findViewById(ViewIds2.DENY_BUTTON);
        }

        /**
         * Both click listeners are replaced on each bind, so a recycled holder acts only on the
         * user it now shows.
         */
        void bind(BoardUser user) {
            titleView.setText(DisplayNameUtils.getDisplayName(user));
            approveButton.setOnClickListener(v -> {
                // Checked at tap time, so a null listener makes the buttons do nothing rather than
                // fail.
                if (listener != null) {
                    listener.onAccept(user);
                }
            });
            denyButton.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDecline(user);
                }
            });
        }
    }
}
