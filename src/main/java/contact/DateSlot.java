package contact;

import java.util.Date;

/**
 * One cell of the calendar's day grid: a day, possibly the selected one, or an empty cell that
 * fills the grid (no date).
 */
public class DateSlot {
    private final Date date;
    private boolean selected;

    /**
     * An empty cell.
     */
    public DateSlot(boolean empty) {
        this(null, false);
    }

    public DateSlot(Date date, boolean selected) {
        this.date = date;
        this.selected = selected;
    }

    public Date getDate() {
        return date;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
