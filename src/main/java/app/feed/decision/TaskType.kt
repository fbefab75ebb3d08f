/*
 * Each constant carries the string value that identifies a task type, and find maps such a string
 * back to its constant.
 */
package app.feed.decision

enum class TaskType(val value: String) {

    TODO("todo"),
    SIGNATURE("signature"),
    APPROVAL("approval"),
    ACKNOWLEDGE("acknowledge"),
    FILE_REQUEST("file_request"),
    MEET_REQUEST("meet_request"),
    FORM_FILLING("form"),
    LAUNCH_WEB_APP("launch_web_app"),
    TRANSACTION("transaction"),
    WORKFLOW_STEP("workflow_step"),
    INTEGRATION("integration"),
    NEW_TODO("transaction_todo"),
    DECISION("decision"),
    ;

    /**
     * find scans the constants in declaration order; because all values differ, at most one can
     * match.
     */
    companion object Companion {

        /** Throws NoSuchElementException when no type has the given value. */
        @JvmStatic
        fun find(value: String): TaskType = values().first { it.value == value }
    }
}
