package runtime

/**
 * Creates an [Iterator] for an array.
 *
 * The resulting [Iterator] does not support mutation.
 */
public fun <T> iterator(array: Array<T>): Iterator<T> = ArrayIterator(array)
