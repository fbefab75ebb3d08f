package emoji

/**
 * An item of the emoji grid, tagged with its kind.
 */
abstract class EmojiEntry(val itemType: AssigneeEntry)
