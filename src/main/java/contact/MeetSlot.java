package contact;

import java.util.Date;
import java.util.Objects;

import app.model2.UserBinder;

/**
 * One row of the meeting schedule: a day (its date and the date as shown) and the meet on it, or
 * no meet for a row that only shows the day.
 */
public class MeetSlot {
    private Date date;
    private String dateString;
    private final UserBinder binder;

    public MeetSlot(Date date, String dateString, UserBinder binder) {
        this.date = date;
        this.dateString = dateString;
        this.binder = binder;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    /** The row's day as its section header shows it. */
    public String getLabel() {
        return dateString;
    }

    public UserBinder getBinder() {
        return binder;
    }

    /**
     * Two rows are equal when they show the same day and the same meet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MeetSlot)) {
            return false;
        }
        MeetSlot other = (MeetSlot) o;
        return Objects.equals(dateString, other.dateString) && Objects.equals(binder, other.binder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dateString, binder);
    }
}
