package app.text;

/**
 * Fixed-size char buffer that never grows and is reused after clear().
 */
public class CharAccumulator {
    private char[] chars;
    private int length;

    public CharAccumulator(int capacity) {
        chars = new char[capacity];
    }

    // Add a char into the current array; ignored once the array is full
    public void append(char ch) {
        // At most capacity - 1 chars are kept, and any further chars are dropped without error.
        if (length < chars.length-1) chars[length++] = ch;
    }

    // Reset length to 0
    public void clear() {
        // Old chars stay in the array; only length marks which ones are valid.
        length = 0;
    }

    // The current length of the data
    public int size() {
        return length;
    }

    // Wrap the chars in a string
    public String toString() {
        return new String(chars, 0, length);
    }
}
