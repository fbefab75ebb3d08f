package core;

import app.res.AppRegistry;

/**
 * App-wide helpers that screens reach through AppContext.getInstance().getAppState(): the
 * conversion between a meet's repeat rule (RFC 5545 RRULE text) and its RepeatEntity.
 */
public class AppState {

    private final RepeatRules repeatRules = new RepeatRules();

    public RepeatRules getRepeatRuleConverter() {
        return repeatRules;
    }

    public RepeatRules getRepeatConverter() {
        return repeatRules;
    }

    public RepeatRules getRepeatService() {
        return repeatRules;
    }

    public RepeatRules getRepeatParser() {
        return repeatRules;
    }

    public RepeatRules getRepeatRuleParser() {
        return repeatRules;
    }

    public RepeatRules getRecurrenceHelper() {
        return repeatRules;
    }

    public RepeatRules getRepeatFormatter() {
        return repeatRules;
    }

    public RepeatRules getRepeatManager() {
        return repeatRules;
    }

    public AppRegistry getRegistry() {
        return AppRegistry.getInstance();
    }
}
