package com.belrazo.binder.ui.meet

/**
 * type is a bare Int, and payload must be cast by the receiver.
 */
class MeetEvent(val type: Int, val payload: Any?) {
    /**
     * The state an event reports (LiveSessionInteractor reads it for type 506, a page's schedule).
     */
    @JvmField
    var status: Int = 0

    companion object
}
