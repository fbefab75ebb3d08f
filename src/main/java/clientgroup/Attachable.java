package clientgroup;

import androidx.fragment.app.Fragment;

/**
 * The profile's "linked" page (InternalProfileDetailFragment.onLinkedClick opens it through
 * Navigator.openFragment). The first commit holds nothing of what it lists, so it is a blank page.
 */
public class Attachable extends Fragment {
}
