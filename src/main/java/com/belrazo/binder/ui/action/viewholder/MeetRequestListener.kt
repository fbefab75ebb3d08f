package com.belrazo.binder.ui.action.viewholder

import contact.ContactInfo

/** What the meeting-request action holder asks of its screen. */
interface MeetRequestListener {
    /** Shows the participants (the list the holder shows). */
    fun openParticipantPicker(userList: List<ContactInfo<*>>?)

    /** The picked time slot (its start time) is confirmed. */
    fun onMeetRequestConfirmed(startTime: Long)

    /** The picked time slots were dropped. */
    fun onSlotsCleared()
}
