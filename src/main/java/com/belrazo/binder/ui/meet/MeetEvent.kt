package com.belrazo.binder.ui.meet

/**
 * type is a bare Int, and payload must be cast by the receiver.
 */
class MeetEvent(val type: Int, val payload: Any?) {
    companion object
}
