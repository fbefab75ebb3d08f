/*
 * Wraps each Java primitive type in its matching wrapper object, returned as a plain Object.
 */
package app.boxing;

/**
 * Each method uses the wrapper constructor, so every call makes a new object: equal inputs give
 * results that match by equals but are never the same reference.
 */
public final class PrimitiveBoxing {
    public static Object boxBoolean(boolean value) {
        return new Boolean(value);
    }

    public static Object boxByte(byte value) {
        return new Byte(value);
    }

    public static Object boxDouble(double value) {
        return new Double(value);
    }

    public static Object boxFloat(float value) {
        return new Float(value);
    }

    public static Object boxInt(int value) {
        return new Integer(value);
    }

    public static Object boxLong(long value) {
        return new Long(value);
    }

    public static Object boxShort(short value) {
        return new Short(value);
    }
}
