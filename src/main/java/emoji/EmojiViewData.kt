/*
 * Emoji display entry whose emoji is mutable yet takes part in equals and hashCode.
 */
package emoji

data class EmojiViewData(
    var emoji: String,
    val updateToSticky: Boolean = true,
    val dataIndex: Int = 0
) : EmojiEntry(AssigneeEntry.EMOJI)
