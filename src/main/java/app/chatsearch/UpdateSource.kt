/*
 * Tracks a cursor and a set of bit flags held in count.
 */
package app.chatsearch

class UpdateSource {
    private var count = 0
    var cursor = 0
        private set

    companion object

    fun setCount(count: Int) {
        this.count = count
    }

    fun setFlags(flags: Int) {
        count = flags
    }

    /**
     * ORs bits in: for example, count 1 with addFlags(2) becomes 3.
     */
    fun addFlags(flags: Int) {
        count = count or flags
    }

    /**
     * Resets the cursor to a location.
     */
    fun resetCursor(value: Int) {
        // Moving the cursor also clears all flags.
        cursor = value
        count = 0
    }
}
