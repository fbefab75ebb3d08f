/*
 * Reads a key, a string value and a numeric value stored under int_value.
 */
package app.model2;

public class KeyValueItem extends BaseObject {
    public String getKey() {
        return getString("key");
    }

    public String getValue() {
        return getString("value");
    }

    public long getIntValue() {
        return getLong("int_value");
    }
}
