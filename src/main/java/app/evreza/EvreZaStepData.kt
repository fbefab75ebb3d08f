package app.evreza

import app.model2.WorkflowStep
import contact.ContactInfo

/**
 * A step together with its shadow flow template data and extra participants.
 */
data class EvreZaStepData(val step: WorkflowStep,
                              var data: ChatEventHandler,
                              var extraParticipants: MutableList<ContactInfo<*>>
) {
    /**
     * Prints the short name SFStepData with the step, data and every extra participant via their
     * own toString.
     */
    override fun toString(): String =
        "SFStepData(step=$step, data=$data, extraParticipants=$extraParticipants)"
}
