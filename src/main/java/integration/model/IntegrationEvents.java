package integration.model;

import java.util.List;

/**
 * The events an integration app answers with (also posted by its form page): each an action
 * ("open_url" ...) with its params (url, target "redirect" or inside the app).
 */
public class IntegrationEvents extends ZoomBaseResponse {
    public List<EventsInfo> data;
    /** The forms the app asks the user to fill (then shown by IntegrationAppFormActivity); null when none. */
    public List<Object> forms;
    /** A message the app asks to show; null when none. */
    public Alert alert;

    public static class Alert {
        public String title;
        public String message;
    }

    public List<EventsInfo> getData() {
        return data;
    }

    public static class EventsInfo {
        public String action;
        public Params params;
    }

    public static class Params {
        public String url;
        public String target;
    }
}
