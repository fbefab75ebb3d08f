/*
 * Builds a one-column screen in code, a selectable text view above a share button, then asks the
 * profile interactor for an invitation token and turns it into the link that is shown and shared.
 * The button stays disabled until a token arrives, so share() only runs once link is set. On
 * failure the text view shows the error message and the button stays off.
 */
package invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.res.StringRes;
import core.AppContext;
import com.belrazo.util.Log;

/**
 * Invites people to the org with its invitation link (MepClientInternal.inviteClient /
 * inviteInternal, hosted by MXStackActivity): shows the link and shares it through the system
 * share sheet. Arguments: arg_invite_client_from_timeline, invite_contact_only, arg_invite_is_internal.
 */
public class InviteFragment extends Fragment {
    private static final String TAG = "InviteFragment";

    private TextView linkView;
    private Button shareButton;
    private String link;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels: at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        linkView = new TextView(inflater.getContext());
        linkView.setTextIsSelectable(true);
        root.addView(linkView);
        shareButton = new Button(inflater.getContext());
        shareButton.setText(StringRes.menu_share);
        // Enabled only in onCompleted, once link holds the built link.
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(v -> share());
        root.addView(shareButton);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyProfileInteractorImpl.getInstance().createInviteToken(new ResultCallback<String>() {
            @Override
            public void onCompleted(String token) {
                // The token may come after the fragment has left its activity, and then its views
                // are not updated; a null token leaves the screen as it was.
                if (!isAdded() || token == null) {
                    return;
                }
                // The org's invite link, in the form app.call.util.GroupJoinLinkHandler.getInviteLink builds.
                link = String.format("%s/groupjoin?action=invite&token=%s", AppContext.getInstance().getConfig().getServer().getBaseUrl(), token);
                linkView.setText(link);
                shareButton.setEnabled(true);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "invitation token: errorCode={}, message={}", errorCode, message);
                // Same guard as on success; the error is logged either way.
                if (isAdded()) {
                    linkView.setText(message);
                }
            }
        });
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // A plain-text send with the link as its body; the chooser gets no title.
        intent.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(intent, null));
    }
}
