/*
 * Grows an array by copying it into a new one of the same component type, or marks a shorter end
 * in place.
 */
package app.util.array;

import java.lang.reflect.Array;

/**
 * Helper methods for dealing with arrays.
 *
 */
class ArrayUtils {

    static <T> T[] resizeArray(T[] array, int newSize) {
        if (array.length < newSize) {
            @SuppressWarnings("unchecked") T[] newArray =
                (T[]) Array.newInstance(array.getClass().getComponentType(), newSize);
            System.arraycopy(array, 0, newArray, 0, array.length);
            return newArray;
        } else if(array.length > newSize) {
            // Shrinking keeps the same array and nulls only the slot at newSize; length 5 with
            // newSize 3 clears index 3 only.
            array[newSize] = null;
        }
        return array;
    }
}
