package speechdata

/**
 * Stands in for the answer of the speech recognition service (a service the app calls that is not
 * part of this project): a result code (0 = recognized) and the recognized text.
 */
class SpeechResponse(private val code: Int, private val text: String?) {
    fun resultCode(): Int = code

    fun resultText(): String? = text
}
