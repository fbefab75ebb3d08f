package files;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;

import app.event.BusEvent;
import app.model2.BaseObject;
import app.model2.Document2;
import file.browser.FilesFragment;

/**
 * Picks a file of a binder ("UserBinderVO"): folders open in place; the file tapped is posted as a
 * BusEvent (type: the "action_id" argument, else 141 "file selected"; data: the file; bundle: the
 * arguments) and the picker closes.
 */
public class BinderFilesFragment extends FilesFragment {

    /** A picker adds no files. */
    public BinderFilesFragment() {
        setAddEnabled(false);
    }

    @Override
    protected void onItemClick(BaseObject item) {
        if (!(item instanceof Document2)) {
            super.onItemClick(item);
            return;
        }
        Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        int type = args.getInt("action_id", 0);
        BusEvent event = new BusEvent(item, type != 0 ? type : 141);
        event.setBundle(args);
        EventBus.getDefault().post(event);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
