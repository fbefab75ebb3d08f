package runtime

import kotlin.Function

/**
 * Base for function objects that report how many parameters they take.
 */
interface FunctionBase<out R> : Function<R> {
    /**
     * Returns the arity of this function.
     */
    val arity: Int
}
