package app.scheduler

/**
 * Where the query of the participants' common free time slots stands (MeetRequestViewModel.queryState):
 * hidden (nothing to show), not needed, running, done with slots, or failed / no slot found.
 */
enum class TimeSlotQueryState {
    HIDE,
    NONEEDQUERY,
    QUERYING,
    SUCCESS,
    FAILED
}
