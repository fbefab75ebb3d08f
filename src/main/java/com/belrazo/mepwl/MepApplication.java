package com.belrazo.mepwl;

import android.app.Application;

import app.account.AccountProvider;
import app.interactor.MyProfileInteractorImpl;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import app.workspace.MepCoreManager;
import chat.ChatClientInternal;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.quicklink.QuickLinkClickHandler;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.util.Log;

/**
 * The app's Application: sets up the client once per process, before any screen starts.
 */
public class MepApplication extends Application {

    private static final String TAG = "MepApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: {}", getPackageName());
        // AppContext (resources, the current activity), feature toggles, the activity stack.
        ChatClientInternal.initialize(this);
        MyProfileInteractorImpl.init(this);
        // The host delegate, registered for user state changes.
        AppRegistry.init(this);
        // Local broadcast receivers, the meet launcher and action handler, meet events.
        MepClientInternal.initialize();
        // The core managers: signed out, the push manager (the org's portal page: the invalid-link page's support
        // address) is there too; a sign-in builds them again for the user.
        MepCoreManager.getInstance().connect(this, AccountProvider.getInstance().getDomain());
        // The portal sign-in screen (IntentHelper, OrgNavigator).
        Navigator.registerActivityClass(23, AddAccountActivity.class);
        // Quick links open in the app's own browser (a host app may set its own handler instead).
        MepClientInternal.setQuickLinkHandler(new QuickLinkClickHandler(this));
    }
}
