package webapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import core.AppContext;

import com.belrazo.util.Log;

/**
 * Opened in a stack screen from the placeholder row of the flow template list: templates are built
 * in the web app, so this opens the server's web app in the browser and closes the stack screen.
 */
public class LaunchWebAppCallback extends Fragment {
    private static final String TAG = "LaunchWebAppCallback";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppContext.getServerUrl())));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no browser", e);
            }
        }
        requireActivity().finish();
    }
}
