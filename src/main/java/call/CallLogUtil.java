/*
 * Lets other packages reach a record's call log, which CallRecord keeps package-private, and
 * passes null through as null.
 */
package call;

import app.model2.CallLog;

public class CallLogUtil {
    public static CallLog getCallLog(CallRecord record) {
        return record == null ? null : record.getCallLog();
    }
}
