package emoji

/**
 * The kinds of item in the emoji grid.
 */
enum class AssigneeEntry {
    EMOJI
}
