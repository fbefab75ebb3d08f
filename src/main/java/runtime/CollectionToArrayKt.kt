package runtime

/**
 * One shared result for every empty collection, so none is allocated per call.
 */
private val EMPTY = arrayOfNulls<Any>(0)

/**
 * Returns an array containing all the elements of the given [collection].
 */
public fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    // size is only a first guess. The iterator decides how many elements are copied, so growth and
    // shrinking during iteration are both handled.
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                val next = index + 1
                result[index] = iterator.next()
                if (next >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // The collection grew while iterating: enlarge by half, capped near Int.MAX_VALUE
                    var newSize = (next * 3 + 1) ushr 1
                    // For example, next = 4 gives (4 * 3 + 1) ushr 1 = 6. Near Int.MAX_VALUE the
                    // product overflows, so it can fall to or below next; the size is then capped.
                    if (newSize <= next) {
                        newSize = Int.MAX_VALUE - 2
                        if (next >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                    }
                    result = result.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    // The collection shrank, so the array is trimmed to the count actually read,
                    // e.g. 3 of 5 slots.
                    return result.copyOf(next)
                }
                index = next
            }
        }
    }
    return EMPTY
}

/**
 * Fills and returns the given [array] with elements of the [collection],
 * or allocates a new array if the [array] has not enough capacity.
 *
 * If there are more elements in the collection than in the specified [array], the elements are returned in a newly allocated
 * array with a size of the collection.
 *
 * @param array an array to be filled with the collection's elements if it's big enough.
 * @return an array containing all the elements of the collection.
 */
public fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        // Following java.util.Collection.toArray, a null after the data marks the end in the
        // caller's array.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }

    @Suppress("UNCHECKED_CAST")
    var destination = if (size <= array.size) array else
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>

    var index = 0
    while (true) {
        val next = index + 1
        destination[index] = iterator.next()
        if (next >= destination.size) {
            if (!iterator.hasNext()) {
                return destination
            }
            // The collection grew while iterating: enlarge by half, capped near Int.MAX_VALUE
            var newCapacity = (next * 3 + 1) ushr 1
            if (newCapacity <= next) {
                newCapacity = Int.MAX_VALUE - 2
                if (next >= Int.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
            }
            destination = destination.copyOf(newCapacity)
        } else if (!iterator.hasNext()) {
            if (destination === array) {
                // Mark the end of the data in the caller's array
                array[next] = null
                return array
            }
            // A grown array is trimmed to the number of elements read.
            return destination.copyOf(next)
        }
        index = next
    }
}
