/*
 * Names the assignee kinds a StepWrapper records, NORMAL by default.
 */
package app.callbacks

enum class AssigneeType {
    NORMAL,
    UPLOADER,
    REVIEWER,
    APPROVAL_REVIEWER
}
