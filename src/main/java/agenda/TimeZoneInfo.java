package agenda;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * One time zone as the time-zone picker lists it: its id (name), the display text, the offset
 * text (e.g. "GMT+08:00") and the zone itself. Read from the bundled zone list by id, then filled.
 */
public class TimeZoneInfo implements Serializable {
    private String name;
    private String display;
    private String tzOffset;
    private transient TimeZone timeZone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getTzOffset() {
        return tzOffset;
    }

    public void setTzOffset(String tzOffset) {
        this.tzOffset = tzOffset;
    }

    public TimeZone getTimeZone() {
        if (timeZone == null && name != null) {
            timeZone = TimeZone.getTimeZone(name);
        }
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /** "(GMT+08:00) China Standard Time", or the id when not filled. */
    public String getReadableName() {
        if (display == null) {
            return name;
        }
        return tzOffset == null ? display : "(" + tzOffset + ") " + display;
    }
}
