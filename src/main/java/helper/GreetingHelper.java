package helper;

import java.util.Calendar;

import core.AppContext;

import com.belrazo.mepwl.R;

/** The greeting for the time of day: morning until noon, afternoon until 6 pm, evening after. */
public final class GreetingHelper {

    private GreetingHelper() {
    }

    public static String getGreeting() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 12) {
            return AppContext.getString(R.string.home_greeting_morning);
        }
        if (hour < 18) {
            return AppContext.getString(R.string.home_greeting_afternoon);
        }
        return AppContext.getString(R.string.home_greeting_evening);
    }
}
