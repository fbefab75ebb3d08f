package clientgroup;

import androidx.fragment.app.Fragment;

/**
 * The profile's hidden row's page (InternalProfileDetailFragment.openPageClick opens it through
 * Navigator.openFragment; the row is always hidden). Nothing fills it, so it is a blank page.
 */
public class FileIdHelper extends Fragment {
}
