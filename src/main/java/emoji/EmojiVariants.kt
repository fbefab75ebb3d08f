/*
 * Pairs a base emoji string with its list of variant strings.
 */
package emoji

class EmojiVariants(val emoji: String, val variants: List<String>)
