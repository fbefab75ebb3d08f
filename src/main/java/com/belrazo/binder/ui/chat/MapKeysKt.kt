package com.belrazo.binder.ui.chat

/**
 * Compares only the two maps' key sets and ignores the lists; for example, {a=[1]} and {a=[2]}
 * count as equal.
 */
fun <K, V> Map<K, List<V>>.areKeySetsEqual(other: Map<K, List<V>>): Boolean {
    return this.keys == other.keys
}
