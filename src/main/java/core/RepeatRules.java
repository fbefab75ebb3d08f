/*
 * Turns RRULE text into a RepeatEntity and back. parse walks the ";"-separated KEY=value parts,
 * while format writes FREQ, INTERVAL, BYDAY or BYMONTHDAY, then UNTIL, in that order.
 * getRepeatEntity adds a FREQ= check, and the other public methods are aliases. Weekday names come
 * from the default locale's DateFormatSymbols and are matched by index to the BYDAY codes. Because
 * of that, the selected days read in one locale format back only in the same locale. UNTIL is read
 * and written in UTC.
 */
package core;

import android.text.TextUtils;

import com.belrazo.binder.ui.vo.RepeatEntity;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.util2.BinderUtil;

/**
 * Converts between a meet's repeat rule, written as RFC 5545 RRULE text (e.g.
 * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;UNTIL=20250101T000000Z"), and its RepeatEntity.
 * RepeatEntity: freqType 0 none, 1 daily, 2 weekly (selectDays: weekday names), 3 monthly
 * (selectDays: days of the month); endType 4 never ends, 5 ends on endDate.
 */
public class RepeatRules {

    static final int FREQ_NONE = 0;
    static final int FREQ_DAILY = 1;
    static final int FREQ_WEEKLY = 2;
    static final int FREQ_MONTHLY = 3;
    static final int END_NEVER = 4;
    static final int END_ON_DATE = 5;

