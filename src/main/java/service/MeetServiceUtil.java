package service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.model2.Group2;
import app.workspace.MepCoreManager;

/**
 * The meeting services the organization offers (its "Session_Service_Types" setting): the app's own
 * meetings (SERVICE_DEFAULT), Zoom (SERVICE_ZOOM) and meetings held elsewhere (SERVICE_OFFLINE).
 */
public class MeetServiceUtil {

    private static Group2 org() {
        return MepCoreManager.getInstance().getPushManager().getGroup();
    }

    /**
     * The service a new meeting uses unless the user picks another.
     */
    public static String getDefaultServiceType(Context context) {
        Group2 org = org();
        return org != null ? org.getDefaultServiceType() : "SERVICE_DEFAULT";
    }

    /**
     * The services to choose from, in the order the picker shows them.
     */
    public static List<String> getEnabledServices() {
        List<String> services = new ArrayList<>();
        Group2 org = org();
        if (org == null || org.isServiceDefault()) {
            services.add("SERVICE_DEFAULT");
        }
        if (org != null && org.isZoomService()) {
            services.add("SERVICE_ZOOM");
        }
        if (org != null && org.isServiceOffline()) {
            services.add("SERVICE_OFFLINE");
        }
        return services;
    }
}
