package presence;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ooo.OooFragment;
import base.BaseFragment;
import com.belrazo.mepwl.R;

/**
 * The page EditPresenceActivity hosts: the status and out-of-office editor (OooFragment), given
 * the activity's extras (fragment_index 0 = status, 1 = out of office). Back leaves the activity.
 */
public class WorkflowAttachment extends BaseFragment {
    private static final String CHILD_TAG = "OooFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.people_presence_container);
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentByTag(CHILD_TAG) == null) {
            Fragment child = new OooFragment();
            child.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(view.getId(), child, CHILD_TAG).commit();
        }
    }

    /** Back from the activity: closes the editor. */
    public void handleBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
