package app.action.api;

import java.util.List;

import app.model2.Transaction;
import app.model2.UserBinder;
import app.scheduler.MeetRequest;
import app.scheduler.TimeSlot;
import contact.ContactInfo;

/**
 * What a transaction screen may also do for TransactionContract: confirm deleting the action
 * (the server answered 409 to a change of it) and show the transaction found by a view token.
 */
public interface SelectionListener extends TransactionView {

    void showDeleteConfirm();

    void onTransactionLoaded(Transaction transaction);

    /** Rebuilds the details (TransactionContract calls it when the booked meeting changed). */
    void refreshDetails();

    /**
     * The meeting request of the action is read (TransactionContractUtilKt.queryMeetRequestInfo): its
     * data, the free time slots, the meeting once booked, and who takes part.
     */
    void onMeetDataReady(MeetRequest meetResultData, List<TimeSlot> availabilities, UserBinder meet, boolean isMeetDelete,
                         boolean isViewer, List<ContactInfo<?>> userList, boolean availabilitiesReady,
                         boolean noDataCauseByRole);
}
