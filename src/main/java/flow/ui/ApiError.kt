/*
 * Error value holding a numeric code and an optional message, compared and hashed by both fields.
 */
package flow.ui

class ApiError constructor(val code: Int, val message: String?) {
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val apiError = o as ApiError
        // Equal only when the codes match and the messages are either both null or equal strings.
        return if (code != apiError.code) false else !if (message != null) message != apiError.message else apiError.message != null
    }

    override fun hashCode(): Int {
        var result = code
        // A null message adds 0, which keeps the hash consistent with equals.
        result = 31 * result + if (message != null) message.hashCode() else 0
        return result
    }

    override fun toString(): String {
        return "APIError(code=$code, message=$message)"
    }
}
