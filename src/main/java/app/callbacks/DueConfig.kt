package app.callbacks

data class DueConfig(var dueDate: Long = 0, var dueInTimeframe: Int = 0) : Comparable<DueConfig> {
    // A due date of -1 sorts after all others
    override fun compareTo(other: DueConfig): Int {
        return when {
            // Two -1 dates compare as equal.
            dueDate == -1L && other.dueDate == -1L -> 0
            dueDate == -1L -> 1
            other.dueDate == -1L -> -1
            else -> dueDate.compareTo(other.dueDate)
        }
    }

    /**
     * A zero timeframe, including the default, counts as unset.
     */
    val isUnset: Boolean
        get() = dueInTimeframe == 0

    /** The due date under the name the requests use. */
    val expirationDate: Long
        get() = dueDate

    fun isTimeframeTen(): Boolean {
        return dueInTimeframe == 10
    }

    // Timeframes are compared only by whether they are unset or ten
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is DueConfig) {
            return false
        }
        // Example: DueConfig(5, 3) equals DueConfig(5, 7), since neither timeframe is ten or
        // unset.
        if (dueDate != other.dueDate) {
            return false
        }
        if (isTimeframeTen() != other.isTimeframeTen()) {
            return false
        }
        return isUnset == other.isUnset
    }

    override fun hashCode(): Int {
        return 31 * (31 * dueDate.hashCode() + isTimeframeTen().hashCode()) + isUnset.hashCode()
    }
}
