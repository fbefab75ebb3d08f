package app.chat.item;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.actionobject.AbsFlowDetailsFragment;
import app.comment.ui.CommentFragment;
import layer.LayerHolder;
import base.BaseFragment;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.task.TaskFlowDetailsFragment;
import app.todo2.TodoDetailsFragment;
import app.util2.MemberListUtils;

import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;

public class TextMessageFlowEditFragment extends BaseFragment {

    public static final String TAG = TextMessageFlowEditFragment.class.getSimpleName();
    public static final String ORIGINAL_MESSAGE_KEY = "flow_text_message";
    public static final String EDIT_TYPE = "flow_edit_type";

    private EmojiconAutoMentionedTextView messageInput;

    private LayerHolder mentionAdapter;

    /**
     * Returns 2, the text-message path, when the argument is absent.
     */
    private int getEditType() {
        if (super.getArguments().containsKey(EDIT_TYPE)) {
            return super.getArguments().getInt(EDIT_TYPE, 2);
        }
        return 2;
    }

    /**
     * Never returns null, so saveMessage and setText always receive a string.
     */
    private String getOriginalMessage() {
        String message = super.getArguments().getString(ORIGINAL_MESSAGE_KEY, "");
        return message == null ? "" : message;
    }

    private void onSaveClicked(View v) {
        saveMessage();
    }

    private void onBackClicked(View v) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    /**
     * Whitespace-only input is ignored and the editor stays open. The comparison with the original
     * is exact, so trailing spaces count as a change: original "hi" and input "hi " is sent as an
     * edit.
     */
    private void saveMessage() {
        String input = messageInput.getText().toString();
        if (TextUtils.isEmpty(input.trim())) {
            return;
        }
        if (input.equals(getOriginalMessage())) {
            FragmentNavigator.hideKeyboard(getHostActivity(), messageInput);
            closeEditor();
            return;
        }
        // Each cast must match the target the caller set. A mismatched edit type throws
        // ClassCastException here.
        if (getEditType() == 3) {
            ((CommentFragment) getTargetFragment()).updatePositionComment(input);
        } else if (getEditType() == 4) {
            ((TaskFlowDetailsFragment) getTargetFragment()).updateComment(input);
        } else if (getEditType() == 5) {
            ((TodoDetailsFragment) getTargetFragment()).submitComment(input);
        } else {
            ((TextMessageFlowDetailsFragment) getTargetFragment()).updateTextMessage(input);
        }
        FragmentNavigator.hideKeyboard(getHostActivity(), messageInput);
        closeEditor();
    }

    protected void closeEditor() {
        FragmentNavigator.popFragment(getHostActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a target fragment that extends AbsFlowDetailsFragment. Its adapter is read
        // here, before the view exists, so onViewCreated can attach it.
        mentionAdapter = ((AbsFlowDetailsFragment) getTargetFragment()).getMentionAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by other fragments so that only the save action shows.
        menu.clear();
        inflater.inflate(MenuRes.editMenu, menu);
        MenuItem item = menu.findItem(ViewIds2.menuSave);
        ActionTextView titleView = new ActionTextView(getContext());
        titleView.setText(getString(StringRes.save));
        titleView.setOnClickListener(v -> onSaveClicked(v));
        // The custom action view handles its own clicks, since taps on an action view do not go
        // through onOptionsItemSelected.
        item.setActionView(titleView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.textMessageEdit, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the save id when the item is selected through the menu itself rather than
        // through its action view.
        if (item.getItemId() == ViewIds2.menuSave) {
            saveMessage();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity supportActivity =
                (AppCompatActivity) getHostActivity();
        if (supportActivity != null) {
            Toolbar toolbar = view.findViewById(ViewIds2.editToolbar);
            supportActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = supportActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it the save action, is enabled only when an action
                // bar exists.
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        }

        messageInput = view.findViewById(ViewIds2.messageInput);
        messageInput.setText(getOriginalMessage());
        messageInput.setAdapter(mentionAdapter);
        // Starting a mention refreshes member status, and each query change filters the shared
        // adapter. Both are skipped when the target supplied no adapter.
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {

            @Override
            public void onMentionStart() {
                if (mentionAdapter != null) {
                    MemberListUtils.refreshMemberStatus(mentionAdapter);
                }
            }

            @Override
            public void onMentionQueryChanged(CharSequence s) {
                if (mentionAdapter != null) {
                    mentionAdapter.filter(s.toString());
                }
            }
        });

    }
}
