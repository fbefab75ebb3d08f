/*
 * Shows a support screen with a toolbar and a contact button. Back closes the hosting activity.
 * The contact button opens a mail app addressed to the current group's support email, but only
 * when an email is set and some app can handle the intent.
 */
package account.auth;

import app.workspace.MepCoreManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.res.LayoutRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.util.FragmentNavigator;

import base.BaseFragment;

public class SupportFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(LayoutRes.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        view.findViewById(ViewIds2.btn_contact_support).setOnClickListener((View v)-> onContactClicked(v));
    }

    private void onBackClicked(View v) {
        // Back finishes the whole activity, not just this fragment. Nothing happens when getActivity()
        // returns null.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void onContactClicked(View v) {

        FragmentActivity activity = getActivity();
        // After the fragment is detached there is no activity to start from, so the click is
        // ignored.
        if (activity == null) {
            return;
        }

        String email = MepCoreManager.getInstance().getGroupManager().getGroup().getSupportEmail();
        // With no support email set, the click does nothing and shows no message.
        if (TextUtils.isEmpty(email)) {
            return;
        }

        // ACTION_SENDTO with a mailto: URI matches only apps that send email, addressed to that
        // one recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + email));
        // Without this check, startActivity would throw ActivityNotFoundException on a device with
        // no app for the intent.
        if (FragmentNavigator.isIntentResolvable(activity, intent)) {
            startActivity(intent);
        }
    }
}
