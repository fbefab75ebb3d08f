/*
 * Holds one weekday's office hours as a plain mutable bean, with the day, a closed flag and start
 * and end times, each read and set through its own accessor.
 */
package app.model3;

/** The office hours of one weekday of an org (from the org's office-hour settings). */
public class OfficeHour {

    private String dayOfWeek;
    private boolean closed;
    /**
     * Kept as unparsed strings; nothing here checks their format, their order, or whether they are
     * empty when closed.
     */
    private String startTime;
    private String endTime;

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
