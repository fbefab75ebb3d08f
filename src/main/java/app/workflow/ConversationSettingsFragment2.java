/*
 * Lists a chat's members in a RecyclerView of plain text rows. newInstance turns the binder and
 * members into wrapped VOs in the arguments Bundle, and onCreate turns them back into model
 * objects held in fields, so they survive the fragment being recreated. The adapter reads the
 * members field directly. A row tap goes to the listener set with setListener, which is not kept
 * in the arguments.
 */
package app.workflow;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.BoardUser;
import app.model2.UserBinder;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.ArrayList;
import java.util.List;

import parcel.ParcelUtil;

/**
 * All members of a chat, or only those it shares with another chat, opened from the chat
 * settings' "view all" rows. Tapping a member hands it to the listener, which opens the
 * member-info screen.
 */
public class ConversationSettingsFragment2 extends Fragment {

    public interface Listener {
        void onMembersInvited(List<BoardUser> members);

        void onMemberChat(BoardUser member);

        void onMemberSelected(BoardUser member);
    }

    private static final String ARG_BINDER = "UserBinderVO";
    private static final String ARG_MEMBERS = "members";
    private static final String ARG_SHARED = "shared";

    /**
     * Set from outside and lost on recreation; rows tapped while it is null do nothing.
     */
    private Listener listener;
    private UserBinder binder;
    private boolean shared;
    /**
     * Filled only in onCreate; the adapter's rows mirror this list in order.
     */
    private final List<BoardUser> members = new ArrayList<>();

    public static ConversationSettingsFragment2 newInstance(UserBinder binder, List<BoardUser> members, boolean shared) {
        ConversationSettingsFragment2 fragment = new ConversationSettingsFragment2();
        Bundle args = new Bundle();
        // Without a binder the key is left out, and onCreate leaves binder null.
        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            args.putParcelable(ARG_BINDER, ParcelUtil.wrap(binderVO));
        }
        ArrayList<Parcelable> memberVOs = new ArrayList<>();
        if (members != null) {
            for (BoardUser member : members) {
                BinderMemberVO memberVO = new BinderMemberVO();
                memberVO.copyFrom(member);
                memberVOs.add(ParcelUtil.wrap(memberVO));
            }
        }
        // Always stored, empty when members is null, so onCreate finds a list.
        args.putParcelableArrayList(ARG_MEMBERS, memberVOs);
        args.putBoolean(ARG_SHARED, shared);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Null until onCreate runs, or when no binder was passed.
     */
    public UserBinder getBinder() {
        return binder;
    }

    /**
     * Read from the arguments in onCreate; false before that or when the key is absent.
     */
    public boolean isShared() {
        return shared;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fragment built without newInstance keeps a null binder, shared false and no members.
        if (args == null) {
            return;
        }
        Parcelable binderVO = args.getParcelable(ARG_BINDER);
        if (binderVO != null) {
            UserBinderVO vo = ParcelUtil.unwrap(binderVO);
            binder = vo.toUserBinder();
        }
        shared = args.getBoolean(ARG_SHARED, false);
        ArrayList<Parcelable> memberVOs = args.getParcelableArrayList(ARG_MEMBERS);
        // Cleared before refilling, so the list holds exactly the members from the arguments.
        members.clear();
        if (memberVOs != null) {
            for (Parcelable p : memberVOs) {
                BinderMemberVO vo = ParcelUtil.unwrap(p);
                // Each entry is unwrapped back to a BinderMemberVO and rebuilt as a BoardUser,
                // keeping the order newInstance wrote.
                members.add(vo.toBinderMember());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // A fresh adapter for each view; it shares the fragment's members list rather than copying
        // it.
        recyclerView.setAdapter(new MembersAdapter());
        return recyclerView;
    }

    private class MembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            int padding = Math.round(16 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // position indexes members directly, which holds while getItemCount reports that same
            // list's size.
            BoardUser member = members.get(position);
            ((TextView) holder.itemView).setText(member.getDisplayName());
            // The listener is read at tap time, so one set after binding still receives the tap.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMemberSelected(member);
                }
            });
        }

        @Override
        public int getItemCount() {
            return members.size();
        }
    }
}
