package recurrence;

/**
 * One occurrence's date and time as a recurrence rule lists it: the DateValue form under the name
 * MeetFlowEditPresenterImplNew tags the occurrences taken out of a series with.
 */
public class RecurrenceDate extends DateValue {

    public RecurrenceDate(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day, hour, minute, second);
    }
}
