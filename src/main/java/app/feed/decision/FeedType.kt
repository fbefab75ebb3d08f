/*
 * Pairs each feed kind with a fixed integer code and converts a stored code back into its constant
 * by scanning every declared constant in order.
 */
package app.feed.decision

import java.util.NoSuchElementException

enum class FeedType(private val value: Int) {
    INVALID(0),
    SEND_FILE(10),
    FORM_FILLING(20),
    FILE_REQUEST(30),
    MEET_REQUEST(31),
    APPROVAL(40),
    ACKNOWLEDGE(41),
    SIGNATURE(50),
    TODO(60),
    DOCSIGN(70),
    LAUNCH_WEB_APP(72),
    INTEGRATION(73),
    NEW_TODO(74),
    AB(2),
    DECISION(75),
    AWAIT(76);

    companion object {
        @JvmStatic
        fun fromValue(i: Int): FeedType {
            val arrValues = values()
            for (feedType in arrValues) {
                if (feedType.getValue() == i) {
                    return feedType
                }
            }
            // Reached only when no constant carries the code; for example, fromValue(1) throws, so
            // callers must pass a known code.
            throw NoSuchElementException("Array contains no element matching the predicate.")
        }
    }

    fun getValue(): Int {
        return value
    }
}
