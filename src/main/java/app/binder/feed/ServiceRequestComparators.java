/*
 * Orders TemplateEntity channels by sequence, with the smallest sequence first.
 */
package app.binder.feed;

import java.util.Comparator;

import app.model2.TemplateEntity;

public final class ServiceRequestComparators {
    public static final Comparator<TemplateEntity> BY_SEQUENCE = (o1, o2) -> compareBySequence(o1, o2);

    /**
     * Compares without subtracting longs, so large values cannot overflow; for example, sequences
     * 3 and 7 give -1.
     */
    public static int compareBySequence(TemplateEntity o1, TemplateEntity o2) {
        long seq1 = o1.getSequence();
        long seq2 = o2.getSequence();
        if (seq1 > seq2) {
            return 1;
        } else if (seq1 == seq2) {
            return 0;
        } else {
            return -1;
        }
    }
}
