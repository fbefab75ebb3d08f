package clientgroup;

import androidx.fragment.app.Fragment;

/**
 * The profile's "linked" page (InternalProfileDetailFragment.onLinkedClick opens it through
 * Navigator.openFragment). Nothing fills its list, so it is a blank page.
 */
public class Attachable extends Fragment {
}
