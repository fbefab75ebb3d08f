/*
 * Builds its page in code, a toolbar above an empty frame, and makes the toolbar the host's action
 * bar when it can. It then fills the frame with one child chosen by fragment_index. The child
 * receives this fragment's arguments, and the toolbar's navigation button calls handleBackPressed,
 * which finishes the activity.
 */
package presence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ooo.OooFragment;
import app.ooo.PresenceStatusFragment;
import base.BaseFragment;
import com.belrazo.mepwl.R;

/**
 * The page EditPresenceActivity hosts, given the activity's extras: fragment_index 0 the status
 * list (PresenceStatusFragment), 1 the out-of-office editor (OooFragment). Back leaves the activity.
 */
public class WorkflowAttachment extends BaseFragment {
    /**
     * The tags let onViewCreated find a child that the child fragment manager restored after
     * recreation, so it is not added a second time.
     */
    private static final String CHILD_TAG = "OooFragment";
    private static final String STATUS_TAG = "PresenceStatusFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A toolbar (the activity's action bar: OooFragment's Save is an options-menu item) above the editor.
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(inflater.getContext());
        toolbar.setId(R.id.toolbar);
        page.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.people_presence_container);
        page.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Only an AppCompatActivity can take the toolbar as its action bar; otherwise it stays a
        // plain view in the layout.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        toolbar.setNavigationOnClickListener(v -> handleBackPressed());
        // Missing arguments or a missing key give 0, the status list; any other value, not only 1,
        // gives the out-of-office editor.
        boolean status = getArguments() != null && getArguments().getInt("fragment_index", 0) == 0;
        String tag = status ? STATUS_TAG : CHILD_TAG;
        if (getChildFragmentManager().findFragmentByTag(tag) == null) {
            Fragment child = status ? new PresenceStatusFragment() : new OooFragment();
            // The child reads the same extras this fragment received.
            child.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.people_presence_container, child, tag).commit();
        }
    }

    /** Back from the activity: closes the editor. */
    public void handleBackPressed() {
        // Null once the fragment is detached, in which case nothing happens.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
