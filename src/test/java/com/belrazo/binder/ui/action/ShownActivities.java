package com.belrazo.binder.ui.action;

import android.app.Activity;
import app.client.SdkClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.rules.ExternalResource;

/** Signs out before a test; after it, finishes the screens the test brought up and signs out. */
public class ShownActivities extends ExternalResource {
    private final List<Activity> shown = new ArrayList<>();

    @Override
    protected void before() {
        SdkClient.getInstance().clearSession();
    }

    @Override
    protected void after() {
        for (Activity a : shown) {
            a.finish();
        }
        shown.clear();
        SdkClient.getInstance().clearSession();
    }

    public void add(Activity activity) {
        shown.add(activity);
    }
}
