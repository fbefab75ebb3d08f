package com.belrazo.util

import java.util.Locale

/** "new file request" -> "New File Request". */
fun capitalizeWords(text: String): String =
    text.split(" ").joinToString(" ") { word ->
        word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }

/** "new file request" -> "New file request". */
fun capitalizeSentence(text: String): String =
    text.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }

@JvmName("capitalizeWordsOf")
fun String.capitalizeWords(): String = capitalizeWords(this)
