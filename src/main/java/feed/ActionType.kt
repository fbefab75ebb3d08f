package feed

import app.feed.decision.ActionTypeFactory
import app.feed.decision.ActivityFormatter

/** The type code of an action (10 approval, 20 acknowledgement, ... 78 integration, 79 to-do, 80 decision). */
class ActionType private constructor(val code: Int) : ActivityFormatter.Source {

    override val formatter: ActivityFormatter
        get() = ActionTypeFactory.forType(code).formatter

    companion object {
        @JvmStatic
        fun of(code: Int) = ActionType(code)
    }
}
