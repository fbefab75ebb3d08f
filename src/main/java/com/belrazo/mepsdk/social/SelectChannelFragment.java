/*
 * Builds the picker as a RadioGroup in code and turns the checked button into a channel type. Each
 * button's view id is the type itself, so the checked-change listener stores it in selectedType
 * and reports it to the host's Listener. refresh() reads the arguments the factories stored and
 * asks the presenter for a chat. The presenter follows the fragment's life: started in onCreate,
 * given the view between onViewCreated and onDestroyView, destroyed in onDestroy. Its
 * onChannelReady and onError callbacks end the host's loading state.
 */
package com.belrazo.mepsdk.social;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.util.Log;

import app.channel.ChannelPresenter;
import app.channel.ChannelView;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.res.MepClientInternal;
import app.res.StringRes;
import parcel.ParcelUtil;

/**
 * The channel picker of CreateSocialChannelActivity: the way to reach a client (a conversation
 * here, when offered, or one of the social channels, types 10, 20 and 30). The host's action
 * (refresh) creates the chat on the picked channel through ChannelPresenter, for a user already
 * known or for the new client the arguments describe ("is_new_client_*"); the chat then opens.
 */
public class SelectChannelFragment extends Fragment implements SocialChannelPicker, ChannelView {
    private static final String TAG = "SelectChannelFragment";
    /**
     * Argument key for a UserObjectVO wrapped by ParcelUtil. When it is present, refresh() uses
     * createChannelFromUser instead of the is_new_client_* fields.
     */
    private static final String ARG_USER = "UserObjectVO";
    private static final String ARG_SHOW_CONVERSATION = "show_conversation";
    /**
     * Each value is both a RadioButton id and the type sent to the presenter, so a checked id
     * needs no lookup.
     */
    private static final int[] SOCIAL_TYPES = {10, 20, 30};

    private final ChannelPresenter presenter = new ChannelPresenter();
    private Listener listener;
    /**
     * Stays -1 until a button is checked, and refresh() does nothing while it is negative. The
     * conversation choice sets it to 0.
     */
    private int selectedType = -1;

    public static SelectChannelFragment newInstanceWithBundle(Bundle args, boolean showConversation) {
        // The caller's bundle is copied, so adding the flag leaves it unchanged, and the
        // is_new_client_* keys pass through to refresh().
        Bundle bundle = new Bundle(args);
        bundle.putBoolean(ARG_SHOW_CONVERSATION, showConversation);
        SelectChannelFragment fragment = new SelectChannelFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SelectChannelFragment newInstanceForUser(User user, boolean showConversation) {
        Bundle bundle = new Bundle();
        UserObjectVO vo = new UserObjectVO();
        // The user is copied into a UserObjectVO so it can travel in the arguments. refresh()
        // unwraps it and turns it back into a user object.
        vo.copyFrom(user);
        bundle.putParcelable(ARG_USER, ParcelUtil.wrap(vo));
        bundle.putBoolean(ARG_SHOW_CONVERSATION, showConversation);
        SelectChannelFragment fragment = new SelectChannelFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.start(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With no arguments the flag reads false, so the conversation choice is left out.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        RadioGroup group = new RadioGroup(inflater.getContext());
        if (args.getBoolean(ARG_SHOW_CONVERSATION)) {
            // The conversation choice gets id 0 and comes first when offered.
            addChoice(group, 0, StringRes.newChatTitle);
        }
        addChoice(group, SOCIAL_TYPES[0], StringRes.social_type_10_label);
        addChoice(group, SOCIAL_TYPES[1], StringRes.social_type_20_label);
        addChoice(group, SOCIAL_TYPES[2], StringRes.social_type_30_label);
        group.setOnCheckedChangeListener((g, checkedId) -> {
            selectedType = checkedId;
            if (listener != null) {
                // The checked id goes out as text. For example, checking the type-20 button sends
                // Selection("20"), which isValid() accepts because it is not empty.
                listener.onSelectionChanged(new SelectionListener.Selection(String.valueOf(checkedId)));
            }
        });
        return group;
    }

    private static void addChoice(RadioGroup group, int type, int labelRes) {
        RadioButton button = new RadioButton(group.getContext());
        // The id equals the type, so the ids in one group stay distinct only while the types do.
        button.setId(type);
        button.setText(labelRes);
        group.addView(button);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The host's action: the chat is made on the picked channel. */
    @Override
    public void refresh() {
        // Nothing picked yet: any loading the host started is ended and no request is made.
        if (selectedType < 0) {
            if (listener != null) {
                listener.showLoading(false);
            }
            return;
        }
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // A present user argument decides the path. For example, a fragment built by
        // newInstanceForUser always takes the createChannelFromUser branch.
        UserObjectVO userVO = args.getParcelable(ARG_USER) != null ? ParcelUtil.unwrap(args.getParcelable(ARG_USER)) : null;
        if (userVO != null) {
            presenter.createChannelFromUser(userVO.toUserObject(), selectedType, null);
        } else {
            // New-client path. Fields missing from the arguments are passed as null, and the
            // fourth argument is always null here.
            presenter.createChannel2(args.getString("is_new_client_email"), args.getString("is_new_client_first_name"),
                    args.getString("is_new_client_last_name"), null, args.getString("is_new_client_phone_num"),
                    selectedType, null);
        }
    }

    @Override
    public void onChannelReady(UserBinder userBinder) {
        Log.d(TAG, "onChannelReady: {}", userBinder);
        if (listener != null) {
            listener.showLoading(false);
        }
        // A null binder opens no chat, but the activity is still finished below.
        if (userBinder != null) {
            MepClientInternal.openChat(userBinder.getBoardId(), 0L, null, null);
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onRegistrationChecked(GroupMember groupMember) {
    }

    /**
     * Ends loading and shows the message, if there is one, as a toast. The screen is not finished,
     * so the user can pick again.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(TAG, "onError: errorCode={}, message={}", errorCode, errorMessage);
        if (listener != null) {
            listener.showLoading(false);
        }
        if (getContext() != null && errorMessage != null) {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showInvitationMessage(String msg) {
    }

    @Override
    public void onDataChanged() {
    }
}