    /**
     * The indexes match Calendar's SUNDAY=1 to SATURDAY=7, which are also the indexes of
     * getWeekdays(); index 0 is empty, so the loops start at 1.
     */
    private static final String[] BYDAY = {"", "SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    private static final String UNTIL_FORMAT = "yyyyMMdd'T'HHmmss'Z'";

    /** The entity of rrule; a rule that does not repeat (freqType 0) for empty or unknown text. */
    public RepeatEntity parse(String rrule) {
        // Starts as "does not repeat, never ends", and those values stay when the text has no FREQ
        // or UNTIL.
        RepeatEntity entity = new RepeatEntity(FREQ_NONE, END_NEVER);
        if (TextUtils.isEmpty(rrule)) {
            return entity;
        }
        // The prefix is stripped only in upper case; a lower-case "rrule:" stays in the text.
        String text = rrule.startsWith("RRULE:") ? rrule.substring(6) : rrule;
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            // Parts with no "=" or an empty key are skipped, for example "FREQ" or "=WEEKLY".
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).trim().toUpperCase(Locale.US);
            String value = part.substring(eq + 1).trim();
            switch (key) {
                case "FREQ":
                    entity.setFreqType(freqOf(value));
                    break;
                case "INTERVAL":
                    try {
                        // An unreadable interval leaves the entity's default in place.
                        entity.setInterval(Integer.parseInt(value));
                    } catch (NumberFormatException ignored) {
                    }
                    break;
                case "BYDAY": {
                    List<String> days = new ArrayList<>();
                    for (String d : value.split(",")) {
                        // Only the last two letters count, so "2MO" and "-1FR" read as MO and FR,
                        // and the position is dropped.
                        String code = d.length() > 2 ? d.substring(d.length() - 2) : d;
                        for (int i = 1; i < BYDAY.length; i++) {
                            if (BYDAY[i].equalsIgnoreCase(code)) {
                                // The weekday name in the default locale, for example "Monday" in
                                // English.
                                days.add(weekdays[i]);
                            }
                        }
                    }
                    // Unknown codes are dropped; BYDAY and BYMONTHDAY both set selectDays, so the
                    // later of the two parts wins.
                    entity.setSelectDays(days);
                    break;
                }
                case "BYMONTHDAY": {
                    List<String> days = new ArrayList<>();
                    for (String d : value.split(",")) {
                        // The days are kept as text, without checking that they are numbers.
                        days.add(d.trim());
                    }
                    entity.setSelectDays(days);
                    break;
                }
                case "UNTIL": {
                    Date until = parseUntil(value);
                    // An UNTIL no format can read leaves the rule at END_NEVER.
                    if (until != null) {
                        entity.setEndDate(until);
                        entity.setEndType(END_ON_DATE);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return entity;
    }

    /** The RRULE text of entity; empty when it does not repeat. */
    public String format(RepeatEntity entity) {
        if (entity == null || entity.getFreqType() == FREQ_NONE) {
            return "";
        }
        StringBuilder sb = new StringBuilder("FREQ=");
        switch (entity.getFreqType()) {
            case FREQ_DAILY:
                sb.append("DAILY");
                break;
            case FREQ_WEEKLY:
                sb.append("WEEKLY");
                break;
            case FREQ_MONTHLY:
                sb.append("MONTHLY");
                break;
            // An unknown freqType gives empty text, the same as a rule that does not repeat.
            default:
                return "";
        }
        // An interval of 1 or less is left out, for example interval 2 adds ";INTERVAL=2".
        if (entity.getInterval() > 1) {
            sb.append(";INTERVAL=").append(entity.getInterval());
        }
        List<String> days = entity.getSelectDays();
        if (days != null && !days.isEmpty()) {
            if (entity.getFreqType() == FREQ_WEEKLY) {
                String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
                List<String> codes = new ArrayList<>();
                for (String day : days) {
                    for (int i = 1; i < BYDAY.length; i++) {
                        // Names are compared case-insensitively with the current locale's names; a
                        // name that matches nothing is dropped, and if none match, no BYDAY is
                        // written.
                        if (weekdays[i].equalsIgnoreCase(day)) {
                            codes.add(BYDAY[i]);
                        }
                    }
                }
                if (!codes.isEmpty()) {
                    sb.append(";BYDAY=").append(TextUtils.join(",", codes));
                }
            } else if (entity.getFreqType() == FREQ_MONTHLY) {
                // Monthly days are joined as given, for example ["1","15"] gives
                // ";BYMONTHDAY=1,15".
                sb.append(";BYMONTHDAY=").append(TextUtils.join(",", days));
            }
        }
        // For example, weekly with interval 2, days Monday and Wednesday, and endType 5 with a
        // date gives "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;UNTIL=<UTC time>Z".
        if (entity.getEndType() != END_NEVER && entity.getEndDate() != null) {
            SimpleDateFormat f = new SimpleDateFormat(UNTIL_FORMAT, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            sb.append(";UNTIL=").append(f.format(entity.getEndDate()));
        }
        return sb.toString();
    }

    /** The entity of rrule, or null when the text is no repeat rule. */
    public RepeatEntity getRepeatEntity(String rrule) {
        // Text without "FREQ=" gives null here, whereas parse would return a "does not repeat"
        // entity.
        if (TextUtils.isEmpty(rrule) || !rrule.toUpperCase(Locale.US).contains("FREQ=")) {
            return null;
        }
        return parse(rrule);
    }

    /** The text shown for entity, e.g. "Every 2 weeks on Monday". */
    public String formatRepeat(RepeatEntity entity) {
        return BinderUtil.getRepeatText(entity);
    }

    public RepeatEntity toRepeatEntity(String rrule) {
        return parse(rrule);
    }

    public RepeatEntity fromRrule(String rrule) {
        return parse(rrule);
    }

    public RepeatEntity fromRecurrenceRule(String rrule) {
        return parse(rrule);
    }

    public String toRrule(RepeatEntity entity) {
        return format(entity);
    }

    public String toRecurrenceRule(RepeatEntity entity) {
        return format(entity);
    }

    private static int freqOf(String value) {
        switch (value.toUpperCase(Locale.US)) {
            case "DAILY":
                return FREQ_DAILY;
            case "WEEKLY":
                return FREQ_WEEKLY;
            case "MONTHLY":
                return FREQ_MONTHLY;
            default:
                // An unknown frequency reads as FREQ_NONE, which format then turns into empty
                // text.
                return FREQ_NONE;
        }
    }

    private static Date parseUntil(String value) {
        // The formats are tried in order, all in UTC: first with Z, then without Z, then date
        // only; for example "20250101" reads as midnight UTC.
        String[] formats = {UNTIL_FORMAT, "yyyyMMdd'T'HHmmss", "yyyyMMdd"};
        for (String format : formats) {
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return f.parse(value);
            } catch (ParseException ignored) {
            }
        }
        // Null when no format matches, which parse treats as no end date.
        return null;
    }
}
